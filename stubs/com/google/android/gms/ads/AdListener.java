/* Stand-in for play-services-ads, which is not served: no ad is ever loaded, so it is never called. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
