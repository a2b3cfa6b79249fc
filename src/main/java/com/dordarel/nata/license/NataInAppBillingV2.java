/*
 * Wraps the Play Billing client to list, buy and track subscriptions and SMS coin products. Each
 * billing request goes through executeServiceRequest, which runs it at once when connected and
 * otherwise only after a successful connection. Finished purchase flows come back to
 * onPurchasesUpdated. It sends subscriptions to the purchase cache and to acknowledgement, and
 * sends coin purchases to consumption and crediting through NataFirestoreSmsCoins. The known
 * subscription lives in currentSubscription, which is filled lazily from purchaseCache or by a
 * background query. The coin listener set by purchaseSmsCoins and the context set by purchase are
 * shared state, used later by the asynchronous callbacks.
 */
package com.dordarel.nata.license;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.api.client.util.Lists;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.smscoins.NataFirestoreSmsCoins;
import com.dordarel.nata.smscoins.NataInAppSmsCoin;
import com.dordarel.nata.smscoins.NataSkuSmsCoinsDetails;
import com.dordarel.nata.smscoins.NataSmsCoinsEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings({"SpellCheckingInspection", "rawtypes", "deprecation", "unchecked"})
public class NataInAppBillingV2 extends NataInAppBilling implements PurchasesUpdatedListener {

    // Selects the synchronous queryPurchases call used by getSubscription and checkPurchasedCoins.
    private static final boolean USE_CACHE = true;
    private static final String TAG = "NataInAppBillingV2";
    private final BillingClient billingClient;
    // Set true only by an OK setup result and false on disconnect; executeServiceRequest reads it
    // to decide whether to connect first.
    private boolean isServiceConnected;
    // Newest known purchased subscription; null until loaded from purchaseCache or found by a
    // query.
    private NataPurchaseDetails currentSubscription;
    // Activity of the most recent purchase launch, null before any; coin consumption from
    // onPurchasesUpdated and the restart after a subscription purchase both use it.
    private Context context = null;
    // Listener for the pending coin purchase; notifySmsCoinsPurchaseFinishListener calls it at
    // most once and then clears it.
    private SmsCoinsPurchaseFinishListener smsCoinsPurchaseFinishListener;

