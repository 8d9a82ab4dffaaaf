package app.media.util;

import ui.dialogs.core.ActionDialog;
import ui.dialogs.core.DialogButton;

/**
 * Relays the click to the listener. The listener must be a ResultListener, or the cast throws on
 * click.
 */
final class ResultForwarder implements ActionDialog.OnButtonClick {
final DialogUtils.ButtonCallback listener;

ResultForwarder(DialogUtils.ButtonCallback cb) {
listener = cb;
        }

@Override
public void onButtonClick(ActionDialog dialog, DialogButton button) {
((ResultListener) listener).onResult(dialog, button);
        }
}
