/*
 * Backs the treatments-tracking list. It loads all records from the database, keeps a filtered and
 * sorted copy for the RecyclerView to show, and binds each row's client, treatment, last and next
 * appointment times and phone, passing the filter text to setColoredText. refreshData reloads the
 * source list, and setAllTreatmentsSelected and filter(String) change the criteria; all three end
 * in the private filter(), which rebuilds the visible list and notifies the view. The row holder
 * builds a long-press menu that depends on the row's record, the number of visible rows for the
 * same client, whether actions are allowed and whether the device can place calls.
 */
package com.dordarel.nata.treatmentstracking;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.common.NataActionCounter;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.settings.NataPhoneUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TreatmentsTrackingRecyclerViewAdapter
        extends NataRecyclerViewAdapter<TreatmentsTrackingRecyclerViewAdapter.DataObjectHolder>
{
    private final static String TIME_FORMAT_STR = "HH:mm";
    private final static String TITLE_SEPARATOR = " - ";

    private NataDB nataDB;
    private TreatmentsTrackingActivity activity;
    /**
     * Full list as loaded from the database. The visible list below is always rebuilt from it, and
     * filtering never replaces it.
     */
    private List<TreatmentsTracking> originalTreatmentsTrackingArrayList;
    /**
     * Rows actually shown. Bind, getItemCount and getTreatmentsTracking all index into this list,
     * and it is cleared and refilled in place rather than reassigned.
     */
    private List<TreatmentsTracking> filteredTreatmentsTrackingArrayList =
            Lists.newArrayList();
    /**
     * Current search text. It starts empty and is lowercased in place whenever filter() takes its
     * matching branch.
     */
    private String filterString;
    /**
     * Built once in the constructor from the user's date pattern plus " HH:mm". It is used both to
     * show appointment times and to match search text, so typing a time such as "14:30" finds rows
     * by appointment time.
     */
    private SimpleDateFormat DATE_AND_TIME_FORMAT;
    /**
     * When false, records that already have a next appointment are left out, so only records
     * without a booked follow-up remain.
     */
    private boolean allTreatmentsSelected = true;

    TreatmentsTrackingRecyclerViewAdapter(final TreatmentsTrackingActivity activity,
                                          final NataDB nataDB)
    {
        super(activity);
        this.activity = activity;
        this.nataDB = nataDB;
        this.filterString = "";

        String DATE_FORMAT_STR = NataGeneralParams.getInstance(activity).getDateFormat().getFormat();
        DATE_AND_TIME_FORMAT = new SimpleDateFormat(DATE_FORMAT_STR + " " + TIME_FORMAT_STR, Locale.getDefault());

        // Loads and filters at construction so getItemCount is already correct before the first
        // layout.
        refreshData();
    }

    void setAllTreatmentsSelected(final boolean allTreatments)
    {
        allTreatmentsSelected = allTreatments;
        // Rebuilds the visible list at once; unlike filter(String), it does not clear the
        // selection.
        filter();
    }

    void refreshData()
    {
        originalTreatmentsTrackingArrayList =
                getTreatmentsTrackingList();
        filter();
    }

    private List<TreatmentsTracking> getTreatmentsTrackingList()
    {
        return TreatmentsTracking.getTreatmentsTrackingList(activity, nataDB);
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_treatments_tracking_item, parent, false);
        return new DataObjectHolder(activity, this, view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        holder.treatmentsTracking = filteredTreatmentsTrackingArrayList.get(position);

        String clientName = holder.treatmentsTracking.getClientName();
        String phoneTxt = holder.treatmentsTracking.getPhoneNumber();
        String treatmentNameStr = holder.treatmentsTracking.getItemName();

        long lastAppTime = holder.treatmentsTracking.getLastAppointmentTime();
        // A time of 0 means no appointment, so it is shown as empty text instead of being
        // formatted as a real date.
        String prevTreatmentDateStr = (lastAppTime == 0 ? "" : DATE_AND_TIME_FORMAT.format(lastAppTime));
        long nextAppTime = holder.treatmentsTracking.getNextAppointmentTime();
        String nextTreatmentDateStr = (nextAppTime == 0 ? "" : DATE_AND_TIME_FORMAT.format(nextAppTime));

        setColoredText(holder.clientNameTextView, clientName, filterString);
        setColoredText(holder.treatmentNameTextView, treatmentNameStr, filterString);
        setColoredText(holder.prevTreatmentDateTextView, prevTreatmentDateStr, filterString);
        setColoredText(holder.nextTreatmentDateTextView, nextTreatmentDateStr, filterString);
        setColoredText(holder.phoneTextView, phoneTxt, filterString);

        // Read back from the text views so the menu header matches what the row shows.
        // onCreateContextMenu later splits it on the same separator to get the treatment name.
        holder.contextMenuTitle = holder.clientNameTextView.getText()
                + TITLE_SEPARATOR + holder.treatmentNameTextView.getText();
    }

    @Override
    public int getItemCount()
    {
        return filteredTreatmentsTrackingArrayList.size();
    }

    void filter(final String filterString)
    {
        this.filterString = filterString;
        // The selection is cleared before rebuilding, because a selected position would otherwise
        // point at a different row of the new list.
        setUnselected();
        filter();
    }

    private void filter()
    {
        filteredTreatmentsTrackingArrayList.clear();
        // Fast path: with no search text and all treatments shown, every record is copied
        // unchanged.
        if (allTreatmentsSelected && filterString.isEmpty())
        {
            filteredTreatmentsTrackingArrayList.addAll(originalTreatmentsTrackingArrayList);
        }
        else
        {
            // Both sides are lowercased, so matching ignores case.
            filterString = filterString.toLowerCase();

            boolean contains;
            for (TreatmentsTracking treatmentsTracking : originalTreatmentsTrackingArrayList)
            {
                boolean futureTreatment = treatmentsTracking.getNextAppointmentTime() > 0;
                // For example, a record with a next appointment time above 0 is dropped here when
                // only records without a follow-up are wanted.
                if (!allTreatmentsSelected && futureTreatment)
                {
                    continue;
                }

                // Fields are tried in this order: client name, treatment name, formatted last
                // time, formatted next time, phone. The first match keeps the record. An empty
                // filter matches any field, so with only the follow-up rule active every record
                // without a next appointment passes.
                contains = treatmentsTracking.getClientName().toLowerCase()
                            .contains(filterString);
                if
                (
                        !contains
                        &&
                        !(treatmentsTracking.getItemName().toLowerCase()
                                .contains(filterString))
                )
                {
                    // Times of 0 are checked first so an unset time is never formatted and matched
                    // against the search text.
                    contains = (treatmentsTracking.getLastAppointmentTime() > 0 &&
                            (DATE_AND_TIME_FORMAT.format(
                                    treatmentsTracking.getLastAppointmentTime()).toLowerCase()
                                    .contains(filterString)));
                    if (!contains)
                    {
                        contains = (treatmentsTracking.getNextAppointmentTime() > 0 &&
                                (DATE_AND_TIME_FORMAT.format(
                                        treatmentsTracking.getNextAppointmentTime()).toLowerCase()
                                        .contains(filterString)));
                    }

                    if (!contains)
                    {
                        contains = treatmentsTracking.getPhoneNumber().toLowerCase()
                                .contains(filterString);
                    }

                    if (!contains)
                    {
                        continue;
                    }
                }

                filteredTreatmentsTrackingArrayList.add(treatmentsTracking);
            }
        }

        // Uses TreatmentsTracking's natural ordering. notifyDataSetChanged then redraws every row,
        // since any position may have shifted.
        Collections.sort(filteredTreatmentsTrackingArrayList);
        notifyDataSetChanged();
    }

    TreatmentsTracking getTreatmentsTracking(final int position)
    {
        // Bounds-checked lookup: with 3 visible rows, positions -1 and 3 both return null instead
        // of throwing.
        return (position < 0 ? null : (position < filteredTreatmentsTrackingArrayList.size() ?
                filteredTreatmentsTrackingArrayList.get(position) : null));
    }

    TreatmentsTracking getSelectedTreatmentsTracking()
    {
        // Goes through the same bounds check, so an out-of-range selected position gives null.
        return getTreatmentsTracking(getSelectedPosition());
    }

    /**
     * Scans only the visible rows. A client whose other treatments are hidden by the filter
     * therefore counts as having fewer.
     */
    List<TreatmentsTracking> getClientTreatmentsTrackingList(final long clientID)
    {
        List<TreatmentsTracking> retVal = Lists.newArrayList();

        for (TreatmentsTracking treatmentsTracking : filteredTreatmentsTrackingArrayList)
        {
            if (treatmentsTracking.getClientID() == clientID)
            {
                retVal.add(treatmentsTracking);
            }
        }

        return retVal;
    }

    static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener
    {
        private final TreatmentsTrackingActivity activity;
        private final TreatmentsTrackingRecyclerViewAdapter adapter;
        TextView clientNameTextView, treatmentNameTextView,
                prevTreatmentDateTextView, nextTreatmentDateTextView, phoneTextView;
        TreatmentsTracking treatmentsTracking;
        /**
         * Set on each bind. It is used as the menu header and is split to build the schedule
         * item's title.
         */
        String contextMenuTitle;

        DataObjectHolder(final TreatmentsTrackingActivity activity,
                         final TreatmentsTrackingRecyclerViewAdapter adapter,
                         View itemView)
        {
            super(itemView);
            this.activity = activity;
            this.adapter = adapter;
            this.treatmentsTracking = null;

            clientNameTextView = itemView.findViewById(R.id.clientNameTextView);
            treatmentNameTextView = itemView.findViewById(R.id.treatmentNameTextView);
            prevTreatmentDateTextView = itemView.findViewById(R.id.prevTreatmentDateTextView);
            nextTreatmentDateTextView = itemView.findViewById(R.id.nextTreatmentDateTextView);
            phoneTextView = itemView.findViewById(R.id.phoneTextView);

            clientNameTextView.setOnCreateContextMenuListener(this);
            treatmentNameTextView.setOnCreateContextMenuListener(this);
            prevTreatmentDateTextView.setOnCreateContextMenuListener(this);
            nextTreatmentDateTextView.setOnCreateContextMenuListener(this);
            phoneTextView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The menu is inflated fresh on each long press. Items are then retitled, disabled or
            // hidden to fit this row.
            activity.getMenuInflater().inflate(R.menu.popup_menu_treatments_tracking_long_press, menu);

            menu.setHeaderTitle(contextMenuTitle);

            // Before any bind the holder has no record, so only the header is set and every item
            // stays as inflated.
            if (treatmentsTracking == null)
            {
                return;
            }

            String scheduleAppointmentText = activity.getString(
                    R.string.treatments_tracking_context_menu_schedule_appointment);
            // split takes a regex, but " - " holds no special characters. For "Client A -
            // Manicure" there are 2 parts and the item becomes the schedule text + " - Manicure".
            // A name that itself contains " - " gives more parts, and the item keeps its inflated
            // title.
            String[] parts = contextMenuTitle.split(TITLE_SEPARATOR);
            boolean actionsAllowed = NataActionCounter.isActionsAllowed(activity);
            if (parts.length == 2)
            {
                String scheduleAppoinmentMenuItemTitle = scheduleAppointmentText
                        + TITLE_SEPARATOR + parts[1];
                MenuItem menuItem = menu.findItem(R.id.menu_schedule_appointment_this_treatment);
                menuItem.setTitle(scheduleAppoinmentMenuItemTitle);

                if (!actionsAllowed)
                {
                    menuItem.setEnabled(false);
                }
            }

            List<TreatmentsTracking> clientTreatmentsList =
                    adapter.getClientTreatmentsTrackingList(treatmentsTracking.getClientID());
            // Scheduling several treatments is offered only when this client has at least two
            // visible rows.
            if (clientTreatmentsList.size() <= 1)
            {
                menu.findItem(R.id.menu_schedule_appointment_treatments).setVisible(false);
            }

            // When actions are not allowed, the item stays visible but disabled. When actions are
            // allowed but there is no last appointment (ID 0), it is hidden.
            if (!actionsAllowed || treatmentsTracking.getLastAppointmentID() == 0)
            {
                MenuItem menuItem = menu.findItem(R.id.menu_go_to_last_appointment);
                if (!actionsAllowed)
                {
                    menuItem.setEnabled(false);
                }
                else
                {
                    menuItem.setVisible(false);
                }
            }

            // Same rule applied to the next appointment.
            if (!actionsAllowed || treatmentsTracking.getNextAppointmentID() == 0)
            {
                MenuItem menuItem = menu.findItem(R.id.menu_go_to_next_appointment);
                if (!actionsAllowed)
                {
                    menuItem.setEnabled(false);
                }
                else
                {
                    menuItem.setVisible(false);
                }
            }

            if (!getIsPhoneAvailable(activity))
            {
                menu.findItem(R.id.menu_clients_call).setVisible(false);
            }
        }

        private static boolean getIsPhoneAvailable(final Activity activity)
        {
            // Calling needs both telephony hardware and a ready SIM; if either is missing, the
            // call item is hidden.
            return NataPhoneUtil.hasTelephony(activity) && NataPhoneUtil.isSIMReady(activity);
        }
    }
}
