/*
 * Reads the MediaStore audio tables and turns cursor rows into model objects for the song, album,
 * artist, genre and playlist lists. Every query goes through query, which returns null instead of
 * throwing, and each reader treats that null as an empty result. All song lists share one private
 * reader that swaps the id column of SONG_COLUMNS, so the same row mapping serves plain songs and
 * genre or playlist members. Sort orders come from AppPreferences, either from its getters or from
 * raw stored keys with a MediaStore default. Genre and playlist lists run one extra members query
 * per row to count their songs.
 */
package app.media.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import app.media.model.AlbumEntry;
import app.media.model.AlbumItem;
import app.media.model.ArtistItem;
import app.media.model.GenreItem;
import app.media.model.PlaylistItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries of the MediaStore for the lists: songs, albums, artists, genres and playlists.
 */
public class MediaQuery {

    public static int queryMode;
    public static int defaultQueryFlag;

    /**
     * Selection fragment shared by every song query and by countSongs, so only rows flagged as
     * music are ever read or counted.
     */
    private static final String IS_MUSIC = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";

    // The first column is the song id: _ID for the songs, AUDIO_ID for genre and playlist members.
    private static final String[] SONG_COLUMNS = new String[]{
            BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID, "album_artist",
            MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.DATA,
    };

