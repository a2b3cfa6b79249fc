/*
 * Shows the installed version and the user's license state, and routes taps to purchase, feedback,
 * hidden log mailing and back navigation. onCreate binds the views first, then
 * updateSubscriptionData fills them from the NataInAppBilling instance. It checks permanent status
 * before an active subscription, so a permanent license takes priority. Results for
 * PURCHASE_DATA_REQUEST_CODE are only logged, and only when they are not RESULT_OK.
 */
package com.dordarel.nata.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralUtil;
import com.dordarel.nata.license.NataInAppBilling;
import com.dordarel.nata.license.NataPurchaseDetails;
import com.dordarel.nata.license.NataSubscriptionsEnum;

public class AboutActivity extends NataActivity {
    public static final int PURCHASE_DATA_REQUEST_CODE = 1001;
    private static final String TAG = "AboutActivity";
    /**
     * Counts logo taps since this activity was created or the log was last mailed.
     */
    private int logoClickCounter;
    private Button buySubscriptionButton;
    private Resources resources;
    private TextView subscriptionEnabledLabelTextView;
    private TextView subscriptionEnabledTextView;
    private TextView subscriptionTypeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        resources = getResources();

        subscriptionTypeTextView = findViewById(R.id.subscriptionType);
        subscriptionEnabledLabelTextView = findViewById(R.id.subscriptionEnabledLabel);
        subscriptionEnabledTextView = findViewById(R.id.subscriptionEnabled);
        buySubscriptionButton = findViewById(R.id.buySubscriptionButton);
        ((TextView) findViewById(R.id.version)).setText(getNataVersionString(this));

        // Must run after the view lookups above, because it writes to those fields.
        updateSubscriptionData();
        logoClickCounter = 0;
    }

    public static String getNataVersionString(Activity context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName + "." + pInfo.versionCode;
        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
        return version;
    }

    private void updateSubscriptionData() {
        NataInAppBilling nataInAppBilling = NataInAppBilling.getInstance(this);

        // Permanent users get the same buy button text as users with no subscription, and no
        // auto-renew row.
        if (nataInAppBilling.isPermanentUser(this)) {
            Log.i(TAG, "updateSubscriptionData: PERMANENT_USER");
            subscriptionTypeTextView.setText(resources.getString(R.string.license_subscription_type_permanent));
            // INVISIBLE rather than GONE keeps the space of the hidden rows, so the layout does
            // not shift between states.
            subscriptionEnabledLabelTextView.setVisibility(View.INVISIBLE);
            subscriptionEnabledTextView.setVisibility(View.INVISIBLE);
            buySubscriptionButton.setText(R.string.about_screen_subscription_buy_button);
        } else {

            if (nataInAppBilling.isSubscriptionOnlyActive(this)) {
                Log.i(TAG, "updateSubscriptionData: ACTIVE");
                // Relies on an active subscription having current purchase details; its enum
                // supplies the string resource for the type label.
                NataPurchaseDetails purchaseDetails = nataInAppBilling.getCurrentSubscription();
                NataSubscriptionsEnum nataSubscriptionsEnum = purchaseDetails.getSubscriptionsType();
                String subscriptionType = resources.getString(nataSubscriptionsEnum.getResourceID());

                subscriptionEnabledLabelTextView.setVisibility(View.VISIBLE);
                subscriptionEnabledTextView.setVisibility(View.VISIBLE);
                subscriptionTypeTextView.setText(subscriptionType);
                String autoRenewString;
                // The auto-renew flag is shown as a localized yes or no.
                if (purchaseDetails.isAutoRenewing()) {
                    autoRenewString = resources.getString(R.string.yes);
                } else {
                    autoRenewString = resources.getString(R.string.no);
                }
                subscriptionEnabledTextView.setText(autoRenewString);
                // An existing subscriber is offered an update instead of a purchase.
                buySubscriptionButton.setText(R.string.about_screen_subscription_update_button);
            } else {
                Log.i(TAG, "updateSubscriptionData: NOT ACTIVE");
                subscriptionTypeTextView.setText(resources.getString(R.string.license_subscription_type_none));
                subscriptionEnabledLabelTextView.setVisibility(View.INVISIBLE);
                subscriptionEnabledTextView.setVisibility(View.INVISIBLE);
                buySubscriptionButton.setText(R.string.about_screen_subscription_buy_button);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onLogoClick(View view) {
        // The counter is not bounded other than by the reset below.
        logoClickCounter++;

        // Ten taps on the logo send the log by mail
        if (logoClickCounter == 10) {
            Log.i(TAG, "Logo Click (" + logoClickCounter + " times)");
            // Resetting to zero makes every tenth tap send the log again, for example taps 10 and
            // 20 after creation.
            logoClickCounter = 0;
            NataGeneralUtil.sendLogByMail(this);
        }
    }

    public void onBuySubscriptionClick(View view) {
        // Started with startActivity rather than for a result, so this launch returns nothing to
        // onActivityResult.
        Intent intent = new Intent(this, BuySubscriptionActivity.class);
        startActivity(intent);
    }

    public void onSendFeedbackClick(View view) {
        NataGeneralUtil.sendFeedbackByMail(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "in onActivityResult() - requestCode: " + requestCode);
        switch (requestCode) {
            case PURCHASE_DATA_REQUEST_CODE:
                // RESULT_OK needs no handling here.
                if (resultCode == Activity.RESULT_OK) {
                } else {
                    // Names code 0 as a cancel; any other code is logged as unknown, for example
                    // resultCode 5 gives "Unknown (5)".
                    String errorMessage = "PURCHASE_DATA resultCode: " + (resultCode == Activity.RESULT_CANCELED ? "Operation Canceled (0)" : "Unknown (" + resultCode + ")");
                    Log.e(TAG, errorMessage);
                }
                break;
            default:
                // Request codes other than the purchase one go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // region TOOLBAR

    public void onBackClick(View view) {
        // Sends the toolbar back button through the dispatcher, so registered back callbacks run
        // as they would for the system back key.
        getOnBackPressedDispatcher().onBackPressed();
    }

    // endregion
}
