/*
 * Works with Google Play Billing: it holds a BillingClient connection, queries subscription and
 * SMS coin products, launches purchase flows and handles their results. Every purchase result
 * arrives in onPurchasesUpdated, which routes by product ID. Subscriptions are cached and
 * acknowledged, while SMS coin purchases are consumed and then credited through Firestore on a
 * background thread. The newest known subscription is kept in currentSubscription, filled from
 * store queries or from NataPurchaseCache when empty. The Activity and coin listener from the
 * latest purchase call are kept in fields so the later callbacks can reach them, and the listener
 * is cleared after one notification.
 */
package com.dordarel.nata.license;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.api.client.util.Lists;
import com.google.common.collect.ImmutableList;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.smscoins.NataFirestoreSmsCoins;
import com.dordarel.nata.smscoins.NataInAppSmsCoin;
import com.dordarel.nata.smscoins.NataProductSmsCoinsDetails;
import com.dordarel.nata.smscoins.NataSmsCoinsEnum;

import java.util.Collections;
import java.util.List;

public class NataInAppBillingV6 extends NataInAppBilling implements PurchasesUpdatedListener {

    private static final String TAG = "NataInAppBillingV6";
    /**
     * Compile-time switch: while true, subscriptions that are found or bought are written to
     * NataPurchaseCache, and read back from it when currentSubscription is empty.
     */
    private static final boolean USE_CACHE = true;

    private final BillingClient billingClient;
    /**
     * Set only by the connection listener: true after setup returns OK, false on disconnect.
     * executeServiceRequest reads it to decide whether to reconnect first.
     */
    private boolean isServiceConnected;

    /**
     * Newest subscription known to this object; null until a store query, the cache or
     * updateSubscription fills it.
     */
    private NataPurchaseDetails currentSubscription;

    @SuppressLint("StaticFieldLeak")
    private Context context = null;
    /**
     * Listener from the latest purchaseSmsCoins call; notifySmsCoinsPurchaseFinishListener calls
     * it at most once and then clears it.
     */
    private SmsCoinsPurchaseFinishListener smsCoinsPurchaseFinishListener;

    NataInAppBillingV6(Context context) {
        super(context);

        // Registering this object as the listener sends every purchase result, from any flow, to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Right after construction the service is connected and the owned subscription is queried,
        // so currentSubscription and the cache are refreshed early. A null result leaves both
        // unchanged.
        startServiceConnection(() -> getSubscription(purchaseDetails -> {
            if (purchaseDetails == null) {
                Log.i(TAG, "NO Subscription");
                return;
            }

            updateSubscription(purchaseDetails);
        }));
    }

    @Override
    public void onDestroy(Context context) {
    }

    @FunctionalInterface
    public interface PurchaseDetailsListener {
        void onPurchaseDetailsReceived(NataPurchaseDetails purchaseDetails);
    }

