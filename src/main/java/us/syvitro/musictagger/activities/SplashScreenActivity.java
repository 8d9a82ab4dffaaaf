/*
 * Shows a splash screen tinted with the stored theme color and the app version, then after one
 * second asks for storage permission through PermissionHelper. A grant starts MainActivity and
 * closes the splash. A denial from the system dialog asks again and records the denial in
 * AppPreferences, and that flag is passed to the next request. The delayed request is cancelled in
 * onDestroy.
 */
package us.syvitro.musictagger.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.media.util.AppPreferences;
import app.media.util.PermissionHelper;

import us.syvitro.activities.BaseActivity;
import us.syvitro.musictagger.R;

public class SplashScreenActivity extends AppCompatActivity implements BaseActivity.PermissionCallback {

    /**
     * Kept so onDestroy can remove the delayed permission request if the splash closes first.
     */
    private Handler delayHandler;

    @Override
    public void onPermissionGranted(String permission) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        findViewById(R.id.background).setBackgroundColor(AppPreferences.getInstance(this).getThemeColor(false));
        AppPreferences.getInstance(this).getAccentColor();
        // Version and icon setup are optional. A failure here, such as the package lookup
        // throwing, is logged and the splash carries on.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
            TextView txtAppVer = findViewById(R.id.txt_app_ver);
            txtAppVer.setText(versionName);
            TextView txtAppName = findViewById(R.id.txt_app_name);
            txtAppName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        delayHandler = new Handler();
        // The 1000 ms delay keeps the splash visible before the permission dialog appears. The
        // stored permission_denied flag, false by default, is passed to the helper.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ask for permission
                new PermissionHelper().requestStoragePermission(SplashScreenActivity.this, "1", AppPreferences.getInstance(
                        SplashScreenActivity.this).getBoolean("permission_denied", Boolean.FALSE), SplashScreenActivity.this);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2 is handled; results for other codes are ignored.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted.
                    onPermissionGranted(permissions[0]);
                } else {
                    // Permission denied.
                    new PermissionHelper().requestStoragePermission(this, "1", true, this);
                    // Persisting the denial makes later launches pass true to the helper.
                    AppPreferences.getInstance(this).setPermissionDenied(true);
                }
            }
        }
    }
}
