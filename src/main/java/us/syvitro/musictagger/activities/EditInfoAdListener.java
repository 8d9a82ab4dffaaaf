package us.syvitro.musictagger.activities;

import com.google.android.gms.ads.AdListener;

/**
 * The activity argument is not kept, and onAdLoaded has an empty body.
 */
class EditInfoAdListener extends AdListener {

    /**
     * Initializes a new instance of the {@link EditInfoAdListener} class.
     * @param activity Outer reference to activity.
     */
    EditInfoAdListener(EditInfoActivity activity) {

    }

    @Override
    public void onAdLoaded() {

    }
}
