package app.media.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

public class DialogUtils {

    /**
     * Marker interface. The listeners cast it to ResultListener before use.
     */
    public interface ButtonCallback {
    }

    public interface TreeCallback {
    }

    /**
     * Shows nothing once the activity is finishing. A stale window token or an illegal state is
     * logged, and the dialog simply stays hidden.
     */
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
