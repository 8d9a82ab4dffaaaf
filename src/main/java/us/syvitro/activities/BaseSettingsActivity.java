/*
 * Settings screens get color selection for the primary and accent colors, plus back navigation
 * through a stack of settings fragments. Both show methods take the saved color as the starting
 * value by colorType, where 0 means primary and any other value means accent. They then route the
 * pick into the abstract hooks before the caller's optional listener. Back and the Up button pop
 * one fragment at a time and leave the screen when none remain.
 */
package us.syvitro.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.ColorInt;
import androidx.fragment.app.FragmentManager;

import app.media.dialogs.ColorGridDialog;
import app.media.dialogs.ColorPickerDialog;
import app.media.util.AppPreferences;

import us.syvitro.musictagger.R;

/**
 * Base Activity for Settings Activities
 */
public abstract class BaseSettingsActivity extends BaseActivity {

	// ---------------------------------------------------------------

	protected abstract void onPrimaryColorChanged(final int color, final int position);

	/**
	 * Receives the chosen accent color and the position the dialog reports for it.
	 */
	protected abstract void onAccentColorChanged(final int color, final int position);
	/**
	 * Reached through SettingsColorListener when the color grid dialog is dismissed.
	 */
	protected abstract void onColorDialogDismissed();

	// ---------------------------------------------------------------

	public void showColorGridDialog(final int colorType, ColorPickerDialog.OnColorPickedListener listener) {
		int colorArrayRes;
		int defaultColor;
		// Only 0 selects the primary palette and saved theme color; colorType 1 or 2 both fall to
		// the accent palette.
		if (colorType == 0) {
			colorArrayRes = R.array.colors;
			defaultColor = AppPreferences.getInstance(this).getThemeColor(false);
		} else {
			colorArrayRes = R.array.accent_colors;
			defaultColor = AppPreferences.getInstance(this).getAccentColor();
		}

		// No dialog is shown on an activity that is already finishing.
		if (!isFinishing()) {
			new ColorGridDialog().show(this, defaultColor, colorArrayRes,
					new SettingsColorListener(this, colorType, listener),
					true);
		}
	}


	public void showColorPickerDialog(final int colorType, ColorPickerDialog.OnColorPickedListener listener) {
		int defaultColor;
		if (colorType == 0) {
			defaultColor = AppPreferences.getInstance(this).getThemeColor(false);
		} else {
			defaultColor = AppPreferences.getInstance(this).getAccentColor();
		}


		if (isFinishing()) return;
		new ColorPickerDialog().show(this, defaultColor, new ColorPickerDialog.OnColorPickedListener() {
			@Override
			public void onColorPicked(int selectedPosition, @ColorInt int color, int id) {
				// The same 0-means-primary mapping as the grid path, done inline because this
				// dialog takes a picked-color listener.
				if (colorType == 0) {
					BaseSettingsActivity.this.onPrimaryColorChanged(color, selectedPosition);
				} else {
					BaseSettingsActivity.this.onAccentColorChanged(color, selectedPosition);
				}
				if (listener != null)
					listener.onColorPicked(selectedPosition, color, id);
			}
		});


	}

	// ---------------------------------------------------------------


	@Override
	public void onBackPressed() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		int backstackCount = fragmentManager.getBackStackEntryCount();
		// An empty back stack means the root settings list is showing, so default back handling
		// runs.
		if (backstackCount == 0) {
			super.onBackPressed();
		} else {
			try {
				// Popping the last entry returns to the root list, so its title is restored; with
				// two entries the title stays.
				if (backstackCount == 1) {
					setTitle(R.string.menu_setting);
				}
				fragmentManager.popBackStack();
			} catch (Exception ex) {
				// If popping throws, the screen closes instead.
				finish();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up acts like Back, popping settings fragments before leaving.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else return super.onOptionsItemSelected(item);
	}


}
