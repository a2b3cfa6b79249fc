/*
 * Table contract that adds a column list and SQLite create, upgrade and downgrade hooks to the
 * BaseColumns _ID and _COUNT names.
 */
package com.dordarel.nata.common;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public interface INataItemEntry extends BaseColumns {

    String[] getColumnsArray();

    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void onDowngrade(SQLiteDatabase db, int oldVersion,	int newVersion);

}
