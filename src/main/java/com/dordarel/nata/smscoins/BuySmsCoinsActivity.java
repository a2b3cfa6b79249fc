/*
 * Shows a purchase dialog for three SMS coin packs, fills in each pack's price from the billing
 * product list, and starts a purchase for the checked pack. onCreate maps each amount to its price
 * label and radio button in uiComponentsMap, clears them, then asks NataInAppBilling for the
 * products. The callback stores the list, lets UIComponentsHolder.setData record prices, hides
 * packs with no product for the user's subscription state, sets the discount line and enables Buy.
 * The radio listener keeps selectedSmsCoinsAmountEnum in step with the checked button, and
 * handlePurchaseSmsCoins uses it to find the product, ask the user to confirm and start billing,
 * returning RESULT_OK on success.
 */
package com.dordarel.nata.smscoins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.license.NataInAppBilling;

import java.util.List;
import java.util.Map;

public class BuySmsCoinsActivity extends NataFragmentActivity implements View.OnClickListener {
    private static final String TAG = BuySmsCoinsActivity.class.getSimpleName();

    /**
     * Amount of the currently checked pack; stays null until a radio button is checked by the
     * layout or clicked, and handlePurchaseSmsCoins then finds no holder and does nothing.
     */
    private NataSmsCoinsAmountEnum selectedSmsCoinsAmountEnum;
    private int selectedRadioButtonID;
    /**
     * Full product list from the billing callback, with both subscription and non-subscription
     * variants; null until that callback runs.
     */
    private List<NataProductSmsCoinsDetails> smsCoinsDetails;

