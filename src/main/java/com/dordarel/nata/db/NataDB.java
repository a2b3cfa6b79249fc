package com.dordarel.nata.db;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.dordarel.nata.balance.Movement;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.CalendarFirstDayOfWeek;
import com.dordarel.nata.calendar.CalendarViewType;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.calendar.TreatmentGroup;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.clientsmessages.ClientMessage;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataCurrency;
import com.dordarel.nata.common.NataDateFormat;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.dbbackup.NataDBBackupType;
import com.dordarel.nata.haircolor.HairColorCompanyData;
import com.dordarel.nata.haircolor.HairColorData;
import com.dordarel.nata.haircolor.HairColorOxygenRow;
import com.dordarel.nata.haircolor.HairColorRow;
import com.dordarel.nata.pricelist.PriceListItem;
import com.dordarel.nata.treatmentstracking.TreatmentsTracking;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opens the single app database and hands schema creation and migration to each table's item
 * entry.
 */
public final class NataDB extends SQLiteOpenHelper {

    private static final String TAG = "NataDB";
    public static final String ANALYTICS_CATEGORY = "Components";
    /**
     * These alias strings must match the AS names spelled out inside APPOINTMENTS_SELECT_FIELDS
     * and TREATMENT_SELECT_FIELDS.
     */
    private static final String APPOINTMENT_ID_ALIAS = "APPOINTMENT_ID_ALIAS";
    private static final String TREATMENT_DURATION_ALIAS = "TREATMENT_DURATION_ALIAS";
    private static final String APPOINTMENT_DURATION_ALIAS = "APPOINTMENT_DURATION_ALIAS";
    /**
     * _id and DURATION are aliased because TREATMENT_SELECT_FIELDS also selects an _id and a
     * DURATION. Without the aliases a joined cursor would hold two columns of the same name, and
     * getColumnIndex could return the wrong one.
     */
    private static final String APPOINTMENTS_SELECT_FIELDS = "APPOINTMENTS_TABLE._id AS APPOINTMENT_ID_ALIAS, APPOINTMENTS_TABLE.UUID, APPOINTMENTS_TABLE.TYPE, APPOINTMENTS_TABLE.CANCELED, APPOINTMENTS_TABLE.START_TIME, APPOINTMENTS_TABLE.UPDATE_TIME, APPOINTMENTS_TABLE.CLIENT_ID, APPOINTMENTS_TABLE.CLIENT_NAME, APPOINTMENTS_TABLE.COMMENTS, APPOINTMENTS_TABLE.TITLE, APPOINTMENTS_TABLE.MOVED_TO_BALANCE, APPOINTMENTS_TABLE.DESCRIPTION, APPOINTMENTS_TABLE.ENABLE_NOTIFICATION, APPOINTMENTS_TABLE.REMINDER_FIRESTORE_DOC_ID, APPOINTMENTS_TABLE.EXTERNAL_CALENDAR_ID, APPOINTMENTS_TABLE.DURATION AS APPOINTMENT_DURATION_ALIAS";
    public static final String DATABASE_EXT = ".db";
    public static final String DATABASE_NAME = "Nata" + DATABASE_EXT;
    /**
     * Raising this value makes existing installs run onUpgrade on next open, and lowering it makes
     * them run onDowngrade.
     */
    public static final int DATABASE_VERSION = 79;

    private static final String TREATMENT_SELECT_FIELDS = "TREATMENTS_TABLE._id, TREATMENTS_TABLE.APPOINTMENT_ID, TREATMENTS_TABLE.GROUP_ID, TREATMENTS_TABLE.NAME, TREATMENTS_TABLE.DURATION AS TREATMENT_DURATION_ALIAS, TREATMENTS_TABLE.PRICE";

    /**
     * Every lifecycle hook walks this array in order. A table whose entry is not listed here is
     * never created, upgraded or downgraded.
     */
    private static final INataItemEntry[] itemEntries = new INataItemEntry[]{
            new NataGeneralParams.ItemEntry(),
            new Client.ItemEntry(),
            new ClientMessage.ItemEntry(),
            new PriceListItem.ItemEntry(),
            new TreatmentGroup.ItemEntry(),
            new Treatment.ItemEntry(),
            new AppointmentBase.ItemEntry(),
            new TreatmentsTracking.ItemEntry(),
            new Movement.ItemEntry(),
            new HairColorCompanyData.ItemEntry(),
            new HairColorData.ItemEntry(),
            new HairColorOxygenRow.ItemEntry(),
            new HairColorRow.ItemEntry()
    };
    private static final AtomicLong lastUpdateTimestamp = new AtomicLong(0);
    private static final String EXTERNAL_CALENDARS_WHERE_GROUP;

