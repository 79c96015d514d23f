// A stand-in for Google Play Billing (com.android.billingclient.api), because there is no Play
// store here: it answers unpaid. The connection sets up, nothing is owned, the purchase
// history is empty, no product is offered, and a purchase flow ends USER_CANCELED. Only a test's
// own call to addProduct / addPurchase puts a product on offer or a purchase in the store; then a
// purchase flow on an offered product delivers a new Purchase (OK) to the PurchasesUpdatedListener,
// as the store would. Every answer is given synchronously, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    // The store: what a test registered, and what was bought through it since.
    private static final List<ProductDetails> offered = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    private static int purchaseCount = 0;

    /** Test hook: puts a product on offer. */
    public static synchronized void addProduct(ProductDetails productDetails) {
        offered.add(productDetails);
    }

    /** Test hook: the user owns this purchase (it is also in the purchase history). */
    public static synchronized void addPurchase(Purchase purchase) {
        owned.add(purchase);
        history.add(new PurchaseHistoryRecord(purchase));
    }

    /** Test hook: empties the store again. */
    public static synchronized void reset() {
        offered.clear();
        owned.clear();
        history.clear();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // This stub never calls onBillingServiceDisconnected, unlike the library, which calls it
        // when the connection to the store drops.
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getProductType().equals(params.productType)) {
                    result.add(purchase);
                }
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), result);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (PurchaseHistoryRecord record : history) {
                if (record.productType.equals(params.productType)) {
                    result.add(record);
                }
            }
        }
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), result);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = findOffered(product.productId, product.productType);
                if (details != null) {
                    result.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), result);
    }

    /**
     * The flow opens (OK is returned). On a product on offer it ends in a new purchase, delivered
     * to the PurchasesUpdatedListener; otherwise the user backs out: USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and only the first ProductDetailsParams counts; unlike the
        // library, the listener hears the outcome before this method returns OK.
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            ProductDetails wanted = params.productDetailsParamsList.isEmpty()
                    ? null : params.productDetailsParamsList.get(0).productDetails;
            if (wanted != null && findOffered(wanted.getProductId(), wanted.getProductType()) != null) {
                purchaseCount++;
                purchase = new Purchase(wanted.getProductId(), wanted.getProductType(),
                        "purchase-token-" + purchaseCount);
                owned.add(purchase);
                history.add(new PurchaseHistoryRecord(purchase));
            }
        }
        if (purchase != null) {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(purchase));
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** An owned purchase is consumed (no longer owned; it stays in the history): OK. Else ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = false;
        synchronized (BillingClient.class) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    owned.remove(i);
                    consumed = true;
                    break;
                }
            }
        }
        listener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.purchaseToken);
    }

    private static ProductDetails findOffered(String productId, String productType) {
        for (ProductDetails details : offered) {
            if (details.getProductId().equals(productId) && details.getProductType().equals(productType)) {
                return details;
            }
        }
        return null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The library's build throws IllegalArgumentException when no listener was set; this stub
         * builds anyway, and a missing listener fails only later, with a NullPointerException in
         * launchBillingFlow.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
