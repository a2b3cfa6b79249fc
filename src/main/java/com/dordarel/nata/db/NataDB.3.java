package com.dordarel.nata.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataLanguage;
import com.dordarel.nata.pricelist.PriceListItem;
import com.dordarel.nata.settings.NataPhoneUtil;
import java.util.Calendar;
import java.util.List;

/**
 * Each public method opens the database and closes it when the call ends. Read errors are logged,
 * and empty or null results are returned instead of exceptions except where noted.
 */
public final class NataDB extends SQLiteOpenHelper {

    /**
     * Any of the three fields may be null. The private constructor means only NataDB creates
     * instances.
     */
    public static class ClientContactData {
        private final String name;
        private final String phone1;
        private final String phone2;

        private ClientContactData(String n, String p1, String p2) {
            this.name = n;
            this.phone1 = p1;
            this.phone2= p2;
        }

        public String getName() {
            return this.name;
        }
        public String getPhone1() {
            return this.phone1;
        }
        public String getPhone2() {
            return this.phone2;
        }
    }

    public PriceListItem priceListGetItemByItemName(String itemName) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            try (Cursor cursor = db.query("PRICE_LIST_TABLE",
                    PriceListItem.ItemEntry.COLUMNS,
                    "ITEM_NAME=?",
                    new String[]{itemName}, null, null,null, null))
            {
                // Only the first row with this name is used.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    final PriceListItem item = this.priceListItemFromCursor(cursor);
                    if (item != null && item.isGroup()) {
                        // Children are loaded through the same open database before the try block
                        // closes it.
                        item.setChildrenList(this.priceListGetByGroupID(db, item));
                    }
                    return item;
                }
            }
        } catch (SQLException sqle) {
            Log.e("NataDB", ": ", sqle);
        }
        return null;
    }

    public List<Client> clientsGetAllowSMS(Context context, boolean getUpdatesFromContacts, String remindersLanguage) {
        List<Client> res = Lists.newArrayList();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            Cursor cursor = null;
            String selection;
            String[] selectionArgs;
            // With a null language, every client allowing SMS is returned regardless of reminder
            // language.
            if (remindersLanguage == null) {
                selection = "ALLOW_SMS=?";
                selectionArgs = new String[] {String.valueOf(1)};
            } else {
                selection = "ALLOW_SMS=? AND APPOINTMENTS_REMINDER_LANGUAGE=?";
                selectionArgs = new String[] {String.valueOf(1), remindersLanguage};
            }
            try  {
                cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS, selection,
                        selectionArgs, null, null,
                        "FIRST_NAME,LAST_NAME DESC");
                if (cursor.moveToFirst()) {
                    do {
                        Client client = this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                        res.add(client);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Log.e("NataDB", ": ", ex);
            return res;
        }
        return res;
    }

    public List<Client> clientsGetAll(Context context, boolean getUpdatesFromContacts) {
        return this.clientsGetAll(context, getUpdatesFromContacts, Lists.newArrayList());
    }
    private List<Client> clientsGetAll(Context context, boolean getUpdatesFromContacts, List<Client> res) {
        // The list is cleared first so it holds only this call's rows.
        res.clear();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            Cursor cursor = null;
            try  {
                cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS, null, null, null,
                        null, "FIRST_NAME,LAST_NAME DESC");
                if (cursor.moveToFirst()) {
                    do {
                        Client client = this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                        res.add(client);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Log.e("NataDB", ": ", ex);
            return res;
        }
        return res;
    }
    private Client clientFromCursor(Context context, boolean getUpdatesFromContacts, Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        final int contactsID = cursor.getInt(cursor.getColumnIndex("CONTACTS_ID"));
        // ALLOW_SMS is stored as 1 for true; any other value reads as false.
        final boolean allowSMSes = cursor.getInt(cursor.getColumnIndex("ALLOW_SMS")) == 1;
        final String comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));
        final String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        final String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        final String phone1 = cursor.getString(cursor.getColumnIndex("PHONE1"));
        final String phone2 = cursor.getString(cursor.getColumnIndex("PHONE2"));
        final long birthday = cursor.getLong(cursor.getColumnIndex("BIRTHDAY"));
        final String birthdayFirestoreDocID = cursor.getString(cursor.getColumnIndex("BIRTHDAY_FIRESTORE_DOC_ID"));
        final String remindersLanguageCode = cursor.getString(cursor.getColumnIndex("APPOINTMENTS_REMINDER_LANGUAGE"));
        final Client.Builder builder =
                new Client.Builder()
                        .withId(id)
                        .firstName(firstName)
                        .lastName(lastName)
                        .phone1(phone1)
                        .phone2(phone2)
                        .allowSMS(allowSMSes)
                        .comments(comments)
                        .birthdayMillis(birthday)
                        .birthdayFirestoreDocId(birthdayFirestoreDocID);

        // A null or empty code leaves the builder's default reminder language.
        if (remindersLanguageCode != null && !remindersLanguageCode.isEmpty()) {
            builder.appointmentsReminderLanguage(NataLanguage.parseByValue(remindersLanguageCode));
        }

        final Client client = builder.build();
        // A contactsID of 0 means no linked contact. The lookup runs only when the caller asks for
        // contact updates.
        if (contactsID != 0 && getUpdatesFromContacts) {
            client.setContactsID(contactsID);
            // update contact data from contacts db
            this.clientUpdateDataFromContacts(context, client);
            final String newFirstName = client.getFirstName();

            // This only triggers when the contact gave no name but a local first name exists. The
            // restored values are persisted with the link cleared, so later loads skip the
            // contacts lookup for this client.
            if ((newFirstName == null || newFirstName.isEmpty()) &&
                    ( firstName != null && !firstName.isEmpty())) {
                // no name came from contacts, so restore the locally stored client data and unlink the contact
                client.setContactsID(0);
                client.setFirstName(firstName);
                client.setLastName(lastName);
                client.setPhone1(phone1);
                client.setPhone2(phone2);
                this.clientsUpdate(client, true);
            }
        }
        return client;
    }
    private static Cursor getContactsCursor(ContentResolver cr, int contactID) {
        return cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + " = ?",
                new String[] {String.valueOf(contactID)},
                null);
    }
    private void clientUpdateDataFromContacts(Context context, Client client) {
        final int contactsID = client.getContactsID();
        final ClientContactData cData = NataDB.getClientContactData(context, contactsID);
        if (cData != null) {
            if (cData.name != null) {
                client.setFirstName(cData.name);
                // The display name is one string, so it replaces the first name and the stored
                // last name is cleared. Phones below are overwritten even when null.
                client.setLastName(null);
            }
            client.setPhone1(cData.phone1);
            client.setPhone2(cData.phone2);
        } else {
            // contact not found: unlink it from the client
            client.setContactsID(0);
            Log.w("NataDB", "Contact with ID: " + contactsID + " NOT Found (Client ID: " + client.getID() + ").");
        }
    }
    public static ClientContactData getClientContactData(Context context, int contactID) {
        final ContentResolver cr = context.getContentResolver();

        try (Cursor cur = getContactsCursor(cr, contactID)) {
            if (cur != null && cur.getCount() > 0) {
                String name = null;
                if (cur.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column, which leaves name null so
                    // the client keeps its stored name.
                    int nameIx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    if (nameIx > -1) {
                        name = cur.getString(nameIx);
                    }
                    String phone1 = null;
                    String phone2 = null;
                    final int hasPhoneNumber =
                            cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // The phone table is queried only when the contact reports at least one
                    // number.
                    if (hasPhoneNumber > 0) {
                        try (Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{String.valueOf(contactID)},
                                null)) {

                            if (pCur != null) {
                                String mobile = null;
                                String home = null;
                                String work = null;
                                String other = null;
                                while (pCur.moveToNext()) {
                                    int pType = pCur.getInt(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.TYPE));

                                    String phoneNo =
                                            pCur.getString(pCur.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // Phones are bucketed by type before choosing: the first
                                    // mobile goes to mobile and a second to home; the first
                                    // non-mobile goes to other and the next to work. Any further
                                    // numbers are dropped. Example: mobiles A and B plus a home
                                    // number H give mobile=A, home=B, other=H, work=null.
                                    switch (pType) {
                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                                            if (mobile == null) {
                                                mobile = phoneNo;
                                            } else {
                                                if (home == null) {
                                                    home = phoneNo;
                                                }
                                            }
                                            break;
                                        }
                                        default: {
                                            if (other == null) {
                                                other = phoneNo;
                                            } else {
                                                if (work == null) {
                                                    work = phoneNo;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                // first two distinct valid numbers become phone1 and phone2
                                String[] probablePhones = {mobile, home, other, work};
                                // Candidates are tried in the order mobile, home, other, work.
                                // From the example above, phone1=A and phone2=B, so H is never
                                // used. A candidate equal to phone1 is skipped, but only as an
                                // exact string match, so the same number written differently still
                                // counts as a second phone.
                                for (String probablePhone: probablePhones) {
                                    if (NataPhoneUtil.isValidPhoneNumber(probablePhone)) {
                                        if (phone1 == null) {
                                            phone1 = probablePhone;
                                        } else if (!phone1.equals(probablePhone)) {
                                            phone2 = probablePhone;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Data is returned whenever the contact row exists, even with no name or
                    // phones. Null is returned only when the contact is missing or the lookup
                    // throws, and the caller treats that as an unlinked contact.
                    return new ClientContactData(name, phone1, phone2);
                }
            }
        } catch (Exception ex) {
            Log.e("NataDB", ": ", ex);
        }
        return null;
    }
    public Client clientsGetByID(Context context, boolean getUpdatesFromContacts, long id) {
        return this.clientsGetByID(context, getUpdatesFromContacts, id, false);
    }
    public Client clientsGetByContactID(Context context, boolean getUpdatesFromContacts, long contactID) {
        return this.clientsGetByID(context, getUpdatesFromContacts, contactID, true);
    }
    /**
     * Unlike the other queries, an SQLException here is not caught and reaches the caller.
     */
    public List<Client> clientsGetWithBirthday(Context context, boolean getUpdatesFromContacts) {
        List<Client> res = Lists.newArrayList();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
             Cursor cursor = null;
             try  {
                 // A BIRTHDAY of 0 means no birthday is set.
                 cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS, "BIRTHDAY != 0", null, null,
                         null, null, null);
                 if (cursor != null && cursor.getCount() > 0) {
                     cursor.moveToFirst();
                     do {
                         Client client = this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                         res.add(client);
                     } while (cursor.moveToNext());
                 }
             } finally {
                 if (cursor != null) cursor.close();
             }
        }
        return res;
     }
     public List<Client> clientsGetAllByBirthdayMonthAndDay(Context context, boolean getUpdatesFromContacts, int monthPick, int dayPick) {
         List<Client> list = Lists.newArrayList();
         try (SQLiteDatabase db = this.getWritableDatabase()) {
             // Get all clients with a birthday set.
             try (Cursor cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS,
                     "BIRTHDAY != 0", null, null, null, null, null)) {
                 if (cursor != null && cursor.getCount() > 0) {
                     cursor.moveToFirst();

                     // The month and day filter runs here, not in SQL, because BIRTHDAY is stored
                     // as epoch millis. Contacts are only queried for clients that match.
                     do {
                         long birthday = cursor.getLong(cursor.getColumnIndex("BIRTHDAY"));

                         // Get Birthday Month and Day.
                         Calendar bDayCalendar = Calendar.getInstance();
                         // The birthday millis are read in the device's default time zone, so the
                         // matched day follows that zone. Calendar.MONTH is zero-based, hence the
                         // +1: monthPick 3 with dayPick 15 matches March 15.
                         bDayCalendar.setTimeInMillis(birthday);
                         int dayValue = bDayCalendar.get(Calendar.DAY_OF_MONTH);
                         int monthValue = bDayCalendar.get(Calendar.MONTH) + 1;

                         if (dayValue == dayPick && monthValue == monthPick) {
                             // Add Client to list.
                             Client client = this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                             Log.d("NataDB", client.getFullName() + " Birthday : Month: " + monthValue + ", Day: " + dayValue);
                             list.add(client);
                         }
                     } while (cursor.moveToNext());
                 }
             } // try Cursor.
         } catch (SQLException e) {
             Log.e("NataDB", ": ", e);
         }

         return list;
     }
    /**
     * The column name comes from two fixed literals and only the id is bound as an argument. If
     * several clients share a contact ID, the first row wins.
     */
    private Client clientsGetByID(Context context, boolean getUpdatesFromContacts, long id, boolean isContactID) {
        String selectionPrefix;
        if (isContactID) {
            selectionPrefix = "CONTACTS_ID";
        } else {
            selectionPrefix = "_id";
        }
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            try (Cursor cursor = db.query("CLIENTS_TABLE", Client.ItemEntry.COLUMNS,
                    selectionPrefix + "=?",
                    new String[]{String.valueOf(id)}, null, null,null, null)) {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return this.clientFromCursor(context, getUpdatesFromContacts, cursor);
                }
            }
        } catch (SQLException sqle) {
            Log.e("NataDB", ": ", sqle);
        }
        return null;
    }
}
