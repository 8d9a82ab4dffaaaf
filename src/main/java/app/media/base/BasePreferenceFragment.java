/*
 * Template for settings screens. Subclasses supply the preferences XML, the title and the wiring
 * of their rows, and onCreatePreferences inflates the XML before the subclass wires it.
 */
package app.media.base;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

/**
 * A settings screen: loads its preferences XML, lets the subclass wire its rows and titles the
 * activity.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    protected abstract void setupPreferences(PreferenceScreen screen);

    protected abstract int getPreferencesResId();

    protected abstract int getTitleResId();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(getPreferencesResId(), rootKey);
        // Runs after inflation, so findPreference inside setupPreferences can find the rows
        // declared in the XML.
        setupPreferences(getPreferenceScreen());
    }

    /** Titled as it shows, so a screen restored only onto the back stack never takes the title. */
    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(getTitleResId());
    }
}
