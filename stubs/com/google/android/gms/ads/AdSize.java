// Stand-in for the Google Mobile Ads SDK's banner size, which no registry here serves. It holds
// nothing; only the members that the app calls are here.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