    /**
     * One entry per pack in the layout, keyed by amount; NATA_NONE_SMS has no entry, so loops over
     * all amounts skip it.
     */
    private final Map<NataSmsCoinsAmountEnum, UIComponentsHolder> uiComponentsMap = Maps.newHashMap();
    private final List<NataProductSmsCoinsDetails> skuList = Lists.newArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sms_coins_buy);
        setFinishOnTouchOutside(false);
        this.removeBackgroundDrawable();

        uiComponentsMap.put(NataSmsCoinsAmountEnum.NATA_50_SMS, new UIComponentsHolder(findViewById(R.id.sms_coins_50_price), findViewById(R.id.sms_coins_radio_50)));
        uiComponentsMap.put(NataSmsCoinsAmountEnum.NATA_100_SMS, new UIComponentsHolder(findViewById(R.id.sms_coins_100_price), findViewById(R.id.sms_coins_radio_100)));
        uiComponentsMap.put(NataSmsCoinsAmountEnum.NATA_200_SMS, new UIComponentsHolder(findViewById(R.id.sms_coins_200_price), findViewById(R.id.sms_coins_radio_200)));

        final Button buyButton = findViewById(R.id.dialogButtonOK);
        final Button cancelButton = findViewById(R.id.dialogButtonCancel);
        final TextView discountTextView = findViewById(R.id.discount_text_view);
        discountTextView.setText("");
        buyButton.setOnClickListener(this);
        // Kept disabled until the product callback has filled smsCoinsDetails, which
        // handlePurchaseSmsCoins iterates.
        buyButton.setEnabled(false);
        cancelButton.setOnClickListener(this);

        final View.OnClickListener radioButtonListener = createRadioButtonOnClickListener();
        Log.d(TAG, "uiComponentsMap size: "+uiComponentsMap.size());
        // Every pack starts blank and disabled; a radio button already checked by the layout seeds
        // the selection, so Buy works without a click.
        for(final NataSmsCoinsAmountEnum coinsAmountEnum : NataSmsCoinsAmountEnum.values()) {
            final UIComponentsHolder componentsHolder = uiComponentsMap.get(coinsAmountEnum);
            if(null == componentsHolder) {
                continue;
            }
            componentsHolder.priceTextView.setText("");
            componentsHolder.enable = false;
            final RadioButton radioButton = componentsHolder.selectRadioButton;
            radioButton.setOnClickListener(radioButtonListener);
            if (radioButton.isChecked()) {
                selectedRadioButtonID = radioButton.getId();
                selectedSmsCoinsAmountEnum = coinsAmountEnum;
            }
        }

        NataInAppBilling billing = NataInAppBilling.getInstance(this);
        // Subscription state is read once here and decides which product variant each pack shows
        // and is bought as.
        boolean haveSub = billing.isSubscriptionActive(this);
        billing.getSmsCoinsProductsList((List<NataProductSmsCoinsDetails> smsCoinsDetails) -> {

            BuySmsCoinsActivity.this.smsCoinsDetails = smsCoinsDetails;

            Log.i(TAG, "smsCoinsDetails Size: "+ smsCoinsDetails.size());
            for(NataProductSmsCoinsDetails details : smsCoinsDetails) {
                NataSmsCoinsEnum smsCoinsEnum = details.getSmsCoinsType();
                Log.d(TAG, "Coins: "+ smsCoinsEnum.name());
                UIComponentsHolder componentsHolder = uiComponentsMap.get(smsCoinsEnum.getCoinsAmountEnum());
                if(componentsHolder == null) {
                    continue;
                }

                // setData runs for both variants of a pack, so the holder collects both prices and
                // can derive the price ratio whatever order they arrive in.
                componentsHolder.setData(haveSub, details);
                // Only variants matching the user's subscription state are collected here.
                if(haveSub == details.isForSubscription()) {
                    skuList.add(details);

                    Log.i(TAG, "Adding:\n" + details);
                }
            }

            // Largest subscription to non-subscription price ratio among the shown packs; it rises
            // above 0 only when a pack has both prices.
            float maxDiscount = 0.0F;
            for(NataSmsCoinsAmountEnum coinsAmountEnum : NataSmsCoinsAmountEnum.values()) {
                final UIComponentsHolder componentsHolder = uiComponentsMap.get(coinsAmountEnum);
                if(null == componentsHolder) {
                    continue;
                }
                Log.d(TAG, coinsAmountEnum.name()+": componentsHolder.enable: "+componentsHolder.enable);
                // Packs with no product for the current subscription state stay disabled and are
                // hidden.
                if(componentsHolder.enable)
                {
                    componentsHolder.priceTextView.setVisibility(View.VISIBLE);
                    componentsHolder.selectRadioButton.setVisibility(View.VISIBLE);

                    float discount = Math.abs(componentsHolder.discount);

                    Log.d(TAG, "discount: "+discount);

                    if(discount > maxDiscount) {
                        maxDiscount = discount;
                    }
                }
                else
                {
                    componentsHolder.priceTextView.setVisibility(View.GONE);
                    componentsHolder.selectRadioButton.setVisibility(View.GONE);
                }
            }
            // Enabled once the products have arrived, however many packs ended up shown.
            buyButton.setEnabled(true);

            if(maxDiscount > 0) {
                // maxDiscount is a price ratio, not a fraction off: 4,000,000 against 5,000,000
                // micros gives 0.8, and 100 - 80 = 20 percent.
                int discountPercent = 100-Math.round(maxDiscount*100);
                Log.i(TAG, "discountPercent: "+discountPercent);
                // Wording depends on subscription state; the template receives the whole percent
                // as its only argument.
                String discountTemplate = haveSub ?
                        getString(R.string.about_screen_buy_sms_coins_discount_sub)
                        :
                        getString(R.string.about_screen_buy_sms_coins_discount_no_sub);
                String discountText = String.format(discountTemplate, discountPercent);
                discountTextView.setText(discountText);
            } else {
                // No pack has both prices, so the discount line is removed.
                discountTextView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Buy opens the confirmation flow; Cancel closes the activity with no result set.
        switch(v.getId()) {

            case R.id.dialogButtonOK:
                handlePurchaseSmsCoins();
                break;

            case R.id.dialogButtonCancel:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Per-pack view pair plus prices collected from both product variants; enable and smsCoinsEnum
     * describe the variant that matches the user's subscription state.
     */
    private static class UIComponentsHolder {
        private final TextView priceTextView;
        private final RadioButton selectRadioButton;
        private NataSmsCoinsEnum smsCoinsEnum;
        private boolean enable;
        /**
         * Prices in micros, millionths of the currency unit, as reported by billing; 0 means that
         * variant has not been seen.
         */
        long priceAmountMicrosSub;
        long priceAmountMicrosNoSub;
        /**
         * Subscription price divided by non-subscription price; stays 0 until both are known.
         */
        float discount;

        UIComponentsHolder(final TextView priceTextView,
                           final RadioButton selectRadioButton) {
            this.priceTextView = priceTextView;
            this.selectRadioButton = selectRadioButton;
            this.enable = false;
        }

        private void setData(boolean haveSub, final NataProductSmsCoinsDetails details) {
            NataSmsCoinsEnum smsCoinsEnum = details.getSmsCoinsType();
            long priceAmountMicros = details.getPriceAmountMicros();

            if(details.isForSubscription()) {
                priceAmountMicrosSub = priceAmountMicros;
            } else {
                priceAmountMicrosNoSub = priceAmountMicros;
            }

            // Only the variant matching the user's state is displayed and recorded as the one to
            // buy; the other contributes just its price.
            if(haveSub == details.isForSubscription()) {
                this.priceTextView.setText(details.getPrice());
                enable = true;
                this.smsCoinsEnum = smsCoinsEnum;
            }

            // Rechecked on each call, so the ratio appears once the second variant arrives:
            // 4,000,000 / 5,000,000 gives 0.8.
            if(priceAmountMicrosNoSub > 0 && priceAmountMicrosSub > 0) {
                discount = (float) priceAmountMicrosSub / (float) priceAmountMicrosNoSub;
            }
        }
    }

    private void handlePurchaseSmsCoins() {

        // HashMap.get(null) returns null, so with no selection this returns early.
        UIComponentsHolder componentsHolder = uiComponentsMap.get(selectedSmsCoinsAmountEnum);
        if(componentsHolder == null) {
            return;
        }

        NataProductSmsCoinsDetails skuDetailsSelected = null;

        // Looks for the product whose type is the variant recorded by setData; the list is set by
        // now because Buy is only enabled after the callback.
        for(NataProductSmsCoinsDetails smsCoinsDetails : this.smsCoinsDetails) {
            if(componentsHolder.smsCoinsEnum == smsCoinsDetails.getSmsCoinsType()) {
                skuDetailsSelected = smsCoinsDetails;
                break;
            }
        }

        if(skuDetailsSelected == null) {
            Log.e(TAG, "skuDetailsSelected is NULL !!! smsCoinsEnum=" + componentsHolder.smsCoinsEnum.getProductId());
            return;
        }

        // The label holds the billing-formatted price that setData wrote for the chosen variant.
        String purchasePrice = componentsHolder.priceTextView.getText().toString();

        Resources res = this.getResources();

        // Show an Yes/No dialog for confirmation
        NataProductSmsCoinsDetails finalSkuDetails = skuDetailsSelected;
        // No just closes the dialog; Yes starts billing for the product captured in
        // finalSkuDetails.
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    NataInAppBilling.getInstance(BuySmsCoinsActivity.this).purchaseSmsCoins(BuySmsCoinsActivity.this,
                            finalSkuDetails,
                            (boolean purchaseSucceeded, NataSmsCoinsEnum skuTypeBought) -> {

                                if(purchaseSucceeded) {
                                    // runOnUiThread puts setResult and finish on the main thread,
                                    // whichever thread calls back; after a failed purchase the
                                    // activity stays open.
                                    runOnUiThread(() -> {
                                        setResult(Activity.RESULT_OK);

                                        finish();
                                    });
                                }
                            });
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Message is the buy label, the pack name in quotes, a newline, then the price label and
        // the displayed price.
        builder.setMessage(res.getString(R.string.about_screen_buy_sms_coins_buy_button)
                        + " '" + res.getString(skuDetailsSelected.getSmsCoinsType().getResourceID()) + "'" + '\n'
                        + res.getString(R.string.price) + " " + purchasePrice)
                .setPositiveButton(res.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(res.getString(R.string.no), dialogClickListener).show();
    }

    private View.OnClickListener createRadioButtonOnClickListener () {
        // One listener for all three radio buttons: it records the clicked id and amount, then
        // sets each button explicitly so only the clicked one stays checked.
        return (final View radioButtonView) -> {
            selectedRadioButtonID = radioButtonView.getId();

            boolean selected50Button = false;
            boolean selected100Button = false;
            boolean selected200Button = false;
            // Check which radio button was clicked
            switch (selectedRadioButtonID) {
                case R.id.sms_coins_radio_50:
                    selected50Button = true;
                    selectedSmsCoinsAmountEnum = NataSmsCoinsAmountEnum.NATA_50_SMS;
                    break;

                case R.id.sms_coins_radio_100:
                    selected100Button = true;
                    selectedSmsCoinsAmountEnum = NataSmsCoinsAmountEnum.NATA_100_SMS;
                    break;

                case R.id.sms_coins_radio_200:
                    selected200Button = true;
                    selectedSmsCoinsAmountEnum = NataSmsCoinsAmountEnum.NATA_200_SMS;
                    break;

                // An unknown id keeps the previous amount but unchecks all three buttons.
                default:
                    break;
            }
            radioButtonSetChecked(NataSmsCoinsAmountEnum.NATA_50_SMS, selected50Button);
            radioButtonSetChecked(NataSmsCoinsAmountEnum.NATA_100_SMS, selected100Button);
            radioButtonSetChecked(NataSmsCoinsAmountEnum.NATA_200_SMS, selected200Button);
        };
    }

    /**
     * Amounts without a holder, such as NATA_NONE_SMS, are ignored.
     */
    private void radioButtonSetChecked(NataSmsCoinsAmountEnum coinsAmountEnum, boolean check) {
        UIComponentsHolder componentsHolder = uiComponentsMap.get(coinsAmountEnum);
        if(componentsHolder != null) {
            componentsHolder.selectRadioButton.setChecked(check);
        }
    }
}
