/*
 * Dialog shown from the main menu when actions run low or out, offering a rewarded video ad or a
 * subscription. Its title and message depend on whether any free actions remain. Both offers need
 * a network connection: without one a toast is shown and the dialog stays open, otherwise it hands
 * off to the menu's rewarded ad or the subscription screen and dismisses itself. Each creation
 * reports a screen name to analytics.
 */
package com.dordarel.nata.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dordarel.nata.R;
import com.dordarel.nata.about.BuySubscriptionActivity;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.common.NataActionCounter;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataNetworkUtils;

public class NoMoreActionsLeftDialog extends Dialog {
  private static final String TAG = "NoMoreActionsLeftDialog";

  /**
   * Held as MenuActivity, not a plain Context, because the video button calls showMenuAdRewarded
   * on it.
   */
  private final MenuActivity menuActivity;

  NoMoreActionsLeftDialog(MenuActivity menuActivity) {
    super(menuActivity);
    this.menuActivity = menuActivity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.layout_no_more_actions_left_dialog);
    Context context = getContext();
    final Resources resources = context.getResources();
    Window window = getWindow();
    if (null != window) {
      // Transparent window so only the layout's own shape is drawn, not the default dialog frame.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    Button closeButton = findViewById(R.id.closeButton);
    Button playVideoAdButton = findViewById(R.id.playVideoAdButton);
    Button buySubscriptionButton = findViewById(R.id.buySubscriptionButton);
    TextView titleTextView = findViewById(R.id.title_text_view);
    TextView messageTextView = findViewById(R.id.message_text_view);
    // Exactly zero free actions picks the "no operations" text; any other count picks the "get
    // more operations" text.
    if (NataActionCounter.getFreeActions(context) == 0) {
      titleTextView.setText(R.string.menu_rewarded_launch_title_no_operations);
      messageTextView.setText(R.string.menu_rewarded_launch_content_no_operations);
    } else {
      titleTextView.setText(R.string.menu_rewarded_launch_title_get_more_operations);
      messageTextView.setText(R.string.menu_rewarded_launch_content_get_more_operations);
    }
    closeButton.setOnClickListener(v -> dismiss());
    playVideoAdButton.setOnClickListener(v -> {
      // Checked on every click, so a connection that comes back later lets the same button work
      // without reopening the dialog.
      if (!NataNetworkUtils.isDeviceOnline(context)) {
        Log.w(TAG, "Network is NOT Available");
        NataActivity.showToast(context, resources, Toast.LENGTH_LONG, R.string.about_screen_subscription_no_network);
        return;
      }
      // The rewarded ad is started before dismissing, while this dialog's activity reference is
      // still in use.
      menuActivity.showMenuAdRewarded();
      dismiss();
    });
    buySubscriptionButton.setOnClickListener(v -> {
      if (!NataNetworkUtils.isDeviceOnline(context)) {
        Log.w(TAG, "Network is NOT Available");
        NataActivity.showToast(context, resources, Toast.LENGTH_LONG, R.string.about_screen_subscription_no_network);
        return;
      }
      context.startActivity(new Intent(context, BuySubscriptionActivity.class));
      dismiss();
    });
    // Sent from onCreate, which runs on the first show of each dialog instance.
    NataAnalytics.sendScreenName(menuActivity, "MainMenuRewardedLaunchDialog");
  }
}
