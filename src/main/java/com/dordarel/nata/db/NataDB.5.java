package com.dordarel.nata.db;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.Maps;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentAllDay;
import com.dordarel.nata.calendar.AppointmentAllDayExternal;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.AppointmentGeneral;
import com.dordarel.nata.calendar.AppointmentGeneralExternal;
import com.dordarel.nata.calendar.AppointmentsData;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSync;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Map;

/**
 * This SQLiteOpenHelper serves appointments, treatments and balance movements. Each method opens
 * its own database handle in try-with-resources, which closes it on exit.
 */
public final class NataDB extends SQLiteOpenHelper {

    /**
     * This value is spliced raw inside "TYPE IN (...)" and "TYPE NOT IN (...)". It must hold a
     * comma-separated list of type values that SQLite accepts as is.
     */
    private static final String EXTERNAL_CALENDARS_WHERE_GROUP;

    ///////////////
    // Balance

    // returns false for a null appointment, otherwise the result of adding the balance movement
    public boolean balanceAddFromAppointment(@NonNull Context context, @Nullable Appointment appointment, float credits) {
        if (appointment == null)
            return false;

        // The movement row is inserted before the appointment is flagged. The flag update and the
        // calendar sync run only if that step reports success.
        boolean success = balanceAddFromValues(
                appointment.getStartTimeMillis(),
                appointment.getID(),
                appointment.getMoveToBalanceDetails(),
                0L,
                credits
        );

        if (success) {
            try (SQLiteDatabase db = getWritableDatabase()) {
                ContentValues values;

                values = new ContentValues();
                // The in-memory flag is set first, so the stored column and the event pushed to
                // Google Calendar below both carry the moved state.
                appointment.setMovedToBalance();
                values.put("MOVED_TO_BALANCE", appointment.isMovedToBalance() ? 1 : 0);

                // The ID is a long, so concatenation gives a bare numeric literal in the where
                // clause.
                int numOfRowsUpdated = db.update("APPOINTMENTS_TABLE", values, "_id" + "=" + appointment.getID(), null);
                NataDB.updateTimestamp();


                GoogleCalendarSync.getInstance().updateEvent(context, appointment);
                Log.d("NataDB", "numOfRowsUpdated: " + numOfRowsUpdated);
                NataAnalytics.sendEvent(context, "Components", "Balance Movement Add");
            }
            catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    private boolean balanceAddFromValues(long time, long reference, String comment, long treatmentGroupID, float credits) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            long newMovementID;
            ContentValues values = new ContentValues();

            values.put("BALANCE_DATE", time);
            values.put("CREDITS", credits);
            // The reference and group ID are stored as decimal text; for example, 42 becomes "42".
            values.put("REFERENCE", String.valueOf(reference));
            values.put("TREATMENT_GROUP_ID", String.valueOf(treatmentGroupID));
            values.put("DETAILS", comment);

            // insert returns the new row ID, or -1 if the row could not be inserted. Here the
            // value is only logged.
            newMovementID = db.insert("MOVEMENTS_TABLE", null, values);
            Log.d("NataDB", "newMovementID: " + newMovementID);
        }

        return true;
    }

    public AppointmentsData appointmentGet(long startTimeMillisFrom, long startTimeMillisTo, boolean excludeCanceled) {
        AppointmentsData data = new AppointmentsData(true);
        // The map is a HashMap, so appointments reach data in hash order, not in the START_TIME
        // DESC order of the query.
        Map<Long, AppointmentBase> appointmentsMap = appointmentGetMapLongKey(startTimeMillisFrom, startTimeMillisTo, excludeCanceled, false);

        for (Long appointmentID : appointmentsMap.keySet()) {
            AppointmentBase appointment = appointmentsMap.get(appointmentID);
            if (appointment == null)
                continue;

            data.addAppointment(appointment);
        }

        return data;
    }

    @NonNull
    public Map<String, AppointmentBase> appointmentGetUUIDKeyExternal(long startTimeFrom, long startTimeTo, String externalCalendarID) {
        return appointmentGetUUIDKey(appointmentGetSQLExternal(startTimeFrom, startTimeTo, externalCalendarID));
    }

