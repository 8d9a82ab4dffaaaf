/*
 * Wraps the ad library's exit ad behind a lazily created shared instance. showClosingAd asks
 * AdManager to show the exit ad and, once the library calls back, shows the closing screen and
 * finishes the activity after a delay. release drops the shared instance and destroys the
 * AdManager.
 */
package us.syvitro.musictagger.util;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.common.admobadlib.AdManager;

import us.syvitro.musictagger.R;

public class AppClosingAd {
    private static AppClosingAd instance;

    private AppClosingAd() {
    }

    public static AppClosingAd getInstance() {
        if (instance == null) {
            instance = new AppClosingAd();
        }

        return instance;
    }

    /**
     * After this, getInstance builds a new instance on its next call.
     */
    public void release(){
        instance = null;
        AdManager.getInstance().destroy();
    }

    /**
     * Returns what AdManager.showExitAd returns; the close sequence runs only when the library
     * calls onExit.
     */
    public boolean showClosingAd(final Activity mActivity, final Handler callbackHandler){

        return AdManager.getInstance().showExitAd(mActivity, new AdManager.OnExitListener() {
            @Override
            public void onExit(final Activity activity) {
                View viewAppClosing = activity.findViewById(R.id.activity_app_closing);

                // no closing screen in this layout: finish at once
                if (viewAppClosing == null) {
                    activity.finish();
                    return;
                }
                // A layout that has the closing view must also have drawer_layout, or this lookup
                // yields null.
                activity.findViewById(R.id.drawer_layout).setVisibility(View.INVISIBLE);

                viewAppClosing.setVisibility(View.VISIBLE);
                // Without a handler the finish runs after 400 ms on a new Handler bound to the
                // calling thread's looper; with one it runs after 1000 ms on that handler, and an
                // exception from finish is caught and printed.
                if (callbackHandler == null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    }, 400);
                }else{
                    callbackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                activity.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);
                }
            }
        });
    }
}
