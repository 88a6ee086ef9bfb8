// Stand-in for the Google Mobile Ads SDK's banner view, which no registry here serves. It is an
// empty view that shows and loads no ad; only the members that the app calls are here.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
