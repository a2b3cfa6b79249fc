/*
 * Wraps a Play Billing ProductDetails, copying its display and price fields once in the
 * constructor and keeping the original for launching purchases. Price data comes from the first
 * pricing phase of the first subscription offer when there is one, otherwise from the one-time
 * purchase offer, otherwise from placeholder values. Each final field is therefore set on exactly
 * one path. Subclasses add details for their own product kind.
 */
package com.dordarel.nata.license;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;

import java.util.Currency;
import java.util.List;
import java.util.Objects;

public abstract class NataProductDetails {

    private final ProductDetails productDetails;
    private final String productID;
    private final String type;

    private final String title;
    private final String description;

    private final String price;
    private final long priceAmountMicros;

    private final String priceCurrencyCode;
    private final String priceCurrencySymbol;

    protected NataProductDetails(ProductDetails productDetails) {
        // A null ProductDetails throws here, before any field is read.
        this.productDetails = Objects.requireNonNull(productDetails);

        productID = productDetails.getProductId();
        type = productDetails.getProductType();

        title = productDetails.getTitle();
        description = productDetails.getDescription();

        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        ProductDetails.SubscriptionOfferDetails offerDetails =
                (offerDetailsList != null && !offerDetailsList.isEmpty()) ? productDetails.getSubscriptionOfferDetails().get(0) : null;
        if (offerDetails != null) {
            ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
            // Takes the first phase in the offer's list, which can be an introductory phase rather
            // than the regular price.
            ProductDetails.PricingPhase pricingPhase =
                    pricingPhaseList.isEmpty() ? null : pricingPhaseList.get(0);
            if (pricingPhase != null) {
                price = pricingPhase.getFormattedPrice();
                // Micros are millionths of the currency unit, so a price of 1.99 is 1990000.
                priceAmountMicros = pricingPhase.getPriceAmountMicros();

                priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                // Currency.getInstance throws on a code Java does not know, and the symbol it
                // returns depends on the default locale.
                priceCurrencySymbol = Currency.getInstance(priceCurrencyCode).getSymbol();
                // Returning here skips the fallbacks below, so each final field is assigned only
                // once.
                return;
            }
        }

        ProductDetails.OneTimePurchaseOfferDetails offerDetails2 = productDetails.getOneTimePurchaseOfferDetails();
        if (offerDetails2 != null) {
            price = offerDetails2.getFormattedPrice();
            priceAmountMicros = offerDetails2.getPriceAmountMicros();

            priceCurrencyCode = offerDetails2.getPriceCurrencyCode();
            priceCurrencySymbol = Currency.getInstance(priceCurrencyCode).getSymbol();
            return;
        }

        // When there are no offers at all, the price reads "0", the amount is zero and both
        // currency fields are empty.
        price = "0";
        priceAmountMicros = 0L;

        priceCurrencyCode = "";
        priceCurrencySymbol = "";
    }

    @NonNull
    @Override
    public String toString() {
        // Multi-line summary of the copied fields, used in log output.
        return "Description:        " + getDescription() +
                "\nPrice:             " + getPrice() +
                "\nPriceCurrencyCode: " + priceCurrencyCode + "(" + priceCurrencySymbol + ")" +
                "\nProductID:         " + getProductID() +
                "\nTitle:             " + getTitle() +
                "\nType:              " + getType() +
                "\nPriceAmountMicros: " + getPriceAmountMicros();
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getPriceCurrencySymbol() {
        return priceCurrencySymbol;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    /**
     * Protected so subclasses can work out a product type from the raw ID.
     */
    protected String getProductID() {
        return productID;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

}
