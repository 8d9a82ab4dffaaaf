/*
 * Decides on each call whether to offer the pro app and, if so, shows the purchase dialog itself.
 * State lives in the apppurchase SharedPreferences: a launch counter, a first-launch time and a
 * flag that stops all future prompts. shouldShowPrompt counts launches and calls showPrompt once
 * the count is high enough. The dialog's buttons then set the flag or reset the counter.
 */
package us.syvitro.musictagger.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.appcompat.app.AlertDialog;

import app.media.MediaUtils;
import app.media.util.AppPreferences;
import app.media.util.AppSettings;

import us.syvitro.musictagger.R;

public class PurchaseDialog {
	
	/**
	 * Both strings are reloaded from resources at the start of either method, so the button
	 * callback uses current values.
	 */
	private static String appName = "";
	private static String packageName;

	public static boolean shouldShowPrompt(final Context context) {

		boolean showPrompt = false;

		packageName = context.getString(R.string.pro_package_name);
		appName = context.getString(R.string.pro_app_name);

		final SharedPreferences prefs = context.getSharedPreferences("apppurchase", 0);
        // Once Buy Now has set this flag, every call returns here without counting.
        if (prefs.getBoolean("dontshowagainpurchase", false)) { 
                return false; 
        } 
        
        final Editor editor = prefs.edit(); 

        // From the fourth counted call on, the prompt appears on every call until a dialog button
        // stops it or resets the count.
        long launch_count = prefs.getLong("launch_count", 0) + 1; 
        editor.putLong("launch_count", launch_count);
 
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0); 
        if (date_firstLaunch == 0) { 
                date_firstLaunch = System.currentTimeMillis(); 
                editor.putLong("date_firstlaunch", date_firstLaunch);
        } 
        
        AppSettings settings = AppPreferences.getInstance(context);
        if (settings.isProVersion()) {
        	return false;
        }

        // The added delay is zero milliseconds, so the time test holds whenever the clock is not
        // behind the stored first launch.
        if (launch_count >= 4) { 
                if (System.currentTimeMillis() >= date_firstLaunch +
            					( 0  * (long)1 )){ 
                        showPrompt(context);
						showPrompt = true;
                } 
        } 

        // This commit runs before any button can be tapped, so a later reset to 0 from the Later
        // button overwrites the count written here.
        editor.commit();
		return showPrompt;
	}

	public static void showPrompt(final Context context) {

		final SharedPreferences prefs = context.getSharedPreferences("apppurchase", 0);

		packageName = context.getString(R.string.pro_package_name);
		appName = context.getString(R.string.pro_app_name);
		final Editor editor = prefs.edit();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setMessage(context.getString(R.string.pro_description, appName))
				.setTitle("Purchase " + appName)
				.setIcon(context.getApplicationInfo().icon)
				.setCancelable(false)
				.setPositiveButton("Buy Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putBoolean("dontshowagainpurchase", true);
						editor.commit();
						MediaUtils.openStorePage(context, packageName);
						dialog.dismiss();
					}
				})
				.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Resets the count so the prompt returns on the fourth counted call after
						// this.
						editor.putLong("launch_count", 0);
						editor.commit();
						dialog.dismiss();
					}
				});
		// Create the AlertDialog object and show it
		builder.create().show();
	}
}
