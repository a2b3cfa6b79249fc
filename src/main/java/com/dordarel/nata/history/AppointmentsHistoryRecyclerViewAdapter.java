/*
 * Builds the list that a client-history screen shows: stand-alone appointments and treatment
 * groups merged into one list, sorted newest first, each bound to its own row layout. refreshData
 * turns an appointment map and a group list into AdapterComponent entries, reading each group's
 * price-list item and balance movements from NataDB, then sorts them by start time. Each entry
 * reports its view type and binds its own holder, so the RecyclerView callbacks only dispatch to
 * it. A group row nests two inner adapters, one listing the group's treatments with their
 * appointment dates and one listing its payments. These inner classes share the outer adapter's
 * database, resources and currency sign.
 */
package com.dordarel.nata.history;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.balance.Movement;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.calendar.TreatmentGroup;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.common.NataRecyclerViewAdapter;
import com.dordarel.nata.common.NataScreenUtils;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.pricelist.PriceListItem;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Items of two kinds share one list. The view type at each position decides which holder subclass
 * onCreateViewHolder builds and which AdapterComponent binds it.
 */
class AppointmentsHistoryRecyclerViewAdapter extends NataRecyclerViewAdapter<AppointmentsHistoryRecyclerViewAdapter.DataObjectHolder> {

    private static final String TAG = "ClientsHistoryAdapter";
    /**
     * Returned by getItemViewType. Any value other than VIEW_TYPE_TREATMENT_GROUP, including the 0
     * given for a null entry, gets the appointment layout.
     */
    private static final int VIEW_TYPE_APPOINTMENT = 1;
    private static final int VIEW_TYPE_TREATMENT_GROUP = 2;

    /**
     * Rebuilt from scratch on every refreshData call and kept sorted newest first. getItemCount
     * and both per-position lookups read it directly.
     */
    private List<AdapterComponent> appointmentsList;
    private NataDB nataDB;
    private Resources resources;
    private String currencySign;

    /**
     * One row of the history list. Subclasses compare by a single start time, so appointments and
     * groups can be sorted together in one list.
     */
    private abstract class AdapterComponent implements Comparable {
        abstract int getItemViewType();
        abstract void onBindViewHolder(DataObjectHolder holder, int position);
        /**
         * Gives the time the other entry sorts by: an appointment's own start time, or a group's
         * latest treatment start time. Any other object counts as 0, which sorts it as the oldest.
         */
        long getOtherLastStartTime(Object otherObj) {
            long otherLastStartTime = 0;
            if (otherObj instanceof AppointmentsHistoryRecyclerViewAdapter.AdapterComponentAppointment) {
                otherLastStartTime = ((AdapterComponentAppointment) otherObj).appointment.getStartTimeMillis();
            }
            else if (otherObj instanceof AppointmentsHistoryRecyclerViewAdapter.AdapterComponentTreatmentGroup) {
                otherLastStartTime = ((AdapterComponentTreatmentGroup) otherObj).latestStartTime;
            }
            return otherLastStartTime;
        }
    }

    /**
     * A treatment group row, holding its price-list template, its balance movements and the start
     * time used for sorting.
     */
    private class AdapterComponentTreatmentGroup extends AdapterComponent {
        private TreatmentGroup treatmentGroup;
        private PriceListItem priceListGroup;
        private List <Movement> movementList;
        /**
         * Computed in refreshData from the appointments in the map that the group's treatments
         * point to. It stays 0 when none is found, so such a group lands at the end of the
         * newest-first list.
         */
        private long latestStartTime; // latest start time of treatment in this group

        AdapterComponentTreatmentGroup(PriceListItem priceListGroup, TreatmentGroup treatmentGroup,
                                       List <Movement> movementList, long latestStartTime) {
            this.priceListGroup = priceListGroup;
            this.treatmentGroup = treatmentGroup;
            this.movementList = movementList;
            this.latestStartTime = latestStartTime;
        }

        @Override
        public int getItemViewType() {
            return VIEW_TYPE_TREATMENT_GROUP;
        }

