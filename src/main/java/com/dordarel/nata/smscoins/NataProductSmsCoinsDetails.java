/*
 * Wraps a billing product and tags it with the SMS coin pack that its product id names, cutting a
 * trailing suffix off before parsing.
 */
package com.dordarel.nata.smscoins;

import com.android.billingclient.api.ProductDetails;
import com.google.common.base.Strings;
import com.dordarel.nata.license.NataProductDetails;

public class NataProductSmsCoinsDetails extends NataProductDetails {

    private final NataSmsCoinsEnum smsCoinsEnum;

    public NataProductSmsCoinsDetails(ProductDetails productDetails, final String cdfSuffix) {
        super(productDetails);
        smsCoinsEnum = calcSmsCoinsEnum(getProductID(), cdfSuffix);
    }

    private NataSmsCoinsEnum calcSmsCoinsEnum(final String productID, final String cdfSuffix) {
        String productWithoutSuffix;
        // Cuts as many trailing characters as the suffix has, without comparing them; an empty
        // suffix, or one not shorter than the id, keeps the id whole. The revision tag that
        // remains is no problem because parse matches by prefix.
        if(!Strings.isNullOrEmpty(cdfSuffix) && productID.length() > cdfSuffix.length()) {
            productWithoutSuffix = productID.substring(0, productID.length()-cdfSuffix.length());
        } else {
            productWithoutSuffix = productID;
        }
        return NataSmsCoinsEnum.parse(productWithoutSuffix);
    }

    boolean isForSubscription() {
        return smsCoinsEnum.isSubscription();
    }

    NataSmsCoinsEnum getSmsCoinsType() {
        return smsCoinsEnum;
    }
}
