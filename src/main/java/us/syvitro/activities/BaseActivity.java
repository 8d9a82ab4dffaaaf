package us.syvitro.activities;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import app.media.util.AppPreferences;
import app.media.util.FileUtils;
import app.media.util.PermissionHelper;
import app.media.util.ThemeColors;

import us.syvitro.musictagger.R;

/**
 * Base Activity for all Activities in App
 */
public abstract class BaseActivity extends AppCompatActivity {


// ---------------------------------------------------------------


    protected View contentView;
    /**
     * Created lazily by tintStatusBar and kept for the life of the activity. It stays null below
     * KitKat.
     */
    protected SystemBarTintManager statusBarTint;
    /**
     * Set by subclasses when storage permission is refused. onResume consumes it and asks once
     * more.
     */
    protected boolean permissionDenied = false;
    /**
     * 1 means dark theme (see isDarkTheme). It is reloaded from preferences in onCreate before any
     * view exists.
     */
    public int themeMode = 1;
    /**
     * Null unless the concrete activity implements PermissionCallback, so every use below must
     * allow for null.
     */
    private PermissionCallback listener;


// ---------------------------------------------------------------

    // color coated status bar
    public void tintStatusBar(int color) {
        // Does nothing before KitKat. The same color is also passed on to the navigation bar.
        if (FileUtils.isKitKatOrLater()) {
            // One tint manager per activity, reused on every later color change.
            if (statusBarTint == null)
                statusBarTint = new SystemBarTintManager(this);
            AppPreferences.getInstance(this);
            statusBarTint.setStatusBarTintColor(color);
            statusBarTint.setStatusBarTintEnabled(true);
            applyNavigationBarTint(color);
        }
    }


    public int getAccentColor() {
        return ThemeColors.getInstance().getAccentColor();
    }


    public int getThemeColor() {
        return ThemeColors.getInstance().getPrimaryColor();
    }



    /** Load value of theme mode preference */
    protected int loadThemeMode() {
        // The stored preference overrides the field default, and the result picks the theme in
        // onCreate.
        themeMode = AppPreferences.getInstance(this).getBaseTheme("1");
        ThemeSingleton.get().darkTheme = isDarkTheme();
        return themeMode;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setting up the theme
        switch (loadThemeMode()) {
            case 0:
                ThemeSingleton.get().darkTheme = false;


                setTheme(R.style.AppTheme_Light);
                break;
            case 1:
                ThemeSingleton.get().darkTheme = true;


                setTheme(R.style.AppTheme_Dark);
                break;
        }
        super.onCreate(savedInstanceState);
        // If the Activity implements PermissionCallback, set it to a reference
        // called listener.
        if (this instanceof PermissionCallback) {
            listener = (PermissionCallback) this;
        }
    }