        @Override
        public int compareTo(Object otherObj) {
            long otherLastStartTime = getOtherLastStartTime(otherObj);
            return Long.compare(latestStartTime, otherLastStartTime);
        }

        /**
         * Fills the group card: header fields, the price-list breakdown, the nested treatment and
         * payment lists, and the payment total. New nested adapters are created on each bind, so a
         * recycled holder always shows this group's lists.
         */
        @Override
        public void onBindViewHolder(DataObjectHolder holderInAbstract, int position) {
            DataObjectHolderTreatmentGroup holder = (DataObjectHolderTreatmentGroup) holderInAbstract;

            String nameStr = treatmentGroup.getName();
            boolean isActive = treatmentGroup.isActive();
            String statusStr = resources.getString(isActive ? R.string.active : R.string.not_active);
            String priceStr = treatmentGroup.getPriceFormattedString(currencySign);
            long startTime = treatmentGroup.getStartTime();
            String startDateStr = NataGeneralParams.formatDate(context, new Date(startTime));
            StringBuilder treatmentsSB = new StringBuilder();

            // The price-list item is looked up by group name and may be missing, in which case the
            // breakdown is left empty. Each child becomes one line of its name followed by its
            // number of treatments, as in "name (5)".
            if (priceListGroup != null) {
                for (PriceListItem priceListItem : priceListGroup.getChildrenList()) {
                    if (treatmentsSB.length() > 0) {
                        treatmentsSB.append("\n");
                    }
                    treatmentsSB.append(priceListItem.getItemName()).append(" (").append(priceListItem.getNumberOfTreatments()).append(")");
                }
            }

            // The menu icon is tagged with the group ID, so the row's group can be read back from
            // the view.
            holder.menuImageView.setTag(treatmentGroup.getID());
            holder.nameTextView.setText(nameStr);
            holder.statusTextView.setText(statusStr);
            holder.priceTextView.setText(priceStr);
            holder.startDateTextView.setText(startDateStr);
            holder.treatmentsListTextView.setText(treatmentsSB.toString());

            List <Treatment> actualTreatmentsList = treatmentGroup.getTreatmentList();
            AppointmentsHistoryChildrenRecyclerViewAdapter adapter = new AppointmentsHistoryChildrenRecyclerViewAdapter(context, actualTreatmentsList);
            holder.treatmentsRecyclerView.setAdapter(adapter);
            holder.treatmentsRecyclerView.setVerticalDecoration(false);

            AppointmentsHistoryMovementsRecyclerViewAdapter movementsAdapter = new AppointmentsHistoryMovementsRecyclerViewAdapter(context, movementList);
            holder.paymentsRecyclerView.setAdapter(movementsAdapter);
            holder.paymentsRecyclerView.setVerticalDecoration(false);

            // Labels are hidden when their list is empty, so no empty heading shows. Both branches
            // set visibility because holders are reused between rows.
            if (actualTreatmentsList.size() == 0) {
                holder.actualTreatmentsLabel.setVisibility(View.GONE);
            }
            else {
                holder.actualTreatmentsLabel.setVisibility(View.VISIBLE);
            }

            if (movementList.size() == 0) {
                holder.paymentsLabel.setVisibility(View.GONE);
                holder.totalPaidGroup.setVisibility(View.GONE);
            }
            else {
                holder.paymentsLabel.setVisibility(View.VISIBLE);
                holder.totalPaidGroup.setVisibility(View.VISIBLE);
                // The total is credits minus debits over all movements of the group. Credits of
                // 100 and 50 with a debit of 20 show 130.
                float sumCredit = 0;
                float sumDebits = 0;

                for (Movement movement: movementList) {
                    sumCredit += movement.getCredit();
                    sumDebits += movement.getDebits();
                }
                String totalStr = NataComponent.getPriceFormattedString(sumCredit - sumDebits, false, currencySign);
                holder.totalPaidTextView.setText(totalStr);
            }
        }
    }

    /**
     * A row for one appointment. refreshData only adds one when the appointment has at least one
     * treatment outside any group.
     */
    private class AdapterComponentAppointment extends AdapterComponent {
        Appointment appointment;

