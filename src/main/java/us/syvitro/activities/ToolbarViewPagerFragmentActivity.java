/*
 * Hosts a toolbar and a single content fragment, and keeps their colors in sync with preference
 * changes and color broadcasts. onCreate applies the theme colors, sets up the toolbar with a
 * visible title, tints the status bar, adds the content fragment and pads the status bar strip. It
 * then registers a preference listener and a local receiver, and onDestroy unregisters them. A
 * theme or status bar preference change recreates the screen, while color broadcasts repaint the
 * bars and refresh a themed content fragment. Permission results either broadcast a refresh or
 * flag a denial for BaseActivity to ask again on resume.
 */
package us.syvitro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.fragments.ThemedFragment;
import app.media.util.AppPreferences;

import us.syvitro.musictagger.R;

/**
 * Toolbar and view pager Activity with Theme switching mechanism
 */
public abstract class ToolbarViewPagerFragmentActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, BaseActivity.PermissionCallback {




    /**
     * Placed in R.id.container and refreshed by the color receiver when it is a ThemedFragment.
     */
    protected abstract Fragment createContentFragment();

    /**
     * Receives the color from an "accent_color_changed" broadcast.
     */
    protected abstract void applyAccentColor(int accentColor);


    /**
     * Registered with the local broadcast manager in onCreate and removed in onDestroy.
     */
    private ThemeColorReceiver themeReceiver;


    /**
     * "refresh_app" goes out through Context.sendBroadcast, not the local manager.
     */
    @Override
    public void onPermissionGranted(String permission) {
        // Permission granted, so refresh the app.
        sendBroadcast(new Intent("refresh_app"));
    }


    /**
     * BaseActivity.onResume checks this flag to request storage permission again, then resets it.
     */
    @Override
    public void onPermissionDenied(String permission) {
        // Remember the denial so it is handled on resume.
        permissionDenied = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The light or dark theme is already set in BaseActivity before the layout is inflated.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_toolbar_drawer);

        applyThemeColors(false);

        // Must follow setContentView, since the toolbar is found by id in the layout.
        setupToolbar();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The title is shown only when a support action bar exists.
            ab.setDisplayShowTitleEnabled(true);
        }

        // Makes the tint manager before applyStatusBarPadding, whose tintContentBackground then
        // turns the tint transparent so the dummy view's color shows.
        tintStatusBar(getThemeColor());

        Fragment fragment = createContentFragment();
        // Adding a fragment is skipped once the activity is finishing.
        if (!isFinishing())
            try{
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment);
                ft.commit();
            }catch (Exception e){
                // If a normal commit throws, a new transaction is committed while allowing state
                // loss; a second failure is only printed.
                try{
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, fragment);
                    ft.commitAllowingStateLoss();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        // Keeps the dummy view as contentView, which the receiver later repaints.
        applyStatusBarPadding(findViewById(R.id.dummy));


        // Undone in onDestroy.
        AppPreferences.getInstance(this).getPreferences().registerOnSharedPreferenceChangeListener(this);
        themeReceiver = new ThemeColorReceiver();
        IntentFilter filter = new IntentFilter("theme_color_changed");
        filter.addAction("accent_color_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(themeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(themeReceiver);
        AppPreferences.getInstance(this).getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
        // BaseActivity.onResume re-requests storage permission when a denial was flagged.
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // base_theme reloads themeMode before recreate so the new instance's onCreate applies the
        // right style. tinted_navigation_bar updates only the navigation bar, using the stored bar
        // color. Other keys do nothing.
        switch (key) {
            case "base_theme":
                loadThemeMode();
                recreate();
                break;
            case "tinted_navigation_bar":
                applyNavigationBarTint(AppPreferences.getInstance(this).getBarColor(false));
                break;
            case "tinted_status_bar":
                recreate();
                break;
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
     * Updates colors in place instead of recreating the activity.
     */
    private class ThemeColorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("theme_color_changed".equals(action)) {
                // Color.RED is used when the intent has no "color" extra.
                final int primaryColor = intent.getIntExtra("color",
                        Color.RED);

                tintStatusBar(primaryColor);

                // Paints the dummy view with getThemeColor() from ThemeColors, independent of
                // primaryColor, and sets the status tint transparent.
                tintContentBackground();

                setActionBarColor(primaryColor);

                sendBroadcast(new Intent("refresh_app_ui"));

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment != null && fragment instanceof ThemedFragment)
                    ((ThemedFragment) fragment).refreshThemeColor();
            } else if ("accent_color_changed".equals(action)) {
                int accentColor = intent.getIntExtra("color",
                        Color.RED);

                applyAccentColor(accentColor);

                // Sent app-wide so other screens and components can refresh.
                sendBroadcast(new Intent("refresh_app_ui"));

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                // Only a ThemedFragment in the container receives the new accent color.
                if (fragment != null && fragment instanceof ThemedFragment)
                    ((ThemedFragment) fragment).refreshAccentColor(accentColor);
            }
        }
    }


}
