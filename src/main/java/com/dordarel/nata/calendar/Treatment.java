/*
 * A treatment line item linked to an appointment, with a name, a duration in minutes, a price and
 * an optional group, plus the SQLite schema for its table. ItemEntry creates TREATMENTS_TABLE,
 * where a treatment row references its appointment row, and migrates older layouts according to
 * the old version number. Instances come from a price list item, a copy of another treatment, or
 * stored column values. setTreatmentGroup links a group and takes its ID, and the name methods
 * prefix the group's name only when a group object is attached.
 */
package com.dordarel.nata.calendar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dordarel.nata.R;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.db.NataDB;
import com.dordarel.nata.pricelist.PriceListItem;

import java.io.Serializable;

public class Treatment extends NataComponent implements Serializable {

    /**
     * Stored as the group column default; a value of 0 or less fails the groupID > 0 test in
     * isBelongsToGroup.
     */
    private static final int GROUP_ID_DEF = 0;

    private long    appointmentID;
    private int     duration;
    private long    groupID;
    private String  name;
    private float   price;

    /**
     * Not set by the stored-values constructor; it is filled only by setTreatmentGroup or copied
     * from another treatment.
     */
    private TreatmentGroup treatmentGroup = null;

    public static class ItemEntry implements INataItemEntry {

        public static final String TABLE_NAME = "TREATMENTS_TABLE";

        public static final String COLUMN_NAME_APPOINTMENT_ID   = "APPOINTMENT_ID";
        public static final String COLUMN_NAME_GROUP_ID         = "GROUP_ID";
        public static final String COLUMN_NAME_NAME             = "NAME";
        public static final String COLUMN_NAME_DURATION         = "DURATION";
        public static final String COLUMN_NAME_PRICE            = "PRICE";

        /**
         * Column order matches the table layout in SQL_CREATE_TABLE.
         */
        public static final String COLUMNS[] = {

                BaseColumns._ID,
                COLUMN_NAME_APPOINTMENT_ID,
                COLUMN_NAME_GROUP_ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_DURATION,
                COLUMN_NAME_PRICE
        };

        /**
         * The appointment column cascades deletes, so removing an appointment row also removes its
         * treatments when SQLite foreign-key enforcement is on.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        BaseColumns._ID +                    " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_APPOINTMENT_ID +         " INTEGER REFERENCES APPOINTMENTS_TABLE(_id) ON DELETE CASCADE, " +
                        COLUMN_NAME_GROUP_ID +               " INTEGER DEFAULT " + GROUP_ID_DEF + ", " +
                        COLUMN_NAME_NAME +                   " TEXT, " +
                        COLUMN_NAME_DURATION +               " INTEGER, " +
                        COLUMN_NAME_PRICE +                  " FLOAT)";

        // Table layout before the group column was added
        private static final String SQL_CREATE_TABLE_NO_GROUP =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        BaseColumns._ID +                    " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_APPOINTMENT_ID +         " INTEGER REFERENCES APPOINTMENTS_TABLE(_id) ON DELETE CASCADE, " +
                        COLUMN_NAME_NAME +                   " TEXT, " +
                        COLUMN_NAME_DURATION +               " INTEGER, " +
                        COLUMN_NAME_PRICE +                  " FLOAT)";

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

            // Trace: from version 60, the table is rebuilt in the no-group layout with the five
            // pre-group columns, then the group column is added. From 61, only the column is
            // added. From 62 to 78, nothing runs. From 79 up, CREATE TABLE IF NOT EXISTS runs,
            // which leaves an existing table alone. The rebuild uses the no-group layout because
            // the next step adds the group column.
            if( (oldVersion < 79) ) {

                if( (oldVersion < 61) )
                    NataDB.reCreateTable( db, TABLE_NAME, new String[]{
                            BaseColumns._ID,
                            COLUMN_NAME_APPOINTMENT_ID,
                            COLUMN_NAME_NAME,
                            COLUMN_NAME_DURATION,
                            COLUMN_NAME_PRICE},  SQL_CREATE_TABLE_NO_GROUP);

                if( (oldVersion < 62) )
                    NataDB.alterTableAddColumn( db, TABLE_NAME, COLUMN_NAME_GROUP_ID, " INTEGER DEFAULT " + GROUP_ID_DEF);

            } else {
                db.execSQL(SQL_CREATE_TABLE);
            }
        }

        /**
         * Leaves the schema unchanged on downgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            System.out.println("onDowngrade - No Change.");
        }
    }


    /**
     * ID, appointment and group are all -1, so the new treatment is unsaved, unattached and not in
     * a group.
     */
    Treatment(final PriceListItem itm) {

        this(-1, -1, -1, itm.getItemName(),  itm.getPrice(), itm.getDuration());
    }

    /**
     * Gets ID -1 as an unsaved copy; it shares the source's TreatmentGroup object rather than
     * copying it.
     */
    Treatment(Treatment srcItem) {

        super(-1);

        this.appointmentID  = srcItem.getAppointmentID();
        this.name           = srcItem.getName();
        this.price          = srcItem.getPrice();
        this.duration       = srcItem.getDuration();
        this.groupID        = srcItem.getGroupID();
        this.treatmentGroup = srcItem.getTreatmentGroup();
    }

    /**
     * Leaves treatmentGroup null, so the group name prefix and isBelongsToGroup stay off until
     * setTreatmentGroup is called.
     */
    public Treatment(long ID, final long appointmentID, final long groupID, final String name, final float price, final int duration) {
        super(ID);

        this.appointmentID  = appointmentID;
        this.groupID        = groupID;
        this.name           = name;
        this.price          = price;
        this.duration       = duration;
    }

    /**
     * The argument must be non-null because its ID is read; groupID follows the group's own ID.
     */
    public void setTreatmentGroup(final TreatmentGroup treatmentGroup) {
        this.treatmentGroup = treatmentGroup;
        this.groupID = treatmentGroup.getID();
    }

    public String getFullItemName() {
        return getFullItemName("\n");
    }

    /**
     * Example: with group "Massage", name "Back" and separator ": ", the result is "Massage:
     * Back". With no group object it is just "Back", even if groupID is set.
     */
    public String getFullItemName(final String separator) {

        if (treatmentGroup != null) {
            return treatmentGroup.getName() + separator + name;
        } else {
            return name;
        }
    }

    /**
     * Omits any group prefix; e.g. name "Back" with duration 30 gives "Back 30 " followed by the
     * localized minutes label.
     */
    public String toDayDisplayString(final Context context) {
        return name + " " + duration + " " + context.getString(R.string.calendar_minutes);
    }

    /**
     * Same as the day string, but with the group name prefixed and separated by ": " when a group
     * is attached.
     */
    CharSequence toMoveToBalanceDisplayString(Context context) {
        return getFullItemName(": ") + " " + duration + " " + context.getString(R.string.calendar_minutes);
    }

    @Override
    public String toString() {
        return "Treatment (ID: " + getID() + "): " + name + " " + duration + " Minutes, Price: " + price;
    }

    public long getAppointmentID() {
        return appointmentID;
    }

    public int getDuration() {
        return duration;
    }

    public long getGroupID() {
        return groupID;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public TreatmentGroup getTreatmentGroup() {
        return treatmentGroup;
    }

    /**
     * Needs both an attached group object and a positive ID; a price-list treatment with groupID
     * -1 fails this.
     */
    public boolean isBelongsToGroup() {
        return (treatmentGroup != null) && (groupID > 0);
    }

    /**
     * Changes only the ID, so it can differ from the attached group object's ID.
     */
    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }
}
