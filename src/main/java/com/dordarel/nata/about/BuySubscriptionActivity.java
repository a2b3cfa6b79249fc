/*
 * Shows a dialog-style screen where the user picks one of four subscription lengths, sees each
 * price with a computed discount and per-month cost, can apply a coupon, and confirms a purchase.
 * onCreate maps each length to its row of views in uiComponentsMap, then asks NataInAppBilling for
 * the product list asynchronously. The OK and coupon buttons stay disabled until that list
 * arrives, and an empty list closes the screen. updatePrices fills each row from subscriptionsList
 * and hides rows that have no matching product. A valid coupon replaces subscriptionsList with the
 * coupon product list and reruns updatePrices, so later purchases are looked up in that list,
 * while selectedRadioButtonID decides which product handlePurchaseSubscription offers.
 */
package com.dordarel.nata.about;

import static com.dordarel.nata.license.NataSubscriptionsEnum.SUBSCRIPTION_12_MONTHS;
import static com.dordarel.nata.license.NataSubscriptionsEnum.SUBSCRIPTION_1_MONTH;
import static com.dordarel.nata.license.NataSubscriptionsEnum.SUBSCRIPTION_3_MONTHS;
import static com.dordarel.nata.license.NataSubscriptionsEnum.SUBSCRIPTION_6_MONTHS;
import static com.dordarel.nata.license.NataSubscriptionsEnum.SUBSCRIPTION_NONE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataEnterTextDialog;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataNetworkUtils;
import com.dordarel.nata.license.NataInAppBilling;
import com.dordarel.nata.license.NataProductSubscriptionDetails;
import com.dordarel.nata.license.NataSubscriptionsEnum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public class BuySubscriptionActivity extends NataFragmentActivity implements View.OnClickListener {

	private static final String TAG = "BuySubscriptionActivity";

	/**
	 * Coupon codes may contain only these characters: lowercase ASCII letters, digits and the dot.
	 * handleEnterCoupon rejects any other character, including uppercase letters and spaces.
	 */
	private static final String SUBSCRIPTION_ID_ALLOWED_CHARACTER_SET = "abcdefghijklmnopqrstuvwxyz0123456789.";

	/**
	 * Groups the four views of one subscription row, so a lookup by subscription type can update
	 * its price text, visibility and selection together.
	 */
	private static class UIComponentsHolder {

		/**
		 * Set by updatePrices once a product for this row is found. It starts false,
		 * handleSetCoupon clears it before reloading, and updatePrices shows the row only when it
		 * is set.
		 */
		private boolean enable;
		private final TextView priceTextView;
		private final TextView discountTextView;
		private final TextView perMonthTextView;
		private final RadioButton selectRadioButton;

		UIComponentsHolder(final TextView priceTextView, final TextView discountTextView, final TextView perMonthTextView, final RadioButton selectRadioButton) {
			this.priceTextView = priceTextView;
			this.discountTextView = discountTextView;
			this.perMonthTextView = perMonthTextView;
			this.selectRadioButton = selectRadioButton;
			this.enable = false;
		}
	}

	/**
	 * Holds only the four timed subscription types. SUBSCRIPTION_NONE has no entry, so a lookup
	 * for it returns null and every loop skips it.
	 */
	private final Map<NataSubscriptionsEnum, UIComponentsHolder> uiComponentsMap = Maps.newHashMap();
	/**
	 * Products currently offered: first the regular list, then the coupon list after a valid
	 * coupon. It is null until the first billing callback runs.
	 */
	private List<NataProductSubscriptionDetails> subscriptionsList;
	private TextView subscriptionTypeTitleTextView;
	/**
	 * Id of the radio button the user last picked, or of a checked button found while rows are set
	 * up. handlePurchaseSubscription maps it back to a subscription type.
	 */
	private int selectedRadioButtonID;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_buy_subscription);
		// Keeps the screen open when the user touches outside it, so only the buttons close it.
		this.setFinishOnTouchOutside(false);
		removeBackgroundDrawable();

		subscriptionTypeTitleTextView = findViewById(R.id.subscription_type_title);
		uiComponentsMap.put(SUBSCRIPTION_1_MONTH, new UIComponentsHolder(findViewById(R.id.month_price), findViewById(R.id.month_discount), findViewById(R.id.per_month_price), findViewById(R.id.radio_month)));
		uiComponentsMap.put(SUBSCRIPTION_3_MONTHS, new UIComponentsHolder(findViewById(R.id.month_3_price), findViewById(R.id.month_3_discount), findViewById(R.id.per_month_3_price), findViewById(R.id.radio_3_month)));
		uiComponentsMap.put(SUBSCRIPTION_6_MONTHS, new UIComponentsHolder(findViewById(R.id.month_6_price), findViewById(R.id.month_6_discount), findViewById(R.id.per_month_6_price), findViewById(R.id.radio_6_month)));
		uiComponentsMap.put(SUBSCRIPTION_12_MONTHS, new UIComponentsHolder(findViewById(R.id.month_12_price), findViewById(R.id.month_12_discount), findViewById(R.id.per_month_12_price), findViewById(R.id.radio_12_month)));

		final Button dialogButtonOK = findViewById(R.id.dialogButtonOK);
		final Button dialogButtonCancel = findViewById(R.id.dialogButtonCancel);
		final Button couponButton = findViewById(R.id.couponButton);

		dialogButtonOK.setOnClickListener(this);
		// Purchase and coupon stay disabled until the product list has arrived, so their handlers
		// do not run before subscriptionsList is set.
		dialogButtonOK.setEnabled(false);
		dialogButtonCancel.setOnClickListener(this);
		couponButton.setOnClickListener(this);
		couponButton.setEnabled(false);

		final OnClickListener radioButtonClickListener = createRadioButtonOnClickListener();

		// Clears the placeholder text of each row and wires its radio button. Any button the
		// layout already checks is recorded as the initial selection.
		for (final NataSubscriptionsEnum subscriptionsType : NataSubscriptionsEnum.values()) {
			if (subscriptionsType != SUBSCRIPTION_NONE) {
				final UIComponentsHolder uiComponentsHolder = uiComponentsMap.get(subscriptionsType);
				if (uiComponentsHolder != null) {
					uiComponentsHolder.discountTextView.setText("");
					uiComponentsHolder.perMonthTextView.setText("");
					uiComponentsHolder.priceTextView.setText("");

					final RadioButton selectRadioButton = uiComponentsHolder.selectRadioButton;
					selectRadioButton.setOnClickListener(radioButtonClickListener);
					if (selectRadioButton.isChecked()) {
						selectedRadioButtonID = selectRadioButton.getId();
					}
				}
			}
		}

		// The callback stores the list and then switches to the UI thread before touching views,
		// since it is not assumed to run there.
		NataInAppBilling.getInstance(this).getSubscriptionsList(subscriptionsList -> {
			this.subscriptionsList = subscriptionsList;

			runOnUiThread(() -> {
				// With no products, the screen closes after a toast that tells an offline device
				// apart from an empty store answer.
				if (this.subscriptionsList.isEmpty()) {
					if (!NataNetworkUtils.isDeviceOnline(this)) {
						Log.w(TAG, "Network is NOT Available");
						showToastLong(R.string.about_screen_subscription_no_network);
					} else {
						Log.w(TAG, "No Subscriptions Found");
						showToastLong(R.string.about_screen_subscription_no_subscriptions);
					}
					finish();

				} else {
					dialogButtonOK.setEnabled(true);
					couponButton.setEnabled(true);
					updatePrices();
				}
			});
		});
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.dialogButtonCancel:
				finish();
				break;

			case R.id.dialogButtonOK:
				handlePurchaseSubscription();
				break;

			case R.id.couponButton:
				handleEnterCoupon();
				break;
		}
	}

	private void handleEnterCoupon() {
		// The coupon dialog stays open on invalid input and closes only after a code passes both
		// checks.
		new NataEnterTextDialog.Builder(this)
				.withTitle(R.string.about_screen_subscription_get_coupon_title)
				.withCanceledOnTouchOutside(false)
				.withOkAsPositiveButton((dialog, okButton, couponCodeText) -> {
					final String couponCode = couponCodeText.getText().toString();
					if (couponCode.isEmpty()) {
						dialog.showErrorMessage(R.string.about_screen_subscription_get_coupon_empty_error);
						return;
					}

					// Checks each character against the allowed set. For example, 'spring.10'
					// passes, while 'Spring-10' fails at the uppercase S.
					for (final char character : couponCode.toCharArray()) {
						if (!SUBSCRIPTION_ID_ALLOWED_CHARACTER_SET.contains((character + ""))) {
							dialog.showErrorMessage(R.string.about_screen_subscription_get_coupon_invalid_chars_error);
							return;
						}
					}

					Log.i(TAG, "coupon: " + couponCode);

					// The network check and the coupon lookup happen in handleSetCoupon after the
					// dialog has handed the code on.
					handleSetCoupon(couponCode);
					dialog.dismiss();

				})
				.withCancelAsNegativeButton().create().show();
	}

	private void handlePurchaseSubscription() {
		final int selectedId = selectedRadioButtonID;
		final NataSubscriptionsEnum subscriptionsType;

		// Translates the stored radio id to a subscription type. An id outside the four buttons,
		// such as 0 when nothing was ever checked, ends the purchase silently.
		switch (selectedId) {
			case R.id.radio_month:
				subscriptionsType = SUBSCRIPTION_1_MONTH;
				break;

			case R.id.radio_3_month:
				subscriptionsType = SUBSCRIPTION_3_MONTHS;
				break;

			case R.id.radio_6_month:
				subscriptionsType = SUBSCRIPTION_6_MONTHS;
				break;

			case R.id.radio_12_month:
				subscriptionsType = SUBSCRIPTION_12_MONTHS;
				break;

			default:
				return;
		}

		NataProductSubscriptionDetails skuDetailsSelected = null;
		// Takes the first product of that type from the current list, which is the coupon list if
		// a coupon was applied.
		for (NataProductSubscriptionDetails skuDetails : subscriptionsList) {

			if (subscriptionsType == skuDetails.getSubscriptionsType()) {
				skuDetailsSelected = skuDetails;
				break;
			}
		}
		// A type missing from the list, for example a length the coupon list does not include, is
		// logged and ignored.
		if (skuDetailsSelected == null) {
			Log.e(TAG, "skuDetailsSelected is NULL !!! subscriptionsType=" + subscriptionsType.getSubscriptionIDSuffix());
			return;
		}

		final UIComponentsHolder uiComponentsHolder = uiComponentsMap.get(subscriptionsType);
		if (uiComponentsHolder == null) {
			return;
		}
		final TextView priceTextView = uiComponentsHolder.priceTextView;

		final Resources res = getResources();
		final NataProductSubscriptionDetails finalSkuDetailsSelected = skuDetailsSelected;
		// Both dialog buttons share this listener. Only the positive button starts the purchase,
		// passing whether a subscription is already active, and then closes this screen.
		DialogInterface.OnClickListener clickListener = (DialogInterface dialog, int which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				NataInAppBilling instance = NataInAppBilling.getInstance(this);
				instance.purchaseSubscription(this, finalSkuDetailsSelected, instance.isSubscriptionActive(this));
				finish();
			}
		};

		// The message reuses the price text shown in the row, so it matches what the user saw.
		final StringBuilder confirmationMessage = new StringBuilder();
		confirmationMessage.append(res.getString(R.string.about_screen_subscription_buy_warning));
		confirmationMessage.append(" '").append(res.getString(subscriptionsType.getResourceID()));
		confirmationMessage.append("'\n").append(res.getString(R.string.price));
		confirmationMessage.append(" ").append(priceTextView.getText());

		new AlertDialog.Builder(this)
				.setMessage(confirmationMessage.toString())
				.setPositiveButton(res.getString(R.string.yes), clickListener)
				.setNegativeButton(res.getString(R.string.no), clickListener)
				.show();
	}

	private void handleSetCoupon(final String coupon) {
		if (!NataNetworkUtils.isDeviceOnline(this)) {
			showErrorMessage(R.string.device_offline);
			return;
		}

		// The code is sent with a leading underscore, so 'spring' is looked up as '_spring'.
		final String couponCode = '_' + coupon;
		NataInAppBilling.getInstance(this).getSubscriptionsCouponsList(subscriptionsList -> runOnUiThread(() -> {
			// An empty answer means the coupon gave no products, so the current prices and list
			// stay unchanged.
			if (subscriptionsList.isEmpty()) {
				showErrorMessage(R.string.about_screen_subscription_get_coupon_not_exist_error);
				return;
			}

			// Marks every row disabled first, so that updatePrices shows only the lengths present
			// in the coupon list.
			for (final NataSubscriptionsEnum subscriptionsType : NataSubscriptionsEnum.values()) {
				if (subscriptionsType != SUBSCRIPTION_NONE) {
					final UIComponentsHolder uiComponentsHolder = uiComponentsMap.get(subscriptionsType);
					if (uiComponentsHolder != null) {
						uiComponentsHolder.enable = false;
					}
				}
			}

			this.subscriptionsList = subscriptionsList;

			updatePrices();

			// When the first coupon product has a description, the title becomes the
			// subscription-type label followed by that description in parentheses.
			final NataProductSubscriptionDetails details = subscriptionsList.get(0);
			final String detailsDescription = details.getDescription();
			if (!Strings.isNullOrEmpty(detailsDescription)) {
				final String descriptionTextStr = getString(R.string.about_screen_subscription_type) + " (" + detailsDescription + ")";
				subscriptionTypeTitleTextView.setText(descriptionTextStr);
			}
		}), couponCode);
	}

	/**
	 * Closes the screen the same way the Cancel button does.
	 */
	public void onBackClick(final View v) {
		this.finish();
	}

	/**
	 * Builds the listener shared by all four radio buttons. It records the clicked id, checks that
	 * button and unchecks the other three, so only one of the four stays checked.
	 */
	private OnClickListener createRadioButtonOnClickListener() {
		return view -> {
			final int checkedId = view.getId();
			this.selectedRadioButtonID = checkedId;

			final boolean monthChecked;
			final boolean month3Checked;
			final boolean month6Checked;
			final boolean month12Checked;
			switch (checkedId) {
				case R.id.radio_month:
					monthChecked = true;
					month3Checked = false;
					month6Checked = false;
					month12Checked = false;
					break;

				case R.id.radio_3_month:
					monthChecked = false;
					month3Checked = true;
					month6Checked = false;
					month12Checked = false;
					break;

				case R.id.radio_6_month:
					monthChecked = false;
					month3Checked = false;
					month6Checked = true;
					month12Checked = false;
					break;

				case R.id.radio_12_month:
					monthChecked = false;
					month3Checked = false;
					month6Checked = false;
					month12Checked = true;
					break;

				// An id that matches none of the four buttons unchecks all of them.
				default:
					monthChecked = false;
					month3Checked = false;
					month6Checked = false;
					month12Checked = false;
			}

			radioButtonSetChecked(SUBSCRIPTION_1_MONTH, monthChecked);
			radioButtonSetChecked(SUBSCRIPTION_3_MONTHS, month3Checked);
			radioButtonSetChecked(SUBSCRIPTION_6_MONTHS, month6Checked);
			radioButtonSetChecked(SUBSCRIPTION_12_MONTHS, month12Checked);
		};
	}

	/**
	 * Does nothing for types without a row, such as SUBSCRIPTION_NONE.
	 */
	private void radioButtonSetChecked(final NataSubscriptionsEnum subscriptionsEnum, boolean value) {
		final UIComponentsHolder uiComponentsHolder = uiComponentsMap.get(subscriptionsEnum);
		if (uiComponentsHolder != null) {
			uiComponentsHolder.selectRadioButton.setChecked(value);
		}
	}

	/**
	 * Runs three passes. It first finds the one-month price as the baseline, then fills each row
	 * that has a product, and finally shows enabled rows and hides the rest.
	 */
	private void updatePrices() {
		// Baseline for every discount. It stays 0 when the list has no one-month product.
		double priceMonth = 0L;
		double price;
		for (final NataProductSubscriptionDetails skuDetails : subscriptionsList) {
			if (skuDetails.getSubscriptionsType() == SUBSCRIPTION_1_MONTH) {
				priceMonth = skuDetails.getPriceAmountMicros();
				break;
			}
		}

		for (final NataProductSubscriptionDetails skuDetails : subscriptionsList) {
			Log.v(TAG, "skuDetails: " + skuDetails);
			Log.d(TAG, "Currency Symbol: " + skuDetails.getPriceCurrencySymbol());

			final NataSubscriptionsEnum subscriptionsType = skuDetails.getSubscriptionsType();
			final String priceStr = skuDetails.getPrice();
			price = skuDetails.getPriceAmountMicros();

			// Products whose type has no row are skipped and enable no row.
			final UIComponentsHolder s = uiComponentsMap.get(subscriptionsType);
			if (s == null) {
				continue;
			}

			s.priceTextView.setText(priceStr);
			s.enable = true;

			final Resources res = getResources();
			switch (subscriptionsType) {
				// The one-month row is the baseline itself, so it shows no discount or per-month
				// figure.
				case SUBSCRIPTION_1_MONTH:
					s.discountTextView.setText("");
					s.perMonthTextView.setText("");
					break;

				case SUBSCRIPTION_3_MONTHS:
					s.discountTextView.setText(getDiscountStr(res, priceMonth, price, 3));
					s.perMonthTextView.setText(getPerMonthStr(res, price, 3, skuDetails.getPriceCurrencySymbol()));
					break;

				case SUBSCRIPTION_6_MONTHS:
					s.discountTextView.setText(getDiscountStr(res, priceMonth, price, 6));
					s.perMonthTextView.setText(getPerMonthStr(res, price, 6, skuDetails.getPriceCurrencySymbol()));
					break;

				case SUBSCRIPTION_12_MONTHS:
					s.discountTextView.setText(getDiscountStr(res, priceMonth, price, 12));
					s.perMonthTextView.setText(getPerMonthStr(res, price, 12, skuDetails.getPriceCurrencySymbol()));
					break;
			}
		}

		final OnClickListener radioButtonClickListener = createRadioButtonOnClickListener();

		// Re-attaches the radio listener and refreshes selectedRadioButtonID from any checked
		// visible button. Hidden rows keep their listener and checked state as they were.
		for (final NataSubscriptionsEnum subscriptionsType : NataSubscriptionsEnum.values()) {
			if (subscriptionsType != SUBSCRIPTION_NONE) {
				final UIComponentsHolder uiComponentsHolder = uiComponentsMap.get(subscriptionsType);
				if (uiComponentsHolder != null) {
					if (uiComponentsHolder.enable) {
						uiComponentsHolder.priceTextView.setVisibility(View.VISIBLE);
						uiComponentsHolder.discountTextView.setVisibility(View.VISIBLE);
						uiComponentsHolder.perMonthTextView.setVisibility(View.VISIBLE);
						uiComponentsHolder.selectRadioButton.setVisibility(View.VISIBLE);
						uiComponentsHolder.selectRadioButton.setOnClickListener(radioButtonClickListener);
						if (uiComponentsHolder.selectRadioButton.isChecked()) {
							selectedRadioButtonID = uiComponentsHolder.selectRadioButton.getId();
						}

					} else {
						uiComponentsHolder.priceTextView.setVisibility(View.GONE);
						uiComponentsHolder.discountTextView.setVisibility(View.GONE);
						uiComponentsHolder.perMonthTextView.setVisibility(View.GONE);
						uiComponentsHolder.selectRadioButton.setVisibility(View.GONE);
					}
				}

			}
		}
	}

	/**
	 * Compares the average monthly cost of a longer term with the one-month price, so the micros
	 * units cancel out. For example, a one-month price of 10,000,000 and a 3-month price of
	 * 27,000,000 give 27,000,000 / 3 / 10,000,000 * 100 = 90, so 100 - 90 = 10, shown as '10% '
	 * followed by the discount label.
	 */
	private static String getDiscountStr(final Resources res, final double priceMonth, final double priceX, final int countMonth) {
		final String discount = res.getString(R.string.about_screen_subscription_discount);
		final BigDecimal discountPercent = new BigDecimal(100 - (priceX / countMonth / (priceMonth) * 100));
		// Rounds half to even, so an exact 12.5 becomes 12. A term whose monthly average exceeds
		// the baseline yields a negative percentage.
		final int discountPercentInt = (int) discountPercent.setScale(0, RoundingMode.HALF_EVEN).doubleValue();

		return discountPercentInt + "% " + discount;
	}

	private static String getPerMonthStr(final Resources res, final double priceX, final int countMonth, final String priceCurrency) {
		final String month = res.getString(R.string.calendar_activity_month);
		// Dividing by 1,000,000 turns micros into currency units before splitting over the months.
		// For example, 35,000,000 micros over 3 months gives 11.666...
		final BigDecimal pricePerMonthMillion = new BigDecimal((priceX / countMonth / 1000000));
		// The value is rounded to two places, as in 11.67, and the int cast then drops the
		// fraction, giving 11. The result reads as the currency symbol, 11, a slash and the month
		// label, all in parentheses.
		final int pricePerMonthInt = (int) pricePerMonthMillion.setScale(2, RoundingMode.HALF_EVEN).doubleValue();
		return "(" + priceCurrency + pricePerMonthInt + "/" + month + ")";
	}
}
