/*
 * Stores and loads the app's data in one SQLite database through SQLiteOpenHelper: general
 * settings, price list, clients, treatment groups, appointments with their treatments, balance
 * movements and hair color records. Creating and migrating tables is left to the item entries in
 * itemEntries; the other methods turn cursor rows into model objects and model objects into
 * ContentValues. Appointment reads join APPOINTMENTS_TABLE with TREATMENTS_TABLE and fold the
 * one-row-per-treatment result into one object per appointment. Client reads can overlay data from
 * the device contacts, and appointment writes also call GoogleCalendarSync, the notification
 * manager and the reminder manager. Write paths call updateTimestamp, which records the time of
 * the change in the shared static lastUpdateTimestamp.
 */
package com.dordarel.nata.db;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.balance.Movement;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentAllDay;
import com.dordarel.nata.calendar.AppointmentAllDayExternal;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.AppointmentGeneral;
import com.dordarel.nata.calendar.AppointmentGeneralExternal;
import com.dordarel.nata.calendar.AppointmentNotificationManager;
import com.dordarel.nata.calendar.AppointmentsData;
import com.dordarel.nata.calendar.CalendarFirstDayOfWeek;
import com.dordarel.nata.calendar.CalendarViewType;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.calendar.TreatmentGroup;
import com.dordarel.nata.calendar.sync.google.GoogleCalendarSync;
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
import com.dordarel.nata.reminder.ReminderManager;
import com.dordarel.nata.settings.NataPhoneUtil;
import com.dordarel.nata.treatmentstracking.TreatmentsTracking;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opens the single app database and hands schema creation and migration to each table's item
 * entry.
 *
 * Each public method opens the database and closes it when the call ends. Read errors are logged,
 * and empty or null results are returned instead of exceptions except where noted.
 *
 * Each method opens the database in a try-with-resources block and catches SQLException by logging
 * it. It then returns an empty list, null or false, and read methods also use getWritableDatabase.
 *
 * This SQLiteOpenHelper serves appointments, treatments and balance movements. Each method opens
 * its own database handle in try-with-resources, which closes it on exit.
 */
public final class NataDB extends SQLiteOpenHelper {

    /**
     * Log tag for the class-level messages; most methods pass the same literal "NataDB" directly
     * instead of this constant.
     */
    private static final String TAG = "NataDB";
    /**
     * Public category name for analytics events; the NataAnalytics.sendEvent calls in this class
     * pass the same "Components" literal rather than this constant, so both must change together.
     */
    public static final String ANALYTICS_CATEGORY = "Components";
    /**
     * Column aliases used by the joined appointment and treatment queries. The SQL strings and
     * getColumnIndex lookups in this class spell these names out literally, so renaming one means
     * changing every query and lookup that uses it.
     */
    private static final String APPOINTMENT_ID_ALIAS = "APPOINTMENT_ID_ALIAS";
    private static final String TREATMENT_DURATION_ALIAS = "TREATMENT_DURATION_ALIAS";
    private static final String APPOINTMENT_DURATION_ALIAS = "APPOINTMENT_DURATION_ALIAS";
    /**
     * Appointment columns in the order the joined queries list them. Aliasing
     * APPOINTMENTS_TABLE._id leaves the plain _id name to TREATMENTS_TABLE._id, and aliasing
     * DURATION keeps it apart from the treatment's own DURATION column in the same row.
     */
    private static final String APPOINTMENTS_SELECT_FIELDS = "APPOINTMENTS_TABLE._id AS APPOINTMENT_ID_ALIAS, APPOINTMENTS_TABLE.UUID, APPOINTMENTS_TABLE.TYPE, APPOINTMENTS_TABLE.CANCELED, APPOINTMENTS_TABLE.START_TIME, APPOINTMENTS_TABLE.UPDATE_TIME, APPOINTMENTS_TABLE.CLIENT_ID, APPOINTMENTS_TABLE.CLIENT_NAME, APPOINTMENTS_TABLE.COMMENTS, APPOINTMENTS_TABLE.TITLE, APPOINTMENTS_TABLE.MOVED_TO_BALANCE, APPOINTMENTS_TABLE.DESCRIPTION, APPOINTMENTS_TABLE.ENABLE_NOTIFICATION, APPOINTMENTS_TABLE.REMINDER_FIRESTORE_DOC_ID, APPOINTMENTS_TABLE.EXTERNAL_CALENDAR_ID, APPOINTMENTS_TABLE.DURATION AS APPOINTMENT_DURATION_ALIAS";
    public static final String DATABASE_EXT = ".db";
    /**
     * Resolves to Nata.db, the file SQLiteOpenHelper opens in the app's database directory.
     */
    public static final String DATABASE_NAME = "Nata" + DATABASE_EXT;
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and the new
     * version the next time the database opens; a stored version above it leads to onDowngrade
     * instead.
     */
    public static final int DATABASE_VERSION = 79;

    /**
     * Treatment half of the joined select list. Its _id stays unaliased, which is why
     * treatmentFromCursor reads "_id" to get the treatment ID from joined rows.
     */
    private static final String TREATMENT_SELECT_FIELDS = "TREATMENTS_TABLE._id, TREATMENTS_TABLE.APPOINTMENT_ID, TREATMENTS_TABLE.GROUP_ID, TREATMENTS_TABLE.NAME, TREATMENTS_TABLE.DURATION AS TREATMENT_DURATION_ALIAS, TREATMENTS_TABLE.PRICE";

    /**
     * One schema handler per table. onCreate, onUpgrade and onDowngrade walk this array in the
     * listed order, so a new table needs an entry here, and an entry placed after one that throws
     * an SQLException is not reached in that pass.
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
    /**
     * Time in milliseconds of the latest write reported through updateTimestamp. It is static and
     * atomic so every NataDB instance and thread shares one value; it stays 0 until the first
     * write in this process.
     */
    private static final AtomicLong lastUpdateTimestamp = new AtomicLong(0);
    /**
     * SQL list of the two external appointment type values, placed inside TYPE IN (...) and TYPE
     * NOT IN (...) clauses; assigned once in the static block below.
     */
    private static final String EXTERNAL_CALENDARS_WHERE_GROUP;

    static {
        // Runs once when the class loads, logging the database name and schema version.
        Log.i(TAG, DATABASE_NAME + ", Version " + DATABASE_VERSION);
        // Joins the two external type values with a comma and a space so the string can be dropped
        // straight into an IN list, giving for values x and y the text "x, y".
        EXTERNAL_CALENDARS_WHERE_GROUP = AppointmentBase.Type.EXTERNAL_GENERAL.getVal() + ", "
                + AppointmentBase.Type.EXTERNAL_ALL_DAY.getVal();
    }

