/*
 * Models one price list entry, which is a standalone treatment, a group header or a child
 * treatment inside a group. A group keeps its children in childrenList, and each child points back
 * to its header through parentGroup. The full name, which is the parent name plus the child name,
 * drives sorting so that children line up under their header. ItemEntry defines the SQLite table
 * that stores these entries, with type kept as an integer, group membership kept as GROUP_ID, and
 * schema migrations keyed on database version. Type maps the stored integers back to enum values
 * and turns any unmatched value into UNKNOWN.
 */
package com.dordarel.nata.pricelist;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.common.collect.Lists;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;
import com.dordarel.nata.db.NataDB;

import java.io.Serializable;
import java.util.List;

/**
 * <code>PriceListItem</code> is the price list item - can be single line treatment,
 * group header or child item.
 */
public class PriceListItem extends NataComponent implements Comparable<PriceListItem>, Serializable {
    /**
     * Column default for INCLUDE_IN_HAIR_COLOR, used both in the CREATE statement and in the
     * upgrade that adds the column.
     */
    private static final int INCLUDE_IN_HAIR_COLOR_DEF = 0;
    private static final Type TYPE_DEF = Type.SINGLE;
    /**
     * -1 is the field default and the column default for GROUP_ID, so rows and items created
     * without a group carry -1.
     */
    private static final long GROUP_ID_DEF = -1;
    private static final String TAG = "PriceListItem";
    private Type type; // Single Price List Item, Group Header or Child.
    private String itemName;
    private int duration;
    private float price;
    private boolean includeInHairColor = false;
    private long groupID = GROUP_ID_DEF;
    /**
     * Defaults to 1 for constructors that do not set it; the column itself has no SQL default.
     */
    private int numberOfTreatments = 1;
    private PriceListItem parentGroup = null; // Header of the group this item belongs to.
    private List<PriceListItem> childrenList; // Treatments in this group.

    /**
     * Full constructor from stored values: the integer flag is converted to the boolean field
     * through the inherited helper. parentGroup is left null, so a CHILD built here reports only
     * its own name from getFullItemName until setParentGroup links it.
     */
    public PriceListItem(long id, Type type, String itemName, int duration, float price, int includeInHairColorInt, long groupID,
                         int numberOfTreatments) {
        super(id);
        this.childrenList = Lists.newArrayList();
        this.type = type;
        this.itemName = itemName;
        this.duration = duration;
        this.price = price;
        this.groupID = groupID;
        this.numberOfTreatments = numberOfTreatments;
        setIncludeInHairColorInt(includeInHairColorInt);

    }

    /**
     * Builds an unsaved item with id -1. groupID stays -1 and numberOfTreatments stays 1.
     */
    PriceListItem(Type type, String itemName, int duration, float price, boolean includeInHairColor, List<PriceListItem> childrenList) {
        super(-1L);
        this.childrenList = Lists.newArrayList();
        this.type = type;
        this.itemName = itemName;
        this.duration = duration;
        this.price = price;
        this.includeInHairColor = includeInHairColor;
        this.childrenList = childrenList;
    }

    /**
     * Builds an unsaved, zero-priced child row for the given group. The caller must call
     * setType(GROUP) if the row turns out to be a header.
     */
    public PriceListItem(String itemName, int duration, int numberOfTreatments, long groupID) {
        super(-1L);
        this.childrenList = Lists.newArrayList();
        this.type = Type.CHILD; // Assume this is child UNLESS it becomes parent (group).
        this.itemName = itemName;
        this.duration = duration;
        this.price = 0;
        this.groupID = groupID;
        this.numberOfTreatments = numberOfTreatments;
        this.includeInHairColor = false;

    }

    /**
     * Compares the "\n"-joined full names with case-sensitive String.compareTo. For example,
     * "Color" < "Color\nRoots" because it is a prefix, and "Color\nRoots" < "Color Fix" because
     * '\n' (10) is below ' ' (32). Children therefore sort directly after their own header and
     * before any sibling name that extends it.
     */
    @Override
    public int compareTo(PriceListItem o) {
        // Group Sort Name includes name of parent group as this should be (primary) sort order.
        return getFullItemName().compareTo(o.getFullItemName());
    }

    public String getFullItemName() {
        return getFullItemName("\n");
    }

