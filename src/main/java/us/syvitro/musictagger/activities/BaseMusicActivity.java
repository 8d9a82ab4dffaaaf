/*
 * Colours the system bars on KitKat and later: the status bar always gets the given colour through
 * SystemBarTintManager. On Lollipop and later the navigation bar gets that colour too, or plain
 * black or white to match the theme when the tinted_navigation_bar preference is off.
 */
package us.syvitro.musictagger.activities;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import app.media.util.AppPreferences;
import app.media.util.FileUtils;

import us.syvitro.activities.BaseActivity;
import us.syvitro.musictagger.R;

public class BaseMusicActivity extends BaseActivity {

    @Override
	public void tintStatusBar(int color) {
		if (FileUtils.isKitKatOrLater()) {

			// The tint manager is created once and reused on later calls.
			if (statusBarTint == null)
				statusBarTint = new SystemBarTintManager(this);
			statusBarTint.setStatusBarTintEnabled(true);
			statusBarTint.setStatusBarTintColor(color);

			if (FileUtils.isLollipopOrLater()) {
				if (AppPreferences.getInstance(this).getBoolean(
						"tinted_navigation_bar", true))  {
					getWindow().setNavigationBarColor(color);
				} else  if (isDarkTheme())
					getWindow().setNavigationBarColor(
							ContextCompat.getColor(this, R.color.black));
				else
					getWindow()
							.setNavigationBarColor(
									ContextCompat.getColor(this, R.color.white));
			}

			// Lets content lay out beneath the status bar so the tinted bar sits over it.
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	@Override
	public void setActionBarColor(int color) {
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getThemeColor()));

	}

}
