/*
 * Wraps a store SKU description, built from a billing-library SkuDetails or a JSON string, and
 * works out once, at construction, which coin pack it sells. It does this by trimming a test
 * suffix off the product ID and parsing the rest. The getters then report that pack type and
 * whether it is a subscription.
 */
package com.dordarel.nata.smscoins;

import com.android.billingclient.api.SkuDetails;
import com.google.common.base.Strings;
import com.dordarel.nata.license.NataSkuDetails;

import org.json.JSONException;

public class NataSkuSmsCoinsDetails extends NataSkuDetails {
    private final NataSmsCoinsEnum smsCoinsEnum;

    public NataSkuSmsCoinsDetails(SkuDetails skuDetails, String testProductSuffix) {
        super(skuDetails);
        this.smsCoinsEnum = calcSmsCoinsEnum(getProductID(), testProductSuffix);
    }

    NataSkuSmsCoinsDetails(String jsonStr, String testProductSuffix) throws JSONException {
        super(jsonStr);
        this.smsCoinsEnum = calcSmsCoinsEnum(getProductID(), testProductSuffix);
    }

    // Strips the trailing suffix from the product ID, if present, before parsing it
    private NataSmsCoinsEnum calcSmsCoinsEnum(String productID, String testProductSuffix) {
        // Only the suffix's length is used. With suffix "_t" and ID "coins100_t", the last two
        // characters are cut, giving "coins100". An ID no longer than the suffix, or a null or
        // empty suffix, is passed on unchanged.
        final String productIdWithoutTest = (!Strings.isNullOrEmpty(testProductSuffix) && (productID.length() > testProductSuffix.length())) ?
                productID.substring(0, productID.length() - testProductSuffix.length()) : productID;
        return NataSmsCoinsEnum.parse(productIdWithoutTest);
    }

    NataSmsCoinsEnum getSmsCoinsType() {
        return smsCoinsEnum;
    }

    /**
     * Reads the pack type resolved in the constructor, so it never parses again.
     */
    boolean isForSubscription() {
        return smsCoinsEnum.isSubscription();
    }
}
