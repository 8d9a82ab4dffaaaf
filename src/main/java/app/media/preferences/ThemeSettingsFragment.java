/*
 * Wires the theme settings screen. After BasePreferenceFragment inflates theme_settings, the
 * primary and accent colour rows get this fragment as their click listener. A click asks the host
 * BaseSettingsActivity for its colour grid, with 0 for primary or 1 for accent and no callback.
 * The other preferences on the screen store their values through their own defaults.
 */
package app.media.preferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.media.base.BasePreferenceFragment;
import us.syvitro.activities.BaseSettingsActivity;
import us.syvitro.musictagger.R;

/**
 * The theme screen: light or dark base theme, primary and accent colour, tinted system bars.
 * The base theme and the bar switches are stored by their preferences; the colour rows open the
 * settings activity's colour grid (0 primary, 1 accent).
 */
public class ThemeSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference primaryColorPreference;
    private Preference accentColorPreference;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The host must be a BaseSettingsActivity, or this cast throws.
        BaseSettingsActivity activity = (BaseSettingsActivity) getActivity();
        if (preference == primaryColorPreference) {
            activity.showColorGridDialog(0, null);
        } else if (preference == accentColorPreference) {
            activity.showColorGridDialog(1, null);
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }

    @Override
    protected void setupPreferences(PreferenceScreen screen) {
        // Both keys must exist in theme_settings; a missing one makes findPreference return null
        // and the next line throw.
        primaryColorPreference = screen.findPreference("primary_color");
        primaryColorPreference.setOnPreferenceClickListener(this);
        accentColorPreference = screen.findPreference("accent_color");
        accentColorPreference.setOnPreferenceClickListener(this);
    }

    @Override
    protected int getPreferencesResId() {
        return R.xml.theme_settings;
    }

    @Override
    protected int getTitleResId() {
        return R.string.theme;
    }
}
