/*
 * Checks the splash screen and the storage permission flow that leads from it to the main screen.
 * setUp stores a theme colour and builds the splash; one second later the splash shows its own
 * dialog, and its Grant button asks the system for WRITE_EXTERNAL_STORAGE with request code 2.
 * answer then feeds a grant or denial back through the result of the system request, as the
 * platform would. The tests cover grant, cancel, an already granted permission, repeated denial
 * and a splash destroyed before the delay ends.
 */
package us.syvitro.musictagger;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.activities.SplashScreenActivity;

/** The splash screen and the storage permission that leads to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private ActivityController<SplashScreenActivity> controller;
    private SplashScreenActivity splash;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // commit writes synchronously, so the colour is stored before the splash is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("theme_color_new", 0xFF123456).commit();
        controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        splash = controller.get();
    }

    /** After the one-second delay, the app's own permission dialog. */
    private MaterialDialog permissionDialog() {
        // Dialogs from earlier steps are cleared first, so the dialog taken below is one shown
        // during the idle.
        ShadowDialog.reset();
        // One second is the splash's delay before it checks the permission.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.permission_needed), dialog.getTitleView().getText().toString());
        return dialog;
    }

    /** The system's answer to the pending request (code 2), delivered as Android delivers it. */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Requesting a permission starts an ACTION_REQUEST_PERMISSIONS intent, and the result is
        // sent back to that intent.
        Intent system = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, system.getAction());
        // The result carries the requested names and one result value, so a denial or grant
        // applies to WRITE_EXTERNAL_STORAGE alone.
        shadowOf(splash).receiveResult(system, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void grantLeadsToMainScreen() {
        // The splash background shows the colour stored in setUp, and the name text carries a
        // drawable on its left. Nothing has been started before the delay.
        assertEquals(0xFF123456, ((ColorDrawable) splash.findViewById(R.id.background).getBackground()).getColor());
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.txt_app_ver)).getText().toString());
        assertEquals("Music Tagger", ((TextView) splash.findViewById(R.id.txt_app_name)).getText().toString());
        assertTrue(((TextView) splash.findViewById(R.id.txt_app_name)).getCompoundDrawables()[0] != null);
        assertNull(shadowOf(splash).getNextStartedActivity());

        permissionDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The permission is granted in the application before the answer arrives, so any check the
        // splash makes afterwards sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // On a grant the splash starts MainActivity and finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cancelFinishesSplash() {
        permissionDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        // Cancel finishes the splash without starting anything.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void alreadyGrantedGoesStraightOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // When the permission is already held, no dialog appears once the delay ends, and
        // MainActivity starts directly.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Denied: the dialog again and the denial stored. Grant asks the system again while it still
     * may; once it may not, Grant opens the app's settings page.
     */
    @Test
    public void denialAsksAgainThenOpensSettings() {
        permissionDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // While the rationale flag is true, a denial shows the dialog again, stores
        // permission_denied as true, and Grant asks the system again while the splash stays open.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        denyAndGrantAgain();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("permission_denied", false));
        assertFalse(splash.isFinishing());

        // Once the rationale flag is false and a denial is stored, Grant opens this app's details
        // page in system settings and shows the grant_permission_msg toast instead of asking
        // again.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        denyAndGrantAgain();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:us.syvitro.musictagger", settings.getDataString());
        assertEquals(splash.getString(R.string.grant_permission_msg), ShadowToast.getTextOfLatestToast());
    }

    /** Answers the pending request with a denial and presses Grant in the dialog shown again. */
    private void denyAndGrantAgain() {
        ShadowDialog.reset();
        answer(PackageManager.PERMISSION_DENIED);
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void noRequestAfterSplashIsGone() {
        // The splash is destroyed before the one-second delay ends, and no dialog may appear
        // afterwards.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