    /**
     * A parent prefix is added only when the type is CHILD and parentGroup is set. Otherwise, for
     * example for an unlinked child, a group or a single, the plain itemName comes back.
     */
    public String getFullItemName(String separator) {
        if (this.isChild()) {
            PriceListItem parentGroup1 = this.getParentGroup();
            if (parentGroup1 != null) {
                return parentGroup1.getItemName() + separator + this.itemName;
            } // Child without a Group is not child...
        }
        return this.itemName;
    }

    public boolean isGroup() {
        return this.type == Type.GROUP;
    }

    public boolean isChild() {
        return this.type == Type.CHILD;
    }

    /**
     * Formats without a currency sign; the adapter's search matches against this string.
     */
    public String getPriceFormattedString() {
        return getPriceFormattedString(this.price, false);
    }

    public String getPriceFormattedString(final String currencySign) {
        return getPriceFormattedString(this.price, false, currencySign);
    }

    /**
     * Converts the boolean back to the integer form stored in the INCLUDE_IN_HAIR_COLOR column.
     */
    public int getIncludeInHairColorInt() {
        return getValueAsInt(this.includeInHairColor);
    }

    private void setIncludeInHairColorInt(int includeInHairColorInt) {
        this.includeInHairColor = getValueAsBoolean(includeInHairColorInt);
    }

    /**
     * Only appends to the list; it sets neither the child's parentGroup nor its groupID, so
     * callers must link both sides.
     */
    public void addChildPriceListItem(final PriceListItem priceListItem) {
        this.childrenList.add(priceListItem);
    }

    /**
     * Returns the live list, so changes made through it change this item.
     */
    public List<PriceListItem> getChildrenList() {
        return childrenList;
    }

    public int getDuration() {
        return duration;
    }

    public long getGroupID() {
        return groupID;
    }

    public String getItemName() {
        return itemName;
    }

    public int getNumberOfTreatments() {
        return numberOfTreatments;
    }

    public PriceListItem getParentGroup() {
        return parentGroup;
    }

    public float getPrice() {
        return price;
    }

    public Type getType() {
        return type;
    }

    public boolean isIncludeInHairColor() {
        return includeInHairColor;
    }

