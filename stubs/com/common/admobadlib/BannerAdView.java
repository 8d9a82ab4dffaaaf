// Stand-in for the ad library's banner view (ad services are not rebuilt): an empty view that
// never loads an ad.
package com.common.admobadlib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(Activity activity, String adUnitId, String fallbackAdUnitId, boolean dark, int accentColor) {
    }

    public void resume(Activity activity, String adUnitId, String fallbackAdUnitId, boolean dark, int accentColor) {
    }

    public void pause() {
    }

    public void resumeAd(Activity activity, String adUnitId, String fallbackAdUnitId, boolean dark, int accentColor) {
    }

    public void pauseAd() {
    }
}
