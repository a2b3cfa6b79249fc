package com.dordarel.nata.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import javax.annotation.Nonnull;

public class NataDialog extends Dialog {

  /**
   * Instantiates a new Nata dialog.
   *
   * @param context   the context
   * @param contentId id of content
   */
  public NataDialog(@Nonnull final Context context,
                    final int contentId) {
    this(context, contentId, false);
  }

  /**
   * Instantiates a new Nata dialog.
   *
   * @param context              the context
   * @param contentId            id of content
   * @param canceledOnTouchOutside true - if you want dismiss dialog on click outside, false otherwise
   */
  public NataDialog(@Nonnull final Context context,
   final int contentId,
   final boolean canceledOnTouchOutside) {
    super( context, NataGeneralParams.getInstance( context).getTheme().getThemeResourceValueDialog());
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(contentId);
    this.setCanceledOnTouchOutside(canceledOnTouchOutside);

    Window dialogWindow = this.getWindow();
    if (dialogWindow != null) {
      dialogWindow.setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
    }
  }

}
