/*
 * Dialog that shows one titled tip with a close button and a "do not show again" check box. The
 * caller passes a listener through showTip; pressing close dismisses the dialog, reports the tip's
 * ID and the check box state to that listener, then drops the listener. The views are looked up
 * and filled in onCreate from fields set in the constructor.
 */
package com.dordarel.nata.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.dordarel.nata.R;

public class NataShowcaseTip extends Dialog {
    private final static String TAG = "NataShowcaseTip";
    /**
     * Identifies the tip to the listener; NataShowcaseTipsManager also uses it as the key of its
     * stored "shown" flag.
     */
    private final String id;

    private String contentTitle;
    private String content;
    private CheckBox checkBoxDoNotShowAgain;

    private NataShowcaseTipListener showcaseTipListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because the window's features are fixed once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_tip);

        Window window = getWindow();
        if (window != null) {
            // Removes the default dialog window background so only the layout's own drawing shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        TextView textViewContent = (TextView) findViewById(R.id.textViewContent);
        Button buttonClose = (Button) findViewById(R.id.buttonClose);
        checkBoxDoNotShowAgain = (CheckBox) findViewById(R.id.checkBoxDoNotShowAgain);

        buttonClose.setOnClickListener(view ->{
            hideTip();
        });

        textViewTitle.setText(contentTitle);
        textViewContent.setText(content);
    }

    public NataShowcaseTip(Context context, String id, @StringRes int contentResID) {
        this(context, id, context.getString(contentResID));
    }

    public NataShowcaseTip(Context context, String id, String content) {
        // The title defaults to the shared showcase tip title string.
        this(context, id, context.getString(R.string.showcase_tip_title), content);
    }

    private NataShowcaseTip(Context context, String id, String contentTitle, String content) {
        super(context);
        this.id = id;
        this.contentTitle = contentTitle;
        this.content = content;
    }

    /**
     * The listener is cleared after it is called, so a second close does not report the tip again;
     * any exception is logged rather than thrown to the click handler.
     */
    private void hideTip() {
        try {
            dismiss();

            if (showcaseTipListener != null) {
                showcaseTipListener.tipClosed(id, checkBoxDoNotShowAgain.isChecked());
            }

            showcaseTipListener = null;
        } catch (Exception e) {
            Log.e(TAG, ": ", e);
        }
    }

    /**
     * Package-private, so tips are shown through the manager, which supplies the listener.
     */
    void showTip(NataShowcaseTipListener showcaseTipListener) {
        this.showcaseTipListener = showcaseTipListener;
        show();
    }

    public String getID() {
        return id;
    }
}