    NataInAppBillingV2(Context context) {
        super(context);
        // Registering this as the listener routes every billing flow result to onPurchasesUpdated;
        // with pending purchases enabled, purchases can arrive in PENDING state, which the
        // handlers skip.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    // Runs executeOnSuccess only when setup answers OK; on any other response code the runnable is
    // dropped and the connection flag is left unchanged.
    private void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                Log.i(TAG, "onBillingSetupFinished: responseCode: " + billingResponseCode);
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    NataInAppBillingV2.this.isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect before running
                // its request.
                NataInAppBillingV2.this.isServiceConnected = false;
                Log.i(TAG, "Billing Service is Disconnected");
            }
        });
    }

    // Every billing call in this class except checkPurchasedCoins is wrapped here, so it runs only
    // on a connected client; a failed connection means the request never runs.
    private void executeServiceRequest(Runnable runnable) {
        if (this.isServiceConnected) {
            runnable.run();
        } else {
            // Start a connection request - Will run the runnable if/when connection succeeds
            startServiceConnection(runnable);
        }
    }

    @Override
    public void getSubscriptionsList(final SubscriptionsListListener subscriptionsListListener) {
        getSubscriptionsCouponsList(subscriptionsListListener, "");
    }

    @Override
    public void getSubscriptionsCouponsList(final SubscriptionsListListener subscriptionsListListener, String couponCode) {
        // Subscription lookup starts at months index 4 with nothing gathered yet.
        querySubscriptions(subscriptionsListListener, 4, Collections.emptyList(), couponCode);
    }

    // Queries subscription details for the names NataSubscriptions gives for monthsIndex, then
    // recurses with the next index while results keep coming. Each step carries only the latest
    // non-empty batch. When an index yields nothing, the listener gets the batch from the step
    // before. Example: index 4 gives 2 details, index 5 gives 3, and index 6 gives none, so the
    // listener receives the 3 from index 5. If the first index yields nothing, the listener is not
    // called.
    private void querySubscriptions(final SubscriptionsListListener subscriptionsListListener, final int monthsIndex, final List<NataSkuSubscriptionDetails> subscriptionsDetailsListUntilNow, String couponCode) {
        executeServiceRequest(() -> {
            ArrayList<String> subscriptionNamesList = NataSubscriptions.getExistSubscriptionNamesList(monthsIndex, couponCode);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subscriptionNamesList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        List<NataSkuSubscriptionDetails> newSkuDetailsList = Lists.newArrayList();
                        int responseCode = billingResult.getResponseCode();
                        Log.i(TAG, "querySkuDetailsAsync: responseCode: " + responseCode);
                        // An error code or a null list counts as an empty result, which ends the
                        // recursion.
                        if ((responseCode == BillingClient.BillingResponseCode.OK) && (skuDetailsList != null)) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                newSkuDetailsList.add(new NataSkuSubscriptionDetails(skuDetails, couponCode));
                            }
                        }
                        if (newSkuDetailsList.size() > 0) { // Something found - check for more
                            querySubscriptions(subscriptionsListListener, monthsIndex + 1, newSkuDetailsList, couponCode);
                        } else if (subscriptionsDetailsListUntilNow.size() > 0) { // nothing found now, but has some - return what you have
                            subscriptionsListListener.onSubscriptionsListReceived(subscriptionsDetailsListUntilNow);
                        }
                    });
        });
    }

    // A non-OK answer for the SUBSCRIPTIONS feature is logged and treated as unsupported.
    private boolean isSubscriptionsSupported() {
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "isSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    @FunctionalInterface
    public interface PurchaseDetailsListener {
        void onPurchaseDetailsReceived(final NataPurchaseDetails purchaseDetails);
    }

    // Reports the PURCHASED subscription with the latest purchase time, or null when subscriptions
    // are unsupported, the query fails or no purchase is returned. Example: two purchased entries
    // at times 100 and 200 yield the one at 200.
    private void getSubscription(PurchaseDetailsListener purchaseDetailsListener) {
        executeServiceRequest(() -> {
            if (!isSubscriptionsSupported()) {
                Log.i(TAG, "subscription are not supported");
                purchaseDetailsListener.onPurchaseDetailsReceived(null);
                return;
            }
            Purchase.PurchasesResult purchasesResult = USE_CACHE ? billingClient.queryPurchases(BillingClient.SkuType.SUBS) : null;
            int responseCode = purchasesResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "failed to get subscription: responseCode = " + responseCode);
                purchaseDetailsListener.onPurchaseDetailsReceived(null);
                return;
            }
            List<Purchase> purchaseList = purchasesResult.getPurchasesList();
            if ((purchaseList == null) || (purchaseList.size() == 0)) {
                Log.i(TAG, "failed to get subscription: purchaseList is NULL or Empty.");
                purchaseDetailsListener.onPurchaseDetailsReceived(null);
                return;
            }

            // Reset before the scan, so the field ends null, and null is reported, when no entry
            // is in PURCHASED state.
            this.currentSubscription = null;
            for (Purchase purchase : purchaseList) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                NataPurchaseDetails currentPurchaseDetails = new NataPurchaseDetails(purchase);
                if ((currentSubscription == null) || (currentPurchaseDetails.getPurchaseTime() > currentSubscription.getPurchaseTime())) {
                    currentSubscription = currentPurchaseDetails;
                }
            }
            purchaseDetailsListener.onPurchaseDetailsReceived(currentSubscription);
        });

    }

    @Override
    public boolean isSubscriptionOnlyActive(Context context) {
        NataPurchaseDetails purchaseDetails = getCurrentSubscriptionInternal();
        if (purchaseDetails != null) {
            return purchaseDetails.isActive();
        }
        // Nothing known yet - query in the background and report inactive for now
        getSubscription(this::updateSubscription);
        return false;
    }

    // A null result is ignored, so a failed query never wipes the cached subscription.
    private void updateSubscription(NataPurchaseDetails purchaseDetails) {
        if (purchaseDetails != null) {
            Log.i(TAG, "Subscription: " + purchaseDetails.getSubscriptionsType());
            currentSubscription = purchaseDetails;
            purchaseCache.storeSubscription(purchaseDetails);
        }
    }

    // Loads from purchaseCache only while the field is null; an empty cache leaves it null, so
    // each call tries the cache again.
    private NataPurchaseDetails getCurrentSubscriptionInternal() {
        if (currentSubscription == null) {
            currentSubscription = purchaseCache.fetchSubscription();
        }
        return currentSubscription;
    }

    @Override
    public NataPurchaseDetails getCurrentSubscription() {
        return getCurrentSubscriptionInternal();
    }

    @Override
    public void purchaseSubscription(final Activity activity, final NataSkuSubscriptionDetails newSubscriptionSku, boolean oldSubscriptionUpgradeDowngradeOrResubscribe) {
        Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + oldSubscriptionUpgradeDowngradeOrResubscribe);
        purchase(activity, newSubscriptionSku.getJsonSkuDetails());
    }

    @Override
    public void checkPurchasedCoins(Context context) {
        final Purchase.PurchasesResult purchasesResult = USE_CACHE ? billingClient.queryPurchases(BillingClient.SkuType.INAPP) : null;
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        if (purchaseList == null) { return; }

        for (Purchase purchase : purchaseList) {
            consumePurchase(context, purchase);
        }
    }
    // Consumes a PURCHASED coin purchase, then credits the coins through NataFirestoreSmsCoins and
    // passes the outcome and coin type to the listener. A purchase in another state, or a failed
    // consume, reports false with no coin type.
    private void consumePurchase(Context context, Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // PENDING / UNSPECIFIED_STATE purchases are not consumed
            Log.w(TAG, "consumePurchase() - Not PURCHASED !!! Skip ...");
            notifySmsCoinsPurchaseFinishListener(false, null);
            return;
        }
        // Parsed before consuming so the callback knows which coin pack to credit.
        NataSmsCoinsEnum smsCoinsEnum = NataSmsCoinsEnum.parse(purchase.getSku());
        // Consume the purchase
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // When done, the purchase token and a response code are available in the ConsumeResponseListener.
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "consumeAsync - responseCode: " + responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Crediting runs on its own thread, so the listener is called from that thread
                // rather than from the billing callback.
                new Thread(() -> {
                    final boolean result = NataFirestoreSmsCoins.getInstance().updatePurchasedSmsCoins(context, smsCoinsEnum);
                    notifySmsCoinsPurchaseFinishListener(result, smsCoinsEnum);
                }).start();
            } else {
                notifySmsCoinsPurchaseFinishListener(false, null);
            }
        });
    }
    @Override
    public void purchaseSmsCoins(final Activity activity, final NataSkuSmsCoinsDetails smsCoinsSku, final SmsCoinsPurchaseFinishListener smsCoinsPurchaseFinishListener) {
        Log.d(TAG, "Launching in-app purchase flow.");
        // Stored before the flow launches because the result arrives later through
        // onPurchasesUpdated; any earlier pending listener is replaced.
        this.smsCoinsPurchaseFinishListener = smsCoinsPurchaseFinishListener;
        purchase(activity, smsCoinsSku.getJsonSkuDetails());
    }

    // Clearing after the call limits each listener to one result; later notifications with no
    // listener set are dropped.
    private void notifySmsCoinsPurchaseFinishListener(boolean result, NataSmsCoinsEnum smsCoinsEnum) {
        if (smsCoinsPurchaseFinishListener != null) {
            smsCoinsPurchaseFinishListener.onPurchaseFinish(result, smsCoinsEnum);
            smsCoinsPurchaseFinishListener = null;
        }
    }
    // Rebuilds SkuDetails from the JSON kept by NataSkuDetails and launches the flow on a
    // connected client. Bad JSON is reported as a failed coin purchase even when a subscription
    // was requested.
    private void purchase(final Activity activity, final String jsonSkuDetails) {
        Runnable runnable =
                () -> {
                    SkuDetails skuDetails;
                    try {
                        skuDetails = new SkuDetails(jsonSkuDetails);
                    } catch (JSONException e) {
                        Log.e(TAG, ": ", e);
                        notifySmsCoinsPurchaseFinishListener(false, null);
                        return;
                    }
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(activity, billingFlowParams);
            };
        // Set before the connection is made, so callbacks arriving after the flow can use this
        // activity.
        context = activity;
        executeServiceRequest(runnable);
    }

    @Override
    public void getSmsCoinsProductsList(final SmsCoinsListListener smsCoinsListListener) {
        executeServiceRequest(() -> {
            // One query over all coin product names, with no index loop as for subscriptions; an
            // empty or failed result leaves the listener uncalled.
            List<String> smsCoinsTypesNamesList = NataInAppSmsCoin.getExistSmsCoinsTypesNamesList();
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(smsCoinsTypesNamesList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        List<NataSkuSmsCoinsDetails> newSkuDetailsList = Lists.newArrayList();
                        int responseCode = billingResult.getResponseCode();
                        Log.i(TAG, "querySkuDetailsAsync: responseCode: " + responseCode);
                        if ((responseCode == BillingClient.BillingResponseCode.OK) && (skuDetailsList != null)) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                newSkuDetailsList.add(new NataSkuSmsCoinsDetails(skuDetails, ""));
                            }
                        }
                        if (newSkuDetailsList.size() > 0) {
                            smsCoinsListListener.onSmsCoinsListReceived(newSkuDetailsList);
                        }
                    });
        });
    }

    @Override // Implementing PurchasesUpdatedListener
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int resultCode = billingResult.getResponseCode();
        Log.i(TAG, "onPurchasesUpdated - responseCode: " + resultCode);
        if ((resultCode == BillingClient.BillingResponseCode.OK) && (purchases != null)) {
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                if (NataSubscriptionsEnum.parse(sku) != NataSubscriptionsEnum.SUBSCRIPTION_NONE) {
                    handlePurchaseSubscription(purchase);
                    // acknowledgePurchase skips entries that are not PURCHASED or are already
                    // acknowledged, so repeated updates are harmless.
                    acknowledgePurchase(purchase);
                } else if (NataSmsCoinsEnum.parse(sku) != NataSmsCoinsEnum.SMS_COINS_NONE) {
                    // Consumption starts on a new thread and uses the context saved by the last
                    // purchase call.
                    new Thread(() -> consumePurchase(context, purchase)).start();
                } else {
                    Log.e(TAG, "onPurchasesUpdated() - Failed to determine Purchase - skipping");
                    notifySmsCoinsPurchaseFinishListener(false, null);
                }
            }
        } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            notifySmsCoinsPurchaseFinishListener(false, null);
        } else {
            // Handle any other error codes.
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            notifySmsCoinsPurchaseFinishListener(false, null);
        }
    }

    // Stores an active PURCHASED subscription in purchaseCache only when it is newer than
    // currentSubscription, then restarts the app if a context is known. This method writes the
    // cache only and leaves the in-memory field as it was.
    private void handlePurchaseSubscription(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "handlePurchaseSubscription() - Not PURCHASED !!! Skip ...");
            return;
        }
        purchase.getDeveloperPayload();
        NataPurchaseDetails currentPurchaseDetails = new NataPurchaseDetails(purchase);

        // Only an active purchase newer than the known subscription is stored
        if (currentPurchaseDetails.isActive()) {
            if ((currentSubscription == null) || (currentPurchaseDetails.getPurchaseTime() > currentSubscription.getPurchaseTime())) {
                Log.i(TAG, "handlePurchaseSubscription() - Purchased: " + currentPurchaseDetails);
                purchaseCache.storeSubscription(currentPurchaseDetails);
                if (context != null) {
                    NataGeneralUtil.restart(context);
                }
            }
        }
    }

    // For Subscriptions - not for Sms Coins !!!
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // PENDING / UNSPECIFIED_STATE purchases are not acknowledged
            Log.w(TAG, "acknowledgePurchase() - Not PURCHASED !!! Skip ...");
            return;
        }
        if (purchase.isAcknowledged()) {
            Log.i(TAG, "acknowledgePurchase() - Already Acknowledged, Skip ...");
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The acknowledgement result is only logged; a failure is not retried here.
        billingClient.acknowledgePurchase(params,
                billingResult -> Log.i(TAG, "acknowledgePurchase() - billingResult ResponseCode: " + billingResult.getResponseCode()));
    }

    @Override
    public void onDestroy(Context context) {
    }
}