    /**
     * The runnable runs only when setup finishes with OK. Any other response code leaves
     * isServiceConnected false and drops the runnable, so the caller's listener is never called.
     */
    private void startServiceConnection(Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
                Log.i(TAG, "Billing Service is Disconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                Log.i(TAG, "onBillingSetupFinished: responseCode: " + responseCode);

                if (responseCode == BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }
        });
    }

    /**
     * Runs the request at once when connected; otherwise it waits for a new connection to succeed
     * and then runs it.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    @Override
    public void getSubscriptionsList(SubscriptionsListListener listener) {
        // An empty coupon means product IDs are parsed with no suffix removed.
        getSubscriptionsCouponsList(listener, "");
    }

    @Override
    public void getSubscriptionsCouponsList(SubscriptionsListListener listener, final String couponValue) {
        // Starts paging at name counter 4 with an empty previous list; querySubscriptions counts
        // upward from there.
        querySubscriptions(listener, 4, Collections.emptyList(), couponValue);
    }

    /**
     * Pages through the catalogue recursively. Each round asks for the names NataSubscriptions
     * builds for nameCounter, and while the store returns products it tries nameCounter + 1,
     * passing on the list just received. When a round returns nothing, the previous round's list
     * is delivered, so the listener gets only the last non-empty batch, not a merged list. For
     * example, if counters 4 and 5 return products and 6 returns none, the listener receives the
     * products from 5. If the first round is empty, the listener is never called.
     */
    private void querySubscriptions(SubscriptionsListListener listener, int nameCounter,
                                    List<NataProductSubscriptionDetails> prevList, final String couponValue) {
        executeServiceRequest(() -> {
            final QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(NataSubscriptions.getExistSubscriptionNamesList(nameCounter, couponValue))
                            .build();

            // Product detail queries need the PRODUCT_DETAILS feature; without it the request
            // stops after logging and the listener is not called.
            BillingResult billingResult =
                    billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult2, productDetailsList) -> {
                    final List<NataProductSubscriptionDetails> dataList = Lists.newArrayList();

                    int responseCode = billingResult2.getResponseCode();
                    Log.i(TAG, "querySkuDetailsAsync: responseCode: " + responseCode);
                    if (responseCode == BillingResponseCode.OK) {
                        Log.i(TAG, "Billing Received " + productDetailsList.size() + " Products");
                        for (ProductDetails data : productDetailsList) {
                            Log.i(TAG, "ProductId: " + data.getProductId());
                            // The coupon is passed on so each item can remove it from its product
                            // ID when working out its subscription type.
                            dataList.add(new NataProductSubscriptionDetails(data, couponValue));
                        }
                    }

                    Log.i(TAG, "Billing Received " + dataList.size() + " Subscriptions");

                    // If there are more sku details to be fetched, query for them, else update the list
                    if (!dataList.isEmpty()) {
                        querySubscriptions(listener, nameCounter + 1, dataList, couponValue);
                    } else if (!prevList.isEmpty()) {
                        listener.onSubscriptionsListReceived(prevList);
                    }
                });
            } else {
                Log.e(TAG, "Billing V6 and up NOT Supported.");
            }
        });
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    private boolean isSubscriptionsSupported() {
        // isFeatureSupported answers synchronously, so it can gate getSubscription before any
        // asynchronous query starts.
        BillingResult billingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "isSubscriptionsSupported - responseCode: " + responseCode);
        if (responseCode != BillingResponseCode.OK) {
            Log.w(TAG, "isSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingResponseCode.OK;
    }

    /**
     * Sends its answer to the listener later: null when subscriptions are unsupported, when the
     * query fails or when nothing is owned; otherwise the owned purchase with the latest purchase
     * time.
     */
    private void getSubscription(PurchaseDetailsListener purchaseDetailsListener) {
        executeServiceRequest(() -> {
            if (!isSubscriptionsSupported()) {
                Log.i(TAG, "getSubscription: subscription are not supported");
                purchaseDetailsListener.onPurchaseDetailsReceived(null);
                return;
            }

            final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();

            billingClient.queryPurchasesAsync(queryPurchasesParams,
                    (billingResult, purchases) -> {
                        Log.d(TAG, "getSubscription: billingResult: " + billingResult + ", purchases: " + purchases);

                        int responseCode = billingResult.getResponseCode();
                        // If there was an error getting purchases, notify that there was no subscription.
                        if (responseCode != BillingResponseCode.OK) {
                            Log.i(TAG, "getSubscription: failed to get subscription: responseCode = " + responseCode);
                            purchaseDetailsListener.onPurchaseDetailsReceived(null);
                            return;
                        }

                        if (purchases.isEmpty()) {
                            // If purchases are empty, then the user does not have a subscription.
                            Log.i(TAG, "getSubscription: purchases are Empty.");
                            purchaseDetailsListener.onPurchaseDetailsReceived(null);
                            return;
                        }

                        // Reset first so the loop picks the newest among these purchases only. If
                        // every purchase has an empty product list, the field stays null and the
                        // listener gets null.
                        currentSubscription = null;
                        for (Purchase purchase : purchases) {
                            List<String> purchaseSubscriptionsList = purchase.getProducts();
                            if (purchaseSubscriptionsList.isEmpty()) {
                                continue;
                            }

                            // Store the latest purchase
                            NataPurchaseDetails purchaseDetails = new NataPurchaseDetails(purchase, purchaseSubscriptionsList.get(0));

                            // Keeps only a strictly newer purchase, so on equal times the first
                            // one seen stays. For example, purchase times 1000 then 2000 end with
                            // the 2000 purchase kept.
                            if (currentSubscription == null ||
                                    purchaseDetails.getPurchaseTime() > currentSubscription.getPurchaseTime()) {
                                currentSubscription = purchaseDetails;
                            }
                        }

                        purchaseDetailsListener.onPurchaseDetailsReceived(currentSubscription);
                    });
        });
    }

    @Override
    public boolean isSubscriptionOnlyActive(Context context) {
        // Reads the field, falling back to the cache, before deciding anything.
        NataPurchaseDetails subscription = getCurrentSubscriptionInternal();
        if (subscription == null) {
            // With nothing known, a store query is started and false is returned now. Once the
            // query stores a subscription, a later call can answer from it.
            getSubscription(this::updateSubscription);

            return false;
        }

        return subscription.isActive();
    }

    /**
     * Null results are ignored, so a failed or empty query never clears a subscription that is
     * already known or cached.
     */
    private void updateSubscription(NataPurchaseDetails purchaseDetails) {
        if (purchaseDetails != null) {
            Log.i(TAG, "Subscription: " + purchaseDetails.getSubscriptionsType());

            currentSubscription = purchaseDetails;

            if (USE_CACHE) {
                purchaseCache.storeSubscription(currentSubscription);
            }
        }
    }

    /**
     * Loads lazily: the cache is read only while the field is null, and a non-null cached value
     * then stays in the field.
     */
    private NataPurchaseDetails getCurrentSubscriptionInternal() {
        if (currentSubscription == null && USE_CACHE) {
            currentSubscription = purchaseCache.fetchSubscription();
        }

        return currentSubscription;
    }

    @Override
    public NataPurchaseDetails getCurrentSubscription() {
        return getCurrentSubscriptionInternal();
    }

    @Override
    public void checkPurchasedCoins(Context context) {
        // Queries owned one-time products and consumes each one that has a product ID, which also
        // credits its coins and notifies any pending coin listener.
        final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams,
                (billingResult, purchases) -> {
                    Log.d(TAG, "checkPurchasedCoins: billingResult: " + billingResult + ", purchases: " + purchases);

                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingResponseCode.OK) {
                        Log.i(TAG, "checkPurchasedCoins: failed to get subscription: responseCode = " + responseCode);
                        return;
                    }

                    if (purchases.isEmpty()) {
                        Log.i(TAG, "checkPurchasedCoins: purchases are Empty.");
                        return;
                    }

                    // Consume any in-app purchases still pending
                    for (Purchase purchase : purchases) {
                        final List<String> purchaseSmsCoinsProductsList = purchase.getProducts();
                        if (!purchaseSmsCoinsProductsList.isEmpty()) {
                            consumePurchase(context, purchase, purchaseSmsCoinsProductsList.get(0));
                        }
                    }
                });
    }

    private void consumePurchase(Context context, Purchase purchase, final String productId) {
        // Parsed before consuming so the coin type is ready in the callback, both for crediting
        // and for the listener.
        final NataSmsCoinsEnum smsCoinsEnum = NataSmsCoinsEnum.parse(productId);

        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Consuming ends ownership so the same coin product can be bought again; coins are
        // credited only after a successful consume.
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "consumeAsync - responseCode: " + responseCode);

            // The listener receives the boolean returned by updatePurchasedSmsCoins, and is called
            // on that new thread rather than in the consume callback.
            if (responseCode == BillingResponseCode.OK) {
                // Credit the purchased coins in Firestore on a background thread.
                new Thread(() -> notifySmsCoinsPurchaseFinishListener(
                        NataFirestoreSmsCoins.getInstance().updatePurchasedSmsCoins(context, smsCoinsEnum), smsCoinsEnum)).start();
            } else {
                // A failed consume reports failure with no coin type.
                notifySmsCoinsPurchaseFinishListener(false, null);
            }
        });
    }

    @Override
    public void getSmsCoinsProductsList(SmsCoinsListListener listener) {
        executeServiceRequest(() -> {
            // The whole coin product list comes from NataInAppSmsCoin in one request; there is no
            // paging as there is for subscriptions.
            final List<QueryProductDetailsParams.Product> products = NataInAppSmsCoin.getExistSmsCoinsTypesNamesList();

            final QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                final List<NataProductSmsCoinsDetails> dataList = Lists.newArrayList();

                int responseCode = billingResult.getResponseCode();
                Log.i(TAG, "querySkuDetailsAsync: responseCode: " + responseCode);
                if (responseCode == BillingResponseCode.OK) {
                    Log.i(TAG, "Billing Received " + productDetailsList.size() + " Products");
                    for (ProductDetails data : productDetailsList) {
                        Log.i(TAG, "ProductId: " + data.getProductId());
                        // Coin products carry no coupon, so an empty string is passed.
                        dataList.add(new NataProductSmsCoinsDetails(data, ""));
                    }
                }

                Log.i(TAG, "Billing Received " + dataList.size() + " SmsCoins");

                // Empty or failed results never reach the listener.
                if (!dataList.isEmpty()) {
                    listener.onSmsCoinsListReceived(dataList);
                }
            });
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "onPurchasesUpdated - responseCode: " + responseCode);

        // OK with a null list does not match USER_CANCELED, so it goes to the last else branch and
        // is reported as a failure.
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                List<String> purchaseProductList = purchase.getProducts();
                if (purchaseProductList.isEmpty()) {
                    Log.w(TAG, "onPurchasesUpdated - products is Empty !!!");
                    continue;
                }

                // Only the first product ID of each purchase decides how that purchase is handled.
                final String productId = purchaseProductList.get(0);
                // Subscription parsing is tried before coin parsing, so an ID that both recognise
                // is treated as a subscription.
                if (NataSubscriptionsEnum.parse(productId) != NataSubscriptionsEnum.SUBSCRIPTION_NONE) {
                    handlePurchaseSubscription(purchase, productId);

                    // Need to acknowledge the purchase so we can maintain it.
                    acknowledgePurchase(purchase);

                } else if (NataSmsCoinsEnum.parse(productId) != NataSmsCoinsEnum.SMS_COINS_NONE) {
                    // Consumed on a new thread using the Activity saved by purchase();
                    // consumePurchase then notifies the coin listener.
                    new Thread(() -> consumePurchase(context, purchase, productId)).start();

                } else {
                    Log.e(TAG, "onPurchasesUpdated() - Failed to determine Purchase - skipping");

                    // Each failure path reports false with no coin type. When no coin purchase is
                    // pending, the listener field is null and nothing is called.
                    notifySmsCoinsPurchaseFinishListener(false, null);
                }
            }
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");

            notifySmsCoinsPurchaseFinishListener(false, null);
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);

            notifySmsCoinsPurchaseFinishListener(false, null);
        }
    }

    /**
     * Treats a purchase as new only when it is active and newer than currentSubscription. It is
     * then written to the cache, and if a purchase flow saved an Activity, the app is restarted
     * from it.
     */
    private void handlePurchaseSubscription(Purchase purchase, final String productId) {
        String developerPayload = purchase.getDeveloperPayload();

        NataPurchaseDetails purchaseDetails = new NataPurchaseDetails(purchase, productId);

        if (purchaseDetails.isActive() &&
                (currentSubscription == null ||
                        purchaseDetails.getPurchaseTime() > currentSubscription.getPurchaseTime())) {
            Log.i(TAG, "handlePurchaseSubscription() - Purchased: " + purchaseDetails);

            if (USE_CACHE) {
                purchaseCache.storeSubscription(purchaseDetails);
            }

            if (context != null) {
                NataGeneralUtil.restart(context);
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Purchases that are not yet PURCHASED, such as pending ones, are skipped and not
        // acknowledged.
        if (purchase.getPurchaseState() != PurchaseState.PURCHASED) {
            Log.w(TAG, "acknowledgePurchase() - Not PURCHASED !!! Skip ...");
            return;
        }

        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        if (purchase.isAcknowledged()) {
            Log.i(TAG, "acknowledgePurchase() - Already Acknowledged, Skip ...");
            return;
        }

        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // The result is only logged; a failed acknowledge is not retried here.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->
                Log.i(TAG, "acknowledgePurchase() - billingResult ResponseCode: " + billingResult.getResponseCode()));
    }

    @Override
    public void purchaseSubscription(Activity context, NataProductSubscriptionDetails nataProductSubscriptionDetails, boolean replaceOldSku) {
        Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + replaceOldSku);

        // Both product kinds go through purchase(); replaceOldSku is only written to the log.
        purchase(context, nataProductSubscriptionDetails.getProductDetails());
    }

    @Override
    public void purchaseSmsCoins(Activity context, NataProductSmsCoinsDetails nataProductSmsCoinsDetails,
                                 SmsCoinsPurchaseFinishListener smsCoinsPurchaseFinishListener) {
        Log.d(TAG, "Launching in-app purchase flow.");

        // Stored before the flow starts so the later callbacks can find it; a new call replaces a
        // listener that has not yet fired.
        this.smsCoinsPurchaseFinishListener = smsCoinsPurchaseFinishListener;

        purchase(context, nataProductSmsCoinsDetails.getProductDetails());
    }

    private void notifySmsCoinsPurchaseFinishListener(boolean success, NataSmsCoinsEnum smsCoinsEnum) {
        if (smsCoinsPurchaseFinishListener != null) {
            smsCoinsPurchaseFinishListener.onPurchaseFinish(success, smsCoinsEnum);
            // Cleared after the call so each purchase reports at most once.
            smsCoinsPurchaseFinishListener = null;
        }
    }

    /**
     * Builds a one-product billing flow from the product's first subscription offer. It returns
     * without launching when the product has no subscription offers, so only products with at
     * least one offer reach launchBillingFlow.
     */
    private void purchase(Activity context, ProductDetails productDetails) {
        final List<ProductDetails.SubscriptionOfferDetails> offerDetailsList =
                productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList == null || offerDetailsList.isEmpty()) {
            Log.e(TAG, "offerDetailsList is Null or Empty.");
            return;
        }

        // Use the token of the first offer.
        final String tokenTag = offerDetailsList.get(0).getOfferToken();

        ImmutableList<BillingFlowParams.ProductDetailsParams> productTokenParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                .setOfferToken(tokenTag)
                                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productTokenParamsList)
                .build();

        // Saved before launching so onPurchasesUpdated and handlePurchaseSubscription can use this
        // Activity later.
        this.context = context;

        // launchBillingFlow only reports whether the flow started; the purchase result arrives
        // later in onPurchasesUpdated.
        final int responseCode = billingClient.launchBillingFlow(context, billingFlowParams).getResponseCode();
        Log.i(TAG, "launchBillingFlow: responseCode: " + responseCode);
        if (responseCode != BillingResponseCode.OK) {
            Log.w(TAG, "responseCode: " + responseCode);
        }
    }
}
