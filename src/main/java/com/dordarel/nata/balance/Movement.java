package com.dordarel.nata.balance;

import android.database.sqlite.SQLiteDatabase;

import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.db.NataDB;

/**
 * Class that represents a movement in balance.<br>
 * Consists of:
 * <ul>
 *     <li>Date of movement.</li>
 *     <li>Details - such as "payment to doctor payment".</li>
 *     <li>Debits and credits</li>
 * </ul>
 */
public class Movement extends NataComponent {
    /** The date of balance details. */
    private long balanceDate;
    /** Debits amount. */
    private float debits;
    /** Credit amount. */
    private float credit;
    /** A reference for the movement. */
    private String reference;
    /** The "parent" for this movement. It is an "interval" of treatments. */
    private long treatmentGroupID;
    /** Details of the movement. */
    private String details;

    /**
     * Constructor.
     * @param _id                   Database ID of this object.
     * @param balanceDate           Date of movement
     * @param debits                Debits
     * @param credit                Credit
     * @param reference             Reference name.
     * @param treatmentGroupID      The Treatment group ID to which this movement is related.
     * @param details               Details of this movement.
     */
    public Movement(long _id,
                    long balanceDate,
                    float debits,
                    float credit,
                    String reference,
                    long treatmentGroupID,
                    String  details) {
        super(_id);
        // The recycler adapter passes this to new Date(long), so it is read as milliseconds since
        // the epoch.
        this.balanceDate = balanceDate;
        this.debits = debits;
        this.credit = credit;
        this.reference = reference;
        this.treatmentGroupID = treatmentGroupID;
        this.details = details;
    }

    /** @return the date of this movement. */
    public long getBalanceDate() {
        return balanceDate;
    }

    /** @return Credit amount. */
    public float getCredit() {
        return credit;
    }

    /** @return Debits amount. */
    public float getDebits() {
        return debits;
    }

    /** @return Details of the movement. */
    public String getDetails() {
        return details;
    }

    /** @return Reference for movement. */
    public String getReference() {
        return reference;
    }

    /** @return The Treatment group ID which is related to this movement. */
    public long getTreatmentGroupID() {
        return treatmentGroupID;
    }

    /**
     * Most setters are package-private, so only the balance package can change a movement;
     * setDetails is public.
     */
    void setBalanceDate(long balanceDate) { this.balanceDate = balanceDate; }

    void setCredit(float credit) { this.credit = credit; }

    void setDebits(float debits) { this.debits = debits; }

    public void setDetails(String details) { this.details = details; }

    void setReference(String reference) { this.reference = reference; }

    /**
     * Convert this movement to a string.
     * @return Details of the movement.
     */
    @Override
    public String toString() {
        // This returns the details as they are, so it can be null when the details are null.
        return details;
    }

    /**
     * This class represents the columns and some constant strings to be used with
     * the movement table in the DataBase.
     */
    public static class ItemEntry implements INataItemEntry {
        /** Balance date*/
        public static final String COLUMN_NAME_BALANCE_DATE = "BALANCE_DATE";
        /** Debits. */
        public static final String COLUMN_NAME_DEBITS = "DEBITS";
        /** Credits. */
        public static final String COLUMN_NAME_CREDITS = "CREDITS";
        /** Reference to movement. */
        public static final String COLUMN_NAME_REFERENCE = "REFERENCE";
        /** Treatment group ID. */
        public static final String COLUMN_NAME_TREATMENT_GROUP_ID = "TREATMENT_GROUP_ID";
        /** Details for this row.  */
        public static final String COLUMN_NAME_DETAILS = "DETAILS";
        /** Movement table. */
        public static final String TABLE_NAME = "MOVEMENTS_TABLE";
        /** All columns for movement (table structure). */
        public static final String[] COLUMNS = {_ID, //0
                COLUMN_NAME_BALANCE_DATE, //1
                COLUMN_NAME_DEBITS, //2
                COLUMN_NAME_CREDITS, //3
                COLUMN_NAME_REFERENCE, //4
                COLUMN_NAME_TREATMENT_GROUP_ID, //5
                COLUMN_NAME_DETAILS}; //6

        /**
         * SQL Statement for creating the movement table.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " +
                        ItemEntry.TABLE_NAME + " (" +
                        ItemEntry._ID + " INTEGER PRIMARY KEY," +
                        ItemEntry.COLUMN_NAME_BALANCE_DATE + " INTEGER" + ", " +
                        ItemEntry.COLUMN_NAME_DEBITS + " REAL" + ", " +
                        ItemEntry.COLUMN_NAME_CREDITS + " REAL" + ", " +
                        ItemEntry.COLUMN_NAME_REFERENCE + " TEXT" + ", " +
                        ItemEntry.COLUMN_NAME_TREATMENT_GROUP_ID + " INTEGER" + ", " +
                        ItemEntry.COLUMN_NAME_DETAILS + " TEXT" + ")";

        /**
         * Creates the movement table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            System.out.println("onCreate: " + SQL_CREATE_TABLE);
            // IF NOT EXISTS makes repeated runs harmless when the table is already there.
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            System.out.println("onUpgrade.");
            // From version 79 upward the create statement runs again, which only creates the table
            // if it is missing. Below 79 this step leaves the table as it is.
            if (oldVersion < 79) {
            }
            else {
                db.execSQL(SQL_CREATE_TABLE);
            }
            // Databases older than 64 lack the treatment group column, so it is added in place.
            // Existing rows keep NULL in that column.
            if(oldVersion < 64) {
                NataDB.alterTableAddColumn(db, TABLE_NAME, COLUMN_NAME_TREATMENT_GROUP_ID,
                        " INTEGER ");
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade leaves the schema untouched, including columns added by later versions.
            System.out.println("onDowngrade - No Change.");
        }

        /**
         * Get the movement table columns, without using reflection.
         *
         * @return An array of Strings, containing the column names.
         */
        @Override
        public String[] getColumnsArray() {
            // This returns the shared static array itself, so callers must not modify it or the
            // column list changes for everyone.
            return COLUMNS;
        }
    }
}
