/*
 * Tip dialog drawn just below a given operations layout, with an arrow lined up under that
 * layout's horizontal centre. onCreate makes the window transparent, measures the target layout's
 * on-screen rectangle and pins the dialog to the top at that layout's bottom edge. The arrow is
 * positioned in a show listener, once the dialog's own width is known, using the centre saved in
 * onCreate. Callers open it with showRemoveAdDialog, and the close button dismisses it and tells
 * the given listener once.
 */
package com.dordarel.nata.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordarel.nata.R;

class MenuShowcaseRemoveAd extends Dialog {
  private static final String TAG = "MenuShowcaseRemoveAd";

  /**
   * Screen x of the target layout's centre, written in onCreate and read later by the show
   * listener; it stays 0 when the window or layout is null.
   */
  private int operationsLayoutLocationCenter;

  /**
   * Cleared after its one callback, so closing again doesn't notify a second time.
   */
  private MenuShowcaseRemoveAdListener showcaseRemoveAdListener = null;

  private final LinearLayout operationsLayout;

  /**
   * A null operationsLayout skips placement, leaving the dialog in its default spot.
   */
  MenuShowcaseRemoveAd(Context context, LinearLayout operationsLayout) {
    super(context);
    this.operationsLayout = operationsLayout;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, since window features can't be requested after content is
    // added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.layout_remove_ad);
    setCanceledOnTouchOutside(false); // Stay open when touched outside of the window
    Window window = getWindow();
    final TextView textViewArrow = findViewById(R.id.textViewArrow);
    // Kept invisible until its margin is set, so it isn't drawn at its default spot first.
    textViewArrow.setVisibility(View.INVISIBLE);
    // Runs after onCreate, when the root layout has a real width to centre on.
    setOnShowListener(dialog -> {
      final LinearLayout rootLayout = findViewById(R.id.popup);
      if (null != window) {
        Rect visibleRect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        Log.i(TAG, "visibleFrame.left   = " + visibleRect.left);
        Log.i(TAG, "visibleFrame.right  = " + visibleRect.right);
        Log.i(TAG, "visibleFrame.top    = " + visibleRect.top);
        Log.i(TAG, "visibleFrame.bottom = " + visibleRect.bottom);
        int width = rootLayout.getWidth();
        Log.i(TAG, "rootLayout.getWidth() = " + width);
        Display display = window.getWindowManager().getDefaultDisplay();
        Point sizeSystem = new Point();
        display.getSize(sizeSystem);
        int globalWidth = sizeSystem.x;
        int globalHeight = sizeSystem.y;
        Log.i(TAG, "globalWidth  = " + globalWidth);
        Log.i(TAG, "globalHeight = " + globalHeight);
        // Assumes the dialog is centred horizontally: 1080 wide screen and 900 wide dialog give
        // dialogX 90.
        int dialogX = (globalWidth - width) / 2;
        Log.i(TAG, "dialogX      = " + dialogX);
        // Zero specs mean unspecified size, so this yields the arrow's natural width without
        // depending on layout.
        textViewArrow.measure(0, 0);
        int arrowWidth = textViewArrow.getMeasuredWidth();
        Log.i(TAG, "textViewArrow.getMeasuredWidth()  = " + arrowWidth);
        Log.i(TAG, "textViewArrow.getMeasuredHeight() = " + textViewArrow.getMeasuredHeight());
        // Converts the screen centre into a margin inside the dialog and centres the arrow on it:
        // centre 200, dialogX 90, arrow width 40 and visible left 0 give 200 - 90 - 20 - 0 = 90.
        int arrowX = operationsLayoutLocationCenter - dialogX - arrowWidth / 2 - visibleRect.left;
        Log.i(TAG, "arrowX       = " + arrowX);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textViewArrow.getLayoutParams();
        layoutParams.leftMargin = arrowX;
        textViewArrow.setLayoutParams(layoutParams);
      }
      textViewArrow.setVisibility(View.VISIBLE);
    });
    if ((null != window) && (null != operationsLayout)) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      Context context = getContext();
      Resources resources = context.getResources();
      int statusBarHeight = 0;
      // Looks up the platform's status bar height; if it isn't found the id is 0 and the height
      // stays 0.
      int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
      }
      Log.i(TAG, "statusBarHeight                = " + statusBarHeight);
      Rect viewRect = new Rect();
      // Screen coordinates, which is why the show listener works in screen coordinates too.
      operationsLayout.getGlobalVisibleRect(viewRect);
      Log.i(TAG, "operationsLayout rect.left     = " + viewRect.left);
      Log.i(TAG, "operationsLayout rect.right    = " + viewRect.right);
      Log.i(TAG, "operationsLayout rect.top      = " + viewRect.top);
      Log.i(TAG, "operationsLayout rect.bottom   = " + viewRect.bottom);
      operationsLayoutLocationCenter = viewRect.left + (viewRect.right - viewRect.left) / 2; // Get the center of the view to place the arrow at the correct place
      Log.i(TAG, "operationsLayoutLocationCenter = " + operationsLayoutLocationCenter);
      WindowManager.LayoutParams wlp = window.getAttributes();
      wlp.gravity = Gravity.TOP;
      // With TOP gravity, y is the offset from the top of the area below the status bar, so a
      // layout bottom of 500 and a 60 status bar give 445, five pixels under the layout.
      wlp.y = viewRect.bottom - statusBarHeight + 5;
    }
    Button closeButton = findViewById(R.id.buttonClose);
    closeButton.setOnClickListener(v -> hideTip());
  }

  /**
   * Stores the listener before show() so a close during this showing reaches it.
   */
  void showRemoveAdDialog(MenuShowcaseRemoveAdListener listener) {
    showcaseRemoveAdListener = listener;
    show();
  }

  /**
   * Dismisses first, then notifies; any exception from either is logged and swallowed, so the
   * close button never crashes the menu.
   */
  private void hideTip() {
    try {
      dismiss();
      if (null != showcaseRemoveAdListener) {
        showcaseRemoveAdListener.removeAdClosed();
      }
      showcaseRemoveAdListener = null;
    } catch (Exception e) {
      Log.e(TAG, ": ", e);
    }
  }
}
