/*
 * Static storage helpers for client messages on top of the NataDB SQLite helper. add inserts a
 * message and writes the new row id back into the object. It then deletes the client's oldest rows
 * until no more than MAX_MESSAGES remain and calls NataDB.updateTimestamp. The two list readers
 * return rows newest first by time, each with a Client looked up through NataDB.clientsGetByID.
 * Each operation opens its database handle in try-with-resources, so the handle is closed when the
 * operation ends.
 */
package com.dordarel.nata.clientsmessages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.db.NataDB;

import java.util.List;

public class ClientMessageDb {

    private static final String TAG = ClientMessageDb.class.getSimpleName();

    /**
     * Per-client cap: for example, inserting a client's 31st message leads add to delete that
     * client's oldest one.
     */
    private static final int MAX_MESSAGES = 30;

    private ClientMessageDb() {
    }

    public static void add(NataDB db, ClientMessage clientMessage) {
        long clientId = clientMessage.getClientId();
        // The type is stored as its integer val so that ClientMessageType.parse can map it back
        // when rows are read.
        try (SQLiteDatabase dbw = db.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put(ClientMessage.ItemEntry.COLUMN_NAME_CLIENT_ID, clientId);
            values.put(ClientMessage.ItemEntry.COLUMN_NAME_TYPE, clientMessage.getType().getVal());
            values.put(ClientMessage.ItemEntry.COLUMN_NAME_TIME, clientMessage.getTime());
            values.put(ClientMessage.ItemEntry.COLUMN_NAME_TEXT, clientMessage.getText());

            long newRowID = dbw.insert(ClientMessage.ItemEntry.TABLE_NAME, null, values);
            Log.d(TAG, "New newRowID: " + newRowID);
            clientMessage.setID(newRowID);
        } catch (SQLException e) {
            Log.e(TAG, ": ", e);
            return;
        }

        // Trim the client's history by deleting the oldest messages, with a bounded number of attempts
        int loopCount = 0;
        // The count is read again on every pass, and each pass deletes exactly one row. With 32
        // stored messages the loop runs twice, going from 32 to 31 and then to 30. loopCount
        // reaches 101 on the 102nd pass and breaks there, so at most 102 rows are deleted per
        // call.
        while (getClientNumberOfMessages(db, clientMessage.getClientId()) > MAX_MESSAGES) {
            // The subquery picks this client's lowest _ID, which is the oldest of its messages
            // because ids grow with insertion.
            String strSQL = "DELETE FROM " + ClientMessage.ItemEntry.TABLE_NAME +
                    " WHERE " + BaseColumns._ID + " = ( SELECT MIN(" + BaseColumns._ID + ") FROM " +
                    ClientMessage.ItemEntry.TABLE_NAME + " WHERE " + ClientMessage.ItemEntry.COLUMN_NAME_CLIENT_ID +
                    " = " + clientId + ")";
            try (SQLiteDatabase dbw = db.getWritableDatabase()) {
                dbw.execSQL(strSQL);
            }
            if (loopCount > 100) {
                break;
            }
            loopCount++;
        }

        NataDB.updateTimestamp();
    }

    /**
     * COUNT(*) yields one row, so the result normally comes from getInt(0); the 0 branch covers a
     * cursor with no first row.
     */
    private static int getClientNumberOfMessages(NataDB db, long clientId) {
        String strSQL = "SELECT COUNT(*) FROM " + ClientMessage.ItemEntry.TABLE_NAME +
                " WHERE " + ClientMessage.ItemEntry.COLUMN_NAME_CLIENT_ID +
                " = " + clientId;

        try (SQLiteDatabase dbw = db.getWritableDatabase();
             Cursor cursor = dbw.rawQuery(strSQL, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        }
    }

    /**
     * Lists the messages of all clients, newest first. clientsGetByID is called once per row with
     * false as its second argument. On a SQLException the error is logged and the rows gathered so
     * far are returned.
     */
    static List<ClientMessage> getAllMessageList(Context context, NataDB db) {
        List<ClientMessage> messagesList = Lists.newArrayList();

        try (SQLiteDatabase dbr = db.getWritableDatabase();
             Cursor cursor = dbr.query(
                     ClientMessage.ItemEntry.TABLE_NAME,
                     ClientMessage.ItemEntry.COLUMNS,
                     null,
                     null,
                     null,
                     null,
                     ClientMessage.ItemEntry.COLUMN_NAME_TIME + " DESC",
                     null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    long clientId = cursor.getLong(cursor.getColumnIndex(ClientMessage.ItemEntry.COLUMN_NAME_CLIENT_ID));
                    int typeInt = cursor.getInt(cursor.getColumnIndex(ClientMessage.ItemEntry.COLUMN_NAME_TYPE));
                    long time = cursor.getLong(cursor.getColumnIndex(ClientMessage.ItemEntry.COLUMN_NAME_TIME));
                    String text = cursor.getString(cursor.getColumnIndex(ClientMessage.ItemEntry.COLUMN_NAME_TEXT));
                    ClientMessageType type = ClientMessageType.parse(typeInt);
                    Client client = db.clientsGetByID(context, false, clientId);
                    // Inside a do-while, continue jumps to the while condition, so
                    // cursor.moveToNext still runs and the skipped row does not stall the loop.
                    if (client == null) {
                        continue;
                    }
                    messagesList.add(new ClientMessage(id, client, clientId, type, time, text));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, ": ", e);
        }
        return messagesList;
    }

    /**
     * Looks the client up once before querying. If the client is not found, it logs and returns an
     * empty list without reading the message table. Otherwise every returned message shares that
     * same Client instance.
     */
    static List<ClientMessage> getClientMessageList(Context context, NataDB db, long clientId) {
        List<ClientMessage> messagesList = Lists.newArrayList();

        Client client = db.clientsGetByID(context, false, clientId);
        if (client == null) {
            Log.e(TAG, "Client with ID " + clientId + " NOT Found !!!");
            return messagesList;
        }

        try (SQLiteDatabase dbr = db.getWritableDatabase();
             Cursor cursor = dbr.query(
                     ClientMessage.ItemEntry.TABLE_NAME,
                     ClientMessage.ItemEntry.COLUMNS,
                     ClientMessage.ItemEntry.COLUMN_NAME_CLIENT_ID + "=?",
                     new String[]{String.valueOf(clientId)},
                     null,
                     null,
                     ClientMessage.ItemEntry.COLUMN_NAME_TIME + " DESC",
                     null)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    int typeInt = cursor.getInt(cursor.getColumnIndex(ClientMessage.ItemEntry.COLUMN_NAME_TYPE));
                    long time = cursor.getLong(cursor.getColumnIndex(ClientMessage.ItemEntry.COLUMN_NAME_TIME));
                    String text = cursor.getString(cursor.getColumnIndex(ClientMessage.ItemEntry.COLUMN_NAME_TEXT));
                    ClientMessageType type = ClientMessageType.parse(typeInt);
                    messagesList.add(new ClientMessage(id, client, clientId, type, time, text));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, ": ", e);
        }
        return messagesList;
    }

}
