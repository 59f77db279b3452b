/*
 * Stores pending events as JSON text in one SQLite table whose autoincrement ids give insertion
 * order. Callers open a DatabaseTransaction through openReader or openWriter and pass its database
 * to the helpers here. The helpers read all events oldest first, the newest one, a row count or
 * one row by id, and they insert or delete rows. Rows that no longer parse as JSON are logged and
 * skipped when read, but they stay in the table.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SQLite database of events waiting for upload, oldest first.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String NAME = "apptimize_events.db";
    private static final String TABLE = "events";
    private static final String ID = "_id";
    private static final String JSON = "json";

    DatabaseHelper(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising the version keeps the existing
        // table as it is.
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reused, so ordering by id is ordering by
        // insertion.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + JSON + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    DatabaseTransaction openReader() {
        return new DatabaseTransaction(this);
    }

    DatabaseTransaction openWriter() {
        return new DatabaseTransaction(this);
    }

    String getValue(SQLiteDatabase db, String id) {
        try (Cursor cursor = db.query(TABLE, new String[] {JSON}, ID + " = ?", new String[] {id}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    List<JSONObject> getObjects(SQLiteDatabase db) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // Ordered by id ascending, so the list runs oldest first.
        try (Cursor cursor = db.query(TABLE, new String[] {JSON}, null, null, null, null, ID)) {
            while (cursor.moveToNext()) {
                JSONObject event = parse(cursor.getString(0));
                if (event != null) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    int getCount(SQLiteDatabase db) {
        // Only the id column is fetched; the count is the cursor's row count.
        try (Cursor cursor = db.query(TABLE, new String[] {ID}, null, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    JSONObject getObject(SQLiteDatabase db) {
        // Id descending with a limit of one yields the most recently inserted row.
        try (Cursor cursor = db.query(TABLE, new String[] {JSON}, null, null, null, null, ID + " DESC", "1")) {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        }
    }

    void insert(SQLiteDatabase db, JSONObject event) {
        ContentValues values = new ContentValues();
        values.put(JSON, event.toString());
        db.insert(TABLE, null, values);
    }

    void remove(SQLiteDatabase db, List<JSONObject> events) {
        for (JSONObject event : events) {
            // Rows are matched by their full JSON text, so every row holding that same text is
            // deleted by one call.
            db.delete(TABLE, JSON + " = ?", new String[] {event.toString()});
        }
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Logger.warn(TAG, "Dropping an unreadable event", e);
            return null;
        }
    }
}
