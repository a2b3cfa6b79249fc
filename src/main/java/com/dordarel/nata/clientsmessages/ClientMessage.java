/*
 * Holds one client message (client id, type, time in milliseconds and text) and, through the
 * nested ItemEntry, the SQLite table that stores it. The public constructor builds a new message
 * stamped with the current time, with -1 as the id and no Client attached. ClientMessageDb later
 * sets the real row id with setID after inserting it. Rows read back go through the
 * package-private constructor, which also receives the resolved Client.
 */
package com.dordarel.nata.clientsmessages;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.INataItemEntry;
import com.dordarel.nata.common.NataComponent;

public class ClientMessage extends NataComponent {

    private static final String TAG = ClientMessage.class.getSimpleName();

    /**
     * Null for messages made with the public constructor; only messages loaded by ClientMessageDb
     * carry a Client.
     */
    private Client client;
    private long clientId;
    private ClientMessageType type;
    private long time;
    private String text;

    public Client getClient() {
        return client;
    }

    long getClientId() {
        return clientId;
    }

    public ClientMessageType getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public void setType(ClientMessageType type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Takes the time from System.currentTimeMillis and passes -1 as the id; ClientMessageDb.add
     * replaces that id with the inserted row id.
     */
    public ClientMessage(long clientId, ClientMessageType type, String text) {
        this(-1, null, clientId, type, System.currentTimeMillis(), text);
    }

    ClientMessage(long id, Client client, long clientId, ClientMessageType type, long time, String text) {
        super(id);
        this.client = client;
        this.clientId = clientId;
        this.type = type;
        this.time = time;
        this.text = text;
    }

    public static class ItemEntry implements INataItemEntry {

        static final String TABLE_NAME = "CLIENT_MESSAGE_TABLE";
        static final String COLUMN_NAME_CLIENT_ID = "CLIENT_ID";
        static final String COLUMN_NAME_TYPE = "TYPE";
        static final String COLUMN_NAME_TIME = "TIME";
        static final String COLUMN_NAME_TEXT = "TEXT";

        /**
         * Declaring _ID as INTEGER PRIMARY KEY makes it the SQLite rowid, so a new row normally
         * gets a larger id than older ones. ClientMessageDb relies on this when it deletes
         * MIN(_ID) as the oldest message.
         */
        private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                COLUMN_NAME_CLIENT_ID + " INTEGER, " +
                COLUMN_NAME_TYPE + " INTEGER, " +
                COLUMN_NAME_TIME + " INTEGER, " +
                COLUMN_NAME_TEXT + " TEXT" +
                ")";

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate: " + SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * Only re-runs the IF NOT EXISTS create, so an existing table keeps its columns and rows
         * and a missing one is created.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade: oldVersion: " + oldVersion + ", " + newVersion);
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "onDowngrade - No Change.");
        }

        @Override
        public String[] getColumnsArray() {
            return COLUMNS;
        }

        /**
         * Used as the query projection; readers find each column by name, so they do not depend on
         * this order.
         */
        public static final String[] COLUMNS =
                {   BaseColumns._ID,
                    ItemEntry.COLUMN_NAME_CLIENT_ID,
                    ItemEntry.COLUMN_NAME_TYPE,
                    ItemEntry.COLUMN_NAME_TIME,
                    ItemEntry.COLUMN_NAME_TEXT};

    }

}
