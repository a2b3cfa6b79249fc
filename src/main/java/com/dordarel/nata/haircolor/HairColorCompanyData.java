/*
 * Keeps an in-memory catalogue of hair color companies, each with its own list of product lines,
 * and describes the database table the catalogue is saved to. companyList holds the names and
 * productLineHashMap maps each name to its lines. addCompany keeps the two in step by creating an
 * empty list for every name it adds, so lookups by index or by name find a list for each listed
 * company. Both lists are re-sorted as items are added, and saving is handed to NataDB together
 * with this object. The nested ItemEntry gives the table name, the column order and the create and
 * upgrade steps.
 */
package com.dordarel.nata.haircolor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.db.NataDB;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HairColorCompanyData {
    private final static String TAG = "HairColorCompanyData";

    private List<String> companyList = Lists.newArrayList();//All company names list.
    private Map<String, List<String>> productLineHashMap = Maps.newHashMap();//Map of company name (key) and list of product lines (value).

    /**
     * Sort companies and product lines.
     */
    public void sort() {
        // Sorting runs in place. Each company's list is looked up by name, so this relies on every
        // listed company having a map entry, which addCompany ensures.
        Collections.sort(companyList);
        for (String companyName : companyList) {
            List<String> productLineList = productLineHashMap.get(companyName);
            Collections.sort(productLineList);
        }
    }

    public void saveToDB(Context context, NataDB nataDB) {
        nataDB.hairColorCompanyDataSave(context, this);
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it change this catalogue.
     * The result is null when the name is not a company.
     */
    public List<String> getProductLineList(String name) {
        return productLineHashMap.get(name);
    }

    /**
     * Index lookups follow companyList's sorted order. For example, with companies [A, B] and B's
     * lines [x, y], getProductLine(1, 1) gives y. An out-of-range index throws from List.get.
     */
    public String getProductLine(int companyIndex, int productLineIndex) {
        List<String> productLineList = productLineHashMap.get(companyList.get(companyIndex));
        return productLineList.get(productLineIndex);
    }

    public int getProductLineCount(int companyIndex) {
        return productLineHashMap.get(companyList.get(companyIndex)).size();
    }

    public String getCompany(int index) {
        return companyList.get(index);
    }

    public int getCompanyCount() {
        return companyList.size();
    }

    /**
     * Matching goes through equals by way of indexOf, so it is exact and case-sensitive.
     */
    private boolean isItemExists(List<String> list, String item) {
        return list.indexOf(item) >= 0;
    }

    public boolean isCompanyExists(String companyName) {
        // A null name never counts as present, so it is rejected before the list is searched.
        return companyName != null && isItemExists(companyList, companyName);
    }

    public boolean isProductLineExists(String companyName, String productLine) {
        if (!isCompanyExists(companyName))
            return false;
        return isItemExists(productLineHashMap.get(companyName), productLine);
    }

    /**
     * Returns false for a name already present, so duplicates never enter. Otherwise the list is
     * re-sorted after each add, which shifts index positions: adding "B" to [A, C] moves C from
     * index 1 to index 2.
     */
    public boolean addCompany(String companyName) {
        if (isCompanyExists(companyName))
            return false;
        companyList.add(companyName);
        Collections.sort(companyList);

        // Later product-line lookups and sort() depend on this empty list being present.
        productLineHashMap.put(companyName, Lists.newArrayList());

        return true;
    }

    /**
     * Removes the name and its product lines together so the list and the map stay matched. The
     * remaining names keep their sorted order.
     */
    public boolean removeCompany(String companyName) {
        if (isCompanyExists(companyName)) {
            companyList.remove(companyName);
            productLineHashMap.remove(companyName);
            return true;
        }
        return false;
    }

    /**
     * An unknown company is created first, so adding a line can also add a company. A line that
     * already exists under that company returns false and changes nothing.
     */
    public boolean addProductLine (String companyName, String productLine) {
        if (!isCompanyExists(companyName)) {
            if (!addCompany(companyName)) {
                return false;
            }
        }
        List<String> productLineList = productLineHashMap.get(companyName);
        if (isItemExists(productLineList, productLine))
            return false;

        productLineList.add(productLine);
        Collections.sort(productLineList);

        return true;
    }

    /**
     * Returns false when either the company or the line is absent. Removing an item leaves the
     * rest of the list in sorted order, so no re-sort follows.
     */
    public boolean removeProductLine(String companyName, String productLine) {
        if (!isCompanyExists(companyName))
            return false;

        List<String> productLineList =productLineHashMap.get(companyName);
        if (!isItemExists(productLineList, productLine))
            return false;

        productLineList.remove(productLine);

        return true;
    }

    /**
     * Hands out the internal list. Names added through it get no map entry and no sorting, so
     * addCompany is the path that keeps both in step.
     */
    public List<String> getCompanyList() {
        return companyList;
    }

    /**
     * Describes the company table through INataItemEntry: its schema text, its column order and
     * its steps for each database version change.
     */
    public static class ItemEntry implements INataItemEntry {
        public static final String TABLE_NAME = "HAIR_COLOR_COMPANY_TABLE";
        //Columns
        public static final String COLUMN_NAME_NAME = "NAME";
        public static final String COLUMN_NAME_COMPANY_NAME = "COMPANY_NAME";

        /**
         * The column order matches the create statement. getColumnsArray returns this same array
         * instance.
         */
        public static final String[] COLUMNS = {"_id", COLUMN_NAME_NAME, COLUMN_NAME_COMPANY_NAME};

        //SQL instruction to create the hair color company table in database.
        private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" + "_id" + " INTEGER" + " PRIMARY KEY" +
                "," + COLUMN_NAME_NAME + " TEXT" +
                "," + COLUMN_NAME_COMPANY_NAME + " TEXT" +
                ")";

        /**
         * Runs CREATE TABLE IF NOT EXISTS HAIR_COLOR_COMPANY_TABLE (_id INTEGER PRIMARY KEY,NAME
         * TEXT,COMPANY_NAME TEXT). IF NOT EXISTS lets it run again without error when the table is
         * already there.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate: " + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade: oldVersion: " + oldVersion + ", " + newVersion);
            // The two tests together reduce to oldVersion < 30. Upgrading from 29 creates the
            // table; from 30 onward nothing runs.
            if ((oldVersion < 79) &&
                    (oldVersion < 30)) {
                Log.i(TAG, "onUpgrade: Create Table: " + TABLE_NAME);
                sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            // Downgrades leave the table and its rows as they are.
            Log.i(TAG, "onDowngrade - No Change.");
        }

        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }
    }
}
