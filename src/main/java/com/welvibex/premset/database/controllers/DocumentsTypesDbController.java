/*
 * Reads and writes the DOCTYPE table, which pairs a numeric document type with its label.
 * getDocTypes returns all rows as DocType objects, or an empty list if the database is not ready.
 * saveDocTypes inserts each given type and replaces any row it conflicts with. Neither method
 * caches anything.
 */
package com.welvibex.premset.database.controllers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welvibex.premset.database.DatabaseHelper;
import com.welvibex.premset.model.DocType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DocumentsTypesDbController {

    private static final String DOCTYPE_TABLE = "DOCTYPE";

    /**
     * A null selection makes the query return every row.
     */
    private static final String GET_DOCTYPES_SELECTION = null;

    private static final String[] GET_DOCTYPES_COLUMNS = {
            Columns.DOCTYPEID,
            Columns.LABEL
    };

    private static final String TAG = DocumentsTypesDbController.class.getSimpleName();

    private class Columns {
        /**
         * The id is stored in the DOC_TYPE column, the same name the document table uses for a
         * document's type.
         */
        private static final String DOCTYPEID = "DOC_TYPE";
        private static final String LABEL = "LABEL";
        private static final String ISO_COUNTRY  = "ISO_COUNTRY";
        private static final String ISO_LANGUAGE = "ISO_LANGUAGE";
    }

    public List<DocType> getDocTypes(){
        DatabaseHelper dh = DatabaseHelper.getInstance();
        List<DocType> docTypes = new ArrayList<>();

        if (dh.isReady()) {
            SQLiteDatabase db = dh.getReadableDatabase();

            Cursor cursor =
                    db.query(DOCTYPE_TABLE, GET_DOCTYPES_COLUMNS, GET_DOCTYPES_SELECTION, null, null, null, null);

            cursor.moveToFirst();
            // On an empty table the cursor starts after the last row, so the list comes back
            // empty.
            if (!cursor.isAfterLast()) {
                do {
                    DocType docType = new DocType(cursor.getInt(0), cursor.getString(1));
                    docTypes.add(docType);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return docTypes;
    }

    public boolean saveDocTypes(Set<DocType> docTypes) {
        // Stays false if the database is not ready or an SQLException is thrown. Rows written
        // before the exception remain, because no transaction wraps the loop.
        boolean result = false;

        DatabaseHelper dh = DatabaseHelper.getInstance();
        boolean ready = dh.isReady();
        try {
            if (ready) {
                SQLiteDatabase db = dh.getWritableDatabase();

                for (DocType docType : docTypes) {
                    ContentValues cv = new ContentValues();

                    cv.put(Columns.DOCTYPEID, docType.getId());
                    cv.put(Columns.LABEL, docType.getLabel());
                    // Both ISO columns get the string "0" here, whereas the document table stores
                    // empty strings.
                    cv.put(Columns.ISO_COUNTRY, "0");
                    cv.put(Columns.ISO_LANGUAGE, "0");

                    // CONFLICT_REPLACE removes a conflicting row before inserting, so saving an
                    // existing type overwrites its label. The returned row id is not checked, so
                    // result becomes true once the loop ends.
                    db.insertWithOnConflict(DOCTYPE_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                result = true;
            }
        }catch(SQLException e){
            Log.e(TAG, "SQLException", e);
        }
        return result;
    }
}
