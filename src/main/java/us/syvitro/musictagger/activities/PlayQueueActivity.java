/*
 * Base activity for list screens, built on BaseMusicActivity. Subclasses call initViews to colour
 * the toolbar and status bar, styleActionBar to install the ColorDrawables that the browse screens
 * fade, and setupListView to attach scroll pausing. play sends an explicit service Intent to the
 * external player package. When the package manager finds no such service, play instead shows a
 * dialog whose buttons are handled by PlayQueueMarketListener and PlayQueueDismissListener.
 */
package us.syvitro.musictagger.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.media.util.AppPreferences;
import us.syvitro.musictagger.R;
import us.syvitro.musictagger.ScrollPauseListener;
import us.syvitro.musictagger.artwork.ArtworkLoader;
import us.syvitro.musictagger.fragments.NavigationDrawerFragment;

/**
 * Base of the screens that list music: the drawer, the fading toolbar of the browse screens, the
 * list setup, and "play", which hands an item to the separate player app.
 */
public class PlayQueueActivity extends BaseMusicActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /** The player app that plays what this app lists. */
    static String marketPackageName = "us.syvitro.marine";

    protected NavigationDrawerFragment navigationDrawerFragment;

    /** The toolbar and the status bar behind it; the browse screens fade both as the list scrolls. */
    protected Drawable toolbarBackground;
    protected Drawable statusBarBackground;

    /**
     * Does nothing in this base class.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    /**
     * A null fragment counts as a closed drawer.
     */
    public boolean isDrawerOpen() {
        return navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen();
    }

    /** Loads the stored colours, then sets up the toolbar and the tinted status bar. */
    protected void initViews() {
        applyThemeColors(false);
        setupToolbar();
        tintStatusBar(getThemeColor());
    }

    /** Gives the toolbar and the status bar fading backgrounds in the theme colour. */
    public void styleActionBar(ActionBar actionBar) {
        // These are two separate drawable objects, so the toolbar and the status bar each keep
        // their own instance, and the fields hold the references that later fading works on.
        toolbarBackground = new ColorDrawable(getThemeColor());
        statusBarBackground = new ColorDrawable(getThemeColor());
        actionBar.setBackgroundDrawable(toolbarBackground);
        tintStatusBar(getThemeColor());
        statusBarTint.setStatusBarTintDrawable(statusBarBackground);
    }

    public int getThemeTextColor() {
        return isDarkTheme() ? Color.WHITE : Color.BLACK;
    }

    public void loadArtwork(String key, ImageView imageView, String title) {
        ArtworkLoader.getInstance(this).loadArtworkTinted(imageView, key, title);
    }

    /** Pauses artwork loading while the list flings, when "pause_on_scroll" is on. */
    public void setupListView(AbsListView listView) {
        // The setting defaults to true when the key was never stored. A null listener removes any
        // scroll listener set earlier.
        boolean pause = AppPreferences.getInstance(this).getBoolean("pause_on_scroll", true);
        listView.setOnScrollListener(pause ? new ScrollPauseListener(this) : null);
    }

    /**
     * Hands the item to the player app. Types: 0 song, 1 album, 2 artist, 3 genre, 4 playlist.
     * Without the player, a dialog offers its store page.
     */
    public void play(long id, int type) {
        // Targets the player package's MusicService class by explicit component, with the extras
        // action, id and type for that app to read.
        Intent intent = new Intent().setComponent(new ComponentName(marketPackageName,
                marketPackageName + ".service.MusicService"))
                .putExtra("action", 100).putExtra("id", id).putExtra("type", type);
        // A null from resolveService means no matching service exists, so startService is not
        // attempted and the dialog is shown instead.
        if (getPackageManager().resolveService(intent, 0) != null) {
            startService(intent);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.player_missing)
                    .setMessage(R.string.player_missing_msg)
                    .setPositiveButton(R.string.open_store, new PlayQueueMarketListener(this))
                    .setNegativeButton(R.string.cancel, new PlayQueueDismissListener(this))
                    .show();
        }
    }
}
