/*
 * Shows one month of the balance: it loads that month's movements from NataDB into movementList,
 * which the adapter also reads. It also shows credit, debit and profit totals, and counts
 * appointments not yet moved into the balance. Row clicks record the selected movement, and the
 * host calls the package-private new, edit, delete and move methods. refreshData clears the
 * selection and reloads everything. It runs in onResume, so returning from AddMovementActivity
 * shows the changes. The month is changed through setCalendar, nextPressed and prevPressed.
 */
package com.dordarel.nata.balance;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.CalendarFragmentUtils;
import com.dordarel.nata.common.INataClickListener;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.db.NataDB;

import java.util.Calendar;
import java.util.List;

public class BalanceFragment extends Fragment {

    /**
     * The hash code in the tag tells apart the several instances the pager keeps alive.
     */
    private final String TAG = "BalanceFragment" + " (" + String.format("%08X", hashCode()) + ")";

    private Calendar calendar = Calendar.getInstance();
    private NataDB nataDB;
    /**
     * This same list instance is handed to the adapter, so it must be refilled, not reassigned,
     * for notifyDataSetChanged to show new rows.
     */
    private List<Movement> movementList = Lists.newArrayList();
    private Movement selectedMovement = null;
    private Resources resources;

    private TextView notMovedTextView;
    private BalanceRecyclerViewAdapter balanceRecyclerViewAdapter;
    private NataRecyclerView tableRecyclerView;
    private TextView totalCreditTextView;
    private TextView totalDebitTextView;
    private TextView totalProfitTextView;
    private Button moveButton;

    /**
     * These three values are set by refreshTable and read by moveClick; toMillis may have been cut
     * back to the end of yesterday.
     */
    private int notMovedCount = 0;
    private long toMillis = 0;
    private long fromMillis = 0;

