package us.syvitro.musictagger.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** A listener for launching an external app in the market. */
class PlayQueueMarketListener implements DialogInterface.OnClickListener {

    /** Outer reference to activity. */
    final PlayQueueActivity activity;

    /**
     * Initializes a new instance of the {@link PlayQueueMarketListener} class.
     * @param activity Outer reference to activity.
     */
    PlayQueueMarketListener(PlayQueueActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(final DialogInterface dialog, final int which) {
        // PlayQueueActivity.marketPackageName is a static field read at click time, so the last
        // value set is used. The dialog is dismissed after the launch.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PlayQueueActivity.marketPackageName)));
        dialog.dismiss();
    }
}