    /**
     * Returns null when the query fails, e.g. with a SecurityException before the storage
     * permission is granted.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] args, String sort) {
        // Any exception is caught, not just SecurityException, and callers turn the resulting null
        // into an empty list or a count of zero.
        try {
            return context.getContentResolver().query(uri, projection, selection, args, sort);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads at most limit song rows from uri. idColumn replaces the first projection entry because
     * member tables name the song id differently. The cursor indices below must stay in
     * SONG_COLUMNS order.
     */
    private static List<AlbumEntry> querySongs(Context context, Uri uri, String idColumn, String selection,
                                               String[] args, String sort, long limit) {
        // Cloning keeps the overwrite of entry 0 off the shared static array, which every later
        // call starts from.
        String[] projection = SONG_COLUMNS.clone();
        projection[0] = idColumn;
        List<AlbumEntry> songs = new ArrayList<>();
        Cursor cursor = query(context, uri, projection, selection, args, sort);
        if (cursor == null) {
            return songs;
        }
        // The size check runs after moveToNext, so the loop stops once limit entries are held:
        // with limit 3 and ten rows, rows one to three are added and the fourth pass ends the
        // loop. Long.MAX_VALUE means no limit.
        while (cursor.moveToNext() && songs.size() < limit) {
            // The indices follow SONG_COLUMNS: 0 id, 1 title, 2 artist, 3 album, 4 album id, 5
            // album_artist, 6 duration read as an int, 7 file path.
            songs.add(new AlbumEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getLong(4), cursor.getString(5), cursor.getInt(6),
                    cursor.getString(7)));
        }
        cursor.close();
        return songs;
    }

    /**
     * Shorthand for the main audio table, with _ID as the id column and no limit.
     */
    private static List<AlbumEntry> querySongs(Context context, String selection, String[] args, String sort) {
        return querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                selection, args, sort, Long.MAX_VALUE);
    }

    private static String songSortOrder(Context context) {
        return AppPreferences.getInstance(context).getSongSortOrder();
    }

    private static String storedSortOrder(Context context, String key, String defaultOrder) {
        return AppPreferences.getInstance(context).getSharedPreferences().getString(key, defaultOrder);
    }

    public static List<AlbumEntry> getAllSongs(Context context) {
        return querySongs(context, IS_MUSIC, null, songSortOrder(context));
    }

    public static List<AlbumEntry> getSongsForAlbum(Context context, Long albumId) {
        return getSongsForAlbumLimited(context, albumId, Long.MAX_VALUE);
    }

    /**
     * albumId is boxed and toString is called on it, so a null id throws NullPointerException. The
     * tracks follow the album sort order, not the song sort order.
     */
    public static List<AlbumEntry> getSongsForAlbumLimited(Context context, Long albumId, Long limit) {
        return querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID,
                IS_MUSIC + " AND " + MediaStore.Audio.AudioColumns.ALBUM_ID + " = ?",
                new String[]{albumId.toString()},
                AppPreferences.getInstance(context).getAlbumSortOrder(), limit);
    }

    public static List<AlbumEntry> getSongsForArtist(Context context, Long artistId) {
        return querySongs(context, IS_MUSIC + " AND " + MediaStore.Audio.AudioColumns.ARTIST_ID + " = ?",
                new String[]{artistId.toString()}, songSortOrder(context));
    }

    public static List<AlbumEntry> getSongsForGenre(Context context, Long genreId) {
        // Genre members come from the per-genre members table, whose AUDIO_ID is the song id. The
        // IS_MUSIC filter still applies to those rows.
        return querySongs(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, IS_MUSIC, null, songSortOrder(context),
                Long.MAX_VALUE);
    }

    public static List<AlbumEntry> getSongsForPlaylist(Context context, Long playlistId) {
        // Playlist tracks keep the playlist's own PLAY_ORDER rather than the stored song sort
        // order.
        return querySongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, IS_MUSIC, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER, Long.MAX_VALUE);
    }

    /** Songs whose title, artist or album contains the query. */
    public static List<AlbumEntry> searchSongs(Context context, String query) {
        // The same pattern is bound to all three LIKE placeholders. A query of "ing" becomes
        // "%ing%" and matches titles such as Morning and Evening.
        String like = "%" + query + "%";
        return querySongs(context, IS_MUSIC + " AND (" + MediaStore.Audio.AudioColumns.TITLE + " LIKE ? OR "
                        + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ? OR "
                        + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ?)",
                new String[]{like, like, like}, songSortOrder(context));
    }

    /** Songs whose file sits directly in the folder, not in one of its sub-folders. */
    public static List<AlbumEntry> queryEntriesForPath(Context context, String folder) {
        List<AlbumEntry> songs = querySongs(context,
                IS_MUSIC + " AND " + MediaStore.Audio.AudioColumns.DATA + " LIKE ?",
                new String[]{folder + File.separator + "%"}, songSortOrder(context));
        // LIKE also matches sub-folders, and any % or _ in the folder acts as a wildcard.
        List<AlbumEntry> inFolder = new ArrayList<>();
        for (AlbumEntry song : songs) {
            // The database only pre-filters by path prefix, and this exact parent comparison
            // decides. For folder /music, a file at /music/more/a.mp3 has the parent /music/more
            // and is dropped. A folder given with a trailing separator never equals any parent.
            if (folder.equals(new File(song.getPath()).getParent())) {
                inFolder.add(song);
            }
        }
        return inFolder;
    }

    /** Returns null when no song has that id. */
    public static AlbumEntry getSongById(Context context, long id) {
        // A null sort leaves the order to the provider, and only the first row is used.
        List<AlbumEntry> songs = querySongs(context, BaseColumns._ID + " = ?",
                new String[]{Long.toString(id)}, null);
        return songs.isEmpty() ? null : songs.get(0);
    }

    /** All albums; both counts are the album's number of songs. */
    public static List<AlbumItem> getAllAlbums(Context context) {
        // Passing NUMBER_OF_SONGS as countColumn puts that column in the projection twice, which
        // is why both counts are equal. The null sortOrder selects the stored album order.
        return queryAlbums(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS, null);
    }

    /** The albums of one artist; songCount counts that artist's songs. A null sortOrder uses the stored one. */
    public static List<AlbumItem> getAlbumsForArtist(Context context, Long artistId, String sortOrder) {
        return queryAlbums(context, MediaStore.Audio.Artists.Albums.getContentUri("external", artistId),
                MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS_FOR_ARTIST, sortOrder);
    }

    /**
     * The projection is id, album, artist, countColumn and NUMBER_OF_SONGS, and the five values
     * reach AlbumItem in that order.
     */
    private static List<AlbumItem> queryAlbums(Context context, Uri uri, String countColumn, String sortOrder) {
        String[] projection = new String[]{
                BaseColumns._ID, MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ARTIST,
                countColumn, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS,
        };
        if (sortOrder == null) {
            // Falls back to the "album_sort_order" key, which the album screen's Z–A menu sets to
            // "album_key DESC", and then to MediaStore's default.
            sortOrder = storedSortOrder(context, "album_sort_order", MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
        }
        List<AlbumItem> albums = new ArrayList<>();
        Cursor cursor = query(context, uri, projection, null, null, sortOrder);
        if (cursor == null) {
            return albums;
        }
        while (cursor.moveToNext()) {
            albums.add(new AlbumItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4)));
        }
        cursor.close();
        return albums;
    }

    /** Lists the artists. */
    public static List<ArtistItem> getArtists(Context context) {
        String[] projection = new String[]{
                BaseColumns._ID, MediaStore.Audio.ArtistColumns.ARTIST, MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS,
        };
        List<ArtistItem> artists = new ArrayList<>();
        // Artists follow the stored "artist_sort_order" value, or MediaStore's default when that
        // key is unset.
        Cursor cursor = query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null,
                storedSortOrder(context, "artist_sort_order", MediaStore.Audio.Artists.DEFAULT_SORT_ORDER));
        if (cursor == null) {
            return artists;
        }
        while (cursor.moveToNext()) {
            artists.add(new ArtistItem(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
        }
        cursor.close();
        return artists;
    }

    /** Lists the genres that hold songs. */
    public static List<GenreItem> getGenres(Context context) {
        List<GenreItem> genres = new ArrayList<>();
        Cursor cursor = query(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.GenresColumns.NAME}, null, null,
                MediaStore.Audio.Genres.DEFAULT_SORT_ORDER);
        if (cursor == null) {
            return genres;
        }
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            // Runs one members query per genre, so N genres cost N+1 queries. A genre is left out
            // when its count of music rows is zero, and also when its count query fails, because
            // that counts as zero.
            int count = countSongs(context, MediaStore.Audio.Genres.Members.getContentUri("external", id));
            if (count > 0) {
                genres.add(new GenreItem(id, cursor.getString(1), count));
            }
        }
        cursor.close();
        return genres;
    }

    /** Lists the playlists. */
    public static List<PlaylistItem> getPlaylists(Context context) {
        List<PlaylistItem> playlists = new ArrayList<>();
        Cursor cursor = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME}, null, null,
                MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
        if (cursor == null) {
            return playlists;
        }
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            // Unlike genres, playlists with no songs stay in the list with a count of 0.
            playlists.add(new PlaylistItem(id, cursor.getString(1),
                    countSongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", id))));
        }
        cursor.close();
        return playlists;
    }

    /**
     * Counts music rows in a members table through getCount. The Genres AUDIO_ID column serves for
     * both genre and playlist member tables, and a failed query counts as 0.
     */
    private static int countSongs(Context context, Uri membersUri) {
        Cursor cursor = query(context, membersUri, new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID},
                IS_MUSIC, null, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
