// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: the parameters of queryPurchaseHistoryAsync.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {

    final String productType;

    private QueryPurchaseHistoryParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams(productType);
        }
    }
}
