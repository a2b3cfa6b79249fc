/*
 * Shows the user's SMS coin balance and opens the purchase dialog. refreshOwnedCoins clears the
 * count and disables Buy, then on a worker thread has billing check purchased coins and reads the
 * Firestore balance, posting the number back to the views. A successful purchase result triggers
 * another refresh.
 */
package com.dordarel.nata.smscoins;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.license.NataInAppBilling;

public class SmsCoinsActivity extends NataActivity {
    private static final String TAG = SmsCoinsActivity.class.getSimpleName();

    /**
     * Request code matched in onActivityResult to recognise the return from the purchase dialog.
     */
    private static final int INTENT_REQUEST_BUY_SMS_COINS = 2012;

    private TextView numberOfSmsCoins;
    private Button buySmsCoinsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_coins);

        numberOfSmsCoins  = findViewById(R.id.numberOfSmsCoins);
        buySmsCoinsButton  = findViewById(R.id.buySmsCoinsButton);
        refreshOwnedCoins();
    }

    private void refreshOwnedCoins() {
        NataInAppBilling inAppBilling = NataInAppBilling.getInstance(this);
        numberOfSmsCoins.setText("");
        buySmsCoinsButton.setEnabled(false);
        // The Firestore read blocks with Tasks.await, so the work runs on its own thread and
        // touches the views again only through runOnUiThread.
        new Thread(() -> {
            inAppBilling.checkPurchasedCoins(this);

            final int purchasedSmsCoins = NataFirestoreSmsCoins.getInstance().getPurchasedSmsCoinsCount(SmsCoinsActivity.this);
            runOnUiThread(() -> {
                numberOfSmsCoins.setText(String.valueOf(purchasedSmsCoins));
                buySmsCoinsButton.setEnabled(true);
            });
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        if (resultCode != RESULT_OK) {
            Log.w(TAG, "onActivityResult resultCode NOT OK: " + resultCode + " (reqCode=" + requestCode + ")");
            return;
        } else {
            // Only RESULT_OK, which BuySmsCoinsActivity sets after a successful purchase,
            // refreshes the balance.
            if (requestCode == INTENT_REQUEST_BUY_SMS_COINS) {
                refreshOwnedCoins();
            }
        }
    }

    public void onBuySmsCoinsClick(View view) {

        final Intent buySmsCoinsIntent = new Intent(this, BuySmsCoinsActivity.class);

        startActivityForResult(buySmsCoinsIntent, INTENT_REQUEST_BUY_SMS_COINS);
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onCloseClick(View view) {
        finish();
    }

}
