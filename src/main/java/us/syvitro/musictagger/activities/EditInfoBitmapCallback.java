package us.syvitro.musictagger.activities;

import android.graphics.Bitmap;

/** A bitmap callback that holds a reference to its activity. */
class EditInfoBitmapCallback implements EditInfoActivity.ResultCallback<Bitmap> {

    /** Outer reference to activity. */
    final EditInfoActivity activity;

    /**
     * Initializes a new instance of the {@link EditInfoBitmapCallback} class.
     * @param activity Outer reference to activity.
     */
    EditInfoBitmapCallback(EditInfoActivity activity) {
        // The activity is kept for the callback's whole lifetime so results can reach it.
        this.activity = activity;
    }
}
