package com.dordarel.nata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.dordarel.nata.balance.Movement;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentAllDay;
import com.dordarel.nata.calendar.AppointmentAllDayExternal;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.AppointmentGeneral;
import com.dordarel.nata.calendar.AppointmentGeneralExternal;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSync;
import com.dordarel.nata.haircolor.HairColorCompanyData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class NataDB extends SQLiteOpenHelper {

    /**
     * Updates an appointment in the database. Start time, notification flag and update time are
     * always written; the remaining columns depend on the appointment type.
     *
     * @param appointment : The Appointment having all the updated information besides the treatments
     *                      for Nata appointments. See treatmentsNew.
     * @param treatmentsNew : The updated list of Treatments for Nata Appointments.
     *                      Empty lists allowed. Treatments already stored with the same ID are
     *                      kept as they are and removed from this list.
     *                      Stored treatments that are NOT in the new list are deleted.
     *                      The remaining treatments of the new list are appended to the DB.
     * @param updateTimeMillis : The update timestamp. If 0, then assign current timestamp.
     * @return :true all is well or false: if any update error happened.
     */
    public boolean appointmentUpdate(Context applicationContext,
                                     AppointmentBase appointment,
                                     List<Treatment> treatmentsNew,
                                     long updateTimeMillis) {
        try {
            boolean updateGoogleCalendar = false;
            ContentValues values = new ContentValues();
            // A zero timestamp marks the edit as coming from this app: it gets the current time
            // and is pushed to Google Calendar below. A caller passing a non-zero time never
            // triggers that push.
            if (updateTimeMillis==0) {
                updateTimeMillis = System.currentTimeMillis();
                updateGoogleCalendar = true;
            }
            values.put("START_TIME", appointment.getStartTimeMillis());
            values.put("ENABLE_NOTIFICATION", appointment.getEnableNotificationInt());
            values.put("UPDATE_TIME", updateTimeMillis);
            // External types add their calendar ID, then fall through to write the same title and
            // description columns as their in-app type. Every other type is cast to Appointment
            // and writes the client columns.
            switch (appointment.getType()) {
                case EXTERNAL_GENERAL:
                    values.put("EXTERNAL_CALENDAR_ID",
                            ((AppointmentGeneralExternal) appointment).getExternalCalendarID());
                    // FALLTHROUGH:
                case NATA_GENERAL:
                    values.put("TITLE",
                            ((AppointmentGeneral) appointment).getTitle());
                    values.put("DESCRIPTION",
                            ((AppointmentGeneral) appointment).getDescription());
                    // Only general appointments write DURATION; all-day ones leave the stored
                    // value as it is.
                    values.put("DURATION",
                            appointment.getDurationReal());
                    break;

                case EXTERNAL_ALL_DAY:
                    values.put("EXTERNAL_CALENDAR_ID",
                            ((AppointmentAllDayExternal) appointment).getExternalCalendarID());
                    // FALLTHROUGH:
                case NATA_ALL_DAY:
                    values.put("TITLE",
                        ((AppointmentAllDay) appointment).getTitle());
                    values.put("DESCRIPTION",
                        ((AppointmentAllDay) appointment).getDescription());
                    break;

                default:
                    values.put("CLIENT_ID",
                            ((Appointment) appointment).getClientID());
                    values.put("CLIENT_NAME",
                            ((Appointment) appointment).getClientName());
                    values.put("COMMENTS",
                            ((Appointment) appointment).getComments());
                    values.put("MOVED_TO_BALANCE",
                            appointment.isMovedToBalance()?1:0);
                    values.put("REMINDER_FIRESTORE_DOC_ID",
                            ((Appointment) appointment).getReminderFirestoreDocId());
                    break;
            }

            // Update Appointment in DB:
            try (SQLiteDatabase db = getWritableDatabase()) {
                // A count other than one returns false before any treatment is touched and before
                // the object's update time changes.
                int rows_updated = db.update("APPOINTMENTS_TABLE", values, "_id=" +
                        appointment.getID(), null);
                if (rows_updated != 1) {
                    Log.e("NataDB", "Failed to update Appointment ID: " + appointment.getID());
                    return false;
                }
            }
            // Update the Update TimeStamp of the AppointmentBase Object:
            appointment.setUpdateTimeMillis(updateTimeMillis);

            // Treatments are reconciled only for Nata appointments; other types stop after the row
            // update.
            if (Appointment.isNataAppointment(appointment)) {
                // Update Treatments in DB:
                List<Treatment> treatmentsNotExistingAnymore = treatmentsGetByAppointmentID(appointment.getID());
                // In order to update the Appointment, NOT replace it completely,
                // remove the treatments that were updated, from the lists:
                for (Treatment newTreatment : new ArrayList<>(treatmentsNew)) {
                    for (Treatment existingTreatment : new ArrayList<>(treatmentsNotExistingAnymore)) {
                        long newTreatmentID = newTreatment.getID();
                        long existingTreatmentID = existingTreatment.getID();
                        // A stored treatment with ID -1 leaves the delete list. The current new
                        // treatment stays in the append list.
                        if (existingTreatmentID == -1L) {
                            // A stored treatment without a known ID is never deleted:
                            treatmentsNotExistingAnymore.remove(existingTreatment);
                            break; // to next new Treatment.
                        }

                        // Matching IDs drop out of both lists, so a matched treatment's stored row
                        // is not rewritten.
                        if (newTreatmentID == existingTreatmentID) {
                            treatmentsNew.remove(newTreatment);
                            treatmentsNotExistingAnymore.remove(existingTreatment);
                            break; // to next new Treatment.
                        }
                    }
                }
                List<Treatment> treatmentsToDelete = new ArrayList<>(treatmentsNotExistingAnymore);
                List<Treatment> treatmentsToAppend = new ArrayList<>(treatmentsNew);
                ((Appointment) appointment).reCalcEndTime();

                // There is no transaction. A failed delete returns false with the appointment row
                // and any earlier deletes already committed.
                SQLiteDatabase db = getWritableDatabase();
                try {
                    // Delete the treatments that do not exist anymore in the updated Appointment:
                    for (Treatment treatment : treatmentsToDelete) {
                        if (db.delete("TREATMENTS_TABLE", "_id=?",
                                new String[]{String.valueOf(treatment.getID())}) != 1) {
                            Log.e("NataDB", "Failed to delete Treatment ID: " + treatment.getID());
                            return false;
                        }
                    }
                    // Append the treatments that are new:
                    for (Treatment treatment : treatmentsToAppend) {
                        handleSaveTreatmentGroup(db, treatment);
                        // insert returns -1 on failure, and that value is only logged, so a failed
                        // append still ends in true.
                        long newTreatmentID = db.insert("TREATMENTS_TABLE", null, contentValuesFromTreatment(treatment, appointment.getID()));
                        Log.d("NataDB", "newTreatmentID: " + newTreatmentID);
                    }
                } finally {
                    if (db != null) db.close();
                }
            }

            // Reached only after every write above has succeeded.
            updateTimestamp();

            // The push runs after the database writes have been committed.
            if (updateGoogleCalendar) {
                // Update appointment in Google Calendar:
                GoogleCalendarSync.getInstance().updateEvent(applicationContext, appointment);
            }

            return true;
        }
        catch(Exception e){
            Log.e("NataDB", ": ", e);
            return false;
        }
    }


    ///////////////////////////////////////////////////////////
    /** Removes all appointments, external and internal, that have their external calendar ID in
     *  the supplied list of removed calendars */
    public void appointmentsDeleteFromAdditional(Context applicationContext,
                                                 List<String> removedAdditionalCalendarsList) {
        // A null or empty list deletes nothing.
        if ((removedAdditionalCalendarsList == null) || removedAdditionalCalendarsList.isEmpty()) {
            Log.w("NataDB", "Failed to DELETE appointments: removedAdditionalCalendarsList is NULL or Empty !!!");
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (String calendar : removedAdditionalCalendarsList) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(", ");
            }
            // Each ID becomes a quoted literal, so a'b is written as 'a''b'. A null entry becomes
            // the literal 'null'.
            stringBuilder.append("'");
            // Escape quotes so the calendar ID stays a single SQL string literal:
            stringBuilder.append(String.valueOf(calendar).replace("'", "''"));
            stringBuilder.append("'");
        }

        // The LEFT JOIN also matches appointments without treatments. No treatment columns are
        // selected here. Rows are collected into a map keyed by appointment ID, so an appointment
        // with several treatments yields one entry.
        String sql = "SELECT APPOINTMENTS_TABLE._id AS APPOINTMENT_ID_ALIAS, "
                + "APPOINTMENTS_TABLE.UUID, APPOINTMENTS_TABLE.TYPE, APPOINTMENTS_TABLE.CANCELED, "
                + "APPOINTMENTS_TABLE.START_TIME, APPOINTMENTS_TABLE.UPDATE_TIME, "

                + "APPOINTMENTS_TABLE.CLIENT_ID, APPOINTMENTS_TABLE.CLIENT_NAME, "
                + "APPOINTMENTS_TABLE.COMMENTS, APPOINTMENTS_TABLE.TITLE, "
                + "APPOINTMENTS_TABLE.MOVED_TO_BALANCE, "

                + "APPOINTMENTS_TABLE.DESCRIPTION, APPOINTMENTS_TABLE.ENABLE_NOTIFICATION, "
                + "APPOINTMENTS_TABLE.REMINDER_FIRESTORE_DOC_ID, APPOINTMENTS_TABLE.EXTERNAL_CALENDAR_ID, "
                + "APPOINTMENTS_TABLE.DURATION AS APPOINTMENT_DURATION_ALIAS"

                + " FROM APPOINTMENTS_TABLE LEFT JOIN TREATMENTS_TABLE"
                + " ON APPOINTMENTS_TABLE._id = TREATMENTS_TABLE.APPOINTMENT_ID"
                + " WHERE EXTERNAL_CALENDAR_ID"
                + " IN (" + stringBuilder.toString() + ")";

        // false skips the hair color check, so every matching appointment is deleted.
        appointmentsDelete(applicationContext, sql, false);
    }


    ///////////////////////////////////////////////////////////
    /**
     * Delete old Appointments from DB, unless they have Hair Color Data.
     * @param numberOfDays : number of days to go back. Older appointments than this
     *                     value will be removed, unless they have Hair Color data.
     */
    public void appointmentsDeleteOld(Context applicationContext, int numberOfDays) {
        // For example, 30 days gives now − 2,592,000,000 ms. A negative count moves the cutoff
        // into the future.
        long millisecondsAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(numberOfDays);
        // The INNER JOIN selects only appointments that have at least one treatment. Those without
        // treatments are never removed by this method. Treatment columns are read so that each
        // treatment's hair color data can be checked.
        String sql = "SELECT APPOINTMENTS_TABLE._id AS APPOINTMENT_ID_ALIAS, "
                + "APPOINTMENTS_TABLE.UUID, APPOINTMENTS_TABLE.TYPE, APPOINTMENTS_TABLE.CANCELED, "
                + "APPOINTMENTS_TABLE.START_TIME, APPOINTMENTS_TABLE.UPDATE_TIME, "

                + "APPOINTMENTS_TABLE.CLIENT_ID, APPOINTMENTS_TABLE.CLIENT_NAME, "
                + "APPOINTMENTS_TABLE.COMMENTS, APPOINTMENTS_TABLE.TITLE, "
                + "APPOINTMENTS_TABLE.MOVED_TO_BALANCE, "

                + "APPOINTMENTS_TABLE.DESCRIPTION, APPOINTMENTS_TABLE.ENABLE_NOTIFICATION, "
                + "APPOINTMENTS_TABLE.REMINDER_FIRESTORE_DOC_ID, APPOINTMENTS_TABLE.EXTERNAL_CALENDAR_ID, "
                + "APPOINTMENTS_TABLE.DURATION AS APPOINTMENT_DURATION_ALIAS, "

                + "TREATMENTS_TABLE._id, TREATMENTS_TABLE.APPOINTMENT_ID, TREATMENTS_TABLE.GROUP_ID, "
                + "TREATMENTS_TABLE.NAME, TREATMENTS_TABLE.DURATION AS TREATMENT_DURATION_ALIAS, "
                + "TREATMENTS_TABLE.PRICE"

                + " FROM APPOINTMENTS_TABLE INNER JOIN TREATMENTS_TABLE"
                + " ON APPOINTMENTS_TABLE._id = TREATMENTS_TABLE.APPOINTMENT_ID"
                + " WHERE START_TIME"
                + " <= " + millisecondsAgo
                + " ORDER BY START_TIME DESC";
        appointmentsDelete(applicationContext, sql, true);
    }

    /**
     * Deletes every appointment found by sql. A failed delete is logged and the loop moves on to
     * the next one.
     */
    private void appointmentsDelete(Context applicationContext,
                                    String sql, boolean noAppointmentsWithHairColorData) {
        Map<Long, AppointmentBase> appointments = appointmentGetMapLongKey(sql);
        Iterator<Long> appointmentIDsIterator = appointments.keySet().iterator();
        appointmentIDsIterator:
        while (appointmentIDsIterator.hasNext()) {
            long appointmentID = appointmentIDsIterator.next();
            AppointmentBase appointment = appointments.get(appointmentID);
            if (appointment == null) {
                Log.e("NataDB", "appointment NOT Found: key: " + appointmentID + " !!! Skip Delete.");
                continue appointmentIDsIterator;
            }

            // Only Nata appointments carry treatments, so only they can be protected by hair color
            // data.
            if (noAppointmentsWithHairColorData && Appointment.isNataAppointment(appointment)) {
                // Do NOT remove Appointments that have Hair Color Data in them:
                for (Treatment treatment : ((Appointment) appointment).getTreatments()) {
                    if (hairColorDataExist(treatment.getID())) {
                        Log.d("NataDB", "appointment: " + appointment + " has Hair Color - NOT Deleted.");
                        continue appointmentIDsIterator;
                    }
                }
            }
            if (!appointmentDelete(applicationContext, appointment)) {
                Log.w("NataDB", "Failed to DELETE appointment: " + appointment);
            } else {
                Log.d("NataDB", "appointment: " + appointment + " is DELETED.");
            }
        }
    }




    //////////////////////////////////////////////////////////
    /**
     * Gets a list of movements within the given start and end time range from the database.
     *
     * @param outMovements: Out: list to fill with Movements.
     *           Will be populated with movements from the Balance DB Table, within between the
     *           timestamps provided. Movements will be sorted in chronological order DESC.
     * @return :the given Movements list.
     */
    public List<Movement> balanceGetMovements(List<Movement> outMovements,
                                              long startTimeInMillis, long endTimeInMillis) {
        // The list is emptied first, so callers can reuse it without carrying over old entries.
        outMovements.clear();

        // Both bounds are inclusive. A start after the end returns an empty list.
        String sql = "SELECT * FROM MOVEMENTS_TABLE"
                + " WHERE BALANCE_DATE >= " + startTimeInMillis
                + " AND BALANCE_DATE <= " + endTimeInMillis
                + " ORDER BY BALANCE_DATE DESC";

        try (SQLiteDatabase db = getWritableDatabase()) {
            try (Cursor cursor = db.rawQuery(sql, null)) {
                // moveToFirst is false for an empty result, which leaves the list empty.
                if (cursor.moveToFirst()) {
                    do {
                        outMovements.add(movementFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            }
        }

        return outMovements;
    }

    private Movement movementFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long balanceDate = cursor.getLong(cursor.getColumnIndex("BALANCE_DATE"));
        float debits = cursor.getFloat(cursor.getColumnIndex("DEBITS"));
        float credits = cursor.getFloat(cursor.getColumnIndex("CREDITS"));
        String reference = cursor.getString(cursor.getColumnIndex("REFERENCE"));
        // A NULL group ID is read back as 0 by getLong.
        long treatmentGroupID = cursor.getLong(cursor.getColumnIndex("TREATMENT_GROUP_ID"));
        String details = cursor.getString(cursor.getColumnIndex("DETAILS"));

        return new Movement(id, balanceDate, debits, credits, reference, treatmentGroupID, details);
    }



    //////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////
    /**
     * Reads the HAIR_COLOR_COMPANY_TABLE from the Database and returns the Hair Color Company Data.
     *
     * @return : the Hair Color Company Data
     */
    public HairColorCompanyData hairColorCompanyDataGet() {
        // Each call builds and fills a new instance.
        HairColorCompanyData hairColorCompanyData = new HairColorCompanyData();
        hairColorCompanyDataLoad(hairColorCompanyData);
        return hairColorCompanyData;
    }

    /**
     * Reads the HAIR_COLOR_COMPANY_TABLE from the Database and fills in the given
     * hairColorCompanyData.
     *
     * @param hairColorCompanyData: Out : The Hair Color Data to fill in from the Database.
     */
    public void hairColorCompanyDataLoad(HairColorCompanyData hairColorCompanyData) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            try (Cursor cursor = db.query("HAIR_COLOR_COMPANY_TABLE",
                    HairColorCompanyData.ItemEntry.COLUMNS, null, null, null, null,
                    "NAME DESC")) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String productName = cursor.getString(cursor.getColumnIndex("NAME"));
                        String companyName = cursor.getString(cursor.getColumnIndex("COMPANY_NAME"));
                        Log.d("NataDB", "ID: " + id + "\t" + productName + "\t" + companyName);
                        // A row without a company name is itself a company. Any other row is a
                        // product line of the named company.
                        if ((companyName == null) || (companyName.isEmpty())) {
                            hairColorCompanyData.addCompany(productName);
                        }
                        else {
                            hairColorCompanyData.addProductLine(companyName, productName);
                        }
                    } while(cursor.moveToNext());
                    // Rows arrive in NAME order rather than grouped by company, so the collected
                    // data is sorted once after all rows are read. An empty table skips the sort.
                    hairColorCompanyData.sort();
                }
            }
        }
        catch(SQLException sqe){
            Log.e("NataDB", ": ", sqe);
        }
    }

}
