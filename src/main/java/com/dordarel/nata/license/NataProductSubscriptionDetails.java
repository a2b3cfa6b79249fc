/*
 * Wraps a subscription product, adding to the shared price fields the NataSubscriptionsEnum value
 * the product stands for. That value is found after removing any coupon suffix from the product
 * ID.
 */
package com.dordarel.nata.license;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;
import com.google.common.base.Strings;

public class NataProductSubscriptionDetails extends NataProductDetails {

    private final NataSubscriptionsEnum subscriptionsEnum;

    NataProductSubscriptionDetails(ProductDetails productDetails, String couponValue) {
        super(productDetails);

        // Worked out once at construction; the coupon itself is not stored.
        subscriptionsEnum = calcSubscriptionsEnum(getProductID(), couponValue);
    }

    // Strips the coupon suffix from the product ID before parsing
    private NataSubscriptionsEnum calcSubscriptionsEnum(String productID, String couponValue) {
        // Removes the last couponValue.length() characters by length alone, so ID "plan_aCP" with
        // coupon "CP" parses "plan_a". An empty or null coupon, or an ID no longer than the
        // coupon, leaves the ID whole.
        final String enumSku = !Strings.isNullOrEmpty(couponValue) && productID.length() > couponValue.length() ?
                productID.substring(0, productID.length() - couponValue.length()) : productID;
        return NataSubscriptionsEnum.parse(enumSku);
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() +
                "\nSubscriptionsEnum: " + subscriptionsEnum;
    }

    public NataSubscriptionsEnum getSubscriptionsType() {
        return subscriptionsEnum;
    }
}
