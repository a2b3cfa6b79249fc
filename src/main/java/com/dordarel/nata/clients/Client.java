/*
 * Holds one client record, created through the nested Builder, whose defaults apply to any field
 * left unset: id -1, contact link 0 and no reminder language. The builder's values are copied in
 * once, and the setters change them afterwards. The display helpers derive a name, phone text and
 * birthday text from the fields, falling back to the id, an empty string or the app-wide settings
 * when values are missing. ItemEntry describes the SQLite table for these records: it creates it
 * and adds columns to older schemas according to the stored version number.
 */
package com.dordarel.nata.clients;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.db.NataDB;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Client extends NataComponent implements Comparable<Client>, Serializable {

    /**
     * Used as the SQL default of the birthday column, so a row stored without a birthday reads
     * back as 0, which formats as the epoch date.
     */
    private static final int BIRTHDAY_DEF = 0;
    /**
     * Shared by the Builder default and the SQL column default; a value of 0 means the client is
     * not linked to a contact, as isContactDataExists checks.
     */
    private static final int CONTACTS_ID_DEF = 0;
    private static final String TAG = Client.class.getSimpleName();
    private int contactsID;
    private String firstName;
    private String lastName;
    private String phone1;
    private String phone2;
    private boolean allowSMS;
    private String comments;
    private String birthdayFirestoreDocId;
    private NataLanguage appointmentsReminderLanguage;
    private long birthdayMillis;

    /**
     * The builder's id goes to the superclass; a builder that never called withId produces a
     * client with id -1.
     */
    private Client(Builder builder) {
        super(builder.id);
        this.contactsID = builder.contactsID;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.phone1 = builder.phone1;
        this.phone2 = builder.phone2;
        this.allowSMS = builder.allowSMS;
        this.comments = builder.comments;
        this.birthdayMillis = builder.birthdayMillis;
        this.appointmentsReminderLanguage = builder.appointmentsReminderLanguage;
        this.birthdayFirestoreDocId = builder.birthdayFirestoreDocId;
    }

    /**
     * Empty strings count as missing, and the result is never null. For id 5: ("Ann", "Lee") gives
     * "Ann Lee", (null, "Lee") gives "Lee", ("Ann", "") gives "Ann", and ("", null) gives "5".
     */
    public static String calcName(String firstName, String lastName, long id) {
        String name = (firstName != null && firstName.length() > 0) ? firstName : null;
        name = (lastName == null || lastName.length() <= 0) ? name : (name != null) ? name + " " + lastName : lastName;
        name = (name == null) ? "" + id : name;
        return name;
    }

    /**
     * Reads the date pattern from the shared general params on each call and formats with the
     * default locale and time zone.
     */
    private static String getBirthdayDisplayString(Context context, long dateMillis) {
        NataGeneralParams params = NataGeneralParams.getInstance(context);
        String str = params.getDateFormat().getFormat();
        SimpleDateFormat sdf = new SimpleDateFormat(str, Locale.getDefault());
        return sdf.format(dateMillis);
    }

    @Override
    public int compareTo(Client other) {
        // Orders clients by full name with case-sensitive String ordering. Clients without a name
        // compare by their id text, so id 10 ("10") sorts before id 9 ("9").
        return this.getFullName().compareTo(other.getFullName());
    }

    /**
     * When both names are missing, calcName returns the id as text, so comparing against
     * String.valueOf(getID()) detects a record with no real name. Unlike hasContactID, any
     * non-zero contactsID passes here, including a negative one.
     */
    boolean isContactDataExists() {
        return this.contactsID != 0 && !this.getFullName().equals(String.valueOf(this.getID()));
    }

    public String getFullName() {
        return Client.calcName(this.firstName, this.lastName, this.getID());
    }

    public String getPhone() {
        return this.getPhone(" ");
    }

    /**
     * An empty or null phone2 is skipped, and the delimiter appears only when both parts are
     * present. With phone1 "123", phone2 "456" and " " the result is "123 456"; with a null phone1
     * it is "456"; with both missing it is "".
     */
    String getPhone(String delimiter) {
        String str = this.phone1 == null ? "" : this.phone1;
        if (this.phone2 != null && this.phone2.length() > 0 ) {
            if (str.length() > 0) {
                str += delimiter + this.phone2;
            }
            else {
                str = this.phone2;
            }
        }
        return str;
    }

    /**
     * Prefers phone1 and returns an empty string rather than null when neither phone has a value.
     */
    public String getFirstPhone() {
        if (this.phone1 != null && !this.phone1.isEmpty()) {
            return this.phone1;
        }
        else if (this.phone2 != null && !this.phone2.isEmpty()) {
            return this.phone2;
        }
        else {
            return "";
        }
    }

    /**
     * Returns null when no language was chosen for this client, with no fallback.
     */
    public String getAppointmentsReminderLanguageStr() {
        return appointmentsReminderLanguage == null ? null : appointmentsReminderLanguage.getValue();
    }

    /**
     * A client without its own language gets the app-wide language from the general params, so
     * this never returns the null stored in the field.
     */
    public NataLanguage getAppointmentsReminderLanguage(Context context) {
        return appointmentsReminderLanguage == null ? NataGeneralParams.getInstance(context).getLanguage() : appointmentsReminderLanguage;
    }

    String getBirthdayDisplayString(Context context) {
        return getBirthdayDisplayString(context, this.birthdayMillis);
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * Exposes the raw field, which is null when unset, unlike
     * getAppointmentsReminderLanguage(Context).
     */
    public NataLanguage getAppointmentsReminderLanguageReal() {
        return appointmentsReminderLanguage;
    }

    public String getBirthdayFirestoreDocId() {
        return birthdayFirestoreDocId;
    }

    public long getBirthdayMillis() {
        return birthdayMillis;
    }

    public String getComments() {
        return comments;
    }

    public int getContactsID() {
        return contactsID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    /**
     * Requires a strictly positive id, so both the default 0 and negative values count as no
     * contact.
     */
    boolean hasContactID() {
        return this.contactsID > 0;
    }

    public boolean isAllowSMS() {
        return allowSMS;
    }

    public void setAllowSMS(boolean allowSMS) {
        this.allowSMS = allowSMS;
    }

    public void setBirthdayFirestoreDocId(String birthdayFirestoreDocId) {
        this.birthdayFirestoreDocId = birthdayFirestoreDocId;
    }

    public void setBirthdayMillis(long birthdayMillis) {
        this.birthdayMillis = birthdayMillis;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setContactsID(int contactsID) {
        this.contactsID = contactsID;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public static class Builder {
        private int contactsID = CONTACTS_ID_DEF;
        private String firstName;
        private String lastName;
        private String phone1;
        private String phone2;
        private boolean allowSMS;
        private String comments;
        private long birthdayMillis;
        /**
         * Stays -1 unless withId is called, and a nameless client built that way shows "-1" as its
         * full name.
         */
        private long id = -1;
        private String birthdayFirestoreDocId;
        /**
         * Left null, the client follows the app-wide language through
         * getAppointmentsReminderLanguage(Context).
         */
        private NataLanguage appointmentsReminderLanguage = null;

        public Client build() {
            return new Client(this);
        }

        public Builder allowSMS(boolean allowSMS) {
            this.allowSMS = allowSMS;
            return this;
        }

        public Builder appointmentsReminderLanguage(NataLanguage language) {
            this.appointmentsReminderLanguage = language;
            return this;
        }

        public Builder birthdayFirestoreDocId(String birthdayFirestoreDocId) {
            this.birthdayFirestoreDocId = birthdayFirestoreDocId;
            return this;
        }

        public Builder birthdayMillis(long birthdayMillis) {
            this.birthdayMillis = birthdayMillis;
            return this;
        }

        public Builder comments(String comments) {
            this.comments = comments;
            return this;
        }

        public Builder contactsID(int contactsID) {
            this.contactsID = contactsID;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder phone1(String phone1) {
            this.phone1 = phone1;
            return this;
        }

        public Builder phone2(String phone2) {
            this.phone2 = phone2;
            return this;
        }

        public Builder withId(long id) {
            this.id = id;
            return this;
        }
    }

    public static class ItemEntry implements INataItemEntry {

        public static final String TABLE_NAME = "CLIENTS_TABLE";
        public static final String COLUMN_NAME_CONTACTS_ID = "CONTACTS_ID";
        public static final String COLUMN_NAME_FIRST_NAME = "FIRST_NAME";
        public static final String COLUMN_NAME_LAST_NAME = "LAST_NAME";
        public static final String COLUMN_NAME_PHONE1 = "PHONE1";
        public static final String COLUMN_NAME_PHONE2 = "PHONE2";
        public static final String COLUMN_NAME_ALLOW_SMS = "ALLOW_SMS";
        public static final String COLUMN_NAME_COMMENTS = "COMMENTS";
        public static final String COLUMN_NAME_BIRTHDAY = "BIRTHDAY";
        public static final String COLUMN_NAME_BIRTHDAY_FIRESTORE_DOC_ID = "BIRTHDAY_FIRESTORE_DOC_ID";
        public static final String COLUMN_NAME_APPOINTMENTS_REMINDER_LANGUAGE = "APPOINTMENTS_REMINDER_LANGUAGE";

        /**
         * Queries that project this array get columns in this order, which differs from the CREATE
         * statement, where the language column comes before comments. Positional reads should
         * follow this array.
         */
        public static final String[] COLUMNS = new String[]{
                "_id",
                COLUMN_NAME_CONTACTS_ID,
                COLUMN_NAME_FIRST_NAME,
                COLUMN_NAME_LAST_NAME,
                COLUMN_NAME_PHONE1,
                COLUMN_NAME_PHONE2,
                COLUMN_NAME_ALLOW_SMS,
                COLUMN_NAME_COMMENTS,
                COLUMN_NAME_BIRTHDAY,
                COLUMN_NAME_BIRTHDAY_FIRESTORE_DOC_ID,
                COLUMN_NAME_APPOINTMENTS_REMINDER_LANGUAGE,
        };

        /**
         * IF NOT EXISTS makes running this against an existing table a no-op, which the upgrade
         * path relies on for recent versions.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        "_id INTEGER PRIMARY KEY," +
                        COLUMN_NAME_CONTACTS_ID + " INTEGER DEFAULT " + CONTACTS_ID_DEF + ", " +
                        COLUMN_NAME_FIRST_NAME + " TEXT, " +
                        COLUMN_NAME_LAST_NAME + " TEXT, " +
                        COLUMN_NAME_PHONE1 + " TEXT, " +
                        COLUMN_NAME_PHONE2 + " TEXT, " +
                        COLUMN_NAME_ALLOW_SMS + " INTEGER, " +
                        COLUMN_NAME_APPOINTMENTS_REMINDER_LANGUAGE + " TEXT, " +
                        COLUMN_NAME_COMMENTS + " TEXT," +
                        COLUMN_NAME_BIRTHDAY + " INTEGER DEFAULT " + BIRTHDAY_DEF + ", " +
                        COLUMN_NAME_BIRTHDAY_FIRESTORE_DOC_ID + " TEXT" +
                        ")";

        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate: " + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade: oldVersion: " + oldVersion + ", " + newVersion);
            // From version 79 on, the upgrade only makes sure the table exists. Older versions go
            // through the column additions below, and that branch expects the table to exist
            // already.
            if (oldVersion >= 79) {
                db.execSQL(SQL_CREATE_TABLE);
            }
            else {
                // Each threshold is checked on its own, so a database from a very old version
                // receives every missing column in turn. For example, oldVersion 50 gets the
                // reminder language column (below 53) and the Firestore doc id column (below 78).
                // It skips the contacts and birthday columns because those thresholds are 21 and
                // 41. Version 78 itself matches no threshold and gets nothing.
                if (oldVersion < 21) {
                    // Uses the same default as the CREATE statement, so upgraded and freshly
                    // created tables declare the column alike.
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_CONTACTS_ID, "INTEGER DEFAULT " + CONTACTS_ID_DEF);
                }

                if (oldVersion < 41) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_BIRTHDAY, "INTEGER DEFAULT " + BIRTHDAY_DEF);
                }
                if (oldVersion < 53) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_APPOINTMENTS_REMINDER_LANGUAGE, " TEXT");
                }

                if (oldVersion < 78) {
                    NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_BIRTHDAY_FIRESTORE_DOC_ID, " TEXT");
                }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Leaves the schema untouched and only logs, so a newer table layout stays in place
            // after a downgrade.
            Log.i(TAG,"onDowngrade - No Change.");
        }
    }
}