        AdapterComponentAppointment(Appointment appointment) {
            this.appointment = appointment;
        }

        @Override
        public int getItemViewType() {
            return VIEW_TYPE_APPOINTMENT;
        }

        @Override
        public int compareTo(Object otherObj) {
            long otherLastStartTime = getOtherLastStartTime(otherObj);
            return Long.compare(appointment.getStartTimeMillis(), otherLastStartTime);
        }

        /**
         * Fills the date, the optional comments and the list of stand-alone treatments for this
         * appointment.
         */
        @Override
        public void onBindViewHolder(DataObjectHolder holderInAbstract, int position) {
            long appointmentStartTime = appointment.getStartTimeMillis();
            String dateStr = NataGeneralParams.formatDate(context, new Date(appointmentStartTime));

            String comments = appointment.getComments();
            StringBuilder treatmentsSB = new StringBuilder();
            DataObjectHolderAppointment holder = (DataObjectHolderAppointment) holderInAbstract;
            // Comments get a bold localized title, built as HTML and rendered through
            // NataScreenUtils.fromHtml. Without comments the view is hidden, which also clears
            // what a reused holder showed.
            if (comments != null && !comments.isEmpty()) {
                String commentsTitle = resources.getString(R.string.calendar_appointment_add_comments) + ": ";
                String boldHtml = "<b>" + commentsTitle + "</b>" + comments;
                CharSequence commentsHtmlStr = NataScreenUtils.fromHtml(boldHtml);
                holder.commentsTextView.setText(commentsHtmlStr);
                holder.commentsTextView.setVisibility(View.VISIBLE);
            }
            else {
                holder.commentsTextView.setVisibility(View.GONE);
            }

            // Treatments that belong to a group are skipped here, since their group row already
            // lists them. The rest go one per line.
            List <Treatment> treatmentList = appointment.getTreatments();
            for (Treatment treatment : treatmentList) {
                if (!treatment.isBelongsToGroup()) { // show only stand alone treatments. group treatments are shown in group module
                    if (treatmentsSB.length() > 0) {
                        treatmentsSB.append("\n");
                    }
                    treatmentsSB.append(treatment.getName());
                }
            }

            // Only future appointments get the time of day and a "future" label after the date.
            // Past ones show the date alone.
            boolean appointmentInFuture = System.currentTimeMillis() < appointmentStartTime;
            if (appointmentInFuture) {
                String appointmentTime = appointment.getTimeStr();
                dateStr += " " + appointmentTime + " (" + resources.getString(R.string.future) + ")";
            }
            holder.dateTextView.setText(dateStr);
            holder.treatmentsTextView.setText(treatmentsSB);
            holder.menuImageView.setTag(appointment.getID());
        }
    }

    /**
     * Reads the currency sign once for all price strings, then builds the list right away, so the
     * adapter has data before it is attached.
     */
    AppointmentsHistoryRecyclerViewAdapter(Context ctx, Resources resources, NataDB database,
                                           Map <Long, AppointmentBase> appointmentsMap, List<TreatmentGroup> treatmentGroupList) {
        super(ctx);
        this.resources = resources;
        this.nataDB = database;
        this.currencySign = NataGeneralParams.getCurrencySign(ctx, resources);
        refreshData(appointmentsMap, treatmentGroupList);
    }

