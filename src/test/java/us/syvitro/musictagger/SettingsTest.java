/*
 * Drives the settings screens as a user would and checks that each choice reaches the code that
 * reads it. SettingsActivity is built with Robolectric, and rows are clicked by finding the
 * displayed title in the list of the fragment held in R.id.container. Dialogs are taken from
 * ShadowDialog.getLatestDialog, and idle advances the main looper after every step so that posted
 * work and fragment changes complete before asserting. Effects are checked in SharedPreferences,
 * AppPreferences readers, ThemeColors, ArtworkLoader and a MainActivity built after the change.
 * main() creates the music folder and grants storage permissions only on its first call in a test,
 * so later calls rebuild only the activity.
 */
package us.syvitro.musictagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.File;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.media.util.AppPreferences;
import app.media.util.ThemeColors;

import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.activities.SettingsActivity;
import us.syvitro.musictagger.activities.SplashScreenActivity;
import us.syvitro.musictagger.adapters.DraggablePlaylistAdapter;
import us.syvitro.musictagger.artwork.ArtworkLoader;

/** The settings screens: root list and sub-screens, theme and colours, tab chooser, art/display switches, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Stays null until main() first runs, so tests that never open the main screen create no
     * library.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    private static void idle() {
        // This moves the main looper's clock forward by 200 ms and runs whatever falls due in that
        // time, so any step that posts work must be followed by idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static SettingsActivity settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static PreferenceFragmentCompat screen(SettingsActivity activity) {
        // Whatever fragment currently sits in R.id.container is returned, so after a row opens a
        // sub-screen this gives the sub-screen.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Clicks the row of the current screen that shows the preference's title, as the user does. */
    private static void click(SettingsActivity activity, String key) {
        PreferenceFragmentCompat fragment = screen(activity);
        CharSequence title = fragment.findPreference(key).getTitle();
        // The RecyclerView only holds child views for rows on screen, so the preference is
        // scrolled into view first. Without that, an off-screen row would be missing and the loop
        // would throw.
        fragment.scrollToPreference(key);
        idle();
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched on their displayed title rather than their key, and the first row
            // with that title wins.
            if (title.toString().equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private MainActivity main() throws Exception {
        if (music == null) {
            music = TestSupport.music(temp.newFolder("music"));
            // Permissions are granted together with the folder so that MainActivity, built just
            // below, can read the library.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static int tabColor(MainActivity main) {
        // The tab bar's background must be a plain ColorDrawable, otherwise this cast throws.
        return ((ColorDrawable) main.findViewById(R.id.tabs).getBackground()).getColor();
    }

    /** Picks the colour at position in the colour grid the row opens. */
    private static void pickColor(SettingsActivity activity, String key, int position) {
        click(activity, key);
        GridView grid = (GridView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // The colour dialog's custom view is a GridView, and the test passes the position as the
        // item id as well.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void rootRowsOpenTheirTitledScreensAndBackReturns() {
        SettingsActivity activity = settings();
        assertEquals("Settings", activity.getTitle().toString());
        // The root screen shows exactly four rows: theme, display, album art and about.
        assertEquals(4, screen(activity).getListView().getChildCount());
        String[][] rows = {{"theme", "Theme"}, {"display", "Display"}, {"album_art", "Album art"}, {"about", "About"}};
        for (String[] row : rows) {
            click(activity, row[0]);
            assertEquals(row[1], activity.getTitle().toString());
            // Up on a sub-screen returns to the root, which is shown by the about preference and
            // the Settings title. Up on the root finishes the activity, as the call after the loop
            // checks.
            activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            idle();
            assertEquals("Settings", activity.getTitle().toString());
            assertTrue(screen(activity).findPreference("about") != null);
        }
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());

        // a subscreen stays open across a rotation, and up still returns to the root
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // recreate rebuilds the activity as a configuration change does. The open sub-screen and
        // its title must come back, and up must still lead to the root.
        click(controller.get(), "display");
        SettingsActivity rotated = controller.recreate().get();
        idle();
        assertEquals("Display", rotated.getTitle().toString());
        assertTrue(screen(rotated).findPreference("choose_tab") != null);
        rotated.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertTrue(screen(rotated).findPreference("about") != null);
    }

    @Test
    public void themeAndColoursAreStoredAppliedAndSurviveARestart() throws Exception {
        MainActivity main = main();
        // Before any choice, the main screen uses the dark theme.
        assertTrue(main.isDarkTheme());
        SettingsActivity activity = settings();
        click(activity, "theme");
        click(activity, "base_theme");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the base theme list stores the string "0", and a MainActivity built afterwards
        // is no longer dark.
        shadowOf(list.getListView()).performItemClick(0);
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("0", prefs.getString("base_theme", null));
        main = main();
        assertFalse(main.isDarkTheme());

        // Grid positions index these resource arrays, so position 0 picks primaries[0] and
        // position 1 picks accents[1].
        int[] primaries = activity.getResources().getIntArray(R.array.colors);
        int[] accents = activity.getResources().getIntArray(R.array.accent_colors);
        pickColor(activity, "primary_color", 0);
        pickColor(activity, "accent_color", 1);
        assertEquals(primaries[0], prefs.getInt("theme_color_new", 0));
        assertEquals(accents[1], prefs.getInt("accent_color", 0));
        // The new primary colour repaints the open settings toolbar and the already built main
        // screen's tabs without a restart. The accent colour reaches ArtworkLoader's colour
        // filter.
        assertEquals(primaries[0], ((ColorDrawable) activity.findViewById(R.id.main_toolbar).getBackground()).getColor());
        assertEquals(primaries[0], tabColor(main));
        assertEquals(accents[1], ArtworkLoader.getInstance(main).getColorFilter().getColor());

        // After the singletons are reset, the colours can only come from storage. The two-second
        // idle lets the splash start MainActivity, which is possible because main() granted the
        // permissions earlier.
        TestSupport.resetSingletons();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals(primaries[0], tabColor(main));
        assertEquals(accents[1], ThemeColors.getInstance().getAccentColor());
    }

    @Test
    public void colourGridMarksTheCurrentColourAndCustomPicksAnyColour() {
        SettingsActivity activity = settings();
        click(activity, "theme");
        click(activity, "accent_color");
        GridView grid = (GridView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // The grid holds 16 cells. Only the cell for the current accent, position 5 here, shows a
        // check mark, and the others have empty text.
        assertEquals(16, grid.getChildCount());
        assertEquals("\u2713", ((TextView) grid.getChildAt(5)).getText().toString());
        assertEquals("", ((TextView) grid.getChildAt(4)).getText().toString());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        idle();
        // The neutral button opens a second dialog whose custom view holds one other child
        // followed by the three SeekBars, hence getChildAt(i + 1) for red, green and blue.
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        ViewGroup sliders = (ViewGroup) picker.getCustomView();
        int[] rgb = {0x12, 0x34, 0x56};
        for (int i = 0; i < 3; i++) {
            ((SeekBar) sliders.getChildAt(i + 1)).setProgress(rgb[i]);
        }
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The colour built from the three slider values is stored and applied to ThemeColors at
        // once.
        assertEquals(Color.rgb(0x12, 0x34, 0x56), PreferenceManager.getDefaultSharedPreferences(activity).getInt("accent_color", 0));
        assertEquals(Color.rgb(0x12, 0x34, 0x56), ThemeColors.getInstance().getAccentColor());
    }

    private static List<String> tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        return names;
    }

    private static RecyclerView tabChooser(SettingsActivity activity) {
        click(activity, "choose_tab");
        // Opening the choose_tab row shows a dialog whose R.id.tabs_list RecyclerView has one row
        // per tab.
        return ShadowDialog.getLatestDialog().findViewById(R.id.tabs_list);
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.line_one)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void tabChooserStoresCheckedTabsInOrderAndCancelKeepsThem() throws Exception {
        SettingsActivity activity = settings();
        click(activity, "display");
        RecyclerView list = tabChooser(activity);
        // All five tabs are listed, and Genres starts checked.
        assertEquals(5, list.getChildCount());
        assertTrue(((CheckBox) row(list, "Genres").findViewById(R.id.checkbox)).isChecked());
        row(list, "Genres").findViewById(R.id.checkbox).performClick();
        // the unchecked row recycled for the checked Artists and back leaves Genres unchecked
        DraggablePlaylistAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), DraggablePlaylistAdapter.class);
        // After Genres is unchecked, its holder is bound to the next position and then back.
        // Genres must still show unchecked afterwards, so the checkbox must follow the adapter's
        // data rather than state left on the reused view.
        RecyclerView.ViewHolder recycled = list.getChildViewHolder(row(list, "Genres"));
        int genres = recycled.getAdapterPosition();
        adapter.onBindViewHolder(recycled, genres + 1);
        adapter.onBindViewHolder(recycled, genres);
        // a drag of Songs to the top, as the drag manager reports it
        adapter.onItemDragStarted(4);
        adapter.onMoveItem(4, 0);
        // Row 4 is Songs. Starting the drag, moving 4 to 0 and finishing it with the result true
        // puts Songs first in the adapter.
        adapter.onItemDragFinished(4, 0, true);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Positive saves only the checked tabs, in the dragged order, so Genres is gone and Songs
        // leads. main() builds a new MainActivity that reads the stored order.
        assertEquals(Arrays.asList("Songs", "Playlists", "Artists", "Albums"), tabs(main()));

        list = tabChooser(activity);
        // Reopening the chooser shows the saved state. The click then unchecks Artists, and
        // Negative discards that, leaving the stored tabs unchanged.
        assertFalse(((CheckBox) row(list, "Genres").findViewById(R.id.checkbox)).isChecked());
        row(list, "Artists").findViewById(R.id.checkbox).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Songs", "Playlists", "Artists", "Albums"), tabs(main()));
    }

    /** Flips the switch row and checks that the code's reader follows what the switch shows. */
    private static void flip(SettingsActivity activity, String key, BooleanSupplier reader) {
        SwitchPreferenceCompat pref = screen(activity).findPreference(key);
        boolean before = pref.isChecked();
        // The reader must agree with the switch both before and after the click, so a reader that
        // uses another key or a default different from the switch's fails at the first assertion.
        assertEquals(key, before, reader.getAsBoolean());
        click(activity, key);
        assertEquals(key, !before, reader.getAsBoolean());
    }

    @Test
    public void albumArtAndDisplaySettingsReachTheCodeThatReadsThem() throws Exception {
        SettingsActivity activity = settings();
        AppPreferences prefs = AppPreferences.getInstance(activity);
        click(activity, "album_art");
        flip(activity, "load_album_art", prefs::shouldLoadAlbumArt);
        flip(activity, "prefer_embedded", prefs::shouldPreferEmbedded);
        // Defaults passed to getBoolean here must match each switch's own default for the first
        // check in flip to hold.
        flip(activity, "use_muted_color", () -> prefs.getBoolean("use_muted_color", false));
        flip(activity, "download_missing_artwork", () -> prefs.getBoolean("download_missing_artwork", true));
        flip(activity, "download_missing_artist_images", () -> prefs.getBoolean("download_missing_artist_images", true));
        flip(activity, "only_on_wifi", () -> prefs.getBoolean("only_on_wifi", true));
        // Back leaves the sub-screen and returns to the root list.
        activity.onBackPressed();
        idle();
        click(activity, "theme");
        flip(activity, "tinted_navigation_bar", () -> prefs.getBoolean("tinted_navigation_bar", true));
        activity.onBackPressed();
        idle();
        // the main screen stays open under the settings; its first tab is the SongListFragment
        ListView songsTab = LibraryTabsTest.list(LibraryTabsTest.page(main(), 0));
        // AbsListView keeps its scroll listener in the private field mOnScrollListener, read here
        // by reflection. The songs list has one while pause_on_scroll is on.
        assertNotNull(ReflectionHelpers.getField(songsTab, "mOnScrollListener"));
        click(activity, "display");
        flip(activity, "pause_on_scroll", () -> prefs.getBoolean("pause_on_scroll", true));
        // Switching pause_on_scroll off clears the listener on the list that is already open,
        // without rebuilding the main screen.
        assertNull(ReflectionHelpers.getField(songsTab, "mOnScrollListener")); // the open list follows
        flip(activity, "show_all_audio", () -> prefs.getBoolean("show_all_audio", false));
        click(activity, "default_page");
        // Item 2 of the default page list makes a newly built main screen open on the Artists tab.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        idle();
        TabLayout tabs = main().findViewById(R.id.tabs);
        assertEquals("Artists", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    @Test
    public void aboutShowsVersionPagesAndPrivacyPolicy() throws Exception {
        SettingsActivity activity = settings();
        click(activity, "about");
        // The version row's summary shows the app's version name.
        assertEquals("1.0", screen(activity).findPreference("version").getSummary().toString());
        String[][] pages = {{"open source", "Open source licenses", "licenses.html"}, {"changelog", "Changelog", "changelog.html"}};
        for (String[] page : pages) {
            click(activity, page[0]);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(page[1], dialog.getTitleView().getText().toString());
            // Each page dialog loads its file from the assets folder into a WebView, and opening
            // then closing the asset fails if the file is missing.
            assertEquals("file:///android_asset/" + page[2], shadowOf((WebView) dialog.getCustomView()).getLastLoadedUrl());
            activity.getAssets().open(page[2]).close();
        }
        click(activity, "privacy_policy");
        // The privacy policy row starts a VIEW intent whose data is the privacy_policy_link string
        // resource.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_link), intent.getDataString());
    }
}
