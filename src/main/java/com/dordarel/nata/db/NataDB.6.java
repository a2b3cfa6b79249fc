package com.dordarel.nata.db;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentAllDay;
import com.dordarel.nata.calendar.AppointmentAllDayExternal;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.AppointmentGeneral;
import com.dordarel.nata.calendar.AppointmentGeneralExternal;
import com.dordarel.nata.calendar.AppointmentNotificationManager;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.calendar.TreatmentGroup;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSync;
import com.dordarel.nata.reminder.ReminderManager;
import java.util.List;

public final class NataDB extends SQLiteOpenHelper {

    /**
     * Returns appointments of every type that have notifications enabled and start now or later.
     * Nata appointments also get their treatments attached. On SQLException the rows read so far
     * are returned.
     */
    public List<AppointmentBase> appointmentsGetWithNotification() {
        final List<AppointmentBase> appointments = Lists.newArrayList();
        // Closing the helper's database at the end of each call means the next call reopens it.
        try (SQLiteDatabase db = getWritableDatabase();
             Cursor appointmentsCursor =
                     db.query(
                             "APPOINTMENTS_TABLE",
                             AppointmentBase.ItemEntry.COLUMNS,
                             "ENABLE_NOTIFICATION=? AND START_TIME>=?",
                             new String[]{String.valueOf(1),
                                     String.valueOf(System.currentTimeMillis())}, null, null, null,
                             null
                     )) {
            // Checking the count first keeps the do/while from reading an empty cursor.
            if (appointmentsCursor != null && appointmentsCursor.getCount() > 0) {
                appointmentsCursor.moveToFirst();
                do {
                    AppointmentBase appointment = appointmentFromCursor(appointmentsCursor, false);
                    final long appointmentID = appointment.getID();
                    if (Appointment.isNataAppointment(appointment)) {
                        final List<Treatment> treatments =
                                treatmentsGetByAppointmentID(appointmentID);
                        ((Appointment) appointment).addAllTreatments(treatments);
                    }
                    appointments.add(appointment);
                } while (appointmentsCursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return appointments;
    }

    /**
     * A client ID of 0 returns future appointments of all clients.
     */
    public List<Appointment> appointmentsGetFuture() {
        return appointmentsGetFuture(0);
    }

    /**
     * Gets the Nata appointments that start now or in the future and are not canceled.
     *
     * @param clientId Only appointments of this client are returned; 0 returns those of all clients.
     * @return A list of future Appointments.
     */
    public List<Appointment> appointmentsGetFuture(long clientId) {
        final List<Appointment> appointments = Lists.newArrayList();

        String selectColumns;
        String[] selectArgs;
        // The argument order must match the placeholder order in the selection; CLIENT_ID is only
        // added when a client is given.
        if (clientId == 0) {
            selectArgs = new String[] { String.valueOf(1),
                    String.valueOf(0),
                    String.valueOf(System.currentTimeMillis()) };
            selectColumns = "TYPE=? AND CANCELED=? AND START_TIME>=?";
        } else {
            selectArgs = new String[] { String.valueOf(1),
                    String.valueOf(0),
                    String.valueOf(System.currentTimeMillis()), String.valueOf(clientId) };
            selectColumns = "TYPE=?  AND CANCELED=?  AND START_TIME>=? AND CLIENT_ID=?";
        }

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor appointmentsCursor =
                     db.query(
                             "APPOINTMENTS_TABLE",
                             AppointmentBase.ItemEntry.COLUMNS,
                             selectColumns,
                             selectArgs, null, null, null, null
                     )) {
            if (appointmentsCursor != null && appointmentsCursor.getCount() > 0) {
                appointmentsCursor.moveToFirst();
                do {
                    AppointmentBase appointment = appointmentFromCursor(appointmentsCursor, false);
                    final long appointmentID = appointment.getID();
                    // Rows that are not Nata appointments are skipped, so the list holds only
                    // Appointment instances.
                    if (Appointment.isNataAppointment(appointment)) {
                        final List<Treatment> treatments = treatmentsGetByAppointmentID(appointmentID);
                        ((Appointment) appointment).addAllTreatments(treatments);
                        appointments.add((Appointment) appointment);
                    }
                } while (appointmentsCursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return appointments;
    }

    /**
     * The selection is appended to the raw SQL as text. It stays a plain number here only because
     * the ID is a long.
     */
    private List<Treatment> treatmentsGetByAppointmentID(long appointmentID) {
        StringBuilder selectColumns = new StringBuilder();
        selectColumns.append("APPOINTMENT_ID").append(" = ").append(appointmentID);
        return treatmentsGetByColumnNameAndValue(selectColumns.toString());
    }

    private List<Treatment> treatmentGetListByGroupID(long groupID) {
        StringBuilder selectColumns = new StringBuilder();
        selectColumns.append("GROUP_ID").append(" = ").append(groupID);
        return treatmentsGetByColumnNameAndValue(selectColumns.toString());
    }

    /**
     * selectColumns is inserted into the SQL unescaped, so callers must build it from numeric
     * values only.
     */
    private List<Treatment> treatmentsGetByColumnNameAndValue(String selectColumns) {
        // Both tables have _id and DURATION columns. The appointment's _id and both durations are
        // aliased so that a plain "_id" and the duration alias used by treatmentFromCursor resolve
        // to the treatment columns without ambiguity. Canceled appointments contribute no
        // treatments, and rows come newest appointment first.
        String rawQuery = "SELECT APPOINTMENTS_TABLE._id AS APPOINTMENT_ID_ALIAS, APPOINTMENTS_TABLE.UUID, " +
                "APPOINTMENTS_TABLE.TYPE, " +
                "APPOINTMENTS_TABLE.CANCELED, " +
                "APPOINTMENTS_TABLE.START_TIME, " +
                "APPOINTMENTS_TABLE.UPDATE_TIME, " +
                "APPOINTMENTS_TABLE.CLIENT_ID, " +
                "APPOINTMENTS_TABLE.CLIENT_NAME, " +
                "APPOINTMENTS_TABLE.COMMENTS, " +
                "APPOINTMENTS_TABLE.TITLE, " +
                "APPOINTMENTS_TABLE.MOVED_TO_BALANCE, " +
                "APPOINTMENTS_TABLE.DESCRIPTION, " +
                "APPOINTMENTS_TABLE.ENABLE_NOTIFICATION, " +
                "APPOINTMENTS_TABLE.REMINDER_FIRESTORE_DOC_ID, " +
                "APPOINTMENTS_TABLE.EXTERNAL_CALENDAR_ID, " +
                "APPOINTMENTS_TABLE.DURATION AS APPOINTMENT_DURATION_ALIAS" +
                ", TREATMENTS_TABLE._id, " +
                "TREATMENTS_TABLE.APPOINTMENT_ID, " +
                "TREATMENTS_TABLE.GROUP_ID, " +
                "TREATMENTS_TABLE.NAME, " +
                "TREATMENTS_TABLE.DURATION AS TREATMENT_DURATION_ALIAS, " +
                "TREATMENTS_TABLE.PRICE" +
                " FROM APPOINTMENTS_TABLE LEFT JOIN TREATMENTS_TABLE" +
                " ON APPOINTMENTS_TABLE._id" +
                " = TREATMENTS_TABLE.APPOINTMENT_ID" +
                " WHERE CANCELED = 0" +
                " AND " + selectColumns +
                " ORDER BY START_TIME DESC";

        List<Treatment> treatments = Lists.newArrayList();

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor =
                     db.rawQuery(
                             rawQuery,
                             null
                     )) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Treatment treatment = treatmentFromCursorAndFillTreatmentGroup(cursor, true);
                    long groupID = treatment.getGroupID();
                    if (groupID > 0) {
                        TreatmentGroup treatmentGroup = treatmentGroupGetByID(groupID);
                        if (treatmentGroup != null) {
                            treatmentGroup.addTreatment(treatment);
                            treatment.setTreatmentGroup(treatmentGroup);
                        }
                    }

                    treatments.add(treatment);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
            return treatments;
        }
        return treatments;
    }

    /**
     * When the group exists, the treatment is added to it and linked back; a group ID of 0 or less
     * leaves it without a group.
     */
    private Treatment treatmentFromCursorAndFillTreatmentGroup(Cursor cursor, boolean joinTable) {
        Treatment treatment = treatmentFromCursor(cursor, joinTable);

        long groupID = treatment.getGroupID();
        if (groupID > 0) {
            TreatmentGroup treatmentGroup = treatmentGroupGetByID(groupID);
            if (treatmentGroup != null) {
                treatmentGroup.addTreatment(treatment);
                treatment.setTreatmentGroup(treatmentGroup);
            }
        }

        return treatment;
    }

    private Treatment treatmentFromCursor(Cursor cursor, boolean joinTable) {
        // The joined query returns the treatment's duration under an alias.
        final String COLUMN_DURATION = joinTable ? "TREATMENT_DURATION_ALIAS" : "DURATION";
        return new Treatment(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("APPOINTMENT_ID")),
                cursor.getLong(cursor.getColumnIndex("GROUP_ID")),
                cursor.getString(cursor.getColumnIndex("NAME")),
                cursor.getFloat(cursor.getColumnIndex("PRICE")),
                cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION)));
    }

