package us.syvitro.musictagger.activities;

import android.graphics.Bitmap;

/** A bitmap callback that holds a reference to its activity. */
class BaseEditInfoBitmapCallback implements BaseEditInfoActivity.ResultCallback<Bitmap> {

    /** Outer reference to activity. */
    final BaseEditInfoActivity activity;

    /**
     * Initializes a new instance of the {@link BaseEditInfoBitmapCallback} class.
     * @param activity Outer reference to activity.
     */
    BaseEditInfoBitmapCallback(BaseEditInfoActivity activity) {
        // The activity is kept for the callback's whole lifetime so results can reach it.
        this.activity = activity;
    }
}
