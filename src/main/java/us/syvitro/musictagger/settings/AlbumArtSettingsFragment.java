/*
 * Shows the album art settings screen from album_art_settings under the album art title, with no
 * extra wiring.
 */
package us.syvitro.musictagger.settings;

import androidx.preference.PreferenceScreen;

import us.syvitro.musictagger.R;
import app.media.base.BasePreferenceFragment;

public class AlbumArtSettingsFragment extends BasePreferenceFragment {

    /**
     * Left empty because these preferences need no listeners from this fragment.
     */
    @Override
    protected void setupPreferences(PreferenceScreen screen) {

    }

    @Override
    protected int getPreferencesResId() {
        return R.xml.album_art_settings;
    }

    @Override
    protected int getTitleResId() {
        return R.string.album_art;
    }
}
