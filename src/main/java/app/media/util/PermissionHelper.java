/*
 * Checks the storage write permission and, when it is missing, shows an explanation dialog whose
 * buttons decide the next step. If the permission is granted, or the device runs a version before
 * Marshmallow, the callback is told of the grant at once and true is returned. Otherwise false is
 * returned and the outcome comes later. It arrives through a direct system request with code 2, a
 * jump to the app's settings page, or a denial that also finishes the activity. A MaterialDialog
 * is tried first, with a platform AlertDialog as fallback.
 */
package app.media.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import app.media.UiUtils;
import us.syvitro.activities.BaseActivity;
import us.syvitro.musictagger.R;

/**
 * Helper to request the storage permission, showing an explanation dialog first.
 */
public class PermissionHelper {
  /**
   * callback may be null; every notification to it is guarded.
   */
  public boolean requestStoragePermission(final AppCompatActivity activity, final String baseTheme,
      final boolean shouldShowRationale, final BaseActivity.PermissionCallback callback) {
    // Trước Marshmallow quyền luôn được coi là đã cấp.
    boolean hasPermission =
        !FileUtils.isMarshmallowOrLater()
            || (activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.os.Process.myPid(), android.os.Process.myUid())
                    == PackageManager.PERMISSION_GRANTED);

    if (hasPermission) {
      if (callback != null) callback.onPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      return true;
    }

    // isDestroyed exists only from API 17, so older versions rely on isFinishing alone; a
    // finishing or destroyed activity gets no dialog and no callback.
    if (!activity.isFinishing()
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
      final String message = activity.getString(R.string.permission_storage_msg);
      DialogUtils.ButtonCallback resultCallback = new DialogUtils.ButtonCallback() {
        @Override
        public void onButtonClick(MaterialDialog dialog, DialogAction which) {
          switch (which) {
            case POSITIVE: // nút đồng ý
              // When shouldShowRationale is true and the system declines to show a rationale, the
              // user is sent to the app's details settings page instead of a new request, and
              // denial is reported at once.
              if (shouldShowRationale
                  && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                      || !activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                // Không thể hỏi lại: mở trang cài đặt của ứng dụng.
                UiUtils.showToast(activity, R.string.grant_permission_msg);
                String packageName = activity.getPackageName();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName));
                activity.startActivity(intent);
                if (callback != null) callback.onPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
              } else {
                // Yêu cầu quyền trực tiếp.
                ActivityCompat.requestPermissions(activity,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
              }
              break;
            case NEGATIVE: // nút hủy
              if (callback != null) callback.onPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
              // Cancelling reports denial first, then finishes the activity.
              activity.finish();
              break;
          }
        }
      };
      MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity)
          .title(R.string.permission_needed);
      if (!activity.isFinishing()) {
        try {
          int accent = ContextCompat.getColor(activity, R.color.default_accent_color);
          dialogBuilder.content(message);
          // A base theme value of 1 selects the dark dialog theme; any other value selects the
          // light one.
          boolean dark = AppSettings.getInstance(activity).getBaseTheme(baseTheme) == 1;
          dialogBuilder.theme(dark ? Theme.DARK : Theme.LIGHT);
          // Back presses and outside taps do not dismiss it, so one of the two buttons decides.
          dialogBuilder.cancelable(false);
          dialogBuilder
              .positiveText(R.string.grant)
              .positiveColor(accent)
              .onPositive(new ResultRelay(resultCallback))
              .negativeText(R.string.cancel)
              .negativeColor(accent)
              .onNegative(new ResultForwarder(resultCallback));
          DialogUtils.showDialogSafely(activity, dialogBuilder.build());
        } catch (IllegalArgumentException illegalArgumentException) {
          AlertDialog dialog = new AlertDialog.Builder(activity)
              .setTitle(R.string.permission_needed)
              .setMessage(message)
              .setCancelable(false)
              .setPositiveButton(R.string.grant, new PositiveClickListener(resultCallback))
              .setNegativeButton(R.string.cancel, new NegativeClickListener(resultCallback))
              .create();
          // The dialog's context is unwrapped to its base; when that is an activity, the dialog is
          // shown only if that activity is not finishing.
          Context baseContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
          if (baseContext instanceof Activity) {
            if (!((Activity) baseContext).isFinishing()) dialog.show();
          } else {
            dialog.show();
          }
        }
      }
    }
    // Reached on every path except the immediate grant, including when no dialog was shown.
    return false;
  }
}
