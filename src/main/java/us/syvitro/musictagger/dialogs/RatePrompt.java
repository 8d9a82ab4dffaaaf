/*
 * Counts launches in the popup1 SharedPreferences and only reports whether a rating prompt is due;
 * it shows nothing itself.
 */
package us.syvitro.musictagger.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.annotation.NonNull;

public class RatePrompt {
	/**
	 * Static, so it lasts for the process. It is 1 until a call finds a stored first-launch time,
	 * then 3 from then on.
	 */
	private static int launchThreshold = 1;

	public static boolean shouldShowPrompt(@NonNull final Context context) {

		final SharedPreferences prefs = context.getSharedPreferences("popup1", 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return false;
		}

		final Editor editor = prefs.edit();

		//Increment launch counter
		final long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		//Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

		// On the very first call the time is stored and the count of 1 meets the threshold of 1,
		// so the prompt is due. After that the count restarts at 0 and is due again on the third
		// later call.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		} else {
			launchThreshold = 3;
		}

		boolean showPrompt = false;

		if (launch_count >= launchThreshold) {
			if (System.currentTimeMillis() >= date_firstLaunch +
					(0 * (long) 1)) {
				showPrompt = true;
				// Resetting the count here is what spaces the prompts apart.
				editor.putLong("launch_count", 0);
			}
		}

		editor.commit();
		return showPrompt;
	}
}
