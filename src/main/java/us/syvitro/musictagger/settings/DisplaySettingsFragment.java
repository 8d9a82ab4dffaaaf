/*
 * Shows the display settings screen and opens ChooseTabsDialog when the choose_tab preference is
 * tapped; setupPreferences must run first so that the click reaches this fragment.
 */
package us.syvitro.musictagger.settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import us.syvitro.musictagger.R;
import app.media.base.BasePreferenceFragment;
import us.syvitro.musictagger.dialogs.ChooseTabsDialog;

public class DisplaySettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference chooseTabPreference;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == chooseTabPreference)  {
            ChooseTabsDialog dialog = new ChooseTabsDialog();
            // Shown through the activity's fragment manager with the tag Diag; returning false
            // still lets the default preference handling run.
            dialog.show(getActivity().getSupportFragmentManager(), "Diag");
        }
        return false;
    }

    @Override
    protected void setupPreferences(PreferenceScreen screen) {
        // The choose_tab key must exist in display_settings, because findPreference returns null
        // otherwise and the next line would throw.
        chooseTabPreference = screen.findPreference("choose_tab");
        chooseTabPreference.setOnPreferenceClickListener(this);
    }

    @Override
    protected int getPreferencesResId() {
        return R.xml.display_settings;
    }

    @Override
    protected int getTitleResId() {
        return R.string.display;
    }

}
