/*
 * Builds the billing product queries for six SMS coin packs, a subscription and a non-subscription
 * variant for each of 50, 100 and 200 coins. Each product id is the pack's base id from
 * NataSmsCoinsEnum with a revision and an optional suffix appended, and every pack is queried as a
 * one-time in-app product.
 */
package com.dordarel.nata.smscoins;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class NataInAppSmsCoin {

    static final String NATA_SMS_PREFIX = "nata_sms";

    static final String NATA_WITH_SUBSCRIPTION = "sub";
    static final String NATA_WITHOUT_SUBSCRIPTION = "no_sub";

    private static final int LAST_KNOWN_SMS_REVISION = 1;

    public static List<QueryProductDetailsParams.Product> getExistSmsCoinsTypesNamesList() {
        // Default query uses revision 1 and no suffix, giving ids such as nata_sms_50_no_sub_v1.
        return getExistSmsCoinsTypesNamesList(LAST_KNOWN_SMS_REVISION, "");
    }

    static List<QueryProductDetailsParams.Product> getExistSmsCoinsTypesNamesList(int revision, final String cdfSuffix) {
        return  ImmutableList.of(
                NataInAppSmsCoin.generateProductId(NataSmsCoinsEnum.SMS_COINS_50_NO_SUB, revision, cdfSuffix),
                NataInAppSmsCoin.generateProductId(NataSmsCoinsEnum.SMS_COINS_50_SUB, revision, cdfSuffix),
                NataInAppSmsCoin.generateProductId(NataSmsCoinsEnum.SMS_COINS_100_NO_SUB, revision, cdfSuffix),
                NataInAppSmsCoin.generateProductId(NataSmsCoinsEnum.SMS_COINS_100_SUB, revision, cdfSuffix),
                NataInAppSmsCoin.generateProductId(NataSmsCoinsEnum.SMS_COINS_200_NO_SUB, revision, cdfSuffix),
                NataInAppSmsCoin.generateProductId(NataSmsCoinsEnum.SMS_COINS_200_SUB, revision, cdfSuffix) );
    }

    private static QueryProductDetailsParams.Product generateProductId(final NataSmsCoinsEnum theCoin, final int revision, final String cdfSuffix) {
        // Id is the base id, then "_v" and the revision, then the suffix; SMS_COINS_200_SUB at
        // revision 1 with no suffix becomes nata_sms_200_sub_v1.
        return QueryProductDetailsParams.Product.newBuilder().setProductId(theCoin.getProductId()+"_v"+revision+cdfSuffix).setProductType(BillingClient.ProductType.INAPP).build();
    }

}
