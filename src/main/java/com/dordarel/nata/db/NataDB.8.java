package com.dordarel.nata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.haircolor.HairColorCompanyData;
import com.dordarel.nata.haircolor.HairColorData;
import com.dordarel.nata.haircolor.HairColorOxygenRow;
import com.dordarel.nata.haircolor.HairColorRow;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static, so all helper instances share one change time; it stays 0 until the first write in this
 * process.
 */
public final class NataDB extends SQLiteOpenHelper {
    private static final AtomicLong lastUpdateTimestamp = new AtomicLong(0);

    /**
     * Syncs the company table with the given data: first adds missing companies and product lines,
     * then deletes rows the data no longer lists. Existing rows are never changed.
     */
    public void hairColorCompanyDataSave(final Context context, final HairColorCompanyData hairColorCompanyData) {
        try (SQLiteDatabase db = getWritableDatabase()) {

            for (String company : hairColorCompanyData.getCompanyList()) {
                List<String> productLineList = hairColorCompanyData.getProductLineList(company);
                // A company without a product line list is skipped completely, so even its company
                // row is not added.
                if (productLineList == null) {
                    continue;
                }

                // Company rows are stored with an empty COMPANY_NAME; product line rows carry
                // their company's name.
                if (!hairColorCompanyIsItemExists(db, company, null)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("NAME", company);
                    contentValues.put("COMPANY_NAME", "");

                    // Insert the new row, returning the primary key value of the new row
                    long newRowId = db.insert("HAIR_COLOR_COMPANY_TABLE", null, contentValues);

                    updateTimestamp();

                    Log.d("NataDB", "New newRowID: " + newRowId);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Company Add");
                }

                for (final String productLine : productLineList) {
                    if (hairColorCompanyIsItemExists(db, company, productLine)) {
                        continue;
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("NAME", productLine);
                    contentValues.put("COMPANY_NAME", company);

                    // Insert the new row, returning the primary key value of the new row
                    long newRowId = db.insert("HAIR_COLOR_COMPANY_TABLE", null, contentValues);

                    updateTimestamp();

                    Log.d("NataDB", "New newRowID: " + newRowId);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Product Line Add");
                }
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        // Delete Removed Items

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_COMPANY_TABLE", HairColorCompanyData.ItemEntry.COLUMNS, null, null, null, null, null)) {

            // IDs are collected first and deleted after the cursor is read, so rows are not
            // removed while the cursor walks the same table.
            List<Long> deleteIDList = Lists.newArrayList();

            if (cursor.moveToFirst()) {
                // Get the data
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("NAME"));
                    String companyName = cursor.getString(cursor.getColumnIndex("COMPANY_NAME"));

                    // Both null and empty COMPANY_NAME count as a company row here.
                    if (companyName == null || companyName.isEmpty()) {
                        // Company
                        if (!hairColorCompanyData.isCompanyExists(name)) {
                            deleteIDList.add(id);
                        }
                    } else {
                        // Product Line
                        if (!hairColorCompanyData.isProductLineExists(companyName, name)) {
                            deleteIDList.add(id);
                        }
                    }
                } while (cursor.moveToNext());
            }

            for (long rowID : deleteIDList) {
                String selection = "_id=?";
                String[] selectionArgs = {String.valueOf(rowID)};
                int delCount = db.delete("HAIR_COLOR_COMPANY_TABLE", selection, selectionArgs);
                updateTimestamp();
                Log.i("NataDB", "" + delCount + " Rows Deleted from HAIR_COLOR_COMPANY_TABLE");
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Passing a null productLine looks up the company row itself. String.valueOf turns a null
     * company into the text "null".
     */
    private boolean hairColorCompanyIsItemExists(final SQLiteDatabase db, final String company, final String productLine) {
        // Names are bound as arguments so quotes in them cannot break the query
        String selectQuery = "SELECT * FROM HAIR_COLOR_COMPANY_TABLE WHERE ";
        String[] selectionArgs;
        if (productLine == null) {
            selectQuery += "NAME = ? AND COMPANY_NAME = ''";
            selectionArgs = new String[]{String.valueOf(company)};
        } else {
            selectQuery += "NAME = ? AND COMPANY_NAME = ?";
            selectionArgs = new String[]{productLine, String.valueOf(company)};
        }

        try (Cursor c = db.rawQuery(selectQuery, selectionArgs)) {
            if (c.moveToFirst()) {
                return c.getInt(0) > 0;
            }
        }

        return false;
    }

    /**
     * Saves the parent row, then adds child rows that have no ID yet, then deletes stored child
     * rows that are no longer in the lists. Child rows that already have an ID are not updated.
     * getTreatment() must not be null.
     */
    public void hairColorDataSave(final Context context, final HairColorData hairColorData) {
        final long treatmentID = hairColorData.getTreatment().getID();
        final long hairColorDataID = hairColorData.getID();

        // Both cursors select by the data ID read before the parent row is saved.
        try (SQLiteDatabase db = getWritableDatabase();
             Cursor hairColorOxygenRowCursor = db.query("HAIR_COLOR_OXYGEN_TABLE", HairColorOxygenRow.ItemEntry.COLUMNS, "HAIR_COLOR_DATA_ID=?",
                     new String[]{String.valueOf(hairColorDataID)}, null, null, null, null);
             Cursor hairColorRowCursor = db.query("HAIR_COLOR_TABLE", HairColorRow.ItemEntry.COLUMNS, "HAIR_COLOR_DATA_ID=?",
                     new String[]{String.valueOf(hairColorDataID)}, null, null, null, null)) {

            // HAIR_COLOR_DATA_TABLE

            {
                // The parent is saved first so that a new row's ID is set before the child rows
                // copy it into HAIR_COLOR_DATA_ID.
                ContentValues contentValues = new ContentValues();
                contentValues.put("TREATMENT_ID", treatmentID);
                contentValues.put("COLOR_COMPANY_NAME", hairColorData.getColorCompanyName());
                contentValues.put("COLOR_PRODUCT_LINE", hairColorData.getColorProductLine());
                contentValues.put("COMMENTS", hairColorData.getComments());

                // Insert/Update the new row, returning the primary key value of the new row
                if (hairColorData.hasID()) {
                    // -- update the existing row -----
                    int count = db.update("HAIR_COLOR_DATA_TABLE", contentValues, "_id=" + hairColorDataID, null);
                    // A count other than 1 is only logged; the child tables are still saved.
                    if (count != 1) {
                        Log.e("NataDB", "Failed to Update : HAIR_COLOR_DATA_TABLE");
                    }
                } else {
                    // -- add a new row -----
                    long newRowID = db.insert("HAIR_COLOR_DATA_TABLE", null, contentValues);
                    Log.d("NataDB", "New Color Data ID: " + newRowID);
                    hairColorData.setID(newRowID);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Data Add");
                }
                updateTimestamp();
            }

            // HAIR_COLOR_OXYGEN_TABLE

            {
                final List<HairColorOxygenRow> hairColorOxygenRowList = hairColorData.getOxygenList();

                for (final HairColorOxygenRow hairColorOxygenRow : hairColorOxygenRowList) {
                    // Rows with an ID are already stored, so only new rows are inserted.
                    if (hairColorOxygenRow.hasID()) {
                        continue;
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("TREATMENT_ID", hairColorData.getTreatment().getID());
                    contentValues.put("HAIR_COLOR_DATA_ID", hairColorData.getID());
                    contentValues.put("OXYGEN", hairColorOxygenRow.getOxygen());
                    contentValues.put("AMOUNT", hairColorOxygenRow.getAmount());

                    // Insert the new row, returning the primary key value of the new row
                    final long newRowID = db.insert("HAIR_COLOR_OXYGEN_TABLE", null, contentValues);
                    Log.d("NataDB", "New Color Oxygen Row ID: " + newRowID);
                    updateTimestamp();

                    // Set new Row ID
                    hairColorOxygenRow.setID(newRowID);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Oxygen Add");
                }
            }

            // HAIR_COLOR_TABLE

            {
                final List<HairColorRow> hairColorRowList = hairColorData.getColorsList();

                for (final HairColorRow hairColorRow : hairColorRowList) {
                    if (hairColorRow.hasID()) {
                        continue;
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("TREATMENT_ID", hairColorData.getTreatment().getID());
                    contentValues.put("HAIR_COLOR_DATA_ID", hairColorData.getID());
                    contentValues.put("COLOR", hairColorRow.getColor());
                    contentValues.put("AMOUNT", hairColorRow.getAmount());
                    contentValues.put("COMMENTS", hairColorRow.getComments());

                    // Insert the new row, returning the primary key value of the new row
                    final long newRowID = db.insert("HAIR_COLOR_TABLE", null, contentValues);
                    Log.d("NataDB", "New Color Row ID: " + newRowID);
                    updateTimestamp();

                    // Set new Row ID
                    hairColorRow.setID(newRowID);
                    NataAnalytics.sendEvent(context, "Components", "Hair Color Add");
                }
            }

            // Delete Missing Rows

            List<String> deleteHairColorOxygenIDList = Lists.newArrayList();
            List<String> deleteHairColorIDList = Lists.newArrayList();

            // HAIR_COLOR_OXYGEN_TABLE
            {
                // Get the data
                if (hairColorOxygenRowCursor != null && hairColorOxygenRowCursor.moveToFirst()) {
                    do {
                        long hairColorOxygenRowID = hairColorOxygenRowCursor.getLong(hairColorOxygenRowCursor.getColumnIndex("_id"));

                        boolean isExists = false;

                        // A stored row is kept only if some row in the list has the same ID; every
                        // other stored row is deleted.
                        for (final HairColorOxygenRow hairColorOxygenRow : hairColorData.getOxygenList()) {
                            if (hairColorOxygenRowID == hairColorOxygenRow.getID()) {
                                isExists = true;
                                break;
                            }
                        }

                        if (!isExists) {
                            deleteHairColorOxygenIDList.add(String.valueOf(hairColorOxygenRowID));
                        }
                    } while (hairColorOxygenRowCursor.moveToNext());
                }
            }

            // HAIR_COLOR_TABLE
            {
                // Get the data
                if (hairColorRowCursor != null && hairColorRowCursor.moveToFirst()) {
                    do {
                        long hairColorRowID = hairColorRowCursor.getLong(hairColorRowCursor.getColumnIndex("_id"));

                        boolean isExists = false;

                        for (final HairColorRow hairColorRow : hairColorData.getColorsList()) {
                            if (hairColorRowID == hairColorRow.getID()) {
                                isExists = true;
                                break;
                            }
                        }

                        if (!isExists) {
                            deleteHairColorIDList.add(String.valueOf(hairColorRowID));
                        }
                    } while (hairColorRowCursor.moveToNext());
                }
            }

            String[] deleteHairColorOxygenIDArr = deleteHairColorOxygenIDList.toArray(new String[0]);
            String[] deleteHairColorIDArr = deleteHairColorIDList.toArray(new String[0]);

            int delCount;

            // The selection has a single placeholder, so each row is deleted on its own
            String selection = "_id=?";
            // Each delete removes at most one row, so the sum should equal the array length; a
            // difference is only logged.
            delCount = 0;
            for (String rowID : deleteHairColorOxygenIDArr) {
                delCount += db.delete("HAIR_COLOR_OXYGEN_TABLE", selection, new String[]{rowID});
            }
            if (delCount != deleteHairColorOxygenIDArr.length) {
                Log.e("NataDB", "Failed to delete Hair Color Oxygen Rows: Deleted " + delCount + " instead of " + deleteHairColorOxygenIDArr.length);
            }

            selection = "_id=?";
            delCount = 0;
            for (String rowID : deleteHairColorIDArr) {
                delCount += db.delete("HAIR_COLOR_TABLE", selection, new String[]{rowID});
            }
            // Runs once, even when nothing was deleted.
            updateTimestamp();
            if (delCount != deleteHairColorIDArr.length) {
                Log.e("NataDB", "Failed to delete Hair Color Rows: Deleted " + delCount + " instead of " + deleteHairColorIDArr.length);
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Returns true when at least one data row exists for the treatment. Returns false when the
     * treatment is missing, when no row exists, or when the query fails.
     */
    private boolean hairColorDataExist(long treatmentID) {
        if (treatmentGetByID(treatmentID) == null) {
            Log.e("NataDB", "Treatment NOT Found for treatmentID: " + treatmentID + " !!! Skip.");
            return false;
        }

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_DATA_TABLE", HairColorData.ItemEntry.COLUMNS, "TREATMENT_ID=?",
                     new String[]{String.valueOf(treatmentID)}, null, null, null, null)) {

            return (cursor != null && cursor.moveToFirst());
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        return false;
    }

    public void hairColorDataGet(long treatmentID, final HairColorData hairColorData) {
        // Cleared first, so a missing treatment, a missing row or a failed query leaves the object
        // empty rather than holding stale values.
        hairColorData.clear();

        final Treatment treatment = treatmentGetByID(treatmentID);
        if (treatment == null) {
            Log.e("NataDB", "Treatment NOT Found for treatmentID: " + treatmentID + " !!! Skip.");
            return;
        }

        // Must be set before the fill methods run, since they read the treatment ID from it.
        hairColorData.setTreatment(treatment);

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_DATA_TABLE", HairColorData.ItemEntry.COLUMNS, "TREATMENT_ID=?",
                     new String[]{String.valueOf(treatmentID)}, null, null, null, null)) {

            // Only the first matching row is read; one data row per treatment is expected.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String colorCompanyName = cursor.getString(cursor.getColumnIndex("COLOR_COMPANY_NAME"));
                String colorProductLine = cursor.getString(cursor.getColumnIndex("COLOR_PRODUCT_LINE"));
                String comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));

                // The ID must be set before filling, because the child queries select by it.
                hairColorData.setID(id);
                hairColorData.setColorCompanyName(colorCompanyName);
                hairColorData.setColorProductLine(colorProductLine);
                hairColorData.setComments(comments);

                // Fill child tables
                hairColorDataFillOxygen(hairColorData);
                hairColorDataFillColor(hairColorData);
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Appends rows to the list and does not clear it first; hairColorDataGet has already cleared
     * it.
     */
    private void hairColorDataFillOxygen(final HairColorData hairColorData) {
        final long treatmentID = hairColorData.getTreatment().getID();
        final long hairColorDataID = hairColorData.getID();

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_OXYGEN_TABLE", HairColorOxygenRow.ItemEntry.COLUMNS, "HAIR_COLOR_DATA_ID=?",
                     new String[]{String.valueOf(hairColorDataID)}, null, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String oxygen = cursor.getString(cursor.getColumnIndex("OXYGEN"));
                    String amount = cursor.getString(cursor.getColumnIndex("AMOUNT"));

                    final HairColorOxygenRow hairColorOxygenRow = new HairColorOxygenRow(id, treatmentID, hairColorDataID, oxygen, amount);
                    hairColorData.addOxygenRow(hairColorOxygenRow);
                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    /**
     * Appends rows like the oxygen fill; hairColorDataGet clears the data beforehand.
     */
    private void hairColorDataFillColor(final HairColorData hairColorData) {
        final long treatmentID = hairColorData.getTreatment().getID();
        final long hairColorDataID = hairColorData.getID();

        try (SQLiteDatabase db = getWritableDatabase();
             Cursor cursor = db.query("HAIR_COLOR_TABLE", HairColorRow.ItemEntry.COLUMNS, "HAIR_COLOR_DATA_ID=?",
                     new String[]{String.valueOf(hairColorDataID)}, null, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String color = cursor.getString(cursor.getColumnIndex("COLOR"));
                    String amount = cursor.getString(cursor.getColumnIndex("AMOUNT"));
                    String comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));

                    final HairColorRow hairColorRow = new HairColorRow(id, treatmentID, hairColorDataID, color, amount, comments);
                    hairColorData.addColorRow(hairColorRow);
                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    public static long getLastUpdateTimestamp() {
        return lastUpdateTimestamp.get();
    }

    /**
     * Called after every insert, update or delete, so readers can compare against
     * getLastUpdateTimestamp() to detect changes.
     */
    public static void updateTimestamp() {
        lastUpdateTimestamp.set(System.currentTimeMillis());
    }

    /**
     * The constructor is private, so only NataDB creates instances, and the fields cannot change
     * after that.
     */
    public static class ClientContactData {
        private final String name, phone1, phone2;

        private ClientContactData(String name, String phone1, String phone2) {
            this.name = name;
            this.phone1 = phone1;
            this.phone2 = phone2;
        }

        public String getName() {
            return name;
        }

        public String getPhone1() {
            return phone1;
        }

        public String getPhone2() {
            return phone2;
        }
    }

}
