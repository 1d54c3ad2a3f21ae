/*
 * Connects an activity to the Play Billing library to sell subscriptions, keep stored premium
 * flags in step with what the user owns, report purchases to the app's server and fetch
 * subscription prices. The constructor builds one BillingClient. Its listener takes new purchases,
 * acknowledges them and passes them to bought, which posts each one to one of two upgrade
 * endpoints. checkInApp and purchase each open a connection and continue only inside its setup
 * callback, so every query after that runs asynchronously. The subscription set is the SOLO ID and
 * the three TEAM IDs. Purchases outside it go to the server as one-time purchases.
 */
package com.veldenix.app.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppHelper {

    /**
     * Product IDs. SOLO and the three TEAM IDs count as subscriptions throughout this class.
     * PREMIUM is only matched against owned purchases and is reported as a one-time purchase.
     */
    public String ITEM_SKU_SOLO = "abo_solo";
    public String ITEM_SKU_PREMIUM = "veldenix_premium";

    public String ITEM_SKU_TEAM2 = "abo_team_2";
    public String ITEM_SKU_TEAM5 = "abo_team_5";
    public String ITEM_SKU_TEAM15 = "abo_team_15";

    private BillingClient billingClient;
    Activity activity;

    /**
     * Set by checkInApp and purchase. Each call replaces the callback stored before it.
     */
    PriceCallback priceCallback;
    PurchaseCallback pcallback;

    public InAppHelper(Activity activity) {
        this.activity = activity;

        // Runs for purchases reported by the billing client, such as those that follow
        // launchBillingFlow. Items not in PURCHASED state, pending ones for example, are skipped.
        // Each completed item is acknowledged if it is not yet acknowledged, sent to the server
        // and passed to pcallback.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Purchase p = list.get(i);
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    if (!p.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(p.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {

                        });
                    }

                    // Only the purchase's first product ID is compared. For example, "abo_team_5"
                    // matches and goes to the subscription endpoint, while "veldenix_premium" does
                    // not.
                    boolean sub = false;
                    String[] mSkus = new String[]{ITEM_SKU_SOLO, ITEM_SKU_TEAM2, ITEM_SKU_TEAM5, ITEM_SKU_TEAM15};
                    for (String sku : mSkus) {
                        if (p.getProducts().get(0).equals(sku)) {
                            sub = true;
                        }
                    }
                    bought(sub, p.getPurchaseToken(), p.getOrderId(), p.getProducts().get(0), p.getSignature());
                    if (pcallback != null) pcallback.purchased(p);
                }
            }
        };

        // The client needs enablePendingPurchases to accept pending transactions. These reach the
        // listener but are skipped until their state becomes PURCHASED.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    public interface PurchaseCallback {
        void purchased(Purchase purchase);
    }

    public interface Callback {
        void purchased(String token);
    }

    /**
     * Posts a purchase to the server and does not handle the reply. A subscription sends its
     * token, order ID and product to Functions.getAPIUrl_Upgrade2(). Any other purchase goes to
     * Functions.getAPIUrl_Upgrade() with its token, its signature as PaymentConfirmationID, the
     * stored username as PayerID and fixed type fields.
     */
    public void bought(boolean sub, String p_token, String orderId, String sku, String signature) {
        Map<String, String> params = new HashMap<>();

        if (sub) {
            params.put("PurchaseToken", p_token);
            params.put("OrderID", orderId);
            params.put("Package", sku);
            RequestTask.JSON(activity, Functions.getAPIUrl_Upgrade2(), params, null);
        } else {
            params.put("PaymentType", "Google-Play");
            params.put("UserAgent", "Android");
            params.put("PayerID", Functions.getUsername(activity));
            params.put("Token", p_token);
            params.put("ID", "0");

            params.put("PaymentConfirmationID", signature);
            params.put("Package", sku);
            RequestTask.JSON(activity, Functions.getAPIUrl_Upgrade(), params, null);
        }
    }

    /**
     * Compares owned purchases of one type with the local flags and reports them to the server.
     * product is "sub" or the INAPP type constant, and the query asks for subscriptions unless
     * product is that constant.
     */
    private void call(final String product) {

        PurchasesResponseListener purchasesResponseListener2 = (billingResult, list) -> {
            // These end up holding the last PURCHASED item in the list, because each loop pass
            // overwrites them, so only that item reaches bought.
            String purchaseToken = "";
            String orderID = "";
            String Sku = "";
            String receipt = "";
            boolean isPro = false;
            for (Purchase p : list) {
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (!p.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(p.getPurchaseToken())
                                    .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {

                    });

                }


                purchaseToken = p.getPurchaseToken();
                orderID = p.getOrderId();
                Sku = p.getProducts().get(0);
                receipt = p.getSignature();

                // The premium product sets only the premium-user flag. The package and
                // subscription flags stay as they are.
                if (Sku.equals(ITEM_SKU_PREMIUM)) {
                    Functions.setPremiumUser(this.activity.getApplicationContext(), true);
                }

                // An active subscription sets the premium, package and subscription flags and
                // marks isPro.
                String mSkus[] = new String[]{ITEM_SKU_SOLO, ITEM_SKU_TEAM2, ITEM_SKU_TEAM5, ITEM_SKU_TEAM15};
                for (String sku : mSkus) {
                    if (Sku.equals(sku)) {
                        Functions.setPremiumUser(this.activity.getApplicationContext(), true);
                        Functions.setPremiumPackage(this.activity.getApplicationContext(), sku);
                        Functions.setProSubscription(this.activity.getApplicationContext(), true);
                        isPro = true;
                    }

                }


            }
            // If no active subscription is owned but the stored flag says there was one, the flags
            // fall back to non-premium with package "basic". A lapsed subscription is therefore
            // cleared on the next check.
            if (product.equals("sub")) {
                if (!isPro && Functions.hasProSubscription(this.activity.getApplicationContext())) {
                    Functions.setPremiumUser(this.activity.getApplicationContext(), false);
                    Functions.setPremiumPackage(this.activity.getApplicationContext(), "basic");
                    Functions.setProSubscription(this.activity.getApplicationContext(), false);
                }
                if (isPro) {
                    bought(true, purchaseToken, orderID, Sku, receipt);
                }
            } else if (product.equals("inapp")) {
                // For one-time products, the last purchased item is reported only if the loop
                // found one. Otherwise purchaseToken keeps its initial value.
                if (!purchaseToken.isEmpty()) {

                    bought(false, purchaseToken, orderID, Sku, receipt);
                }

            }
        };


        // The listener runs asynchronously, so call returns before any flag is updated.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(product != BillingClient.ProductType.INAPP ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                        .build(),
                purchasesResponseListener2
        );

    }

    public interface PriceCallback {
        void itemPrice(String sku, String price);
    }

    /**
     * Connects the client. Only after setup reports OK does it check subscriptions and one-time
     * purchases, and then, if a price callback was given, request details for the four
     * subscription products. A failed setup does nothing.
     */
    public void checkInApp(PriceCallback priceCallback) {
        this.priceCallback = priceCallback;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    call("sub");
                    call(BillingClient.ProductType.INAPP);
                    if (InAppHelper.this.priceCallback != null) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder =
                                    QueryProductDetailsParams.newBuilder();
                            List<QueryProductDetailsParams.Product> productList = List.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(ITEM_SKU_SOLO)
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build(),
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(ITEM_SKU_TEAM5)
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build(),

                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(ITEM_SKU_TEAM2)
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build(),

                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(ITEM_SKU_TEAM15)
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build()
                            );
                            queryProductDetailsParamsBuilder.setProductList(productList);


                            billingClient.queryProductDetailsAsync(
                                    queryProductDetailsParamsBuilder.build(),
                                    (billingResult1, productDetailsList) -> {


                                        // Each returned product reports the formatted price of its
                                        // first offer's first pricing phase. Products the store
                                        // does not return are not reported.
                                        for (int i = 0; i < productDetailsList.size(); i++) {
                                            ProductDetails p = productDetailsList.get(i);
                                            if (InAppHelper.this.priceCallback != null) {
                                                InAppHelper.this.priceCallback.itemPrice(p.getProductId(), p.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                                            }
                                        }

                                    }
                            );
                        }
                    }
                }
            }

        });
    }

    /**
     * Starts buying one subscription through a chain of callbacks: connect, fetch product details
     * for item as a subscription, query owned subscriptions, then launch the billing flow. If the
     * store returns no details for item, nothing further happens. The outcome arrives in the
     * constructor's purchases listener, which calls pcallback.
     */
    public void purchase(String item, PurchaseCallback pcallback) {
        this.pcallback = pcallback;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder =
                            QueryProductDetailsParams.newBuilder();
                    List<QueryProductDetailsParams.Product> productList = List.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(item)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                    );
                    queryProductDetailsParamsBuilder.setProductList(productList);
                    billingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build(),
                            (billingResult1, productDetailsList) -> {
                                if (productDetailsList != null && productDetailsList.size() > 0) {
                                    billingClient.queryPurchasesAsync(
                                            QueryPurchasesParams.newBuilder()
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build(),
                                            (billingResult2, list) -> {
                                                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                                // switching from another active subscription replaces it
                                                if (list.size() > 0) {
                                                    // Only the first owned subscription is checked.
                                                    // Buying the same product again adds no update
                                                    // parameters, while a different product is replaced
                                                    // at once with time proration.
                                                    if (!list.get(0).getProducts().get(0).equals(item)) {
                                                        builder.setSubscriptionUpdateParams(
                                                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                                        .setOldPurchaseToken(list.get(0).getPurchaseToken())
                                                                        .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                                                                        .build()
                                                        );
                                                    }
                                                }

                                                builder.setProductDetailsParamsList(List.of(
                                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                .setProductDetails(productDetailsList.get(0))
                                                                .setOfferToken("")
                                                                .build()
                                                ));
                                                BillingFlowParams flowParams = builder.build();
                                                // Shows the store's purchase screen over the
                                                // activity. The purchase itself is reported later
                                                // through the listener.
                                                BillingResult billingResult3 = billingClient.launchBillingFlow(activity, flowParams);
                                                int responseCode3 = billingResult3.getResponseCode();
                                            });
                                }
                            });
                }
            }
        });
    }
}
