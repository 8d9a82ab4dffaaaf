package us.syvitro.musictagger.activities;

import android.content.DialogInterface;

/** A DialogInterface.OnClickListener that dismisses the dialog when fired. */
class BaseEditInfoDismissListener implements DialogInterface.OnClickListener {

    /** Initializes a new instance of the {@link BaseEditInfoDismissListener} class. */
    BaseEditInfoDismissListener(BaseEditInfoActivity activity) {

    }

    /**
     * The activity argument is not kept. Any button press only dismisses the dialog.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
