// Stand-in for the ad SDK's native ad view (ads are not rebuilt): the same grey "Ad" box as AdView.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
