/*
 * Checks what the media data layer returns for the library held in a music folder that
 * TestSupport.music fills under a temporary folder created per test. Each test calls
 * loadInBackground on the loaders or MediaQuery directly, on the test thread, and compares ordered
 * titles, names and counts with that library. The songs helper passes SongsLoader's six filters by
 * position, with null meaning no filter, and titles reduces results to titles in order, so order
 * is part of every assertion. Sort orders come from AppPreferences keys written during a test, and
 * the next load honours them. The last test rewrites tags on disk with jaudiotagger and expects
 * the queries to show the new values.
 */
package us.syvitro.musictagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.model.AlbumEntry;
import app.media.model.AlbumItem;
import app.media.model.ArtistItem;
import app.media.model.GenreItem;
import app.media.model.PlaylistItem;
import app.media.model.TrackItem;
import app.media.util.AppPreferences;
import app.media.util.MediaQuery;
import us.syvitro.musictagger.loaders.AlbumSongsLoader;
import us.syvitro.musictagger.loaders.AllAlbumsLoader;
import us.syvitro.musictagger.loaders.ArtistsLoader;
import us.syvitro.musictagger.loaders.FolderListLoader;
import us.syvitro.musictagger.loaders.GenresLoader;
import us.syvitro.musictagger.loaders.SongsLoader;