    // Callback with the result of the permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if the request code matches the request used by the permission helper
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first entry is inspected, which assumes a single-permission request.
                if (listener != null) {
                    listener.onPermissionGranted(permissions[0]);
                }
            } else {
                // On refusal or cancel the request is made again through PermissionHelper. The
                // listener passed here may be null.
                new PermissionHelper()
                        .requestStoragePermission(this,
                                "1",
                                true,
                                listener);
            }
            // Update stored preference: a grant clears an earlier denial
            AppPreferences.getInstance(this).setPermissionDenied(grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED);
        }
    }

    // Ask again for the permission when resumed after a denial
    @Override
    protected void onResume() {
        super.onResume();

        // Runtime permissions exist only from Marshmallow on. The flag is cleared after one
        // re-request, so each denial causes at most one prompt on the next resume.
        if (permissionDenied && FileUtils.isMarshmallowOrLater()) {
            new PermissionHelper()
                    .requestStoragePermission(this,
                            "1",
                            AppPreferences.getInstance(this).getBoolean("permission_denied", Boolean.FALSE),
                            listener);

            permissionDenied = false;
        }
    }

    /**
     * Method to give the view the height of the status bar to avoid overlapping
     * the transparent status bar
     * to be called in oncreate at the end
     *
     * @param view the view whose height is set
     */
    protected void applyStatusBarPadding(View view) {
        // Kept so tintContentBackground can color it later. That method depends on this one having
        // run first.
        contentView = view;
        if (FileUtils.isKitKatOrLater()) {
            // With layout params of any other type the height is left untouched, but the
            // background is still tinted.
            if (contentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) contentView
                                .getLayoutParams();
                // The view's height, not its padding, becomes the status bar height, so the view
                // acts as a spacer under the transparent status bar.
                params.height = FileUtils
                        .getStatusBarHeight(this);
                contentView.requestLayout();
            }

            tintContentBackground();

        }
    }



    /**
     * Setup the default ActionBar, applying primary color as background and
     * displayHomeAsUp as true.
     * <p>
     * Call after setContentView()!
     */
    protected void setupActionBar() {
        // getSupportActionBar is used without a null check, so setSupportActionBar must already
        // have been called.
        final int bgColor = getThemeColor();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarColor(bgColor);
    }


    /**
     * Setup Toolbar with primary color as background and displays as ActionBar
     * <p>
     * Call after setContentView()!
     */
    protected void setupToolbar() {
        // The current layout must contain main_toolbar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        if (isDarkTheme()) {
            toolbar.setPopupTheme(R.style.PopUpThemeDark);
        } else {
            toolbar.setPopupTheme(R.style.PopUpThemeLight);
        }
        // The margin is applied first, then the toolbar is registered as the support action bar,
        // which setupActionBar relies on.
        applyToolbarTopMargin(toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
    }


    protected void setupSimpleToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
    }

    /** @return is mode dark preference is on */
    public boolean isDarkTheme(){
        return (themeMode == 1);
    }


    /**
     * Method to calculate the distance for correct padding to avoid overlapping
     * action bar and actual content
     * to be called in oncreate at the end
     *
     * @param view the view to which apply the margin
     */
    protected void applyToolbarTopMargin(View view) {
        if (FileUtils.isKitKatOrLater()) {
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) view
                                .getLayoutParams();
                // All four margins are replaced: left, right and bottom become 0 and top becomes
                // the status bar height.
                params.setMargins(0, FileUtils.getStatusBarHeight(this), 0, 0);
                view.requestLayout();
            }
        }
    }


    protected void applyThemeColors(final boolean swipeRefresh) {
        // When swipeRefresh is true the task description is left unchanged (see
        // updateTaskDescription).
        int primaryColor = AppPreferences.getInstance(this).getThemeColor(swipeRefresh);
        updateTaskDescription(primaryColor, swipeRefresh);

        int accentColor = AppPreferences.getInstance(this).getAccentColor();
        ThemeSingleton.get().positiveColor = (DialogUtils.getActionTextStateList(this, accentColor));
        ThemeSingleton.get().neutralColor = (DialogUtils.getActionTextStateList(this, accentColor));
        ThemeSingleton.get().negativeColor = (DialogUtils.getActionTextStateList(this, accentColor));
        ThemeSingleton.get().widgetColor = (accentColor);
    }


    /** update window background by coloring as well */
    protected void tintContentBackground(){
        // Requires contentView, which only applyStatusBarPadding sets. The status bar is then made
        // transparent so this background shows through it.
        contentView.setBackgroundColor(getThemeColor());
        if (this.statusBarTint != null) {
            statusBarTint.setStatusBarTintColor(Color.TRANSPARENT);
        }
    }


    protected void updateTaskDescription(@ColorInt int primaryColor, boolean swipeForColoredBars) {
        if (swipeForColoredBars) return;
        if (FileUtils.isLollipopOrLater()) {
            // Any failure, such as the launcher drawable not being a BitmapDrawable, is only
            // logged, and the task keeps its previous description.
            try {
                setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name),
                        ((BitmapDrawable) (ContextCompat.getDrawable(this, R.drawable.ic_launcher))).getBitmap(),
                        primaryColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void setActionBarColor(@ColorInt int primaryColor) {
        final ActionBar actionBar = getSupportActionBar();
        // No-op until an action bar is attached.
        if (actionBar == null) return;
        actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
    }


    public void applyNavigationBarTint(@ColorInt int color) {
        if (FileUtils.isLollipopOrLater()) {
            // The bar is tinted when the preference is absent. setNavigationBarColor has an effect
            // only while the system bar background flag is set, and clearing the flag returns the
            // bar to the system's own drawing.
            if (AppPreferences.getInstance(this).getBoolean("tinted_navigation_bar", Boolean.TRUE)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setNavigationBarColor(color);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }


    /**
     * A PermissionCallback notifies the implementer when a permission is granted or denied by the user.
     */
    public interface PermissionCallback {
        /**
         * Method to handle permission granted.

         * @param permission The permission that got granted.
         */
        void onPermissionGranted(String permission);

        /**
         * Method to handle permission refused.


         * @param permission The permission that got refused.
         */
        void onPermissionDenied(String permission);
    }

}
