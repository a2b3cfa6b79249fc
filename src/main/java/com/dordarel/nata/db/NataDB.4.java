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
import com.dordarel.nata.balance.Movement;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.calendar.TreatmentGroup;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataLanguage;
import java.util.List;
import java.util.Map;

/**
 * Each method opens the database in a try-with-resources block and catches SQLException by logging
 * it. It then returns an empty list, null or false, and read methods also use getWritableDatabase.
 */
public final class NataDB extends SQLiteOpenHelper {

    public List<NataLanguage> clientsGetUsedLanguages() {
        List<NataLanguage> list = Lists.newArrayList();
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT DISTINCT APPOINTMENTS_REMINDER_LANGUAGE FROM CLIENTS_TABLE", null)) {
            if (cursor.moveToFirst()) {
                do {
                    String languageStr = cursor.getString(cursor.getColumnIndex("APPOINTMENTS_REMINDER_LANGUAGE"));
                    if (languageStr != null) {
                        NataLanguage language = NataLanguage.parseByValue(languageStr);
                        // Null or unparseable stored values are skipped rather than reported.
                        if (language != null) {
                            list.add(language);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception ends the scan. The languages collected up to that point are still
            // returned, so the list may be partial.
            Log.e("NataDB", ": ", e);
        }

        return list;
    }

    public void clientsAdd(Context context, Client client) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            int contactsID = client.getContactsID();

            // If the client is linked to a contact, copy its data from Contacts
            if (contactsID > 0) {
                // This must run before the values are filled, so that the data copied from
                // Contacts into the client is what gets inserted; otherwise the row would hold the
                // caller's unrefreshed fields.
                clientUpdateDataFromContacts(context, client);
            }

            values.put("CONTACTS_ID", contactsID);
            values.put("FIRST_NAME", client.getFirstName());
            values.put("LAST_NAME", client.getLastName());
            values.put("PHONE1", client.getPhone1());
            values.put("PHONE2", client.getPhone2());
            values.put("ALLOW_SMS", client.isAllowSMS());
            values.put("COMMENTS", client.getComments());
            values.put("BIRTHDAY", client.getBirthdayMillis());
            values.put("BIRTHDAY_FIRESTORE_DOC_ID", client.getBirthdayFirestoreDocId());
            updateAppointmentsReminderLanguageInValues(values, client);

            long newRowID = db.insert("CLIENTS_TABLE", null, values);
            Log.d("NataDB", "New newRowID: " + newRowID);
            updateTimestamp();
            // The client takes its ID from the insert result, so callers can use it right after
            // adding.
            client.setID(newRowID);
            NataAnalytics.sendEvent(context, "Components", "Client Add");
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    public void clientsUpdate(Client client) {
        // The public overload never touches CONTACTS_ID; only the private overload with
        // updateContactsID set to true rewrites the stored contact link.
        clientsUpdate(client, false);
    }

    private void updateAppointmentsReminderLanguageInValues(ContentValues values, Client client) {
        String appointmentsReminderLanguageStr = client.getAppointmentsReminderLanguageStr();
        if (appointmentsReminderLanguageStr == null) {
            // An explicit null is written so that clearing the language overwrites the stored
            // value, instead of leaving the column out of the update and keeping the old language.
            values.putNull("APPOINTMENTS_REMINDER_LANGUAGE");
        } else {
            values.put("APPOINTMENTS_REMINDER_LANGUAGE", appointmentsReminderLanguageStr);
        }
    }

    private void clientsUpdate(Client client, boolean updateContactsID) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            if (updateContactsID) {
                values.put("CONTACTS_ID", client.getContactsID());
            }
            values.put("FIRST_NAME", client.getFirstName());
            values.put("LAST_NAME", client.getLastName());
            values.put("PHONE1", client.getPhone1());
            values.put("PHONE2", client.getPhone2());
            values.put("ALLOW_SMS", client.isAllowSMS());
            values.put("COMMENTS", client.getComments());
            values.put("BIRTHDAY", client.getBirthdayMillis());
            values.put("BIRTHDAY_FIRESTORE_DOC_ID", client.getBirthdayFirestoreDocId());
            updateAppointmentsReminderLanguageInValues(values, client);

            int res = db.update("CLIENTS_TABLE", values, "_id=" + client.getID(), null);
            // Every write shown here calls updateTimestamp after its statement, including when no
            // row matched.
            updateTimestamp();
            // A mismatch is only logged; callers get no indication that the update failed.
            if (res != 1) {
                Log.e("NataDB", "Failed to update Client !!!");
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    public void clientsDeleteByID(Context context, long clientID) {
        // Each of the client's appointments is removed through appointmentDelete before the client
        // row goes, so its own cleanup runs while the client still exists.
        Map<Long, AppointmentBase> appointmentsForClient = appointmentGetClientHistoryMap(clientID, false, true);

        for (AppointmentBase appointmentBase : appointmentsForClient.values()) {
            appointmentDelete(context, appointmentBase);
        }

        try (SQLiteDatabase db = this.getWritableDatabase()) {
            // Delete the client's treatment groups together with the client
            int count = db.delete("TREATMENTS_GROUP_TABLE", "CLIENT_ID=?", new String[]{String.valueOf(clientID)});
            Log.d("NataDB", "Number of Treatment Groups Deleted: " + count);

            // Now getting rid of the Client
            count = db.delete("CLIENTS_TABLE", "_id=?", new String[]{String.valueOf(clientID)});
            Log.d("NataDB", "Number of Clients Deleted: " + count);

            updateTimestamp();
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
    }

    public boolean treatmentGroupDeleteByID(long treatmentGroupID) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            int count = db.delete("TREATMENTS_GROUP_TABLE", "_id=?", new String[]{String.valueOf(treatmentGroupID)});
            updateTimestamp();

            // This is true only if exactly one row was deleted; an unknown ID gives 0 and so
            // false.
            return count == 1;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return false;
        }
    }

    public List<TreatmentGroup> treatmentGroupGetActiveListByClientID(long clientID) {
        return treatmentGroupGetListByClientID(clientID, true);
    }

    public List<TreatmentGroup> treatmentGroupGetListByClientID(long clientID, boolean isActive) {
        List<TreatmentGroup> treatmentGroupList = Lists.newArrayList();

        String selection;
        String[] selectionArgs;
        // With isActive false, groups are listed regardless of their IS_ACTIVE value, not only
        // inactive ones.
        if (isActive) {
            selection = "CLIENT_ID=? AND IS_ACTIVE=?";
            selectionArgs = new String[]{String.valueOf(clientID), String.valueOf(1)};
        } else {
            selection = "CLIENT_ID=?";
            selectionArgs = new String[]{String.valueOf(clientID)};
        }

        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("TREATMENTS_GROUP_TABLE", TreatmentGroup.ItemEntry.COLUMNS, selection, selectionArgs, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row triggers a further query for that group's treatments, so a
                        // client with n groups costs n + 1 queries.
                        TreatmentGroup treatmentGroup = treatmentGroupFromCursorAndFillTreatments(cursor);
                        treatmentGroupList.add(treatmentGroup);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        return treatmentGroupList;
    }

    public TreatmentGroup treatmentGroupGetByID(long treatmentGroupID) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("TREATMENTS_GROUP_TABLE",
                     TreatmentGroup.ItemEntry.COLUMNS, "_id=?",
                     new String[]{String.valueOf(treatmentGroupID)}, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Unlike the list lookup, this returns the group without loading its
                    // treatments.
                    return treatmentGroupFromCursor(cursor);
                }
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return null;
    }

    private TreatmentGroup treatmentGroupFromCursorAndFillTreatments(Cursor cursor) {
        TreatmentGroup treatmentGroup = treatmentGroupFromCursor(cursor);
        List<Treatment> treatments = treatmentGetListByGroupID(treatmentGroup.getID());
        for (Treatment treatment : treatments) {
            // Each treatment gets a back-reference to its group before being added, so it can be
            // navigated in both directions.
            treatment.setTreatmentGroup(treatmentGroup);
            treatmentGroup.addTreatment(treatment);
        }
        return treatmentGroup;
    }

    private TreatmentGroup treatmentGroupFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long clientId = cursor.getLong(cursor.getColumnIndex("CLIENT_ID"));
        String clientName = cursor.getString(cursor.getColumnIndex("CLIENT_NAME"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        float price = cursor.getFloat(cursor.getColumnIndex("PRICE"));
        long startTime = cursor.getLong(cursor.getColumnIndex("START_TIME"));
        int isActiveValue = cursor.getInt(cursor.getColumnIndex("IS_ACTIVE"));
        return new TreatmentGroup(id, clientId, clientName, name, price, startTime, isActiveValue);
    }

    public AppointmentBase appointmentGetByID(long id) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("APPOINTMENTS_TABLE",
                     AppointmentBase.ItemEntry.COLUMNS, "_id=?",
                     new String[]{String.valueOf(id)}, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final AppointmentBase result = appointmentFromCursor(cursor, false);
                long appointmentID = result.getID();

                // Treatments are attached only to Nata appointments; any other AppointmentBase is
                // returned exactly as read from the row.
                if (Appointment.isNataAppointment(result)) {
                    final List<Treatment> treatments = treatmentsGetByAppointmentID(appointmentID);
                    ((Appointment) result).addAllTreatments(treatments);
                }
                return result;
            }
            return null;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return null;
        }
    }

    public AppointmentBase appointmentGetByUUID(String uuid) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("APPOINTMENTS_TABLE",
                     AppointmentBase.ItemEntry.COLUMNS, "UUID=?",
                     new String[]{uuid}, null, null, null, null)) {
            // If several rows share the UUID, only the first one returned by the query is used.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final AppointmentBase result = appointmentFromCursor(cursor, false);
                long appointmentID = result.getID();

                if (Appointment.isNataAppointment(result)) {
                    final List<Treatment> treatments = treatmentsGetByAppointmentID(appointmentID);
                    ((Appointment) result).addAllTreatments(treatments);
                }
                return result;
            }
            return null;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return null;
        }
    }

    private Treatment treatmentGetByID(long treatmentsID) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("TREATMENTS_TABLE",
                     Treatment.ItemEntry.COLUMNS, "_id=?",
                     new String[]{String.valueOf(treatmentsID)}, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return treatmentFromCursorAndFillTreatmentGroup(cursor, false);
            }
            return null;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return null;
        }
    }

    public boolean balanceDeleteMovementByID(long movementID) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            int count = db.delete("MOVEMENTS_TABLE", "_id=?", new String[]{String.valueOf(movementID)});
            updateTimestamp();
            return count == 1;
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return false;
        }
    }

    public Movement balanceGetMovementByID(long movementID) {
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("MOVEMENTS_TABLE", Movement.ItemEntry.COLUMNS, "_id=?", new String[]{String.valueOf(movementID)}, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return movementFromCursor(cursor);
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }
        return null;
    }

    public List<Movement> balanceGetMovementByTreatmentGroupID(long treatmentGroupID) {
        List<Movement> result = Lists.newArrayList();

        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query("MOVEMENTS_TABLE", Movement.ItemEntry.COLUMNS, "TREATMENT_GROUP_ID=?", new String[]{String.valueOf(treatmentGroupID)}, null, null, "BALANCE_DATE", null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Movement movement = movementFromCursor(cursor);
                        result.add(movement);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
        }

        return result;
    }

    public boolean balanceUpdateMovement(Movement movement) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("BALANCE_DATE", movement.getBalanceDate());
            values.put("DEBITS", movement.getDebits());
            values.put("CREDITS", movement.getCredit());
            values.put("REFERENCE", movement.getReference());
            values.put("TREATMENT_GROUP_ID", movement.getTreatmentGroupID());
            values.put("DETAILS", movement.getDetails());

            // This returns false unless exactly one row matched. The timestamp is updated even
            // then.
            int res = db.update("MOVEMENTS_TABLE", values, "_id=" + movement.getID(), null);
            updateTimestamp();
            if (res != 1) {
                return false;
            }
        } catch (SQLException e) {
            Log.e("NataDB", ": ", e);
            return false;
        }

        return true;
    }

    public boolean balanceAddMovement(Context context, long balanceDate, float amount, boolean isCredit, String reference, long treatmentGroupID, String details) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            if (isCredit) {
                // Only one of CREDITS or DEBITS is put. The other column is left out of the insert
                // and gets whatever default the table defines.
                values.put("CREDITS", amount);
            } else {
                values.put("DEBITS", amount);
            }
            values.put("BALANCE_DATE", balanceDate);
            values.put("REFERENCE", reference);
            values.put("TREATMENT_GROUP_ID", treatmentGroupID);
            values.put("DETAILS", details);

            long newRowID = db.insert("MOVEMENTS_TABLE", null, values);
            updateTimestamp();
            Log.d("NataDB", "newMovementID: " + newRowID);
            NataAnalytics.sendEvent(context, "Components", "Balance Movement Add");
        }
        // There is no catch here, so an SQLException propagates to the caller. Otherwise this
        // returns true, and the insert result is only logged.
        return true;
    }

    private boolean balanceAddFromAppointment(Context context, Appointment appointment) {
        // The appointment's total price is used as the amount.
        return balanceAddFromAppointment(context, appointment, appointment.getTotalPrice());
    }

    public boolean balanceAddFromTreatmentGroup(TreatmentGroup treatmentGroup, float amount, String details) {
        // A null group writes nothing and returns false.
        if (treatmentGroup == null) {
            return false;
        }
        long treatmentGroupID = treatmentGroup.getID();
        // The balance date is the current time. The group ID is passed in two argument positions.
        return balanceAddFromValues(System.currentTimeMillis(), treatmentGroupID, details, treatmentGroupID, amount);
    }
}
