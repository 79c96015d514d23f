// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: the answer to consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
