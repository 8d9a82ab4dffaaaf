package app.media.util;

import ui.dialogs.core.ActionDialog;
import ui.dialogs.core.DialogButton;

/**
 * Keeps the callback but does nothing on click.
 */
final class EmptyCallbackListener implements ActionDialog.OnButtonClick {
final DialogUtils.TreeCallback callback;

 EmptyCallbackListener(DialogUtils.TreeCallback treeCallback) {
        callback = treeCallback;
        }

@Override
public void onButtonClick(ActionDialog dialog, DialogButton button) {
        // Nothing to do for this button.
        }
}
