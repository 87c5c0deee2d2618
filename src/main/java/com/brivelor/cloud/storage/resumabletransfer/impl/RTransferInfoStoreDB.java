package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite table that keeps resumable transfers across restarts, one row a transfer;
 * direction is 0 for an upload and 1 for a download.
 */
public class RTransferInfoStoreDB {

    private static final RTransferInfoStoreDB INSTANCE = new RTransferInfoStoreDB();
    private static final String TABLE = "rtransfer";

    private SQLiteDatabase db;

    public static RTransferInfoStoreDB getInstance() {
        return INSTANCE;
    }

    /** Opens the database on the first call; later calls keep it. */
    public synchronized void init(Context context) {
        // init must run before insert, update, delete or query; until then db is null.
        if (db != null) {
            return;
        }
        // The application context is kept, since the database lives as long as this singleton.
        db = new SQLiteOpenHelper(context.getApplicationContext(), "kii_rtransfer.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                // direction has a numeric type, so the "0"/"1" arguments of the queries match it
                d.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " holder_uri TEXT NOT NULL, direction INTEGER NOT NULL, completed_size INTEGER,"
                        + " total_size INTEGER, file_modified_time INTEGER, source_file_path TEXT,"
                        + " dest_file_path TEXT, upload_id TEXT, etag TEXT, initiator_uri TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public long insert(ContentValues values) {
        // Returns the new row id, or -1 when SQLite rejects the row.
        return db.insert(TABLE, null, values);
    }

    public int update(ContentValues values, String where, String[] args) {
        // Returns how many rows matched the where clause.
        return db.update(TABLE, values, where, args);
    }

    public int delete(String where, String[] args) {
        return db.delete(TABLE, where, args);
    }

    /**
     * Null columns select every column; the caller must close the cursor.
     */
    public Cursor query(String where, String[] args) {
        return db.query(TABLE, null, where, args, null, null, null);
    }
}
