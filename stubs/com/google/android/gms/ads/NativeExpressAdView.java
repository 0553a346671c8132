/* Stand-in for play-services-ads, which is not served: an empty native ad; none is ever loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoOptions(VideoOptions options) {
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    public void setAdListener(AdListener listener) {
    }
}
