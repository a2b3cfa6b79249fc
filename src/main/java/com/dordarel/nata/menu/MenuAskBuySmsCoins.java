/*
 * Dialog that shows how many SMS coins are left and offers to open the purchase screen. It shows
 * itself from the constructor. Close just dismisses it, while buy starts the purchase activity and
 * then dismisses.
 */
package com.dordarel.nata.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataDialog;
import com.dordarel.nata.smscoins.BuySmsCoinsActivity;

class MenuAskBuySmsCoins extends NataDialog {

  private final int smsCoinsCount;

  MenuAskBuySmsCoins(Context context, int smsCoinsCount) {
    super(context, R.layout.activity_menu_ask_buy_sms_coins, false);
    // Must be assigned before show(), since the first show() runs onCreate, which reads this count
    // into the text view.
    this.smsCoinsCount = smsCoinsCount;
    show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView textViewNumberOfSmsCoins = findViewById(R.id.numberOfSmsCoins);
    Button closeButton = findViewById(R.id.closeButton);
    Button buySmsCoinsButton = findViewById(R.id.buySmsCoinsButton);
    textViewNumberOfSmsCoins.setText(String.valueOf(smsCoinsCount));
    // Captured once so both click listeners start activities from the dialog's own context.
    Context context = getContext();
    closeButton.setOnClickListener(v -> dismiss());
    buySmsCoinsButton.setOnClickListener(v -> {
      context.startActivity(new Intent(context, BuySmsCoinsActivity.class));
      dismiss();
    });
  }
}
