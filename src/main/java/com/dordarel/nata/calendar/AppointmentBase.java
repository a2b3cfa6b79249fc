/*
 * Defines the shared state and time arithmetic for calendar appointments, plus the SQLite table
 * they are stored in. Each appointment keeps a start and end in epoch milliseconds and a duration
 * in minutes. It also caches the hour, minute and weekday of its start in the default time zone.
 * Subclasses supply display text, styles and the external, all-day and balance flags. Overlap
 * checks and layout use a padded end that treats any appointment of 30 minutes or less as a full
 * half-hour slot. The nested ItemEntry owns the table schema: it creates the table and brings
 * older databases up to date column by column.
 */
package com.dordarel.nata.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.common.collect.Lists;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.db.NataDB;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public abstract class AppointmentBase extends NataComponent implements Comparable<AppointmentBase> {
    /**
     * Typed long, so multiplying an int minute count by it is done in long arithmetic.
     */
    public static final long ONE_MINUTE_IN_MILLIS = 60L * 1000;
    /**
     * The half hour appears in two units: milliseconds for padding the end time, minutes for
     * padding the duration.
     */
    private static final long HALF_HOUR_IN_MILLIS = 30L * ONE_MINUTE_IN_MILLIS;
    private static final int HALF_HOUR_IN_MINUTES = 30;
    private static final String TAG = AppointmentBase.class.getSimpleName();
    private static final String UUID_PREFIX = "nataappointment";

    /**
     * Appointment kind, persisted as its integer val in the TYPE column; only the three NATA kinds
     * can be duplicated.
     */
    public enum Type {
        UNKNOWN(TYPE_UNKNOWN_VAL),
        NATA(TYPE_NATA_VAL),
        NATA_GENERAL(TYPE_NATA_GENERAL_VAL),
        NATA_ALL_DAY(TYPE_NATA_ALL_DAY_VAL),
        EXTERNAL_GENERAL(TYPE_EXTERNAL_GENERAL_VAL),
        EXTERNAL_ALL_DAY(TYPE_EXTERNAL_ALL_DAY_VAL);

        private int val;

        Type(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        /**
         * Maps a stored integer back to a kind; 0, negative values and anything above 5 all give
         * UNKNOWN, so an unexpected value does not throw.
         */
        public static Type parse(int val) {
            switch (val) {
                case TYPE_NATA_VAL: return NATA;
                case TYPE_NATA_GENERAL_VAL: return NATA_GENERAL;
                case TYPE_NATA_ALL_DAY_VAL: return NATA_ALL_DAY;
                case TYPE_EXTERNAL_GENERAL_VAL: return EXTERNAL_GENERAL;
                case TYPE_EXTERNAL_ALL_DAY_VAL: return EXTERNAL_ALL_DAY;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * These are compile-time constants, which lets the enum constructors and the case labels in
     * parse use them although they are declared after the enum.
     */
    private static final int TYPE_UNKNOWN_VAL = 0;
    public static final int TYPE_NATA_VAL = 1;
    private static final int TYPE_NATA_GENERAL_VAL = 2;
    private static final int TYPE_NATA_ALL_DAY_VAL = 3;
    private static final int TYPE_EXTERNAL_GENERAL_VAL = 4;
    private static final int TYPE_EXTERNAL_ALL_DAY_VAL = 5;

    /**
     * Identifier kept apart from the row ID; copies get a fresh one.
     */
    private String uuid;
    private Type type;
    private boolean canceled;
    /**
     * Package-private so subclasses such as AppointmentGeneral can read it directly when deriving
     * the end time.
     */
    long startTimeMillis;
    /**
     * Not derived from duration in this class; subclasses set it, and the general kind recomputes
     * it in setDuration.
     */
    private long endTimeMillis;
    /**
     * 0 means no update recorded; see getUpdateTimeMillis.
     */
    private long updateTimeMillis;
    /**
     * hour, minutes and dayOfWeek cache values derived from startTimeMillis; only the full
     * constructor and setStartTimeMillis recompute them.
     */
    private int hour;
    private int minutes;
    private int dayOfWeek;
    private int duration = 0;
    /**
     * Column placement holder; every instance, copies included, starts with its own zeroed object.
     */
    private DisplayMetaData displayMetaData = new DisplayMetaData();
    /**
     * Starts from the same default the ENABLE_NOTIFICATION column uses.
     */
    private boolean enableNotification = getValueAsBoolean(ENABLE_NOTIFICATION_DEF);

    /**
     * These defaults go into the schema as column DEFAULTs, both at creation and when onUpgrade
     * adds a column, so rows that predate a column get that value.
     */
    private static final int CANCELED_DEF = 0;
    /**
     * Evaluates to 1, making NATA the type of rows written before the TYPE column existed.
     */
    private static final int TYPE_DEF = Type.NATA.getVal();
    private static final int UPDATE_TIME_DEF = 0;
    private static final int ENABLE_NOTIFICATION_DEF = 0;


    /**
     * Copy with ID -1, a new UUID and update time 0, so it reports its start as its update time.
     * Start, end, duration, flags and the cached hour, minute and weekday are copied rather than
     * recalculated, and the display metadata is not carried over.
     */
    AppointmentBase(AppointmentBase appointmentBase) {
        super(-1L);
        this.uuid = generateUUID();
        this.type = appointmentBase.getType();
        this.canceled = appointmentBase.isCanceled();
        this.startTimeMillis = appointmentBase.getStartTimeMillis();
        this.endTimeMillis = appointmentBase.getEndTimeMillisReal();
        this.updateTimeMillis = 0;
        this.hour = appointmentBase.getHour();
        this.minutes = appointmentBase.getMinutes();
        this.dayOfWeek = appointmentBase.getDayOfWeek();
        this.duration = appointmentBase.getDurationReal();
        this.enableNotification = appointmentBase.isEnableNotification();
    }


    /**
     * The cached hour, minute and weekday are computed from startTimeMillis before this returns;
     * duration stays 0 for subclasses to set.
     */
    AppointmentBase(long id, String uuid, Type type, boolean canceled, long startTimeMillis,
                    long endTimeMillis, long updateTimeMillis) {
        super(id);
        this.uuid = uuid;
        this.type = type;
        this.canceled = canceled;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.updateTimeMillis = updateTimeMillis;
        updateTimeVariables();
    }

    // Copies the appointment as a new item; external types cannot be duplicated
    AppointmentBase duplicate() {
        // The casts assume the runtime class matches the type field, e.g. a NATA_GENERAL type must
        // be an AppointmentGeneral or a ClassCastException follows; UNKNOWN also yields null.
        switch (getType()) {
            case NATA:
                return new Appointment((Appointment) this);
            case NATA_GENERAL:
                return new AppointmentGeneral((AppointmentGeneral) this);
            case NATA_ALL_DAY:
                return new AppointmentAllDay((AppointmentAllDay) this);
            default:
                return null;
        }
    }

    /**
     * Result is the prefix followed by the 32 hex digits of a random UUID with hyphens removed, 47
     * characters in all.
     */
    static String generateUUID() {
        return UUID_PREFIX + UUID.randomUUID().toString().replace("-", "").toLowerCase();
    }

    public int getCanceledInt() {
        return getValueAsInt(this.canceled);
    }

    public void setCanceled(int canceled) {
        this.canceled = getValueAsBoolean(canceled);
    }

    /**
     * Overlap test on closed intervals from start to padded end. The four checks cover containment
     * too: if one lies wholly inside the other, only the second pair fires. Example: A at 10:00
     * for 15 minutes pads to 10:29; B at 10:30 does not overlap it, B at 10:29 does.
     */
    boolean isUnionWith(AppointmentBase other) {
        long myEnd = getEndTimeMillisForCalcDisplay();
        long otherEnd = other.getEndTimeMillisForCalcDisplay();
        boolean startUnion = (startTimeMillis >= other.startTimeMillis) && (startTimeMillis <= otherEnd);
        boolean endUnion = (myEnd >= other.startTimeMillis) && (myEnd <= otherEnd);
        boolean otherStartUnion = (other.startTimeMillis >= startTimeMillis) && (other.startTimeMillis <= myEnd);
        boolean otherEndUnion = (otherEnd >= startTimeMillis) && (otherEnd <= myEnd);
        return startUnion || endUnion || otherStartUnion || otherEndUnion;
    }

    @Override
    public int compareTo(AppointmentBase another) {
        return Long.compare(this.startTimeMillis, another.startTimeMillis);
    }

    /**
     * Refreshes the cached hour, minute and weekday but leaves endTimeMillis where it was;
     * AppointmentGeneral moves its end only through setDuration.
     */
    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
        updateTimeVariables();
    }

    /**
     * Calendar.getInstance uses the default time zone, so the cache holds local wall time;
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
     */
    private void updateTimeVariables() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimeMillis);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minutes = calendar.get(Calendar.MINUTE);
        this.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Applies the same half-hour floor as the padded end, then drops the closing minute. Examples:
     * 0, 15 or 30 give 29; 90 gives 89.
     */
    int getDurationForCalcDisplay() {
        int realDuration = Math.max(duration, HALF_HOUR_IN_MINUTES);
        return realDuration - 1; // End time should exclude minute 30 which will be start time of the next slot;
    }

    public abstract CharSequence toDayDisplayString(Context context, boolean addRTLMark, boolean existsOverlap);

    public abstract String getMonthDayDisplayString(boolean addRTLMark);

    public abstract int getDayStyle(boolean isNataUser, boolean isCellSelected, boolean isUnion);

    public abstract int getMonthStyle();

    public abstract int getMenuStyle(boolean isToday, int screenHeight);

    public abstract int getMenuWrapperStyle();

    public abstract boolean isExternal();

    public abstract boolean isAllDay();

    public abstract boolean isMovedToBalance();

    /**
     * Built from the cached fields, 24-hour and zero padded: 9:05 gives 09:05.
     */
    public String getTimeStr() {
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minutes);
    }

    public int getEnableNotificationInt() {
        return getValueAsInt(this.enableNotification);
    }

    public void setEnableNotificationInt(int enable) {
        this.enableNotification = getValueAsBoolean(enable);
    }

    @Override
    public String toString() {
        // Times render in the default time zone with milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        long startMillis = getStartTimeMillis();
        long endMillis = getEndTimeMillisReal();

        return ("Appointment (ID: " + getID() + "): Start " +
                sdf.format(startMillis) + " End " +
                sdf.format(endMillis)).trim();
    }

    int getDayOfWeek() {
        return dayOfWeek;
    }

    DisplayMetaData getDisplayMetaData() {
        return displayMetaData;
    }

    /**
     * Stored minutes without the half-hour floor used for layout.
     */
    public int getDurationReal() {
        return duration;
    }

    /**
     * Inclusive padded end. Any span of 30 minutes or less, including zero or negative, is
     * stretched to start plus 30 minutes, then one minute is taken off. Example: 10:00 to 10:15
     * gives 10:29; 10:00 to 11:00 gives 10:59.
     */
    long getEndTimeMillisForCalcDisplay() {
        long endMillis;
        if (endTimeMillis - startTimeMillis <= HALF_HOUR_IN_MILLIS) {
            endMillis = startTimeMillis + HALF_HOUR_IN_MILLIS;
        } else {
            endMillis = endTimeMillis;
        }

        return endMillis - ONE_MINUTE_IN_MILLIS;
    }

    public long getEndTimeMillisReal() {
        return endTimeMillis;
    }

    int getHour() {
        return hour;
    }

    int getMinutes() {
        return minutes;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public Type getType() {
        return type;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * 0 counts as unset, so the start stands in; a copy made by the copy constructor reports its
     * start until setUpdateTimeMillis is called.
     */
    public long getUpdateTimeMillis() {
        if (updateTimeMillis == 0) {
            return startTimeMillis;
        }

        return updateTimeMillis;
    }

    public boolean isCanceled() {
        return canceled;
    }

    boolean isEnableNotification() {
        return enableNotification;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Only stores the minutes here; AppointmentGeneral overrides this to move the end as well.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    void setEnableNotification(boolean enableNotification) {
        this.enableNotification = enableNotification;
    }

    /**
     * Sets the end independently of duration; the general subclass keeps them in step through
     * setDuration.
     */
    void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setUpdateTimeMillis(long updateTimeMillis) {
        this.updateTimeMillis = updateTimeMillis;
    }

    /**
     * Mutable column index and column count, both 0 until set; getDisplayMetaData hands out this
     * object itself, so changes made through it stick to the appointment.
     */
    static class DisplayMetaData {
        private int columnNumber = 0;
        private int maxColumns = 0;

        int getColumnNumber() {
            return columnNumber;
        }

        int getMaxColumns() {
            return maxColumns;
        }

        void setColumnNumber(int columnNumber) {
            this.columnNumber = columnNumber;
        }

        void setMaxColumns(int maxColumns) {
            this.maxColumns = maxColumns;
        }
    }

    /**
     * One table holds every appointment kind, told apart by TYPE; kind-specific columns such as
     * TITLE or EXTERNAL_CALENDAR_ID sit beside the common ones.
     */
    public static class ItemEntry implements INataItemEntry {
        public static final String TABLE_NAME = "APPOINTMENTS_TABLE";
        public static final String COLUMN_NAME_UUID = "UUID";
        public static final String COLUMN_NAME_CANCELED = "CANCELED";
        public static final String COLUMN_NAME_START_TIME = "START_TIME";
        public static final String COLUMN_NAME_DURATION = "DURATION";
        public static final String COLUMN_NAME_CLIENT_ID = "CLIENT_ID";
        public static final String COLUMN_NAME_CLIENT_NAME = "CLIENT_NAME";
        public static final String COLUMN_NAME_COMMENTS = "COMMENTS";
        public static final String COLUMN_NAME_TYPE = "TYPE";
        public static final String COLUMN_NAME_UPDATE_TIME = "UPDATE_TIME";
        public static final String COLUMN_NAME_TITLE = "TITLE";
        public static final String COLUMN_NAME_DESCRIPTION = "DESCRIPTION";
        public static final String COLUMN_NAME_EXTERNAL_CALENDAR_ID = "EXTERNAL_CALENDAR_ID";
        public static final String COLUMN_NAME_ENABLE_NOTIFICATION = "ENABLE_NOTIFICATION";
        public static final String COLUMN_NAME_REMINDER_FIRESTORE_DOC_ID = "REMINDER_FIRESTORE_DOC_ID";
        public static final String COLUMN_NAME_MOVED_TO_BALANCE = "MOVED_TO_BALANCE";
        /**
         * Current full schema. The DEFAULT clauses reuse the _DEF constants, so a fresh table and
         * an upgraded one fill missing values alike; MOVED_TO_BALANCE defaults to the literal 0.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_UUID + " TEXT, " + COLUMN_NAME_TYPE + " INTEGER DEFAULT " + TYPE_DEF + ", " +
                        COLUMN_NAME_CANCELED + " INTEGER DEFAULT " + CANCELED_DEF + ", " + COLUMN_NAME_START_TIME + " INTEGER, " +
                        COLUMN_NAME_UPDATE_TIME + " INTEGER DEFAULT " + UPDATE_TIME_DEF + ", " + COLUMN_NAME_CLIENT_ID + " INTEGER, " +
                        COLUMN_NAME_CLIENT_NAME + " TEXT, " + COLUMN_NAME_COMMENTS + " TEXT, " +
                        COLUMN_NAME_TITLE + " TEXT, " + COLUMN_NAME_DESCRIPTION + " TEXT, " +
                        COLUMN_NAME_DURATION + " INTEGER, " + COLUMN_NAME_EXTERNAL_CALENDAR_ID + " TEXT, " +
                        COLUMN_NAME_ENABLE_NOTIFICATION + " INTEGER DEFAULT " + ENABLE_NOTIFICATION_DEF + ", " +
                        COLUMN_NAME_REMINDER_FIRESTORE_DOC_ID + " TEXT, " + COLUMN_NAME_MOVED_TO_BALANCE + " INTEGER DEFAULT 0" +
                        ")";

        /**
         * Projection order, which differs from the CREATE TABLE order: MOVED_TO_BALANCE comes
         * right after COMMENTS.
         */
        public static final String[] COLUMNS = new String[]{
                BaseColumns._ID,
                COLUMN_NAME_UUID, COLUMN_NAME_TYPE, COLUMN_NAME_CANCELED, COLUMN_NAME_START_TIME,
                COLUMN_NAME_UPDATE_TIME, COLUMN_NAME_CLIENT_ID, COLUMN_NAME_CLIENT_NAME, COLUMN_NAME_COMMENTS, COLUMN_NAME_MOVED_TO_BALANCE,
                COLUMN_NAME_TITLE, COLUMN_NAME_DESCRIPTION, COLUMN_NAME_DURATION, COLUMN_NAME_EXTERNAL_CALENDAR_ID,
                COLUMN_NAME_ENABLE_NOTIFICATION, COLUMN_NAME_REMINDER_FIRESTORE_DOC_ID
        };


        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS makes this a no-op when the table is already there.
            Log.d(TAG, "onCreate: " + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Below version 79 the blocks run in order and several can apply in one call. Example:
            // from version 47, the TYPE, TITLE/DESCRIPTION/DURATION, CANCELED,
            // EXTERNAL_CALENDAR_ID, ENABLE_NOTIFICATION and REMINDER_FIRESTORE_DOC_ID steps run,
            // while the MOVED_TO_BALANCE, UUID and UPDATE_TIME steps are skipped. The early return
            // keeps this path from reaching the CREATE statement.
            Log.i(TAG, "onUpgrade: oldVersion: " + oldVersion + ", " + newVersion);
            if (oldVersion < 79) {
                if (oldVersion <= 5) {
                    final String sqlAppointmentsTableMovedToBalance =
                            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_MOVED_TO_BALANCE + " INTEGER DEFAULT 0";
                    db.execSQL(sqlAppointmentsTableMovedToBalance);
                    Log.i(TAG, "onUpgrade - Added MOVED_TO_BALANCE Column.");
                }

                if (oldVersion <= 45) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_UUID, " TEXT");
                    final List<Long> IDs = Lists.newArrayList();
                    // Rows with a NULL or empty UUID each need one, including every row that the
                    // column addition above has just left NULL.
                    final String sqlFetchAppointmentIDsWithNoUUID = "SELECT " + BaseColumns._ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME_UUID + " IS NULL OR " + COLUMN_NAME_UUID + " = ''";
                    // IDs are gathered and the cursor is closed before any update runs, so no row
                    // is written while the query is still being read.
                    try (Cursor cursor = db.rawQuery(sqlFetchAppointmentIDsWithNoUUID, null)) {
                        if (cursor.moveToFirst()) {
                            do {
                                long ID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                                IDs.add(ID);
                            } while (cursor.moveToNext());
                        }
                    }
                    for (long ID : IDs) {
                        ContentValues values = new ContentValues();
                        // A separate UUID per row, so backfilled rows never share one.
                        values.put(COLUMN_NAME_UUID, generateUUID());
                        int numOfRowsUpdated = db.update(TABLE_NAME, values, BaseColumns._ID + "=" + ID, null);
                        // Matching on _ID should hit exactly one row; any other count is logged
                        // and the loop carries on.
                        if (numOfRowsUpdated != 1) {
                            Log.e(TAG, "Failed to Update UUID (numOfRowsUpdated: " + numOfRowsUpdated + ")");
                        }
                    }
                }

                if (oldVersion <= 46) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_UPDATE_TIME, " INTEGER DEFAULT " + UPDATE_TIME_DEF);
                }

                if (oldVersion <= 47) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_TYPE, " INTEGER DEFAULT " + TYPE_DEF);
                }

                if (oldVersion <= 48) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_TITLE, " TEXT");
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_DESCRIPTION, " TEXT");
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_DURATION, " INTEGER");
                }

                if (oldVersion <= 49) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_CANCELED, " INTEGER DEFAULT " + CANCELED_DEF);
                }

                if (oldVersion < 50) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_EXTERNAL_CALENDAR_ID, " TEXT");
                }

                if (oldVersion < 55) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_ENABLE_NOTIFICATION, " INTEGER DEFAULT " + ENABLE_NOTIFICATION_DEF);
                }

                if (oldVersion < 74) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_REMINDER_FIRESTORE_DOC_ID, " TEXT");
                }
                return;
            }

            Log.i(TAG, "onUpgrade.");
            // From version 79 on there are no column steps; this only creates the table if it is
            // absent and leaves an existing one unchanged.
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade leaves the table as it is; only a console line is printed.
            System.out.println("onDowngrade - No Change.");
        }

        @Override
        public String[] getColumnsArray() {
            // Returns the shared COLUMNS array itself, not a copy.
            return COLUMNS;
        }
    }
}