    /**
     * Builds the entries in two passes, appointments then groups, then sorts them and notifies the
     * view. It must be given the full appointment map, because the group pass uses it to find the
     * start times of group treatments.
     */
    void refreshData(Map <Long, AppointmentBase> appointmentsMap, List<TreatmentGroup> treatmentGroupList) {
        appointmentsList = Lists.newArrayList();

        // first create list for appointments
        for (AppointmentBase appointmentBase: appointmentsMap.values()) {
            // Entries that are not Nata appointments are ignored, and the cast below relies on
            // this check.
            if (Appointment.isNataAppointment(appointmentBase)) {
                Appointment appointment = (Appointment) appointmentBase;
                List<Treatment> appointmentTreatments = appointment.getTreatments();
                boolean appointmentHasStandAloneTreatment = false;
                for (Treatment t : appointmentTreatments) {
                    if (!t.isBelongsToGroup()) {
                        appointmentHasStandAloneTreatment = true;
                    }
                }
                // An appointment whose treatments all belong to groups gets no row of its own,
                // since its treatments show under their groups.
                if (appointmentHasStandAloneTreatment) { // add to list only if there exists stand alone treatments
                    AdapterComponent adapterComponentAppointment = new AdapterComponentAppointment(appointment);
                    appointmentsList.add(adapterComponentAppointment);
                }
                Log.d(TAG, "Appointment " + appointment.toString());
            }
        }

        for (TreatmentGroup treatmentGroup : treatmentGroupList) {
            long latestStartTimeForGroupTreatments = 0;
            List<Treatment> treatmentList = treatmentGroup.getTreatmentList();
            for (Treatment groupTreatment : treatmentList) {
                long appointmentId = groupTreatment.getAppointmentID();
                // An appointment ID of 0 or less means the treatment has no appointment, so it
                // does not affect the group's latest start time. For example, treatments in
                // appointments starting at 1000 and 3000, plus one unscheduled, give 3000.
                if (appointmentId > 0) {
                    AppointmentBase appointmentBase = appointmentsMap.get(appointmentId);
                    if (appointmentBase != null) {
                        long startTime = appointmentBase.getStartTimeMillis();
                        if (startTime > latestStartTimeForGroupTreatments) {
                            latestStartTimeForGroupTreatments = startTime;
                        }
                    }
                }
            }

            String treatmentGroupName = treatmentGroup.getName();
            // Each group costs two database reads on every refresh: the price-list item matched by
            // group name, and the group's balance movements.
            PriceListItem priceListItem = nataDB.priceListGetItemByItemName(treatmentGroupName);
            List <Movement> movementList = nataDB.balanceGetMovementByTreatmentGroupID(treatmentGroup.getID());

            AdapterComponentTreatmentGroup adapterComponentTreatmentGroup =
                    new AdapterComponentTreatmentGroup(priceListItem, treatmentGroup, movementList, latestStartTimeForGroupTreatments);
            appointmentsList.add(adapterComponentTreatmentGroup);
            Log.d(TAG, "Treatment Group " + treatmentGroup.toString());
        }

        // reverseOrder flips the ascending compareTo, so the latest start time comes first: a
        // group at 3000 goes above an appointment at 1000. notifyDataSetChanged then redraws all
        // rows, because the whole list was replaced.
        Collections.sort(appointmentsList, Collections.reverseOrder());
        notifyDataSetChanged();
    }


    /**
     * Common base, so one adapter type can hold both row holders. Each AdapterComponent casts it
     * back to its own subclass when binding.
     */
    abstract static class DataObjectHolder extends RecyclerView.ViewHolder {
        DataObjectHolder(View itemView) {
            super(itemView);
        }
    }

    static class DataObjectHolderAppointment extends DataObjectHolder {
        TextView dateTextView;
        TextView commentsTextView;
        TextView treatmentsTextView;
        ImageView menuImageView;

        DataObjectHolderAppointment(View itemView) {
            super(itemView);
            dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
            commentsTextView = (TextView) itemView.findViewById(R.id.commentsTextView);
            treatmentsTextView = (TextView) itemView.findViewById(R.id.treatmentsTextView);
            menuImageView = (ImageView) itemView.findViewById(R.id.Menu);
        }
    }

    static class DataObjectHolderTreatmentGroup extends DataObjectHolder {
        TextView nameTextView;
        TextView statusTextView;
        TextView priceTextView;
        TextView startDateTextView;
        TextView treatmentsListTextView;
        TextView actualTreatmentsLabel;
        ImageView menuImageView;
        NataRecyclerView treatmentsRecyclerView;

        // money movements started here
        ViewGroup totalPaidGroup;
        TextView paymentsLabel;
        TextView totalPaidTextView;
        NataRecyclerView paymentsRecyclerView;

