// A stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), because there is no ad
// network here: InterstitialAd.load reports onAdFailedToLoad (a network error, posted on the
// main thread as the SDK's callbacks are), so no interstitial is ever made.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        // The context, adUnitId and adRequest are ignored here, while the real load sends a
        // request for that ad unit.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(
                new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "No ad network here", "com.google.android.gms.ads")));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract void show(Activity activity);
}
