package app.media.util;

import ui.dialogs.core.ActionDialog;
import ui.dialogs.core.DialogButton;

/**
 * Same relay as ResultForwarder. The listener must be a ResultListener, or the cast throws.
 */
final class ResultRelay implements ActionDialog.OnButtonClick {
final DialogUtils.ButtonCallback listener;

ResultRelay(DialogUtils.ButtonCallback callback) {
        listener = callback;
        }

    @Override
    public void onButtonClick(ActionDialog dialog, DialogButton button) {
        ((ResultListener) listener).onResult(dialog, button);
        }
}