        DataObjectHolderTreatmentGroup(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
            statusTextView = (TextView) itemView.findViewById(R.id.statusTextView);
            priceTextView = (TextView) itemView.findViewById(R.id.priceTextView);
            startDateTextView = (TextView) itemView.findViewById(R.id.startDateTextView);
            treatmentsListTextView = (TextView) itemView.findViewById(R.id.treatmentsListTextView);
            actualTreatmentsLabel = (TextView) itemView.findViewById(R.id.actualTreatmentsLabel);
            menuImageView = (ImageView) itemView.findViewById(R.id.Menu);
            treatmentsRecyclerView = (NataRecyclerView) itemView.findViewById(R.id.treatmentsRecyclerView);

            totalPaidGroup = (ViewGroup) itemView.findViewById(R.id.totalPaidGroup);
            paymentsLabel = (TextView) itemView.findViewById(R.id.paymentsLabel);
            totalPaidTextView = (TextView) itemView.findViewById(R.id.totalPaidTextView);
            paymentsRecyclerView = (NataRecyclerView) itemView.findViewById(R.id.paymentsRecyclerView);

        }
    }

    /**
     * Asks the entry itself for its type, so the type always matches the AdapterComponent that
     * later binds the holder.
     */
    @Override
    public int getItemViewType(int position) {
        AdapterComponent component = appointmentsList.get(position);
        return component == null ? 0 : component.getItemViewType();
    }