    private IBalanceManager balanceManager = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "In onCreateView");

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_balance_content, container, false);

        Context context = getContext();
        // nataDB and the adapter exist only after this runs, so refreshData and the click methods
        // depend on the view having been created.
        nataDB = new NataDB(context);

        resources = getResources();

        balanceRecyclerViewAdapter =
                new BalanceRecyclerViewAdapter(getActivity(), movementList, NataGeneralParams.getCurrencySign(context, resources));

        tableRecyclerView = viewGroup.findViewById(R.id.balance_table_recycler_view);

        INataClickListener nataClickListener = new INataClickListener() {

            @Override
            public boolean onItemClick(int position, View view) {
                updateControls("Clicked", position);
                return false;
            }

            @Override
            public boolean onItemLongClick(int position, View view) {
                updateControls("Long Clicked", position);
                return false;
            }

            @Override
            public boolean onItemDoubleClick(int position, View view) {
                updateControls("Double Clicked", position);
                // double clicking on a movement opens it for editing
                showEditDialog();
                return false;
            }

            @Override
            public void onUnSelect() {
            }

            private void updateControls(String what, int position) {
                // Selection is stored by row object rather than by position, so it stays
                // meaningful until the next refresh clears it.
                selectedMovement = movementList.get(position);
                if (null != selectedMovement) {
                    Log.i(TAG, what + " on Movement ID " + selectedMovement.getID());
                    if (null != balanceManager) {
                        balanceManager.enableEditButtons( true);
                    }
                }
            }
        };

        tableRecyclerView.setAdapter(balanceRecyclerViewAdapter);
        tableRecyclerView.setNataClickListener(nataClickListener);

        notMovedTextView = viewGroup.findViewById(R.id.balance_num_not_moved_text);
        totalCreditTextView = viewGroup.findViewById(R.id.balance_total_credit_text);
        totalDebitTextView = viewGroup.findViewById(R.id.balance_total_debit_text);
        totalProfitTextView = viewGroup.findViewById(R.id.balance_total_profit_text);
        moveButton = viewGroup.findViewById(R.id.balance_button_move);

        return viewGroup;
    }

    void setBalanceManager(IBalanceManager balanceManager) {
        this.balanceManager = balanceManager;
        Log.d(TAG, "In setBalanceManager");
    }

    /**
     * The Calendar is kept by reference, so nextPressed and prevPressed also move the caller's
     * object.
     */
    void setCalendar(Calendar newCalendar, boolean listNeedsRefresh) {
        calendar = newCalendar;
        if(listNeedsRefresh) {
            refreshData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    private void incrementCalendar() {
        calendar.add(Calendar.MONTH, 1);
    }

    private void decrementCalendar() {
        calendar.add(Calendar.MONTH, -1);
    }

    void nextPressed(boolean listNeedsRefresh) {
        incrementCalendar();
        if(listNeedsRefresh) {
            refreshData();
        }
    }

    void prevPressed(boolean listNeedsRefresh) {
        decrementCalendar();
        if(listNeedsRefresh) {
            refreshData();
        }
    }

    /**
     * The selection is cleared before reloading because row positions and contents may change.
     */
    void refreshData() {
        selectedMovement = null;
        if(null != tableRecyclerView) {
            tableRecyclerView.setUnselected();
        }
        refreshTable();
    }

    private void showEditDialog() {
        // Edit this Movement
        Intent intent = new Intent(getActivity().getApplicationContext(), AddMovementActivity.class);
        intent.putExtra("EditMovementID", selectedMovement.getID());
        startActivity(intent);

        // This reload runs right after launching the editor; the reload that reflects the edit
        // comes from onResume when the user returns.
        refreshData();
    }

    private List<Movement> getMovementList() {

        Log.d(TAG, "In getMovementList");

        // Cloning keeps the month computation from moving the shared calendar.
        Calendar calTo = (Calendar) calendar.clone();
        calTo.set(Calendar.DAY_OF_MONTH, calTo.getActualMaximum(Calendar.DAY_OF_MONTH));
        toMillis = CalendarFragmentUtils.getEndOfDayMillis(calTo);

        // calFrom is the same object as calTo, so toMillis must be read before day 1 is set. For a
        // 30-day month, day 15 becomes day 30 end-of-day, then day 1 start-of-day.
        Calendar calFrom = calTo;
        calFrom.set(Calendar.DAY_OF_MONTH, 1);
        fromMillis = CalendarFragmentUtils.getStartOfDayMillis(calFrom);

        // refreshTable ignores this return value and then reads movementList, so it relies on the
        // list passed here being updated.
        return nataDB.balanceGetMovements(movementList, fromMillis, toMillis);
    }

    private void refreshTable() {
        Log.d(TAG, "In refreshTable");

        getMovementList();

        balanceRecyclerViewAdapter.notifyDataSetChanged();

        if(null != balanceManager) {
            // Edit buttons are enabled only with a selection; right after refreshData the
            // selection is null, so they are disabled.
            if (0 == movementList.size() || null == selectedMovement) {
                balanceManager.enableEditButtons(false);
            } else {
                balanceManager.enableEditButtons(true);
            }
        }

        float totalCredit = 0;
        float totalDebit = 0;

        // Totals cover every listed movement; profit is credit minus debit, for example 300 − 120
        // = 180.
        for(Movement movement: movementList) {
            totalCredit += movement.getCredit();
            totalDebit += movement.getDebits();
        }

        BalanceRecyclerViewAdapter.setAmountTextView(totalCreditTextView, totalCredit, false);
        BalanceRecyclerViewAdapter.setAmountTextView(totalDebitTextView, totalDebit, false);
        BalanceRecyclerViewAdapter.setAmountTextView(totalProfitTextView, totalCredit - totalDebit, false);

        // tricky thing here: If we're in the "current" month, limit the To date to max yesterday
        // remember - it's the User's decision whether to make these "not yet moved" appointments
        // To Move or not - we can't do it automatically!

        long now = System.currentTimeMillis();

        boolean countNotMoved = true;
        // A past month counts its whole range. The current month counts only up to the end of
        // yesterday, so on day 1 the range ends before it starts. A future month counts nothing.
        if(now <= toMillis) {
            // if current month (i.e., we're in the current month)
            if(now >= fromMillis && now <= toMillis) {
                Calendar calTo = Calendar.getInstance();
                calTo.add(Calendar.DATE, -1);
                toMillis = CalendarFragmentUtils.getEndOfDayMillis(calTo);
            }
            else {
                // future month - nothing to count
                countNotMoved = false;
            }
        }

         notMovedCount = 0;
         if(countNotMoved) {
             notMovedCount = nataDB.appointmentGetNumberNotMovedToBalance(fromMillis, toMillis);
         }

        notMovedTextView.setText(String.valueOf(notMovedCount));
        // The move button is usable only when at least one appointment is waiting in the counted
        // range.
        moveButton.setEnabled(notMovedCount > 0);
    }

    void moveClick() {
        // The positive ranges show that refreshTable has run; moving uses the possibly shortened
        // toMillis, so today's appointments are never moved.
        if(notMovedCount > 0 && toMillis > 0 && fromMillis > 0) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(resources.getString(R.string.activity_balance_sure_move, notMovedCount))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, id) -> {
                        // Only a successful move triggers a refresh; a failure is logged and the
                        // table is left as it was.
                        boolean isOK = nataDB.moveRangeAppointmentsToBalance(getContext(), fromMillis, toMillis);
                        if(!isOK) {
                            Log.e(TAG, "Failed to Move Appointments to Balance");
                            return;
                        }
                        refreshData();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    void newClick() {
        // New Movement
        Intent intent = new Intent(getActivity().getApplicationContext(), AddMovementActivity.class);
        intent.putExtra("TimeInMillis", calendar.getTimeInMillis());

        startActivity(intent);
    }

    void deleteClick() {
        if(null == selectedMovement) {
            return;
        }

        // The ID is copied because the confirmation runs later, and a refresh in between would
        // null selectedMovement.
        final long selectedMovementID = selectedMovement.getID();
        Log.d(TAG,"onDeleteClick: selectedMovement ID " + selectedMovementID);

        String amountString;
        String creditOrDebitString;
        // Uses the same rule as AddMovementActivity: nonzero debits means a debit, otherwise the
        // credit amount is shown.
        float movementAmount = selectedMovement.getDebits();

        if(movementAmount == 0) {
            creditOrDebitString = resources.getString(R.string.activity_balance_table_column_credit);
            movementAmount = selectedMovement.getCredit();
        }
        else {
            creditOrDebitString = resources.getString(R.string.activity_balance_table_column_debit);
        }

        amountString = selectedMovement.getDetails() + " " +
                BalanceRecyclerViewAdapter.getFormattedAmountString(movementAmount, true) +
                " " + creditOrDebitString;

        new AlertDialog.Builder(getActivity())
                .setMessage(resources.getString(R.string.activity_balance_sure_delete,amountString))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes), (dialog, id) -> {
                    boolean isOK = nataDB.balanceDeleteMovementByID(selectedMovementID);
                    if(!isOK) {
                        Log.e(TAG, "Failed to Delete Movement ID " + selectedMovementID);
                    }
                    // The table is reloaded whether or not the delete succeeded.
                    refreshData();
                })
                .setNegativeButton(resources.getString(R.string.no), null)
                .show();
    }

    void editClick() {
        if (null == selectedMovement) {
            return;
        }

        Log.d(TAG, "onEditClick: selectedMovement ID " + selectedMovement.getID());

        showEditDialog();
    }

    /**
     * Returns the live object, not a copy.
     */
    Calendar getCalendar() {
        return calendar;
    }
}
