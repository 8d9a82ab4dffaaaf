/*
 * Hosts the settings screen: a root preference list whose entries open subscreens on a back stack
 * in the same container. Color choices are persisted to AppPreferences and applied to ThemeColors
 * and to this screen. They are then announced by local broadcast, so MainActivity can apply them
 * too. Back presses pop subscreens before leaving, and the title is restored when the root list is
 * reached again.
 */
package us.syvitro.musictagger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.media.MediaUtils;
import app.media.base.BasePreferenceFragment;
import app.media.preferences.ThemeSettingsFragment;
import app.media.util.AppPreferences;
import app.media.util.ThemeColors;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.afollestad.materialdialogs.util.DialogUtils;

import us.syvitro.activities.BaseSettingsActivity;
import us.syvitro.musictagger.R;
import us.syvitro.musictagger.settings.AboutFragment;
import us.syvitro.musictagger.settings.AlbumArtSettingsFragment;
import us.syvitro.musictagger.settings.DisplaySettingsFragment;

public class SettingsActivity extends BaseSettingsActivity {

    /**
     * Dismissing the color dialog sends the user to the pro app's store page.
     */
    @Override
    protected void onColorDialogDismissed() {
        MediaUtils.openStorePage(this, getString(R.string.pro_package_name));
    }

    @Override
    public void onAccentColorChanged(int newColor, int colorPosition) {
        // Stores both the palette position and the color value, then updates ThemeColors and the
        // MaterialDialogs action button colors so later dialogs use the new accent.
        AppPreferences.getInstance(this).putInt("accent_color_position", colorPosition);
        AppPreferences.getInstance(this).putInt("accent_color", newColor);
        ThemeColors.getInstance().setAccentColor(newColor);

        ThemeSingleton.get().positiveColor = DialogUtils.getActionTextStateList(this, newColor);
        ThemeSingleton.get().neutralColor = DialogUtils.getActionTextStateList(this, newColor);
        ThemeSingleton.get().negativeColor = DialogUtils.getActionTextStateList(this, newColor);

        // MainActivity's ColorChangeReceiver listens for this action and reads the color extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("accent_color_changed").putExtra("color", newColor));
    }

    @Override
    public void onPrimaryColorChanged(int themeColor, int colorPosition) {
        // Saved under theme_color_new. The broadcast that follows lets MainActivity apply the same
        // color, which its closing view reads back from ThemeColors.
        AppPreferences.getInstance(this).putInt("theme_color_position", colorPosition);
        AppPreferences.getInstance(this).putInt("theme_color_new", themeColor);
        ThemeColors.getInstance().setPrimaryColor(themeColor);

        updateTaskDescription(themeColor, false);

        tintStatusBar(themeColor);
        setActionBarColor(themeColor);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("theme_color_changed").putExtra("color", themeColor));
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Back stack depth equals the number of open subscreens, since only navigateTo adds
        // entries. With none, default back handling runs. With one, popping returns to the root
        // list, so the root title is restored: count 1, pop, menu_setting title.
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            super.onBackPressed();
        } else {
            fragmentManager.popBackStack();
            if (count == 1)
                setTitle(R.string.menu_setting);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupToolbar();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Tints the status bar with the stored primary color, the same value onPrimaryColorChanged
        // keeps up to date.
        tintStatusBar(AppPreferences.getInstance(this).getThemeColor(false));

        // Display the fragment as the main content. A recreated activity keeps the restored one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home goes through onBackPressed (in BaseSettingsActivity), so up pops a subscreen before
        // leaving settings.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The root preference list, whose four entries each open their subscreen through navigateTo.
     * Returning false from onPreferenceClick leaves the click to default handling as well.
     */
    public static class SettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

        private Preference displayPref;
        private Preference aboutPref;
        private Preference albumArtPref;
        private Preference themePref;

        /**
         * These keys must match the keys in R.xml.preferences.
         */
        private String themeKey = "theme";
        private String aboutKey = "about";
        private String displayKey = "display";
        private String albumArtKey = "album_art";

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference == albumArtPref) {
                navigateTo(new AlbumArtSettingsFragment());
            } else if (preference == themePref) {
                navigateTo(new ThemeSettingsFragment());
            } else if (preference == displayPref) {
                navigateTo(new DisplaySettingsFragment());
            } else if (preference == aboutPref) {
                navigateTo(new AboutFragment());
            }
            return false;
        }

        @Override
        protected void setupPreferences(PreferenceScreen screen) {
            // findPreference returns null for a key missing from the screen, and the next call
            // would then throw, so each of the four keys must exist in the XML.
            albumArtPref = screen.findPreference(albumArtKey);
            albumArtPref.setOnPreferenceClickListener(this);

            themePref = screen.findPreference(themeKey);
            themePref.setOnPreferenceClickListener(this);

            displayPref = screen.findPreference(displayKey);
            displayPref.setOnPreferenceClickListener(this);

            aboutPref = screen.findPreference(aboutKey);
            aboutPref.setOnPreferenceClickListener(this);
        }

        /**
         * Adding to the back stack is what lets SettingsActivity.onBackPressed pop back to this
         * list.
         */
        public void navigateTo(Fragment fragment) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        protected int getTitleResId() {
            return R.string.menu_setting;
        }

        @Override
        protected int getPreferencesResId() {
            return R.xml.preferences;
        }
    }
}