    @Override
    public AppointmentsHistoryRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                                         int viewType) {
        AppointmentsHistoryRecyclerViewAdapter.DataObjectHolder holder = null;
        if (viewType == VIEW_TYPE_TREATMENT_GROUP) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_clients_history_treatment_group_item, parent, false);
            holder = new AppointmentsHistoryRecyclerViewAdapter.DataObjectHolderTreatmentGroup(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_clients_history_item, parent, false);
            holder = new AppointmentsHistoryRecyclerViewAdapter.DataObjectHolderAppointment(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(AppointmentsHistoryRecyclerViewAdapter.DataObjectHolder holder, int position) {
        // The base adapter's bind runs first, then the entry at this position fills the holder. A
        // null entry is left unbound.
        super.onBindViewHolder(holder, position);
        AdapterComponent component = appointmentsList.get(position);
        if (component != null) {
            component.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return appointmentsList.size();
    }

    /**
     * Nested list of a group's actual treatments, each shown with the date and comments of the
     * appointment it belongs to. As an inner class it reads the outer adapter's database,
     * resources and currency sign.
     */
    class AppointmentsHistoryChildrenRecyclerViewAdapter extends NataRecyclerViewAdapter <AppointmentsHistoryRecyclerViewAdapter.ChildrenDataObjectHolder> {

        private List <Treatment> treatmentsList;

        AppointmentsHistoryChildrenRecyclerViewAdapter(Context ctx, List <Treatment> treatments) {
            super(ctx);
            treatmentsList = treatments;
        }

        @Override
        public AppointmentsHistoryRecyclerViewAdapter.ChildrenDataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                                                    int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_clients_history_child_item, parent, false);
            return new AppointmentsHistoryRecyclerViewAdapter.ChildrenDataObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(AppointmentsHistoryRecyclerViewAdapter.ChildrenDataObjectHolder holder, int position) {
            Treatment treatment = treatmentsList.get(position);
            // Each bind reads the treatment's appointment from the database, not from the map
            // given to refreshData.
            AppointmentBase appointmentBase = nataDB.appointmentGetByID(treatment.getAppointmentID());
            // Only Nata appointments fill the date and comments; for anything else those are
            // cleared and the method returns early.
            if (!Appointment.isNataAppointment(appointmentBase)) {
                holder.menuImageView.setTag(treatment.getID());
                holder.treatmentTextView.setText(treatment.getName());
                holder.dateTextView.setText("");
                holder.commentsTextView.setVisibility(View.GONE);
                return;
            }
            // From here on the appointment is known to be a Nata appointment, so the cast below
            // holds.
            long appointmentStartTime = appointmentBase.getStartTimeMillis();
            String dateStr = NataGeneralParams.formatDate(context, new Date(appointmentStartTime));

            Appointment appointment = (Appointment) appointmentBase;
            String comments = appointment.getComments();
            if (comments != null && !comments.isEmpty()) {
                String commentsTitle =
                        resources.getString(R.string.calendar_appointment_add_comments) + ": ";
                String boldHtml = "<b>" + commentsTitle + "</b>" + comments;
                CharSequence commentsHtmlStr = NataScreenUtils.fromHtml(boldHtml);
                holder.commentsTextView.setText(commentsHtmlStr);
                holder.commentsTextView.setVisibility(View.VISIBLE);
            }
            else {
                holder.commentsTextView.setVisibility(View.GONE);
            }

            // As in appointment rows, only a future appointment gets its time and a "future"
            // label.
            boolean appointmentInFuture = System.currentTimeMillis() < appointmentStartTime;
            if (appointmentInFuture) {
                String appointmentTime = appointment.getTimeStr();
                dateStr += " " + appointmentTime + " (" + resources.getString(R.string.future) + ")";
            }

            holder.menuImageView.setTag(treatment.getID());
            holder.treatmentTextView.setText(treatment.getName());
            holder.dateTextView.setText(dateStr);
        }

        @Override
        public int getItemCount() {
            return treatmentsList.size();
        }
    }

    static class ChildrenDataObjectHolder extends RecyclerView.ViewHolder {
        TextView treatmentTextView;
        TextView dateTextView;
        TextView commentsTextView;
        ImageView menuImageView;

        ChildrenDataObjectHolder(View itemView) {
            super(itemView);
            treatmentTextView = (TextView) itemView.findViewById(R.id.treatmentsTextView);
            dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
            commentsTextView = (TextView) itemView.findViewById(R.id.commentsTextView);
            menuImageView = (ImageView) itemView.findViewById(R.id.Menu);
        }
    }

    /**
     * Nested list of the payments recorded for one treatment group, with one row per balance
     * movement.
     */
    class AppointmentsHistoryMovementsRecyclerViewAdapter extends NataRecyclerViewAdapter <AppointmentsHistoryRecyclerViewAdapter.MovementDataObjectHolder> {

        private List <Movement> movementList;

        AppointmentsHistoryMovementsRecyclerViewAdapter(Context ctx, List <Movement> movementList) {
            super(ctx);
            this.movementList = movementList;
        }

        @Override
        public AppointmentsHistoryRecyclerViewAdapter.MovementDataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                                                           int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_clients_history_movement_item, parent, false);
            return new AppointmentsHistoryRecyclerViewAdapter.MovementDataObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(AppointmentsHistoryRecyclerViewAdapter.MovementDataObjectHolder holder, int position) {
            // A null movement binds nothing.
            Movement movement = movementList.get(position);
            if (movement == null) {
                return;
            }

            long movementDate = movement.getBalanceDate();
            String dateStr = NataGeneralParams.formatDate(context, new Date(movementDate));
            // A movement dated after the current time gets a "future" label after its date.
            boolean movementDateInFuture = System.currentTimeMillis() < movementDate;
            if (movementDateInFuture) {
                dateStr += " (" + resources.getString(R.string.future) + ")";
            }

            float credit = movement.getCredit();
            // The row text is the movement's details followed by its credit as a price. Debits are
            // not shown here.
            String treatmentName = movement.getDetails() + " " + NataComponent.getPriceFormattedString(credit, false, currencySign);
            holder.menuImageView.setTag(movement.getID());
            holder.treatmentTextView.setText(treatmentName);
            holder.dateTextView.setText(dateStr);
        }

        @Override
        public int getItemCount() {
            return movementList.size();
        }
    }

    /**
     * Holder for a payment row. It reuses the treatments view ID for its text line.
     */
    static class MovementDataObjectHolder extends RecyclerView.ViewHolder {
        TextView treatmentTextView;
        TextView dateTextView;
        ImageView menuImageView;

        MovementDataObjectHolder(View itemView) {
            super(itemView);
            treatmentTextView = (TextView) itemView.findViewById(R.id.treatmentsTextView);
            dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
            menuImageView = (ImageView) itemView.findViewById(R.id.Menu);
        }
    }
}
