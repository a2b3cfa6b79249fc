/*
 * Base class for the calendar screens. It turns a long press on an appointment or an empty time
 * slot into a context menu, runs the chosen action, and redraws the calendar afterwards. The Y of
 * the latest touch comes from a shared touch listener and is converted into a rounded start time
 * for new and pasted appointments. The selected appointment and the copy/cut clipboard live in
 * static fields, so every fragment instance sees the same selection and can paste what another one
 * copied. Changes written straight to the database call buildCalendar at once. Actions that open
 * another screen use startActivityForResult, and onActivityResult redraws when that screen
 * returns.
 */
package com.dordarel.nata.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.common.collect.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSyncChangeEvent;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.clients.ClientsActivity;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.history.AppointmentsHistoryActivity;
import com.dordarel.nata.reminder.ReminderManager;
import com.dordarel.nata.settings.NataPhoneUtil;
import com.dordarel.nata.treatmentstracking.TreatmentsTracking;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the log tag and the selection behaviour. The fields below are read but never
 * assigned in this class, so a subclass must set them before any menu action or result arrives.
 */
abstract public class CalendarFragment extends Fragment  implements ICalendar, ICalendarFragment, ICalendarViewSelectionListener, CalendarDragAndDropContainer {

    /**
     * Used as the tag of every log line and also passed to calcRoundedTimeFromY.
     */
    abstract protected String getTAG();

    @Override
    public void onResume() {
        super.onResume();

        Log.i(getTAG(), "onResume");
    }

    /**
     * Nothing in this class assigns nataDB, activity, resources or calendar; every handler below
     * dereferences them.
     */
    protected NataDB nataDB;
    protected Activity activity;
    String packageName;
    /**
     * onContextItemSelected and onActivityResult return early while this is false. setActive is
     * the only writer in this class.
     */
    protected boolean active = false; //if active (visible) we do all actions, else we ignore them.
    protected Resources resources = null;
    /**
     * The day being shown. editAppointment passes its time unchanged, and getTapTimeMillis
     * combines it with the touch Y.
     */
    protected Calendar calendar;

    /**
     * Static, so one selection is shared by all instances. This class reads it for every action
     * and sets it to null only after a successful delete.
     */
    static AppointmentBase selectedAppointment = null;
    /**
     * Clipboard. It holds the selected object itself, not a copy; pasteAppointment duplicates it
     * at paste time.
     */
    static AppointmentBase copiedAppointment = null;
    /**
     * True when the clipboard came from Cut. A paste then cancels the original and empties the
     * clipboard, while a Copy stays available for repeated pastes.
     */
    static boolean copiedAppointmentFromCut = false;

    /**
     * One listener per fragment. Every view passed to registerViewForSelection shares it, so getY
     * reports the latest touch on any of them.
     */
    private final CalendarViewOnTouchListener onTouchListener = new CalendarViewOnTouchListener(this);

    /**
     * Package-private, so only classes in this package can subclass.
     */
    CalendarFragment() {}

    protected abstract void selectAppointment(AppointmentBase appointment);

    void registerViewForSelection(View view){
        view.setOnTouchListener(onTouchListener);
    }

    /**
     * The Y of the latest touch. The context menu check, New, Paste and Paste/Edit all turn it
     * into a time.
     */
    float getY(){
        return onTouchListener.getY();
    }

    /**
     * The log runs before the assignment, so it prints the previous calendar's time, or the null
     * placeholder on the first call.
     */
    public void setCalendar(Calendar calendar){
        Log.d(getTAG(), "setCalendar: " + getCalendarTime());

        this.calendar =  calendar;
    }

    /**
     * Formats as year/month/day hour:minute in the default locale. A null calendar returns
     * placeholder text, so logging never throws.
     */
    String getCalendarTime(){
        if (calendar == null){
            return "calendar is NULL";
        }

        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

        return f.format(calendar.getTime());
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is skipped only when there is no full selection (appointment plus text view)
        // and the tap maps to time 0. For example, with both set, the menu opens even when the
        // touch is outside the day.
        if ((selectedAppointment == null || CalendarFragmentUtils.selectedTextView == null) &&
            getTapTimeMillis(resources, calendar, getY()) == 0){
            Log.w(getTAG(), "Out of 24 Hours - skip ContextMenu.");
            return;
        }

        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_calendar_day_long_press, menu);

        // Hook for subclasses; the default below does nothing.
        onCreateContextMenuSetTitle(menu, v, menuInfo);