/** The media data layer (MediaQuery and the loaders) over the stand-in MediaStore with stubs/music. */
@RunWith(RobolectricTestRunner.class)
public class MediaDataTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test gets its
     * own copy of the music library.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Context context;
    private File music;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Expected paths are built from this folder, as morning.mp3 is in songs.
        music = TestSupport.music(temp.newFolder("music"));
        context = RuntimeEnvironment.getApplication();
    }

    private static List<String> titles(List<AlbumEntry> songs) {
        List<String> titles = new ArrayList<>();
        for (AlbumEntry song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * Arguments go in SongsLoader's constructor order: artist, album, playlist, genre, limit,
     * query. Each may be null, and all null lists all five songs.
     */
    private List<AlbumEntry> songs(Long artistId, Long albumId, Long playlistId, Long genreId, Long limit, String query) {
        return new SongsLoader(context, artistId, albumId, playlistId, genreId, limit, query).loadInBackground();
    }

    @Test
    public void songs() {
        List<AlbumEntry> all = songs(null, null, null, null, null, null);
        // With no sort preference, songs come back in ascending title order, so index 4 is
        // Morning.
        assertEquals(Arrays.asList("Driftwood", "Evening", "Harbour", "Lantern", "Morning"), titles(all));
        AlbumEntry morning = all.get(4);
        assertEquals("Artist One", morning.getArtist());
        assertEquals("Album A", morning.getAlbum());
        assertEquals("Artist One", morning.getAlbumArtist());
        assertEquals("0:01", morning.getTime());
        assertEquals(new File(music, "morning.mp3").getPath(), morning.getPath());
        assertEquals("Morning", MediaQuery.getSongById(context, morning.getId()).getTitle());
        // An id that matches no song, such as -5, gives null rather than throwing.
        assertNull(MediaQuery.getSongById(context, -5));

        // The album filter keeps an order that is not by title (Morning before Evening), and a
        // limit of 1 keeps only the first song in that order.
        assertEquals(Arrays.asList("Morning", "Evening"), titles(songs(null, morning.getAlbumId(), null, null, null, null)));
        assertEquals(Arrays.asList("Morning"), titles(songs(null, morning.getAlbumId(), null, null, 1L, null)));
        // The second artist from getArtists is the one whose songs are Driftwood and Lantern.
        long artistTwo = MediaQuery.getArtists(context).get(1).getId();
        assertEquals(Arrays.asList("Driftwood", "Lantern"), titles(songs(artistTwo, null, null, null, null, null)));
        // The text query matches part of a title ("arbo" in Harbour) and also an album name
        // ("Album C" gives that album's two songs).
        assertEquals(Arrays.asList("Harbour"), titles(songs(null, null, null, null, null, "arbo")));
        assertEquals(Arrays.asList("Driftwood", "Lantern"), titles(songs(null, null, null, null, null, "Album C")));
        // Only the three songs whose files sit directly in music are listed. The two in its more
        // subfolder are left out, which matches the counts in the folders test.
        assertEquals(Arrays.asList("Evening", "Harbour", "Morning"),
                titles(MediaQuery.queryEntriesForPath(context, music.getPath())));

        // song_sort_order holds a sort clause, and writing "title_key DESC" reverses the next load
        // to descending title order.
        AppPreferences.getInstance(context).putString("song_sort_order", "title_key DESC");
        assertEquals(Arrays.asList("Morning", "Lantern", "Harbour", "Evening", "Driftwood"),
                titles(songs(null, null, null, null, null, null)));
    }

    @Test
    public void albums() {
        // With a null artist all three albums load in album order. Album A belongs to Artist One
        // and holds two songs.
        List<AlbumItem> albums = new AlbumSongsLoader(context, null).loadInBackground();
        assertEquals(3, albums.size());
        assertEquals("Album A", albums.get(0).getAlbum());
        assertEquals("Artist One", albums.get(0).getArtist());
        assertEquals(2, albums.get(0).getTotalSongCount());
        assertEquals("Album C", albums.get(2).getAlbum());
        assertEquals("Artist Two", albums.get(2).getArtist());

        // AllAlbumsLoader returns ArtistItem rows (see artists). The first row's id restricts
        // AlbumSongsLoader to Artist One's two albums, where Album B counts one song.
        long artistOne = new AllAlbumsLoader(context).loadInBackground().get(0).getId();
        List<AlbumItem> ofArtist = new AlbumSongsLoader(context, artistOne).loadInBackground();
        assertEquals(2, ofArtist.size());
        assertEquals("Album B", ofArtist.get(1).getAlbum());
        assertEquals(1, ofArtist.get(1).getSongCount());

        // album_sort_order reversed by "album_key DESC" puts Album C first on the next load.
        AppPreferences.getInstance(context).putString("album_sort_order", "album_key DESC");
        assertEquals("Album C", new AlbumSongsLoader(context, null).loadInBackground().get(0).getAlbum());
    }

    @Test
    public void artists() {
        // AllAlbumsLoader yields the artists with their album counts: two albums for Artist One
        // and one for Artist Two.
        List<ArtistItem> artists = new AllAlbumsLoader(context).loadInBackground();
        assertEquals(2, artists.size());
        assertEquals("Artist One", artists.get(0).getName());
        assertEquals(2, artists.get(0).getAlbumCount());
        assertEquals("Artist Two", artists.get(1).getName());
        assertEquals(1, artists.get(1).getAlbumCount());
    }

    @Test
    public void genres() {
        // ArtistsLoader yields genres. Jazz with two songs plus Rock with three covers all five,
        // and filtering songs by the Jazz id gives Harbour and Lantern.
        List<GenreItem> genres = new ArtistsLoader(context).loadInBackground();
        assertEquals(2, genres.size());
        assertEquals("Jazz", genres.get(0).getName());
        assertEquals(2, genres.get(0).getSongCount());
        assertEquals("Rock", genres.get(1).getName());
        assertEquals(3, genres.get(1).getSongCount());
        assertEquals(Arrays.asList("Harbour", "Lantern"), titles(songs(null, null, null, genres.get(0).getId(), null, null)));
    }

    @Test
    public void playlists() {
        // GenresLoader yields playlists: a single one named mix with three songs.
        List<PlaylistItem> playlists = new GenresLoader(context).loadInBackground();
        assertEquals(1, playlists.size());
        assertEquals("mix", playlists.get(0).getName());
        assertEquals(3, playlists.get(0).getSongCount());
        List<AlbumEntry> members = songs(null, null, playlists.get(0).getId(), null, null, null);
        // Playlist members keep the playlist's own order (Lantern, Evening, Harbour), not title
        // order.
        assertEquals(Arrays.asList("Lantern", "Evening", "Harbour"), titles(members));
        assertEquals("Lantern", MediaQuery.getSongById(context, members.get(0).getId()).getTitle());
    }

    @Test
    public void folders() {
        // Given the music path, FolderListLoader returns the subfolder more first and then music
        // itself. Counts come back as strings: "2" for more and "3" for the files directly in
        // music.
        List<TrackItem> folders = new FolderListLoader(context, music.getPath()).loadInBackground();
        assertEquals(2, folders.size());
        assertEquals("more", folders.get(0).getName());
        assertEquals(new File(music, "more").getPath(), folders.get(0).getPath());
        assertEquals("2", folders.get(0).getCount());
        assertEquals("music", folders.get(1).getName());
        assertEquals("3", folders.get(1).getCount());
    }

    @Test
    public void savedTagsShow() throws Exception {
        // Five songs before the edit form the baseline that the tag change is measured against.
        assertEquals(5, MediaQuery.getAllSongs(context).size());
        AudioFile file = AudioFileIO.read(new File(music, "morning.mp3"));
        file.getTag().setField(FieldKey.TITLE, "Sunrise");
        file.getTag().setField(FieldKey.ALBUM, "Album D");
        // commit writes the new title and album into the file. No rescan call follows, so the next
        // queries must reflect the file as it now stands.
        file.commit();

        assertTrue(titles(MediaQuery.getAllSongs(context)).contains("Sunrise"));
        List<AlbumItem> albums = MediaQuery.getAllAlbums(context);
        // Moving Morning into the new Album D raises the album count to four and puts Album D last
        // in album order. Album A drops to one song, Evening.
        assertEquals(4, albums.size());
        assertEquals("Album D", albums.get(3).getAlbum());
        assertEquals(1, albums.get(0).getTotalSongCount());
    }
}