    static {
        Log.i(TAG, DATABASE_NAME + ", Version " + DATABASE_VERSION);
        // Comma-joined list of the two external appointment type values: type values a and b give
        // "a, b".
        EXTERNAL_CALENDARS_WHERE_GROUP = AppointmentBase.Type.EXTERNAL_GENERAL.getVal() + ", "
                + AppointmentBase.Type.EXTERNAL_ALL_DAY.getVal();
    }

    public NataDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure is only logged, never rethrown. The remaining entries are skipped, and
        // SQLiteOpenHelper still stores DATABASE_VERSION, so the skipped steps are not retried on
        // the next open.
        try {
            for (INataItemEntry itemEntry : itemEntries) {
                itemEntry.onCreate(db);
            }
        }
        catch (SQLException sqlException) {
            Log.e(TAG, ": ", sqlException);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // As in onCreate, an SQLException stops the loop for the remaining entries but the new
        // version is still recorded. Each entry's onUpgrade must therefore cope with its own
        // partial steps.
        try {
            for (INataItemEntry itemEntry : itemEntries) {
                itemEntry.onUpgrade(db, oldVersion, newVersion);
            }
        }
        catch (SQLException sqlException) {
            Log.e(TAG, ": ", sqlException);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same handling as onUpgrade: a logged SQLException skips later entries while the
        // downgrade version is still stored.
        try {
            for (INataItemEntry itemEntry : itemEntries) {
                itemEntry.onDowngrade(db, oldVersion, newVersion);
            }
        }
        catch (SQLException sqlException) {
            Log.e(TAG, ": ", sqlException);
        }
    }

    /**
     * A null name returns false without touching the database.
     */
    public boolean isTableExists(String tableName) {
        if (tableName == null) {
            return false;
        }
        // The try-with-resources closes the database returned by getWritableDatabase when the
        // check ends.
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName})) {
            // COUNT(*) always yields one row; this guard only covers a cursor that cannot move.
            if (!cursor.moveToFirst()) {
                return false;
            }
            int count = cursor.getInt(0);
            return count > 0;
        }
    }

    /**
     * The column names come from the statement, not the returned rows, so this also works on an
     * empty table. tableName is spliced into the SQL, so it must be a plain table name, and a
     * missing table throws.
     */
    private static boolean isTableColumnExist(SQLiteDatabase db, String tableName, String colName) {
        try (Cursor sampleCursor = db.rawQuery("Select * from " + tableName + " limit 1", null)) {
            return (sampleCursor.getColumnIndex(colName) != -1);
        }
    }

    /**
     * Returns early when the column already exists, so an upgrade step can call it repeatedly.
     * colType is raw SQL: "INTEGER DEFAULT 0" gives "ALTER TABLE T ADD COLUMN C INTEGER DEFAULT
     * 0".
     */
    public static void alterTableAddColumn(SQLiteDatabase db, String tableName, String colName, String colType) {
        if (isTableColumnExist(db, tableName, colName)) {
            Log.i(TAG, "alterTableAddColumn:" + tableName + ":" + colName + " Exist, Skipping ...");
            return;
        }
        Log.i(TAG, "alterTableAddColumn - Added " + tableName + ":" + colName + " Column.");
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + colName + " " + colType);
    }

    /**
     * Rebuilds a table under a new definition while keeping its rows. Every name in cols must
     * exist in both the old and the new table. createString must create a table named tableName,
     * since the copy inserts into that name.
     */
    public static void reCreateTable(SQLiteDatabase db, String tableName, String[] cols, String createString) {
        Log.i(TAG, "reCreateTable " + tableName);
        StringBuilder alterStringBuilder = new StringBuilder();

        for (String col : cols) {
            // The separator goes only between names. An empty cols array leaves an empty column
            // list, which SQLite rejects.
            if (alterStringBuilder.length() > 0) {
                alterStringBuilder.append(", ");
            }
            alterStringBuilder.append(col);
        }
        // A TMP_ table left behind by an earlier failed run makes the rename fail. For example,
        // tableName CLIENTS and cols {"_id", "NAME"} give "INSERT INTO CLIENTS(_id, NAME) SELECT
        // _id, NAME FROM TMP_CLIENTS".
        String tmpTableName = "TMP_" + tableName;
        String renameString = "ALTER TABLE " + tableName + " RENAME TO " + tmpTableName;
        String copyString = "INSERT INTO " + tableName + "(" + alterStringBuilder + ") SELECT " + alterStringBuilder + " FROM " + tmpTableName;
        String removeString = "DROP TABLE " + tmpTableName;
        // Order matters: renaming first frees the original name for createString, and the copy
        // must finish before the old rows are dropped.
        db.execSQL(renameString);
        db.execSQL(createString);
        db.execSQL(copyString);
        db.execSQL(removeString);
    }

    /**
     * Copies the first row of GENERAL_PARAMS_TABLE into generalParams. When the table has no rows,
     * generalParams is left unchanged.
     */
    public void loadGeneralParams(NataGeneralParams generalParams) {
        try {
            Log.i(TAG, "Load General Params");
            long id;
            int showMenuShowcase;
            String companyName, userName, userPassword;
            String paramLanguageStr, paramCurrencyStr, paramDateFormatStr, paramCalendarFirstDayStr, paramCalendarViewTypeStr;
            int calendarSyncEnableInt;
            String calendarSyncAccountName, calendarSyncCalendarID, calendarSyncCalendarName, calendarSyncAdditionalCalendarsIDs, calendarSyncAdditionalCalendarsNames;
            int smsCoinsEnableInt, appointmentsReminderEnableInt;
            String smsCoinsAccount, appointmentsReminderTime;
            int appointmentsReminderDaysBefore, appointmentsReminderConfirmArrivalInt, appointmentsReminderSmsAutoEnableInt;
            String appointmentsReminderSmsAutoSender, appointmentsReminderLanguageStr;
            int notificationEnableInt, notificationMinutesBefore, notificationMinutesBeforeAllDay, notificationDefaultCheckedInt;
            int birthdayReminderInt;
            String birthdayReminderTime, birthdayGreetings;
            int visitThanksNotificationEnableInt, visitThanksNotificationMinutesAfter;
            String visitThanksNotificationText;
            String paramBackupTypeStr;
            int backupEncryptFile;
            int hairColorSupport;
            int enableBalance, autoDeleteAppointments, deleteAppointmentsDaysAfter;
            int dashboardDays;
            int showInfoOnCallDialog;
            NataLanguage nataLanguage;
            NataCurrency nataCurrency;
            NataDateFormat nataDateFormat;
            CalendarFirstDayOfWeek calendarFirstDayOfWeek;
            CalendarViewType calendarViewType;
            try (SQLiteDatabase db = this.getWritableDatabase();
                 Cursor cursor = db.query("GENERAL_PARAMS_TABLE", new String[]{"*"}, null, null, null, null, null, null)) {
                // Only the first row is read; any further rows are ignored.
                if ((cursor != null) && cursor.moveToFirst()) {
                    // Every column named below must exist. getColumnIndex returns -1 for a missing
                    // one, and the getter then throws instead of returning a default.
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                    showMenuShowcase = cursor.getInt(cursor.getColumnIndex("SHOW_MENU_SHOWCASE"));
                    companyName = cursor.getString(cursor.getColumnIndex("COMPANY_NAME"));
                    userName = cursor.getString(cursor.getColumnIndex("USER_NAME"));
                    userPassword = cursor.getString(cursor.getColumnIndex("USER_PASSWORD"));
                    paramLanguageStr = cursor.getString(cursor.getColumnIndex("LANGUAGE"));
                    paramCurrencyStr = cursor.getString(cursor.getColumnIndex("CURRENCY"));
                    paramDateFormatStr = cursor.getString(cursor.getColumnIndex("DATE_FORMAT"));
                    paramCalendarFirstDayStr = cursor.getString(cursor.getColumnIndex("FIRST_DAY_OF_WEEK"));
                    paramCalendarViewTypeStr = cursor.getString(cursor.getColumnIndex("CALENDAR_TYPE"));
                    calendarSyncEnableInt = cursor.getInt(cursor.getColumnIndex("CALENDAR_SYNC_ENABLE"));
                    calendarSyncAccountName = cursor.getString(cursor.getColumnIndex("CALENDAR_SYNC_ACCOUNT_NAME"));
                    calendarSyncCalendarID = cursor.getString(cursor.getColumnIndex("CALENDAR_SYNC_CALENDAR_ID"));
                    calendarSyncCalendarName = cursor.getString(cursor.getColumnIndex("CALENDAR_SYNC_CALENDAR_NAME"));
                    calendarSyncAdditionalCalendarsIDs = cursor.getString(cursor.getColumnIndex("CALENDAR_SYNC_ADDITIONAL_CALENDARS_IDS"));
                    calendarSyncAdditionalCalendarsNames = cursor.getString(cursor.getColumnIndex("CALENDAR_SYNC_ADDITIONAL_CALENDARS_NAMES"));
                    smsCoinsEnableInt = cursor.getInt(cursor.getColumnIndex("SMS_COINS_ENABLE"));
                    smsCoinsAccount = cursor.getString(cursor.getColumnIndex("GOOGLE_PLAY_ACCOUNT"));
                    appointmentsReminderEnableInt = cursor.getInt(cursor.getColumnIndex("AUTO_APPOINTMENTS_REMINDER_SMS"));
                    appointmentsReminderDaysBefore = cursor.getInt(cursor.getColumnIndex("APPOINTMENTS_REMINDER_DAYS_BEFORE"));
                    appointmentsReminderTime = cursor.getString(cursor.getColumnIndex("APPOINTMENTS_REMINDER_TIME"));
                    appointmentsReminderLanguageStr = cursor.getString(cursor.getColumnIndex("APPOINTMENTS_REMINDER_LANGUAGE"));
                    appointmentsReminderConfirmArrivalInt = cursor.getInt(cursor.getColumnIndex("APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL"));
                    appointmentsReminderSmsAutoEnableInt = cursor.getInt(cursor.getColumnIndex("APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE"));
                    appointmentsReminderSmsAutoSender = cursor.getString(cursor.getColumnIndex("APPOINTMENTS_REMINDER_SMS_AUTO_SENDER"));
                    notificationEnableInt = cursor.getInt(cursor.getColumnIndex("NOTIFICATION_ENABLE"));
                    notificationMinutesBefore = cursor.getInt(cursor.getColumnIndex("NOTIFICATION_MINUTES_BEFORE"));
                    notificationMinutesBeforeAllDay = cursor.getInt(cursor.getColumnIndex("NOTIFICATION_MINUTES_BEFORE_ALL_DAY"));
                    notificationDefaultCheckedInt = cursor.getInt(cursor.getColumnIndex("NOTIFICATION_DEFAULT"));
                    birthdayReminderInt = cursor.getInt(cursor.getColumnIndex("BIRTHDAY_REMINDER"));
                    birthdayReminderTime = cursor.getString(cursor.getColumnIndex("BIRTHDAY_REMINDER_TIME"));
                    birthdayGreetings = cursor.getString(cursor.getColumnIndex("BIRTHDAY_GREETINGS"));
                    visitThanksNotificationEnableInt = cursor.getInt(cursor.getColumnIndex("VISIT_THANKS_NOTIFICATION_ENABLE"));
                    visitThanksNotificationText = cursor.getString(cursor.getColumnIndex("VISIT_THANKS_NOTIFICATION_TEXT"));
                    visitThanksNotificationMinutesAfter = cursor.getInt(cursor.getColumnIndex("VISIT_THANKS_NOTIFICATION_MINUTES_AFTER"));
                    paramBackupTypeStr = cursor.getString(cursor.getColumnIndex("BACKUP_TYPE"));
                    backupEncryptFile = cursor.getInt(cursor.getColumnIndex("BACKUP_ENCRYPT_FILE"));
                    hairColorSupport = cursor.getInt(cursor.getColumnIndex("HAIR_COLOR_SUPPORT"));
                    enableBalance = cursor.getInt(cursor.getColumnIndex("ENABLE_BALANCE"));
                    autoDeleteAppointments = cursor.getInt(cursor.getColumnIndex("AUTO_DELETE_APPOINTMENTS"));
                    deleteAppointmentsDaysAfter = cursor.getInt(cursor.getColumnIndex("DELETE_APPOINTMENTS_DAYS_AFTER"));
                    dashboardDays = cursor.getInt(cursor.getColumnIndex("DASHBOARD_DAYS"));
                    showInfoOnCallDialog = cursor.getInt(cursor.getColumnIndex("SHOW_INFO_ON_CALL_DIALOG"));
                    nataLanguage = NataLanguage.parseByValue(paramLanguageStr);
                    nataCurrency = NataCurrency.parseByValue(paramCurrencyStr);
                    nataDateFormat = NataDateFormat.parseByValue(paramDateFormatStr);
                    calendarFirstDayOfWeek = CalendarFirstDayOfWeek.parseByValue(paramCalendarFirstDayStr);
                    calendarViewType = CalendarViewType.parse(paramCalendarViewTypeStr);
                    NataDBBackupType nataBackupType = NataDBBackupType.parse(paramBackupTypeStr);

                    Log.i(TAG, ">------->> loadGeneralParams(): " + nataLanguage.name());
                    // A null or empty stored reminder language is passed on as null rather than
                    // being parsed.
                    NataLanguage nataReminderLanguage = null;
                    if (appointmentsReminderLanguageStr != null && !appointmentsReminderLanguageStr.isEmpty()) {
                        nataReminderLanguage = NataLanguage.parseByValue(appointmentsReminderLanguageStr);
                    }

                    generalParams.setID(id);
                    generalParams.setShowMenuShowcaseInt(showMenuShowcase);
                    generalParams.setCompanyName(companyName);
                    generalParams.setUserName(userName);
                    generalParams.setUserPassword(userPassword);
                    generalParams.setLanguage(nataLanguage);
                    generalParams.setCurrency(nataCurrency);
                    generalParams.setDateFormat(nataDateFormat);
                    generalParams.setFirstDayOfWeek(calendarFirstDayOfWeek);
                    generalParams.setCalendarViewType(calendarViewType, false);

                    generalParams.setSmsCoinsEnableInt(smsCoinsEnableInt);
                    generalParams.setSmsCoinsAccount(smsCoinsAccount);
                    generalParams.setAppointmentsReminderEnableInt(appointmentsReminderEnableInt);
                    generalParams.setAppointmentsReminderDaysBefore(appointmentsReminderDaysBefore);
                    generalParams.setAppointmentsReminderTime(appointmentsReminderTime);
                    generalParams.setAppointmentsReminderLanguage(nataReminderLanguage);
                    generalParams.setAppointmentsReminderConfirmArrivalInt(appointmentsReminderConfirmArrivalInt);
                    generalParams.setAppointmentsReminderSmsAutoEnableInt(appointmentsReminderSmsAutoEnableInt);
                    generalParams.setAppointmentsReminderSmsAutoSender(appointmentsReminderSmsAutoSender);

                    generalParams.setNotificationEnableIntVal(notificationEnableInt);
                    generalParams.setNotificationMinutesBefore(notificationMinutesBefore);
                    generalParams.setNotificationMinutesBeforeAllDay(notificationMinutesBeforeAllDay);
                    generalParams.setNotificationDefaultCheckedIntVal(notificationDefaultCheckedInt);

                    generalParams.setBirthdayReminderInt(birthdayReminderInt);
                    generalParams.setBirthdayReminderTime(birthdayReminderTime);
                    generalParams.setBirthdayGreetings(birthdayGreetings);

                    generalParams.setVisitThanksNotificationEnableInt(visitThanksNotificationEnableInt);
                    generalParams.setVisitThanksNotificationText(visitThanksNotificationText);
                    generalParams.setVisitThanksNotificationMinutesAfter(visitThanksNotificationMinutesAfter);

                    generalParams.setBackupType(nataBackupType, false);
                    generalParams.setEncryptBackupFile(backupEncryptFile);

                    generalParams.setCalendarSyncEnableInt(calendarSyncEnableInt);
                    generalParams.setCalendarSyncAccountName(calendarSyncAccountName);
                    generalParams.setCalendarSyncCalendarID(calendarSyncCalendarID);
                    generalParams.setCalendarSyncCalendarName(calendarSyncCalendarName);
                    generalParams.setCalendarSyncAdditionalIDs(calendarSyncAdditionalCalendarsIDs);
                    generalParams.setCalendarSyncAdditionalNames(calendarSyncAdditionalCalendarsNames);

                    generalParams.setHairColorSupport(hairColorSupport);
                    generalParams.setEnableBalanceInt(enableBalance);
                    generalParams.setAutoDeleteAppointmentsInt(autoDeleteAppointments);
                    generalParams.setDeleteAppointmentsDaysAfter(deleteAppointmentsDaysAfter);
                    generalParams.setDashboardDays(dashboardDays);
                    generalParams.setShowInfoOnCallDialogIntVal(showInfoOnCallDialog);
                }
            }
        } catch (Throwable thrown) {
            // Rethrow anything unchanged, checked or not
            throw rethrow$(thrown);
        }
    }

}