    public void setChildrenList(List<PriceListItem> childrenList) {
        this.childrenList = childrenList;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    void setIncludeInHairColor(boolean includeInHairColor) {
        this.includeInHairColor = includeInHairColor;
    }

    void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setParentGroup(PriceListItem parentGroup) {
        this.parentGroup = parentGroup;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Uses the "\n" full name, so a child's text spans two lines.
     */
    @Override
    public String toString() {
        return getFullItemName() + " (ID: " + getID() + ") Price: " + price + ", Duration: " + duration;
    }

    /**
     * Table schema and version migrations for price list rows.
     */
    public static class ItemEntry implements INataItemEntry {

        public static final String TABLE_NAME = "PRICE_LIST_TABLE";
        public static final String COLUMN_NAME_TYPE = "TYPE";
        public static final String COLUMN_NAME_ITEM_NAME = "ITEM_NAME";
        public static final String COLUMN_NAME_DURATION = "DURATION";
        public static final String COLUMN_NAME_PRICE = "PRICE";
        public static final String COLUMN_NAME_INCLUDE_IN_HAIR_COLOR = "INCLUDE_IN_HAIR_COLOR";
        public static final String COLUMN_NAME_GROUP_ID = "GROUP_ID";
        public static final String COLUMN_NAME_NUMBER_OF_TREATMENTS = "NUMBER_OF_TREATMENTS";

        /**
         * Defaults: TYPE is 0 (SINGLE), INCLUDE_IN_HAIR_COLOR is 0 and GROUP_ID is -1.
         * NUMBER_OF_TREATMENTS has no default, so rows inserted without it hold NULL.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_TYPE + " INTEGER DEFAULT " + TYPE_DEF.getVal() + ", " +
                        COLUMN_NAME_ITEM_NAME + " TEXT, " +
                        COLUMN_NAME_DURATION + " INTEGER, " +
                        COLUMN_NAME_PRICE + " FLOAT, " +
                        COLUMN_NAME_INCLUDE_IN_HAIR_COLOR + " INTEGER DEFAULT " + INCLUDE_IN_HAIR_COLOR_DEF + ", " +
                        COLUMN_NAME_GROUP_ID + " INTEGER DEFAULT " + GROUP_ID_DEF + ", " +
                        COLUMN_NAME_NUMBER_OF_TREATMENTS + " INTEGER)";

        /**
         * Lists the columns in the same order as the CREATE statement.
         */
        public static final String[] COLUMNS = {
                BaseColumns._ID,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_ITEM_NAME,
                COLUMN_NAME_DURATION,
                COLUMN_NAME_PRICE,
                COLUMN_NAME_INCLUDE_IN_HAIR_COLOR,
                COLUMN_NAME_GROUP_ID,
                COLUMN_NAME_NUMBER_OF_TREATMENTS,
        };

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Log.i(TAG, "onCreate: " + SQL_CREATE_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * The version checks are cumulative, not exclusive. For example, oldVersion 30 runs all
         * three blocks (add INCLUDE_IN_HAIR_COLOR, add TYPE, GROUP_ID and NUMBER_OF_TREATMENTS,
         * then rebuild), and oldVersion 59 runs only the rebuild. Any version of 79 or more takes
         * the else branch.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade.");
            if (oldVersion < 79) {
                if (oldVersion < 36) {
                    sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_INCLUDE_IN_HAIR_COLOR + " INTEGER DEFAULT " + INCLUDE_IN_HAIR_COLOR_DEF);
                    Log.i(TAG, "onUpgrade - Added " + COLUMN_NAME_INCLUDE_IN_HAIR_COLOR + " Column.");
                }
                if (oldVersion < 58) {
                    NataDB.alterTableAddColumn(sqLiteDatabase, TABLE_NAME, COLUMN_NAME_TYPE, " INTEGER DEFAULT " + TYPE_DEF.getVal());
                    NataDB.alterTableAddColumn(sqLiteDatabase, TABLE_NAME, COLUMN_NAME_GROUP_ID, " INTEGER DEFAULT " + GROUP_ID_DEF);
                    NataDB.alterTableAddColumn(sqLiteDatabase, TABLE_NAME, COLUMN_NAME_NUMBER_OF_TREATMENTS, " INTEGER");
                }
                // Hands NataDB.reCreateTable the full column list and a CREATE statement identical
                // to SQL_CREATE_TABLE.
                if (oldVersion < 60) {
                    String sqlCreateTable =
                            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                                    COLUMN_NAME_TYPE + " INTEGER DEFAULT " + TYPE_DEF.getVal() + ", " +
                                    COLUMN_NAME_ITEM_NAME + " TEXT, " +
                                    COLUMN_NAME_DURATION + " INTEGER, " +
                                    COLUMN_NAME_PRICE + " FLOAT, " +
                                    COLUMN_NAME_INCLUDE_IN_HAIR_COLOR + " INTEGER DEFAULT " + INCLUDE_IN_HAIR_COLOR_DEF + ", " +
                                    COLUMN_NAME_GROUP_ID + " INTEGER DEFAULT " + GROUP_ID_DEF + ", " +
                                    COLUMN_NAME_NUMBER_OF_TREATMENTS + " INTEGER)";

                    NataDB.reCreateTable(sqLiteDatabase,
                            TABLE_NAME,
                            new String[]{
                                    BaseColumns._ID,
                                    COLUMN_NAME_TYPE,
                                    COLUMN_NAME_ITEM_NAME,
                                    COLUMN_NAME_DURATION,
                                    COLUMN_NAME_PRICE,
                                    COLUMN_NAME_INCLUDE_IN_HAIR_COLOR,
                                    COLUMN_NAME_GROUP_ID,
                                    COLUMN_NAME_NUMBER_OF_TREATMENTS,
                            },
                            sqlCreateTable);
                }
            } else {
                // CREATE TABLE IF NOT EXISTS adds the table when it is absent and leaves an
                // existing table untouched.
                sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Downgrades leave the table and its data as they are.
            Log.i(TAG, "onDowngrade - No Change.");
        }

        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }
    }

    /**
     * val is the integer written to the TYPE column; SINGLE (0) matches the column default.
     */
    public enum Type {
        SINGLE(0), GROUP(1), CHILD(2), UNKNOWN(-1);
        private int val;

        Type(int val) {
            this.val = val;
        }

        /**
         * Linear scan over values(), so parse(2) gives CHILD. Any value with no match, such as 5,
         * falls back to UNKNOWN, and -1 also yields UNKNOWN through a direct match.
         */
        public static Type parse(int id) {
            Type type = null; // Default
            for (Type type1 : Type.values()) {
                if (type1.getVal() == id) {
                    type = type1;
                    break;
                }
            }
            if (type == null) type = UNKNOWN;
            return type;
        }

        public int getVal() {
            return val;
        }
    }
}
