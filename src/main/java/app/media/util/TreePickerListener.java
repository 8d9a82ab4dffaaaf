/*
 * On a dialog button click, launches the system document-tree picker with request code 100. It
 * starts from the callback's fragment, or from its activity when the fragment is null, so the
 * result returns to that component's onActivityResult.
 */
package app.media.util;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

final class TreePickerListener implements MaterialDialog.SingleButtonCallback {
        final DialogUtils.TreeCallback callback;

         TreePickerListener(DialogUtils.TreeCallback treeCallback) {
                callback = treeCallback;
        }

@Override
public void onClick(MaterialDialog dialog, DialogAction button) {
        if (callback != null) {
        try {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        // The callback must be a FragmentPermissionCallback; otherwise the cast throws and, like a
        // failed launch, the exception is only printed.
        Fragment fragment = ((FragmentPermissionCallback) callback).fragment;
        if (fragment != null) {
        fragment.startActivityForResult(intent, 100);
        } else {
        ((FragmentPermissionCallback) callback).activity.startActivityForResult(intent, 100);
        }
        } catch (Exception ex) {
        ex.printStackTrace();
        }
        }

        }
}
