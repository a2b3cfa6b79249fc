/*
 * A treatment group tied to a client, with the client's ID and name, a group name, price, start
 * time, an active flag and an in-memory list of member treatments, plus the SQLite schema for its
 * table. It is built either from a client and a price list item (active, started now, ID -1) or
 * from stored values, where the active flag arrives as an integer. The treatment list has no
 * column in ItemEntry and starts empty in both constructors.
 */
package com.dordarel.nata.calendar;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.google.common.collect.Lists;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.pricelist.PriceListItem;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class TreatmentGroup extends NataComponent implements Serializable {

    /**
     * clientName is a copy of the client's full name taken at creation, stored next to the ID.
     */
    private long                clientID;
    private String              clientName;
    private String              name;
    private boolean             active;
    private float               price;
    private long                startTime;
    /**
     * A mutable list returned directly by getTreatmentList, so callers' changes affect this group.
     */
    private List<Treatment>     treatmentList = Lists.newArrayList();

    public static class ItemEntry implements INataItemEntry {

        public static final String TABLE_NAME = "TREATMENTS_GROUP_TABLE";

        public static final String COLUMN_NAME_CLIENT_ID        = "CLIENT_ID";
        public static final String COLUMN_NAME_CLIENT_NAME      = "CLIENT_NAME";
        public static final String COLUMN_NAME_NAME             = "NAME";
        public static final String COLUMN_NAME_PRICE            = "PRICE";
        public static final String COLUMN_NAME_START_TIME       = "START_TIME";
        public static final String COLUMN_NAME_IS_ACTIVE        = "IS_ACTIVE";

        public static final String COLUMNS[] = {

                BaseColumns._ID,
                COLUMN_NAME_CLIENT_ID,
                COLUMN_NAME_CLIENT_NAME,
                COLUMN_NAME_NAME,
                COLUMN_NAME_PRICE,
                COLUMN_NAME_START_TIME,
                COLUMN_NAME_IS_ACTIVE
        };

        /**
         * IS_ACTIVE defaults to 1, which the stored-values constructor reads as active.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        BaseColumns._ID +                    " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_CLIENT_ID +              " INTEGER, " +
                        COLUMN_NAME_CLIENT_NAME +            " TEXT, " +
                        COLUMN_NAME_NAME +                   " TEXT, " +
                        COLUMN_NAME_PRICE +                  " FLOAT, " +
                        COLUMN_NAME_START_TIME +             " INTEGER, " +
                        COLUMN_NAME_IS_ACTIVE +              " INTEGER DEFAULT 1)";

        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            System.out.println("onCreate: " + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * Upgrade database version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            System.out.println("onUpgrade.");

            // Trace: from any version below 62 the table is created; from 62 to 78 nothing runs;
            // from 79 up, CREATE TABLE IF NOT EXISTS leaves an existing table alone.
            if( (oldVersion < 79) ) {

                if( (oldVersion < 62) )
                    db.execSQL(SQL_CREATE_TABLE);

            } else {
                db.execSQL(SQL_CREATE_TABLE);
            }

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            System.out.println("onDowngrade - No Change.");
        }
    }

    /**
     * Starts active, with the current time as start time and the price list item's name and price.
     */
    TreatmentGroup(Client client, final PriceListItem itm) {

        super(-1);

        this.clientID       = client.getID();
        this.clientName     = client.getFullName();
        this.name           = itm.getItemName();
        this.price          = itm.getPrice();
        this.startTime      = System.currentTimeMillis();
        this.active         = true;
    }

    /**
     * Only isActiveInt 1 means active; 0, 2 or any other value gives an inactive group.
     */
    public TreatmentGroup(long ID, long clientID, String clientName, String name, float price, long startTime, int isActiveInt) {
        super(ID);

        this.clientID       = clientID;
        this.clientName     = clientName;
        this.name           = name;
        this.price          = price;
        this.startTime      = startTime;
        this.active         = (isActiveInt == 1);
    }

    /**
     * Delegates to the three-argument formatter inherited from NataComponent, using this group's
     * price.
     */
    public String getPriceFormattedString(String currencySymbol) {
        return getPriceFormattedString(price, false, currencySymbol);
    }

    /**
     * Only appends, and a treatment added twice appears twice. The treatment's own group link is
     * set separately through Treatment.setTreatmentGroup.
     */
    public void addTreatment(Treatment treatment) {
        treatmentList.add(treatment);
    }

    /**
     * An inactive group reads "NON-ACTIVE" in the string.
     */
    @Override
    public String toString() {
        return "TreatmentGroup (ID: " + getID() + ") - " + (active ? "" : "NON-") +  "ACTIVE : "
                + name + " for " + getClientName() + ", Price: " + price;
    }

    public long getClientID() {
        return clientID;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Mirrors the constructor for the IS_ACTIVE column: 1 when active, otherwise 0.
     */
    public int getIsActiveInt() {

        return (active? 1 : 0);
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<Treatment> getTreatmentList() {
        return treatmentList;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
