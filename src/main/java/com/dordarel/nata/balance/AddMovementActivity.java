/*
 * Lets the user add a new balance movement or edit an existing one, with the mode chosen by intent
 * extras. onCreate reads "EditMovementID". A nonzero ID loads that movement from nataDB and
 * pre-fills the amount, the credit/debit choice, the reference, the details and the date.
 * Otherwise the date comes from "TimeInMillis". onOKClick validates the fields, parses the date
 * text and the amount, then either updates the loaded movement or adds a new one, and finishes
 * with RESULT_OK on success. onDateClick opens a picker that writes back into the same date field
 * using the format onOKClick parses, so the two must stay consistent.
 */
package com.dordarel.nata.balance;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataDatePickerFragment;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddMovementActivity extends NataFragmentActivity {

    private final String TAG = AddMovementActivity.class.getSimpleName();

    /**
     * Null means add mode; onOKClick branches on this to choose between update and insert.
     */
    private Movement editMovement = null;
    private TextView dateTextView;
    private TextView amountTextView;
    private TextView detailsTextView;
    private TextView referenceTextView;
    private RadioButton  creditRadioButton;
    private RadioButton  debitRadioButton;
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_balance_add_movement);
        removeBackgroundDrawable();

        Intent intent = getIntent();

        resources = getResources();

        dateTextView = (TextView)findViewById(R.id.add_movement_date_text);
        amountTextView = (TextView)findViewById(R.id.add_movement_amount_text);
        detailsTextView = (TextView)findViewById(R.id.add_movement_details_text) ;
        referenceTextView = (TextView)findViewById(R.id.add_movement_reference_text);
        creditRadioButton = (RadioButton) findViewById(R.id.add_movement_radio_credit);
        debitRadioButton = (RadioButton) findViewById(R.id.add_movement_radio_debit);

        final TextView currencyLabelTextView = findViewById(R.id.add_movement_currency_label);
        currencyLabelTextView.setText(NataGeneralParams.getCurrencySign(this, resources));

        long timeInMillis = 0;

        // are we editing an existing movement?
        long editID = intent.getLongExtra("EditMovementID", 0);

        // An ID of 0 is the "not editing" signal, which is also the default when the extra is
        // absent.
        if(editID != 0) {

            TextView textViewTitle = findViewById(R.id.add_movement_text_title);
            textViewTitle.setText(R.string.activity_add_movement_title_edit);

            editMovement = nataDB.balanceGetMovementByID(editID);

            // An unknown ID shows an error and closes the screen; the return stops the rest of
            // onCreate from dereferencing the null movement.
            if(null == editMovement) {
                showToastLong(R.string.activity_add_movement_error_unknown);
                finish();
                return;
            }

            // A movement keeps its amount in either debits or credit, and zero debits is read as a
            // credit. For example, debits 0 and credit 50 checks Credit and shows 50, while debits
            // 20 checks Debit and shows 20.
            float absAmount = editMovement.getDebits();
            if(absAmount == 0) {
                creditRadioButton.setChecked(true);
                debitRadioButton.setChecked(false);
                absAmount = editMovement.getCredit();
            }
            else {
                creditRadioButton.setChecked(false);
                debitRadioButton.setChecked(true);
            }
            // if this movement is part of a group, don't allow changing between credit and debit
            if(editMovement.getTreatmentGroupID() > 0) {
                creditRadioButton.setEnabled(false);
                debitRadioButton.setEnabled(false);
            }

            // The unsigned amount is formatted by the same helper the balance table uses.
            amountTextView.setText(BalanceRecyclerViewAdapter.getFormattedAmountString(absAmount, false));
            referenceTextView.setText(editMovement.getReference());
            detailsTextView.setText(editMovement.getDetails());
            timeInMillis = editMovement.getBalanceDate();
        }
        else {
            // Missing extra gives 0, which the Calendar below turns into the epoch date.
            timeInMillis = intent.getLongExtra("TimeInMillis", 0);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        // The displayed text must be parseable by NataGeneralParams.getSimpleDateFormat in
        // onOKClick, or saving fails with the generic error.
        String dateString = NataGeneralParams.formatDate(this, cal.getTime());

        dateTextView.setText(dateString);

    }

    public void onOKClick(View view) {

        long balanceDate = 0;
        float amount = 0;
        String reference = "";
        String details = "";

        // check amount first
        String amountStr = amountTextView.getText().toString();
        // Only an empty amount is caught here; text with no leading number fails later in
        // DecimalFormat.parse.
        if(0 == amountStr.length()) {
            showToastLong(R.string.activity_add_movement_error_amount_empty);
            return;
        }

        // check credit or debit
        if(!creditRadioButton.isChecked() && !debitRadioButton.isChecked()) {
            showToastLong(R.string.activity_add_movement_error_type_not_selected);
            return;
        }

        // try parsing date and amount
        try {
            String balanceDateStr = dateTextView.getText().toString().trim();

            SimpleDateFormat dateFormat = NataGeneralParams.getSimpleDateFormat(this);

            Date date =
                    dateFormat.parse(balanceDateStr);
            Calendar cal = Calendar.getInstance();
            // Default-locale symbols make the decimal separator match the user's locale, so "12,5"
            // parses to 12.5 in a comma locale. DecimalFormat.parse reads the longest numeric
            // prefix, so "12abc" gives 12.
            DecimalFormat formatter = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.getDefault()));
            cal.setTime(date);
            balanceDate = cal.getTimeInMillis();
            amount = formatter.parse(amountStr).floatValue();
        }
        catch(ParseException | NumberFormatException e) {
            Log.e(TAG, ":", e);
            showToastLong(R.string.activity_add_movement_error_unknown);
            return;
        }

        // check reference and details
        reference = referenceTextView.getText().toString();
        details = detailsTextView.getText().toString();
        // Details are required, but the reference may be left empty.
        if(0 == details.length()) {
            showToastLong(R.string.activity_add_movement_error_type_not_details);
            return;
        }

        boolean success = false;
        if(null != editMovement) {
            // Exactly one side receives the amount and the other is zeroed, which keeps the rule
            // onCreate and BalanceFragment.deleteClick rely on to tell credits from debits.
            if(creditRadioButton.isChecked()) {
                editMovement.setCredit(amount);
                editMovement.setDebits(0);
            }
            else {
                editMovement.setCredit(0);
                editMovement.setDebits(amount);
            }
            editMovement.setBalanceDate(balanceDate);
            editMovement.setReference(reference);
            editMovement.setDetails(details);
            success = nataDB.balanceUpdateMovement(editMovement);
        }
        else {
            // The credit flag comes from the radio button; the amount itself is always passed
            // unsigned.
            success = nataDB.balanceAddMovement(this, balanceDate, amount, creditRadioButton.isChecked(), reference, 0, details);
        }

        if(!success) {
            showToastLong(R.string.activity_add_movement_error_unknown);
            return;
        }

        // The caller does not need this result, because BalanceFragment starts this screen with
        // startActivity and reloads in its onResume.
        setResult(RESULT_OK);
        finish();
    }

    public void onCancelClick(View view) {
        finish();
    }

    /**
     * The picker fills dateTextView with the same SimpleDateFormat that onOKClick uses to parse
     * it.
     */
    public void onDateClick(View view) {
        NataDatePickerFragment newFragment = new NataDatePickerFragment();
        SimpleDateFormat dateFormat = NataGeneralParams.getSimpleDateFormat(this);
        newFragment.setTextView(dateTextView, dateFormat);
        newFragment.show(getFragmentManager(), resources.getString(R.string.activity_balance_date_title));
    }

    public void onBackClick(View view) {
        finish();
    }
}
