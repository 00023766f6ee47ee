/*
 * Stores string key-value pairs in the METADATA table. getValue looks up one key, getAllValues
 * returns the whole table as a map, and saveValue writes one pair, replacing a conflicting row.
 * When the database is not ready, reads return null and writes return false, each after a warning
 * logged through the app's own Log helper.
 */
package com.welvibex.premset.database.controllers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvibex.premset.common.Log;
import com.welvibex.premset.database.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public class MetadataDbController {

    private static final String TAG = MetadataDbController.class.getSimpleName();

    private static final String METADATA_TABLE = "METADATA";

    /**
     * Key first, value second: both read methods rely on these positions.
     */
    private static final String[] GET_VALUE_COLUMNS = {Columns.KEY, Columns.VALUE};

    private static final String GET_VALUES_WHERE_CLAUSE = Columns.KEY + " = ? ";

    private class Columns {
        private static final String KEY = "KEY";
        private static final String VALUE = "VALUE";
    }

    public String getValue(String key) {
        String result = null;

        DatabaseHelper dh = DatabaseHelper.getInstance();

        if (dh.isReady()) {
            SQLiteDatabase db = dh.getReadableDatabase();
            Cursor cursor =
                    db.query(METADATA_TABLE, GET_VALUE_COLUMNS, GET_VALUES_WHERE_CLAUSE, new String[]{key}, null, null, null);
            cursor.moveToFirst();
            // Returns null both for a missing key and for a stored null value.
            result = cursor.isAfterLast() ? null : cursor.getString(1);
            cursor.close();
        } else {
            Log.w(getClass(), "Database is not ready yet.");
        }

        return result;
    }

    public Map<String, String> getAllValues() {
        DatabaseHelper dh = DatabaseHelper.getInstance();
        // Stays null when the database is not ready, unlike the empty map returned for a table
        // with no rows.
        Map<String, String> result = null;
        if (dh.isReady()) {
            SQLiteDatabase db = dh.getReadableDatabase();
            result = new HashMap<String, String>();
            Cursor cursor =
                    db.query(METADATA_TABLE, GET_VALUE_COLUMNS, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.put(cursor.getString(0), cursor.getString(1));
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            Log.w(getClass(), "Database is not ready yet.");
        }

        return result;
    }

    public boolean saveValue(String key, String value) {
        boolean result = false;

        DatabaseHelper dh = DatabaseHelper.getInstance();

        if (dh.isReady()) {
            SQLiteDatabase db = dh.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(Columns.KEY, key);
            cv.put(Columns.VALUE, value);

            // CONFLICT_REPLACE replaces any row that conflicts on a unique constraint. The
            // returned row id is not checked, so the method reports true whenever the database is
            // ready.
            db.insertWithOnConflict(METADATA_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        } else {
            Log.w(getClass(), "Database is not ready yet.");
            result = false;
        }

        return result;
    }
}
