/*
 * Holds the fields of one purchase, built either from a billing library Purchase or from the
 * purchase's original JSON string, which is how the cache restores it. Both constructors fill the
 * same final fields and then call parseEnums, which derives the purchase state and subscription
 * type from the raw state and product id. toString lays every field out on its own line for
 * logging.
 */
package com.dordarel.nata.license;

import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NataPurchaseDetails {
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean autoRenewing;

    private final String developerPayload;
    private final String orderID;
    private final String signature;
    private final String productID;   // [SubscriptionID]
    private final String packageName;
    private final String jsonPurchaseInfo;
    private final String token;

    /**
     * Not final because parseEnums assigns it after the constructors have set the raw fields.
     */
    private NataPurchaseState purchaseStateEnum;
    private NataSubscriptionsEnum subscriptionsEnum;

    /**
     * Entry point for JSON restored from the cache; the signature stays null because the JSON
     * alone does not carry it.
     */
    NataPurchaseDetails(final String jsonPurchaseInfo) throws JSONException {
        this(jsonPurchaseInfo,null);
    }

    /**
     * The product id comes from the caller rather than from the Purchase, and it drives the
     * subscription type.
     */
    NataPurchaseDetails(Purchase purchase,String productID) {
        this.productID = productID;
        jsonPurchaseInfo = purchase.getOriginalJson();
        signature = purchase.getSignature();
        orderID = purchase.getOrderId();
        packageName = purchase.getPackageName();
        purchaseTime = purchase.getPurchaseTime();
        purchaseState = purchase.getPurchaseState();
        developerPayload = purchase.getDeveloperPayload();
        token = purchase.getPurchaseToken();
        autoRenewing = purchase.isAutoRenewing();
        parseEnums();
    }

    /**
     * Throws JSONException on malformed text; missing keys become "" for strings, 0 for numbers
     * and false for the flag.
     */
    private NataPurchaseDetails(String jsonPurchaseInfo, String signature) throws JSONException {
        final JSONObject object = new JSONObject(jsonPurchaseInfo);
        this.jsonPurchaseInfo = jsonPurchaseInfo;
        this.signature = signature;
        orderID = object.optString("orderId");
        packageName = object.optString("packageName");
        productID = object.optString("productId");
        purchaseTime = object.optLong("purchaseTime");
        purchaseState = object.optInt("purchaseState");
        developerPayload = object.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken", then to "" when neither is
        // present.
        token = object.optString("token", object.optString("purchaseToken"));
        autoRenewing = object.optBoolean("autoRenewing");
        parseEnums();
    }

    /**
     * Must run after purchaseState and productID are assigned, since both enums are parsed from
     * them.
     */
    private void parseEnums() {
        this.purchaseStateEnum = NataPurchaseState.parse(purchaseState);
        this.subscriptionsEnum = NataSubscriptionsEnum.parse(productID);
    }


    @Override
    public String toString() {
        // A new formatter per call turns the millisecond purchase time into local date and
        // minutes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return "OrderID:            " + getOrderID() + "\n"
                + "Package Name:       " + getPackageName() + "\n"
                + "Product ID:         " + getProductID() + "\n"
                + "Purchase Time:      " + sdf.format(getPurchaseTime()) + "\n"
                + "Purchase State:     " + getPurchaseStateEnum().toString() + "\n"
                + "Developer Payload:  " + getDeveloperPayload() + "\n"
                + "Token:              " + getToken() + "\n"
                + "Json Purchase Info: " + getOriginalJson() + "\n"
                + "Signature:          " + getSignature() + "\n"
                + "Is Auto Renewing:   " + isAutoRenewing() + "\n";
    }

    private String getDeveloperPayload() {
        return developerPayload;
    }

    private String getOrderID() {
        return orderID;
    }

    private String getPackageName() {
        return packageName;
    }

    private String getProductID() {
        return productID;
    }

    long getPurchaseTime() {
        return purchaseTime;
    }

    private NataPurchaseState getPurchaseStateEnum() {
        return purchaseStateEnum;
    }

    public NataSubscriptionsEnum getSubscriptionsType() {
        return subscriptionsEnum;
    }

    private String getSignature() {
        return signature;
    }

    private String getToken() {
        return token;
    }

    String getOriginalJson() {
        return jsonPurchaseInfo;
    }

    /**
     * Reports the auto-renew flag alone; the purchase state is not consulted.
     */
    boolean isActive() {
        return autoRenewing;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
