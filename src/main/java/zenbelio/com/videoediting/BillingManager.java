/*
 * Wraps the Play Billing client for one one-time in-app product that marks the app as purchased. A
 * single eager instance builds the client. setupBilling connects it and, on success, either
 * restores ownership from current purchases and purchase history or loads the product details.
 * purchaseItem launches the purchase flow with those details, and the client's listener passes
 * each returned purchase to handlePurchase for consumption. Outcomes go out through EventBus
 * events, the app's purchased flag and analytics events. The public fields are written from
 * asynchronous callbacks.
 */
package zenbelio.com.videoediting;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.common.internal.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import zenbelio.com.videoediting.events.PurchaseReady;
import zenbelio.com.videoediting.events.PurchasedAppEvent;
import zenbelio.com.videoediting.events.UserHasProEvent;

import org.greenrobot.eventbus.EventBus;

public class BillingManager {

    /**
     * Product id used to query details; buying uses the details returned for it.
     */
    public static final String SKU_REMOVE_ADS = "photo_video_remove_ads";
    /**
     * Prefix for every analytics event logged here, e.g. "billing_" + "setup_ok" gives
     * "billing_setup_ok".
     */
    public static final String ANALYTICS_BILLING = "billing_";
    /**
     * Set from the first entry of the product query; stays null until that query returns a
     * non-empty list, and purchaseItem(Activity) passes it on as is.
     */
    public ProductDetails productDetails;
    /**
     * True after a successful connection and false after a service disconnect.
     */
    public boolean billingSetup;
    /**
     * Written by the purchase listener: true on OK with a non-null list, false on cancel or any
     * other error.
     */
    public boolean billingReady;
    private BillingClient billingClient;

    /**
     * Built at class initialization, so the constructor's call to VideoEditingApp.getInstance()
     * needs the application instance to exist before this class is first used.
     */
    private static final BillingManager ourInstance = new BillingManager();

    public static BillingManager getInstance() {
        return ourInstance;
    }

    private BillingManager() {
        createBillingClient();
    }

    /**
     * Queries owned INAPP purchases. Only purchases in the PURCHASED state count, so pending ones
     * neither set the flag nor post UserHasProEvent.
     */
    private void checkForPurchases() {

        // One-element array because the lambda cannot assign a captured local variable.
        final boolean[] purchaseSuccessful = {false};
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, list) -> {
            //check for inapp
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchaseSuccessful[0] = true;
                }
            }
            if (purchaseSuccessful[0]) {
                FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "check_pur_true", new Bundle());
                VideoEditingApp.getInstance().setPurchased(true);

                EventBus.getDefault().post(new UserHasProEvent());
            } else {
                FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "check_pur_false", new Bundle());
            }
        });

    }

    /**
     * The listener given here receives the results of every billing flow started by purchaseItem,
     * and it is the path that reaches handlePurchase.
     */
    private void createBillingClient() {

        billingClient = BillingClient.newBuilder(VideoEditingApp.getInstance().getApplicationContext())
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK
                            && list != null
                    ) {
                        // Any OK result with a list marks billing ready before each purchase is
                        // consumed.
                        billingReady = true;
                        FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "create_ok", new Bundle());
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                        FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "create_cancel", new Bundle());
                        billingReady = false;
                    } else {
                        FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "create_error", new Bundle());
                        billingReady = false;
                    }
                }).enablePendingPurchases()
                .build();
    }

    /**
     * Queries details for the single SKU. The first entry is stored in productDetails, and
     * PurchaseReady(true) is posted to EventBus subscribers.
     */
    private void getProducts() {

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(SKU_REMOVE_ADS)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // process returned productDetailsList
                    if (productDetailsList != null && !productDetailsList.isEmpty()) {
                        productDetails = productDetailsList.get(0);
                        if (productDetails != null) {
                            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "products_ok", new Bundle());
                            EventBus.getDefault().post(new PurchaseReady(true));
                        } else {
                            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "products_null", new Bundle());
                        }
                    } else {
                        FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "products_empty", new Bundle());
                    }
                }
        );


    }

    /**
     * Any INAPP history record counts as ownership, whatever the response code. This runs
     * alongside checkForPurchases, so UserHasProEvent can be posted twice.
     */
    private void getPurchaseHistory() {

        billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                if (list != null && !list.isEmpty()) {
                    VideoEditingApp.getInstance().setPurchased(true);
                    EventBus.getDefault().post(new UserHasProEvent());
                    FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "history_ok", new Bundle());
                } else {
                    FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "history_bad", new Bundle());
                }
            }
        });

    }

    /**
     * Expects the details loaded by getProducts.
     */
    private void purchaseItem(ProductDetails skuDetails, Activity activity) {

        FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "purchase_item", new Bundle());
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(skuDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // The returned BillingResult is ignored; the outcome reaches the listener set in
        // createBillingClient.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Consumes the purchase by its token. Only an OK consume response posts PurchasedAppEvent,
     * shows the thank-you toast and sets the purchased flag; any other response just logs.
     */
    void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "purchase_ok", new Bundle());
                    EventBus.getDefault().post(new PurchasedAppEvent());
                    Toast.makeText(VideoEditingApp.getInstance().getApplicationContext(), VideoEditingApp.getInstance().getApplicationContext().getResources().getString(R.string.thank_you_purchase), Toast.LENGTH_LONG).show();
                    VideoEditingApp.getInstance().setPurchased(true);
                } else {
                    FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "purchase_error", new Bundle());
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);

    }

    /**
     * Uses the cached productDetails, so it must follow a setupBilling(false) whose product query
     * has completed.
     */
    public void purchaseItem(Activity activity) {
        purchaseItem(productDetails, activity);
    }

    /**
     * Each successful connection does only one job: with true it restores ownership, with false it
     * loads product details. A caller that needs both calls this twice.
     */
    public void setupBilling(boolean checkForPurchase) {
        // With no client, one is built and the method returns without connecting; a further call
        // is needed to connect.
        if (billingClient == null) {
            createBillingClient();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "setup_ok", new Bundle());
                    billingSetup = true;
                    if (checkForPurchase) {
                        checkForPurchases();
                        getPurchaseHistory();
                    } else {
                        getProducts();
                    }
                } else {
                    FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "setup_error", new Bundle());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().getApplicationContext()).logEvent(ANALYTICS_BILLING + "service_disconnected", new Bundle());
                billingSetup = false;
            }
        });
    }


}
