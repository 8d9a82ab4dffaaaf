/*
 * MaterialDialog button handler that keeps a TreeCallback reference but performs no action on
 * click, for buttons that need a handler and no result.
 */
package app.media.util;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class EmptyCallbackListener implements MaterialDialog.SingleButtonCallback {
final DialogUtils.TreeCallback callback;

 EmptyCallbackListener(DialogUtils.TreeCallback treeCallback) {
        callback = treeCallback;
        }

@Override
public void onClick(MaterialDialog dialog, DialogAction button) {
        // Nothing to do for this button.
        }
}
