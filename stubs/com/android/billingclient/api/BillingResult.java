// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: the outcome of a call, a BillingClient.BillingResponseCode.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
