/*
 * Builds the About settings screen from about_settings and reacts to taps on its entries.
 * setupPreferences looks up five preferences by key, registers this fragment as the click listener
 * for each, and shows the app's version name as the version summary. onPreferenceClick shows the
 * bundled licenses or changelog page in a WebView dialog, or opens the privacy policy link with
 * ACTION_VIEW; taps on author or version do nothing here.
 */
package us.syvitro.musictagger.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.afollestad.materialdialogs.MaterialDialog;

import us.syvitro.musictagger.R;
import app.media.base.BasePreferenceFragment;

public class AboutFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference authorPreference;
    private Preference versionPreference;
    private Preference openSourcePreference;
    private Preference changelogPreference;
    private Preference privacyPolicyPreference;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == openSourcePreference) {
            // The licenses page is loaded from the app assets into a WebView shown in a builder
            // from MaterialDialog.
            FragmentActivity context = getActivity();
            WebView wv = new WebView(context);
            wv.loadUrl("file:///android_asset/licenses.html");

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.title(R.string.open_source_licenses);
            // False keeps the WebView from being wrapped in a scroll view, so the page scrolls by
            // itself.
            builder.customView(wv, false);
            builder.positiveText(R.string.ok);

            builder.build().show();
        } else if (preference == changelogPreference)  {
            // Same dialog as the licenses branch, showing changelog.html under the changelog
            // title.
            FragmentActivity context = getActivity();
            WebView wv = new WebView(context);
            wv.loadUrl("file:///android_asset/changelog.html");

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.title(R.string.changelog);
            builder.customView(wv, false);
            builder.positiveText(R.string.ok);

            builder.build().show();
        } else if (preference == privacyPolicyPreference){
            // The link comes from a string resource and is opened by whichever app handles
            // ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getActivity().getString(R.string.privacy_policy_link)));
            getActivity().startActivity(intent);
        }
        // False reports the click as not handled, so the preference's default handling, such as an
        // intent set in XML, still applies.
        return false;
    }

    @Override
    protected void setupPreferences(PreferenceScreen screen) {
        // findPreference returns null for a missing key, so each of these five keys must exist in
        // about_settings or the following call throws.
        authorPreference = screen.findPreference("author");
        authorPreference.setOnPreferenceClickListener(this);

        versionPreference = screen.findPreference("version");
        versionPreference.setOnPreferenceClickListener(this);

        openSourcePreference = screen.findPreference("open source");
        openSourcePreference.setOnPreferenceClickListener(this);

        changelogPreference = screen.findPreference("changelog");
        changelogPreference.setOnPreferenceClickListener(this);

        privacyPolicyPreference = screen.findPreference("privacy_policy");
        privacyPolicyPreference.setOnPreferenceClickListener(this);

        // If the package lookup throws, the stack trace is printed and the version summary keeps
        // whatever the XML set.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(),
                            PackageManager.GET_META_DATA);

            versionPreference.setSummary(pInfo.versionName);
          } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getPreferencesResId() {
        return R.xml.about_settings;
    }

    @Override
    protected int getTitleResId() {
        return R.string.about;
    }
}
