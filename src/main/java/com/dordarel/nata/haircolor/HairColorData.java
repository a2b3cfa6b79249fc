/*
 * Holds one hair coloring record for a treatment: the chosen company and product line, free-text
 * comments, and the lists of color rows and oxygen rows that go with it. The object starts empty
 * with ID -1L, and clear() returns it to that same state, so one instance can be reused for
 * another record. Rows are only ever appended. The getters return the live lists, so callers that
 * edit them change this record directly. The nested ItemEntry describes the table that holds the
 * record's own fields keyed by treatment ID; the row lists are not among its columns.
 */
package com.dordarel.nata.haircolor;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;

import java.util.List;

public class HairColorData extends NataComponent {
    private final static String TAG = "HairColorData";

    private List<HairColorOxygenRow> oxygenList = Lists.newArrayList();//The list of all oxygen entries.
    private List<HairColorRow> colorsList = Lists.newArrayList();//The list of all color entries.
    private String colorCompanyName;//The color company name.
    private String colorProductLine;//The color product line.
    private String comments;//Comments for hair coloring.
    private Treatment treatment;//The treatment that the hair color data belong to.

    /**
     * The constructor is package-private, so instances are created within this package. clear()
     * sets the same starting state, which keeps the constructor and clear in step.
     */
    HairColorData() {
        super(-1L);
        clear();
    }

    /**
     * The lists are emptied in place rather than replaced, so any caller or adapter holding them
     * sees them become empty.
     */
    public void clear() {
        setID(-1L);
        treatment = null;
        colorCompanyName = null;
        colorProductLine = null;
        comments = null;
        oxygenList.clear();
        colorsList.clear();
    }

    /**
     * There is no duplicate or null check here; rows keep the order in which they are added.
     */
    public void addOxygenRow(HairColorOxygenRow row) {
        oxygenList.add(row);
    }

    public void addColorRow(HairColorRow row) {
        colorsList.add(row);
    }

    public String getColorCompanyName() {
        return colorCompanyName;
    }

    public String getColorProductLine() {
        return colorProductLine;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<HairColorRow> getColorsList() {return colorsList;}

    public String getComments() {
        return comments;
    }

    public List<HairColorOxygenRow> getOxygenList() {
        return oxygenList;
    }

    public Treatment getTreatment() {
        return treatment;
    }

    public void setColorCompanyName(String value) {
        colorCompanyName = value;
    }

    public void setColorProductLine(String value) {
        colorProductLine = value;
    }

    public void setComments(String text) {
        comments = text;
    }

    public void setTreatment(Treatment treatment) {
        this.treatment = treatment;
    }

    public static class ItemEntry implements INataItemEntry {
        public static final String TABLE_NAME = "HAIR_COLOR_DATA_TABLE";
        //Columns
        public static final String COLUMN_NAME_TREATMENT_ID = "TREATMENT_ID";
        public static final String COLUMN_NAME_COLOR_COMPANY_NAME = "COLOR_COMPANY_NAME";
        public static final String COLUMN_NAME_COLOR_PRODUCT_LINE = "COLOR_PRODUCT_LINE";
        public static final String COLUMN_NAME_COMMENTS = "COMMENTS";

        /**
         * Same order as the create statement, with _id first.
         */
        public static final String[] COLUMNS = {"_id",
                COLUMN_NAME_TREATMENT_ID,
                COLUMN_NAME_COLOR_COMPANY_NAME,
                COLUMN_NAME_COLOR_PRODUCT_LINE,
                COLUMN_NAME_COMMENTS};

        //SQL instruction to create the hair color data table in database.
        private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + "_id" + " INTEGER" + " PRIMARY KEY" +
                "," + COLUMN_NAME_TREATMENT_ID + " INTEGER" +
                ", " + COLUMN_NAME_COLOR_COMPANY_NAME + " TEXT" +
                "," + COLUMN_NAME_COLOR_PRODUCT_LINE + " TEXT" +
                "," + COLUMN_NAME_COMMENTS + " TEXT" +
                ")";

        /**
         * Runs CREATE TABLE IF NOT EXISTS HAIR_COLOR_DATA_TABLE (_id INTEGER PRIMARY
         * KEY,TREATMENT_ID INTEGER, COLOR_COMPANY_NAME TEXT,COLOR_PRODUCT_LINE TEXT,COMMENTS
         * TEXT). The extra space after one comma does not change the schema.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate: " + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            Log.d(TAG, "onUpgrade: oldVersion: " + oldVersion + ", " + newVersion);
            // The condition holds only when oldVersion is below 35. For example, 34 creates the
            // table and 35 does not.
            if ((oldVersion < 79) &&
                    (oldVersion < 35)) {
                Log.i(TAG, "onUpgrade: Create Table: " + TABLE_NAME);
                sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            // Downgrades keep the table unchanged.
            Log.i(TAG, "onDowngrade - No Change.");
        }

        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }
    }
}
