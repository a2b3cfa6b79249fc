/*
 * Dialog fragment for picking a time into a text view. setTextView seeds the hour and minute from
 * the view's "HH:mm" text, the dialog opens at those values, and onTimeSet writes the choice back
 * zero-padded. The title, time and the view's ID are saved across recreation so the view can be
 * found again in the activity.
 */
package com.dordarel.nata.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import java.util.Locale;

public class NataTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private final static String TAG = NataTimePickerFragment.class.getSimpleName();
    private String title = "";
    private int hour, minute;
    private TextView timeEditText;

    public void setTextView(TextView timeEditText) {
        this.timeEditText = timeEditText;
        // Text without exactly one colon leaves hour and minute as they were, 0 by default; a
        // non-numeric part makes parseInt throw.
        String time = this.timeEditText.getText().toString();
        if (time.length() > 0) {
            String[] splitTime = time.split(":");
            if (splitTime.length == 2) {
                hour = Integer.parseInt(splitTime[0]);
                minute = Integer.parseInt(splitTime[1]);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title", "");
            hour = savedInstanceState.getInt("hour");
            minute = savedInstanceState.getInt("minute");
            if (savedInstanceState.containsKey("textViewId")) {
                // After recreation the text view is looked up again by its saved ID in the new
                // activity.
                timeEditText = (TextView) getActivity().findViewById(savedInstanceState.getInt("textViewId"));
            }
        }
        // The picker starts at the time read from the text view
        Dialog dialog = new TimePickerDialog(getActivity(), TimePickerDialog.THEME_HOLO_DARK, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle(title);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);
        if (timeEditText != null) {
            outState.putInt("textViewId", timeEditText.getId());
        }
    }

    @Override
    public void show(FragmentManager fm, String title) {
        // The fragment tag is fixed as "timePicker" and the second argument becomes the dialog
        // title; the title is stored after super.show, before onCreateDialog runs when the
        // transaction executes.
        super.show(fm, "timePicker");
        this.title = title;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (timeEditText != null) {
            // The default-locale format pads to two digits, e.g. 9 and 5 give "09:05", which
            // setTextView can parse back.
            timeEditText.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
        } else {
            Log.e(TAG, "timeEditText is NULL !!!");
        }
    }
}
