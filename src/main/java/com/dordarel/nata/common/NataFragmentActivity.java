/*
 * Base activity that gives every screen derived from it the user's dialog theme and language, plus
 * shared helpers for toasts, the keyboard, error alerts and a transparent window.
 * attachBaseContext creates the NataDB instance and wraps the base context through
 * NataLocaleHelper before onCreate runs. onCreate and onResume both reapply the theme read from
 * NataGeneralParams, so a theme changed elsewhere takes effect when the activity comes back, and
 * setTheme also pushes it to the application context.
 */
package com.dordarel.nata.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dordarel.nata.R;
import com.dordarel.nata.db.NataDB;

public abstract class NataFragmentActivity extends androidx.fragment.app.FragmentActivity {

    /******************************************************************************************************
     * NataDB
     ******************************************************************************************************/
    protected NataDB nataDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int resourceId = NataGeneralParams.getInstance(this).getTheme().getThemeResourceValueDialog();
        this.setTheme(resourceId);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Set in the earliest lifecycle hook, so nataDB is already non-null when subclasses reach
        // onCreate.
        nataDB = new NataDB(this);
        super.attachBaseContext(NataLocaleHelper.generateNewContextWrapper(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
        int resourceId = NataGeneralParams.getInstance(this).getTheme().getThemeResourceValueDialog();
        this.setTheme(resourceId);
    }

    @Override
    public void setTheme(int resourceId) {
        super.setTheme(resourceId);
        // Also themes the application context, so views built from it match the activity.
        this.getApplicationContext().setTheme(resourceId);
    }

    /**
     * Toasts and keyboard helpers use the base context, which is the locale-wrapped one from
     * attachBaseContext.
     */
    protected void showToastLong(int messageResourceId, Object... args) {
        NataActivity.showToast(this.getBaseContext(), this.getResources(), Toast.LENGTH_LONG, messageResourceId, args);
    }

    protected void showToastLong(String messageStr) {
        NataActivity.showToast(this.getBaseContext(), Toast.LENGTH_LONG, messageStr);
    }

    protected void hideKeyboard(EditText editText) {
        NataActivity.hideKeyboard(this.getBaseContext(), editText);
    }

    protected void showKeyboard(EditText editText) {
        NataActivity.showKeyboard(this.getBaseContext(), editText);
    }

    /**
     * A null title makes showErrorMessageInternal show the message with no title.
     */
    protected void showErrorMessage(int stringId, Object... args) {
        showErrorMessage(null, stringId, args);
    }

    protected void showErrorMessage(String title, int stringId, Object... args) {
        showErrorMessageInternal(title, String.format(this.getString(stringId), args));
    }

    private void showErrorMessageInternal(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            // The title is the given text followed by a space and the localized error word, e.g.
            // "Backup" becomes "Backup " plus that word.
            builder.setTitle(title + " " + this.getResources().getString(R.string.error));
        }

        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void removeBackgroundDrawable() {
        Window window = this.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
