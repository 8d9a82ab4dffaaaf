/*
 * Settings activity base whose action bar background is set from getThemeColor whenever
 * setActionBarColor is called, with the rest left to BaseSettingsActivity and subclasses.
 */
package us.syvitro.musictagger.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import us.syvitro.activities.BaseSettingsActivity;

public abstract class BaseMusicSettingsActivity extends BaseSettingsActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void setActionBarColor(int color) {
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getThemeColor()));
	}
}
