/*
 * Keeps the application's general settings in one process-wide object that mirrors a single-row
 * SQLite table. getInstance builds it once: the constructor fills in defaults, then load creates
 * the table if it is missing and asks NataDB to load the stored values into this object. Setters
 * change memory only, and the values reach the database only through save, which is called
 * directly, by setSettingsAndSave, by the boolean setEncryptBackupFile, or by setters given a
 * quickSave flag. Integer getter and setter pairs convert boolean flags to and from the integer
 * form kept in INTEGER columns. The nested ItemEntry holds the table's column names, its creation
 * SQL and the column additions run when an older database is upgraded.
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.base.Strings;
import com.dordarel.nata.calendar.CalendarFirstDayOfWeek;
import com.dordarel.nata.calendar.CalendarViewType;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.dbbackup.NataDBBackupType;
import com.dordarel.nata.settings.NotificationTimeAllDayEnum;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The constructor is private, so getInstance is the only way to get an object, and every caller
 * shares the same settings state.
 */
public class NataGeneralParams extends NataComponent
{
    /**
     * Used as the log tag, as part of PREFS_NAME, and as the lock object in getInstance.
     */
    private static final String         TAG = "NataGeneralParams";

    /**
     * Separates hour and minute in time strings, matching the "19:00" and "10:00" defaults below.
     */
    public static final String TIME_SEPARATOR = ":";
    /**
     * Delimiter for the additional calendar sync IDs and names, each of which this class keeps as
     * a single String.
     */
    public static final String CALENDAR_SYNC_ADDITIONAL_DELIMITER = ";";

    /**
     * Evaluates to "NataNataGeneralParams". It is a SharedPreferences file kept apart from the
     * SQLite table and holds only the first-run language flag.
     */
    private static final String             PREFS_NAME = "Nata" + TAG;
    /**
     * Key of the boolean flag set once the device language has been examined. A missing key reads
     * as false, so the check runs on first use.
     */
    private static final String             PREFS_DEFAULTS_LANGUAGE_FLAG_KEY = "isDefaultsLanguageUsed";

    /**
     * Declared volatile so that the double-checked lock in getInstance never shows other threads a
     * partly built object.
     */
    private static volatile NataGeneralParams nataGeneralParamsInstance = null;

    private boolean showMenuShowcase;
    private NataLanguage    language;
    private NataCurrency    currency;
    private NataDateFormat  dateFormat;
    private CalendarFirstDayOfWeek firstDayOfWeek;
    private CalendarViewType    calendarViewType;
    private boolean         calendarSyncEnable;
    /**
     * The calendar sync text fields start as empty strings rather than null, so they can be read
     * before load fills them.
     */
    private String          calendarSyncAccountName;
    private String          calendarSyncCalendarID;
    private String          calendarSyncCalendarName;
    private String          calendarSyncAdditionalIDs;
    private String          calendarSyncAdditionalNames;
    /**
     * Fixed and final, with no matching column, so it is neither loaded nor saved and only
     * getCalendarSyncInterval exposes it.
     */
    private final long      calendarSyncInterval = 900000;
    private boolean         smsCoinsEnable;
    private String          smsCoinsAccount;
    private boolean         appointmentsReminderEnable;
    private int             appointmentsReminderDaysBefore;
    private String          appointmentsReminderTime;
    /**
     * A null value means no separate reminder language is chosen. getAppointmentsReminderLanguage
     * then falls back to language.
     */
    private NataLanguage    appointmentsReminderLanguage;
    private boolean         appointmentsReminderConfirmArrival;
    private boolean         appointmentsReminderSmsAutoEnable;
    /**
     * The stored value may start with a mark from getRTLMark. getAppointmentsReminderSmsAutoSender
     * drops that first character when it returns the value.
     */
    private String          appointmentsReminderSmsAutoSender;
    private boolean         birthdayReminder;
    private String          birthdayReminderTime;
    private String          birthdayGreetings;
    private boolean         visitThanksNotificationEnable;
    private int             visitThanksNotificationMinutesAfter;
    private String          visitThanksNotificationText;
    private String          companyName;
    private String          userName;
    /**
     * Holds a NataBCrypt hash written by setNewUserPassword, "" when the password was cleared, or
     * whatever setUserPassword was given. It stays null until load sets it.
     */
    private String          userPassword;
    private NataDBBackupType backupType;
    private boolean         encryptBackupFile;
    private boolean         hairColorSupport;
    private boolean         enableBalance;
    private boolean         autoDeleteAppointments;
    private int             deleteAppointmentsDaysAfter;
    private boolean         notificationEnable;
    private int             notificationMinutesBefore;
    /**
     * Taken from the NotificationTimeAllDayEnum default. The constructor and the SQL DEFAULT both
     * use it, so a new row and memory start with the same value.
     */
    private static final int NOTIFICATION_MINUTES_BEFORE_ALL_DAY_DEF = NotificationTimeAllDayEnum.getDefault().getVal();
    private int             notificationMinutesBeforeAllDay;
    private boolean         notificationDefaultChecked;
    private int             dashboardDays;
    private boolean         showInfoOnCallDialog;

    /**
     * Created in the constructor before load runs, because load and save both go through it.
     */
    private final NataDB    nataDB;

    /**
     * Flag defaults are 0 or 1, so each can serve as an SQL INTEGER DEFAULT and, through
     * getValueAsBoolean, as the starting in-memory boolean.
     */
    private static final int SHOW_MENU_SHOWCASE_DEF = 1;
    private static final int ENCRYPT_BACKUP_FILE_DEF = 1;
    private static final int HAIR_COLOR_SUPPORT_DEF = 0;
    private static final int ENABLE_BALANCE_DEF = 1;
    private static final int AUTO_DELETE_APPOINTMENTS_DEF = 0;
    private static final int DELETE_APPOINTMENTS_DAYS_AFTER_DEF = 0;
    private static final int NOTIFICATION_ENABLE_DEF = 0;
    private static final int NOTIFICATION_MINUTES_BEFORE_DEF = 10;
    private static final int NOTIFICATION_DEFAULT_DEF = 0;
    private static final int DASHBOARD_DAYS_DEF = 7;
    private static final int SHOW_INFO_ON_CALL_DIALOG_DEF = 0;
    private static final int CALENDAR_SYNC_ENABLE_DEF = 0;
    private static final int AUTO_APPOINTMENTS_REMINDER_SMS_DEF = 0;
    private static final int APPOINTMENTS_REMINDER_DAYS_BEFORE_DEF = 1;
    /**
     * Hour and minute time strings. The SQL uses them as quoted TEXT defaults, and the constructor
     * uses them as the in-memory start values.
     */
    private static final String APPOINTMENTS_REMINDER_TIME_DEF = "19:00";
    private static final int APPOINTMENTS_REMINDER_DAYS_BEFORE_MIN = 1;
    private static final int APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL_DEF = 1;
    private static final int APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE_DEF = 0;
    private static final int BIRTHDAY_REMINDER_SMS_DEF = 0;
    private static final String BIRTHDAY_REMINDER_SMS_TIME_DEF = "10:00";
    private static final int VISIT_THANKS_NOTIFICATION_ENABLE_DEF = 0;
    private static final int VISIT_THANKS_NOTIFICATION_MINUTES_AFTER_DEF = 0;

