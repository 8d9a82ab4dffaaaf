/*
 * Robolectric tests for MainActivity's shell: tab order and colours from stored preferences,
 * drawer rows for free and pro users, Back, the launch-count purchase prompt, recolouring by local
 * broadcast, recreation on preference changes, and handing play to an external service. setUp
 * builds the music folder and grants permissions but does not start the activity. Each test writes
 * preferences first and then calls launch(), which creates a new activity through a controller
 * kept for later recreation checks. Colours are read from ColorDrawable backgrounds, drawer rows
 * through the adapter, and dialogs through ShadowDialog.
 */
package us.syvitro.musictagger;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.util.ThemeColors;
import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.activities.SettingsActivity;
import us.syvitro.musictagger.fragments.FolderBrowseFragment;
import us.syvitro.musictagger.fragments.TabbedPagerFragment;

/** The main screen: tabs, drawer rows, Back, the purchase prompt, live theme changes and play. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Prefix of the store intent's data; tests append a package name.
     */
    private static final String MARKET = "market://details?id=";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.music(temp.newFolder());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Tests write these before launch(), so the activity reads them as it is created.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MainActivity launch() {
        // Clearing the record first makes getLatestDialog null unless this launch showed a dialog,
        // which the purchase test relies on.
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs only tasks already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> tabs() {
        TabLayout tabLayout = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    private int page() {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    /**
     * Fails with ClassCastException if the background is not a plain colour.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Colour of the tint view that SystemBarTintManager adds to the window for the status bar. */
    private int statusBarColor() {
        // Returns the first decor child with a colour background, or 0 if there is none.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i).getBackground() instanceof ColorDrawable) return color(decor.getChildAt(i));
        }
        return 0;
    }

    private ListView drawer() {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** Title colour of drawer row i (0 = Library). */
    private int rowColor(int i) {
        ListView list = drawer();
        // i + 1 skips the header, which sits at adapter position 0.
        return ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.title)).getCurrentTextColor();
    }

    /** Taps a drawer row; 1 is Library, the first row under the header. */
    private Intent tapRow(int position) {
        // Passes the position as the id too. Returns null when the row starts no activity.
        drawer().performItemClick(null, position, position);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the drawer's animation run: frames are drawn as a device's display would. */
    private void drawFrames() {
        // 30 steps of 50 ms give 1.5 s of looper time, with a full draw into an off-screen bitmap
        // before each step.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            decor.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String alertTitle() {
        return ((TextView) latestAlert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Clicks a dialog button; AlertDialog delivers the click through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private void broadcast(String action, int color) {
        // Sent through LocalBroadcastManager, so only receivers registered with it get the intent;
        // idling delivers it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action).putExtra("color", color));
        idle();
    }

    private Intent chosen(Intent chooser) {
        // The share and mail rows wrap their intent in a chooser; this unwraps the inner intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void opensWithTabsInStoredColours() {
        // Theme colour drives the tabs, toolbar and status bar; the accent colour marks the
        // selected drawer row.
        prefs.edit().putInt("theme_color_new", 0xFF00AA00).putInt("accent_color", 0xFFAA0000).commit();
        launch();
        assertEquals(Arrays.asList("Playlists", "Genres", "Artists", "Albums", "Songs"), tabs());
        assertEquals(0xFF00AA00, color(activity.findViewById(R.id.tabs)));
        assertEquals(0xFF00AA00, color(activity.findViewById(R.id.main_toolbar)));
        assertEquals(0xFF00AA00, statusBarColor());
        assertEquals(0xFFAA0000, rowColor(0));

        // Each entry is a tab index and y or n; "4:y;1:n;2:y" keeps Songs and Artists in that
        // order and drops Genres. default_page "2" names Artists, which now sits at position 1.
        prefs.edit().putString("choose_tab", "4:y;1:n;2:y").putString("default_page", "2").commit();
        launch();
        assertEquals(Arrays.asList("Songs", "Artists"), tabs());
        assertEquals(1, page());
    }

    @Test
    public void drawerRowsForFreeUser() {
        launch();
        // Row 5 shares, 6 mails, 4 opens the store for the pro package and 3 opens settings.
        Intent share = chosen(tapRow(5));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=us.syvitro.musictagger"));
        Intent mail = chosen(tapRow(6));
        assertEquals("support@syvitro.us", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(MARKET + "us.syvitro.musictagger.pro", tapRow(4).getDataString());
        assertEquals(SettingsActivity.class.getName(), tapRow(3).getComponent().getClassName());

        // For a free user row 2 starts nothing and shows the purchase dialog; its positive button
        // goes to the store.
        assertNull(tapRow(2));
        assertEquals("Purchase Music Tagger Pro", alertTitle());
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET + "us.syvitro.musictagger.pro", shadowOf(activity).getNextStartedActivity().getDataString());

        // Tapping Library puts a new pager fragment in the container and gives row 0 the accent
        // colour.
        TabbedPagerFragment before = (TabbedPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        tapRow(1);
        assertNotSame(before, activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(ThemeColors.getInstance().getAccentColor(), rowColor(0));

        shadowOf(activity).clickMenuItem(R.id.freeapp);
        assertEquals(MARKET + "us.syvitro.musictagger", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerRowsForProUser() {
        // With the pro flag, row 2 shows folder browsing and highlights drawer row 1, while row 4
        // only shows a toast.
        prefs.edit().putBoolean("proversion", true).commit();
        launch();
        tapRow(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FolderBrowseFragment);
        assertEquals(ThemeColors.getInstance().getAccentColor(), rowColor(1));
        assertNull(tapRow(4));
        assertEquals(activity.getString(R.string.appturbo_popup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesDrawerThenFinishes() {
        launch();
        // The drawer is open at start because this test never marks it learned.
        drawFrames();
        assertTrue(activity.isDrawerOpen());
        // The first Back only closes the drawer; the second finishes the activity.
        activity.onBackPressed();
        drawFrames();
        assertFalse(activity.isDrawerOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchasePromptFromFourthLaunch() {
        SharedPreferences purchase = RuntimeEnvironment.getApplication().getSharedPreferences("apppurchase", 0);
        // Starting from 2, the next launch counts 3 and shows nothing, and the one after counts 4
        // and prompts. Declining resets the count to 0, so the launch after that is silent.
        purchase.edit().putLong("launch_count", 2).commit();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        launch();
        assertEquals("Purchase Music Tagger Pro", alertTitle());
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, purchase.getLong("launch_count", -1));
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void colourBroadcastsRecolourAndTabChangeRecreates() {
        launch();
        // ThemeColors is updated first and the broadcast carries the same colour. Toolbar, tabs
        // and the drawer header image are then checked.
        ThemeColors.getInstance().setPrimaryColor(0xFF0000CC);
        broadcast("theme_color_changed", 0xFF0000CC);
        assertEquals(0xFF0000CC, color(activity.findViewById(R.id.main_toolbar)));
        assertEquals(0xFF0000CC, color(activity.findViewById(R.id.tabs)));
        assertEquals(0xFF0000CC, ((ColorDrawable) ((ImageView) drawer().findViewById(R.id.albumart)).getDrawable()).getColor());

        ThemeColors.getInstance().setAccentColor(0xFFCC00CC);
        broadcast("accent_color_changed", 0xFFCC00CC);
        assertEquals(0xFFCC00CC, rowColor(0));

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        MainActivity old = activity;
        prefs.edit().putString("choose_tab", "4:y;2:y;0:y").commit();
        idle();
        activity = controller.get();
        assertNotSame(old, activity);
        assertEquals(Arrays.asList("Songs", "Artists", "Playlists"), tabs());
        assertEquals(1, page());
    }

    @Test
    public void themeAndStatusBarChangesRecreate() {
        MainActivity first = launch();
        // Both editors are built up front and committed one at a time, each commit recreating the
        // screen.
        for (SharedPreferences.Editor change : Arrays.asList(prefs.edit().putString("base_theme", "0"),
                prefs.edit().putBoolean("tinted_status_bar", false))) {
            MainActivity old = controller.get();
            change.commit();
            idle();
            assertNotSame(old, controller.get());
        }
        assertTrue(first.isDestroyed());
        // one new screen a change: the destroyed screen no longer reacts (each screen counts a launch)
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("apppurchase", 0).getLong("launch_count", 0));
        assertFalse(controller.get().isDarkTheme());
    }

    @Test
    public void playHandsToPlayerOrOffersStore() {
        launch();
        // Without the player service, play shows a dialog; its positive button opens the player's
        // store page and closes the dialog.
        activity.play(7, 1);
        AlertDialog dialog = latestAlert();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET + "us.syvitro.marine", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        ComponentName player = new ComponentName("us.syvitro.marine", "us.syvitro.marine.service.MusicService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(player);
        // With the service registered, play starts it directly, passing the id and type through
        // together with an action extra.
        activity.play(7, 1);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(player, started.getComponent());
        assertEquals(7, started.getLongExtra("id", 0));
        assertEquals(1, started.getIntExtra("type", -1));
        assertEquals(100, started.getIntExtra("action", 0));
    }
}
