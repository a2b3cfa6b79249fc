/*
 * Shows a dialog-style screen that records a payment toward a treatment group in the balance.
 * onCreate reads the group ID from the intent, loads the group and its existing movements, and
 * prefills the amount with what remains of the price. onOKClick parses the entered amount, adds it
 * through NataDB and returns RESULT_OK with a result extra. Cancel and back just finish, so no
 * result is set.
 */
package com.dordarel.nata.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dordarel.nata.R;
import com.dordarel.nata.balance.Movement;
import com.dordarel.nata.calendar.TreatmentGroup;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataFragmentActivity;
import com.dordarel.nata.common.NataGeneralParams;

import java.util.List;

public class TreatmentGroupMoveToBalanceActivity extends NataFragmentActivity {

    /**
     * Intent extra carrying the group's ID. A missing or 0 value closes the screen at once.
     */
    public static final String INTENT_TREATMENT_GROUP_ID = "TREATMENT_GROUP_ID";
    /**
     * Value put under the "RESULT" extra when a payment was added.
     */
    public static final String INTENT_RESULT_MOVED_TO_BALANCE_VAL = "RESULT_UPDATED";

    private TreatmentGroup treatmentGroup;
    /**
     * Loaded once in onCreate and used both for the already-paid sum and to number the next
     * payment.
     */
    private List <Movement> existMovementArrayList;
    private EditText amountEditText;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_calendar_move_to_balance);

        // Keeps the window open when the user taps outside it.
        this.setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        long treatmentGroupId = intent.getLongExtra(INTENT_TREATMENT_GROUP_ID, 0);
        if (treatmentGroupId == 0) {
            finish();
            return;
        }

        treatmentGroup = nataDB.treatmentGroupGetByID(treatmentGroupId);
        existMovementArrayList = nataDB.balanceGetMovementByTreatmentGroupID(treatmentGroupId);
        if (treatmentGroup == null) {
            finish();
            return;
        }

        // The default amount is the price minus the credits already paid, and never below zero. A
        // price of 300 with 120 paid gives 180; with 350 paid it gives 0.
        float totalTreatmentGroupPaid = treatmentGroup.getPrice();
        float totalAlreadyPaid = 0;
        for (Movement movement: existMovementArrayList) {
            totalAlreadyPaid += movement.getCredit();
        }
        float defaultAmount = totalTreatmentGroupPaid >= totalAlreadyPaid ?
                (totalTreatmentGroupPaid - totalAlreadyPaid) : 0;

        TextView clientTextView = (TextView) findViewById(R.id.move_to_balance_client_text);
        TextView treatmentsTextView = (TextView) findViewById(R.id.move_to_balance_treatments_text);
        amountEditText = (EditText) findViewById(R.id.move_to_balance_amount_text);
        TextView currencyTextView = (TextView) findViewById(R.id.move_to_balance_currency_label);

        String currencySign = NataGeneralParams.getCurrencySign(this, getResources());

        String clientStr = treatmentGroup.getClientName();
        String treatmentsStr = treatmentGroup.getName() + "\n" +
                getString(R.string.price) + ": " +
                treatmentGroup.getPriceFormattedString(currencySign) +
                (totalAlreadyPaid == 0 ? "" :
                        ("\n" + getString(R.string.clients_treatments_history_already_paid) + ": " +
                        NataComponent.getPriceFormattedString(totalAlreadyPaid, false, currencySign))
                );
        // Commas are turned into dots so Float.parseFloat in onOKClick can parse the prefilled
        // text.
        String amountStr = NataComponent.getPriceFormattedString(defaultAmount, false).replace(',', '.');

        clientTextView.setText(clientStr);
        treatmentsTextView.setText(treatmentsStr);
        amountEditText.setText(amountStr);
        currencyTextView.setText(NataGeneralParams.getCurrencySign(this, getResources()));

        // Keeps the keyboard hidden at start, even though the amount field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void onOKClick(View view) {
        String amountStr = amountEditText.getText().toString();
        amountStr = amountStr.trim();
        float amountVal = 0;

        // Empty, unparsable, zero or negative input returns without any message, and the screen
        // stays open.
        try {
            amountVal = Float.parseFloat(amountStr);
            if (amountVal <= 0) {
                return;
            }
        }
        catch (NumberFormatException e) {
            return;
        }
        // The entry is numbered one past the payments loaded in onCreate, so with two earlier
        // payments it becomes payment 3.
        String balanceComments = treatmentGroup.getName() + " " + getString(R.string.clients_treatments_history_payment_number, existMovementArrayList.size() + 1) + " (" + treatmentGroup.getClientName() + ")";

        boolean added = nataDB.balanceAddFromTreatmentGroup(treatmentGroup, amountVal, balanceComments);
        // If the database add fails, no result is set and the screen stays open.
        if (added) {
            Intent intent = getIntent();
            intent.putExtra("RESULT", INTENT_RESULT_MOVED_TO_BALANCE_VAL);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void onCancelClick(View view) {
        finish();
    }

    public void onBackClick(View view) {
        finish();
    }
}
