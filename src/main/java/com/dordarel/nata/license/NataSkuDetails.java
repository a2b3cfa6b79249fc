/*
 * Holds the fields of a store product listing, read either from a billing SkuDetails object or
 * from its original JSON string. The raw JSON is kept so the billing flow can later rebuild
 * SkuDetails from it. Subclasses add the data for their product type.
 */
package com.dordarel.nata.license;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NataSkuDetails {
	private final String jsonSkuDetails;
	private final String productID;
	private final String type;
	private final String price;
	/**
	 * Price in millionths of the currency unit, as Play Billing reports it; 1990000 means 1.99.
	 */
	private final long priceAmountMicros;
	private final String priceCurrencyCode;
	private final String title;
	private final String description;

	protected NataSkuDetails(SkuDetails skuDetails) {
		this.jsonSkuDetails = skuDetails.getOriginalJson();
		this.productID = skuDetails.getSku();
		this.type = skuDetails.getType();
		this.price = skuDetails.getPrice();
		this.priceAmountMicros = skuDetails.getPriceAmountMicros();
		this.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
		this.title = skuDetails.getTitle();
		this.description = skuDetails.getDescription();
	}

	/**
	 * Missing keys become empty strings, and the price amount becomes 0, through optString and
	 * optLong; only text that is not valid JSON throws.
	 */
	protected NataSkuDetails(final String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		this.jsonSkuDetails = jsonSkuDetails;
		this.productID = json.optString("productId");
		this.type = json.optString("type");
		this.price = json.optString("price");
		this.priceAmountMicros = json.optLong("price_amount_micros");
		this.priceCurrencyCode = json.optString("price_currency_code");
		this.title = json.optString("title");
		this.description = json.optString("description");
	}

	protected String getProductID() { return productID; }
	public String getType() { return type; }
	public String getPrice() { return price; }
	public long getPriceAmountMicros() { return priceAmountMicros; }

	private String getPriceCurrencyCode() { return priceCurrencyCode; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	/**
	 * NataInAppBillingV2 passes this string back to SkuDetails when launching a purchase flow.
	 */
	protected String getJsonSkuDetails() { return jsonSkuDetails; }


	/**
	 * Multi-line dump for logging that ends with the raw JSON.
	 */
	@Override
	public String toString() {
		return "Description:       " + getDescription() + "\n" +
				"Price:             " + getPrice() + "\n" +
				"PriceCurrencyCode: " + getPriceCurrencyCode() + "\n" +
				"ProductID:         " + getProductID() + "\n" +
				"Title:             " + getTitle() + "\n" +
				"Type:              " + getType() + "\n" +
				"PriceAmountMicros: " + getPriceAmountMicros() + "\n" +
				"Json Sku Details:  " + jsonSkuDetails;
	}
}