    /**
     * An update time of 0 stamps the current time and sends the event to Google Calendar.
     */
    public boolean appointmentAdd(Context context, AppointmentBase appointment) {
        return appointmentAdd(context, appointment, 0);
    }

    /**
     * An updateTime of 0 marks a local change: the time is stamped now and the event is sent to
     * Google Calendar. A nonzero value is stored as given and nothing is sent. Rows inserted
     * before an exception stay in place, since no transaction is opened here.
     */
    public boolean appointmentAdd(Context context, AppointmentBase appointment, long updateTime) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            boolean broadcastToGoogle = false;
            if (updateTime == 0) {
                broadcastToGoogle = true;
                updateTime = System.currentTimeMillis();
            }
            appointment.setUpdateTimeMillis(updateTime);
            String eventType;
            ContentValues values = new ContentValues();
            values.put("UUID", appointment.getUUID());
            values.put("TYPE", appointment.getType().getVal());
            values.put("CANCELED", appointment.getCanceledInt());
            values.put("START_TIME", appointment.getStartTimeMillis());
            values.put("UPDATE_TIME", appointment.getUpdateTimeMillis());
            values.put("ENABLE_NOTIFICATION", appointment.getEnableNotificationInt());
            // The stored columns depend on the type's ordinal.
            switch (appointment.getType().ordinal()) {
                case 1:
                    values.put("CLIENT_ID", ((Appointment) appointment).getClientID());
                    values.put("CLIENT_NAME", ((Appointment) appointment).getClientName());
                    values.put("COMMENTS", ((Appointment) appointment).getComments());
                    values.put("REMINDER_FIRESTORE_DOC_ID", ((Appointment) appointment).getReminderFirestoreDocId());
                    eventType = "Add Nata Appointment";
                    break;
                case 3:
                    values.put("TITLE", ((AppointmentAllDay) appointment).getTitle());
                    values.put("DESCRIPTION", ((AppointmentAllDay) appointment).getDescription());
                    eventType = "Add Nata All-Day Event";
                    break;
                case 4:
                    values.put("TITLE", ((AppointmentGeneralExternal) appointment).getTitle());
                    values.put("DESCRIPTION", ((AppointmentGeneralExternal) appointment).getDescription());
                    values.put("DURATION", appointment.getDurationReal());
                    values.put("EXTERNAL_CALENDAR_ID", ((AppointmentGeneralExternal) appointment).getExternalCalendarID());
                    eventType = "Add External General Event";
                    break;
                case 5:
                    values.put("TITLE", ((AppointmentAllDayExternal) appointment).getTitle());
                    values.put("DESCRIPTION", ((AppointmentAllDayExternal) appointment).getDescription());
                    values.put("EXTERNAL_CALENDAR_ID", ((AppointmentAllDayExternal) appointment).getExternalCalendarID());
                    eventType = "Add External All-Day Event";
                    break;
                default:
                    values.put("TITLE", ((AppointmentGeneral) appointment).getTitle());
                    values.put("DESCRIPTION", ((AppointmentGeneral) appointment).getDescription());
                    values.put("DURATION", appointment.getDurationReal());
                    eventType = "Add Nata General Event";
                    break;
            }

