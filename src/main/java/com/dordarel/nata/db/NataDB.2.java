package com.dordarel.nata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.dordarel.nata.analytics.NataAnalytics;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.pricelist.PriceListItem;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NataDB extends SQLiteOpenHelper {

    // ---------------------------------------------------------------------------------------------
    // General Params -
    public void saveGeneralParams(NataGeneralParams params) {

        try (SQLiteDatabase db = this.getWritableDatabase()) {
            int showMenuShowcaseInt = params.getShowMenuShowcaseInt();
            String companyName = params.getCompanyName();
            String userName = params.getUserName();
            String userPassword = params.getUserPassword();
            String language = params.getLanguage().getValue();
            String currency = params.getCurrency().getValue();
            String dateFormat = params.getDateFormat().getDbValue();
            String firstDayOfWeek = params.getFirstDayOfWeek().getDbValue();
            int theme = params.getTheme().getValue();
            int calendarSyncEnableInt = params.getCalendarSyncEnableInt();
            String calendarSyncAccountName = params.getCalendarSyncAccountName();
            String calendarSyncCalendarID = params.getCalendarSyncCalendarID();
            String calendarSyncCalendarName = params.getCalendarSyncCalendarName();
            String calendarSyncAdditionalID = params.getCalendarSyncAdditionalIDs();
            String calendarSyncAdditionalNames = params.getCalendarSyncAdditionalNames();
            String calendarType = params.getCalendarViewType().toString();
            int appointmentsReminderEnableInt = params.getAppointmentsReminderEnableInt();
            int smsCoinsEnableInt = params.getSmsCoinsEnableInt();
            String googlePlayAccount = params.getSmsCoinsAccount();
            int appointmentsReminderDaysBefore = params.getAppointmentsReminderDaysBefore();
            String appointmentsReminderTime = params.getAppointmentsReminderTime();
            String appointmentsReminderLanguage = params.getAppointmentsReminderLanguageStr();
            int reminderConfirmArrivalEnable = params.getAppointmentsReminderConfirmArrivalInt();
            int atuoReminderBySMSEnable = params.getAppointmentsReminderSmsAutoEnableInt();
            String appointmentsAutoReminderSmsSender = params.getAppointmentsReminderSmsAutoSender();
            int notificationEnable = params.getNotificationEnableIntVal();
            int notificationMinutesBefore = params.getNotificationMinutesBefore();
            int notificationMinutesBeforeAllDay = params.getNotificationMinutesBeforeAllDay();
            int notificationDefaultChecked = params.getNotificationDefaultCheckedIntVal();
            int birthdayReminderUseInt = params.getBirthdayReminderInt();
            String birthdayReminderTime = params.getBirthdayReminderTime();
            String birthdayGreetings = params.getBirthdayGreetings();
            int visitThanksNotificationUseInt = params.getVisitThanksNotificationEnableInt();
            String visitThanksNotificationText = params.getVisitThanksNotificationText();
            int visitThanksNotificationMinutesAfter = params.getVisitThanksNotificationMinutesAfter();
            int backupType = params.getBackupType().getValue();
            int encryptBackup = params.getEncryptBackupFile();
            int hairColorSupport = params.getHairColorSupport();
            int enableBalanceInt = params.getEnableBalanceInt();
            int deleteAppointmentsAfterUseValue = params.getAutoDeleteAppointmentsInt();
            int deleteAppointmentsDaysAfterValue = params.getDeleteAppointmentsDaysAfter();
            int dashboardDays = params.getDashboardDays();
            int showInfoOnCallDialogVal = params.getShowInfoOnCallDialogIntVal();

            ContentValues values = new ContentValues();

            values.put("SHOW_MENU_SHOWCASE", showMenuShowcaseInt);

            values.put("COMPANY_NAME", companyName);
            values.put("USER_NAME", userName);
            values.put("USER_PASSWORD", userPassword);
            values.put("LANGUAGE", language);
            values.put("CURRENCY", currency);
            values.put("DATE_FORMAT", dateFormat);
            values.put("FIRST_DAY_OF_WEEK", firstDayOfWeek);
            values.put("THEME", theme);

            values.put("CALENDAR_SYNC_ENABLE", calendarSyncEnableInt);
            values.put("CALENDAR_SYNC_ACCOUNT_NAME", calendarSyncAccountName);
            values.put("CALENDAR_SYNC_CALENDAR_ID", calendarSyncCalendarID);
            values.put("CALENDAR_SYNC_CALENDAR_NAME", calendarSyncCalendarName);
            values.put("CALENDAR_SYNC_ADDITIONAL_CALENDARS_IDS", calendarSyncAdditionalID);
            values.put("CALENDAR_SYNC_ADDITIONAL_CALENDARS_NAMES", calendarSyncAdditionalNames);

            values.put("CALENDAR_TYPE", calendarType);
            values.put("SMS_COINS_ENABLE", smsCoinsEnableInt);
            values.put("GOOGLE_PLAY_ACCOUNT", googlePlayAccount);

            values.put("AUTO_APPOINTMENTS_REMINDER_SMS", appointmentsReminderEnableInt);
            values.put("APPOINTMENTS_REMINDER_DAYS_BEFORE", appointmentsReminderDaysBefore);
            values.put("APPOINTMENTS_REMINDER_TIME", appointmentsReminderTime);
            // A null language is written as SQL NULL.
            if (appointmentsReminderLanguage != null) {
                values.put("APPOINTMENTS_REMINDER_LANGUAGE", appointmentsReminderLanguage);
            } else {
                values.putNull("APPOINTMENTS_REMINDER_LANGUAGE");
            }

            values.put("APPOINTMENTS_REMINDER_CONFIRM_ARRIVAL", reminderConfirmArrivalEnable);

            values.put("APPOINTMENTS_REMINDER_SMS_AUTO_ENABLE", atuoReminderBySMSEnable);
            values.put("APPOINTMENTS_REMINDER_SMS_AUTO_SENDER", appointmentsAutoReminderSmsSender);

            values.put("NOTIFICATION_ENABLE", notificationEnable);
            values.put("NOTIFICATION_MINUTES_BEFORE", notificationMinutesBefore);

            values.put("NOTIFICATION_MINUTES_BEFORE_ALL_DAY", notificationMinutesBeforeAllDay);
            values.put("NOTIFICATION_DEFAULT", notificationDefaultChecked);

            values.put("BIRTHDAY_REMINDER", birthdayReminderUseInt);
            values.put("BIRTHDAY_REMINDER_TIME", birthdayReminderTime);
            values.put("BIRTHDAY_GREETINGS", birthdayGreetings);

            values.put("VISIT_THANKS_NOTIFICATION_ENABLE", visitThanksNotificationUseInt);
            values.put("VISIT_THANKS_NOTIFICATION_TEXT", visitThanksNotificationText);
            values.put("VISIT_THANKS_NOTIFICATION_MINUTES_AFTER", visitThanksNotificationMinutesAfter);

            values.put("BACKUP_TYPE", backupType);
            values.put("BACKUP_ENCRYPT_FILE", encryptBackup);

            values.put("HAIR_COLOR_SUPPORT", hairColorSupport);
            values.put("ENABLE_BALANCE", enableBalanceInt);

            values.put("AUTO_DELETE_APPOINTMENTS", deleteAppointmentsAfterUseValue);
            values.put("DELETE_APPOINTMENTS_DAYS_AFTER", deleteAppointmentsDaysAfterValue);

            values.put("DASHBOARD_DAYS", dashboardDays);

            values.put("SHOW_INFO_ON_CALL_DIALOG", showInfoOnCallDialogVal);

            // An existing row is updated by ID; otherwise a row is inserted and its ID stored on
            // params. SQLiteDatabase.insert returns -1 on failure, and that value is stored as
            // well.
            if (params.hasID()) {
                db.update("GENERAL_PARAMS_TABLE", values, "_id=" + params.getID(), null);
            } else {
                long newRowID = db.insert("GENERAL_PARAMS_TABLE", null, values);
                params.setID(newRowID);
            }

            // Runs after both the update path and the insert path.
            updateTimestamp();
        }
    }

    // =============================================================================================
    // Price List -
    public List<PriceListItem> priceListGetAllItems() {
        // Each call gets a fresh list.
        return priceListGetAllItems(Lists.<PriceListItem>newArrayList());
    }

    private List<PriceListItem> priceListGetAllItems(List<PriceListItem> list) {
        // The list is cleared first, so a caller's list is refilled rather than appended to.
        list.clear();

        try (SQLiteDatabase db = this.getWritableDatabase()) {

            try (Cursor cursor = db.query("PRICE_LIST_TABLE",
                    PriceListItem.ItemEntry.COLUMNS, null,
                    null, null, null, "ITEM_NAME DESC")) {

                // Rows come sorted by ITEM_NAME descending, not by type, so a child can be read
                // before its group. Such children are parked and attached after the loop.
                if (cursor != null && cursor.moveToFirst()) {

                    Map<Long, PriceListItem> groupsMap = Maps.newHashMap();
                    List<PriceListItem> childrenWoParent = Lists.newArrayList();

                    do {
                        PriceListItem priceListItem = priceListItemFromCursor(cursor);

                        // Rows with an UNKNOWN type come back as null and are skipped.
                        if (priceListItem != null) {
                            PriceListItem.Type type = priceListItem.getType();

                            switch (type) {
                                case GROUP:
                                    groupsMap.put(priceListItem.getID(), priceListItem);
                                    break;
                                case CHILD:
                                    PriceListItem parentGroup = groupsMap.get(priceListItem.getGroupID());
                                    if (parentGroup == null) {
                                        childrenWoParent.add(priceListItem);
                                    } else {
                                        priceListItem.setParentGroup(parentGroup);
                                        parentGroup.addChildPriceListItem(priceListItem);
                                    }
                                    break;
                            }

                            // Only groups and other non-child items are returned at the top level;
                            // children are reachable only through their group's children list.
                            if (type != PriceListItem.Type.CHILD) {
                                list.add(priceListItem);
                            }
                        }
                    } while (cursor.moveToNext());

                    // handle any children read before their parent group
                    for (PriceListItem childWoGroup : childrenWoParent) {
                        PriceListItem parentGroup = groupsMap.get(childWoGroup.getGroupID());
                        if (parentGroup != null) {
                            childWoGroup.setParentGroup(parentGroup);
                            parentGroup.addChildPriceListItem(childWoGroup);
                        }

                    }
                }
            }

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        return list;
    }

    /**
     * The cursor must contain every column read here, as PriceListItem.ItemEntry.COLUMNS does.
     * Returns null when TYPE parses to UNKNOWN, so callers must check for null.
     */
    private PriceListItem priceListItemFromCursor(Cursor cursor) {
        long priceListItemID = cursor.getLong(cursor.getColumnIndex("_id"));
        int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
        String itemName = cursor.getString(cursor.getColumnIndex("ITEM_NAME"));
        int duration = cursor.getInt(cursor.getColumnIndex("DURATION"));
        float price = cursor.getFloat(cursor.getColumnIndex("PRICE"));
        int includeInHairColorInt = cursor.getInt(cursor.getColumnIndex("INCLUDE_IN_HAIR_COLOR"));
        long groupID = cursor.getLong(cursor.getColumnIndex("GROUP_ID"));
        int numberOfTreatments = cursor.getInt(cursor.getColumnIndex("NUMBER_OF_TREATMENTS"));

        PriceListItem.Type typeT = PriceListItem.Type.parse(type);

        PriceListItem priceListItem = null;

        if (typeT != PriceListItem.Type.UNKNOWN) {
            priceListItem = new PriceListItem(
                    priceListItemID,
                    typeT,
                    itemName,
                    duration,
                    price,
                    includeInHairColorInt,
                    groupID,
                    numberOfTreatments
            );
        }

        return priceListItem;
    }

    private ContentValues priceListItemToContentValues(PriceListItem priceListItem) {
        // No _id is put, so an insert lets SQLite assign a new ID and an update leaves the row's
        // ID unchanged.
        ContentValues values = new ContentValues();
        values.put("TYPE", priceListItem.getType().getVal());
        values.put("ITEM_NAME", priceListItem.getItemName());
        values.put("DURATION", priceListItem.getDuration());
        values.put("PRICE", priceListItem.getPrice());
        values.put("INCLUDE_IN_HAIR_COLOR", priceListItem.getIncludeInHairColorInt());
        values.put("GROUP_ID", priceListItem.getGroupID());
        values.put("NUMBER_OF_TREATMENTS", priceListItem.getNumberOfTreatments());
        return values;
    }

    public void priceListSaveItem(Context context, PriceListItem priceListItem) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {

            ContentValues values = priceListItemToContentValues(priceListItem);

            if (priceListItem.hasID()) { // update
                int rowsAffected = db.update("PRICE_LIST_TABLE", values,
                        "_id=" + priceListItem.getID(), null);

                // A mismatched row count is only logged. The analytics event, the child sync and
                // the timestamp update still run.
                if (rowsAffected != 1) {
                    Log.e("NataDB", "Failed to update PriceListItem !!!");
                }

                NataAnalytics.sendEvent(context, "Components", "Price List Item Update");

            } else { // insert
                long newRowID = db.insert("PRICE_LIST_TABLE", null, values);
                Log.d("NataDB", "New newRowID: " + newRowID);

                // The new ID must be set before the sync below, which writes it into each child's
                // GROUP_ID.
                priceListItem.setID(newRowID);

                NataAnalytics.sendEvent(context, "Components", "Price List Item Add");
            }

            // Only groups sync children, and the group's own row is written first.
            if (priceListItem.isGroup()) {
                boolean success = priceListItemsSync(db, priceListItem);
                if (!success) {
                    Log.w("NataDB", "Failed to Sync priceListItem Group Children.");
                }
            }

            updateTimestamp();

        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    // =============================================================================================
    //  select all items whose group id is the id of the given group
    private List<PriceListItem> priceListGetByGroupID(SQLiteDatabase db, PriceListItem parentGroup) {
        List<PriceListItem> groupChildren = Lists.newArrayList();
        // The group ID is bound as a parameter rather than concatenated into the WHERE clause.
        try (Cursor cursor = db.query("PRICE_LIST_TABLE",
                PriceListItem.ItemEntry.COLUMNS,
                "GROUP_ID=?",
                new String[]{String.valueOf(parentGroup.getID())},
                null, null, null, null)) {

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        PriceListItem priceListItem = priceListItemFromCursor(cursor);
                        if (priceListItem != null) {
                            priceListItem.setParentGroup(parentGroup);
                            groupChildren.add(priceListItem);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("NataDB", ": ", e);
        }

        return groupChildren;
    }


    /**
     * Compares the group's in-memory children with the rows stored under its ID. Children present
     * in both are left alone, stored-only rows are deleted, and in-memory-only children are
     * inserted. For example, stored IDs {4, 5} and in-memory IDs {5, -1} delete 4, keep 5 and
     * insert the new one.
     */
    private boolean priceListItemsSync(SQLiteDatabase db, PriceListItem priceListItem) {
        List<PriceListItem> childrenList = priceListItem.getChildrenList();
        long priceListItemID = priceListItem.getID();

        // A group that was never saved has no stored children to compare.
        List<PriceListItem> childrenToDeleteList = priceListItemID == -1L ?
                Lists.<PriceListItem>newArrayList() : priceListGetByGroupID(db, priceListItem);

        // The loops iterate over copies because matched entries are removed from the original
        // lists inside them.
        List<PriceListItem> copyChildren = new ArrayList<>(childrenList);

        for (PriceListItem cc : copyChildren) {
            for (PriceListItem ctd : new ArrayList<>(childrenToDeleteList)) {
                long ccID = cc.getID();
                long ctdID = ctd.getID();

                if(ctdID == -1L) { // this is a new item, no need to do anything with it
                    childrenToDeleteList.remove(ctd);
                    break;

                } else {
                    if (ccID == ctdID) { // exists in both
                        childrenList.remove(cc); // no need to do anything with this item
                        childrenToDeleteList.remove(ctd);
                        break;
                    }
                }
            }
        }


        List<PriceListItem> deleteList = new ArrayList<>(childrenToDeleteList);
        List<PriceListItem> addList = new ArrayList<>(childrenList);

        // Stops at the first delete that does not remove exactly one row. Deletes already done
        // stay, and no children are inserted.
        for (PriceListItem toDelete : deleteList) {
            int rowsAffected = db.delete("PRICE_LIST_TABLE",
                    "_id=?", new String[]{
                            String.valueOf(toDelete.getID())
                    });
            if (rowsAffected != 1) {
                Log.e("NataDB", "Failed to delete Treatment ID: " + toDelete.getID());
                return false;
            }
        }

        // Each insert gets a fresh ID from SQLite, even for a child that already had an ID but was
        // not among the stored rows.
        for (PriceListItem child : addList) {
            child.setGroupID(priceListItemID);

            ContentValues values1 = priceListItemToContentValues(child);
            long newPriceListItemID = db.insert("PRICE_LIST_TABLE", null, values1);
            Log.d("NataDB", "newPriceListItemID: " + newPriceListItemID);

            child.setID(newPriceListItemID);
        }

        return true;
    }

    /**
     * Children are taken from the in-memory children list, not queried, and are deleted before the
     * group. Their results are ignored, so the return value reflects only this item's own row.
     */
    private boolean priceListItemDelete(SQLiteDatabase db, PriceListItem priceListItem) {
        if (priceListItem.getType() == PriceListItem.Type.GROUP) { // is it a group;
            for (PriceListItem pli : priceListItem.getChildrenList()) { // it's a group - need to delete children
                priceListItemDelete(db, pli);
            }
        }

        int rowsAffected = db.delete("PRICE_LIST_TABLE",
                "_id=?", new String[]{
                        String.valueOf(priceListItem.getID())
                });

        // Runs once per deleted row, so deleting a group also runs it once for each child.
        updateTimestamp();
        return (rowsAffected == 1);
    }

    /**
     * Returns false if an SQLException is thrown.
     */
    public boolean priceListItemDelete(PriceListItem priceListItem) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            return priceListItemDelete(db, priceListItem);
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return false;
    }

    /**
     * Returns null when no row has this ID. It also returns null when the row exists but its type
     * is UNKNOWN.
     */
    public PriceListItem priceListGetItemByID(long ID) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            try (Cursor cursor = db.query("PRICE_LIST_TABLE",
                    PriceListItem.ItemEntry.COLUMNS,
                    "_id=?",
                    new String[]{String.valueOf(ID)},
                    null, null, null, null)) {

                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    PriceListItem priceListItem = priceListItemFromCursor(cursor);
                    if(priceListItem != null) {

                        if(priceListItem.isGroup()) {
                            // A group gets its children queried fresh by GROUP_ID, each linked
                            // back to this group object.
                            priceListItem.setChildrenList(priceListGetByGroupID(db, priceListItem));

                        } else if(priceListItem.isChild()) {
                            long groupID = priceListItem.getGroupID();
                            // Only a positive group ID triggers a parent lookup; otherwise the
                            // child keeps no parent.
                            if(groupID > 0) {
                                // The parent is loaded by a recursive call, which also loads the
                                // parent's children as separate objects, so this item is not in
                                // that list.
                                PriceListItem parentGroup = priceListGetItemByID(groupID);
                                if(parentGroup != null) {
                                    priceListItem.setParentGroup(parentGroup);
                                }
                            }
                        }
                    }
                    return priceListItem;
                }
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return null;
    }



}
