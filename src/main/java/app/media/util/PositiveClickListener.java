/*
 * Turns a platform dialog button click into a ButtonCallback call with POSITIVE; the dialog
 * argument is null since only a DialogInterface is available.
 */
package app.media.util;

import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;

final class PositiveClickListener implements DialogInterface.OnClickListener {
final DialogUtils.ButtonCallback listener;

PositiveClickListener(DialogUtils.ButtonCallback listener) {
        this.listener = listener;
        }

@Override
public void onClick(DialogInterface dialog, int id) {

        listener.onButtonClick(null, DialogAction.POSITIVE);
        }
}