    /**
     * Sets every field to a default first, then load replaces the fields with the values NataDB
     * reads. companyName, userName and visitThanksNotificationText get no default here, and
     * neither does userPassword, so they stay null until load sets them.
     */
    private NataGeneralParams(Context context)
    {
        super(-1);

        this.language = NataLanguage.getDefault();
        this.currency = NataCurrency.getDefault();
        this.dateFormat = NataDateFormat.getDefault();
        this.firstDayOfWeek = CalendarFirstDayOfWeek.getDefault();
        this.calendarViewType = CalendarViewType.getDefault();
        // Flags are set from the same 0/1 constants used in SQL_CREATE_TABLE, so a fresh row and a
        // fresh object agree before anything is saved.
        this.showMenuShowcase = getValueAsBoolean(SHOW_MENU_SHOWCASE_DEF);
        this.calendarSyncEnable = false;
        this.calendarSyncAccountName = "";
        this.calendarSyncCalendarID = "";
        this.calendarSyncCalendarName = "";
        this.calendarSyncAdditionalIDs = "";
        this.calendarSyncAdditionalNames = "";

        this.smsCoinsEnable = false;
        this.smsCoinsAccount = "";
        this.appointmentsReminderEnable = false;
        this.appointmentsReminderDaysBefore = APPOINTMENTS_REMINDER_DAYS_BEFORE_DEF;
        this.appointmentsReminderTime = APPOINTMENTS_REMINDER_TIME_DEF;
        // null here makes getAppointmentsReminderLanguage return the main language.
        this.appointmentsReminderLanguage = null;
        this.appointmentsReminderConfirmArrival = getValueAsBoolean(APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL_DEF);
        this.appointmentsReminderSmsAutoEnable = false;
        this.appointmentsReminderSmsAutoSender = "";
        this.birthdayReminder = false;
        this.birthdayReminderTime = BIRTHDAY_REMINDER_SMS_TIME_DEF;
        this.birthdayGreetings = "";
        this.visitThanksNotificationEnable = false;
        this.visitThanksNotificationMinutesAfter = VISIT_THANKS_NOTIFICATION_MINUTES_AFTER_DEF;
        this.backupType = NataDBBackupType.NONE;
        // true matches ENCRYPT_BACKUP_FILE_DEF = 1, which is the column default.
        this.encryptBackupFile = true;
        this.hairColorSupport = false;
        this.enableBalance = getValueAsBoolean(ENABLE_BALANCE_DEF);
        this.autoDeleteAppointments = getValueAsBoolean(AUTO_DELETE_APPOINTMENTS_DEF);
        this.deleteAppointmentsDaysAfter = DELETE_APPOINTMENTS_DAYS_AFTER_DEF;
        this.notificationEnable = getValueAsBoolean(NOTIFICATION_ENABLE_DEF);
        this.notificationMinutesBefore = NOTIFICATION_MINUTES_BEFORE_DEF;
        this.notificationMinutesBeforeAllDay = NOTIFICATION_MINUTES_BEFORE_ALL_DAY_DEF;
        this.notificationDefaultChecked = getValueAsBoolean(NOTIFICATION_DEFAULT_DEF);
        this.dashboardDays = DASHBOARD_DAYS_DEF;
        this.showInfoOnCallDialog = getValueAsBoolean(SHOW_INFO_ON_CALL_DIALOG_DEF);

        // nataDB must be assigned before the load call below, which uses it to check the table,
        // create it and read it.
        this.nataDB = new NataDB(context);

        // Runs last, so stored values override the defaults assigned above.
        load();
    }

    /**
     * Makes sure GENERAL_PARAMS_TABLE exists before loadGeneralParams queries it. If the table
     * already exists, only the load step runs.
     */
    void load()
    {
        if (!nataDB.isTableExists(ItemEntry.TABLE_NAME))
        {
            // try-with-resources closes the writable database after the CREATE statement, since
            // SQLiteDatabase is Closeable.
            try (SQLiteDatabase database = nataDB.getWritableDatabase())
            {
                Log.i(TAG, "Load: Create Table: " + ItemEntry.TABLE_NAME);
                database.execSQL(ItemEntry.SQL_CREATE_TABLE);
            }
        }
        nataDB.loadGeneralParams(this);
    }

	/**
	 * Uses double-checked locking. The outer null test avoids taking the lock once the object
	 * exists. The inner test stops a second construction when two threads pass the outer test
	 * together. context matters only on the first call, and later calls ignore it.
	 */
	public static NataGeneralParams getInstance(Context context)
    {
        if (nataGeneralParamsInstance == null)
        {
            // Locks on the TAG constant. It is a compile-time string literal, so every caller
            // synchronises on the same object.
            synchronized (TAG)
            {
                if (nataGeneralParamsInstance == null)
                {
                    nataGeneralParamsInstance = new NataGeneralParams(context);
                }
            }
        }

        return nataGeneralParamsInstance;
    }

    /**
     * Language must be handled first, because the currency and first-day choices read
     * this.language. The currency and first-day steps run on every call and overwrite any current
     * values. Nothing is saved here.
     */
    void handleDefaults(Context context, Locale deviceLocale)
    {
        handleDefaultsLanguage(context, deviceLocale);
        handleDefaultsCurrency();
        handleDefaultsFirstDayOfWeek();
    }

    /**
     * Applies the device language only once per install, as the SharedPreferences flag tracks it.
     * The flag is set before the lookup result is checked. For example, if the device language has
     * no NataLanguage match, a warning is logged, the current language is kept, and later calls
     * skip the lookup instead of retrying.
     */
    private void handleDefaultsLanguage(Context context, Locale deviceLocale)
    {
        boolean isDefaultsLanguageUsed = isDefaultsLanguageUsed(context);
        Log.i(TAG, "isDefaultsLanguageUsed: " + isDefaultsLanguageUsed);
        if (!isDefaultsLanguageUsed)
        {
            NataLanguage       deviceNataLanguage;
            // Locale.getLanguage gives the language code, for example "en", and parseByLocalName
            // maps that code to a NataLanguage or to null.
            String              deviceLanguage = deviceLocale.getLanguage();
            Log.i(TAG, "deviceLanguage: " + deviceLanguage);
            deviceNataLanguage = NataLanguage.parseByLocalName(deviceLanguage);
            setDefaultsLanguageUsed(context);
            if (deviceNataLanguage == null)
            {
                Log.w(TAG, "Default Language " + deviceLanguage + " Not Found.");
            }
            else
            {
                Log.i(TAG, "deviceNataLanguage: " + deviceNataLanguage.getValue());
                this.language = deviceNataLanguage;
            }
        }
    }

    /**
     * Reads the flag from the private preferences file, and a missing key reads as false.
     */
    private boolean isDefaultsLanguageUsed(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getBoolean(PREFS_DEFAULTS_LANGUAGE_FLAG_KEY, false);
    }

