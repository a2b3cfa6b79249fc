/*
 * Stores links between a client and a price-list item in one SQLite table, and builds display
 * records for those links that add the client's name, a phone number and the nearest past and
 * upcoming appointments for that item. Each static method opens the database from NataDB, runs its
 * statements and closes it through try-with-resources, logging any SQLException and returning
 * false, 0 or the list built so far. Add, update and delete call nataDB.updateTimestamp after the
 * write. getTreatmentsTrackingList is the method here that fills the name, phone and appointment
 * fields, and instances sort by client name, then item name.
 */
package com.dordarel.nata.treatmentstracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.google.common.base.Strings;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.pricelist.PriceListItem;

import java.util.List;

/**
 * One tracked client and price-list item pair, plus values derived for display; only the id,
 * client id, price-list id and the two names come from the constructor.
 */
public class TreatmentsTracking extends NataComponent implements Comparable<TreatmentsTracking> {

    static final private String TAG = TreatmentsTracking.class.getSimpleName();
    /**
     * The joined queries select several tables that each have an _id column, so these aliases let
     * getColumnIndex pick out the intended id.
     */
    private final static String TREATMENTS_TRACKING_ID_ALIAS = "TREATMENTS_TRACKING_ID_ALIAS";
    private final static String CLIENT_ID_ALIAS = "CLIENT_ID_ALIAS";
    private final static String APPOINTMENT_ID_ALIAS = "APPOINTMENT_ID_ALIAS";
    private final static String TREATMENTS_ID_ALIAS = "TREATMENTS_ID_ALIAS";

    private long clientID;
    private String clientName;
    private String itemName;
    private long priceListID;
    private String phoneNumber;

    /**
     * Stays 0 when no earlier uncancelled appointment with this item's name is found; the time is
     * compared against System.currentTimeMillis, so it is in epoch milliseconds.
     */
    private long lastAppointmentTime = 0;
    private long lastAppointmentID = 0;

    /**
     * Stays 0 when no later uncancelled appointment with this item's name is found.
     */
    private long nextAppointmentTime = 0;
    private long nextAppointmentID = 0;

    TreatmentsTracking(long _ID, long clientID, long priceListID,
                       String clientName, String itemName) {
        super(_ID);
        this.clientID = clientID;
        this.priceListID = priceListID;
        this.clientName = clientName;
        this.itemName = itemName;
    }

    // ------------------------------------------------------------------
    // Static methods ---------------------------------------------------
    // ------------------------------------------------------------------
    static boolean isExists(NataDB nataDB, long clientID, long priceListID) {
        // A writable handle serves reads too; try-with-resources closes it before the method
        // returns.
        try (SQLiteDatabase db = nataDB.getWritableDatabase()) {
            try (Cursor cursor = db.query(ItemEntry.TABLE_NAME,
                    ItemEntry.COLUMNS,
                    ItemEntry.COLUMN_NAME_CLIENT_ID + "=? AND " + ItemEntry.COLUMN_NAME_PRICE_LIST_ID + "=?",
                    new String[]{String.valueOf(clientID), String.valueOf(priceListID)},
                    null, null, null, null)) {
                // Any count above zero counts as a match, so duplicate rows for the same pair
                // still give true.
                if ((cursor != null) && (cursor.getCount() > 0))
                    return true;
            }
        } catch (SQLException ex) {
            Log.e(TAG, ": ", ex);
        }
        return false;
    }

