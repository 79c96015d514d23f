// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: a product on offer. Only a test makes one (and registers it with
// BillingClient.addProduct).
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final String productType;

    /** An in-app product. */
    public ProductDetails(String productId) {
        this(productId, BillingClient.ProductType.INAPP);
    }

    public ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }
}
