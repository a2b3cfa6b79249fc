/*
 * Product listing for a subscription that also records which NataSubscriptionsEnum value its
 * product ID names once the coupon code is removed.
 */
package com.dordarel.nata.license;

import com.android.billingclient.api.SkuDetails;
import com.google.common.base.Strings;

import org.json.JSONException;

public class NataSkuSubscriptionDetails extends NataSkuDetails {
	private final NataSubscriptionsEnum subscriptionsEnum;

	NataSkuSubscriptionDetails(SkuDetails skuDetails, String couponCode) {
		super(skuDetails);
		this.subscriptionsEnum = calcSubscriptionsEnum(getProductID(), couponCode);
	}

	NataSkuSubscriptionDetails(final String jsonSkuDetails, String couponCode) throws JSONException {
		super(jsonSkuDetails);
		this.subscriptionsEnum = calcSubscriptionsEnum(getProductID(), couponCode);
	}

	/**
	 * Cuts coupon-length characters from the end of the ID without checking them. Example: ID
	 * "plan12sale" with coupon "sale" parses "plan12". An empty or null coupon, or an ID not
	 * longer than the coupon, parses the ID whole.
	 */
	private NataSubscriptionsEnum calcSubscriptionsEnum(String productID, String couponCode) {
		String subscriptionTypeName = Strings.isNullOrEmpty(couponCode) || (productID.length() <= couponCode.length()) ? productID : productID.substring(0, productID.length() -couponCode .length());
		return NataSubscriptionsEnum.parse(subscriptionTypeName);
	}

	public NataSubscriptionsEnum getSubscriptionsType() {
		return subscriptionsEnum;
	}
}