            long newAppointmentID = db.insert(
                    "APPOINTMENTS_TABLE",
                    null,
                    values
            );
            appointment.setID(newAppointmentID);
            Log.d("NataDB", "newAppointmentID: " + newAppointmentID);

            if (Appointment.isNataAppointment(appointment)) {
                List<Treatment> treatments = ((Appointment) appointment).getTreatments();
                for (Treatment treatment : treatments) {
                    // This must run before contentValuesFromTreatment, because inserting a new
                    // group writes its ID back into the treatment, and that ID is then stored in
                    // GROUP_ID.
                    handleSaveTreatmentGroup(db, treatment);

                    values = contentValuesFromTreatment(treatment, newAppointmentID);
                    long newTreatmentID = db.insert("TREATMENTS_TABLE", null, values);
                    Log.d("NataDB", "newTreatmentID: " + newTreatmentID);
                }
            }

            updateTimestamp();

            if (broadcastToGoogle) {
                GoogleCalendarSync.getInstance().addEvent(context, appointment);
            }
            NataAnalytics.sendEvent(context, "Components", eventType);
            return true;
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
            return false;
        }
    }

    /**
     * GROUP_ID is read from the treatment, so a group saved just before must already have written
     * its ID into the treatment.
     */
    private ContentValues contentValuesFromTreatment(Treatment treatment, long newAppointmentID) {
        ContentValues values;
        values = new ContentValues();
        values.put("APPOINTMENT_ID", newAppointmentID);
        values.put("NAME", treatment.getName());
        values.put("DURATION", treatment.getDuration());
        values.put("PRICE", treatment.getPrice());
        values.put("GROUP_ID", treatment.getGroupID());
        return values;
    }

    /**
     * Only a group without an ID is inserted. Its new ID is copied to the group and the treatment
     * only when insert returns a positive row ID. Exceptions are logged and swallowed, so the
     * caller still inserts the treatment.
     */
    private void handleSaveTreatmentGroup(SQLiteDatabase db, final Treatment treatment) {
        TreatmentGroup treatmentGroup = treatment.getTreatmentGroup();
        if (treatmentGroup == null) {
            Log.d("NataDB", "treatment has no treatmentGroup, skip.");
            return;
        }

        if (treatmentGroup.hasID()) {
            Log.d("NataDB", "treatmentGroup has ID, no need to create skip.");
            return;
        }

        ContentValues values = contentValuesFromTreatmentGroup(treatmentGroup);
        try {
            long newTreatmentGroupID = db.insert("TREATMENTS_GROUP_TABLE", null, values);
            Log.d("NataDB", "newTreatmentGroupID: " + newTreatmentGroupID);
            if (newTreatmentGroupID > 0) {
                treatmentGroup.setID(newTreatmentGroupID);
                treatment.setGroupID(newTreatmentGroupID);
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
        }
    }

    private ContentValues contentValuesFromTreatmentGroup(TreatmentGroup treatmentGroup) {
        ContentValues values;
        values = new ContentValues();
        values.put("CLIENT_ID", treatmentGroup.getClientID());
        values.put("CLIENT_NAME", treatmentGroup.getClientName());
        values.put("NAME", treatmentGroup.getName());
        values.put("PRICE", treatmentGroup.getPrice());
        values.put("START_TIME", treatmentGroup.getStartTime());
        values.put("IS_ACTIVE", treatmentGroup.getIsActiveInt());
        return values;
    }

    /**
     * Rows are deleted children first: hair colour data, oxygen and colour rows, then the
     * treatment, and last the appointment. The first treatment not removed exactly once returns
     * false, which leaves the later treatments and the appointment in place. Only NATA
     * appointments that are Appointment instances have their treatments removed.
     */
    private boolean appointmentDelete(Context context, AppointmentBase appointment) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            int rowsDeleted;
            if (appointment.getType() == AppointmentBase.Type.NATA && appointment instanceof Appointment) {
                for (Treatment treatment : ((Appointment) appointment).getTreatments()) {
                    String treatmentIDStr = String.valueOf(treatment.getID());

                    rowsDeleted = db.delete(
                            "HAIR_COLOR_DATA_TABLE",
                            "TREATMENT_ID=?",
                            new String[]{treatmentIDStr});
                    if (rowsDeleted > 0) {
                        Log.i("NataDB", "Delete " + rowsDeleted +
                                " from HAIR_COLOR_DATA_TABLE treatmentIDStr: " + treatmentIDStr);
                    }

                    rowsDeleted = db.delete(
                            "HAIR_COLOR_OXYGEN_TABLE",
                            "TREATMENT_ID=?",
                            new String[]{treatmentIDStr});
                    if (rowsDeleted > 0) {
                        Log.i("NataDB", "Delete " + rowsDeleted +
                                " from HAIR_COLOR_OXYGEN_TABLE treatmentIDStr: " + treatmentIDStr);
                    }

                    rowsDeleted = db.delete(
                            "HAIR_COLOR_TABLE",
                            "TREATMENT_ID=?",
                            new String[]{treatmentIDStr});
                    if (rowsDeleted > 0) {
                        Log.i("NataDB", "Delete " + rowsDeleted +
                                " from HAIR_COLOR_TABLE treatmentIDStr: " + treatmentIDStr);
                    }

                    rowsDeleted = db.delete(
                            "TREATMENTS_TABLE",
                            "_id=?",
                            new String[]{treatmentIDStr});
                    if (rowsDeleted != 1) {
                        Log.e("NataDB", "Failed to delete Treatment ID: " + treatmentIDStr);
                        return false;
                    }
                }
            }

            String appointmentIDStr = String.valueOf(appointment.getID());
            rowsDeleted = db.delete(
                    "APPOINTMENTS_TABLE",
                    "_id=?",
                    new String[]{appointmentIDStr}
            );
            // The timestamp is bumped even when the appointment row was not deleted.
            updateTimestamp();
            if (rowsDeleted != 1) {
                Log.e("NataDB", "Failed to delete Treatment ID: " + appointmentIDStr);
                return false;
            }

            // External events are not removed from Google Calendar here.
            if (!appointment.isExternal()) {
                GoogleCalendarSync.getInstance().deleteEvent(context, appointment.getUUID());
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
            return false;
        }
        return true;
    }

    /**
     * The in-memory flag is set before the DB write and stays set even if the write fails. The row
     * is kept and only marked canceled. Google Calendar is touched only when delete is true.
     * Notification and reminder work happens only for appointments that start in the future.
     */
    public boolean appointmentCancel(Context context, AppointmentBase appointment, boolean delete) {
        // The entry stays in the DB and is only marked as canceled.
        appointment.setCanceled(true);
        try (SQLiteDatabase db = getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("CANCELED", 1);

            // These are Filter to WHERE clause
            String selection = "_id=" + appointment.getID();
            db.update("APPOINTMENTS_TABLE", values, selection, null);
            updateTimestamp();
            if (delete) {
                GoogleCalendarSync.getInstance().deleteEvent(context, appointment.getUUID());
            }
            if (appointment.getStartTimeMillis() > System.currentTimeMillis()) {
                AppointmentNotificationManager.getInstance().scheduleNotification(context, appointment, false);
                if (Appointment.isNataAppointment(appointment)) {
                    ReminderManager.removeReminderAsync(context, ((Appointment) appointment).getReminderFirestoreDocId());
                }
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
            return false;
        }

        return true;
    }

    /**
     * The in-memory time is set first. A SQLException from the write is not caught here and
     * reaches the caller.
     */
    public void appointmentUpdateUpdateTime(AppointmentBase appointment, long updateTimeMillis) {
        appointment.setUpdateTimeMillis(updateTimeMillis);
        try (SQLiteDatabase db = getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("UPDATE_TIME", updateTimeMillis);

            String selection = "_id=" + appointment.getID();
            db.update("APPOINTMENTS_TABLE", values, selection, null);
            updateTimestamp();
        }

    }

    /**
     * Passes no old treatments to the fuller overload.
     */
    public boolean appointmentUpdate(Context context, AppointmentBase newAppointment) {
        return appointmentUpdate(context, newAppointment, null);
    }

    /**
     * Passes 0 as the update time to the fuller overload.
     */
    public boolean appointmentUpdate(Context context, AppointmentBase newAppointment, List<Treatment> oldTreatments) {
        return appointmentUpdate(context, newAppointment, oldTreatments, 0);
    }
}
