/*
 * Builds the four subscription product queries, for 1, 3, 6 and 12 months, for a given revision
 * and release string. getExistSubscriptionNamesList calls generateSubscriptionId once per length
 * suffix and collects the results.
 */
package com.dordarel.nata.license;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

class NataSubscriptions {

    static final int LAST_KNOWN_SUBSCRIPTIONS_REVISION = 4;

    static final String NATA_SUBSCRIPTION_PREFIX = "nata_subscription";

    static final String NATA_SUBSCRIPTION_1_MONTH_SUFFIX   = "_month";
    static final String NATA_SUBSCRIPTION_3_MONTHS_SUFFIX  = "_3_months";
    static final String NATA_SUBSCRIPTION_6_MONTHS_SUFFIX  = "_6_months";
    static final String NATA_SUBSCRIPTION_12_MONTHS_SUFFIX = "_12_months";

    /**
     * Revision 1 ignores release and uses the bare prefix plus suffix, e.g.
     * "nata_subscription_3_months", with 6 months spelled as a fixed id. Other revisions join
     * prefix, revision, suffix and release, e.g. revision 4, "_month", release "" gives
     * "nata_subscription4_month".
     */
    private static QueryProductDetailsParams.Product generateSubscriptionId(final int revision, final String suffix, final String release) {
        final String id;

        if (revision == 1) {
            if (suffix.equals(NATA_SUBSCRIPTION_6_MONTHS_SUFFIX)) {
                id = "nata_subscription_six_months";
            } else {
                id = NATA_SUBSCRIPTION_PREFIX + suffix;
            }
        } else {
            id = NATA_SUBSCRIPTION_PREFIX + revision + suffix + release;
        }

        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
    }

    /**
     * Returns an immutable list in fixed order: 1, 3, 6, then 12 months.
     */
    static List<QueryProductDetailsParams.Product> getExistSubscriptionNamesList(final int revision, final String release) {
        final ImmutableList.Builder<QueryProductDetailsParams.Product> builder = ImmutableList.builder();

        builder.add(generateSubscriptionId(revision, NATA_SUBSCRIPTION_1_MONTH_SUFFIX, release));
        builder.add(generateSubscriptionId(revision, NATA_SUBSCRIPTION_3_MONTHS_SUFFIX, release));
        builder.add(generateSubscriptionId(revision, NATA_SUBSCRIPTION_6_MONTHS_SUFFIX, release));
        builder.add(generateSubscriptionId(revision, NATA_SUBSCRIPTION_12_MONTHS_SUFFIX, release));

        return builder.build();
    }
}
