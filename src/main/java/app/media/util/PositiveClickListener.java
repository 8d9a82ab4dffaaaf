package app.media.util;

import android.content.DialogInterface;

import ui.dialogs.core.DialogButton;

/**
 * Adapts a platform dialog click. No ActionDialog exists here, so null is passed together with
 * POSITIVE.
 */
final class PositiveClickListener implements DialogInterface.OnClickListener {
final DialogUtils.ButtonCallback listener;

PositiveClickListener(DialogUtils.ButtonCallback listener) {
        this.listener = listener;
        }

@Override
public void onClick(DialogInterface dialog, int id) {

        ((ResultListener) listener).onResult(null, DialogButton.POSITIVE);
        }
}