    /**
     * apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
     * once, so a read that follows within the same process already sees true.
     */
    private void setDefaultsLanguageUsed(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_DEFAULTS_LANGUAGE_FLAG_KEY, true);
        editor.apply();
    }

    /**
     * HEBREW selects NIS, and every other language, including a language that failed to match,
     * selects USD.
     */
    private void handleDefaultsCurrency()
    {
        if (this.language == NataLanguage.HEBREW)
        {
            setCurrency(NataCurrency.NIS);
        }
        else
        {
            setCurrency(NataCurrency.USD);
        }
    }

    /**
     * HEBREW selects SUNDAY as the first day of the week, and every other language selects MONDAY.
     */
    private void handleDefaultsFirstDayOfWeek()
    {
        if (this.language == NataLanguage.HEBREW)
        {
            setFirstDayOfWeek(CalendarFirstDayOfWeek.SUNDAY);
        }
        else
        {
            setFirstDayOfWeek(CalendarFirstDayOfWeek.MONDAY);
        }
    }

    /**
     * This integer form of enableBalance is the kind of value kept in the ENABLE_BALANCE INTEGER
     * column, and it is converted by the inherited getValueAsInt helper.
     */
    public int getEnableBalanceInt()
    {
        return getValueAsInt(enableBalance);
    }

    /**
     * Converts through getValueAsBoolean, the same helper that turns the 0/1 defaults into the
     * constructor's booleans.
     */
    public void setEnableBalanceInt(int enableBalanceInt)
    {
        this.enableBalance = getValueAsBoolean(enableBalanceInt);
    }

    public int getAutoDeleteAppointmentsInt()
    {
        return getValueAsInt(autoDeleteAppointments);
    }

    public void setAutoDeleteAppointmentsInt(int autoDeleteAppointmentsInt)
    {
        this.autoDeleteAppointments = getValueAsBoolean(autoDeleteAppointmentsInt);
    }

    public int getNotificationEnableIntVal()
    {
        return getValueAsInt(notificationEnable);
    }

    public void setNotificationEnableIntVal(int val)
    {
        this.notificationEnable = getValueAsBoolean(val);
    }

    public int getNotificationDefaultCheckedIntVal()
    {
        return getValueAsInt(notificationDefaultChecked);
    }

    public void setNotificationDefaultCheckedIntVal(int val)
    {
        this.notificationDefaultChecked = getValueAsBoolean(val);
    }

    public int getShowMenuShowcaseInt()
    {
        return getValueAsInt(showMenuShowcase);
    }

    /**
     * With quickSave true, the whole settings row is written through save immediately. With false,
     * the change stays in memory until the next save.
     */
    public void setShowMenuShowcase(boolean showMenuShowcase, boolean quickSave)
    {
        this.showMenuShowcase = showMenuShowcase;
        if (quickSave)
        {
            save();
        }
    }

    public void setShowMenuShowcaseInt(int showMenuShowcaseInt)
    {
        this.showMenuShowcase = getValueAsBoolean(showMenuShowcaseInt);
    }

    /**
     * null and "" both mean no password, so a cleared password and one never loaded both give
     * false.
     */
    public boolean hasPassword()
    {
        return this.userPassword != null && this.userPassword.length() > 0;
    }

    /**
     * null or empty clears the password to "". Any other value is hashed by NataBCrypt with a
     * newly generated salt, so setting the same password twice stores two different strings and
     * the plain text is never kept. No save happens here.
     */
    public void setNewUserPassword(String newPassword)
    {
        if (newPassword == null || newPassword.length() == 0)
        {
            this.userPassword = "";
        }
        else
        {
            this.userPassword = NataBCrypt.hashpw(newPassword, NataBCrypt.gensalt());
        }
    }

    /**
     * Passes the candidate and the stored hash to NataBCrypt.checkpw. It reads only
     * this.userPassword, so whatever setUserPassword or load put there is what gets compared.
     */
    public boolean login(String password)
    {
        return NataBCrypt.checkpw(password, this.userPassword);
    }

    /**
     * Applies five settings, turns the menu showcase off, and then calls save once, so all six
     * changes reach the database in a single write.
     */
    public void setSettingsAndSave(String companyName,
                                   NataLanguage language,
                                   NataCurrency newCurrency,
                                   NataDateFormat nataDateFormat,
                                   CalendarFirstDayOfWeek calendarFirstDayOfWeek)
    {
        setCompanyName(companyName);
        setLanguage(language);
        setCurrency(newCurrency);
        setDateFormat(nataDateFormat);
        setFirstDayOfWeek(calendarFirstDayOfWeek);
        this.showMenuShowcase = false;
        save(); // One Save at the end.
    }

    /**
     * Writes every field of this object through NataDB. Setters without a quickSave flag rely on a
     * later call to this method.
     */
    public void save()
    {
        nataDB.saveGeneralParams(this);
    }

    /**
     * Logs at info level on every call, and this.language is expected to be non-null because
     * .name() is called on it.
     */
    public NataLanguage getLanguage()
    {
        Log.i(TAG, ">------->> getLanguage(): " + this.language.name());
        return this.language;
    }

    /**
     * Right-to-left is decided by language alone, and only HEBREW counts.
     */
    public boolean isRTL()
    {
        return this.language == NataLanguage.HEBREW;
    }

    /**
     * Static helper that goes through getInstance, so the first call may construct and load the
     * singleton. The symbol comes from the currency's own getSign with the given resources.
     */
    public static String getCurrencySign(Context context, Resources resources)
    {
        NataCurrency currency = NataGeneralParams.getInstance(context).getCurrency();

        return currency.getSign(resources);
    }

    /**
     * Calendar.getInstance uses the default time zone. The millisecond value becomes a Date and is
     * handed to the Date overload, so both overloads share the same pattern logic.
     */
    public static String formatDate(Context context, long newdate)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(newdate);

        return formatDate(context, c.getTime());
    }

    /**
     * Builds a new SimpleDateFormat each call, so it always uses the current date format setting
     * and never shares an instance between threads, since SimpleDateFormat is not thread-safe.
     */
    public static String formatDate(Context context, Date date)
    {
        String pattern = NataGeneralParams.getInstance(context).getDateFormat().getFormat();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

        return sdf.format(date);
    }

    /**
     * Returns a new formatter built from the current pattern, and a later setDateFormat does not
     * change formatters already handed out.
     */
    public static SimpleDateFormat getSimpleDateFormat(Context context)
    {
        String pattern = NataGeneralParams.getInstance(context).getDateFormat().getFormat();

        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    /**
     * With quickSave true, the view type is written through save immediately. With false, it waits
     * for the next save.
     */
    public void setCalendarViewType(CalendarViewType calendarViewType, boolean quickSave)
    {
        this.calendarViewType = calendarViewType;
        if (quickSave)
        {
            save();
        }
    }

    /**
     * Always returns PURPLE, whatever the THEME column holds.
     */
    public NataTheme getTheme()
    {
        return NataTheme.PURPLE;
    }

    /**
     * This integer form of calendarSyncEnable matches the CALENDAR_SYNC_ENABLE INTEGER column,
     * whose default is 0.
     */
    public int getCalendarSyncEnableInt()
    {
        return getValueAsInt(calendarSyncEnable);
    }

    public void setCalendarSyncEnableInt(int isCalendarSyncEnable)
    {
        this.calendarSyncEnable = getValueAsBoolean(isCalendarSyncEnable);
    }

    /**
     * Routes through setSmsCoinsEnable rather than writing the field directly.
     */
    public void setSmsCoinsEnableInt(int smsCoinsEnableInt)
    {
        setSmsCoinsEnable(getValueAsBoolean(smsCoinsEnableInt));
    }

    public int getSmsCoinsEnableInt()
    {
        return getValueAsInt(isSmsCoinsEnable());
    }

    /**
     * Static, and true only when the account string is neither null nor empty, as tested by
     * Guava's Strings.isNullOrEmpty. It may construct the singleton on first use.
     */
    public static boolean hasSmsCoinsAccount(Context context)
    {
        return !Strings.isNullOrEmpty(getInstance(context).getSmsCoinsAccount());
    }

    public void setAppointmentsReminderEnableInt(int appointmentsReminderEnableInt)
    {
        setAppointmentsReminderEnable(getValueAsBoolean(appointmentsReminderEnableInt));
    }

    public int getAppointmentsReminderEnableInt()
    {
        return getValueAsInt(isAppointmentsReminderEnable());
    }

    /**
     * Returns the reminder language's value, or null when none is chosen. Unlike
     * getAppointmentsReminderLanguage, it does not fall back to the main language, so a stored
     * null stays null.
     */
    public String getAppointmentsReminderLanguageStr()
    {
        return getAppointmentsReminderLanguageReal() == null ? null : getAppointmentsReminderLanguageReal().getValue();
    }

    /**
     * This integer form of the confirm-arrival flag matches the column whose default is 1.
     */
    public int getAppointmentsReminderConfirmArrivalInt()
    {
        return getValueAsInt(isAppointmentsReminderConfirmArrival());
    }

    public void setAppointmentsReminderConfirmArrivalInt(int appointmentsReminderConfirmArrivalInt)
    {
        this.appointmentsReminderConfirmArrival = getValueAsBoolean(appointmentsReminderConfirmArrivalInt);
    }

    public int getAppointmentsReminderSmsAutoEnableInt()
    {
        return getValueAsInt(isAppointmentsReminderSmsAutoEnable());
    }

    public void setAppointmentsReminderSmsAutoEnableInt(int appointmentsReminderSmsAutoEnableInt)
    {
        this.appointmentsReminderSmsAutoEnable = getValueAsBoolean(appointmentsReminderSmsAutoEnableInt);
    }

    /**
     * Drops the first character when the stored sender starts with either mark returned by
     * getRTLMark(true) or getRTLMark(false). The field itself keeps the mark. For example, a
     * stored value of mark plus "Salon" is returned as "Salon".
     */
    public String getAppointmentsReminderSmsAutoSender()
    {
        if(this.appointmentsReminderSmsAutoSender.startsWith(getRTLMark(true))
                || this.appointmentsReminderSmsAutoSender.startsWith(getRTLMark(false)))
        {
            return this.appointmentsReminderSmsAutoSender.substring(1);
        }
        else
        {
            return this.appointmentsReminderSmsAutoSender;
        }
    }

    public int getBirthdayReminderInt()
    {
        return getValueAsInt(isBirthdayReminder());
    }

    public void setBirthdayReminderInt(int birthdayReminderInt)
    {
        this.birthdayReminder = getValueAsBoolean(birthdayReminderInt);
    }

    /**
     * With quickSave true, the backup type is written through save immediately. With false, it
     * waits for the next save.
     */
    public void setBackupType(NataDBBackupType backupType, boolean quickSave)
    {
        this.backupType = backupType;
        if (quickSave)
        {
            save();
        }
    }

    /**
     * Despite the name, this returns 1/0 for use with the INTEGER column, while
     * isEncryptBackupFile returns the boolean.
     */
    public int getEncryptBackupFile()
    {
        return getValueAsInt(encryptBackupFile);
    }

    /**
     * The integer overload only updates memory, unlike the boolean overload below, which saves at
     * once.
     */
    public void setEncryptBackupFile(int encryptBackupFile)
    {
        this.encryptBackupFile = getValueAsBoolean(encryptBackupFile);
    }

    /**
     * Saves immediately after the change, so the whole row, including any other unsaved changes,
     * is written.
     */
    public void setEncryptBackupFile(boolean encryptBackupFile)
    {
        this.encryptBackupFile = encryptBackupFile;
        save();
    }

    /**
     * Like getEncryptBackupFile, this returns the integer form and not a boolean.
     */
    public int getHairColorSupport()
    {
        return getValueAsInt(hairColorSupport);
    }

    public void setHairColorSupport(int hairColorSupport)
    {
        this.hairColorSupport = getValueAsBoolean(hairColorSupport);
    }

    public int getShowInfoOnCallDialogIntVal()
    {
        return getValueAsInt(showInfoOnCallDialog);
    }

    public void setShowInfoOnCallDialogIntVal(int val)
    {
        this.showInfoOnCallDialog = getValueAsBoolean(val);
    }

    public int getAppointmentsReminderDaysBefore() {
        return appointmentsReminderDaysBefore;
    }

    /**
     * Returns the dedicated reminder language when one is set and otherwise the main language, so
     * a later setLanguage also changes reminders that have no language of their own.
     */
    public NataLanguage getAppointmentsReminderLanguage() {
        return this.appointmentsReminderLanguage == null ? this.language : this.appointmentsReminderLanguage;
    }

    /**
     * Raw field that may be null. getAppointmentsReminderLanguageStr and code that must store the
     * choice as it is use this one.
     */
    public NataLanguage getAppointmentsReminderLanguageReal() {
        return appointmentsReminderLanguage;
    }

    public String getAppointmentsReminderTime() {
        return appointmentsReminderTime;
    }

    public NataDBBackupType getBackupType() {
        return backupType;
    }

    public String getBirthdayGreetings() {
        return birthdayGreetings;
    }

    public String getBirthdayReminderTime() {
        return birthdayReminderTime;
    }

    public String getCalendarSyncAccountName() {
        return calendarSyncAccountName;
    }

    public String getCalendarSyncAdditionalIDs() {
        return calendarSyncAdditionalIDs;
    }

    public String getCalendarSyncAdditionalNames() {
        return calendarSyncAdditionalNames;
    }

    public String getCalendarSyncCalendarID() {
        return calendarSyncCalendarID;
    }

    public String getCalendarSyncCalendarName() {
        return calendarSyncCalendarName;
    }

    /**
     * Always the same fixed value, because the field is final and never loaded.
     */
    public long getCalendarSyncInterval() {
        return calendarSyncInterval;
    }

    public CalendarViewType getCalendarViewType() {
        return calendarViewType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public NataCurrency getCurrency() {
        return currency;
    }

    public int getDashboardDays() {
        return dashboardDays;
    }

    public NataDateFormat getDateFormat() {
        return dateFormat;
    }

    public int getDeleteAppointmentsDaysAfter() {
        return deleteAppointmentsDaysAfter;
    }

    public CalendarFirstDayOfWeek getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public int getNotificationMinutesBefore() {
        return notificationMinutesBefore;
    }

    public int getNotificationMinutesBeforeAllDay() {
        return notificationMinutesBeforeAllDay;
    }

    public String getSmsCoinsAccount() {
        return smsCoinsAccount;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the stored hash, "" after a clear, or null before load sets the field.
     */
    public String getUserPassword() {
        return userPassword;
    }

    /**
     * Converts directly to 1 or 0 without going through getValueAsInt.
     */
    public int getVisitThanksNotificationEnableInt() {
        return isVisitThanksNotificationEnable() ? 1 : 0;
    }

    public int getVisitThanksNotificationMinutesAfter() {
        return visitThanksNotificationMinutesAfter;
    }

    public String getVisitThanksNotificationText() {
        return visitThanksNotificationText;
    }

    public boolean isAppointmentsReminderConfirmArrival() {
        return appointmentsReminderConfirmArrival;
    }

    public boolean isAppointmentsReminderEnable() {
        return appointmentsReminderEnable;
    }

    public boolean isAppointmentsReminderSmsAutoEnable() {
        return appointmentsReminderSmsAutoEnable;
    }

    public boolean isAutoDeleteAppointments() {
        return autoDeleteAppointments;
    }

    public boolean isBirthdayReminder() {
        return birthdayReminder;
    }

    public boolean isCalendarSyncEnable() {
        return calendarSyncEnable;
    }

    public boolean isEnableBalance() {
        return enableBalance;
    }

    public boolean isEncryptBackupFile() {
        return encryptBackupFile;
    }

    public boolean isHairColorSupport() {
        return hairColorSupport;
    }

    public boolean isNotificationDefaultChecked() {
        return notificationDefaultChecked;
    }

    public boolean isNotificationEnable() {
        return notificationEnable;
    }

    public boolean isShowInfoOnCallDialog() {
        return showInfoOnCallDialog;
    }

    public boolean isShowMenuShowcase() {
        return showMenuShowcase;
    }

    public boolean isSmsCoinsEnable() {
        return smsCoinsEnable;
    }

    public boolean isVisitThanksNotificationEnable() {
        return visitThanksNotificationEnable;
    }

    public void setAppointmentsReminderConfirmArrival(boolean appointmentsReminderConfirmArrival) {
        this.appointmentsReminderConfirmArrival = appointmentsReminderConfirmArrival;
    }

    /**
     * The value is stored exactly as given.
     */
    public void setAppointmentsReminderDaysBefore(int appointmentsReminderDaysBefore) {
        this.appointmentsReminderDaysBefore = appointmentsReminderDaysBefore;
    }

    public void setAppointmentsReminderEnable(boolean appointmentsReminderEnable) {
        this.appointmentsReminderEnable = appointmentsReminderEnable;
    }

    /**
     * Passing null brings back the fallback to the main language.
     */
    public void setAppointmentsReminderLanguage(NataLanguage appointmentsReminderLanguage) {
        this.appointmentsReminderLanguage = appointmentsReminderLanguage;
    }

    public void setAppointmentsReminderSmsAutoEnable(boolean appointmentsReminderSmsAutoEnable) {
        this.appointmentsReminderSmsAutoEnable = appointmentsReminderSmsAutoEnable;
    }

    /**
     * The value is stored as given, including any leading mark, which only the getter removes.
     */
    public void setAppointmentsReminderSmsAutoSender(String appointmentsReminderSmsAutoSender) {
        this.appointmentsReminderSmsAutoSender = appointmentsReminderSmsAutoSender;
    }

    public void setAppointmentsReminderTime(String appointmentsReminderTime) {
        this.appointmentsReminderTime = appointmentsReminderTime;
    }

    public void setAutoDeleteAppointments(boolean autoDeleteAppointments) {
        this.autoDeleteAppointments = autoDeleteAppointments;
    }

    public void setBirthdayGreetings(String birthdayGreetings) {
        this.birthdayGreetings = birthdayGreetings;
    }

    public void setBirthdayReminder(boolean birthdayReminder) {
        this.birthdayReminder = birthdayReminder;
    }

    public void setBirthdayReminderTime(String birthdayReminderTime) {
        this.birthdayReminderTime = birthdayReminderTime;
    }

    public void setCalendarSyncAccountName(String calendarSyncAccountName) {
        this.calendarSyncAccountName = calendarSyncAccountName;
    }

    public void setCalendarSyncAdditionalIDs(String calendarSyncAdditionalIDs) {
        this.calendarSyncAdditionalIDs = calendarSyncAdditionalIDs;
    }

    public void setCalendarSyncAdditionalNames(String calendarSyncAdditionalNames) {
        this.calendarSyncAdditionalNames = calendarSyncAdditionalNames;
    }

    public void setCalendarSyncCalendarID(String calendarSyncCalendarID) {
        this.calendarSyncCalendarID = calendarSyncCalendarID;
    }

    public void setCalendarSyncCalendarName(String calendarSyncCalendarName) {
        this.calendarSyncCalendarName = calendarSyncCalendarName;
    }

    public void setCalendarSyncEnable(boolean calendarSyncEnable) {
        this.calendarSyncEnable = calendarSyncEnable;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Like the other plain setters, this changes memory only, so save must follow for the change
     * to persist.
     */
    public void setCurrency(NataCurrency currency) {
        this.currency = currency;
    }

    public void setDashboardDays(int dashboardDays) {
        this.dashboardDays = dashboardDays;
    }

    public void setDateFormat(NataDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setDeleteAppointmentsDaysAfter(int deleteAppointmentsDaysAfter) {
        this.deleteAppointmentsDaysAfter = deleteAppointmentsDaysAfter;
    }

    public void setEnableBalance(boolean enableBalance) {
        this.enableBalance = enableBalance;
    }

    public void setFirstDayOfWeek(CalendarFirstDayOfWeek firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public void setHairColorSupport(boolean hairColorSupport) {
        this.hairColorSupport = hairColorSupport;
    }

    /**
     * Also changes isRTL and, when no reminder language is set, the language that
     * getAppointmentsReminderLanguage returns.
     */
    public void setLanguage(NataLanguage language) {
        this.language = language;
    }

    public void setNotificationDefaultChecked(boolean notificationDefaultChecked) {
        this.notificationDefaultChecked = notificationDefaultChecked;
    }

    public void setNotificationEnable(boolean notificationEnable) {
        this.notificationEnable = notificationEnable;
    }

    public void setNotificationMinutesBefore(int notificationMinutesBefore) {
        this.notificationMinutesBefore = notificationMinutesBefore;
    }

    public void setNotificationMinutesBeforeAllDay(int notificationMinutesBeforeAllDay) {
        this.notificationMinutesBeforeAllDay = notificationMinutesBeforeAllDay;
    }

    public void setShowInfoOnCallDialog(boolean showInfoOnCallDialog) {
        this.showInfoOnCallDialog = showInfoOnCallDialog;
    }

    public void setSmsCoinsAccount(String smsCoinsAccount) {
        this.smsCoinsAccount = smsCoinsAccount;
    }

    public void setSmsCoinsEnable(boolean smsCoinsEnable) {
        this.smsCoinsEnable = smsCoinsEnable;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Stores the value without hashing, unlike setNewUserPassword. hasPassword and login read the
     * result directly.
     */
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setVisitThanksNotificationEnable(boolean visitThanksNotificationEnable) {
        this.visitThanksNotificationEnable = visitThanksNotificationEnable;
    }

    /**
     * Only exactly 1 enables the flag. Any other value, such as 0, 2 or -1, disables it.
     */
    public void setVisitThanksNotificationEnableInt(int visitThanksNotificationEnable)
    {
        this.visitThanksNotificationEnable = visitThanksNotificationEnable == 1;
    }

    public void setVisitThanksNotificationMinutesAfter(int visitThanksNotificationMinutesAfter) {
        this.visitThanksNotificationMinutesAfter = visitThanksNotificationMinutesAfter;
    }

    public void setVisitThanksNotificationText(String visitThanksNotificationText) {
        this.visitThanksNotificationText = visitThanksNotificationText;
    }

    /**
     * Schema description for GENERAL_PARAMS_TABLE. It holds the column names, the column list
     * returned by getColumnsArray, the creation SQL, and onUpgrade, which adds columns according
     * to the old database version.
     */
    public static class ItemEntry implements INataItemEntry
    {
        public static final String TABLE_NAME = "GENERAL_PARAMS_TABLE";
        public static final String COLUMN_NAME_SHOW_MENU_SHOWCASE = "SHOW_MENU_SHOWCASE";
        public static final String COLUMN_NAME_LANGUAGE = "LANGUAGE";
        public static final String COLUMN_NAME_DATE_FORMAT = "DATE_FORMAT";
        public static final String COLUMN_NAME_FIRST_DAY_OF_WEEK = "FIRST_DAY_OF_WEEK";
        public static final String COLUMN_NAME_CURRENCY = "CURRENCY";
        public static final String COLUMN_NAME_CALENDAR_TYPE = "CALENDAR_TYPE";
        public static final String COLUMN_NAME_THEME = "THEME";
        public static final String COLUMN_NAME_CALENDAR_SYNC_ENABLE = "CALENDAR_SYNC_ENABLE";
        public static final String COLUMN_NAME_CALENDAR_SYNC_ACCOUNT_NAME = "CALENDAR_SYNC_ACCOUNT_NAME";
        public static final String COLUMN_NAME_CALENDAR_SYNC_CALENDAR_ID = "CALENDAR_SYNC_CALENDAR_ID";
        public static final String COLUMN_NAME_CALENDAR_SYNC_CALENDAR_NAME = "CALENDAR_SYNC_CALENDAR_NAME";
        public static final String COLUMN_NAME_CALENDAR_SYNC_ADDITIONAL_IDS = "CALENDAR_SYNC_ADDITIONAL_CALENDARS_IDS";
        public static final String COLUMN_NAME_CALENDAR_SYNC_ADDITIONAL_NAMES = "CALENDAR_SYNC_ADDITIONAL_CALENDARS_NAMES";
        public static final String COLUMN_NAME_SMS_COINS_ENABLE = "SMS_COINS_ENABLE";
        public static final String COLUMN_NAME_GOOGLE_PLAY_ACCOUNT = "GOOGLE_PLAY_ACCOUNT";
        /**
         * The stored column name differs from the constant's name, and so do the encrypt-backup
         * and additional-calendar names. Existing databases use these exact strings, so changing
         * them would point queries at columns that do not exist.
         */
        public static final String COLUMN_NAME_APPOINTMENTS_REMINDER_ENABLE = "AUTO_APPOINTMENTS_REMINDER_SMS";
        public static final String COLUMN_NAME_APPOINTMENTS_REMINDER_DAYS_BEFORE = "APPOINTMENTS_REMINDER_DAYS_BEFORE";
        public static final String COLUMN_NAME_APPOINTMENTS_REMINDER_TIME = "APPOINTMENTS_REMINDER_TIME";
        public static final String COLUMN_NAME_APPOINTMENTS_REMINDER_LANGUAGE = "APPOINTMENTS_REMINDER_LANGUAGE";
        public static final String COLUMN_NAME_APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL = "APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL";
        public static final String COLUMN_NAME_APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE = "APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE";
        public static final String COLUMN_NAME_APPOINTMENTS_REMINDER_SMS_AUTO_SENDER = "APPOINTMENTS_REMINDER_SMS_AUTO_SENDER";
        public static final String COLUMN_NAME_BIRTHDAY_REMINDER = "BIRTHDAY_REMINDER";
        public static final String COLUMN_NAME_BIRTHDAY_REMINDER_TIME = "BIRTHDAY_REMINDER_TIME";
        public static final String COLUMN_NAME_VISIT_THANKS_NOTIFICATION_ENABLE = "VISIT_THANKS_NOTIFICATION_ENABLE";
        public static final String COLUMN_NAME_VISIT_THANKS_NOTIFICATION_TEXT = "VISIT_THANKS_NOTIFICATION_TEXT";
        public static final String COLUMN_NAME_VISIT_THANKS_NOTIFICATION_MINUTES_AFTER = "VISIT_THANKS_NOTIFICATION_MINUTES_AFTER";
        public static final String COLUMN_NAME_BIRTHDAY_GREETINGS = "BIRTHDAY_GREETINGS";
        public static final String COLUMN_NAME_COMPANY_NAME = "COMPANY_NAME";
        public static final String COLUMN_NAME_USER_NAME = "USER_NAME";
        public static final String COLUMN_NAME_USER_PASSWORD = "USER_PASSWORD";
        public static final String COLUMN_NAME_BACKUP_TYPE = "BACKUP_TYPE";
        public static final String COLUMN_NAME_ENCRYPT_BACKUP_FILE = "BACKUP_ENCRYPT_FILE";
        public static final String COLUMN_NAME_HAIR_COLOR_SUPPORT = "HAIR_COLOR_SUPPORT";
        public static final String COLUMN_NAME_ENABLE_BALANCE = "ENABLE_BALANCE";
        public static final String COLUMN_NAME_AUTO_DELETE_APPOINTMENTS = "AUTO_DELETE_APPOINTMENTS";
        public static final String COLUMN_NAME_DELETE_APPOINTMENTS_DAYS_AFTER = "DELETE_APPOINTMENTS_DAYS_AFTER";
        public static final String COLUMN_NAME_NOTIFICATION_ENABLE = "NOTIFICATION_ENABLE";
        public static final String COLUMN_NAME_NOTIFICATION_MINUTES_BEFORE = "NOTIFICATION_MINUTES_BEFORE";
        public static final String COLUMN_NAME_NOTIFICATION_MINUTES_BEFORE_ALL_DAY = "NOTIFICATION_MINUTES_BEFORE_ALL_DAY";
        public static final String COLUMN_NAME_NOTIFICATION_DEFAULT = "NOTIFICATION_DEFAULT";
        public static final String COLUMN_NAME_DASHBOARD_DAYS = "DASHBOARD_DAYS";
        public static final String COLUMN_NAME_SHOW_INFO_ON_CALL_DIALOG = "SHOW_INFO_ON_CALL_DIALOG";

        /**
         * Starts with "_id", followed by every named column, in an order that differs from
         * SQL_CREATE_TABLE. It includes THEME, even though getTheme ignores that value.
         */
        static final String[] COLUMNS = {
                "_id",
                COLUMN_NAME_SHOW_MENU_SHOWCASE,
                COLUMN_NAME_CURRENCY,
                COLUMN_NAME_CALENDAR_TYPE,
                COLUMN_NAME_ENCRYPT_BACKUP_FILE,
                COLUMN_NAME_BACKUP_TYPE,
                COLUMN_NAME_COMPANY_NAME,
                COLUMN_NAME_USER_NAME,
                COLUMN_NAME_USER_PASSWORD,
                COLUMN_NAME_LANGUAGE,
                COLUMN_NAME_DATE_FORMAT,
                COLUMN_NAME_FIRST_DAY_OF_WEEK,
                COLUMN_NAME_THEME,
                COLUMN_NAME_CALENDAR_SYNC_ENABLE,
                COLUMN_NAME_CALENDAR_SYNC_ACCOUNT_NAME,
                COLUMN_NAME_CALENDAR_SYNC_CALENDAR_ID,
                COLUMN_NAME_CALENDAR_SYNC_CALENDAR_NAME,
                COLUMN_NAME_CALENDAR_SYNC_ADDITIONAL_IDS,
                COLUMN_NAME_CALENDAR_SYNC_ADDITIONAL_NAMES,
                COLUMN_NAME_SMS_COINS_ENABLE,
                COLUMN_NAME_GOOGLE_PLAY_ACCOUNT,
                COLUMN_NAME_APPOINTMENTS_REMINDER_ENABLE,
                COLUMN_NAME_APPOINTMENTS_REMINDER_DAYS_BEFORE,
                COLUMN_NAME_APPOINTMENTS_REMINDER_TIME,
                COLUMN_NAME_APPOINTMENTS_REMINDER_LANGUAGE,
                COLUMN_NAME_APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL,
                COLUMN_NAME_APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE,
                COLUMN_NAME_APPOINTMENTS_REMINDER_SMS_AUTO_SENDER,
                COLUMN_NAME_BIRTHDAY_REMINDER,
                COLUMN_NAME_BIRTHDAY_REMINDER_TIME,
                COLUMN_NAME_VISIT_THANKS_NOTIFICATION_ENABLE,
                COLUMN_NAME_VISIT_THANKS_NOTIFICATION_TEXT,
                COLUMN_NAME_VISIT_THANKS_NOTIFICATION_MINUTES_AFTER,
                COLUMN_NAME_BIRTHDAY_GREETINGS,
                COLUMN_NAME_HAIR_COLOR_SUPPORT,
                COLUMN_NAME_ENABLE_BALANCE,
                COLUMN_NAME_AUTO_DELETE_APPOINTMENTS,
                COLUMN_NAME_DELETE_APPOINTMENTS_DAYS_AFTER,
                COLUMN_NAME_NOTIFICATION_ENABLE,
                COLUMN_NAME_NOTIFICATION_MINUTES_BEFORE,
                COLUMN_NAME_NOTIFICATION_MINUTES_BEFORE_ALL_DAY,
                COLUMN_NAME_NOTIFICATION_DEFAULT,
                COLUMN_NAME_DASHBOARD_DAYS,
                COLUMN_NAME_SHOW_INFO_ON_CALL_DIALOG
        };

        /**
         * The IF NOT EXISTS clause makes this a no-op against an existing table. CURRENCY and
         * CALENDAR_TYPE have no default, so a new row holds NULL there until save writes them.
         * Every column added in onUpgrade also appears here, so new installs and upgraded ones end
         * up with the same columns.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        "_id INTEGER PRIMARY KEY, " +
                        COLUMN_NAME_COMPANY_NAME + " TEXT, " +
                        COLUMN_NAME_SHOW_MENU_SHOWCASE + " INTEGER, " +
                        COLUMN_NAME_USER_NAME + " TEXT, " +
                        COLUMN_NAME_USER_PASSWORD + " TEXT, " +
                        COLUMN_NAME_LANGUAGE + " TEXT DEFAULT " + NataLanguage.getDefault().getValue() + ", " +
                        COLUMN_NAME_DATE_FORMAT + " TEXT DEFAULT " + NataDateFormat.getDefault().getDbValue() + ", " +
                        COLUMN_NAME_FIRST_DAY_OF_WEEK + " TEXT DEFAULT " + CalendarFirstDayOfWeek.getDefault().getDbValue() + ", " +
                        COLUMN_NAME_CURRENCY + " INTEGER, " +
                        COLUMN_NAME_CALENDAR_TYPE + " INTEGER, " +
                        COLUMN_NAME_THEME + " INTEGER DEFAULT " + NataTheme.getDefault().getValue() + ", " +
                        COLUMN_NAME_CALENDAR_SYNC_ENABLE + " INTEGER DEFAULT " + CALENDAR_SYNC_ENABLE_DEF + ", " +
                        COLUMN_NAME_CALENDAR_SYNC_ACCOUNT_NAME + " TEXT, " +
                        COLUMN_NAME_CALENDAR_SYNC_CALENDAR_ID + " TEXT, " +
                        COLUMN_NAME_CALENDAR_SYNC_CALENDAR_NAME + " TEXT, " +
                        COLUMN_NAME_CALENDAR_SYNC_ADDITIONAL_IDS + " TEXT, " +
                        COLUMN_NAME_CALENDAR_SYNC_ADDITIONAL_NAMES + " TEXT, " +
                        COLUMN_NAME_SMS_COINS_ENABLE + " INTEGER DEFAULT " + 0 + ", " +
                        COLUMN_NAME_GOOGLE_PLAY_ACCOUNT + " TEXT, " +
                        COLUMN_NAME_APPOINTMENTS_REMINDER_ENABLE + " INTEGER DEFAULT " + AUTO_APPOINTMENTS_REMINDER_SMS_DEF + ", " +
                        COLUMN_NAME_APPOINTMENTS_REMINDER_DAYS_BEFORE + " INTEGER DEFAULT " + APPOINTMENTS_REMINDER_DAYS_BEFORE_DEF + ", " +
                        COLUMN_NAME_APPOINTMENTS_REMINDER_TIME + " TEXT    DEFAULT '" + APPOINTMENTS_REMINDER_TIME_DEF + "', " +
                        COLUMN_NAME_APPOINTMENTS_REMINDER_LANGUAGE + " TEXT, " + //*** VAL CAN BE NULL
                        COLUMN_NAME_APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL + " INTEGER DEFAULT " + APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL_DEF + ", " +
                        COLUMN_NAME_APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE + " INTEGER DEFAULT " + APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE_DEF + ", " +
                        COLUMN_NAME_APPOINTMENTS_REMINDER_SMS_AUTO_SENDER + " TEXT, " +
                        COLUMN_NAME_BIRTHDAY_REMINDER + " INTEGER DEFAULT " + BIRTHDAY_REMINDER_SMS_DEF + ", " +
                        COLUMN_NAME_BIRTHDAY_REMINDER_TIME + " TEXT    DEFAULT '" + BIRTHDAY_REMINDER_SMS_TIME_DEF + "', " +
                        COLUMN_NAME_VISIT_THANKS_NOTIFICATION_ENABLE + " INTEGER DEFAULT " + VISIT_THANKS_NOTIFICATION_ENABLE_DEF + ", " +
                        COLUMN_NAME_VISIT_THANKS_NOTIFICATION_TEXT + " TEXT, " + //*** VAL CAN BE NULL
                        COLUMN_NAME_VISIT_THANKS_NOTIFICATION_MINUTES_AFTER + " INTEGER DEFAULT " + VISIT_THANKS_NOTIFICATION_MINUTES_AFTER_DEF + ", " +
                        COLUMN_NAME_BIRTHDAY_GREETINGS + " TEXT, " + //*** VAL CAN BE NULL
                        COLUMN_NAME_NOTIFICATION_ENABLE + " INTEGER DEFAULT " + NOTIFICATION_ENABLE_DEF + ", " +
                        COLUMN_NAME_NOTIFICATION_MINUTES_BEFORE + " INTEGER DEFAULT " + NOTIFICATION_MINUTES_BEFORE_DEF + ", " +
                        COLUMN_NAME_NOTIFICATION_MINUTES_BEFORE_ALL_DAY + " INTEGER DEFAULT " + NOTIFICATION_MINUTES_BEFORE_ALL_DAY_DEF + ", " +
                        COLUMN_NAME_NOTIFICATION_DEFAULT + " INTEGER DEFAULT " + NOTIFICATION_DEFAULT_DEF + ", " +
                        COLUMN_NAME_ENCRYPT_BACKUP_FILE + " INTEGER DEFAULT " + ENCRYPT_BACKUP_FILE_DEF + ", " +
                        COLUMN_NAME_BACKUP_TYPE + " INTEGER DEFAULT " + NataDBBackupType.NONE.getValue() + ", " +
                        COLUMN_NAME_HAIR_COLOR_SUPPORT + " INTEGER DEFAULT " + HAIR_COLOR_SUPPORT_DEF + ", " +
                        COLUMN_NAME_ENABLE_BALANCE + " INTEGER DEFAULT " + ENABLE_BALANCE_DEF + ", " +
                        COLUMN_NAME_AUTO_DELETE_APPOINTMENTS + " INTEGER DEFAULT " + AUTO_DELETE_APPOINTMENTS_DEF + ", " +
                        COLUMN_NAME_DELETE_APPOINTMENTS_DAYS_AFTER + " INTEGER DEFAULT " + DELETE_APPOINTMENTS_DAYS_AFTER_DEF + ", " +
                        COLUMN_NAME_DASHBOARD_DAYS + " INTEGER DEFAULT " + DASHBOARD_DAYS_DEF + ", " +
                        COLUMN_NAME_SHOW_INFO_ON_CALL_DIALOG + " INTEGER DEFAULT " + SHOW_INFO_ON_CALL_DIALOG_DEF +
                        ")";

        /**
         * For a fresh database, the table is created in one step with every current column.
         */
        @Override
        public void onCreate(SQLiteDatabase database)
        {
            Log.i(TAG, "onCreate: " + SQL_CREATE_TABLE);
            database.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * Applies every block whose threshold is above oldVersion, so the blocks add up. For
         * example, oldVersion 50 runs the <51, <52, <55, <57, <65, <66, <67, <68 and <73 blocks in
         * that order. From 73 to 78, no block matches and nothing changes. Each added column uses
         * the same DEFAULT as SQL_CREATE_TABLE.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            Log.d(TAG, "onUpgrade: oldVersion: " + oldVersion + ", " + newVersion);
            // Below 79 the existing table is extended column by column, and from 79 up the else
            // branch only makes sure the table exists.
            if (oldVersion < 79) // Update Table
            {
                // The column and default here match BACKUP_TYPE in SQL_CREATE_TABLE, so upgraded
                // rows read NONE just like new ones.
                if (oldVersion < 10)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_NAME_BACKUP_TYPE + " INTEGER DEFAULT " + NataDBBackupType.NONE.getValue());
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_BACKUP_TYPE + " Column.");
                }

                // These three TEXT columns have no default, so on upgraded rows they read NULL
                // until save writes them.
                if (oldVersion < 14)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_NAME_COMPANY_NAME + " TEXT");
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_NAME_USER_NAME + " TEXT");
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_NAME_USER_PASSWORD + " TEXT");
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_COMPANY_NAME +
                            ", " + COLUMN_NAME_USER_NAME +
                            ", " + COLUMN_NAME_USER_PASSWORD + " Columns.");
                }

                // Adds the language column with the default language's value, which is the same
                // default SQL_CREATE_TABLE uses.
                if (oldVersion < 16)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_NAME_LANGUAGE + " TEXT DEFAULT " + NataLanguage.getDefault().getValue());
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_LANGUAGE + " Column.");
                }

                // From here on, most additions go through NataDB.alterTableAddColumn, which is
                // given the table, the column name and the type-with-default clause.
                if (oldVersion < 20) {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_APPOINTMENTS_REMINDER_ENABLE,
                            "INTEGER DEFAULT " + AUTO_APPOINTMENTS_REMINDER_SMS_DEF);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_APPOINTMENTS_REMINDER_DAYS_BEFORE,
                            "INTEGER DEFAULT " + APPOINTMENTS_REMINDER_DAYS_BEFORE_DEF);

                    // The time default is wrapped in quotes because it is a TEXT literal such as
                    // '19:00'.
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_APPOINTMENTS_REMINDER_TIME,
                            "TEXT DEFAULT '" + APPOINTMENTS_REMINDER_TIME_DEF + "'");
                }

                // Adds THEME with the default theme's value, although getTheme does not read it.
                if (oldVersion < 24)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_THEME, "INTEGER DEFAULT " + NataTheme.getDefault().getValue());
                }

                if (oldVersion < 25)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ENCRYPT_BACKUP_FILE + " INTEGER DEFAULT " + ENCRYPT_BACKUP_FILE_DEF);
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_ENCRYPT_BACKUP_FILE + " Column.");
                }

                // Adds two columns in one block, both with TEXT defaults taken from their enum
                // defaults.
                if (oldVersion < 26)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DATE_FORMAT + " TEXT DEFAULT " + NataDateFormat.getDefault().getDbValue());
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_FIRST_DAY_OF_WEEK + " TEXT DEFAULT " + CalendarFirstDayOfWeek.getDefault().getDbValue());
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_DATE_FORMAT + " Column.");
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_FIRST_DAY_OF_WEEK + " Column.");
                }

                if (oldVersion < 31)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_HAIR_COLOR_SUPPORT + " INTEGER DEFAULT " + HAIR_COLOR_SUPPORT_DEF);
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_HAIR_COLOR_SUPPORT + " Column.");
                }

                // Existing installs get SHOW_MENU_SHOWCASE = 1, the same default the constructor
                // uses.
                if (oldVersion < 38)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SHOW_MENU_SHOWCASE + " INTEGER DEFAULT " + SHOW_MENU_SHOWCASE_DEF);
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_SHOW_MENU_SHOWCASE + " Column.");
                }

                // Adds three columns in one block, each with the constant default that
                // SQL_CREATE_TABLE also uses.
                if (oldVersion < 40)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ENABLE_BALANCE + " INTEGER DEFAULT " + ENABLE_BALANCE_DEF);
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_AUTO_DELETE_APPOINTMENTS + " INTEGER DEFAULT " + AUTO_DELETE_APPOINTMENTS_DEF);
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DELETE_APPOINTMENTS_DAYS_AFTER + " INTEGER DEFAULT " + DELETE_APPOINTMENTS_DAYS_AFTER_DEF);

                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_ENABLE_BALANCE + " Column.");
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_AUTO_DELETE_APPOINTMENTS + " Column.");
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_DELETE_APPOINTMENTS_DAYS_AFTER + " Column.");
                }

                // BIRTHDAY_GREETINGS has no default, so it reads NULL on upgraded rows.
                if (oldVersion < 42)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_BIRTHDAY_REMINDER,
                            "INTEGER DEFAULT " + BIRTHDAY_REMINDER_SMS_DEF);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_BIRTHDAY_REMINDER_TIME,
                            "TEXT DEFAULT '" + BIRTHDAY_REMINDER_SMS_TIME_DEF + "'");

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_BIRTHDAY_GREETINGS,
                            "TEXT");
                }

                // CALENDAR_SYNC_CALENDAR_ID is not added here. It comes in the next block, so a
                // database at exactly 43 gets only that column.
                if (oldVersion < 43)
                {
                    // The type clauses in this and later blocks start with a space, and
                    // NataDB.alterTableAddColumn receives them as given.
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_CALENDAR_SYNC_ENABLE,
                            " INTEGER DEFAULT " + CALENDAR_SYNC_ENABLE_DEF);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_CALENDAR_SYNC_ACCOUNT_NAME,
                            " TEXT");

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_CALENDAR_SYNC_CALENDAR_NAME,
                            " TEXT");
                }

                if (oldVersion < 44)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_CALENDAR_SYNC_CALENDAR_ID,
                            " TEXT");
                }

                if (oldVersion < 51)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_CALENDAR_SYNC_ADDITIONAL_IDS,
                            " TEXT");

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_CALENDAR_SYNC_ADDITIONAL_NAMES,
                            " TEXT");
                }

                // Adds the reminder-language column with no default, leaving NULL, which means the
                // reminder follows the main language.
                if (oldVersion < 52)
                {
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                            COLUMN_NAME_APPOINTMENTS_REMINDER_LANGUAGE + " TEXT");
                }

                // Adds the four notification columns, whose defaults include the all-day value
                // from NotificationTimeAllDayEnum.
                if (oldVersion < 55)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_NOTIFICATION_ENABLE,
                            " INTEGER DEFAULT " + NOTIFICATION_ENABLE_DEF);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_NOTIFICATION_MINUTES_BEFORE,
                            " INTEGER DEFAULT " + NOTIFICATION_MINUTES_BEFORE_DEF);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_NOTIFICATION_MINUTES_BEFORE_ALL_DAY,
                            " INTEGER DEFAULT " + NOTIFICATION_MINUTES_BEFORE_ALL_DAY_DEF);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_NOTIFICATION_DEFAULT,
                            " INTEGER DEFAULT " + NOTIFICATION_DEFAULT_DEF);
                }

                if (oldVersion < 57)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL,
                            " INTEGER DEFAULT " + APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL_DEF);
                }

                if (oldVersion < 65)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_DASHBOARD_DAYS,
                            " INTEGER DEFAULT " + DASHBOARD_DAYS_DEF);
                }

                if (oldVersion < 66)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_SHOW_INFO_ON_CALL_DIALOG,
                            " INTEGER DEFAULT " + SHOW_INFO_ON_CALL_DIALOG_DEF);
                }

                if (oldVersion < 67)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_VISIT_THANKS_NOTIFICATION_ENABLE,
                            "INTEGER DEFAULT " + VISIT_THANKS_NOTIFICATION_ENABLE_DEF);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_VISIT_THANKS_NOTIFICATION_TEXT,
                            "TEXT");

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_VISIT_THANKS_NOTIFICATION_MINUTES_AFTER,
                            "INTEGER DEFAULT " + VISIT_THANKS_NOTIFICATION_MINUTES_AFTER_DEF);
                }

                if (oldVersion < 68)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE,
                            "INTEGER DEFAULT " + APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE_DEF);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_APPOINTMENTS_REMINDER_SMS_AUTO_SENDER,
                            "TEXT");
                }

                // Adds the last columns reached by the incremental path. Databases at version 73
                // or above skip every block.
                if (oldVersion < 73)
                {
                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_SMS_COINS_ENABLE,
                            "INTEGER DEFAULT " + 0);

                    NataDB.alterTableAddColumn(database, TABLE_NAME,
                            COLUMN_NAME_GOOGLE_PLAY_ACCOUNT,
                            "TEXT");
                }

            }
            else // Create New Table
            {
                // For oldVersion 79 and up, IF NOT EXISTS creates the table only when it is
                // missing, and an existing table keeps its columns unchanged.
                Log.i(TAG, "onUpgrade: Create Table: " + TABLE_NAME);
                database.execSQL(SQL_CREATE_TABLE);
            }
        }

        /**
         * A downgrade only logs, so columns added by the newer version stay in the table.
         */
        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            Log.i(TAG, "onDowngrade - No Change.");
        }

        /**
         * Returns the shared static array itself rather than a copy, so callers must not modify
         * it, or every later call would see the change.
         */
        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }

    }
}
