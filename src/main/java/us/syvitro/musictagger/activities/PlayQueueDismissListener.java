package us.syvitro.musictagger.activities;

import android.content.DialogInterface;

/** A DialogInterface.OnClickListener that dismisses the dialog when fired. */
class PlayQueueDismissListener implements DialogInterface.OnClickListener {

    /** Initializes a new instance of the {@link PlayQueueDismissListener} class. */
    PlayQueueDismissListener(PlayQueueActivity activity) {

    }

    /**
     * The activity argument is not kept. Any button press only dismisses the dialog.
     */
    @Override public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
