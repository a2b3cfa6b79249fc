/*
 * Represents one color entry of a hair coloring record: a color, an amount and a comment, all kept
 * as text and tied by ID to its treatment and its hair color record. Rows built without an ID get
 * -1L. The setters allow the links and the text to be changed after construction. ItemEntry gives
 * the table, its column order, and the steps that create it on a fresh install or on an upgrade
 * from an old version.
 */
package com.dordarel.nata.haircolor;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;

public class HairColorRow extends NataComponent {
    private final static String TAG = "HairColorRow";

    private long treatmentID;//The treatment ID that the row belongs to.
    private long hairColorDataID;//The hair color data ID that the row belongs to.
    private String color;//The color.
    private String amount;//The amount.
    private String comments;//The comments.

    /**
     * Stores every argument as given, with no checks.
     */
    public HairColorRow(long id, long treatmentID, long hairColorDataID, String color, String amount, String comments) {
        super(id);
        this.treatmentID = treatmentID;
        this.hairColorDataID = hairColorDataID;
        this.color = color;
        this.amount = amount;
        this.comments = comments;
    }

    /**
     * Delegates to the full constructor with id -1L.
     */
    HairColorRow(long treatmentID, long hairColorDataID, String color, String amount, String comments) {
        this(-1L, treatmentID, hairColorDataID, color, amount, comments);
    }

    public String getAmount() {
        return amount;
    }

    public String getColor() {
        return color;
    }

    public String getComments() {
        return comments;
    }

    public long getHairColorDataID() {
        return hairColorDataID;
    }

    public long getTreatmentID() {
        return treatmentID;
    }

    public void setAmount(String text) {
        amount = text;
    }

    public void setColor(String text) {
        color = text;
    }

    public void setComments(String text) {
        comments = text;
    }

    /**
     * Changes only the parent link; the row's own ID stays the same.
     */
    public void setHairColorDataID(long id) {
        hairColorDataID = id;
    }

    public void setTreatmentID(long treatmentID) {
        this.treatmentID = treatmentID;
    }

    /**
     * Describes the color table through INataItemEntry: its schema, its column order and its
     * version steps.
     */
    public static class ItemEntry implements INataItemEntry {
        public static final String TABLE_NAME = "HAIR_COLOR_TABLE";
        //Columns
        public static final String COLUMN_NAME_TREATMENT_ID = "TREATMENT_ID";
        public static final String COLUMN_NAME_HAIR_COLOR_DATA_ID = "HAIR_COLOR_DATA_ID";
        public static final String COLUMN_NAME_COLOR = "COLOR";
        public static final String COLUMN_NAME_AMOUNT = "AMOUNT";
        public static final String COLUMN_NAME_COMMENTS = "COMMENTS";

        /**
         * Order: _id, the two links, then color, amount and comments, as in the create statement.
         */
        public static final String[] COLUMNS = {"_id",
                COLUMN_NAME_TREATMENT_ID,
                COLUMN_NAME_HAIR_COLOR_DATA_ID,
                COLUMN_NAME_COLOR,
                COLUMN_NAME_AMOUNT,
                COLUMN_NAME_COMMENTS};

        //SQL instruction to create the hair color table in database.
        private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + "_id" + " INTEGER" + " PRIMARY KEY" +
                "," + COLUMN_NAME_TREATMENT_ID + " INTEGER" +
                ", " + COLUMN_NAME_HAIR_COLOR_DATA_ID + " INTEGER" +
                ", " + COLUMN_NAME_COLOR + " TEXT" +
                "," + COLUMN_NAME_AMOUNT + " TEXT" +
                "," + COLUMN_NAME_COMMENTS + " TEXT" +
                ")";

        /**
         * Runs CREATE TABLE IF NOT EXISTS HAIR_COLOR_TABLE (_id INTEGER PRIMARY KEY,TREATMENT_ID
         * INTEGER, HAIR_COLOR_DATA_ID INTEGER, COLOR TEXT,AMOUNT TEXT,COMMENTS TEXT). IF NOT
         * EXISTS lets this run without error when the table already exists.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate: " + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            Log.d(TAG, "onUpgrade: oldVersion: " + oldVersion + ", " + newVersion);
            // The two tests reduce to oldVersion < 35, so only an older database gets the table
            // here. For example, 20 creates it and 40 does not.
            if ((oldVersion < 79) &&
                    (oldVersion < 35)) {
                Log.i(TAG, "onUpgrade: Create Table: " + TABLE_NAME);
                sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
            }
        }

        /**
         * Downgrades leave the table as it is.
         */
        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            Log.i(TAG, "onDowngrade - No Change.");
        }

        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }
    }

}
