// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: one entry of the purchase history.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {

    final String productType;

    PurchaseHistoryRecord(Purchase purchase) {
        this.productType = purchase.getProductType();
    }
}
