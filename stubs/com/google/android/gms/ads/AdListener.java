// Stand-in for the mobile ads SDK's ad listener (ad services are not rebuilt): no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
