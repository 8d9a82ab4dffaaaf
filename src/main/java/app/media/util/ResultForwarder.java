/*
 * Forwards a MaterialDialog button click unchanged to the wrapped ButtonCallback, passing both the
 * dialog and the pressed action.
 */
package app.media.util;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class ResultForwarder implements MaterialDialog.SingleButtonCallback {
final DialogUtils.ButtonCallback listener;

ResultForwarder(DialogUtils.ButtonCallback callback) {
listener = callback;
        }

@Override
public void onClick(MaterialDialog dialog, DialogAction button) {
listener.onButtonClick(dialog, button);
        }
}
