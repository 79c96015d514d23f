// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: the connection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
