/*
 * Robolectric tests that open the album and track browse screens, plus MainActivity's folder list,
 * over TestSupport's music folder. They read texts straight from the list adapter, where position
 * 0 is the header and rows start at 1. setUp grants the storage permissions and sets
 * navigation_drawer_learned. Steps that finish later are followed by idleUntil or a short
 * main-looper idle before the next assertion. The private actionMode field is read by reflection
 * to see the action mode.
 */
package us.syvitro.musictagger;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.media.util.AppPreferences;
import app.media.util.MediaQuery;
import us.syvitro.musictagger.activities.BrowseAlbumActivity;
import us.syvitro.musictagger.activities.BrowseTrackActivity;
import us.syvitro.musictagger.activities.EditInfoActivity;
import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.fragments.FolderBrowseFragment;

/** The browse screens: albums of an artist, tracks of an album/artist/genre/playlist/folder, the pro folder list. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File music;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        music = TestSupport.music(temp.newFolder());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    private Intent artistOne() {
        // The first artist in getArtists order is expected to be Artist One.
        return new Intent().putExtra("artist_id", MediaQuery.getArtists(app).get(0).getId()).putExtra("artist", "Artist One");
    }

    /** Opens the screen and waits for its first rows under the header. */
    private <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setClass points the intent at type, so both extras-only intents and intents captured
        // from a started activity can be opened.
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        // Waits for more than one item, because position 0 is always the header.
        TestSupport.idleUntil(() -> list(activity).getCount() > 1);
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.songs);
    }

    private static View header(Activity activity) {
        // Builds a fresh header view from the adapter on each call, so it reflects the current
        // data rather than an on-screen view.
        return list(activity).getAdapter().getView(0, null, list(activity));
    }

    /** The header's title, subtitle and count (when shown). */
    private static List<String> header(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) header(activity).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The first line of each row under the header. */
    private static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> texts = new ArrayList<>();
        // Starts at 1 to skip the header.
        for (int i = 1; i < list.getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.line_one)).getText().toString());
        }
        return texts;
    }

    private static ActionMode mode(Object owner) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there and not in a superclass. A null value means no action mode is active.
        Field field = owner.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(owner);
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within 100 ms of shadow time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Intent started(Activity activity) throws InterruptedException {
        // Waits for a start request and then removes it, so each call consumes exactly one started
        // intent.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> names(Intent edit) {
        assertEquals(EditInfoActivity.class.getName(), edit.getComponent().getClassName());
        // The editor intent carries parallel name and id arrays, and their lengths must match.
        assertEquals(edit.getStringArrayExtra("name").length, edit.getLongArrayExtra("id").length);
        return asList(edit.getStringArrayExtra("name"));
    }

    @Test
    public void artistScreenShowsItsAlbumsAndLeadsToTheirTracks() throws Exception {
        BrowseAlbumActivity artist = open(BrowseAlbumActivity.class, artistOne());
        assertEquals(asList("Artist One", "2 Albums"), header(artist, R.id.cur_songTitle, R.id.cur_artist));
        assertEquals(asList("Album A", "Album B"), rows(artist));
        ImageView art = header(artist).findViewById(R.id.albumart);
        // Waits until a bitmap is shown with no colour filter before reading its centre pixel. The
        // expected value includes full alpha.
        TestSupport.idleUntil(() -> art.getDrawable() instanceof BitmapDrawable && art.getColorFilter() == null);
        Bitmap bitmap = ((BitmapDrawable) art.getDrawable()).getBitmap();
        assertEquals(0xffcc2222, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

        // Clicking the header art starts the track screen for the whole artist, which lists all
        // three of its songs.
        art.performClick();
        assertEquals(asList("Evening", "Harbour", "Morning"), rows(open(BrowseTrackActivity.class, shadowOf(artist).getNextStartedActivity())));
        // Position 1 is the first album row, Album A. Its track screen lists its two songs under
        // the album sort order.
        list(artist).performItemClick(null, 1, list(artist).getItemIdAtPosition(1));
        BrowseTrackActivity album = open(BrowseTrackActivity.class, shadowOf(artist).getNextStartedActivity());
        assertEquals(asList("Album A", "Artist One-", "2 songs"), header(album, R.id.cur_songTitle, R.id.cur_artist, R.id.total));
        assertEquals(asList("Morning", "Evening"), rows(album));
    }

    @Test
    public void albumsScreenWithoutAnArtistListsEveryAlbum() throws Exception {
        assertEquals(asList("Album A", "Album B", "Album C"), rows(open(BrowseAlbumActivity.class, new Intent())));
    }

    @Test
    public void trackScreenListsExactlyTheItemsTracks() throws Exception {
        Intent album = new Intent().putExtra("album_id", MediaQuery.getAllAlbums(app).get(0).getId()).putExtra("album", "Album A")
                .putExtra("artist", "Artist One");
        Intent genre = new Intent().putExtra("genre_id", MediaQuery.getGenres(app).get(0).getId()).putExtra("genre", "Jazz");
        Intent playlist = new Intent().putExtra("playlist_id", MediaQuery.getPlaylists(app).get(0).getId()).putExtra("playlist", "mix");
        Intent folder = new Intent().putExtra("folder_path", music.getPath()).putExtra("folder", music.getName());
        Intent[] intents = {album, artistOne(), genre, playlist, folder};
        // Each expected header is title, subtitle and count. The folder screen shows the path as
        // its subtitle.
        List<List<String>> headers = asList(asList("Album A", "Artist One-", "2 songs"), asList("Artist One", "All songs of Artist One-", "3 songs"),
                asList("Jazz", "All songs of Jazz-", "2 songs"), asList("mix", "All songs of mix-", "3 songs"),
                asList(music.getName(), music.getPath(), "3 songs"));
        // Row order differs by screen: the playlist follows PLAY_ORDER, the album follows the
        // album sort order, and the rest use the song sort order.
        List<List<String>> tracks = asList(asList("Morning", "Evening"), asList("Evening", "Harbour", "Morning"), asList("Harbour", "Lantern"),
                asList("Lantern", "Evening", "Harbour"), asList("Evening", "Harbour", "Morning"));
        for (int i = 0; i < intents.length; i++) {
            BrowseTrackActivity screen = open(BrowseTrackActivity.class, intents[i]);
            assertEquals(headers.get(i), header(screen, R.id.cur_songTitle, R.id.cur_artist, R.id.total));
            assertEquals(headers.get(i).get(0), screen.getSupportActionBar().getTitle());
            assertEquals(tracks.get(i), rows(screen));
        }
    }

    @Test
    public void artistScreenSelectsSortsAndEditsAlbums() throws Exception {
        BrowseAlbumActivity artist = open(BrowseAlbumActivity.class, artistOne());
        // A long press on position 1 starts the action mode with that album selected.
        list(artist).getOnItemLongClickListener().onItemLongClick(list(artist), null, 1, list(artist).getItemIdAtPosition(1));
        ActionMode mode = mode(artist);
        assertEquals("1 selected", mode.getTitle());
        // Action-mode menu items are identified by string resource ids.
        mode.getMenu().performIdentifierAction(R.string.select_all, 0);
        idle();
        assertEquals("2 selected", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.string.edit_song_tags, 0);
        // Editing both albums sends all their songs to the editor, Album A's two first and then
        // Album B's one.
        assertEquals(asList("Morning", "Evening", "Harbour"), names(started(artist)));
        mode.getMenu().performIdentifierAction(R.string.unselect_all, 0);
        idle();
        // Unselecting all ends the action mode, which sets the field back to null.
        assertNull(mode(artist));

        // The Z–A sort reorders the rows and is stored as "album_key DESC" under album_sort_order,
        // the key that queryAlbums reads.
        menu(artist).performIdentifierAction(R.id.menu_sort_by_za, 0);
        TestSupport.idleUntil(() -> rows(artist).get(0).equals("Album B"));
        assertEquals(asList("Album B", "Album A"), rows(artist));
        assertEquals("album_key DESC", PreferenceManager.getDefaultSharedPreferences(app).getString("album_sort_order", null));
    }

    @Test
    public void trackScreenSortsSearchesSelectsAndOpensTheEditor() throws Exception {
        BrowseTrackActivity songs = open(BrowseTrackActivity.class, artistOne());
        menu(songs).performIdentifierAction(R.id.menu_sort_by_za, 0);
        TestSupport.idleUntil(() -> rows(songs).get(0).equals("Morning"));
        assertEquals(asList("Morning", "Harbour", "Evening"), rows(songs));
        // The song sort is stored as "title_key DESC".
        assertEquals("title_key DESC", PreferenceManager.getDefaultSharedPreferences(app).getString("song_sort_order", null));

        MenuItem search = menu(songs).findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ing", false);
        TestSupport.idleUntil(() -> rows(songs).size() == 2);
        assertEquals(asList("Morning", "Evening"), rows(songs));

        // A plain click on row 2, Evening, opens the editor with that single song.
        list(songs).performItemClick(null, 2, list(songs).getItemIdAtPosition(2));
        assertEquals(asList("Evening"), names(shadowOf(songs).getNextStartedActivity()));
        list(songs).getOnItemLongClickListener().onItemLongClick(list(songs), null, 1, list(songs).getItemIdAtPosition(1));
        ActionMode mode = mode(songs);
        assertEquals("1 selected", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.string.select_all, 0);
        idle();
        assertEquals("2 selected", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.string.edit_song_tags, 0);
        // Select-all covers only the filtered rows, so only two songs reach the editor.
        assertEquals(asList("Morning", "Evening"), names(shadowOf(songs).getNextStartedActivity()));
        mode.getMenu().performIdentifierAction(R.string.unselect_all, 0);
        idle();
        assertNull(mode(songs));
    }

    @Test
    public void proFolderListOpensAFolderAndEditsItsFiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Keeps the latest dialog so that a new one shown after the click can be detected.
        Object before = ShadowDialog.getLatestDialog();
        // Without the pro flag, drawer item 2 shows a dialog and leaves the container without the
        // folder fragment.
        main.onNavigationDrawerItemSelected(2);
        idle();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FolderBrowseFragment);

        // With proversion set, the same drawer item puts the folder fragment in the container.
        AppPreferences.getInstance(app).getPreferences().edit().putBoolean("proversion", true).commit();
        main.onNavigationDrawerItemSelected(2);
        idle();
        Fragment folders = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = folders.getView().findViewById(R.id.songslist);
        // The list holds two entries, and position 1 is the sub-folder "more" with two songs.
        TestSupport.idleUntil(() -> list.getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("more", ((TextView) row.findViewById(R.id.line_one)).getText().toString());
        assertEquals("2 Songs", ((TextView) row.findViewById(R.id.time)).getText().toString());

        // Clicking the row opens the track screen with that folder's path and name as extras.
        list.performItemClick(row, 1, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowseTrackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(music, "more").getPath(), open.getStringExtra("folder_path"));
        assertEquals("more", open.getStringExtra("folder"));
        // A long press and the edit action send the folder's two songs to the editor.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        mode(folders).getMenu().performIdentifierAction(R.string.edit_song_tags, 0);
        assertArrayEquals(new String[]{"Driftwood", "Lantern"}, names(started(main)).toArray());
    }

    @Test
    public void openTrackScreenShowsTheNewTagsAfterTheEditorSaves() throws Exception {
        BrowseTrackActivity songs = open(BrowseTrackActivity.class, artistOne());
        // Rewrites the file's title tag directly with jaudiotagger and then broadcasts
        // refresh_fragments. The open screen must reload and show the new title in its sorted
        // place.
        AudioFile file = AudioFileIO.read(new File(music, "evening.mp3"));
        file.getTag().setField(FieldKey.TITLE, "Dusk");
        file.commit();
        songs.sendBroadcast(new Intent("refresh_fragments"));
        TestSupport.idleUntil(() -> rows(songs).contains("Dusk"));
        assertEquals(asList("Dusk", "Harbour", "Morning"), rows(songs));
    }
}
