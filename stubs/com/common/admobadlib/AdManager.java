// Stand-in for the ad library's manager (ad services are not rebuilt): no ad ever loads or
// shows, and the user is never ad-free, so the app's own free-user paths run.
package com.common.admobadlib;

import android.app.Activity;

public class AdManager {

    public interface OnExitListener {
        void onExit(Activity activity);
    }

    private static AdManager instance;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean isAdFree() {
        return false;
    }

    public void loadInterstitial(Activity activity, String adUnitId) {
    }

    public void showInterstitial() {
    }

    /** Returns false: no exit ad was shown, so the caller finishes by itself. */
    public boolean showExitAd(Activity activity, OnExitListener listener) {
        return false;
    }

    public void destroy() {
    }
}