    /**
     * No cursor factory is passed, so the platform default cursor is used; the database file
     * itself is opened only by the first getWritableDatabase call.
     */
    public NataDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets each item entry create its own table on a fresh database. The try wraps the whole loop,
     * so an SQLException stops the remaining entries and is logged instead of being passed on to
     * SQLiteOpenHelper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            for (INataItemEntry itemEntry : itemEntries) {
                itemEntry.onCreate(db);
            }
        }
        catch (SQLException sqlException) {
            Log.e(TAG, ": ", sqlException);
        }
    }

    /**
     * Hands the stored and new version to every entry, each deciding which of its migrations
     * apply; alterTableAddColumn and reCreateTable below are the helpers available to them. An
     * SQLException ends the loop and is only logged, as in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            for (INataItemEntry itemEntry : itemEntries) {
                itemEntry.onUpgrade(db, oldVersion, newVersion);
            }
        }
        catch (SQLException sqlException) {
            Log.e(TAG, ": ", sqlException);
        }
    }

    /**
     * Overridden because the SQLiteOpenHelper default throws when the stored version is higher
     * than DATABASE_VERSION; here each entry gets the chance to handle the older schema number.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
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
     * Looks the name up in sqlite_master with a bound argument, so quotes in the name need no
     * escaping. A null name returns false without opening the database; an SQLException is not
     * caught and reaches the caller.
     */
    public boolean isTableExists(String tableName) {
        if (tableName == null) {
            return false;
        }
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName})) {
            // COUNT(*) yields one row; a count above 0 means a table with exactly this name
            // exists.
            if (!cursor.moveToFirst()) {
                return false;
            }
            int count = cursor.getInt(0);
            return count > 0;
        }
    }

    /**
     * Reads column names from a cursor over at most one row; the names are available even when the
     * table is empty, and getColumnIndex returns -1 for a name the table lacks. The table name is
     * concatenated into the SQL, so it must be a plain table identifier.
     */
    private static boolean isTableColumnExist(SQLiteDatabase db, String tableName, String colName) {
        try (Cursor sampleCursor = db.rawQuery("Select * from " + tableName + " limit 1", null)) {
            return (sampleCursor.getColumnIndex(colName) != -1);
        }
    }

    /**
     * Column migration that can run repeatedly: when the table already has the column it only logs
     * and returns. Example: ("CLIENTS_TABLE", "PHONE2", "TEXT") runs ALTER TABLE CLIENTS_TABLE ADD
     * COLUMN PHONE2 TEXT the first time and is skipped on any later call.
     */
    public static void alterTableAddColumn(SQLiteDatabase db, String tableName, String colName, String colType) {
        if (isTableColumnExist(db, tableName, colName)) {
            Log.i(TAG, "alterTableAddColumn:" + tableName + ":" + colName + " Exist, Skipping ...");
            return;
        }
        Log.i(TAG, "alterTableAddColumn - Added " + tableName + ":" + colName + " Column.");
        // Name and type are concatenated into the statement, so colType carries the full SQLite
        // type clause, for example TEXT or INTEGER DEFAULT 0.
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + colName + " " + colType);
    }

    /**
     * Rebuilds a table under a new definition while keeping the listed columns. createString must
     * create a table named exactly tableName; columns left out of cols lose their data and take
     * whatever the new definition gives them.
     */
    public static void reCreateTable(SQLiteDatabase db, String tableName, String[] cols, String createString) {
        Log.i(TAG, "reCreateTable " + tableName);
        StringBuilder alterStringBuilder = new StringBuilder();

        // The same comma-separated list serves as insert column list and select list, so every
        // listed column must exist under the same name in both the old and the new table.
        for (String col : cols) {
            if (alterStringBuilder.length() > 0) {
                alterStringBuilder.append(", ");
            }
            alterStringBuilder.append(col);
        }
        String tmpTableName = "TMP_" + tableName;
        String renameString = "ALTER TABLE " + tableName + " RENAME TO " + tmpTableName;
        // Example: for PRICE_LIST_TABLE with cols {"_id", "NAME"} this reads INSERT INTO
        // PRICE_LIST_TABLE(_id, NAME) SELECT _id, NAME FROM TMP_PRICE_LIST_TABLE.
        String copyString = "INSERT INTO " + tableName + "(" + alterStringBuilder + ") SELECT " + alterStringBuilder + " FROM " + tmpTableName;
        String removeString = "DROP TABLE " + tmpTableName;
        // The rename must run first, because createString reuses the original table name; the
        // temporary table is dropped only after its rows have been copied.
        db.execSQL(renameString);
        db.execSQL(createString);
        db.execSQL(copyString);
        db.execSQL(removeString);
    }

    /**
     * Copies the first row of GENERAL_PARAMS_TABLE into the given object; when there is no row the
     * object keeps its previous values. Unlike the other readers nothing is caught here: every
     * throwable, checked or not, is passed on through rethrow$.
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
            // Every column name read below must exist in the table created or migrated by the
            // general params item entry, so a new setting needs both a migration and a line here.
            try (SQLiteDatabase db = this.getWritableDatabase();
                 Cursor cursor = db.query("GENERAL_PARAMS_TABLE", new String[]{"*"}, null, null, null, null, null, null)) {
                if ((cursor != null) && cursor.moveToFirst()) {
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
                    // The stored text columns become enums here; how unknown or null text is
                    // handled is up to each parseByValue or parse method.
                    nataLanguage = NataLanguage.parseByValue(paramLanguageStr);
                    nataCurrency = NataCurrency.parseByValue(paramCurrencyStr);
                    nataDateFormat = NataDateFormat.parseByValue(paramDateFormatStr);
                    calendarFirstDayOfWeek = CalendarFirstDayOfWeek.parseByValue(paramCalendarFirstDayStr);
                    calendarViewType = CalendarViewType.parse(paramCalendarViewTypeStr);
                    NataDBBackupType nataBackupType = NataDBBackupType.parse(paramBackupTypeStr);

                    Log.i(TAG, ">------->> loadGeneralParams(): " + nataLanguage.name());
                    // The reminder language stays null when the column is null or empty, and
                    // saveGeneralParams writes a null language back as SQL NULL, so the two
                    // methods keep the same form.
                    NataLanguage nataReminderLanguage = null;
                    if (appointmentsReminderLanguageStr != null && !appointmentsReminderLanguageStr.isEmpty()) {
                        nataReminderLanguage = NataLanguage.parseByValue(appointmentsReminderLanguageStr);
                    }

                    // The row ID is set on the object so a later saveGeneralParams updates this
                    // row instead of inserting a second one.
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

    /**
     * Throws the given throwable unchanged while declaring no checked exception: the cast to T is
     * erased at runtime, so checked exceptions pass through without being wrapped. The
     * RuntimeException return type lets callers write throw rethrow$(t), which ends the branch for
     * flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }

    // ---------------------------------------------------------------------------------------------
    // General Params -
    public void saveGeneralParams(NataGeneralParams params) {

        // Writes every setting into one row. Enums are stored in the form each getter chain gives:
        // language, currency and backup type through getValue, date format and first day through
        // getDbValue, calendar type through toString, theme as its int value.
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            int showMenuShowcaseInt = params.getShowMenuShowcaseInt();
            String companyName = params.getCompanyName();
            String userName = params.getUserName();
            String userPassword = params.getUserPassword();
            // getLanguage, getCurrency, getDateFormat, getFirstDayOfWeek, getTheme,
            // getCalendarViewType and getBackupType must return non-null objects here, since a
            // method is called on each result directly.
            String language = params.getLanguage().getValue();
            String currency = params.getCurrency().getValue();
            String dateFormat = params.getDateFormat().getDbValue();
            String firstDayOfWeek = params.getFirstDayOfWeek().getDbValue();
            int theme = params.getTheme().getValue();
            int calendarSyncEnableInt = params.getCalendarSyncEnableInt();
            String calendarSyncAccountName = params.getCalendarSyncAccountName();
            String calendarSyncCalendarID = params.getCalendarSyncCalendarID();
            String calendarSyncCalendarName = params.getCalendarSyncCalendarName();
            String calendarSyncAdditionalID = params.getCalendarSyncAdditionalIDs();
            String calendarSyncAdditionalNames = params.getCalendarSyncAdditionalNames();
            String calendarType = params.getCalendarViewType().toString();
            int appointmentsReminderEnableInt = params.getAppointmentsReminderEnableInt();
            int smsCoinsEnableInt = params.getSmsCoinsEnableInt();
            String googlePlayAccount = params.getSmsCoinsAccount();
            int appointmentsReminderDaysBefore = params.getAppointmentsReminderDaysBefore();
            String appointmentsReminderTime = params.getAppointmentsReminderTime();
            String appointmentsReminderLanguage = params.getAppointmentsReminderLanguageStr();
            int reminderConfirmArrivalEnable = params.getAppointmentsReminderConfirmArrivalInt();
            int atuoReminderBySMSEnable = params.getAppointmentsReminderSmsAutoEnableInt();
            String appointmentsAutoReminderSmsSender = params.getAppointmentsReminderSmsAutoSender();
            int notificationEnable = params.getNotificationEnableIntVal();
            int notificationMinutesBefore = params.getNotificationMinutesBefore();
            int notificationMinutesBeforeAllDay = params.getNotificationMinutesBeforeAllDay();
            int notificationDefaultChecked = params.getNotificationDefaultCheckedIntVal();
            int birthdayReminderUseInt = params.getBirthdayReminderInt();
            String birthdayReminderTime = params.getBirthdayReminderTime();
            String birthdayGreetings = params.getBirthdayGreetings();
            int visitThanksNotificationUseInt = params.getVisitThanksNotificationEnableInt();
            String visitThanksNotificationText = params.getVisitThanksNotificationText();
            int visitThanksNotificationMinutesAfter = params.getVisitThanksNotificationMinutesAfter();
            int backupType = params.getBackupType().getValue();
            int encryptBackup = params.getEncryptBackupFile();
            int hairColorSupport = params.getHairColorSupport();
            int enableBalanceInt = params.getEnableBalanceInt();
            int deleteAppointmentsAfterUseValue = params.getAutoDeleteAppointmentsInt();
            int deleteAppointmentsDaysAfterValue = params.getDeleteAppointmentsDaysAfter();
            int dashboardDays = params.getDashboardDays();
            int showInfoOnCallDialogVal = params.getShowInfoOnCallDialogIntVal();

            ContentValues values = new ContentValues();

            values.put("SHOW_MENU_SHOWCASE", showMenuShowcaseInt);

            values.put("COMPANY_NAME", companyName);
            values.put("USER_NAME", userName);
            values.put("USER_PASSWORD", userPassword);
            values.put("LANGUAGE", language);
            values.put("CURRENCY", currency);
            values.put("DATE_FORMAT", dateFormat);
            values.put("FIRST_DAY_OF_WEEK", firstDayOfWeek);
            values.put("THEME", theme);

            values.put("CALENDAR_SYNC_ENABLE", calendarSyncEnableInt);
            values.put("CALENDAR_SYNC_ACCOUNT_NAME", calendarSyncAccountName);
            values.put("CALENDAR_SYNC_CALENDAR_ID", calendarSyncCalendarID);
            values.put("CALENDAR_SYNC_CALENDAR_NAME", calendarSyncCalendarName);
            values.put("CALENDAR_SYNC_ADDITIONAL_CALENDARS_IDS", calendarSyncAdditionalID);
            values.put("CALENDAR_SYNC_ADDITIONAL_CALENDARS_NAMES", calendarSyncAdditionalNames);

            values.put("CALENDAR_TYPE", calendarType);
            values.put("SMS_COINS_ENABLE", smsCoinsEnableInt);
            values.put("GOOGLE_PLAY_ACCOUNT", googlePlayAccount);

            values.put("AUTO_APPOINTMENTS_REMINDER_SMS", appointmentsReminderEnableInt);
            values.put("APPOINTMENTS_REMINDER_DAYS_BEFORE", appointmentsReminderDaysBefore);
            values.put("APPOINTMENTS_REMINDER_TIME", appointmentsReminderTime);
            // An absent reminder language is written as SQL NULL explicitly, so an update clears a
            // previously stored language instead of keeping it.
            if (appointmentsReminderLanguage != null) {
                values.put("APPOINTMENTS_REMINDER_LANGUAGE", appointmentsReminderLanguage);
            } else {
                values.putNull("APPOINTMENTS_REMINDER_LANGUAGE");
            }

            values.put("APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL", reminderConfirmArrivalEnable);

            values.put("APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE", atuoReminderBySMSEnable);
            values.put("APPOINTMENTS_REMINDER_SMS_AUTO_SENDER", appointmentsAutoReminderSmsSender);

            values.put("NOTIFICATION_ENABLE", notificationEnable);
            values.put("NOTIFICATION_MINUTES_BEFORE", notificationMinutesBefore);

            values.put("NOTIFICATION_MINUTES_BEFORE_ALL_DAY", notificationMinutesBeforeAllDay);
            values.put("NOTIFICATION_DEFAULT", notificationDefaultChecked);

            values.put("BIRTHDAY_REMINDER", birthdayReminderUseInt);
            values.put("BIRTHDAY_REMINDER_TIME", birthdayReminderTime);
            values.put("BIRTHDAY_GREETINGS", birthdayGreetings);

            values.put("VISIT_THANKS_NOTIFICATION_ENABLE", visitThanksNotificationUseInt);
            values.put("VISIT_THANKS_NOTIFICATION_TEXT", visitThanksNotificationText);
            values.put("VISIT_THANKS_NOTIFICATION_MINUTES_AFTER", visitThanksNotificationMinutesAfter);

            values.put("BACKUP_TYPE", backupType);
            values.put("BACKUP_ENCRYPT_FILE", encryptBackup);

            values.put("HAIR_COLOR_SUPPORT", hairColorSupport);
            values.put("ENABLE_BALANCE", enableBalanceInt);

            values.put("AUTO_DELETE_APPOINTMENTS", deleteAppointmentsAfterUseValue);
            values.put("DELETE_APPOINTMENTS_DAYS_AFTER", deleteAppointmentsDaysAfterValue);

            values.put("DASHBOARD_DAYS", dashboardDays);

            values.put("SHOW_INFO_ON_CALL_DIALOG", showInfoOnCallDialogVal);

            // With an ID the existing row is updated by _id; otherwise a row is inserted and its
            // row ID stored on params, so the next save of the same object becomes an update.
            if (params.hasID()) {
                db.update("GENERAL_PARAMS_TABLE", values, "_id=" + params.getID(), null);
            } else {
                long newRowID = db.insert("GENERAL_PARAMS_TABLE", null, values);
                params.setID(newRowID);
            }

            // Recorded after either branch, whether or not the update matched a row.
            updateTimestamp();
        }
    }

    // =============================================================================================
    // Price List -
    public List<PriceListItem> priceListGetAllItems() {
        // Returns a new list holding the top-level items, each group carrying its linked children.
        return priceListGetAllItems(Lists.<PriceListItem>newArrayList());
    }

    /**
     * Clears the given list and fills it with every non-child item, ordered by ITEM_NAME
     * descending, while linking each child to its group. Children whose group row is never read
     * are not returned at all. On SQLException the list keeps whatever was added before the error.
     */
    private List<PriceListItem> priceListGetAllItems(List<PriceListItem> list) {
        list.clear();

        try (SQLiteDatabase db = this.getWritableDatabase()) {

            try (Cursor cursor = db.query("PRICE_LIST_TABLE",
                    PriceListItem.ItemEntry.COLUMNS, null,
                    null, null, null, "ITEM_NAME DESC")) {

                // A null cursor or an empty table leaves the cleared list empty.
                if (cursor != null && cursor.moveToFirst()) {

                    // groupsMap finds a group by its row ID; childrenWoParent holds children read
                    // before their group, since the name order does not put groups first.
                    Map<Long, PriceListItem> groupsMap = Maps.newHashMap();
                    List<PriceListItem> childrenWoParent = Lists.newArrayList();

                    do {
                        PriceListItem priceListItem = priceListItemFromCursor(cursor);

                        if (priceListItem != null) {
                            PriceListItem.Type type = priceListItem.getType();

                            // Example: a child named "Z" of group 3 and group 3 itself named "A"
                            // arrive in that order under DESC, so the child waits in
                            // childrenWoParent and is attached in the pass after the loop.
                            switch (type) {
                                case GROUP:
                                    groupsMap.put(priceListItem.getID(), priceListItem);
                                    break;
                                case CHILD:
                                    PriceListItem parentGroup = groupsMap.get(priceListItem.getGroupID());
                                    // The group has not been read yet at this point of the scan,
                                    // so the child is deferred rather than dropped.
                                    if (parentGroup == null) {
                                        childrenWoParent.add(priceListItem);
                                    } else {
                                        priceListItem.setParentGroup(parentGroup);
                                        parentGroup.addChildPriceListItem(priceListItem);
                                    }
                                    break;
                            }

                            // Groups and any other non-child type go to the result; children are
                            // reachable only through their group's children list.
                            if (type != PriceListItem.Type.CHILD) {
                                list.add(priceListItem);
                            }
                        }
                    } while (cursor.moveToNext());

                    // handle any children read before their parent group
                    for (PriceListItem childWoGroup : childrenWoParent) {
                        PriceListItem parentGroup = groupsMap.get(childWoGroup.getGroupID());
                        if (parentGroup != null) {
                            childWoGroup.setParentGroup(parentGroup);
                            parentGroup.addChildPriceListItem(childWoGroup);
                        }

                    }
                }
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        return list;
    }

    /**
     * Builds one item from the current row by column name. Returns null when TYPE parses to
     * UNKNOWN, and every caller checks for null and skips such rows.
     */
    private PriceListItem priceListItemFromCursor(Cursor cursor) {
        long priceListItemID = cursor.getLong(cursor.getColumnIndex("_id"));
        int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
        String itemName = cursor.getString(cursor.getColumnIndex("ITEM_NAME"));
        int duration = cursor.getInt(cursor.getColumnIndex("DURATION"));
        float price = cursor.getFloat(cursor.getColumnIndex("PRICE"));
        int includeInHairColorInt = cursor.getInt(cursor.getColumnIndex("INCLUDE_IN_HAIR_COLOR"));
        long groupID = cursor.getLong(cursor.getColumnIndex("GROUP_ID"));
        int numberOfTreatments = cursor.getInt(cursor.getColumnIndex("NUMBER_OF_TREATMENTS"));

        PriceListItem.Type typeT = PriceListItem.Type.parse(type);

        PriceListItem priceListItem = null;

        if (typeT != PriceListItem.Type.UNKNOWN) {
            priceListItem = new PriceListItem(
                    priceListItemID,
                    typeT,
                    itemName,
                    duration,
                    price,
                    includeInHairColorInt,
                    groupID,
                    numberOfTreatments
            );
        }

        return priceListItem;
    }

    /**
     * Values shared by insert and update; _id is left out so SQLite assigns it on insert and the
     * WHERE clause matches it on update.
     */
    private ContentValues priceListItemToContentValues(PriceListItem priceListItem) {
        ContentValues values = new ContentValues();
        values.put("TYPE", priceListItem.getType().getVal());
        values.put("ITEM_NAME", priceListItem.getItemName());
        values.put("DURATION", priceListItem.getDuration());
        values.put("PRICE", priceListItem.getPrice());
        values.put("INCLUDE_IN_HAIR_COLOR", priceListItem.getIncludeInHairColorInt());
        values.put("GROUP_ID", priceListItem.getGroupID());
        values.put("NUMBER_OF_TREATMENTS", priceListItem.getNumberOfTreatments());
        return values;
    }

    /**
     * Inserts or updates one item and, for a group, aligns its stored children with its in-memory
     * children list. The analytics event is sent even when the update matched no row; SQLException
     * is logged and the call returns normally.
     */
    public void priceListSaveItem(Context context, PriceListItem priceListItem) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {

            ContentValues values = priceListItemToContentValues(priceListItem);

            if (priceListItem.hasID()) { // update
                int rowsAffected = db.update("PRICE_LIST_TABLE", values,
                        "_id=" + priceListItem.getID(), null);

                // Exactly one row must match the _id; any other count is only logged and the
                // method goes on.
                if (rowsAffected != 1) {
                    Log.e("NataDB", "Failed to update PriceListItem !!!");
                }

                NataAnalytics.sendEvent(context, "Components", "Price List Item Update");

            } else { // insert
                long newRowID = db.insert("PRICE_LIST_TABLE", null, values);
                Log.d("NataDB", "New newRowID: " + newRowID);

                // The new row ID is stored before the children are synced, because
                // priceListItemsSync writes it into each new child's GROUP_ID.
                priceListItem.setID(newRowID);

                NataAnalytics.sendEvent(context, "Components", "Price List Item Add");
            }

            // Only groups sync children; a child's own link is its GROUP_ID, saved with its values
            // above.
            if (priceListItem.isGroup()) {
                boolean success = priceListItemsSync(db, priceListItem);
                if (!success) {
                    Log.w("NataDB", "Failed to Sync priceListItem Group Children.");
                }
            }

            updateTimestamp();

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    // =============================================================================================
    //  select all items whose group id is the id of the given group
    private List<PriceListItem> priceListGetByGroupID(SQLiteDatabase db, PriceListItem parentGroup) {
        // Reads the rows stored under the group and sets each one's parent to the given group
        // object. Any exception is logged and the children read so far are returned.
        List<PriceListItem> groupChildren = Lists.newArrayList();
        try (Cursor cursor = db.query("PRICE_LIST_TABLE",
                PriceListItem.ItemEntry.COLUMNS,
                "GROUP_ID=?",
                new String[]{String.valueOf(parentGroup.getID())},
                null, null, null, null)) {

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        PriceListItem priceListItem = priceListItemFromCursor(cursor);
                        if (priceListItem != null) {
                            priceListItem.setParentGroup(parentGroup);
                            groupChildren.add(priceListItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
        }

        return groupChildren;
    }


    /**
     * Compares the group's in-memory children with the rows stored under its ID: pairs with equal
     * IDs leave both lists, stored rows left over are deleted, and in-memory children left over
     * are inserted. Example: stored {5, 6} and in memory {5, new} give delete 6 and insert new,
     * while row 5 is not rewritten. Matched children are also removed from the list
     * getChildrenList returned.
     */
    private boolean priceListItemsSync(SQLiteDatabase db, PriceListItem priceListItem) {
        List<PriceListItem> childrenList = priceListItem.getChildrenList();
        long priceListItemID = priceListItem.getID();

        // A group whose ID is -1 has no stored rows to compare, so nothing is read for it.
        List<PriceListItem> childrenToDeleteList = priceListItemID == -1L ?
                Lists.<PriceListItem>newArrayList() : priceListGetByGroupID(db, priceListItem);

        // Iterates over copies, since matching removes entries from childrenList and
        // childrenToDeleteList inside the loops.
        List<PriceListItem> copyChildren = new ArrayList<>(childrenList);

        for (PriceListItem cc : copyChildren) {
            for (PriceListItem ctd : new ArrayList<>(childrenToDeleteList)) {
                long ccID = cc.getID();
                long ctdID = ctd.getID();

                if(ctdID == -1L) { // this is a new item, no need to do anything with it
                    childrenToDeleteList.remove(ctd);
                    break;

                } else {
                    if (ccID == ctdID) { // exists in both
                        childrenList.remove(cc); // no need to do anything with this item
                        childrenToDeleteList.remove(ctd);
                        break;
                    }
                }
            }
        }


        List<PriceListItem> deleteList = new ArrayList<>(childrenToDeleteList);
        List<PriceListItem> addList = new ArrayList<>(childrenList);

        // Deletion stops at the first row that is not deleted exactly once, returning false before
        // any insert runs; rows deleted before it stay deleted.
        for (PriceListItem toDelete : deleteList) {
            int rowsAffected = db.delete("PRICE_LIST_TABLE",
                    "_id=?", new String[]{
                            String.valueOf(toDelete.getID())
                    });
            if (rowsAffected != 1) {
                Log.e("NataDB", "Failed to delete Treatment ID: " + toDelete.getID());
                return false;
            }
        }

        // Each new child gets the group's ID before its values are built, then takes the row ID of
        // its insert.
        for (PriceListItem child : addList) {
            child.setGroupID(priceListItemID);

            ContentValues values1 = priceListItemToContentValues(child);
            long newPriceListItemID = db.insert("PRICE_LIST_TABLE", null, values1);
            Log.d("NataDB", "newPriceListItemID: " + newPriceListItemID);

            child.setID(newPriceListItemID);
        }

        return true;
    }

    /**
     * Deletes a group's children recursively before the group itself. Only the item's own delete
     * decides the result, true when exactly one row went; the children's outcomes are not checked.
     */
    private boolean priceListItemDelete(SQLiteDatabase db, PriceListItem priceListItem) {
        if (priceListItem.getType() == PriceListItem.Type.GROUP) { // is it a group;
            for (PriceListItem pli : priceListItem.getChildrenList()) { // it's a group - need to delete children
                priceListItemDelete(db, pli);
            }
        }

        int rowsAffected = db.delete("PRICE_LIST_TABLE",
                "_id=?", new String[]{
                        String.valueOf(priceListItem.getID())
                });

        // Runs at every recursion level, so deleting a group with two children records the
        // timestamp three times.
        updateTimestamp();
        return (rowsAffected == 1);
    }

    /**
     * Opens the database for the recursive delete; an SQLException yields false.
     */
    public boolean priceListItemDelete(PriceListItem priceListItem) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            return priceListItemDelete(db, priceListItem);
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return false;
    }

    /**
     * Loads one item by row ID. A group also gets its stored children, and a child with a positive
     * GROUP_ID gets its parent loaded by a recursive call. Returns null when no row matches, when
     * the type is unknown, or on SQLException.
     */
    public PriceListItem priceListGetItemByID(long ID) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            try (Cursor cursor = db.query("PRICE_LIST_TABLE",
                    PriceListItem.ItemEntry.COLUMNS,
                    "_id=?",
                    new String[]{String.valueOf(ID)},
                    null, null, null, null)) {

                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    PriceListItem priceListItem = priceListItemFromCursor(cursor);
                    if(priceListItem != null) {

                        if(priceListItem.isGroup()) {
                            priceListItem.setChildrenList(priceListGetByGroupID(db, priceListItem));

                        } else if(priceListItem.isChild()) {
                            long groupID = priceListItem.getGroupID();
                            // A GROUP_ID of 0 or less means there is no parent to load.
                            if(groupID > 0) {
                                // The recursive call loads the parent as a group, so it brings its
                                // own freshly read children, which are different objects from this
                                // child.
                                PriceListItem parentGroup = priceListGetItemByID(groupID);
                                if(parentGroup != null) {
                                    priceListItem.setParentGroup(parentGroup);
                                }
                            }
                        }
                    }
                    return priceListItem;
                }
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return null;
    }

    /**
     * Name and up to two phone numbers read from the device contacts. The constructor is private,
     * so instances come only from NataDB, through getClientContactData.
     */
    public static class ClientContactData {
        private final String name;
        private final String phone1;
        private final String phone2;

        private ClientContactData(String name, String phone1, String phone2) {
            this.name = name;
            this.phone1 = phone1;
            this.phone2= phone2;
        }

        public String getName() {
            return this.name;
        }
        public String getPhone1() {
            return this.phone1;
        }
        public String getPhone2() {
            return this.phone2;
        }
    }

    /**
     * Returns the first row whose ITEM_NAME equals the given text exactly, or null. Groups get
     * their children, but a child's parent is not loaded, unlike priceListGetItemByID.
     */
    public PriceListItem priceListGetItemByItemName(String itemName) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            try (Cursor cursor = db.query("PRICE_LIST_TABLE",
                    PriceListItem.ItemEntry.COLUMNS,
                    "ITEM_NAME=?",
                    new String[]{itemName}, null, null,null, null))
            {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    final PriceListItem item = this.priceListItemFromCursor(cursor);
                    if (item != null && item.isGroup()) {
                        item.setChildrenList(this.priceListGetByGroupID(db, item));
                    }
                    return item;
                }
            }
        } catch (SQLException sqle) {
            Log.e("NataDB", ": ", sqle);
        }
        return null;
    }

    /**
     * Returns clients whose ALLOW_SMS is 1, and when remindersLanguage is given only those whose
     * stored reminder language text equals it. In the order clause DESC applies to LAST_NAME
     * alone, so first names sort ascending. Any exception is logged and the clients read so far
     * are returned.
     */
    public List<Client> clientsGetAllowSMS(Context context, boolean getUpdatesFromContacts, String remindersLanguage) {
        List<Client> res = Lists.newArrayList();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            Cursor cursor = null;
            String selection;
            String[] selectionArgs;
            if (remindersLanguage == null) {
                selection = "ALLOW_SMS=?";
                selectionArgs = new String[] {String.valueOf(1)};
            } else {
                selection = "ALLOW_SMS=? AND APPOINTMENTS_REMINDER_LANGUAGE=?";
                selectionArgs = new String[] {String.valueOf(1), remindersLanguage};
            }
            try  {
                cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS, selection,
                        selectionArgs, null, null,
                        "FIRST_NAME,LAST_NAME DESC");
                if (cursor.moveToFirst()) {
                    do {
                        // With getUpdatesFromContacts set, reading a client may also write to
                        // CLIENTS_TABLE, through the restore path in clientFromCursor.
                        Client client = this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                        res.add(client);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Log.e("NataDB", ": ", ex);
            return res;
        }
        return res;
    }

    /**
     * Returns every client, with the same ordering and contact rules as clientsGetAllowSMS but no
     * SMS or language filter.
     */
    public List<Client> clientsGetAll(Context context, boolean getUpdatesFromContacts) {
        return this.clientsGetAll(context, getUpdatesFromContacts, Lists.newArrayList());
    }
    /**
     * Clears the given list first, so it holds only this call's result; on an exception it keeps
     * the clients read before it.
     */
    private List<Client> clientsGetAll(Context context, boolean getUpdatesFromContacts, List<Client> res) {
        res.clear();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            Cursor cursor = null;
            try  {
                cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS, null, null, null,
                        null, "FIRST_NAME,LAST_NAME DESC");
                if (cursor.moveToFirst()) {
                    do {
                        Client client = this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                        res.add(client);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Log.e("NataDB", ": ", ex);
            return res;
        }
        return res;
    }
    /**
     * Builds a client from the current CLIENTS_TABLE row. When the row links to a contact and
     * getUpdatesFromContacts is set, the name and phones are replaced with the contact's; when
     * that leaves the first name empty, the stored data is restored and the link removed in the
     * database.
     */
    private Client clientFromCursor(Context context, boolean getUpdatesFromContacts, Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        final int contactsID = cursor.getInt(cursor.getColumnIndex("CONTACTS_ID"));
        // ALLOW_SMS counts as allowed only when it is exactly 1, matching the boolean that
        // clientsAdd and clientsUpdate store.
        final boolean allowSMSes = cursor.getInt(cursor.getColumnIndex("ALLOW_SMS")) == 1;
        final String comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));
        final String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        final String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        final String phone1 = cursor.getString(cursor.getColumnIndex("PHONE1"));
        final String phone2 = cursor.getString(cursor.getColumnIndex("PHONE2"));
        final long birthday = cursor.getLong(cursor.getColumnIndex("BIRTHDAY"));
        final String birthdayFirestoreDocID = cursor.getString(cursor.getColumnIndex("BIRTHDAY_FIRESTORE_DOC_ID"));
        final String remindersLanguageCode = cursor.getString(cursor.getColumnIndex("APPOINTMENTS_REMINDER_LANGUAGE"));
        final Client.Builder builder =
                new Client.Builder()
                        .withId(id)
                        .firstName(firstName)
                        .lastName(lastName)
                        .phone1(phone1)
                        .phone2(phone2)
                        .allowSMS(allowSMSes)
                        .comments(comments)
                        .birthdayMillis(birthday)
                        .birthdayFirestoreDocId(birthdayFirestoreDocID);

        // An empty or null language code leaves the builder's reminder language unset.
        if (remindersLanguageCode != null && !remindersLanguageCode.isEmpty()) {
            builder.appointmentsReminderLanguage(NataLanguage.parseByValue(remindersLanguageCode));
        }

        final Client client = builder.build();
        // A CONTACTS_ID of 0 means no linked contact. The link ID is put on the client only here,
        // so a client read with getUpdatesFromContacts false keeps whatever contact ID the builder
        // leaves.
        if (contactsID != 0 && getUpdatesFromContacts) {
            client.setContactsID(contactsID);
            // update contact data from contacts db
            this.clientUpdateDataFromContacts(context, client);
            // Read after the overlay, so it holds the contact's name when one was found and the
            // stored name otherwise.
            final String newFirstName = client.getFirstName();

            // Only triggers when the stored row had a first name; a client whose stored first name
            // was already empty stays linked.
            if ((newFirstName == null || newFirstName.isEmpty()) &&
                    ( firstName != null && !firstName.isEmpty())) {
                // no name came from contacts, so restore the locally stored client data and unlink the contact
                client.setContactsID(0);
                client.setFirstName(firstName);
                client.setLastName(lastName);
                client.setPhone1(phone1);
                client.setPhone2(phone2);
                // Passing true also writes CONTACTS_ID, so the unlink to 0 is stored, not just set
                // on the object.
                this.clientsUpdate(client, true);
            }
        }
        return client;
    }
    /**
     * Queries the contacts provider for one contact by _ID with a null projection, so all columns
     * come back; the provider may return null.
     */
    private static Cursor getContactsCursor(ContentResolver cr, int contactID) {
        return cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + " = ?",
                new String[] {String.valueOf(contactID)},
                null);
    }
    /**
     * Overlays contact data on the client in memory only; nothing is written here. When no contact
     * is found, only the in-memory link is cleared and a warning logged.
     */
    private void clientUpdateDataFromContacts(Context context, Client client) {
        final int contactsID = client.getContactsID();
        final ClientContactData cData = NataDB.getClientContactData(context, contactsID);
        if (cData != null) {
            if (cData.name != null) {
                // The contact's name goes whole into the first name, and the last name is cleared
                // so the two are not shown together.
                client.setFirstName(cData.name);
                client.setLastName(null);
            }
            client.setPhone1(cData.phone1);
            client.setPhone2(cData.phone2);
        } else {
            // contact not found: unlink it from the client
            client.setContactsID(0);
            Log.w("NataDB", "Contact with ID: " + contactsID + " NOT Found (Client ID: " + client.getID() + ").");
        }
    }
    /**
     * Reads display name and phones of one contact. Returns null when the contact is missing or
     * any exception occurs; otherwise an object whose name and phones may each be null.
     */
    public static ClientContactData getClientContactData(Context context, int contactID) {
        final ContentResolver cr = context.getContentResolver();

        // try-with-resources closes the contact cursor on every path, including the return from
        // inside it.
        try (Cursor cur = getContactsCursor(cr, contactID)) {
            if (cur != null && cur.getCount() > 0) {
                String name = null;
                if (cur.moveToFirst()) {
                    // A missing DISPLAY_NAME column leaves the name null rather than failing the
                    // read.
                    int nameIx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    if (nameIx > -1) {
                        name = cur.getString(nameIx);
                    }
                    String phone1 = null;
                    String phone2 = null;
                    final int hasPhoneNumber =
                            cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // Phone rows are queried only when the contact reports a phone number;
                    // otherwise both phones stay null.
                    if (hasPhoneNumber > 0) {
                        try (Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(contactID)},
                                null)) {

                            if (pCur != null) {
                                // The four slots keep the first numbers seen in provider order;
                                // rows beyond two per kind are ignored.
                                String mobile = null;
                                String home = null;
                                String work = null;
                                String other = null;
                                while (pCur.moveToNext()) {
                                    int pType = pCur.getInt(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.TYPE));

                                    String phoneNo =
                                            pCur.getString(pCur.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // Sorts each phone row by type: the first mobile number goes
                                    // to mobile and the second to home; the first number of any
                                    // other type goes to other and the second to work.
                                    switch (pType) {
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                                            if (mobile == null) {
                                                mobile = phoneNo;
                                            } else {
                                                if (home == null) {
                                                    home = phoneNo;
                                                }
                                            }
                                            break;
                                        }
                                        default: {
                                            if (other == null) {
                                                other = phoneNo;
                                            } else {
                                                if (work == null) {
                                                    work = phoneNo;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                // first two distinct valid numbers become phone1 and phone2
                                String[] probablePhones = {mobile, home, other, work};
                                // Example: mobile A valid, home B invalid and other C valid give
                                // phone1 A and phone2 C; if C equalled A it would be passed over
                                // and work tried next.
                                for (String probablePhone: probablePhones) {
                                    if (NataPhoneUtil.isValidPhoneNumber(probablePhone)) {
                                        if (phone1 == null) {
                                            phone1 = probablePhone;
                                        } else if (!phone1.equals(probablePhone)) {
                                            phone2 = probablePhone;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Returned even when no phone was found, in which case both phones are null.
                    return new ClientContactData(name, phone1, phone2);
                }
            }
        } catch (Exception ex) {
            Log.e("NataDB", ": ", ex);
        }
        return null;
    }
    /**
     * Matches on the client row ID; clientsGetByContactID below runs the same lookup on
     * CONTACTS_ID.
     */
    public Client clientsGetByID(Context context, boolean getUpdatesFromContacts, long id) {
        return this.clientsGetByID(context, getUpdatesFromContacts, id, false);
    }
    public Client clientsGetByContactID(Context context, boolean getUpdatesFromContacts, long contactID) {
        return this.clientsGetByID(context, getUpdatesFromContacts, contactID, true);
    }
    /**
     * Returns clients whose BIRTHDAY is not 0, in table order. There is no catch here, so an
     * SQLException reaches the caller.
     */
    public List<Client> clientsGetWithBirthday(Context context, boolean getUpdatesFromContacts) {
        List<Client> res = Lists.newArrayList();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
             Cursor cursor = null;
             try  {
                 cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS, "BIRTHDAY != 0", null, null,
                         null, null, null);
                 // getCount is checked before the do-while, since that loop reads the current row
                 // before testing for a next one.
                 if (cursor != null && cursor.getCount() > 0) {
                     cursor.moveToFirst();
                     do {
                         Client client = this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                         res.add(client);
                     } while (cursor.moveToNext());
                 }
             } finally {
                 if (cursor != null) cursor.close();
             }
        }
        return res;
     }
     /**
      * Scans every client with a birthday and keeps those whose stored date falls on monthPick (1
      * to 12) and dayPick; the year is ignored. SQLException is logged and the matches found so
      * far are returned.
      */
     public List<Client> clientsGetAllByBirthdayMonthAndDay(Context context, boolean getUpdatesFromContacts, int monthPick, int dayPick) {
         List<Client> list = Lists.newArrayList();
         try (SQLiteDatabase db = this.getWritableDatabase()) {
             // Get all clients with a birthday set.
             try (Cursor cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS,
                     "BIRTHDAY != 0", null, null, null, null, null)) {
                 if (cursor != null && cursor.getCount() > 0) {
                     cursor.moveToFirst();

                     do {
                         long birthday = cursor.getLong(cursor.getColumnIndex("BIRTHDAY"));

                         // Get Birthday Month and Day.
                         Calendar bDayCalendar = Calendar.getInstance();
                         // BIRTHDAY is taken as milliseconds since the epoch and split into fields
                         // in the device's default time zone.
                         bDayCalendar.setTimeInMillis(birthday);
                         int dayValue = bDayCalendar.get(Calendar.DAY_OF_MONTH);
                         // Calendar.MONTH counts from 0, so the +1 makes March come out as 3,
                         // matching a 1-based monthPick.
                         int monthValue = bDayCalendar.get(Calendar.MONTH) + 1;

                         // A client is built, and possibly refreshed from contacts, only when its
                         // date matches, so non-matching rows cost no contact lookups.
                         if (dayValue == dayPick && monthValue == monthPick) {
                             // Add Client to list.
                             Client client = this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                             Log.d("NataDB", client.getFullName() + " Birthday : Month: " + monthValue + ", Day: " + dayValue);
                             list.add(client);
                         }
                     } while (cursor.moveToNext());
                 }
             } // try Cursor.
         } catch (SQLException e) {
             Log.e("NataDB", ": ", e);
         }

         return list;
     }
    /**
     * Shared lookup for both public getters: isContactID picks CONTACTS_ID or _id as the matched
     * column. Returns the first match, or null when there is none or on SQLException.
     */
    private Client clientsGetByID(Context context, boolean getUpdatesFromContacts, long id, boolean isContactID) {
        String selectionPrefix;
        if (isContactID) {
            selectionPrefix = "CONTACTS_ID";
        } else {
            selectionPrefix = "_id";
        }
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // The column name comes from the boolean, not from caller text; only the ID value is
            // bound.
            try (Cursor cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS,
                    selectionPrefix + "=?",
                    new String[]{String.valueOf(id)}, null, null,null, null)) {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                }
            }
        } catch (SQLException sqle) {
            Log.e("NataDB", ": ", sqle);
        }
        return null;
    }

    /**
     * Lists each distinct reminder language stored on clients. Null codes and codes for which
     * parseByValue returns null are skipped, and any exception is logged with the list built so
     * far returned.
     */
    public List<NataLanguage> clientsGetUsedLanguages() {
        List<NataLanguage> list = Lists.newArrayList();
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT DISTINCT APPOINTMENTS_REMINDER_LANGUAGE FROM CLIENTS_TABLE", null)) {
            // DISTINCT also yields one row for clients without a language; its null value is
            // skipped below.
            if (cursor.moveToFirst()) {
                do {
                    String languageStr = cursor.getString(cursor.getColumnIndex("APPOINTMENTS_REMINDER_LANGUAGE"));
                    if (languageStr != null) {
                        NataLanguage language = NataLanguage.parseByValue(languageStr);
                        if (language != null) {
                            list.add(language);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
        }

        return list;
    }

    /**
     * Inserts a client and stores the new row ID on it. For a linked client the contact's name and
     * phones are copied onto the object first, so the stored row matches the contact at insert
     * time. SQLException is logged and the client keeps its previous ID.
     */
    public void clientsAdd(Context context, Client client) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            int contactsID = client.getContactsID();

            // If the client is linked to a contact, copy its data from Contacts
            if (contactsID > 0) {
                clientUpdateDataFromContacts(context, client);
            }

            values.put("CONTACTS_ID", contactsID);
            values.put("FIRST_NAME", client.getFirstName());
            values.put("LAST_NAME", client.getLastName());
            values.put("PHONE1", client.getPhone1());
            values.put("PHONE2", client.getPhone2());
            // The boolean is stored as 1 or 0, which clientFromCursor compares with 1.
            values.put("ALLOW_SMS", client.isAllowSMS());
            values.put("COMMENTS", client.getComments());
            values.put("BIRTHDAY", client.getBirthdayMillis());
            values.put("BIRTHDAY_FIRESTORE_DOC_ID", client.getBirthdayFirestoreDocId());
            updateAppointmentsReminderLanguageInValues(values, client);

            long newRowID = db.insert("CLIENTS_TABLE", null, values);
            Log.d("NataDB", "New newRowID: " + newRowID);
            updateTimestamp();
            client.setID(newRowID);
            NataAnalytics.sendEvent(context, "Components", "Client Add");
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * The public update leaves CONTACTS_ID as stored; only the internal restore path in
     * clientFromCursor rewrites it.
     */
    public void clientsUpdate(Client client) {
        clientsUpdate(client, false);
    }

    /**
     * Always sets the column, either to a value or to SQL NULL, so an update also clears a
     * language that was removed from the client.
     */
    private void updateAppointmentsReminderLanguageInValues(ContentValues values, Client client) {
        String appointmentsReminderLanguageStr = client.getAppointmentsReminderLanguageStr();
        if (appointmentsReminderLanguageStr == null) {
            values.putNull("APPOINTMENTS_REMINDER_LANGUAGE");
        } else {
            values.put("APPOINTMENTS_REMINDER_LANGUAGE", appointmentsReminderLanguageStr);
        }
    }

    /**
     * Rewrites the client's columns by _id, adding CONTACTS_ID only when updateContactsID is set.
     * A row count other than 1 is only logged.
     */
    private void clientsUpdate(Client client, boolean updateContactsID) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            if (updateContactsID) {
                values.put("CONTACTS_ID", client.getContactsID());
            }
            values.put("FIRST_NAME", client.getFirstName());
            values.put("LAST_NAME", client.getLastName());
            values.put("PHONE1", client.getPhone1());
            values.put("PHONE2", client.getPhone2());
            values.put("ALLOW_SMS", client.isAllowSMS());
            values.put("COMMENTS", client.getComments());
            values.put("BIRTHDAY", client.getBirthdayMillis());
            values.put("BIRTHDAY_FIRESTORE_DOC_ID", client.getBirthdayFirestoreDocId());
            updateAppointmentsReminderLanguageInValues(values, client);

            // Matched by _id alone; the timestamp is recorded before the count is checked.
            int res = db.update("CLIENTS_TABLE", values, "_id=" + client.getID(), null);
            updateTimestamp();
            if (res != 1) {
                Log.e("NataDB", "Failed to update Client !!!");
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Deletes, through appointmentDelete, every appointment of the client that the history map
     * returns, canceled ones included; that also removes their treatments, hair color rows and
     * calendar events. Then the client's treatment groups go, and the client row last. Each
     * appointment delete opens and closes its own handle before the final one here is opened.
     */
    public void clientsDeleteByID(Context context, long clientID) {
        Map<Long, AppointmentBase> appointmentsForClient = appointmentGetClientHistoryMap(clientID, false, true);

        for (AppointmentBase appointmentBase : appointmentsForClient.values()) {
            appointmentDelete(context, appointmentBase);
        }

        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // Delete the client's treatment groups together with the client
            int count = db.delete("TREATMENTS_GROUP_TABLE", "CLIENT_ID=?", new String[]{String.valueOf(clientID)});
            Log.d("NataDB", "Number of Treatment Groups Deleted: " + count);

            // Now getting rid of the Client
            count = db.delete("CLIENTS_TABLE", "_id=?", new String[]{String.valueOf(clientID)});
            Log.d("NataDB", "Number of Clients Deleted: " + count);

            updateTimestamp();
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * True only when exactly one group row was removed; treatments and movements that point to the
     * group keep their group ID.
     */
    public boolean treatmentGroupDeleteByID(long treatmentGroupID) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            int count = db.delete("TREATMENTS_GROUP_TABLE", "_id=?", new String[]{String.valueOf(treatmentGroupID)});
            updateTimestamp();

            return count == 1;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return false;
        }
    }

    /**
     * Active groups are those whose IS_ACTIVE is 1.
     */
    public List<TreatmentGroup> treatmentGroupGetActiveListByClientID(long clientID) {
        return treatmentGroupGetListByClientID(clientID, true);
    }

    /**
     * Returns the client's groups, each filled with its treatments; isActive false returns active
     * and inactive groups alike. Errors are logged and the groups read so far returned.
     */
    public List<TreatmentGroup> treatmentGroupGetListByClientID(long clientID, boolean isActive) {
        List<TreatmentGroup> treatmentGroupList = Lists.newArrayList();

        String selection;
        String[] selectionArgs;
        if (isActive) {
            selection = "CLIENT_ID=? AND IS_ACTIVE=?";
            selectionArgs = new String[]{String.valueOf(clientID), String.valueOf(1)};
        } else {
            selection = "CLIENT_ID=?";
            selectionArgs = new String[]{String.valueOf(clientID)};
        }

        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("TREATMENTS_GROUP_TABLE", TreatmentGroup.ItemEntry.COLUMNS, selection, selectionArgs, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        TreatmentGroup treatmentGroup = treatmentGroupFromCursorAndFillTreatments(cursor);
                        treatmentGroupList.add(treatmentGroup);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        return treatmentGroupList;
    }

    /**
     * Loads one group without its treatments; null when no row matches or on SQLException.
     */
    public TreatmentGroup treatmentGroupGetByID(long treatmentGroupID) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("TREATMENTS_GROUP_TABLE",
                     TreatmentGroup.ItemEntry.COLUMNS, "_id=?",
                     new String[]{String.valueOf(treatmentGroupID)}, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return treatmentGroupFromCursor(cursor);
                }
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return null;
    }

    /**
     * Links the group and its treatments both ways. The treatments come from
     * treatmentGetListByGroupID, which sees only treatments of non-canceled appointments.
     */
    private TreatmentGroup treatmentGroupFromCursorAndFillTreatments(Cursor cursor) {
        TreatmentGroup treatmentGroup = treatmentGroupFromCursor(cursor);
        List<Treatment> treatments = treatmentGetListByGroupID(treatmentGroup.getID());
        for (Treatment treatment : treatments) {
            treatment.setTreatmentGroup(treatmentGroup);
            treatmentGroup.addTreatment(treatment);
        }
        return treatmentGroup;
    }

    /**
     * Maps the current TREATMENTS_GROUP_TABLE row by column name; IS_ACTIVE is passed on as its
     * raw int.
     */
    private TreatmentGroup treatmentGroupFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long clientId = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
        String clientName = cursor.getString(cursor.getColumnIndex("CLIENT_NAME"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        float price = cursor.getFloat(cursor.getColumnIndex("PRICE"));
        long startTime = cursor.getLong(cursor.getColumnIndex("START_TIME"));
        int isActiveValue = cursor.getInt(cursor.getColumnIndex("IS_ACTIVE"));
        return new TreatmentGroup(id, clientId, clientName, name, price, startTime, isActiveValue);
    }

    /**
     * Loads an appointment from a plain table query, so appointmentFromCursor reads the unaliased
     * _id and DURATION columns; a Nata appointment's treatments come from a second, joined query.
     * Null when no row matches or on SQLException.
     */
    public AppointmentBase appointmentGetByID(long id) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("APPOINTMENTS_TABLE",
                     AppointmentBase.ItemEntry.COLUMNS, "_id=?",
                     new String[]{String.valueOf(id)}, null, null, null, null)) {
            // getCount is checked first so moveToFirst is never relied on for an empty result.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final AppointmentBase result = appointmentFromCursor(cursor, false);
                long appointmentID = result.getID();

                if (Appointment.isNataAppointment(result)) {
                    final List<Treatment> treatments = treatmentsGetByAppointmentID(appointmentID);
                    ((Appointment) result).addAllTreatments(treatments);
                }
                return result;
            }
            return null;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return null;
        }
    }

    /**
     * Same as appointmentGetByID, matched on UUID instead of _id; the first row wins if several
     * share the UUID.
     */
    public AppointmentBase appointmentGetByUUID(String uuid) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("APPOINTMENTS_TABLE",
                     AppointmentBase.ItemEntry.COLUMNS, "UUID=?",
                     new String[]{uuid}, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final AppointmentBase result = appointmentFromCursor(cursor, false);
                long appointmentID = result.getID();

                if (Appointment.isNataAppointment(result)) {
                    final List<Treatment> treatments = treatmentsGetByAppointmentID(appointmentID);
                    ((Appointment) result).addAllTreatments(treatments);
                }
                return result;
            }
            return null;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return null;
        }
    }

    /**
     * Loads one treatment from TREATMENTS_TABLE alone, hence joinTable false and the plain
     * DURATION column; a positive group ID also loads its group.
     */
    private Treatment treatmentGetByID(long treatmentsID) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("TREATMENTS_TABLE",
                     Treatment.ItemEntry.COLUMNS, "_id=?",
                     new String[]{String.valueOf(treatmentsID)}, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return treatmentFromCursorAndFillTreatmentGroup(cursor, false);
            }
            return null;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return null;
        }
    }

    /**
     * True only when exactly one movement row was deleted; an SQLException gives false.
     */
    public boolean balanceDeleteMovementByID(long movementID) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            int count = db.delete("MOVEMENTS_TABLE", "_id=?", new String[]{String.valueOf(movementID)});
            updateTimestamp();
            return count == 1;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return false;
        }
    }

    /**
     * Null when no movement has this ID or on SQLException.
     */
    public Movement balanceGetMovementByID(long movementID) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("MOVEMENTS_TABLE", Movement.ItemEntry.COLUMNS, "_id=?", new String[]{String.valueOf(movementID)}, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return movementFromCursor(cursor);
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return null;
    }

    /**
     * Movements of one treatment group, earliest BALANCE_DATE first; errors are logged and the
     * movements read so far returned.
     */
    public List<Movement> balanceGetMovementByTreatmentGroupID(long treatmentGroupID) {
        List<Movement> result = Lists.newArrayList();

        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("MOVEMENTS_TABLE", Movement.ItemEntry.COLUMNS, "TREATMENT_GROUP_ID=?", new String[]{String.valueOf(treatmentGroupID)}, null, null, "BALANCE_DATE", null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Movement movement = movementFromCursor(cursor);
                        result.add(movement);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        return result;
    }

    /**
     * Rewrites every movement column by _id; false when the row count is not 1 or on SQLException.
     * The timestamp is recorded before the count is checked.
     */
    public boolean balanceUpdateMovement(Movement movement) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("BALANCE_DATE", movement.getBalanceDate());
            values.put("DEBITS", movement.getDebits());
            values.put("CREDITS", movement.getCredit());
            values.put("REFERENCE", movement.getReference());
            values.put("TREATMENT_GROUP_ID", movement.getTreatmentGroupID());
            values.put("DETAILS", movement.getDetails());

            int res = db.update("MOVEMENTS_TABLE", values, "_id=" + movement.getID(), null);
            updateTimestamp();
            if (res != 1) {
                return false;
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return false;
        }

        return true;
    }

    /**
     * Inserts one movement with the amount in CREDITS or DEBITS as isCredit says; the other column
     * is left to its table default. Always returns true; an SQLException is not caught and reaches
     * the caller.
     */
    public boolean balanceAddMovement(Context context, long balanceDate, float amount, boolean isCredit, String reference, long treatmentGroupID, String details) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            if (isCredit) {
                values.put("CREDITS", amount);
            } else {
                values.put("DEBITS", amount);
            }
            values.put("BALANCE_DATE", balanceDate);
            values.put("REFERENCE", reference);
            values.put("TREATMENT_GROUP_ID", treatmentGroupID);
            values.put("DETAILS", details);

            // The new row ID is only logged; callers get no ID back.
            long newRowID = db.insert("MOVEMENTS_TABLE", null, values);
            updateTimestamp();
            Log.d("NataDB", "newMovementID: " + newRowID);
            NataAnalytics.sendEvent(context, "Components", "Balance Movement Add");
        }
        return true;
    }

    /**
     * Moves an appointment to the balance at its full total price.
     */
    private boolean balanceAddFromAppointment(Context context, Appointment appointment) {
        return balanceAddFromAppointment(context, appointment, appointment.getTotalPrice());
    }

    /**
     * Adds a credit movement dated now, with the group's ID as both REFERENCE and
     * TREATMENT_GROUP_ID; false only for a null group.
     */
    public boolean balanceAddFromTreatmentGroup(TreatmentGroup treatmentGroup, float amount, String details) {
        if (treatmentGroup == null) {
            return false;
        }
        long treatmentGroupID = treatmentGroup.getID();
        return balanceAddFromValues(System.currentTimeMillis(), treatmentGroupID, details, treatmentGroupID, amount);
    }

    ///////////////
    // Balance

    // returns false for a null appointment, otherwise the result of adding the balance movement
    public boolean balanceAddFromAppointment(@NonNull Context context, @Nullable Appointment appointment, float credits) {
        if (appointment == null)
            return false;

        // The movement is dated at the appointment's start, references the appointment ID and
        // carries TREATMENT_GROUP_ID 0.
        boolean success = balanceAddFromValues(
                appointment.getStartTimeMillis(),
                appointment.getID(),
                appointment.getMoveToBalanceDetails(),
                0L,
                credits
        );

        // The appointment is flagged only after the movement exists: setMovedToBalance updates the
        // object, MOVED_TO_BALANCE is written, and the calendar event is refreshed. A
        // GeneralSecurityException or IOException from the calendar is printed and does not change
        // the returned value.
        if (success) {
            // A second handle is opened for the flag; balanceAddFromValues has already closed its
            // own.
            try (SQLiteDatabase db = getWritableDatabase()) {
                ContentValues values;

                values = new ContentValues();
                appointment.setMovedToBalance();
                values.put("MOVED_TO_BALANCE", appointment.isMovedToBalance() ? 1 : 0);

                // Matched by _id; the updated row count is only logged.
                int numOfRowsUpdated = db.update("APPOINTMENTS_TABLE", values, "_id" + "=" + appointment.getID(), null);
                NataDB.updateTimestamp();


                // Called whatever the row count was, with the object already flagged as moved.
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

    /**
     * Inserts a credit movement, writing REFERENCE and TREATMENT_GROUP_ID as text. Returns true
     * without checking the insert's row ID; an SQLException reaches the caller.
     */
    private boolean balanceAddFromValues(long time, long reference, String comment, long treatmentGroupID, float credits) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            long newMovementID;
            ContentValues values = new ContentValues();

            values.put("BALANCE_DATE", time);
            values.put("CREDITS", credits);
            values.put("REFERENCE", String.valueOf(reference));
            values.put("TREATMENT_GROUP_ID", String.valueOf(treatmentGroupID));
            values.put("DETAILS", comment);

            newMovementID = db.insert("MOVEMENTS_TABLE", null, values);
            Log.d("NataDB", "newMovementID: " + newMovementID);
        }

        return true;
    }

    /**
     * Collects the appointments starting within from to to, both ends inclusive, with treatments
     * attached, into one AppointmentsData. The map is a HashMap, so they are added in hash order,
     * not in the query's START_TIME order.
     */
    public AppointmentsData appointmentGet(long startTimeMillisFrom, long startTimeMillisTo, boolean excludeCanceled) {
        AppointmentsData data = new AppointmentsData(true);
        Map<Long, AppointmentBase> appointmentsMap = appointmentGetMapLongKey(startTimeMillisFrom, startTimeMillisTo, excludeCanceled, false);

        for (Long appointmentID : appointmentsMap.keySet()) {
            AppointmentBase appointment = appointmentsMap.get(appointmentID);
            if (appointment == null)
                continue;

            data.addAppointment(appointment);
        }

        return data;
    }

    /**
     * Appointments of the two external types from one external calendar in the range, keyed by
     * UUID; no treatments are joined.
     */
    @NonNull
    public Map<String, AppointmentBase> appointmentGetUUIDKeyExternal(long startTimeFrom, long startTimeTo, String externalCalendarID) {
        return appointmentGetUUIDKey(appointmentGetSQLExternal(startTimeFrom, startTimeTo, externalCalendarID));
    }

    /**
     * Appointments of non-external types in the range that are not moved to balance yet, canceled
     * ones included, keyed by UUID.
     */
    @NonNull
    public Map<String, AppointmentBase> appointmentGetUUIDKeyNataOnly(long startTimeFrom, long startTimeTo) {
        return appointmentGetUUIDKey(appointmentGetSQL(startTimeFrom, startTimeTo, false, true, null, true));
    }

    /**
     * Folds joined rows into one appointment per UUID, adding one treatment per row for Nata
     * appointments. Any exception is logged and the map built so far is returned.
     */
    @NonNull
    private Map<String, AppointmentBase> appointmentGetUUIDKey(String sql) {
        Map<String, AppointmentBase> resultMap = Maps.newHashMap();
        try (SQLiteDatabase db = getWritableDatabase()) {
            try (Cursor cursor = db.rawQuery(sql, null);) {
                if (cursor.moveToFirst()) {
                    do {
                        // UUID is the key here, so rows with the same UUID and different row IDs
                        // fold into a single appointment.
                        String uuid = cursor.getString(cursor.getColumnIndex("UUID"));
                        AppointmentBase appointment = resultMap.get(uuid);
                        if (appointment == null) {
                            appointment = appointmentFromCursor(cursor, true);
                            resultMap.put(uuid, appointment);
                        }

                        // Only Nata appointments take treatments; for other types the joined
                        // treatment columns are ignored.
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
     * Groups the range's appointments by day number: DAY_OF_MONTH (1 to 31), or when useDayOfMonth
     * is false DAY_OF_WEEK (1 for Sunday to 7 for Saturday), in the default time zone. Example: a
     * start on Tuesday the 14th goes under 14, or under 3 by weekday. Ranges longer than a month
     * or a week merge days that share a number.
     */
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
            // The first appointment of a day creates its AppointmentsData; later ones on the same
            // number add to it.
            AppointmentsData appointments = appointmentsDaysMap.get(dayOfMonthOrWeek);
            if (appointments == null) {
                appointments = new AppointmentsData(false);
                appointmentsDaysMap.put(dayOfMonthOrWeek, appointments);
            }

            appointments.addAppointment(appointment);
        }

        return appointmentsDaysMap;
    }

    /**
     * Moves every Nata appointment in the range that is neither canceled nor already moved into
     * the balance, at its total price. Stops at the first failure and returns false; moves already
     * made stay.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean moveRangeAppointmentsToBalance(@NonNull Context context, long from, long to) {
        // Canceled appointments come back from the query and are filtered below; rows already
        // moved are excluded by the SQL.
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

    /**
     * Counts non-canceled, not-yet-moved rows of TYPE 1 whose START_TIME lies in from to to, both
     * inclusive. NUMBER_OF_NOT_MOVED is a table alias and is not read; the count comes from column
     * 0. An SQLException reaches the caller.
     */
    public int appointmentGetNumberNotMovedToBalance(long from, long to) {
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
            // COUNT(*) returns one row; 0 covers an empty cursor.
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
        // The public history leaves canceled appointments out.
        return appointmentGetClientHistoryMap(clientID, onlyPastAppointments, false);
    }

    /**
     * Builds the client's history query, newest first. The inner join returns only appointments
     * that have at least one treatment row, and onlyPastAppointments limits it to starts before
     * the current time.
     */
    @NonNull
    private Map<Long, AppointmentBase> appointmentGetClientHistoryMap(
            long clientID, boolean onlyPastAppointments, boolean includeCanceledAppointments) {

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
     * Builds the joined range query; the left join keeps appointments without treatments as one
     * row with NULL treatment columns. excludeCanceled adds CANCELED = 0, externalCalendarID
     * restricts the calendar, excludeExternalType adds TYPE NOT IN and onlyNotMovedToBalance adds
     * MOVED_TO_BALANCE = 0. Example: (100, 200, true, false, null, false) gives WHERE CANCELED = 0
     * AND START_TIME >= 100 AND START_TIME <= 200.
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
     * Selects appointment columns only, with no join, limited to one external calendar and to the
     * two external types; a null ID becomes the text null through String.valueOf.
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

    /**
     * Range form of the map reader, with no calendar or type filter.
     */
    private Map<Long, AppointmentBase> appointmentGetMapLongKey(
            long startTimeMillisFrom, long startTimeMillisTo,
            boolean excludeCanceled, boolean onlyNotMovedToBalance) {

        return appointmentGetMapLongKey(appointmentGetSQL(startTimeMillisFrom, startTimeMillisTo, excludeCanceled, onlyNotMovedToBalance, null, false));
    }

    /**
     * Turns joined rows into one appointment per APPOINTMENT_ID_ALIAS value. Example: appointment
     * 7 with treatments 11 and 12 yields two rows; the first builds the appointment and each row
     * adds one treatment. Any exception is logged and the appointments built so far are returned.
     */
    @NonNull
    private Map<Long, AppointmentBase> appointmentGetMapLongKey(String sql) {
        Map<Long, AppointmentBase> resultMap = Maps.newHashMap();
        try (SQLiteDatabase db = getWritableDatabase()) {
            try (Cursor cursor = db.rawQuery(sql, null);) {
                if (cursor.moveToFirst()) {
                    do {
                        // The aliased column is the appointment ID; a plain _id in these rows
                        // belongs to the treatment.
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
     * Builds the subtype that matches TYPE. usePrefixedIDColumn picks the alias names of the
     * joined queries (APPOINTMENT_ID_ALIAS, APPOINTMENT_DURATION_ALIAS) or the plain _id and
     * DURATION of single-table queries, so it must match the query that made the cursor.
     */
    private AppointmentBase appointmentFromCursor(Cursor cursor, boolean usePrefixedIDColumn) {
        AppointmentBase appointment = null;

        long id = cursor.getLong(cursor.getColumnIndex(usePrefixedIDColumn ? "APPOINTMENT_ID_ALIAS" : "_id"));
        String uuid = cursor.getString(cursor.getColumnIndex("UUID"));
        int typeInt = cursor.getInt(cursor.getColumnIndex("TYPE"));
        int canceledInt = cursor.getInt(cursor.getColumnIndex("CANCELED"));
        long startTimeMillis = cursor.getLong(cursor.getColumnIndex("START_TIME"));
        long updateTimeMillis = cursor.getLong(cursor.getColumnIndex("UPDATE_TIME"));

        // TYPE is parsed once; the nested switches then decide which columns are read for it.
        AppointmentBase.Type type = AppointmentBase.Type.parse(typeInt);
        boolean canceled = AppointmentBase.getValueAsBoolean(canceledInt);
        // Each of the four titled types returns from inside the inner switch, so only the client
        // appointment built in the outer default reaches the shared ENABLE_NOTIFICATION line at
        // the end.
        switch (type) {
            case NATA_GENERAL:
            case EXTERNAL_GENERAL:
            case NATA_ALL_DAY:
            case EXTERNAL_ALL_DAY:
                String title = cursor.getString(cursor.getColumnIndex("TITLE"));
                String description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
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
                    // Reached for NATA_GENERAL and EXTERNAL_GENERAL, the two titled types that
                    // carry a duration.
                    default: {
                        int durationMins = cursor.getInt(cursor.getColumnIndex(usePrefixedIDColumn ? "APPOINTMENT_DURATION_ALIAS" : "DURATION"));
                        if (type == AppointmentBase.Type.NATA_GENERAL) {
                            appointment = new AppointmentGeneral(id, uuid, canceled, startTimeMillis, updateTimeMillis, title, description, durationMins);
                        }
                        else {                          // EXTERNAL
                            // Only the external types read EXTERNAL_CALENDAR_ID.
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
                    // Any MOVED_TO_BALANCE above 0 counts as moved.
                    boolean movedToBalance = cursor.getInt(cursor.getColumnIndex("MOVED_TO_BALANCE")) > 0;
                    String reminderDocID = cursor.getString(cursor.getColumnIndex("REMINDER_FIRESTORE_DOC_ID"));
                    appointment = new Appointment(id, uuid, canceled, startTimeMillis, updateTimeMillis, clientID, clientName, comments, movedToBalance, reminderDocID);
                    break;
        }

        appointment.setEnableNotificationInt(cursor.getInt(cursor.getColumnIndex("ENABLE_NOTIFICATION")));
        return appointment;
    }

    /**
     * Returns appointments of every type with ENABLE_NOTIFICATION 1 that start now or later,
     * canceled ones included; Nata appointments get their treatments. Errors are logged and the
     * list built so far returned.
     */
    public List<AppointmentBase> appointmentsGetWithNotification() {
        final List<AppointmentBase> appointments = Lists.newArrayList();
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
     * 0 as client ID selects the future appointments of all clients.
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
        // Bound in order: the TYPE value, CANCELED 0 and the current time as lower start bound; a
        // nonzero clientId appends CLIENT_ID as a fourth argument.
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
                    // Rows whose object is not a Nata appointment are skipped, so the list holds
                    // Appointment instances only.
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
     * Example: ID 42 gives the fragment APPOINTMENT_ID = 42 for the shared treatment query.
     */
    private List<Treatment> treatmentsGetByAppointmentID(long appointmentID) {
        StringBuilder selectColumns = new StringBuilder();
        selectColumns.append("APPOINTMENT_ID").append(" = ").append(appointmentID);
        return treatmentsGetByColumnNameAndValue(selectColumns.toString());
    }

    /**
     * Example: group 5 gives GROUP_ID = 5 for the shared treatment query.
     */
    private List<Treatment> treatmentGetListByGroupID(long groupID) {
        StringBuilder selectColumns = new StringBuilder();
        selectColumns.append("GROUP_ID").append(" = ").append(groupID);
        return treatmentsGetByColumnNameAndValue(selectColumns.toString());
    }

    /**
     * Runs the joined appointment and treatment query with selectColumns appended as raw SQL after
     * CANCELED = 0, so only treatments of non-canceled appointments come back, newest appointment
     * first. Any exception is logged and the treatments read so far are returned.
     */
    private List<Treatment> treatmentsGetByColumnNameAndValue(String selectColumns) {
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
                    // Read as a joined row, so the duration comes from TREATMENT_DURATION_ALIAS
                    // and the ID from the unaliased _id.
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
     * Reads a treatment and, for a positive GROUP_ID, loads its group and links the two both ways;
     * a missing group leaves the treatment unlinked.
     */
    private Treatment treatmentFromCursorAndFillTreatmentGroup(Cursor cursor, boolean joinTable) {
        Treatment treatment = treatmentFromCursor(cursor, joinTable);

        long groupID = treatment.getGroupID();
        // A GROUP_ID of 0 or less means the treatment belongs to no group.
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
        // In joined rows the appointment's _id is aliased, so "_id" here resolves to the
        // treatment's own ID in both query forms.
        return new Treatment(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("APPOINTMENT_ID")),
                cursor.getLong(cursor.getColumnIndex("GROUP_ID")),
                cursor.getString(cursor.getColumnIndex("NAME")),
                cursor.getFloat(cursor.getColumnIndex("PRICE")),
                cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION)));
    }

    /**
     * 0 as update time means: stamp the appointment now and pass it on to
     * GoogleCalendarSync.addEvent.
     */
    public boolean appointmentAdd(Context context, AppointmentBase appointment) {
        return appointmentAdd(context, appointment, 0);
    }

    /**
     * Inserts an appointment, then its treatments, inserting any new treatment group first. A
     * nonzero updateTime is stored as given and skips GoogleCalendarSync. Any exception is logged
     * and yields false.
     */
    public boolean appointmentAdd(Context context, AppointmentBase appointment, long updateTime) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // The broadcast decision is taken from the argument before updateTime is replaced with
            // the current time.
            boolean broadcastToGoogle = false;
            if (updateTime == 0) {
                broadcastToGoogle = true;
                updateTime = System.currentTimeMillis();
            }
            // The object gets the same update time that is written to UPDATE_TIME.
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
                // The cast in each case shows the subtype that ordinal expects; the default case
                // treats every other ordinal as AppointmentGeneral.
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
            // The new ID is needed before the treatments, whose APPOINTMENT_ID it becomes.
            appointment.setID(newAppointmentID);
            Log.d("NataDB", "newAppointmentID: " + newAppointmentID);

            // Only Nata appointments carry treatments; for other types the appointment row is all
            // that is written.
            if (Appointment.isNataAppointment(appointment)) {
                List<Treatment> treatments = ((Appointment) appointment).getTreatments();
                for (Treatment treatment : treatments) {
                    // Runs before the treatment's values are built, so a newly inserted group's ID
                    // lands in the treatment's GROUP_ID.
                    handleSaveTreatmentGroup(db, treatment);

                    values = contentValuesFromTreatment(treatment, newAppointmentID);
                    long newTreatmentID = db.insert("TREATMENTS_TABLE", null, values);
                    Log.d("NataDB", "newTreatmentID: " + newTreatmentID);
                }
            }

            updateTimestamp();

            // Only appointments stamped here are sent on; rows stored with a given update time are
            // not broadcast again.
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
     * APPOINTMENT_ID comes from the parameter rather than from the treatment, so the same
     * treatment object can be written under a freshly inserted appointment.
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
     * Inserts the treatment's group only when it has no ID yet, so a group shared by several new
     * treatments is inserted once. On a positive new ID both group and treatment take it; an
     * exception is logged and the treatment keeps its previous GROUP_ID.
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
            // A failed insert returns -1, which leaves both IDs unchanged.
            if (newTreatmentGroupID > 0) {
                treatmentGroup.setID(newTreatmentGroupID);
                treatment.setGroupID(newTreatmentGroupID);
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Values for a new TREATMENTS_GROUP_TABLE row; _id is assigned by SQLite.
     */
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
     * Deletes an appointment with its dependent rows, children first, then the appointment row,
     * and for non-external appointments the GoogleCalendarSync event. Returns false at the first
     * treatment or appointment delete that does not remove exactly one row; deletes made before it
     * stay.
     */
    private boolean appointmentDelete(Context context, AppointmentBase appointment) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            int rowsDeleted;
            // Both the type and the runtime class must match before treatments are read; other
            // appointments lose only their own row.
            if (appointment.getType() == AppointmentBase.Type.NATA && appointment instanceof Appointment) {
                for (Treatment treatment : ((Appointment) appointment).getTreatments()) {
                    String treatmentIDStr = String.valueOf(treatment.getID());

                    // Hair color rows are matched by TREATMENT_ID, so each table may hold zero or
                    // many for a treatment; only a positive count is logged.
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

            // The appointment row goes last, after every dependent row, so a failed treatment
            // delete leaves the appointment in place.
            String appointmentIDStr = String.valueOf(appointment.getID());
            rowsDeleted = db.delete(
                    "APPOINTMENTS_TABLE",
                    "_id=?",
                    new String[]{appointmentIDStr}
            );
            // Recorded even when the appointment delete count is wrong.
            updateTimestamp();
            if (rowsDeleted != 1) {
                Log.e("NataDB", "Failed to delete Treatment ID: " + appointmentIDStr);
                return false;
            }

            if (!appointment.isExternal()) {
                GoogleCalendarSync.getInstance().deleteEvent(context, appointment.getUUID());
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
            return false;
        }
        return true;
    }

    public boolean appointmentCancel(Context context, AppointmentBase appointment, boolean delete) {
        // The entry stays in the DB and is only marked as canceled.
        appointment.setCanceled(true);
        // The object is flagged before the write, so it reads as canceled even if the update
        // fails. The delete flag decides whether the calendar event is removed; otherwise it
        // stays.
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
            // Only appointments still in the future get notification and reminder work:
            // scheduleNotification is called for them, and a Nata appointment's reminder is
            // removed asynchronously by its reminder document ID.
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
     * Rewrites UPDATE_TIME alone, without any calendar call, after storing the same value on the
     * object.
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
     * A null treatment list leaves the stored treatments untouched.
     */
    public boolean appointmentUpdate(Context context, AppointmentBase newAppointment) {
        return appointmentUpdate(context, newAppointment, null);
    }

    /**
     * 0 as update time means: stamp now and update the calendar event.
     */
    public boolean appointmentUpdate(Context context, AppointmentBase newAppointment, List<Treatment> oldTreatments) {
        return appointmentUpdate(context, newAppointment, oldTreatments, 0);
    }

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
            // Mirrors appointmentAdd: only an update stamped here is passed to
            // GoogleCalendarSync.updateEvent.
            if (updateTimeMillis==0) {
                updateTimeMillis = System.currentTimeMillis();
                updateGoogleCalendar = true;
            }
            values.put("START_TIME", appointment.getStartTimeMillis());
            values.put("ENABLE_NOTIFICATION", appointment.getEnableNotificationInt());
            values.put("UPDATE_TIME", updateTimeMillis);
            // EXTERNAL_GENERAL and EXTERNAL_ALL_DAY add their calendar ID and fall through to the
            // title and description writes of their Nata counterpart; every type not listed takes
            // the client appointment branch, which also writes MOVED_TO_BALANCE.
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
                int rows_updated = db.update("APPOINTMENTS_TABLE", values, "_id=" +
                        appointment.getID(), null);
                // A count other than 1 returns false before treatments, the object's update time,
                // the timestamp or the calendar are touched.
                if (rows_updated != 1) {
                    Log.e("NataDB", "Failed to update Appointment ID: " + appointment.getID());
                    return false;
                }
            }
            // Update the Update TimeStamp of the AppointmentBase Object:
            appointment.setUpdateTimeMillis(updateTimeMillis);

            // Example: stored treatments {11, 12} and treatmentsNew {11, new}: 11 matches and
            // leaves both lists, so 12 is deleted and new is appended, while treatment 11's row is
            // not rewritten.
            if (Appointment.isNataAppointment(appointment) && treatmentsNew != null) {
                // Update Treatments in DB:
                List<Treatment> treatmentsNotExistingAnymore = treatmentsGetByAppointmentID(appointment.getID());
                // In order to update the Appointment, NOT replace it completely,
                // remove the treatments that were updated, from the lists:
                for (Treatment newTreatment : new ArrayList<>(treatmentsNew)) {
                    // Copies are iterated because matched entries are removed from treatmentsNew
                    // and treatmentsNotExistingAnymore inside the loops.
                    for (Treatment existingTreatment : new ArrayList<>(treatmentsNotExistingAnymore)) {
                        long newTreatmentID = newTreatment.getID();
                        long existingTreatmentID = existingTreatment.getID();
                        if (existingTreatmentID == -1L) {
                            // A stored treatment without a known ID is never deleted:
                            treatmentsNotExistingAnymore.remove(existingTreatment);
                            break; // to next new Treatment.
                        }

                        if (newTreatmentID == existingTreatmentID) {
                            treatmentsNew.remove(newTreatment);
                            treatmentsNotExistingAnymore.remove(existingTreatment);
                            break; // to next new Treatment.
                        }
                    }
                }
                // The copies fix the delete and append sets before any treatment row changes.
                List<Treatment> treatmentsToDelete = new ArrayList<>(treatmentsNotExistingAnymore);
                List<Treatment> treatmentsToAppend = new ArrayList<>(treatmentsNew);
                ((Appointment) appointment).reCalcEndTime();

                // Opened separately from the handle above; the finally closes it even when a
                // delete fails and the method returns false.
                SQLiteDatabase db = getWritableDatabase();
                try {
                    // Delete the treatments that do not exist anymore in the updated Appointment:
                    for (Treatment treatment : treatmentsToDelete) {
                        // A count other than 1 returns false; deletes made earlier in this loop
                        // stay, and no treatment is appended.
                        if (db.delete("TREATMENTS_TABLE", "_id=?",
                                new String[]{String.valueOf(treatment.getID())}) != 1) {
                            Log.e("NataDB", "Failed to delete Treatment ID: " + treatment.getID());
                            return false;
                        }
                    }
                    // Append the treatments that are new:
                    for (Treatment treatment : treatmentsToAppend) {
                        // New groups are inserted first so the treatment row carries their ID.
                        handleSaveTreatmentGroup(db, treatment);
                        long newTreatmentID = db.insert("TREATMENTS_TABLE", null, contentValuesFromTreatment(treatment, appointment.getID()));
                        Log.d("NataDB", "newTreatmentID: " + newTreatmentID);
                    }
                } finally {
                    if (db != null) db.close();
                }
            }

            updateTimestamp();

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
        if ((removedAdditionalCalendarsList == null) || removedAdditionalCalendarsList.isEmpty()) {
            Log.w("NataDB", "Failed to DELETE appointments: removedAdditionalCalendarsList is NULL or Empty !!!");
            return;
        }

        // Quotes each ID for the IN list; for example ["a", "b"] gives 'a', 'b'.
        StringBuilder stringBuilder = new StringBuilder();
        for (String calendar : removedAdditionalCalendarsList) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("'");
            // Escape quotes so the calendar ID stays a single SQL string literal:
            stringBuilder.append(String.valueOf(calendar).replace("'", "''"));
            stringBuilder.append("'");
        }

        // Selects every appointment whose EXTERNAL_CALENDAR_ID is in the list, Nata and external
        // types alike.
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

        // false: hair color data does not keep any of these appointments.
        appointmentsDelete(applicationContext, sql, false);
    }


    ///////////////////////////////////////////////////////////
    /**
     * Delete old Appointments from DB, unless they have Hair Color Data.
     * @param numberOfDays : number of days to go back. Older appointments than this
     *                     value will be removed, unless they have Hair Color data.
     */
    public void appointmentsDeleteOld(Context applicationContext, int numberOfDays) {
        // Cutoff in milliseconds: for 30 days it is the current time minus 2,592,000,000;
        // appointments starting at or before it are candidates.
        long millisecondsAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(numberOfDays);
        // The inner join limits the candidates to appointments with at least one treatment row,
        // canceled or not.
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
        // true: appointments whose treatments have hair color data are kept.
        appointmentsDelete(applicationContext, sql, true);
    }

    /**
     * Loads the appointments the query selects and deletes each through appointmentDelete, one
     * handle per appointment. A failed delete is logged and the loop goes on with the next
     * appointment.
     */
    private void appointmentsDelete(Context applicationContext,
                                    String sql, boolean noAppointmentsWithHairColorData) {
        Map<Long, AppointmentBase> appointments = appointmentGetMapLongKey(sql);
        Iterator<Long> appointmentIDsIterator = appointments.keySet().iterator();
        // Label for the continue statements below, which jump from the treatment loop straight to
        // the next appointment.
        appointmentIDsIterator:
        while (appointmentIDsIterator.hasNext()) {
            long appointmentID = appointmentIDsIterator.next();
            AppointmentBase appointment = appointments.get(appointmentID);
            if (appointment == null) {
                Log.e("NataDB", "appointment NOT Found: key: " + appointmentID + " !!! Skip Delete.");
                continue appointmentIDsIterator;
            }

            // The check runs only for Nata appointments, since only they carry treatments that can
            // have hair color data.
            if (noAppointmentsWithHairColorData && Appointment.isNataAppointment(appointment)) {
                // Do NOT remove Appointments that have Hair Color Data in them:
                for (Treatment treatment : ((Appointment) appointment).getTreatments()) {
                    // hairColorDataExist loads the treatment again and queries its data rows, each
                    // through its own handle.
                    if (hairColorDataExist(treatment.getID())) {
                        Log.d("NataDB", "appointment: " + appointment + " has Hair Color - NOT Deleted.");
                        continue appointmentIDsIterator;
                    }
                }
            }
            // appointmentDelete also removes the calendar event of a non-external appointment.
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
        // Both range ends are inclusive. An SQLException is not caught here and reaches the
        // caller.
        outMovements.clear();

        String sql = "SELECT * FROM MOVEMENTS_TABLE"
                + " WHERE BALANCE_DATE >= " + startTimeInMillis
                + " AND BALANCE_DATE <= " + endTimeInMillis
                + " ORDER BY BALANCE_DATE DESC";

        try (SQLiteDatabase db = getWritableDatabase()) {
            try (Cursor cursor = db.rawQuery(sql, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        outMovements.add(movementFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            }
        }

        return outMovements;
    }

    /**
     * Maps one MOVEMENTS_TABLE row by column name, so it serves both SELECT * cursors and cursors
     * over Movement.ItemEntry.COLUMNS.
     */
    private Movement movementFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long balanceDate = cursor.getLong(cursor.getColumnIndex("BALANCE_DATE"));
        float debits = cursor.getFloat(cursor.getColumnIndex("DEBITS"));
        float credits = cursor.getFloat(cursor.getColumnIndex("CREDITS"));
        String reference = cursor.getString(cursor.getColumnIndex("REFERENCE"));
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
        // Builds a fresh holder and fills it through hairColorCompanyDataLoad.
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
        // Rows with a null or empty COMPANY_NAME are companies, the others product lines of the
        // named company; sort runs once, after all rows are added, and only when at least one row
        // was read.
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
                        if ((companyName == null) || (companyName.isEmpty())) {
                            hairColorCompanyData.addCompany(productName);
                        }
                        else {
                            hairColorCompanyData.addProductLine(companyName, productName);
                        }
                    } while(cursor.moveToNext());
                    hairColorCompanyData.sort();
                }
            }
        }
        catch(SQLException sqe){
            Log.e("NataDB", ": ", sqe);
        }
    }

    /**
     * Makes the table match the in-memory data in two passes with separate handles: first insert
     * every missing company and product line, then delete rows the data no longer has. Companies
     * whose product line list is null are skipped in the first pass.
     */
    public void hairColorCompanyDataSave(final Context context, final HairColorCompanyData hairColorCompanyData) {
        try (SQLiteDatabase db = getWritableDatabase()) {

            for (String company : hairColorCompanyData.getCompanyList()) {
                List<String> productLineList = hairColorCompanyData.getProductLineList(company);
                if (productLineList == null) {
                    continue;
                }

                // A company row is inserted only when missing, so saving the same data twice adds
                // nothing.
                if (!hairColorCompanyIsItemExists(db, company, null)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("NAME", company);
                    // An empty COMPANY_NAME marks the row as a company, the form
                    // hairColorCompanyDataLoad and hairColorCompanyIsItemExists look for.
                    contentValues.put("COMPANY_NAME", "");

                    // Insert the new row, returning the primary key value of the new row
                    long newRowId = db.insert("HAIR_COLOR_COMPANY_TABLE", null, contentValues);

                    updateTimestamp();

                    Log.d("NataDB", "New newRowID: " + newRowId);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Company Add");
                }

                // Each product line is checked under its company, so the same name under two
                // companies gives two rows.
                for (final String productLine : productLineList) {
                    if (hairColorCompanyIsItemExists(db, company, productLine)) {
                        continue;
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("NAME", productLine);
                    contentValues.put("COMPANY_NAME", company);

                    // Insert the new row, returning the primary key value of the new row
                    long newRowId = db.insert("HAIR_COLOR_COMPANY_TABLE", null, contentValues);

                    updateTimestamp();

                    Log.d("NataDB", "New newRowID: " + newRowId);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Product Line Add");
                }
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        // Delete Removed Items

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_COMPANY_TABLE", HairColorCompanyData.ItemEntry.COLUMNS, null, null, null, null, null)) {

            List<Long> deleteIDList = Lists.newArrayList();

            // IDs are only collected while the cursor is read; the deletes run after, one per row
            // ID.
            if (cursor.moveToFirst()) {
                // Get the data
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("NAME"));
                    String companyName = cursor.getString(cursor.getColumnIndex("COMPANY_NAME"));

                    // Uses the same company or product line rule as hairColorCompanyDataLoad to
                    // decide whether the in-memory data still has the row.
                    if (companyName == null || companyName.isEmpty()) {
                        // Company
                        if (!hairColorCompanyData.isCompanyExists(name)) {
                            deleteIDList.add(id);
                        }
                    } else {
                        // Product Line
                        if (!hairColorCompanyData.isProductLineExists(companyName, name)) {
                            deleteIDList.add(id);
                        }
                    }
                } while (cursor.moveToNext());
            }

            for (long rowID : deleteIDList) {
                String selection = "_id=?";
                String[] selectionArgs = {String.valueOf(rowID)};
                // Each delete records the timestamp and logs its own row count.
                int delCount = db.delete("HAIR_COLOR_COMPANY_TABLE", selection, selectionArgs);
                updateTimestamp();
                Log.i("NataDB", "" + delCount + " Rows Deleted from HAIR_COLOR_COMPANY_TABLE");
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * A null productLine asks for a company row with an empty COMPANY_NAME; otherwise for that
     * product line under the company. Returns true when a row is found and its first column holds
     * a value above 0.
     */
    private boolean hairColorCompanyIsItemExists(final SQLiteDatabase db, final String company, final String productLine) {
        // Names are bound as arguments so quotes in them cannot break the query
        String selectQuery = "SELECT * FROM HAIR_COLOR_COMPANY_TABLE WHERE ";
        String[] selectionArgs;
        if (productLine == null) {
            selectQuery += "NAME = ? AND COMPANY_NAME = ''";
            selectionArgs = new String[]{String.valueOf(company)};
        } else {
            selectQuery += "NAME = ? AND COMPANY_NAME = ?";
            selectionArgs = new String[]{productLine, String.valueOf(company)};
        }

        try (Cursor c = db.rawQuery(selectQuery, selectionArgs)) {
            if (c.moveToFirst()) {
                return c.getInt(0) > 0;
            }
        }

        return false;
    }

    /**
     * Saves one treatment's hair color record: the data row is updated or inserted, oxygen and
     * color rows without an ID are inserted, and stored rows whose IDs are absent from the
     * in-memory lists are deleted. SQLException is logged and the save stops where it failed.
     */
    public void hairColorDataSave(final Context context, final HairColorData hairColorData) {
        final long treatmentID = hairColorData.getTreatment().getID();
        final long hairColorDataID = hairColorData.getID();

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor hairColorOxygenRowCursor = db.query("HAIR_COLOR_OXYGEN_TABLE", HairColorOxygenRow.ItemEntry.COLUMNS, "HAIR_COLOR_DATA_ID=?",
                     new String[]{String.valueOf(hairColorDataID)}, null, null, null, null);
             Cursor hairColorRowCursor = db.query("HAIR_COLOR_TABLE", HairColorRow.ItemEntry.COLUMNS, "HAIR_COLOR_DATA_ID=?",
                     new String[]{String.valueOf(hairColorDataID)}, null, null, null, null)) {

            // HAIR_COLOR_DATA_TABLE

            {
                ContentValues contentValues = new ContentValues();
                // TREATMENT_ID links the data row to its treatment; hairColorDataGet and
                // hairColorDataExist find it by this column.
                contentValues.put("TREATMENT_ID", treatmentID);
                contentValues.put("COLOR_COMPANY_NAME", hairColorData.getColorCompanyName());
                contentValues.put("COLOR_PRODUCT_LINE", hairColorData.getColorProductLine());
                contentValues.put("COMMENTS", hairColorData.getComments());

                // Insert/Update the new row, returning the primary key value of the new row
                if (hairColorData.hasID()) {
                    // -- update the existing row -----
                    int count = db.update("HAIR_COLOR_DATA_TABLE", contentValues, "_id=" + hairColorDataID, null);
                    // Exactly one row must match; a mismatch is only logged and the child rows are
                    // still saved.
                    if (count != 1) {
                        Log.e("NataDB", "Failed to Update : HAIR_COLOR_DATA_TABLE");
                    }
                } else {
                    // -- add a new row -----
                    long newRowID = db.insert("HAIR_COLOR_DATA_TABLE", null, contentValues);
                    Log.d("NataDB", "New Color Data ID: " + newRowID);
                    // The new ID is stored before the child rows, which write it into
                    // HAIR_COLOR_DATA_ID.
                    hairColorData.setID(newRowID);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Data Add");
                }
                updateTimestamp();
            }

            // HAIR_COLOR_OXYGEN_TABLE

            {
                final List<HairColorOxygenRow> hairColorOxygenRowList = hairColorData.getOxygenList();

                for (final HairColorOxygenRow hairColorOxygenRow : hairColorOxygenRowList) {
                    // Rows with an ID are already stored; only rows without one are inserted.
                    if (hairColorOxygenRow.hasID()) {
                        continue;
                    }

                    ContentValues contentValues = new ContentValues();
                    // Child rows carry both the treatment ID and the data row ID:
                    // appointmentDelete removes them by TREATMENT_ID, while the readers find them
                    // by HAIR_COLOR_DATA_ID.
                    contentValues.put("TREATMENT_ID", hairColorData.getTreatment().getID());
                    contentValues.put("HAIR_COLOR_DATA_ID", hairColorData.getID());
                    contentValues.put("OXYGEN", hairColorOxygenRow.getOxygen());
                    contentValues.put("AMOUNT", hairColorOxygenRow.getAmount());

                    // Insert the new row, returning the primary key value of the new row
                    final long newRowID = db.insert("HAIR_COLOR_OXYGEN_TABLE", null, contentValues);
                    Log.d("NataDB", "New Color Oxygen Row ID: " + newRowID);
                    updateTimestamp();

                    // Set new Row ID
                    hairColorOxygenRow.setID(newRowID);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Oxygen Add");
                }
            }

            // HAIR_COLOR_TABLE

            {
                final List<HairColorRow> hairColorRowList = hairColorData.getColorsList();

                for (final HairColorRow hairColorRow : hairColorRowList) {
                    if (hairColorRow.hasID()) {
                        continue;
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("TREATMENT_ID", hairColorData.getTreatment().getID());
                    contentValues.put("HAIR_COLOR_DATA_ID", hairColorData.getID());
                    contentValues.put("COLOR", hairColorRow.getColor());
                    contentValues.put("AMOUNT", hairColorRow.getAmount());
                    contentValues.put("COMMENTS", hairColorRow.getComments());

                    // Insert the new row, returning the primary key value of the new row
                    final long newRowID = db.insert("HAIR_COLOR_TABLE", null, contentValues);
                    Log.d("NataDB", "New Color Row ID: " + newRowID);
                    updateTimestamp();

                    // Set new Row ID
                    hairColorRow.setID(newRowID);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Add");
                }
            }

            // Delete Missing Rows

            List<String> deleteHairColorOxygenIDList = Lists.newArrayList();
            List<String> deleteHairColorIDList = Lists.newArrayList();

            // HAIR_COLOR_OXYGEN_TABLE
            {
                // Get the data
                if (hairColorOxygenRowCursor != null && hairColorOxygenRowCursor.moveToFirst()) {
                    do {
                        long hairColorOxygenRowID = hairColorOxygenRowCursor.getLong(hairColorOxygenRowCursor.getColumnIndex("_id"));

                        boolean isExists = false;

                        // A stored oxygen row is kept only when some in-memory oxygen row has its
                        // ID; the check is a linear search per stored row.
                        for (final HairColorOxygenRow hairColorOxygenRow : hairColorData.getOxygenList()) {
                            if (hairColorOxygenRowID == hairColorOxygenRow.getID()) {
                                isExists = true;
                                break;
                            }
                        }

                        if (!isExists) {
                            deleteHairColorOxygenIDList.add(String.valueOf(hairColorOxygenRowID));
                        }
                    } while (hairColorOxygenRowCursor.moveToNext());
                }
            }

            // HAIR_COLOR_TABLE
            {
                // Get the data
                if (hairColorRowCursor != null && hairColorRowCursor.moveToFirst()) {
                    do {
                        long hairColorRowID = hairColorRowCursor.getLong(hairColorRowCursor.getColumnIndex("_id"));

                        boolean isExists = false;

                        for (final HairColorRow hairColorRow : hairColorData.getColorsList()) {
                            if (hairColorRowID == hairColorRow.getID()) {
                                isExists = true;
                                break;
                            }
                        }

                        if (!isExists) {
                            deleteHairColorIDList.add(String.valueOf(hairColorRowID));
                        }
                    } while (hairColorRowCursor.moveToNext());
                }
            }

            // Each string in these arrays becomes the single bound argument of one delete.
            String[] deleteHairColorOxygenIDArr = deleteHairColorOxygenIDList.toArray(new String[0]);
            String[] deleteHairColorIDArr = deleteHairColorIDList.toArray(new String[0]);

            int delCount;

            // The selection has a single placeholder, so each row is deleted on its own
            String selection = "_id=?";
            delCount = 0;
            for (String rowID : deleteHairColorOxygenIDArr) {
                delCount += db.delete("HAIR_COLOR_OXYGEN_TABLE", selection, new String[]{rowID});
            }
            // Each ID should delete exactly one row; a shortfall is only logged.
            if (delCount != deleteHairColorOxygenIDArr.length) {
                Log.e("NataDB", "Failed to delete Hair Color Oxygen Rows: Deleted " + delCount + " instead of " + deleteHairColorOxygenIDArr.length);
            }

            selection = "_id=?";
            delCount = 0;
            for (String rowID : deleteHairColorIDArr) {
                delCount += db.delete("HAIR_COLOR_TABLE", selection, new String[]{rowID});
            }
            // Recorded once after the color deletes, even when no row was deleted.
            updateTimestamp();
            if (delCount != deleteHairColorIDArr.length) {
                Log.e("NataDB", "Failed to delete Hair Color Rows: Deleted " + delCount + " instead of " + deleteHairColorIDArr.length);
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * True when the treatment exists and has at least one HAIR_COLOR_DATA_TABLE row; a missing
     * treatment or an SQLException gives false.
     */
    private boolean hairColorDataExist(long treatmentID) {
        if (treatmentGetByID(treatmentID) == null) {
            Log.e("NataDB", "Treatment NOT Found for treatmentID: " + treatmentID + " !!! Skip.");
            return false;
        }

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_DATA_TABLE", HairColorData.ItemEntry.COLUMNS, "TREATMENT_ID=?",
                     new String[]{String.valueOf(treatmentID)}, null, null, null, null)) {

            // Any row for the treatment is enough; its contents are not read.
            return (cursor != null && cursor.moveToFirst());
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        return false;
    }

    /**
     * Clears the holder, then fills it with the treatment and, when a data row exists, that row's
     * fields plus its oxygen and color rows. A missing treatment leaves the holder cleared.
     */
    public void hairColorDataGet(long treatmentID, final HairColorData hairColorData) {
        hairColorData.clear();

        // The treatment is loaded first; without it nothing else is read.
        final Treatment treatment = treatmentGetByID(treatmentID);
        if (treatment == null) {
            Log.e("NataDB", "Treatment NOT Found for treatmentID: " + treatmentID + " !!! Skip.");
            return;
        }

        hairColorData.setTreatment(treatment);

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_DATA_TABLE", HairColorData.ItemEntry.COLUMNS, "TREATMENT_ID=?",
                     new String[]{String.valueOf(treatmentID)}, null, null, null, null)) {

            // Only the first data row for the treatment is used.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String colorCompanyName = cursor.getString(cursor.getColumnIndex("COLOR_COMPANY_NAME"));
                String colorProductLine = cursor.getString(cursor.getColumnIndex("COLOR_PRODUCT_LINE"));
                String comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));

                hairColorData.setID(id);
                hairColorData.setColorCompanyName(colorCompanyName);
                hairColorData.setColorProductLine(colorProductLine);
                hairColorData.setComments(comments);

                // Fill child tables
                hairColorDataFillOxygen(hairColorData);
                hairColorDataFillColor(hairColorData);
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Reads the oxygen rows stored under the holder's data ID and adds each one; the holder must
     * already have its treatment and ID set, as hairColorDataGet does before calling it.
     */
    private void hairColorDataFillOxygen(final HairColorData hairColorData) {
        final long treatmentID = hairColorData.getTreatment().getID();
        final long hairColorDataID = hairColorData.getID();

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_OXYGEN_TABLE", HairColorOxygenRow.ItemEntry.COLUMNS, "HAIR_COLOR_DATA_ID=?",
                     new String[]{String.valueOf(hairColorDataID)}, null, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String oxygen = cursor.getString(cursor.getColumnIndex("OXYGEN"));
                    String amount = cursor.getString(cursor.getColumnIndex("AMOUNT"));

                    // Each row takes its treatment and data IDs from the holder, not from the
                    // cursor.
                    final HairColorOxygenRow hairColorOxygenRow = new HairColorOxygenRow(id, treatmentID, hairColorDataID, oxygen, amount);
                    hairColorData.addOxygenRow(hairColorOxygenRow);
                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Reads the color rows stored under the holder's data ID, with the same preconditions as
     * hairColorDataFillOxygen.
     */
    private void hairColorDataFillColor(final HairColorData hairColorData) {
        final long treatmentID = hairColorData.getTreatment().getID();
        final long hairColorDataID = hairColorData.getID();

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_TABLE", HairColorRow.ItemEntry.COLUMNS, "HAIR_COLOR_DATA_ID=?",
                     new String[]{String.valueOf(hairColorDataID)}, null, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String color = cursor.getString(cursor.getColumnIndex("COLOR"));
                    String amount = cursor.getString(cursor.getColumnIndex("AMOUNT"));
                    String comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));

                    final HairColorRow hairColorRow = new HairColorRow(id, treatmentID, hairColorDataID, color, amount, comments);
                    hairColorData.addColorRow(hairColorRow);
                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Callers can compare this with a value read earlier to learn whether anything was written
     * since.
     */
    public static long getLastUpdateTimestamp() {
        return lastUpdateTimestamp.get();
    }

    /**
     * Overwrites with the current time; with concurrent calls the last one to set wins.
     */
    public static void updateTimestamp() {
        lastUpdateTimestamp.set(System.currentTimeMillis());
    }

}