    @NonNull
    public Map<String, AppointmentBase> appointmentGetUUIDKeyNataOnly(long startTimeFrom, long startTimeTo) {
        // This variant leaves out external types and rows already moved to balance, but keeps
        // canceled ones.
        return appointmentGetUUIDKey(appointmentGetSQL(startTimeFrom, startTimeTo, false, true, null, true));
    }

    @NonNull
    private Map<String, AppointmentBase> appointmentGetUUIDKey(String sql) {
        // The map is keyed by UUID. Rows with the same UUID are merged into one appointment, as in
        // the ID-keyed reader.
        Map<String, AppointmentBase> resultMap = Maps.newHashMap();
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Both the joined query and the external-only query come through here. The external
            // query selects no treatment columns, so it works only while every row it returns
            // fails isNataAppointment. Otherwise reading the treatment would look up columns that
            // are not in the result.
            try (Cursor cursor = db.rawQuery(sql, null);) {
                if (cursor.moveToFirst()) {
                    do {
                        String uuid = cursor.getString(cursor.getColumnIndex("UUID"));
                        AppointmentBase appointment = resultMap.get(uuid);
                        if (appointment == null) {
                            appointment = appointmentFromCursor(cursor, true);
                            resultMap.put(uuid, appointment);
                        }

                        if (Appointment.isNataAppointment(appointment)) {
                            // With the LEFT JOIN, a client appointment that has no treatments
                            // still gives one row whose treatment columns are NULL, and that row
                            // reaches this call as well.
                            Treatment treatment = treatmentFromCursorAndFillTreatmentGroup(cursor, true);
                            ((Appointment) appointment).addTreatment(treatment);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            // On any exception, the rows read so far are returned. Callers may get a partial map,
            // but never null.
            Log.e("NataDB", ": ", e);
        }
        return resultMap;
    }

    @NonNull
    public Map<Integer, AppointmentsData> appointmentGetDays(boolean useDayOfMonth, long startTimeMillisFrom, long startTimeMillisTo, boolean excludeCanceled) {
        Map<Integer, AppointmentsData> appointmentsDaysMap = Maps.newHashMap();

        Map<Long, AppointmentBase> appointmentsMap = appointmentGetMapLongKey(startTimeMillisFrom, startTimeMillisTo, excludeCanceled, false);

        for (Long appointmentID : appointmentsMap.keySet()) {
            AppointmentBase appointment = appointmentsMap.get(appointmentID);
            if (appointment == null)
                continue;

            long startTimeMillis = appointment.getStartTimeMillis();
            Calendar calendarDay = Calendar.getInstance();
            calendarDay.setTimeInMillis(startTimeMillis);

            int dayOfMonthOrWeek = calendarDay.get(useDayOfMonth ? Calendar.DAY_OF_MONTH : Calendar.DAY_OF_WEEK);
            AppointmentsData appointments = appointmentsDaysMap.get(dayOfMonthOrWeek);
            if (appointments == null) {
                appointments = new AppointmentsData(false);
                appointmentsDaysMap.put(dayOfMonthOrWeek, appointments);
            }

            appointments.addAppointment(appointment);
        }

        return appointmentsDaysMap;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean moveRangeAppointmentsToBalance(@NonNull Context context, long from, long to) {
        // Only rows not yet moved are queried. Canceled ones are fetched too and skipped in the
        // loop. The first failure stops the loop and returns false, and appointments handled
        // before it stay moved.
        Map<Long, AppointmentBase> appointmentsMap = appointmentGetMapLongKey(from, to, false, true);

        for (Long appointmentID : appointmentsMap.keySet()) {
            AppointmentBase appointment = appointmentsMap.get(appointmentID);
            if (Appointment.isNataAppointment(appointment)) {
                Appointment nataAppointment = (Appointment) appointment;
                if (!nataAppointment.isMovedToBalance() && !nataAppointment.isCanceled() &&
                        balanceAddFromAppointment(context, nataAppointment) == false) {
                    Log.e("NataDB", "Failed to Move to Balance Appointment: " + nataAppointment);
                    return false;
                }
            }
        }

        return true;
    }

    public int appointmentGetNumberNotMovedToBalance(long from, long to) {
        // The alias names the table, not the count, so the result is read by column index 0.
        // COUNT(*) always returns one row, and both bounds are inclusive. Unlike the map readers,
        // there is no catch here, so a query error reaches the caller.
        String countNotMovedSQL =
                "SELECT COUNT(*) FROM APPOINTMENTS_TABLE AS NUMBER_OF_NOT_MOVED " +
                        " WHERE " +
                        "TYPE = 1 AND " +
                        "CANCELED = 0" + " AND " +
                        "START_TIME >= " + from + " AND " +
                        "START_TIME <= " + to + " AND " +
                        "MOVED_TO_BALANCE = 0"
                ;

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor c = db.rawQuery(countNotMovedSQL, null))
        {
            if (c.moveToFirst())
                return c.getInt(0);
            else
                return 0;
        }
    }

    /////////////////
    // Appointments

    @NonNull
    public Map<Long, AppointmentBase> appointmentGetClientHistoryMap(long clientID, boolean onlyPastAppointments) {
        return appointmentGetClientHistoryMap(clientID, onlyPastAppointments, false);
    }

    @NonNull
    private Map<Long, AppointmentBase> appointmentGetClientHistoryMap(
            long clientID, boolean onlyPastAppointments, boolean includeCanceledAppointments) {

        // This is an INNER JOIN, unlike the LEFT JOIN in appointmentGetSQL, so appointments with
        // no treatment rows are left out of the history. Both tables have _id and DURATION, and
        // appointmentFromCursor reads the aliases, so they must stay. With onlyPastAppointments,
        // the cutoff is the clock time when the string is built.
        String sqlStr = "SELECT " +
                "APPOINTMENTS_TABLE._id AS APPOINTMENT_ID_ALIAS, " +
                "APPOINTMENTS_TABLE.UUID, " +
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
                "APPOINTMENTS_TABLE.DURATION AS APPOINTMENT_DURATION_ALIAS, " +
                "TREATMENTS_TABLE._id, " +
                "TREATMENTS_TABLE.APPOINTMENT_ID, " +
                "TREATMENTS_TABLE.GROUP_ID, " +
                "TREATMENTS_TABLE.NAME, " +
                "TREATMENTS_TABLE.DURATION AS TREATMENT_DURATION_ALIAS, " +
                "TREATMENTS_TABLE.PRICE " +
                " FROM APPOINTMENTS_TABLE" +
                " INNER JOIN TREATMENTS_TABLE ON APPOINTMENTS_TABLE._id = TREATMENTS_TABLE.APPOINTMENT_ID" +
                " WHERE " +
                (!includeCanceledAppointments ? "CANCELED = 0 AND " : "") +
                "CLIENT_ID = " + clientID +
                (onlyPastAppointments ? " AND START_TIME < " + System.currentTimeMillis() : "") +
                " ORDER BY " +
                "START_TIME DESC"
                ;

        return appointmentGetMapLongKey(sqlStr);
    }

    /**
     * This builds the shared joined query. The start range is inclusive at both ends, and a null
     * externalCalendarID leaves out the calendar filter.
     */
    private String appointmentGetSQL(long startTimeMillisFrom, long startTimeMillisTo, boolean excludeCanceled,
                                     boolean onlyNotMovedToBalance, String externalCalendarID, boolean excludeExternalType) {
        return "SELECT " +
                "APPOINTMENTS_TABLE._id AS APPOINTMENT_ID_ALIAS, " +
                "APPOINTMENTS_TABLE.UUID, " +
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
                "APPOINTMENTS_TABLE.DURATION AS APPOINTMENT_DURATION_ALIAS, " +
                "TREATMENTS_TABLE._id, " +
                "TREATMENTS_TABLE.APPOINTMENT_ID, " +
                "TREATMENTS_TABLE.GROUP_ID, " +
                "TREATMENTS_TABLE.NAME, " +
                "TREATMENTS_TABLE.DURATION AS TREATMENT_DURATION_ALIAS, " +
                "TREATMENTS_TABLE.PRICE " +
                " FROM APPOINTMENTS_TABLE " +
                " LEFT JOIN TREATMENTS_TABLE ON APPOINTMENTS_TABLE._id = TREATMENTS_TABLE.APPOINTMENT_ID" +
                " WHERE " +
                (excludeCanceled ? "CANCELED = 0 AND " : "") +
                "START_TIME >= " + startTimeMillisFrom +
                " AND " +
                "START_TIME <= " + startTimeMillisTo +
                // single quotes doubled so the ID stays one SQL string literal
                (externalCalendarID != null ? " AND EXTERNAL_CALENDAR_ID = '" + externalCalendarID.replace("'", "''") + "'" : "") +
                (excludeExternalType ? " AND TYPE NOT IN (" + EXTERNAL_CALENDARS_WHERE_GROUP + ")" : "") +
                (onlyNotMovedToBalance ? " AND MOVED_TO_BALANCE = 0" : "") +
                " ORDER BY " +
                "START_TIME DESC"
                ;
    }

    /**
     * String.valueOf turns a null calendar ID into the text "null", so the filter then matches
     * only rows holding that literal text. appointmentGetSQL instead drops the filter on null. The
     * duration alias is kept because appointmentFromCursor reads it for general types.
     */
    private String appointmentGetSQLExternal(long startTimeMillisFrom, long startTimeMillisTo, String externalCalendarID) {
        return "SELECT " +
                "APPOINTMENTS_TABLE._id AS APPOINTMENT_ID_ALIAS, " +
                "APPOINTMENTS_TABLE.UUID, " +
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
                " FROM APPOINTMENTS_TABLE " +
                " WHERE " +
                "START_TIME >= " + startTimeMillisFrom +
                " AND " +
                "START_TIME <= " + startTimeMillisTo +
                " AND " +
                // single quotes doubled so the ID stays one SQL string literal
                "EXTERNAL_CALENDAR_ID = '" + String.valueOf(externalCalendarID).replace("'", "''") + "'" +
                " AND " +
                "TYPE IN (" + EXTERNAL_CALENDARS_WHERE_GROUP + ")" +     // external only
                " ORDER BY " +
                "START_TIME DESC"
                ;
    }

    private Map<Long, AppointmentBase> appointmentGetMapLongKey(
            long startTimeMillisFrom, long startTimeMillisTo,
            boolean excludeCanceled, boolean onlyNotMovedToBalance) {

        return appointmentGetMapLongKey(appointmentGetSQL(startTimeMillisFrom, startTimeMillisTo, excludeCanceled, onlyNotMovedToBalance, null, false));
    }

    @NonNull
    private Map<Long, AppointmentBase> appointmentGetMapLongKey(String sql) {
        Map<Long, AppointmentBase> resultMap = Maps.newHashMap();
        try (SQLiteDatabase db = getWritableDatabase()) {
            try (Cursor cursor = db.rawQuery(sql, null);) {
                if (cursor.moveToFirst()) {
                    do {
                        // The join gives one row per treatment, so rows that share an ID are
                        // folded into one entry. For example, an appointment with three treatments
                        // gives three rows, one map entry and three addTreatment calls.
                        long id = cursor.getLong(cursor.getColumnIndex("APPOINTMENT_ID_ALIAS"));
                        AppointmentBase appointment = resultMap.get(id);
                        if (appointment == null) {
                            appointment = appointmentFromCursor(cursor, true);
                            resultMap.put(id, appointment);
                        }

                        if (Appointment.isNataAppointment(appointment)) {
                            Treatment treatment = treatmentFromCursorAndFillTreatmentGroup(cursor, true);
                            ((Appointment) appointment).addTreatment(treatment);
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (Exception e) {
            Log.e("NataDB", ": ", e);
        }
        return resultMap;
    }

    /**
     * usePrefixedIDColumn picks APPOINTMENT_ID_ALIAS and APPOINTMENT_DURATION_ALIAS, which the
     * joined queries provide. With false, plain _id and DURATION columns are expected.
     */
    private AppointmentBase appointmentFromCursor(Cursor cursor, boolean usePrefixedIDColumn) {
        AppointmentBase appointment = null;

        long id = cursor.getLong(cursor.getColumnIndex(usePrefixedIDColumn ? "APPOINTMENT_ID_ALIAS" : "_id"));
        String uuid = cursor.getString(cursor.getColumnIndex("UUID"));
        int typeInt = cursor.getInt(cursor.getColumnIndex("TYPE"));
        int canceledInt = cursor.getInt(cursor.getColumnIndex("CANCELED"));
        long startTimeMillis = cursor.getLong(cursor.getColumnIndex("START_TIME"));
        long updateTimeMillis = cursor.getLong(cursor.getColumnIndex("UPDATE_TIME"));

        AppointmentBase.Type type = AppointmentBase.Type.parse(typeInt);
        boolean canceled = AppointmentBase.getValueAsBoolean(canceledInt);
        switch (type) {
            case NATA_GENERAL:
            case EXTERNAL_GENERAL:
            case NATA_ALL_DAY:
            case EXTERNAL_ALL_DAY:
                String title = cursor.getString(cursor.getColumnIndex("TITLE"));
                String description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                // Every branch of this inner switch returns, so these four types never fall
                // through into the client appointment branch below.
                switch (type) {
                    case NATA_ALL_DAY: {
                        appointment = new AppointmentAllDay(id, uuid, canceled, startTimeMillis, updateTimeMillis, title, description);
                        appointment.setEnableNotificationInt(cursor.getInt(cursor.getColumnIndex("ENABLE_NOTIFICATION")));
                        return appointment;
                    }
                    case EXTERNAL_ALL_DAY: {
                        String externalCalendarID = cursor.getString(cursor.getColumnIndex("EXTERNAL_CALENDAR_ID"));
                        appointment = new AppointmentAllDayExternal(id, uuid, canceled, externalCalendarID, startTimeMillis, updateTimeMillis, title, description);
                        int allDayEnableNotificationInt = cursor.getInt(cursor.getColumnIndex("ENABLE_NOTIFICATION"));
                        appointment.setEnableNotificationInt(allDayEnableNotificationInt);
                        return appointment;
                    }
                    default: {
                        // Only general types carry a duration; all-day types read none.
                        int durationMins = cursor.getInt(cursor.getColumnIndex(usePrefixedIDColumn ? "APPOINTMENT_DURATION_ALIAS" : "DURATION"));
                        if (type == AppointmentBase.Type.NATA_GENERAL) {
                            appointment = new AppointmentGeneral(id, uuid, canceled, startTimeMillis, updateTimeMillis, title, description, durationMins);
                        }
                        else {                          // EXTERNAL
                            String externalCalendarID = cursor.getString(cursor.getColumnIndex("EXTERNAL_CALENDAR_ID"));
                            appointment = new AppointmentGeneralExternal(id, uuid, canceled, externalCalendarID, startTimeMillis, updateTimeMillis, title, description, durationMins);
                        }
                        appointment.setEnableNotificationInt(cursor.getInt(cursor.getColumnIndex("ENABLE_NOTIFICATION")));
                        return appointment;
                    }
                }
            default:
                    long clientID = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
                    String clientName = cursor.getString(cursor.getColumnIndex("CLIENT_NAME"));
                    String comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));
                    boolean movedToBalance = cursor.getInt(cursor.getColumnIndex("MOVED_TO_BALANCE")) > 0;
                    String reminderDocID = cursor.getString(cursor.getColumnIndex("REMINDER_FIRESTORE_DOC_ID"));
                    appointment = new Appointment(id, uuid, canceled, startTimeMillis, updateTimeMillis, clientID, clientName, comments, movedToBalance, reminderDocID);
                    break;
        }

        // Only the client appointment branch reaches this line. The other types set notifications
        // before they return.
        appointment.setEnableNotificationInt(cursor.getInt(cursor.getColumnIndex("ENABLE_NOTIFICATION")));
        return appointment;
    }
}
