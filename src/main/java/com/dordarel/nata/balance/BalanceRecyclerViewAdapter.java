package com.dordarel.nata.balance;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerViewAdapter;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class handles the data for the Balance RecyclerView.
 */
class BalanceRecyclerViewAdapter
        extends NataRecyclerViewAdapter<BalanceRecyclerViewAdapter.DataObjectHolder> {
    /**
     * Two decimals, then the sign with no space, for example 12.5 with "$" gives "12.50$". The
     * width of 2 never pads, because "0.00" is already 4 characters.
     */
    private static final String FORMAT = "%2.2f%s";
    /** Movements - current data. */
    private List<Movement> movementList;
    /** The activity that created this adapter. */
    private FragmentActivity activity;
    /** Currency sign. */
    private static String currencySign;
    /** Locale to format against. */
    private static Locale locale;

    /**
     * Initialize the dataset of the Adapter
     * @param movementList   List of movements.
     * @param cSign          Currency sign for this BalanceRecyclerViewAdapter.
     */
    BalanceRecyclerViewAdapter(FragmentActivity activity,
                               List<Movement> movementList,
                               String cSign) {
        super(activity);
        this.activity = activity;
        this.movementList = movementList;
        // The sign and locale are static, so the most recently built adapter sets them for every
        // instance and for the static helpers.
        currencySign = cSign;
        // The default locale is captured at construction, so the decimal separator follows it, for
        // example "12,50" under a comma locale, until a new adapter is made.
        locale = Locale.getDefault();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View movementView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_balance_item, parent, false);
        return new DataObjectHolder(activity, movementView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final DataObjectHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Movement movement = movementList.get(position);
        String details = movement.getDetails();
        long balanceDate = movement.getBalanceDate();
        String reference = movement.getReference();
        float amount = movement.getCredit();
        float debits = movement.getDebits();

        // get element from your dataset at this position
        // replace the contents of the view with that element
        holder.detailsTextView.setText(details);
        holder.dateTextView.setText(NataGeneralParams.formatDate(this.context, new Date(balanceDate)));
        holder.referenceTextView.setText(reference);
        // Zero amounts show as blank, and rows never show the currency sign.
        setAmountTextView(holder.creditTextView, amount, true);
        setAmountTextView(holder.debitTextView, debits, true);
        // The tag is read back from the view. A null details value displays as empty text, so the
        // tag is an empty string rather than null.
        String txt = holder.detailsTextView.getText().toString();
        holder.detailsTextView.setTag(txt);
        holder.dateTextView.setTag(txt);
        holder.referenceTextView.setTag(txt);
        holder.creditTextView.setTag(txt);
        holder.debitTextView.setTag(txt);
    }

    /**
     * Format the amount, optionally followed by the currency sign.
     * @param showCurrency If false - formats the amount alone.
     * @return Formated amount.
     */
    static String getFormattedAmountString(float amount, boolean showCurrency) {
        // trim removes any leading or trailing whitespace carried in the currency sign. With
        // showCurrency false, %s adds nothing.
        return String.format(locale, FORMAT, amount, showCurrency?currencySign:"").trim();
    }

    static void setAmountTextView(TextView textView,
                                  float amount,
                                  boolean fillWithEmptyWhenZero) {
        String value;
        // This is an exact comparison, so only 0 and -0 (which compares equal to 0f) are blanked;
        // 0.001 still shows as "0.00".
        if (fillWithEmptyWhenZero && amount == 0f) {
            value = "";
        } else {
            value = BalanceRecyclerViewAdapter.getFormattedAmountString(amount, false);
        }
        textView.setText(value);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // movementList must not be null; the list is read live, not copied.
        return movementList.size();
    }

    /**
     *  RecyclerView item Data Object Holder  = a real movement displayed on the screen
     */
    static class DataObjectHolder extends RecyclerView.ViewHolder implements
            View.OnCreateContextMenuListener {
        private FragmentActivity activity;
        private TextView dateTextView;
        private TextView detailsTextView;
        private TextView referenceTextView;
        private TextView debitTextView;
        private TextView creditTextView;

        /**
         * All five columns share one context-menu listener, so a long press anywhere on the row
         * opens the same menu.
         */
        DataObjectHolder(final FragmentActivity activity, View balanceItemView) {
            super(balanceItemView);
            this.activity = activity;
            detailsTextView = (TextView) balanceItemView.findViewById(R.id.detailsTextView);
            dateTextView = (TextView) balanceItemView.findViewById(R.id.dateTextView);
            referenceTextView = (TextView) balanceItemView.findViewById(R.id.referenceTextView);
            creditTextView = (TextView) balanceItemView.findViewById(R.id.creditTextView);
            debitTextView = (TextView) balanceItemView.findViewById(R.id.debitTextView);
            detailsTextView.setOnCreateContextMenuListener(this);
            dateTextView.setOnCreateContextMenuListener(this);
            referenceTextView.setOnCreateContextMenuListener(this);
            creditTextView.setOnCreateContextMenuListener(this);
            debitTextView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            final MenuInflater inflater = activity.getMenuInflater();
            int menuID = R.menu.popup_menu_balance_long_press;
            inflater.inflate(menuID, menu);
            // The header is the details text stored as the tag in onBindViewHolder.
            menu.setHeaderTitle(v.getTag().toString());
        }
    }


} // end recycler adapter class
