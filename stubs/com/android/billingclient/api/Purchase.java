// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: a purchase, made by a purchase flow or by a test (registered with
// BillingClient.addPurchase).
package com.android.billingclient.api;

public final class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String productType;
    private final String purchaseToken;

    /** A completed in-app purchase. */
    public Purchase(String productId, String purchaseToken) {
        this(productId, BillingClient.ProductType.INAPP, purchaseToken);
    }

    public Purchase(String productId, String productType, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED in this stub; the library reads the state from the purchase data and can
     * also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    String getProductType() {
        return productType;
    }
}
