/*
 * Robolectric tests that drive the main screen's five library pages against a temporary music
 * folder built by TestSupport. setUp resets singletons, builds the folder, grants storage
 * permissions and marks the drawer as learned, all before MainActivity starts, so the drawer stays
 * closed and each tab can add its toolbar menu. Tests reach a page through page(), which waits
 * until its list has laid out rows, and read rows through the adapter. A private helper reads each
 * page's actionMode field by reflection. Between them the tests cover row text, taps, selection
 * mode, sorting, searching, play and the refresh after tags change on disk.
 */
package us.syvitro.musictagger;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.syvitro.musictagger.activities.BrowseAlbumActivity;
import us.syvitro.musictagger.activities.BrowseTrackActivity;
import us.syvitro.musictagger.activities.EditInfoActivity;
import us.syvitro.musictagger.activities.MainActivity;

/** The five library tabs of the main screen: 0 playlists, 1 genres, 2 artists, 3 albums, 4 songs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {

    /**
     * Song titles in the order the songs tab lists them; also the expected set of names when every
     * row of tabs 1 to 4 is selected, since each of those tabs covers all five songs.
     */
    private static final List<String> ALL = asList("Driftwood", "Evening", "Harbour", "Lantern", "Morning");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Folder returned by TestSupport.music; the last test rewrites a file in it.
     */
    private File music;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the folder and the activity below are built against freshly reset
        // singletons.
        TestSupport.resetSingletons();
        music = TestSupport.music(temp.newFolder());
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its creation already sees both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a user who knows the drawer: it stays closed, so the tabs add their menus
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // setup() takes the activity through create, start, resume and visible in one call.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The pager's page, once its list has laid out its rows. */
    private Fragment page(int position) throws InterruptedException {
        return page(main, position);
    }

    /**
     * The tag follows the form that FragmentPagerAdapter gives its pages, built from the pager id
     * and position. Waiting for a child row matters because callers use getChildAt(0), which is
     * null before layout.
     */
    static Fragment page(MainActivity main, int position) throws InterruptedException {
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment page = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        TestSupport.idleUntil(() -> list(page).getChildCount() > 0);
        return page;
    }

    static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.songslist);
    }

    /**
     * Builds a fresh view per adapter position with getView(i, null, list) instead of reading
     * laid-out children, so rows off screen are included and the result does not depend on
     * scrolling.
     */
    private static List<String> texts(Fragment page, int id) {
        ListView list = list(page);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Waits for the page before selecting its tab, then idles so the toolbar menu is rebuilt for
     * that page.
     */
    private Fragment select(int position) throws InterruptedException {
        Fragment page = page(position);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        idle();
        return page;
    }

    private Menu menu() {
        return ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
    }

    /**
     * Advancing the clock by 100 ms also runs tasks posted with short delays, not only those
     * already due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Reads the private actionMode field of the given object; it is null once the mode has
     * finished, which the tests check.
     */
    private static ActionMode mode(Object owner) throws Exception {
        Field field = owner.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(owner);
    }

    /**
     * Waits until an activity start is queued, then removes it, so a later call sees the start
     * after it.
     */
    private Intent started() throws InterruptedException {
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Copies into a mutable list; sort(null) uses natural String order, so checks do not depend on
     * the order of the selection.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(asList(names));
        list.sort(null);
        return list;
    }

    @Test
    public void eachTabListsItsRows() throws Exception {
        // Tab 0 has one playlist holding three songs; tab 1 has Jazz with 2 songs and Rock with 3.
        assertEquals(asList("mix"), texts(page(0), R.id.line_one));
        assertEquals(asList("3 Songs"), texts(page(0), R.id.line_two));
        assertEquals(asList("Jazz", "Rock"), texts(page(1), R.id.line_one));
        assertEquals(asList("2 Songs", "3 Songs"), texts(page(1), R.id.line_two));
        assertEquals(asList("Artist One", "Artist Two"), texts(page(2), R.id.line_one));
        assertEquals(asList("2 Albums", "1 Album"), texts(page(2), R.id.line_two));
        assertEquals(asList("Album A", "Album B", "Album C"), texts(page(3), R.id.line_one));
        // Album rows put the artist and song count on line two, with "song" singular for a count
        // of 1.
        assertEquals(asList("Artist One - 2 songs", "Artist One - 1 song", "Artist Two - 2 songs"), texts(page(3), R.id.line_two));
        assertEquals(ALL, texts(page(4), R.id.line_one));
        // Row 2 is Harbour, whose length shows as minutes and two-digit seconds.
        assertEquals("0:02", texts(page(4), R.id.time).get(2));
    }

    @Test
    public void tappingARowOpensWhatItLeadsTo() throws Exception {
        // Both arrays are indexed by tab. Each extras row holds the id extra key, the name extra
        // key and the expected name of row 0. Artists open album browsing; the other tabs open
        // track browsing.
        Class<?>[] screens = {BrowseTrackActivity.class, BrowseTrackActivity.class, BrowseAlbumActivity.class, BrowseTrackActivity.class};
        String[][] extras = {{"playlist_id", "playlist", "mix"}, {"genre_id", "genre", "Jazz"}, {"artist_id", "artist", "Artist One"},
                {"album_id", "album", "Album A"}};
        for (int p = 0; p < 4; p++) {
            ListView list = list(page(p));
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[p].getName(), intent.getComponent().getClassName());
            // The default -9 makes a missing extra fail instead of matching.
            assertEquals(list.getItemIdAtPosition(0), intent.getLongExtra(extras[p][0], -9));
            assertEquals(extras[p][2], intent.getStringExtra(extras[p][1]));
        }
        // a song, tapped or its artwork tapped, opens the editor for that song
        ListView songs = list(page(4));
        // Row 1 is Evening; the row tap and the artwork tap each queue an editor start, read back
        // in that order.
        songs.performItemClick(songs.getChildAt(1), 1, songs.getItemIdAtPosition(1));
        songs.getChildAt(1).findViewById(R.id.albumart).performClick();
        for (Intent edit : new Intent[]{shadowOf(main).getNextStartedActivity(), shadowOf(main).getNextStartedActivity()}) {
            assertEquals(EditInfoActivity.class.getName(), edit.getComponent().getClassName());
            assertArrayEquals(new long[]{songs.getItemIdAtPosition(1)}, edit.getLongArrayExtra("id"));
            assertArrayEquals(new String[]{"Evening"}, edit.getStringArrayExtra("name"));
        }
    }

    @Test
    public void selectionModeEditsTheTagsOfTheCheckedRows() throws Exception {
        for (int p = 0; p < 5; p++) {
            Fragment page = page(p);
            ListView list = list(page);
            // Calls the long-click listener directly to open selection mode with row 0 checked.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            ActionMode mode = mode(page);
            assertEquals("1 selected", mode.getTitle());
            // Action-mode menu items are identified by string resource ids.
            mode.getMenu().performIdentifierAction(R.string.select_all, 0);
            idle();
            assertEquals(list.getCount() + " selected", mode.getTitle());
            mode.getMenu().performIdentifierAction(R.string.edit_song_tags, 0);
            Intent edit = started();
            assertEquals(EditInfoActivity.class.getName(), edit.getComponent().getClassName());
            // The playlist holds only three songs, so select-all there yields those three names;
            // every other tab yields all five.
            assertEquals(p == 0 ? asList("Evening", "Harbour", "Lantern") : ALL, sorted(edit.getStringArrayExtra("name")));
            assertEquals(edit.getStringArrayExtra("name").length, edit.getLongArrayExtra("id").length);
            // With nothing checked, editing shows a toast and ends the mode, so the field reads
            // null after idling.
            mode.getMenu().performIdentifierAction(R.string.unselect_all, 0);
            mode.getMenu().performIdentifierAction(R.string.edit_song_tags, 0);
            assertEquals("select a song first!", ShadowToast.getTextOfLatestToast());
            idle();
            assertNull(mode(page));
        }
    }

    @Test
    public void rowCheckboxesOpenTheSelectionModeAndClosingItUnchecksThem() throws Exception {
        for (int p = 0; p < 5; p++) {
            Fragment page = page(p);
            // check1 is the row's checkbox; a click on it alone opens selection mode.
            CheckBox check = list(page).getChildAt(0).findViewById(R.id.check1);
            check.performClick();
            assertEquals("1 selected", mode(page).getTitle());
            mode(page).finish();
            idle();
            assertNull(mode(page));
            assertFalse(check.isChecked());
        }
    }

    @Test
    public void sortMenusStoreTheOrderAndReload() throws Exception {
        // All three arrays are indexed by p - 2 for tabs 2 to 4. Sorting Z to A stores a DESC
        // clause under the tab's key and reloads the list.
        String[] keys = {"artist_sort_order", "album_sort_order", "song_sort_order"};
        String[] orders = {"artist_key DESC", "album_key DESC", "title_key DESC"};
        List<List<String>> reversed = asList(asList("Artist Two", "Artist One"), asList("Album C", "Album B", "Album A"),
                asList("Morning", "Lantern", "Harbour", "Evening", "Driftwood"));
        for (int p = 2; p < 5; p++) {
            Fragment page = select(p);
            menu().performIdentifierAction(R.id.menu_sort_by_za, 0);
            List<String> expected = reversed.get(p - 2);
            // The reload is asynchronous, so the test waits for the reversed rows before
            // asserting.
            TestSupport.idleUntil(() -> texts(page, R.id.line_one).equals(expected));
            assertEquals(expected, texts(page, R.id.line_one));
            assertEquals(orders[p - 2], PreferenceManager.getDefaultSharedPreferences(main).getString(keys[p - 2], null));
        }
    }

    /** Types the query into the tab's search field. */
    private List<String> search(int position, String query, List<String> expected) throws Exception {
        // Selecting first puts the page's search item in the toolbar. setQuery with submit false
        // filters as the text changes. The item is collapsed before returning.
        Fragment page = select(position);
        MenuItem item = menu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQuery(query, false);
        TestSupport.idleUntil(() -> texts(page, R.id.line_one).equals(expected));
        List<String> rows = texts(page, R.id.line_one);
        item.collapseActionView();
        return rows;
    }

    @Test
    public void searchFiltersTheWayEachListListens() throws Exception {
        // every list filters as the text changes
        assertEquals(asList(), search(0, "zz", asList()));
        assertEquals(asList("Jazz"), search(1, "ja", asList("Jazz")));
        assertEquals(asList("Artist Two"), search(2, "two", asList("Artist Two")));
        // Album C has no "two" in its title, so the albums filter matches on more than the name
        // shown on line one.
        assertEquals(asList("Album C"), search(3, "two", asList("Album C")));
        assertEquals(asList("Driftwood", "Lantern"), search(4, "two", asList("Driftwood", "Lantern")));
    }

    @Test
    public void playHandsTheRowToThePlayer() throws Exception {
        // Registers the player service, so play starts it instead of offering the store.
        shadowOf(main.getPackageManager()).addServiceIfNotPresent(new ComponentName("us.syvitro.marine", "us.syvitro.marine.service.MusicService"));
        for (int p = 0; p < 5; p++) {
            ListView list = list(page(p));
            list.getChildAt(0).findViewById(R.id.optionbutton).performClick();
            ((ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
            Intent play = shadowOf(main).getNextStartedService();
            assertEquals(list.getItemIdAtPosition(0), play.getLongExtra("id", -9));
            // The type extra falls by one per tab: tab 0 sends 4 and tab 4 sends 0.
            assertEquals(new int[]{4, 3, 2, 1, 0}[p], play.getIntExtra("type", -9));
        }
    }

    @Test
    public void listsShowTheNewTagsAfterTheEditorSaves() throws Exception {
        // Rewrites the title, genre, artist and album of morning.mp3 on disk before the refresh.
        AudioFile file = AudioFileIO.read(new File(music, "morning.mp3"));
        file.getTag().setField(FieldKey.TITLE, "Sunrise");
        file.getTag().setField(FieldKey.GENRE, "Jazz");
        file.getTag().setField(FieldKey.ARTIST, "Artist Three");
        file.getTag().setField(FieldKey.ALBUM, "Album B");
        file.commit();
        // the playlists page's view is made again, as the pager does for a page it let go; one receiver still listens
        Fragment playlists = page(0);
        // Detaching and attaching destroys and rebuilds the page view. The assertion then checks
        // that the playlist-update receiver is registered once, not once per view.
        playlists.getParentFragmentManager().beginTransaction().detach(playlists).commitNow();
        playlists.getParentFragmentManager().beginTransaction().attach(playlists).commitNow();
        assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(new Intent("Main1.UPDATE_PLAYLIST_INTENT")).size());
        Fragment genres = page(1), artists = page(2), albums = page(3), songs = page(4);
        // One broadcast reloads every page. Each finishes on its own, so the wait covers a
        // condition from each page.
        main.sendBroadcast(new Intent("refresh_fragments"));
        TestSupport.idleUntil(() -> texts(songs, R.id.line_one).contains("Sunrise") && texts(artists, R.id.line_one).size() == 3
                && texts(genres, R.id.line_two).get(0).equals("3 Songs") && texts(albums, R.id.line_two).get(0).endsWith("1 song"));
        assertEquals(asList("Driftwood", "Evening", "Harbour", "Lantern", "Sunrise"), texts(songs, R.id.line_one));
        // Morning moved from Rock to Jazz, so the counts 2 and 3 swap. It also left Album A for
        // Album B, so those two album counts swap.
        assertEquals(asList("3 Songs", "2 Songs"), texts(genres, R.id.line_two));
        // The new artist sorts between the two existing ones.
        assertEquals(asList("Artist One", "Artist Three", "Artist Two"), texts(artists, R.id.line_one));
        assertEquals(asList("Artist One - 1 song", "Artist One - 2 songs", "Artist Two - 2 songs"), texts(albums, R.id.line_two));
    }
}
