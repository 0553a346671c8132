/* Stand-in for Google's mobile ads (play-services-ads), which is not served: no ad is ever
 * loaded, so no listener is called. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
