// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: the end of a purchase flow (purchases is null unless OK).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
