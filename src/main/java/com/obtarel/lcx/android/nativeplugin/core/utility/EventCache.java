/*
 * Keeps user events and SDK internal logs in one SQLite table, each row tagged with its
 * LCXEventType name and request id and holding the entry as JSON text. The put methods build the
 * JSON and pass it to insert, get reads rows of one type back in insertion order, and delete
 * removes them by request id once they have been handled. Every operation opens its own helper and
 * closes it before returning, so no connection is held between calls.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Local store of user events and SDK internal logs that survives restarts (SQLite). Each row
 * keeps the entry as a JSON object.
 */
public class EventCache {
    private static final String DATABASE_NAME = "lcx_event_cache.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "event_cache";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_REQUEST_ID = "request_id";
    private static final String COLUMN_JSON = "json";

    /**
     * Opens the database under the application context, so the helper keeps no activity alive.
     * onCreate runs only when the database file is first created.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The autoincrement id grows with each insert, which is what lets get return the
            // oldest entries first.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_TYPE + " TEXT, " + COLUMN_REQUEST_ID + " TEXT, " + COLUMN_JSON + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static void putUserEvent(Context context, String requestId, String eventCategory, String eventId, String payload, String playerState) {
        try {
            // org.json drops a key whose value is null, so a null field is left out of the stored
            // JSON instead of being written as null.
            JSONObject json = new JSONObject()
                    .put("requestId", requestId)
                    .put("eventCategory", eventCategory)
                    .put("eventId", eventId)
                    .put("payload", payload)
                    .put("playerState", playerState);
            // The request id goes into its own column as well as into the JSON, so delete can
            // match rows without parsing them.
            insert(context, LCXEventType.USER_EVENT, requestId, json);
        } catch (JSONException e) {
            // Only thrown for a null key or a non-finite number, neither of which occurs here.
            throw new IllegalStateException(e);
        }
    }

    public static void putSDKInternalLog(Context context, String requestId, String category, String payload) {
        try {
            JSONObject json = new JSONObject()
                    .put("requestId", requestId)
                    .put("category", category)
                    .put("payload", payload);
            insert(context, LCXEventType.SDK_INTERNAL_LOG, requestId, json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Up to count entries of the type, oldest first; toString gives the JSON array.
     */
    public static JSONArray get(Context context, int count, LCXEventType type) {
        JSONArray array = new JSONArray();
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Both arguments bind as text. With a count of 2 and three stored user events, the two
            // with the lowest ids come back. SQLite treats a negative limit as no limit.
            Cursor cursor = db.rawQuery("SELECT " + COLUMN_JSON + " FROM " + TABLE + " WHERE " + COLUMN_TYPE + " = ? ORDER BY "
                    + COLUMN_ID + " ASC LIMIT ?", new String[]{type.name(), String.valueOf(count)});
            try {
                // Each row's text is parsed back into an object, so the array holds JSON objects,
                // not strings.
                while (cursor.moveToNext()) {
                    array.put(new JSONObject(cursor.getString(0)));
                }
            } finally {
                cursor.close();
            }
        } catch (JSONException e) {
            // Rows are written from JSONObject.toString, so they always parse.
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
        return array;
    }

    /**
     * Deletes the entries of the type whose request id is in requestIds.
     */
    public static void delete(Context context, List<String> requestIds, LCXEventType type) {
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Each id deletes every row of the type that carries it, so an id inserted twice goes
            // in one call. An empty list deletes nothing, and an unknown id matches no row.
            for (String requestId : requestIds) {
                db.delete(TABLE, COLUMN_TYPE + " = ? AND " + COLUMN_REQUEST_ID + " = ?", new String[]{type.name(), requestId});
            }
        } finally {
            helper.close();
        }
    }

    private static void insert(Context context, LCXEventType type, String requestId, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, type.name());
        values.put(COLUMN_REQUEST_ID, requestId);
        values.put(COLUMN_JSON, json.toString());
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            helper.getWritableDatabase().insert(TABLE, null, values);
        } finally {
            helper.close();
        }
    }
}
