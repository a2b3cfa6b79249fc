/*
 * Shows a date picker dialog and writes the chosen date, as formatted text, into a TextView. Call
 * setTextView before show, because onCreateDialog opens the picker at the year, month and day that
 * setTextView computed. onDateSet formats the chosen date with the stored SimpleDateFormat and
 * sets the text. A recreated fragment loses the TextView and format fields, so the view id is
 * saved in the instance state and both are recovered in onDateSet.
 */
package com.dordarel.nata.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dordarel.nata.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NataDatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private final String TAG = "NataDatePickerFragment";
    private static final String DIALOG_FRAGMENT_TAG = "datePicker";
    private static final String KEY_TEXT_VIEW_ID = "textViewId";
    private TextView dateEditText;
    private int textViewId = View.NO_ID;
    private SimpleDateFormat dateFormat;
    private int year, month, day;
    private String title = "";

    public void setTextView(TextView editText, SimpleDateFormat dateFormat) {
        setTextView(editText, dateFormat, 0);
    }

    /**
     * If the text still equals the R.string.select prompt, nothing has been picked yet. In that
     * case, a date of 0 starts the picker 30 years before today, and any other value is read as
     * epoch milliseconds. Otherwise the current text is parsed with dateFormat.
     */
    public void setTextView(TextView editText, SimpleDateFormat dateFormat, long date) {
        this.dateEditText = editText;
        this.dateFormat = dateFormat;

        try {
            String dateText = this.dateEditText.getText().toString().trim();
            Calendar calendarToUse = Calendar.getInstance();
            String selectText = this.dateEditText.getContext().getResources().getText(R.string.select).toString();
            if (dateText.equals(selectText)) {
                if (date == 0) {
                    int currYear = calendarToUse.get(Calendar.YEAR);
                    calendarToUse.set(Calendar.YEAR, currYear - 30);
                } else {
                    calendarToUse.setTimeInMillis(date);
                }
            } else {
                Date dateTime = this.dateFormat.parse(dateText);
                calendarToUse.setTime(dateTime);
            }
            year = calendarToUse.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so the
            // value is passed on unchanged.
            month = calendarToUse.get(Calendar.MONTH);
            day = calendarToUse.get(Calendar.DAY_OF_MONTH);
            Log.i(TAG, "year: " + year + ", month: " + month + ", day: " + day);
        } catch (ParseException pe) {
            Log.e(TAG, ": ", pe);
            Calendar fallback = Calendar.getInstance();
            if (date != 0) {
                fallback.setTimeInMillis(date);
            }
            year = fallback.get(Calendar.YEAR);
            month = fallback.get(Calendar.MONTH);
            day = fallback.get(Calendar.DAY_OF_MONTH);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            textViewId = savedInstanceState.getInt(KEY_TEXT_VIEW_ID, View.NO_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the view's id, or the id restored earlier if no view was set after recreation.
        outState.putInt(KEY_TEXT_VIEW_ID, dateEditText != null ? dateEditText.getId() : textViewId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_DARK, this,
                year, month, day);
        pickerDialog.setTitle(title);
        Log.i(TAG, "onCreateDialog");
        return pickerDialog;
    }

    @Override
    public void show(FragmentManager manager, String title) {
        // The title argument becomes the dialog title, while the fragment is always tagged
        // DIALOG_FRAGMENT_TAG. Setting the field after super.show still works, because the dialog
        // is built later, when the transaction runs.
        super.show(manager, DIALOG_FRAGMENT_TAG);
        this.title = title;
        Log.i(TAG, "show");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = GregorianCalendar.getInstance();
        // set changes only the date fields; the time of day stays at the current time.
        cal.set(year, month, day);
        if (this.dateFormat == null) {
            this.dateFormat = NataGeneralParams.getSimpleDateFormat(view.getContext());
        }
        String selectedDate = dateFormat.format(cal.getTime());
        // After recreation the view reference is gone, so the view is looked up in the activity by
        // its saved id. If no view is found, the selected date is dropped with a warning.
        if (dateEditText == null && textViewId != View.NO_ID && getActivity() != null) {
            dateEditText = (TextView) getActivity().findViewById(textViewId);
        }
        if (dateEditText == null) {
            Log.w(TAG, "onDateSet: no text view");
            return;
        }
        dateEditText.setText(selectedDate);
        Log.i(TAG, "onDateSet");
    }
}