    /**
     * Returns the _id of the first row matching both ids, or 0 when none matches or the query
     * throws, so callers cannot tell those two cases apart.
     */
    static long getTreatmentsTrackingIDByClientAndPriceListItemIDs(NataDB nataDB, long clientID, long priceListID) {
        try (SQLiteDatabase db = nataDB.getWritableDatabase()) {
            try (Cursor cursor = db.query(ItemEntry.TABLE_NAME,
                    ItemEntry.COLUMNS,
                    ItemEntry.COLUMN_NAME_CLIENT_ID + "=? AND " + ItemEntry.COLUMN_NAME_PRICE_LIST_ID + "=?",
                    new String[]{String.valueOf(clientID), String.valueOf(priceListID)},
                    null, null, null, null)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                }
            }
        } catch (SQLException ex) {
            Log.e(TAG, ": ", ex);
        }
        return 0;
    }

    public static boolean add(Context context, NataDB nataDB, long clientID, Treatment treatment) {
        // The treatment is tied to the price list purely by name; a treatment whose name has no
        // price-list item is not tracked and gives false.
        PriceListItem priceListItem = nataDB.priceListGetItemByItemName(treatment.getName());
        if (priceListItem == null)
            return false;

        // Returning false here keeps one row per pair when this overload is used; the table itself
        // has no uniqueness constraint, and the id-based overload does no such check.
        if (isExists(nataDB, clientID, priceListItem.getID()))
            return false;

        return add(context, nataDB, clientID, priceListItem.getID());
    }

    /**
     * Inserts without checking for an existing pair, so calling it directly can create duplicates;
     * it returns true whenever no SQLException is thrown.
     */
    public static boolean add(Context context, NataDB nataDB, long clientID, long priceListID) {
        try (SQLiteDatabase db = nataDB.getWritableDatabase()) {
            ContentValues toIns = new ContentValues();
            toIns.put(ItemEntry.COLUMN_NAME_CLIENT_ID, clientID);
            toIns.put(ItemEntry.COLUMN_NAME_PRICE_LIST_ID, priceListID);
            // The new row id is only logged, not checked or returned.
            long newRowId = db.insert(ItemEntry.TABLE_NAME, null, toIns);
            Log.d(TAG, "New newRowID: " + newRowId);
            // The timestamp and analytics event follow the insert so that they are only reached
            // when the insert did not throw.
            nataDB.updateTimestamp();
            NataAnalytics.sendEvent(context, "Components", "Treatments Tracking Add");
            return true;
        } catch (SQLException ex) {
            Log.e(TAG, ": ", ex);
            return false;
        }
    }

    /**
     * Rewrites both foreign ids of the row with this _id; true only when exactly one row changed,
     * so an unknown id gives false and no timestamp update.
     */
    public static boolean update(Context context, NataDB nataDB, long id, long clientID, long priceListID) {
        try (SQLiteDatabase db = nataDB.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put(ItemEntry.COLUMN_NAME_CLIENT_ID, clientID);
            values.put(ItemEntry.COLUMN_NAME_PRICE_LIST_ID, priceListID);
            int numOfRowsUpdated = db.update(ItemEntry.TABLE_NAME,
                    values,
                    "_id=" + id,
                    null);
            Log.d(TAG, "numOfRowsUpdated: " + numOfRowsUpdated);
            if (numOfRowsUpdated == 1) {
                nataDB.updateTimestamp();
                NataAnalytics.sendEvent(context, "Components", "Treatments Tracking Update");
                return true;
            } else
                Log.e(TAG, "Failed to update TreatmentsTracking !!!");
        } catch (SQLException ex) {
            Log.e(TAG, ": ", ex);
        }
        return false;
    }

    /**
     * For each tracked row this runs the main join plus two appointment queries, so the cost grows
     * with the number of rows; rows whose client or price-list item no longer exists are dropped
     * by the inner joins.
     */
    static List<TreatmentsTracking> getTreatmentsTrackingList(Context context, NataDB nataDB) {
        List<TreatmentsTracking> treatmentsTrackingList = Lists.newArrayList();
        try (SQLiteDatabase db = nataDB.getWritableDatabase()) {
            // Joins each tracked row to its client and price-list item to get the names and stored
            // phone numbers in one pass.
            String qry = "SELECT " +
                    ItemEntry.TABLE_NAME + "._id AS " + TREATMENTS_TRACKING_ID_ALIAS + ", " +
                    ItemEntry.TABLE_NAME + "." + ItemEntry.COLUMN_NAME_CLIENT_ID + ", " +
                    ItemEntry.TABLE_NAME + "." + ItemEntry.COLUMN_NAME_PRICE_LIST_ID + ", " +
                    "CLIENTS_TABLE._id AS " + CLIENT_ID_ALIAS + ", " +
                    "CLIENTS_TABLE.FIRST_NAME, " +
                    "CLIENTS_TABLE.LAST_NAME, " +
                    "CLIENTS_TABLE.CONTACTS_ID, " +
                    "CLIENTS_TABLE.PHONE1, " +
                    "CLIENTS_TABLE.PHONE2, " +
                    "PRICE_LIST_TABLE.ITEM_NAME" +
                    " FROM " + ItemEntry.TABLE_NAME + " " +
                    " INNER JOIN CLIENTS_TABLE " +
                    " ON " + ItemEntry.TABLE_NAME + "." +
                    ItemEntry.COLUMN_NAME_CLIENT_ID + " = " + CLIENT_ID_ALIAS +
                    " INNER JOIN PRICE_LIST_TABLE " +
                    " ON PRICE_LIST_TABLE._id = " +
                    ItemEntry.TABLE_NAME + "." + ItemEntry.COLUMN_NAME_PRICE_LIST_ID;
            try (Cursor cursor = db.rawQuery(qry, null)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long _ID = cursor.getLong(cursor.getColumnIndex(TREATMENTS_TRACKING_ID_ALIAS));
                            long clientId = cursor.getLong(cursor.getColumnIndex(ItemEntry.COLUMN_NAME_CLIENT_ID));
                            long itemId = cursor.getLong(cursor.getColumnIndex(ItemEntry.COLUMN_NAME_PRICE_LIST_ID));
                            String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
                            String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
                            // A positive contact id marks a client linked to a phone contact; 0 or
                            // below means only the stored names and phones are used.
                            int contactID = cursor.getInt(cursor.getColumnIndex("CONTACTS_ID"));
                            String phone1 = cursor.getString(cursor.getColumnIndex("PHONE1"));
                            String phone2 = cursor.getString(cursor.getColumnIndex("PHONE2"));
                            String name = cursor.getString(cursor.getColumnIndex("ITEM_NAME"));
                            // This default name is built from the stored first and last names and
                            // the client id, and is kept when the contact lookup is skipped or
                            // returns null.
                            String clientName = Client.calcName(firstName, lastName, clientId);
                            // Contact data replaces the stored name and both phones only when the
                            // contact-read permission is granted, so the result can differ with
                            // permission state.
                            if ((contactID > 0) && NataPermissions.contactsIsReadPermitted(context)) {
                                NataDB.ClientContactData contactData = nataDB.getClientContactData(context, contactID);
                                if (contactData != null) {
                                    clientName = contactData.getName();
                                    phone1 = contactData.getPhone1();
                                    phone2 = contactData.getPhone2();
                                }
                            }
                            // Picks the first usable phone: phone1 if non-empty, else phone2, else
                            // "". For example phone1 null and phone2 "555" gives "555".
                            if (Strings.isNullOrEmpty(phone1)) {
                                if (Strings.isNullOrEmpty(phone2)) {
                                    phone1 = "";
                                } else
                                    phone1 = phone2;
                            }
                            final TreatmentsTracking item = new TreatmentsTracking(_ID, clientId, itemId, clientName, name);
                            item.setPhoneNumber(phone1);
                            // Most recent past appointment with this treatment
                            qry = "SELECT " +
                                    "APPOINTMENTS_TABLE._id AS " + APPOINTMENT_ID_ALIAS + ", " +
                                    "APPOINTMENTS_TABLE.CLIENT_ID, " +
                                    "APPOINTMENTS_TABLE.START_TIME, " +
                                    "TREATMENTS_TABLE._id AS " + TREATMENTS_ID_ALIAS + ", " +
                                    "TREATMENTS_TABLE.NAME" +
                                    " FROM APPOINTMENTS_TABLE" +
                                    " INNER JOIN TREATMENTS_TABLE" +
                                    " ON TREATMENTS_TABLE.APPOINTMENT_ID" +
                                    "=" + APPOINTMENT_ID_ALIAS +
                                    " WHERE START_TIME < ? " +
                                    " AND CLIENT_ID = ? " +
                                    " AND CANCELED = ? " +
                                    " AND TREATMENTS_TABLE.NAME = ? " +
                                    " ORDER BY START_TIME" +
                                    " DESC  LIMIT 1";
                            // Each query reads the clock separately, so the two queries may use
                            // slightly different values of now; an appointment starting at exactly
                            // that moment matches neither query.
                            try (Cursor cursor2 = db.rawQuery(qry, new String[]{Long.toString(System.currentTimeMillis()), Long.toString(clientId), Integer.toString(0), item.getItemName()})) {
                                if ((cursor2 != null) && cursor2.moveToFirst()) {
                                    item.setLastAppointmentID(cursor2.getLong(cursor2.getColumnIndex(APPOINTMENT_ID_ALIAS)));
                                    item.setLastAppointmentTime(cursor2.getLong(cursor2.getColumnIndex("START_TIME")));
                                    System.out.println("lastAppointmentID: " + item.getLastAppointmentID() + ", lastAppointmentTime:  " + item.getLastAppointmentTime());
                                }
                            }
                            // Nearest upcoming appointment with this treatment
                            qry = "SELECT " +
                                    "APPOINTMENTS_TABLE._id AS " + APPOINTMENT_ID_ALIAS + ", " +
                                    "APPOINTMENTS_TABLE.CLIENT_ID, " +
                                    "APPOINTMENTS_TABLE.START_TIME, " +
                                    "TREATMENTS_TABLE._id AS " + TREATMENTS_ID_ALIAS + ", " +
                                    "TREATMENTS_TABLE.NAME" +
                                    " FROM APPOINTMENTS_TABLE" +
                                    " INNER JOIN TREATMENTS_TABLE" +
                                    " ON TREATMENTS_TABLE.APPOINTMENT_ID" +
                                    "=" + APPOINTMENT_ID_ALIAS +
                                    " WHERE START_TIME > ? " +
                                    " AND CLIENT_ID = ? " +
                                    " AND CANCELED = ? " +
                                    " AND TREATMENTS_TABLE.NAME = ? " +
                                    " ORDER BY START_TIME" +
                                    " ASC  LIMIT 1";
                            try (Cursor cursor3 = db.rawQuery(qry, new String[]{Long.toString(System.currentTimeMillis()), Long.toString(clientId), Integer.toString(0), item.getItemName()})) {
                                if ((cursor3 != null) && cursor3.moveToFirst()) {
                                    item.setNextAppointmentID(cursor3.getLong(cursor3.getColumnIndex(APPOINTMENT_ID_ALIAS)));
                                    item.setNextAppointmentTime(cursor3.getLong(cursor3.getColumnIndex("START_TIME")));
                                    System.out.println("nextAppointmentID: " + item.getNextAppointmentID() + "nextAppointmentTime:  " + item.getNextAppointmentTime());
                                }
                            }
                            // The item is added even when neither appointment query found a row;
                            // its appointment fields then stay 0.
                            treatmentsTrackingList.add(item);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (SQLException ex) {
            Log.e(TAG, ": ", ex);
        }
        // On SQLException the rows already read are still returned, so a failure can give a
        // partial list.
        return treatmentsTrackingList;
    }

    /**
     * True only when exactly one row was removed; the timestamp is updated even when no row
     * matched.
     */
    static boolean delete(NataDB nataDB, long id) {
        try (SQLiteDatabase db = nataDB.getWritableDatabase()) {
            final int numRowsDeleted = db.delete(ItemEntry.TABLE_NAME,
                    "_id=?",
                    new String[]{String.valueOf(id)});
            nataDB.updateTimestamp();
            return (numRowsDeleted == 1);
        } catch (SQLException ex) {
            Log.e(TAG, ": ", ex);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // private/protected methods ----------------------------------------
    // ------------------------------------------------------------------
    private void setLastAppointmentID(long lastAppointmentID) {
        this.lastAppointmentID = lastAppointmentID;
    }

    private void setLastAppointmentTime(long lastAppointmentTime) {
        this.lastAppointmentTime = lastAppointmentTime;
    }

    private void setNextAppointmentID(long nextAppointmentID) {
        this.nextAppointmentID = nextAppointmentID;
    }

    private void setNextAppointmentTime(long nextAppointmentTime) {
        this.nextAppointmentTime = nextAppointmentTime;
    }

    private void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    // ------------------------------------------------------------------
    // For Comparable interface
    // ------------------------------------------------------------------
    @Override
    public int compareTo(TreatmentsTracking another) {
        // The comparison is case-sensitive, so names differing only in case sort apart.
        final int value = clientName.compareTo(another.clientName);
        if (value == 0)
            return itemName.compareTo(another.itemName);
        else
            return value;
    }

    // ------------------------------------------------------------------
    // Getter methods ---------------------------------------------------
    // ------------------------------------------------------------------
    long getClientID() {
        return clientID;
    }

    String getClientName() {
        return clientName;
    }

    public String getItemName() {
        return itemName;
    }

    long getLastAppointmentID() {
        return lastAppointmentID;
    }

    long getLastAppointmentTime() {
        return lastAppointmentTime;
    }

    long getNextAppointmentID() {
        return nextAppointmentID;
    }

    long getNextAppointmentTime() {
        return nextAppointmentTime;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    long getPriceListID() {
        return priceListID;
    }

    // ------------------------------------------------------------------------------
    // ItemEntry ------------------------------------------------------
    // ------------------------------------------------------------------------------
    @SuppressWarnings("WeakerAccess")
    public static class ItemEntry implements INataItemEntry {

        static final String TABLE_NAME = "TREATMENTS_TRACKING_TABLE";
        static final String COLUMN_NAME_CLIENT_ID = "CLIENT_ID";
        static final String COLUMN_NAME_PRICE_LIST_ID = "PRICE_LIST_ID";

        /**
         * Rows keep only the two foreign ids; names, phones and appointments are looked up again
         * on each load rather than stored.
         */
        private final static String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                TABLE_NAME + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                COLUMN_NAME_CLIENT_ID + " INTEGER, " +
                COLUMN_NAME_PRICE_LIST_ID + " INTEGER)";

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate: " + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade: oldVersion: " + oldVersion + ", " + newVersion);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "onDowngrade - No Change.");
        }

        /**
         * Order matches the table definition: _id, client id, price-list id.
         */
        public static final String[] COLUMNS = {
                "_id",
                COLUMN_NAME_CLIENT_ID,
                COLUMN_NAME_PRICE_LIST_ID
        };

        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }
    }
}
