/*
 * Adapts a platform dialog click into a ButtonCallback call reporting NEGATIVE, passing null as
 * the dialog because no MaterialDialog exists here.
 */
package app.media.util;

import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;

final class NegativeClickListener implements DialogInterface.OnClickListener {
final DialogUtils.ButtonCallback listener;

NegativeClickListener(DialogUtils.ButtonCallback callback) {
        listener = callback;
        }

@Override
public void onClick(DialogInterface dialog, int which) {
    listener.onButtonClick(null, DialogAction.NEGATIVE);
        }
}
