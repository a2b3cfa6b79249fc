/*
 * Lists every SMS coin pack variant with its coin amount, subscription flag and display string
 * resource, and builds each variant's base billing product id from the first two. parse maps a
 * product id back to a variant by prefix and falls back to SMS_COINS_NONE.
 */
package com.dordarel.nata.smscoins;

import com.dordarel.nata.R;

public enum NataSmsCoinsEnum {
    SMS_COINS_50_SUB     (NataSmsCoinsAmountEnum.NATA_50_SMS,
            true,  R.string.about_screen_buy_sms_coins_50),
    SMS_COINS_50_NO_SUB  (NataSmsCoinsAmountEnum.NATA_50_SMS,
            false, R.string.about_screen_buy_sms_coins_50),
    SMS_COINS_100_SUB    (NataSmsCoinsAmountEnum.NATA_100_SMS,
            true,  R.string.about_screen_buy_sms_coins_100),
    SMS_COINS_100_NO_SUB (NataSmsCoinsAmountEnum.NATA_100_SMS,
            false, R.string.about_screen_buy_sms_coins_100),
    SMS_COINS_200_SUB    (NataSmsCoinsAmountEnum.NATA_200_SMS,
            true,  R.string.about_screen_buy_sms_coins_200),
    SMS_COINS_200_NO_SUB (NataSmsCoinsAmountEnum.NATA_200_SMS,
            false, R.string.about_screen_buy_sms_coins_200),

    SMS_COINS_NONE       (NataSmsCoinsAmountEnum.NATA_NONE_SMS,
            false,  R.string.none);


    private final NataSmsCoinsAmountEnum coinsAmountEnum;
    private final String productId;
    private final int resourceID;
    private final boolean isSubscription;

    NataSmsCoinsEnum(final NataSmsCoinsAmountEnum coinsAmountEnum,
                     final boolean isSubscription,
                         final int resourceID) {
        this.coinsAmountEnum = coinsAmountEnum;

        this.resourceID = resourceID;

        this.isSubscription = isSubscription;

        // Id is the prefix, the amount and "sub" or "no_sub" joined by underscores; NATA_100_SMS
        // without subscription gives nata_sms_100_no_sub.
        this.productId = generateProductId(coinsAmountEnum, isSubscription);
    }

    private static String generateProductId(final NataSmsCoinsAmountEnum coinsEnum, final boolean isSubscription) {
        final String subOrNoSub = isSubscription ? NataInAppSmsCoin.NATA_WITH_SUBSCRIPTION :
                NataInAppSmsCoin.NATA_WITHOUT_SUBSCRIPTION;

        return NataInAppSmsCoin.NATA_SMS_PREFIX+"_"+
                coinsEnum.getAmount()+
                "_"+subOrNoSub;
    }


    /**
     * Checks variants in declaration order and returns the first whose id starts the given one, so
     * nata_sms_50_sub_v1 gives SMS_COINS_50_SUB; null or unrelated ids give SMS_COINS_NONE, never
     * null.
     */
    public static NataSmsCoinsEnum parse(final String productID) {
        if(null != productID &&
                productID.startsWith(NataInAppSmsCoin.NATA_SMS_PREFIX)) {
            for(NataSmsCoinsEnum coinsEnum : NataSmsCoinsEnum.values()) {
                if(productID.startsWith(coinsEnum.getProductId())) {
                    return coinsEnum;
                }
            }
        }

        return SMS_COINS_NONE;
    }

    public NataSmsCoinsAmountEnum getCoinsAmountEnum() {
        return coinsAmountEnum;
    }

    public String getProductId() {
        return productId;
    }

    public int getResourceID() {
        return resourceID;
    }

    public boolean isSubscription() {
        return isSubscription;
    }
}
