/*
 * Declares the callback interfaces used by the dialog relay classes, plus a helper that shows a
 * dialog only while its activity is not finishing and prints instead of throwing the window errors
 * that show can raise.
 */
package app.media.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class DialogUtils {

    /**
     * Receives the button clicks that the relays pass on.
     */
    public interface ButtonCallback {
        void onButtonClick(MaterialDialog dialog, DialogAction which);
    }

    /**
     * Marker type with no methods; TreePickerListener casts it to FragmentPermissionCallback.
     */
    public interface TreeCallback {
    }

    public static void showDialogSafely(Activity activity, Dialog dialog)
    {
        if(!activity.isFinishing())
        {
            try
            {
                dialog.show();
            }
            catch (WindowManager.BadTokenException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    }

}
