// A stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), because there is no ad
// network here: the status MobileAds.initialize reports (no adapters).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
