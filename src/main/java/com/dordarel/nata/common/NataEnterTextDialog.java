/*
 * Builds a text-entry dialog with one or two input fields from a single inflated layout. Callers
 * set options on the nested Builder, which only records resource ids, input types and listeners.
 * create() then inflates the layout, applies the settings that are set, and wires the OK and
 * Cancel buttons to the stored listeners. Each button click runs its listener first and then hides
 * the soft keyboard through whichever field has focus. The back key also hides the keyboard before
 * the event goes on to an optional key listener, and showErrorMessage lets a listener report a
 * formatted error from inside the dialog.
 */
package com.dordarel.nata.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dordarel.nata.R;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class NataEnterTextDialog extends AlertDialog {

    /**
     * Private so dialogs come only from Builder.create(), which always passes cancelable false and
     * no cancel listener.
     */
    private NataEnterTextDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Hides the keyboard through the first field when it has focus and otherwise through the
     * second, even when the second field was never made visible.
     */
    private static void hideKeyboard(Context context, EditText inputEditText, EditText inputEditText2) {
        if (inputEditText.hasFocus()) {
            NataActivity.hideKeyboard(context, inputEditText);
        } else {
            NataActivity.hideKeyboard(context, inputEditText2);
        }
    }

    /**
     * Formats the resource string with String.format, so args must match its placeholders; the
     * error appears as a separate alert above this dialog, ignores taps outside, and its Close
     * button only dismisses it.
     */
    public void showErrorMessage(int message, Object... args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(String.format(this.getContext().getString(message), args));
        builder.setPositiveButton(R.string.close, (dialog, which) -> {
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The listener may throw GeneralSecurityException or IOException; the click handlers in
     * create() print these and carry on to hide the keyboard without dismissing the dialog.
     */
    @FunctionalInterface
    public interface OnButtonClickListener {
        void onButtonClick(NataEnterTextDialog inputDialog, Button button, EditText editText) throws GeneralSecurityException, IOException;
    }

    /**
     * Used only for the positive button, and only after withPositiveButton2; it receives both
     * fields and cannot throw checked exceptions.
     */
    @FunctionalInterface
    public interface OnButtonClickListener2 {
        void onButtonClick(NataEnterTextDialog settingsDialog, Button button, EditText editText1, EditText editText2);
    }

    /**
     * A zero value means the layout's default is kept: create() applies hints, button texts and
     * input types only when they are positive and the title only when it is non-zero.
     */
    public static class Builder {

        private final Context context;
        private boolean canceledOnTouchOutside = false;
        private int titleId = 0;
        private int hintId = 0;
        private int positiveButtonTextId = 0;
        private OnButtonClickListener positiveButtonListener = null;
        private OnButtonClickListener2 positiveButtonListener2 = null;
        private int negativeButtonTextId = 0;
        private OnButtonClickListener negativeButtonListener = null;
        /**
         * create() only ever makes the second field visible; when this stays false the layout's
         * own visibility for it is kept.
         */
        private boolean hasInput2 = false;
        private int hintId2 = 0;
        private OnKeyListener onKeyListener = null;
        private int inputType = 0;
        private int inputType2 = 0;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withOkAsPositiveButton(OnButtonClickListener listener) {
            return this.withPositiveButton(R.string.ok, listener);
        }

        /**
         * Overwrites any earlier negative text and listener; the new listener calls cancel(), so
         * the dialog's cancel path runs rather than a plain dismiss.
         */
        public Builder withCancelAsNegativeButton() {
            return this.withNegativeButton(R.string.cancel, (dialogInput, button, editText) -> dialogInput.cancel());
        }

        /**
         * Each call inflates a new layout and returns a new dialog. The click and key lambdas read
         * the builder's listener fields at event time, so changing the builder after create()
         * still changes what those buttons do.
         */
        public NataEnterTextDialog create() {
            final NataEnterTextDialog dialog = new NataEnterTextDialog(context, false, null);

            // set dialog content
            View layout = LayoutInflater.from(context).inflate(R.layout.layout_nata_enter_text, null, false);

            final TextView titleTextView = layout.findViewById(R.id.dialogTitle);

            final Button okButton = layout.findViewById(R.id.dialogButtonOK);
            final Button cancelButton = layout.findViewById(R.id.dialogButtonCancel);

            final EditText inputEditText = layout.findViewById(R.id.inputEditText);
            final EditText inputEditText2 = layout.findViewById(R.id.inputEditText2);

            if (hintId > 0) {
                inputEditText.setHint(hintId);
            }
            if (hintId2 > 0) {
                inputEditText2.setHint(hintId2);
            }

            // The view is attached before the widgets are configured; both work because the
            // widgets were looked up in the inflated layout, not in the dialog.
            dialog.setView(layout);

            if (titleId != 0) {
                titleTextView.setText(titleId);
            }

            if (positiveButtonTextId > 0) {
                okButton.setText(positiveButtonTextId);
            }

            if (hasInput2) {
                inputEditText2.setVisibility(View.VISIBLE);
            }

            if (inputType > 0) {
                inputEditText.setInputType(inputType);
            }

            if (inputType2 > 0) {
                inputEditText2.setInputType(inputType2);
            }

            // Only one positive listener can be set, because each positive setter clears the
            // other. With neither set, a click only hides the keyboard, and the keyboard is hidden
            // after the listener has run.
            okButton.setOnClickListener(v -> {
                if (positiveButtonListener != null) {
                    try {
                        positiveButtonListener.onButtonClick(dialog, okButton, inputEditText);
                    } catch (GeneralSecurityException | IOException e) {
                        e.printStackTrace();
                    }
                } else if (positiveButtonListener2 != null) {
                    positiveButtonListener2.onButtonClick(dialog, okButton, inputEditText, inputEditText2);
                }
                hideKeyboard(context, inputEditText, inputEditText2);
            });

            if (negativeButtonTextId > 0) {
                cancelButton.setText(negativeButtonTextId);
            }
            // Without a negative listener the Cancel button only hides the keyboard and leaves the
            // dialog open.
            cancelButton.setOnClickListener(v -> {
                if (negativeButtonListener != null) {
                    try {
                        negativeButtonListener.onButtonClick(dialog, cancelButton, inputEditText);
                    } catch (GeneralSecurityException | IOException e) {
                        e.printStackTrace();
                    }
                }
                hideKeyboard(context, inputEditText, inputEditText2);
            });

            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            // start with an empty input
            inputEditText.setText("");

            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                // A fully transparent background lets only the inflated layout's own drawing show
                // around the content.
                dialogWindow.setBackgroundDrawable(new ColorDrawable(0x0));
            }
            dialog.setOnKeyListener((dia, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideKeyboard(context, inputEditText, inputEditText2);
                }
                // Without a listener this returns false, so the key keeps the dialog's default
                // handling.
                return onKeyListener != null ? onKeyListener.onKey(dia, keyCode, event) : false;
            });
            return dialog;
        }

        public Builder withCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder withHint(int hintId) {
            this.hintId = hintId;
            return this;
        }

        public Builder withHint2(int hintId) {
            this.hintId2 = hintId;
            return this;
        }

        public Builder withInput2() {
            this.hasInput2 = true;
            return this;
        }

        /**
         * Same as withInput2() but also sets the second hint in one call.
         */
        public Builder withInput2(int hintId2) {
            this.hasInput2 = true;
            this.hintId2 = hintId2;
            return this;
        }

        public Builder withInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder withInputType2(int inputType2) {
            this.inputType2 = inputType2;
            return this;
        }

        public Builder withNegativeButton(int textId, OnButtonClickListener listener) {
            this.negativeButtonTextId = textId;
            this.negativeButtonListener = listener;
            return this;
        }

        public Builder withOnKeyListener(OnKeyListener onKeyListener) {
            this.onKeyListener = onKeyListener;
            return this;
        }

        /**
         * The two positive setters exclude each other: each one clears the other's listener, so
         * the last call decides which listener runs.
         */
        public Builder withPositiveButton(int textId, OnButtonClickListener listener) {
            this.positiveButtonTextId = textId;
            this.positiveButtonListener = listener;
            this.positiveButtonListener2 = null;
            return this;
        }

        public Builder withPositiveButton2(int textId, OnButtonClickListener2 listener) {
            this.positiveButtonTextId = textId;
            this.positiveButtonListener = null;
            this.positiveButtonListener2 = listener;
            return this;
        }

        public Builder withTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }
    }
}
