/*
 * Classifies a product id into a subscription length by its suffix. Each constant carries that
 * suffix and a string resource for display.
 */
package com.dordarel.nata.license;

import com.dordarel.nata.R;

public enum NataSubscriptionsEnum {

    SUBSCRIPTION_1_MONTH  (NataSubscriptions.NATA_SUBSCRIPTION_1_MONTH_SUFFIX,R.string.license_subscription_type_1_month),
    SUBSCRIPTION_3_MONTHS (NataSubscriptions.NATA_SUBSCRIPTION_3_MONTHS_SUFFIX,R.string.license_subscription_type_3_months),
    SUBSCRIPTION_6_MONTHS (NataSubscriptions.NATA_SUBSCRIPTION_6_MONTHS_SUFFIX,R.string.license_subscription_type_6_months),
    SUBSCRIPTION_12_MONTHS(NataSubscriptions.NATA_SUBSCRIPTION_12_MONTHS_SUFFIX,R.string.license_subscription_type_12_months),
    SUBSCRIPTION_NONE     ("",R.string.license_subscription_type_none);

    private final String subscriptionIDSuffix;
    private final int resourceID;

    NataSubscriptionsEnum(String subscriptionIDSuffix,int resourceID) {
        this.subscriptionIDSuffix = subscriptionIDSuffix;
        this.resourceID = resourceID;
    }

    /**
     * Ids without the shared prefix, or null, give SUBSCRIPTION_NONE. Otherwise the first constant
     * in declaration order whose suffix ends the id wins, e.g. "nata_subscription4_3_months" ends
     * with "_3_months" but not "_month". Any prefixed id that matches no length suffix reaches
     * SUBSCRIPTION_NONE, since every string ends with its empty suffix.
     */
    public static NataSubscriptionsEnum parse(String productID) {
        if (productID != null && productID.startsWith(NataSubscriptions.NATA_SUBSCRIPTION_PREFIX)) {
            for (NataSubscriptionsEnum subscription : values()) {
                if (productID.endsWith(subscription.subscriptionIDSuffix)) {
                    return subscription;
                }
            }
        }
        return SUBSCRIPTION_NONE;
    }

    public int getResourceID() {
        return resourceID;
    }

    public String getSubscriptionIDSuffix() {
        return subscriptionIDSuffix;
    }
}
