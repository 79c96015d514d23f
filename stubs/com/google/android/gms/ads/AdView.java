// A stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), because there is no ad
// network here: a banner view that keeps its size and unit id and loads nothing, so it shows
// nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * This stub lets the value be set again; the SDK throws IllegalStateException on a second
     * call.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** There is no ad network: nothing is requested and nothing is shown. */
    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}
