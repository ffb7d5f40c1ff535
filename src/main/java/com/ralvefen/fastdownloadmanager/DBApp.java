/*
 * Opens the app's SQLite database and, when the database is first created, fills it with the
 * single row that Main reads and later updates.
 */
package com.ralvefen.fastdownloadmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Table config holds one row, idconfig 1, whose second column, policy, is
 * 'true' once the privacy policy was accepted.
 */
public class DBApp extends SQLiteOpenHelper {

    public DBApp(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet, so the row starts as
        // 'false' once; deleting the database brings the policy question back.
        db.execSQL("CREATE TABLE config (idconfig INTEGER PRIMARY KEY, policy TEXT)");
        ContentValues registro=new ContentValues();
        registro.put("idconfig",1);
        registro.put("policy","false");
        db.insert("config",null,registro);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
