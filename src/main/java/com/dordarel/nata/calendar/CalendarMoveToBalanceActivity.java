/*
 * Moves one appointment's price into the balance from a dialog-style screen. onCreate loads the
 * appointment named by the AppointmentID extra and closes at once unless it is an Appointment not
 * yet moved to balance. It then shows the client, the treatments and the total as an editable
 * amount. onOKClick parses that amount and, when the database accepts the entry, returns RESULT_OK
 * with a RESULT extra of RESULT_MOVED_TO_BALANCE; cancel and back just close.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;

public class CalendarMoveToBalanceActivity extends NataFragmentActivity {
    private EditText amountEditText;

    private Appointment appointment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_calendar_move_to_balance);

        // Disable finish on click outside dialog on all containers
        setFinishOnTouchOutside(false);

        // Retrieve the appointment from the intent
        long appointmentID = getIntent().getLongExtra("AppointmentID", 0);
        AppointmentBase app = nataDB.appointmentGetByID(appointmentID);

        // A missing extra gives id 0; anything other than an unmoved Nata appointment closes the
        // screen with no result, so no second balance entry can be made.
        if (!Appointment.isNataAppointment(app)) {
            finish();
            return;
        }

        Appointment appointment = (Appointment) app;
        // Stores the appointment in the field that onOKClick uses, while checking it.
        if ((this.appointment = appointment).isMovedToBalance()) {
            finish();
            return;
        }

        TextView clientTextView = findViewById(R.id.move_to_balance_client_text);
        TextView treatmentsTextView = findViewById(R.id.move_to_balance_treatments_text);
        amountEditText = findViewById(R.id.move_to_balance_amount_text);
        TextView currencyTextView = findViewById(R.id.move_to_balance_currency_label);

        String clientDisplayText = appointment.getClientName();

        CharSequence treatmentsDisplayText = appointment.toMoveToBalanceDisplayString(this);
        CharSequence amountDisplayText = appointment.getMoveToBalanceTotalPriceDisplayString();

        // Bind Appointment data to views
        clientTextView.setText(clientDisplayText);
        treatmentsTextView.setText(treatmentsDisplayText);
        // The amount starts as the appointment's total and can be edited before confirming.
        amountEditText.setText(amountDisplayText);
        currencyTextView.setText(NataGeneralParams.getCurrencySign(this, getResources()));

        // Keep the soft keyboard hidden when the dialog opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /*
     * Called after clicking on the "OK" button
     */
    public void onOKClick(View view) {
        // Get the amount value
        String selectedAmountText = amountEditText.getText().toString().trim();

        float selectedAmount;
        try {
            // Empty or non-numeric input leaves the dialog open with nothing saved.
            selectedAmount = Float.parseFloat(selectedAmountText);
        } catch (NumberFormatException e) {
            return;
        }

        // If the database call reports failure, the dialog stays open; on success the launching
        // intent is returned with the result extra.
        if (nataDB.balanceAddFromAppointment(this, appointment, selectedAmount)) {
            Intent movedToBalanceIntent = getIntent();
            movedToBalanceIntent.putExtra("RESULT", "RESULT_MOVED_TO_BALANCE");
            setResult(Activity.RESULT_OK, movedToBalanceIntent);
            finish();
        }
    }

    /*
     * Called after clicking on the "cancel" button
     */
    public void onCancelClick(View view) {
        // Finishing without setResult reports RESULT_CANCELED to the caller.
        finish();
    }

    /*
     * Called after clicking on the "back" button
     */
    public void onBackClick(View view) {
        finish();
    }
}
