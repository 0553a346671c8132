/* Stand-in for Google's mobile ads (play-services-ads), which is not served: an ad request. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
