/*
 * Hosts the app's main screen: a navigation drawer whose entries swap the fragment in the
 * container or launch settings, store, share and feedback intents. Color changes arrive two ways.
 * SettingsActivity sends local broadcasts that ColorChangeReceiver turns into chrome, drawer,
 * artwork and fragment updates. Changes to shared preferences reach onSharedPreferenceChanged, and
 * most of them recreate the activity. onCreate registers the receiver and the preference listener
 * and onDestroy unregisters both, so the two must stay paired; back presses close the drawer
 * first, then may show a closing ad before finishing.
 */
package us.syvitro.musictagger.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.MediaUtils;
import app.media.util.AppPreferences;
import app.media.util.FileUtils;
import app.media.util.ThemeColors;

import com.common.admobadlib.AdManager;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.artwork.ArtworkLoader;
import us.syvitro.musictagger.fragments.FolderBrowseFragment;
import us.syvitro.musictagger.fragments.NavigationDrawerFragment;
import us.syvitro.musictagger.fragments.TabbedPagerFragment;
import us.syvitro.musictagger.dialogs.PurchaseDialog;
import us.syvitro.musictagger.util.AppClosingAd;

public class MainActivity extends PlayQueueActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Registered in onCreate and unregistered in onDestroy through the same LocalBroadcastManager.
     */
    private ColorChangeReceiver colorReceiver;
    /**
     * Created only on a back press that may show a closing ad, and null until then; kept so
     * onDestroy can drop its pending callbacks.
     */
    private Handler pendingHandler;

    /**
     * Recolors the visible chrome for a new primary color. The closing-ad view reads the color
     * back from ThemeColors rather than from the argument, so it matches only because
     * SettingsActivity.onPrimaryColorChanged stores the color there before broadcasting.
     */
    public void applyThemeColor(int themeColor) {

        tintStatusBar(themeColor);
        setActionBarColor(themeColor);

        // The drawer fragment and its adapter may not exist yet, so each is null-checked before
        // refreshing.
        if (navigationDrawerFragment != null) {
            if (navigationDrawerFragment.adapter != null)
                navigationDrawerFragment.adapter.notifyDataSetChanged();

            navigationDrawerFragment.refreshHeaderColor();
        }

        updateTaskDescription(themeColor, false);

        // A global broadcast, not a local one, so it reaches receivers registered outside this
        // activity's LocalBroadcastManager.
        sendBroadcast(new Intent("player.refresh"));

        findViewById(R.id.activity_app_closing).setBackgroundColor(ThemeColors.getInstance().getPrimaryColor());
    }

    /**
     * @param position Position of the selected item in the drawer list.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Positions 1 to 6 are handled and any other position does nothing. The highlighted drawer
        // index is one less than the position, e.g. position 2 selects index 1.
        switch (position) {
            case 1:
                fragmentManager.beginTransaction().replace(R.id.container, new TabbedPagerFragment()).commit();
                navigationDrawerFragment.setSelectedPosition(0);
                break;
            case 2:

                // Non-pro users get the purchase prompt instead, and the container keeps its
                // current fragment.
                if (AppPreferences.getInstance(this).isProVersion()) {
                    // Show normal folder chooser GUI.
                    fragmentManager.beginTransaction().replace(R.id.container, new FolderBrowseFragment()).commit();
                    navigationDrawerFragment.setSelectedPosition(1);
                } else
                    PurchaseDialog.showPrompt(this);
                break;
            case 3:

                // Shows the interstitial loaded in onCreate before settings opens, for non-pro
                // users only.
                if (!AppPreferences.getInstance(this).isProVersion())
                    AdManager.getInstance().showInterstitial();

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case 4:
                if (AppPreferences.getInstance(this).isProVersion())
                    Toast.makeText(this, R.string.appturbo_popup, Toast.LENGTH_LONG).show();
                else
                    MediaUtils.openStorePage(this, getString(R.string.pro_package_name));
                break;

            case 5:
                // Builds share text that names the app by its label and links to its store page by
                // package name.
                String packageName = getPackageName();
                String message = String.format("Recommend you download this app named "
                        + getApplicationInfo().loadLabel(getPackageManager()).toString()
                        + " from link:https://play.google.com/store/apps/details?id=" + packageName + " or Google play link:market://details?id="
                        + packageName);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));

                break;

            case 6:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.dev_email)});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Music Player");
                sendIntent.setType("text/html");
                // FLAG_ACTIVITY_NEW_TASK starts the chosen mail app in its own task.
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(sendIntent, "Send mail"));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press, so the activity can only be left with the drawer
        // closed.
        if (isDrawerOpen()) {
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.closeDrawer();
            }
        } else {
            // If showClosingAd returns false, no ad was shown, so the ad is released and the
            // activity finishes at once. If it returns true, this method leaves the activity open.
            if (!AdManager.getInstance().isAdFree()) {
                pendingHandler = new Handler();
                if (!AppClosingAd.getInstance().showClosingAd(this, pendingHandler)) {
                    AppClosingAd.getInstance().release();
                    finish();
                }
            } else {
                AppClosingAd.getInstance().release();
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set main layout
        if (isDarkTheme()) {
            setContentView(R.layout.activity_main_dark);
        } else {
            setContentView(R.layout.activity_main);
        }
        // Ad loading failures are caught, errors included, so startup continues without the
        // interstitial.
        if (!AppPreferences.getInstance(this).isProVersion())
            try {
                AdManager.getInstance().loadInterstitial(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        // Uses the stored primary color, as applyThemeColor does.
        findViewById(R.id.activity_app_closing).setBackgroundColor(ThemeColors.getInstance().getPrimaryColor());
        initViews();

        AppPreferences.getInstance(this).getPreferences().registerOnSharedPreferenceChangeListener(this);

        // Replaces the container on every creation, including the recreate() calls from
        // onSharedPreferenceChanged, so the library tabs are shown again.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new TabbedPagerFragment()).commit();

        // Size the dummy view to the status bar height.
        final View dummy = findViewById(R.id.dummy);
        // Runs only on KitKat or later and only when the view has margin layout params. Editing
        // the params alone does not lay the view out again, hence requestLayout.
        if (FileUtils.isKitKatOrLater() && dummy.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) dummy.getLayoutParams()).height = FileUtils.getStatusBarHeight(dummy.getContext());
            dummy.requestLayout();
        }

        // Icons
        final int drawerSettings;
        final int drawerHelp;

        // Only the settings and help icons vary with the theme; the other four are shared.
        if (isDarkTheme()) {
            drawerSettings = R.drawable.ic_settings_light;
            drawerHelp = R.drawable.ic_menu_help;

        } else {
            drawerSettings = R.drawable.ic_settings_dark;
            drawerHelp = R.drawable.ic_menu_help_black;
        }

        // Six icons, matched by index with the drawer_array strings passed next to them.
        final int[] drawerIconRes = {R.drawable.ic_drawer_library, R.drawable.icon_folderblue, drawerSettings, R.drawable.ic_shop_white_24dp, R.drawable.ic_share_white, drawerHelp};
        final String[] drawerItems = getResources().getStringArray(R.array.drawer_array);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), drawerIconRes, drawerItems, 0);

        PurchaseDialog.shouldShowPrompt(this);


        // Init broadcast receiver for switching theme color.
        colorReceiver = new ColorChangeReceiver();
        // SettingsActivity sends both of these actions through LocalBroadcastManager, so the
        // receiver must be registered locally as well.
        final IntentFilter filter = new IntentFilter("theme_color_changed");
        filter.addAction("accent_color_changed");
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(colorReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate. The ad is released, pending handler callbacks are removed so
        // none run after destruction, and both listeners are unregistered before super.
        AppClosingAd.getInstance().release();

        if (pendingHandler != null)
            pendingHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(colorReceiver);
        AppPreferences.getInstance(this).getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // Opens this app's own store page through the market URI.
        if (id == R.id.freeapp) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        // Keys are matched case-insensitively. The navigation bar tint is applied in place, while
        // status bar and base theme changes recreate the activity to take effect.
        if (key.equalsIgnoreCase("tinted_navigation_bar")) {
            applyNavigationBarTint(getThemeColor());
        } else if (key.equalsIgnoreCase("tinted_status_bar")) {
            recreate();
        } else if (key.equalsIgnoreCase("base_theme")) {
            // Reloads the theme mode before recreate so the new instance uses the new base theme.
            loadThemeMode();
            recreate();
        } else if (key.equalsIgnoreCase("choose_tab")) {
            // Saves the currently selected tab as last_used_tab before recreating, so the rebuilt
            // tabs can return to it.
            AppPreferences.getInstance(this).putInt("last_used_tab", TabbedPagerFragment.selectedTab);
            recreate();
        } else if (key.equalsIgnoreCase("prefer_embedded")) {
            sendBroadcast(new Intent("meta_changed"));
        } else if ("pause_on_scroll".equalsIgnoreCase(key)) {
            sendBroadcast(new Intent("Main1.LIST_CHANGED").putExtra("scroll", true));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Applies color changes announced by SettingsActivity. In both branches a missing color extra
     * falls back to red.
     */
    private class ColorChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("theme_color_changed".equals(action)) {
                int passedColor = intent.getIntExtra("color", Color.RED);
                applyThemeColor(passedColor);

                // Only a TabbedPagerFragment in the container is updated; other fragments are left
                // as they are.
                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment != null) {
                    if (fragment instanceof TabbedPagerFragment) {
                        ((TabbedPagerFragment) fragment).applyTheme();
                    } else if (fragment instanceof FolderBrowseFragment) {
                    }
                }
            } else if ("accent_color_changed".equals(action)) {
                int newColor = intent.getIntExtra("color", Color.RED);

                // Accent changes leave the status and action bars alone. They update the drawer,
                // artwork loader, player and tab indicator instead.
                if (navigationDrawerFragment != null) {
                    if (navigationDrawerFragment.adapter != null)
                        navigationDrawerFragment.adapter.notifyDataSetChanged();
                    navigationDrawerFragment.refreshHeaderColor();
                }

                ArtworkLoader.getInstance(MainActivity.this).setThemeColor(newColor);

                sendBroadcast(new Intent("player.refresh"));

                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment != null) {
                    if (fragment instanceof TabbedPagerFragment) {
                        ((TabbedPagerFragment) fragment).setIndicatorColor(newColor);
                    } else if (fragment instanceof FolderBrowseFragment) {
                    }
                }
            }
        }
    }
}
