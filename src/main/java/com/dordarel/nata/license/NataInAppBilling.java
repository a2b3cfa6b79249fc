/*
 * Defines the billing interface the app uses for subscriptions and SMS coin products, provides one
 * shared implementation, and decides whether the user counts as subscribed. getInstance builds a
 * single NataInAppBillingV6 on first use, with double-checked locking on the volatile instance
 * field, and every later call gets that same object. Subscription checks combine the subclass's
 * store-backed answer with a local account check: a device whose Google accounts include a listed
 * name counts as subscribed without any purchase. Results of queries and purchases come back later
 * through the three single-method listener interfaces.
 */
package com.dordarel.nata.license;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.dordarel.nata.smscoins.NataProductSmsCoinsDetails;
import com.dordarel.nata.smscoins.NataSmsCoinsEnum;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * @noinspection BooleanMethodIsAlwaysInverted
 */
public abstract class NataInAppBilling {

    private static final String TAG = "NataInAppBilling";
    private static final String[] PERMANENT_USERS = new String[]{
            "permanent.user1@mail.example",
            "permanent.user2@mail.example",
            "permanent.user3@mail.example"
    };
    /**
     * Set copy of PERMANENT_USERS, so isPermanentUser does one hash lookup per device account
     * instead of scanning the array.
     */
    private static final Set<String> PERMANENT_USERS_SET = new HashSet<>(Arrays.asList(PERMANENT_USERS));

    private static volatile NataInAppBilling instance = null;

    public abstract void getSubscriptionsList(SubscriptionsListListener listener);

    public abstract void getSubscriptionsCouponsList(SubscriptionsListListener listener, String couponValue);

    public abstract boolean isSubscriptionOnlyActive(Context context);

    public abstract NataPurchaseDetails getCurrentSubscription();

    public abstract void purchaseSubscription(Activity context, NataProductSubscriptionDetails productDetails, boolean isTV);

    public abstract void onDestroy(Context context);

    public abstract void checkPurchasedCoins(Context context);

    public abstract void getSmsCoinsProductsList(SmsCoinsListListener listener);

    public abstract void purchaseSmsCoins(Activity context, NataProductSmsCoinsDetails productDetails,
                                          SmsCoinsPurchaseFinishListener smsCoinsPurchaseFinishListener);

    /**
     * Shared with subclasses in this package, and created once per billing object from the context
     * given to the constructor.
     */
    final NataPurchaseCache purchaseCache;

    NataInAppBilling(Context context) {
        super();

        purchaseCache = new NataPurchaseCache(context);
    }

    /**
     * Only the first call's context builds the instance; later calls return the existing object.
     * The second null check inside the lock stops two racing threads from each building one.
     */
    public static NataInAppBilling getInstance(Context context) {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new NataInAppBillingV6(context);
                }
            }
        }

        return instance;
    }

    public final boolean isSubscriptionActiveOrPermanentUser(Context context) {
        return isSubscriptionActive(context) || isPermanentUser(context);
    }

    public final boolean isSubscriptionActive(Context context) {
        // True when the subclass reports an active store subscription, or when a device account
        // matches the permanent list.
        return isSubscriptionOnlyActive(context) || isPermanentUser(context);
    }

    public boolean isPermanentUser(Context context) {
        // Without the GET_ACCOUNTS grant, no accounts are read and the method returns false; it
        // does not ask for the permission.
        if (EasyPermissions.hasPermissions(context, Manifest.permission.GET_ACCOUNTS)) {
            Account[] googleAccounts = AccountManager.get(context).getAccountsByType("com.google");
            for (Account account : googleAccounts) {
                // Exact, case-sensitive match of each account name against the fixed set; the
                // first hit returns true.
                if (PERMANENT_USERS_SET.contains(account.name)) {
                    return true;
                }
            }
        }

        return false;
    }

    @FunctionalInterface
    public interface SubscriptionsListListener {
        void onSubscriptionsListReceived(List<NataProductSubscriptionDetails> subscriptionsList);
    }

    @FunctionalInterface
    public interface SmsCoinsPurchaseFinishListener {
        void onPurchaseFinish(boolean success, NataSmsCoinsEnum smsCoinsEnum);
    }

    @FunctionalInterface
    public interface SmsCoinsListListener {
        void onSmsCoinsListReceived(List<NataProductSmsCoinsDetails> smsCoinsList);
    }
}