        onCreateContextMenuDisableMenuItems(menu);

        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Context Menu");
    }

    public void onCreateContextMenuSetTitle(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
    }

    /**
     * Visibility rules. A client Appointment keeps everything except New, and also loses Move To
     * Balance once already moved. Other appointment types lose all client-only items; external
     * ones also lose Copy and Cut, and all-day ones lose Move. With no selection only New and the
     * paste items can remain. The paste items show only when the clipboard is filled.
     */
    private void onCreateContextMenuDisableMenuItems(ContextMenu menu){
        MenuItem mnuClientsCall = menu.findItem(R.id.menu_clients_call);
        MenuItem mnuNew = menu.findItem(R.id.menu_new);
        MenuItem mnuMove = menu.findItem(R.id.menu_move);
        MenuItem mnuEdit = menu.findItem(R.id.menu_edit);
        MenuItem mnuDelete = menu.findItem(R.id.menu_delete);
        MenuItem mnuCut = menu.findItem(R.id.menu_cut);
        MenuItem mnuCopy = menu.findItem(R.id.menu_copy);
        MenuItem mnuPaste = menu.findItem(R.id.menu_paste);
        MenuItem mnuPasteEdit = menu.findItem(R.id.menu_paste_edit);
        MenuItem mnuAddToTreatmentsTracking = menu.findItem(R.id.menu_calendar_add_to_treatments_tracking);
        MenuItem mnuMoveToBalance = menu.findItem(R.id.menu_calendar_move_to_balance);
        MenuItem mnuHistory = menu.findItem(R.id.menu_calendar_history);

        // Call needs both telephony hardware and a ready SIM; see getIsPhoneAvailable.
        if (!getIsPhoneAvailable(activity)){
            mnuClientsCall.setVisible(false);
        }

        if (selectedAppointment != null){
            mnuNew.setVisible(false); //can't do New when Appointment is selected.
            if (selectedAppointment instanceof Appointment){
                if (((Appointment)selectedAppointment).isMovedToBalance()){
                    Log.i(getTAG(), selectedAppointment + " - Already moved to Balance");
                    mnuMoveToBalance.setVisible(false); //can't do Move To Balance when Appointment is already Moved To Balance.
                }
            }
            else{
                mnuClientsCall.setVisible(false);
                mnuMoveToBalance.setVisible(false);
                mnuAddToTreatmentsTracking.setVisible(false);
                mnuHistory.setVisible(false);
                if (selectedAppointment instanceof AppointmentAllDayExternal ||
                    selectedAppointment instanceof AppointmentGeneralExternal){
                    mnuCopy.setVisible(false);
                    mnuCut.setVisible(false);
                }
                if (selectedAppointment instanceof AppointmentAllDay){
                    mnuMove.setVisible(false);
                }
            }
        } //No selected appointment
        else{
            mnuClientsCall.setVisible(false);
            mnuDelete.setVisible(false);
            mnuEdit.setVisible(false);
            mnuMove.setVisible(false);
            mnuCut.setVisible(false);
            mnuCopy.setVisible(false);
            mnuAddToTreatmentsTracking.setVisible(false);
            mnuMoveToBalance.setVisible(false);
            mnuHistory.setVisible(false);
        }

        //if there are no copy appointment - disable paste menu items
        if (copiedAppointment == null){
            mnuPaste.setVisible(false);
            mnuPasteEdit.setVisible(false);
        }
    }

    private static boolean getIsPhoneAvailable(Context context){
        return NataPhoneUtil.hasTelephony(context) && NataPhoneUtil.isSIMReady(context);
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        // Returning false leaves the item unhandled, so Android can offer it to other fragments
        // and only the active one acts on it.
        if (!active){
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_clients_call:
                handleCallClient();
                return true;
            case R.id.menu_new:
                addAppointment();
                return true;
            case R.id.menu_move:
                handleStartMove();
                return true;
            case R.id.menu_edit:
                editSelectedAppointment();
                return true;
            case R.id.menu_delete:
                deleteSelectedAppointment();
                return true;
            case R.id.menu_copy:
                copyCutSelectedAppointment(false);
                return true;
            case R.id.menu_cut:
                copyCutSelectedAppointment(true);
                return true;
            case R.id.menu_paste:
                pasteAppointment();
                return true;
            case R.id.menu_paste_edit:
                pasteEditAppointment();
                return true;
            case R.id.menu_calendar_add_to_treatments_tracking:
                handleAddToTreatmentsTracking();
                return true;
            case R.id.menu_calendar_move_to_balance:
                handleMovedToBalanceSelectedAppointment();
                return true;
            case R.id.menu_calendar_history:
                HandleShowHistory();
                return true;
        }

        // Ids not listed above are left unhandled.
        return false;
    }

    /**
     * Only records the appointment to move. The new time is applied later in dropFinished, when
     * the drag ends.
     */
    private void handleStartMove(){
        if (selectedAppointment == null){
            Log.e(getTAG(), "selectedAppointment: selectedAppointment is NULL !!!");
            return;
        }

        CalendarFragmentUtils.movedAppointment = selectedAppointment;
    }

    @Override
    public void dropFinished(View draggableView, AppointmentBase draggedAppointment, long dropStartTimeMillis){
        // The order matters. The drop time is set on movedAppointment before saving, the calendar
        // is rebuilt from the saved data, and the notification and reminder are then rescheduled
        // for the new time.
        CalendarFragmentUtils.movedAppointment.setStartTimeMillis(dropStartTimeMillis);
        // Nata appointments are saved together with their treatments. An empty list is only logged
        // and is still saved.
        if (Appointment.isNataAppointment(draggedAppointment)){
            List<Treatment> treatments = ((Appointment)draggedAppointment).getTreatments();
            if (treatments.isEmpty()) {
                Log.w(getTAG(), "dropFinished: Treatments List is EMPTY !!!");
            }
            nataDB.appointmentUpdate(activity, draggedAppointment, treatments);
        }
        else {
            nataDB.appointmentUpdate(activity, draggedAppointment);
        }
        //rebuild the calendar to show the moved appointment
        buildCalendar();

        //handle notification
        AppointmentNotificationManager.getInstance().scheduleNotification(
                activity,
                draggedAppointment);

        //handle reminder
        ReminderManager.updateAppointmentReminderAsync(activity, draggedAppointment);

        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Appointment Move");
    }

    /**
     * Needs a client Appointment with a positive client ID whose client is found. Each failed
     * check logs and returns without opening the dialog.
     */
    private void handleCallClient() {
        if (selectedAppointment == null){
            Log.e(getTAG(), "selectedAppointment: selectedAppointment is NULL !!!");
            return;
        }

        if (!(selectedAppointment instanceof Appointment)){
            Log.e(getTAG(), "selectedAppointment: selectedAppointment is NOT Appointment !!!");
            return;
        }

        Appointment appointment = (Appointment)selectedAppointment;

        long clientID = appointment.getClientID();
        if (clientID <= 0){
            Log.e(getTAG(), "selectedAppointment: clientID is NOT Valid (clientID: " + clientID + ") !!!");
            return;
        }
        // The third argument tells the lookup whether contacts may currently be read.
        Client client = nataDB.clientsGetByID(activity,
                                                NataPermissions.contactsIsReadPermitted(activity),
                                                clientID);
        if (client == null){
            Log.e(getTAG(), "selectedAppointment: client is NULL (clientID: " + clientID + ") !!!");
            return;
        }

        ClientsActivity.openCallDialog(activity, client);
    }

    /**
     * A tap time of 0 means the touch fell outside the day, so no screen opens. Otherwise the add
     * screen gets the rounded tap time and the ADD type.
     */
    private void addAppointment(){
        Intent intent = new Intent(activity, CalendarAppointmentAddActivity.class);

        long timeMillis = getTapTimeMillis(resources, calendar, getY());
        if (timeMillis == 0){
            return;
        }
        intent.putExtra("TimeInMillis", timeMillis);
        intent.putExtra("Type", CalendarAppointmentAddActivity.Type.ADD.getVal());

        startActivityForResult(intent, CalendarAppointmentAddActivity.INTENT_REQUEST_ADD);

        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Appointment Add");
    }

    /**
     * Passes the calendar's own time, not the tap time, plus the appointment ID. The UPDATE result
     * later deselects the appointment on success.
     */
    private void editAppointment(long appointmentID){
        Intent intent = new Intent(activity, CalendarAppointmentAddActivity.class);

        intent.putExtra("TimeInMillis", calendar.getTimeInMillis());
        intent.putExtra("Type", CalendarAppointmentAddActivity.Type.EDIT.getVal());
        intent.putExtra("AppointmentID", appointmentID);

        startActivityForResult(intent, CalendarAppointmentAddActivity.INTENT_REQUEST_UPDATE);
    }

    private void editSelectedAppointment() {
        if (selectedAppointment == null){
            Log.e(getTAG(), "selectedAppointment: selectedAppointment is NULL !!!");
            return;
        }

        editAppointment(selectedAppointment.getID());

        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Appointment Edit");
    }

    /**
     * Only treatments whose name is in the price list are offered. Their indices point into
     * treatmentNames, not appTreatments. For example, with A, B and C where B is missing, names
     * become [A, C], selected becomes [0, 1], checked becomes [true, true, false], and the toast
     * lists B.
     */
    private void handleAddToTreatmentsTracking(){
        if (selectedAppointment == null){
            Log.e(getTAG(), "Appointment is NULL !!!");
            return;
        }

        if (!(selectedAppointment instanceof Appointment)){
            Log.e(getTAG(), "selectedAppointment is NOT Appointment !!!");
            return;
        }

        Appointment appointment = (Appointment)selectedAppointment;

        List<Treatment> appTreatments = appointment.getTreatments();
        List<Integer> selectedTreatments = Lists.newArrayList();
        List<String> treatmentNames = Lists.newArrayList();
        // Sized to all treatments, but only the first numTreatmentsInPriceList entries are set.
        // Those entries line up with the dialog items.
        boolean[] checkedTreatments = new boolean[appTreatments.size()];

        StringBuilder treatmentsNotInPriceList = new StringBuilder();
        int numTreatmentsInPriceList = 0;
        for(Treatment treatment : appTreatments){
            //check name is in Price list
            String treatmentName = treatment.getName();
            if (nataDB.priceListGetItemByItemName(treatmentName) == null){
                Log.w(getTAG(), treatmentName + " NOT Found in Price List! Skip ...");
                if (treatmentsNotInPriceList.length() > 0){
                    treatmentsNotInPriceList.append("\n");
                }
                treatmentsNotInPriceList.append(treatmentName);
                continue;
            }
            treatmentNames.add(treatmentName);
            checkedTreatments[numTreatmentsInPriceList] = true;
            selectedTreatments.add(numTreatmentsInPriceList);
            numTreatmentsInPriceList++;
        }

        if (treatmentsNotInPriceList.length() > 0){
            String msg = getString(R.string.calendar_add_to_treatments_tracking) +
                         "\n\n" +
                            getString(R.string.calendar_add_to_treatments_tracking_not_found_in_price_list, treatmentsNotInPriceList.toString());
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }

        final CharSequence [] treatmentNamesSequences = treatmentNames.toArray(new CharSequence[treatmentNames.size()]);

        // With zero matches the method stops after the toast. With exactly one, that treatment is
        // added directly without a dialog.
        if (numTreatmentsInPriceList == 0){
            Log.w(getTAG(), "No Treatments Found! Exit ...");
            return;
        }

        if (numTreatmentsInPriceList == 1){
            addToTreatmentsTracking(appointment, appTreatments, selectedTreatments, treatmentNamesSequences);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = getString(R.string.calendar_add_to_treatments_tracking) + ": " + appointment.getClientName();
        builder.setTitle(title);
        // Every offered item starts checked and selected. Ticking appends its index, and unticking
        // removes it.
        builder.setMultiChoiceItems(treatmentNamesSequences, checkedTreatments, (dialog, which, isChecked) -> {
            if (isChecked) {
                selectedTreatments.add(which);
            } else if (selectedTreatments.contains(which)) {
                // Integer.valueOf makes List.remove drop the value which, rather than the element
                // at position which.
                selectedTreatments.remove(Integer.valueOf(which));
                }
            }
        );

        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            // Saving with nothing ticked shows a toast and adds nothing.
            if (selectedTreatments.size() == 0){
                String msg = getString(R.string.calendar_added_to_treatments_tracking) +
                             "\n\n" +
                                getString(R.string.calendar_appointment_add_no_treatments_selected);

                Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }

            addToTreatmentsTracking(appointment, appTreatments, selectedTreatments, treatmentNamesSequences);
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });

        builder.show();
    }

    /**
     * Each selected index is mapped back to its name, then every appointment treatment with that
     * name is passed to TreatmentsTracking.add. Only those for which add returns true appear in
     * the toast. If none do, the toast shows the already-exists text instead.
     */
    private void addToTreatmentsTracking(Appointment appointment,
                                         List<Treatment> appTreatments,
                                         List<Integer> selectedTreatments,
                                         CharSequence [] treatmentNamesSequences)
    {
        StringBuilder addedTreatments = new StringBuilder();
        for (Integer selectedTreatment : selectedTreatments){
            CharSequence treatmentName = treatmentNamesSequences[selectedTreatment];
            for(Treatment treatment : appTreatments){
                if (treatment.getName().equals(treatmentName.toString())){
                    if (TreatmentsTracking.add(activity, nataDB, appointment.getClientID(), treatment)){
                        addedTreatments.append("\n").append(treatmentName); //for Toast
                    }
                }
            }
        }
        String msg;
        if (addedTreatments.length() == 0){
            msg = getString(R.string.calendar_added_to_treatments_tracking) +
                  "\n\n" +
                     getString(R.string.calendar_add_to_treatments_tracking_exists);
        }
        else{
            msg = getString(R.string.calendar_added_to_treatments_tracking) + ":\n" + appointment.getClientName() + "\n" + addedTreatments;
        }

        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing if the appointment has already been moved. Otherwise it opens the
     * move-to-balance screen with the appointment ID, and its result triggers a rebuild in
     * onActivityResult.
     */
    private void handleMovedToBalanceSelectedAppointment(){
        if (selectedAppointment == null){
            Log.e(getTAG(), "Appointment is NULL !!!");
            return;
        }

        if (selectedAppointment.isMovedToBalance()){
            Log.i(getTAG(), selectedAppointment + " Already moved to Balance");
            return;
        }

        Intent intent = new Intent(activity, CalendarMoveToBalanceActivity.class);
        //pass Appointment ID
        intent.putExtra("AppointmentID", selectedAppointment.getID());

        startActivityForResult(intent, CalendarAppointmentAddActivity.INTENT_REQUEST_MOVED_TO_BALANCE);

        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Appointment Moved To Balance");
    }

    /**
     * Only client Appointments have a history. For any other type the call silently does nothing.
     * The client ID is passed under CLIENT_ID.
     */
    private void HandleShowHistory(){
        if (selectedAppointment == null){
            Log.e(getTAG(), "Appointment is NULL !!!");
            return;
        }

        if (selectedAppointment instanceof Appointment) {
            Appointment appointment = (Appointment) selectedAppointment;

            Intent intent = new Intent(activity, AppointmentsHistoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("CLIENT_ID", appointment.getClientID());

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive while inactive are dropped, with no deselect, clipboard change or
        // rebuild. Request codes not listed below are ignored as well.
        if (!active){
            return;
        }

        boolean resultOK = resultCode == Activity.RESULT_OK;
        if (!resultOK){
            Log.i(getTAG(), "onActivityResult resultCode NOT OK: " + resultCode + " (reqCode=" + requestCode + ")");
        }

        // Cases fall through on purpose. 13 (edit) deselects, then 12 (add) and 14 (paste/edit)
        // clear a cut clipboard, both only on an OK result, and every listed code, including 15
        // (move to balance), rebuilds, since the add screen may save before it is cancelled.
        switch (requestCode) {
            case CalendarAppointmentAddActivity.INTENT_REQUEST_UPDATE:
                if (resultOK) {
                    selectAppointment(null); //deselect appointment after edit
                }
                //no break
            case CalendarAppointmentAddActivity.INTENT_REQUEST_ADD:
            case CalendarAppointmentAddActivity.INTENT_REQUEST_PASTE:
                //clean copied appointment after it was cut
                if (resultOK && copiedAppointmentFromCut) {
                    initCopiedAppointment();
                }
                //no break
            case CalendarAppointmentAddActivity.INTENT_REQUEST_MOVED_TO_BALANCE:
                // The rebuild is posted through runOnUiThread.
                activity.runOnUiThread(() -> {
                    Log.i(getTAG(), "Run buildCalendar in UI Thread");
                    buildCalendar();
                }); //run on UI thread
                break;
        }
    }

    /**
     * Sync changes always rebuild on the UI thread. Unlike the menu and result handlers, this runs
     * whether or not the fragment is active.
     */
    @Override
    public void googleCalendarChanged(GoogleCalendarSyncChangeEvent changeEvent){
        activity.runOnUiThread(() -> {
                    Log.i(getTAG(), "googleCalendarChanged");
                    buildCalendar();
                });
    }

    private void deleteSelectedAppointment() {
        // A null selection or an ID of -1 is treated as not deletable, and no dialog is shown.
        if ((selectedAppointment == null) || (selectedAppointment.getID() == -1)){
            return;
        }

        // Captured now, so the dialog acts on the appointment chosen when it opened even if the
        // selection changes before the user answers.
        final AppointmentBase toDeleteAppointment = selectedAppointment;

        // Both buttons share this listener and only Yes acts. After a successful cancel it clears
        // the selection and the whole clipboard, even when the clipboard held another appointment,
        // then redraws.
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (nataDB.appointmentCancel(activity, toDeleteAppointment, true)){
                            selectedAppointment = null;
                            initCopiedAppointment(); //clean copied/cut appointment if any
                            buildCalendar();
                        }
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.calendar_appointment_add_sure_delete);
        builder.setPositiveButton(R.string.yes, onClick);
        builder.setNegativeButton(R.string.no, onClick);
        builder.show();

        // Sent when the dialog is shown, before the user answers.
        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Appointment Delete");
    }

    /**
     * Stores a reference, not a copy. Copy and Cut both send the same analytics event and differ
     * only in the flag.
     */
    private void copyCutSelectedAppointment(boolean isCut){
        if (selectedAppointment == null){
            Log.e(getTAG(), "Appointment is NULL !!!");
            return;
        }

        copiedAppointment = selectedAppointment;
        copiedAppointmentFromCut = isCut;

        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Appointment Copy");
    }

    /**
     * The clipboard object is duplicated, given the tap time and added, so the source stays
     * untouched. For a cut, the original is then cancelled, its reminder removed if it is a Nata
     * appointment, and the clipboard emptied, so a cut pastes only once. The notification and
     * reminder are set up for the new copy.
     */
    private void pasteAppointment() {
        if (copiedAppointment == null){
            Log.e(getTAG(), "pasteAppointment appointment is NULL !!!");
            return;
        }

        long timeMillis = getTapTimeMillis(resources, calendar, getY());
        if (timeMillis == 0){
            return;
        }

        AppointmentBase appointment = copiedAppointment.duplicate();
        appointment.setStartTimeMillis(timeMillis);

        nataDB.appointmentAdd(activity, appointment);
        if (copiedAppointmentFromCut){
            nataDB.appointmentCancel(activity, copiedAppointment, true);

            if (Appointment.isNataAppointment(copiedAppointment)){
                ReminderManager.removeReminderAsync(activity, ((Appointment)copiedAppointment).getReminderFirestoreDocId());
            }

            initCopiedAppointment();
        }

        //rebuild the calendar to show the pasted appointment
        buildCalendar();

        //handle notification
        AppointmentNotificationManager.getInstance().scheduleNotification(
                activity,
                appointment);

        //handle reminder
        ReminderManager.addAppointmentReminderAsync(activity, appointment);

        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Appointment Paste");
    }

    /**
     * The cut itself is left to the add screen through AppointmentIDFromCut. The clipboard is only
     * cleared in onActivityResult, when the PASTE result is OK.
     */
    private void pasteEditAppointment() {
        if (copiedAppointment == null){
            Log.e(getTAG(), "pasteEditAppointment appointment is NULL !!!");
            return;
        }

        Intent intent = new Intent(activity, CalendarAppointmentAddActivity.class);

        intent.putExtra("TimeInMillis", getTapTimeMillis(resources, calendar, getY()));
        intent.putExtra("Type", CalendarAppointmentAddActivity.Type.PASTE.getVal());
        intent.putExtra("AppointmentID", copiedAppointment.getID());
        intent.putExtra("AppointmentIDFromCut", copiedAppointmentFromCut);

        startActivityForResult(intent, CalendarAppointmentAddActivity.INTENT_REQUEST_PASTE);

        NataAnalytics.sendEvent(activity,
                "Calendar",
                "Appointment Paste/Edit");
    }

    /**
     * Uses its parameters rather than the fields. calcRoundedTimeFromY rounds to
     * ROUND_MINUTES_TO_ON_TAP, and callers treat a result of 0 as a touch outside the day.
     */
    public long getTapTimeMillis(Resources resources, Calendar calendar, float y){
        return CalendarFragmentUtils.calcRoundedTimeFromY(getTAG(), resources, calendar, y, CalendarFragmentDay.ROUND_MINUTES_TO_ON_TAP);
    }

    /**
     * Empties the clipboard and resets the cut flag together, so a later paste cannot act on a
     * stale cut.
     */
    private void initCopiedAppointment(){
        copiedAppointment = null;
        copiedAppointmentFromCut = false;
    }

    Calendar getCalendar() {
        return calendar;
    }
}
