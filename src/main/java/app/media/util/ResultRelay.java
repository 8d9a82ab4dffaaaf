/*
 * Passes each MaterialDialog button press straight to the wrapped ButtonCallback, together with
 * the dialog instance and the action that was pressed.
 */
package app.media.util;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class ResultRelay implements MaterialDialog.SingleButtonCallback {
final DialogUtils.ButtonCallback listener;

ResultRelay(DialogUtils.ButtonCallback callback) {
        listener = callback;
        }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction button) {
        listener.onButtonClick(dialog, button);
        }
}
