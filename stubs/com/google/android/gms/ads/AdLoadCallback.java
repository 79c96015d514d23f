// A stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), because there is no ad
// network here: the base of the load callbacks.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
