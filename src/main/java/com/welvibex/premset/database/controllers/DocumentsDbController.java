/*
 * Reads and writes the DOCUMENT table and keeps an in-memory cache of its rows. The first read, or
 * any read with useCache false, loads every row into the documents map keyed by DOC_ID. It then
 * rebuilds sortedDocuments, which groups those same objects by type and holds all of them under
 * key -1, with each list sorted by MyDocument's natural order. Rows already cached keep their
 * object and only take the stored download state, so references handed out earlier stay current.
 * The two save methods write only to the database and leave the cache as it is, so an inserted row
 * shows up only after a read with useCache false.
 */
package com.welvibex.premset.database.controllers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welvibex.premset.database.DatabaseHelper;
import com.welvibex.premset.model.MyDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentsDbController {

    private static final String TAG = DocumentsDbController.class.getSimpleName();

    private static final String DOCUMENT_TABLE = "DOCUMENT";

    private static final String GET_DOCUMENTS_SELECTION_BY_DOCUMENT_TYPE = Columns.DOC_TYPE + " = ? ";
    private static final String UPDATE_DOCUMENT_WHERE_CLAUSE = Columns.DOC_ID + " = ? ";

    /**
     * Order matters: updateDocuments reads these by position, with 0 as the id and 7 as the
     * download state.
     */
    private static final String[] GET_DOCUMENTS_COLUMNS = {
            Columns.DOC_ID,
            Columns.DOC_TITLE,
            Columns.DOC_TYPE,
            Columns.REFERENCE,
            Columns.FILE_ID,
            Columns.FILE_NAME,
            Columns.FILE_SIZE,
            Columns.DOWNLOAD_STATE,
            Columns.DOCUMENT_DATE
    };

    /**
     * DOWNLOAD_DATE and the two ISO columns are written by saveDocumentsMap but never read back.
     */
    private class Columns {
        private static final String DOC_ID = "DOC_ID";
        private static final String DOC_TITLE = "DOC_TITLE";
        private static final String DOC_TYPE = "DOC_TYPE";
        private static final String REFERENCE = "REFERENCE";
        private static final String DOCUMENT_DATE = "DOCUMENT_DATE";
        private static final String DOWNLOAD_DATE = "DOWNLOAD_DATE";
        private static final String ISO_COUNTRY = "ISO_COUNTRY";
        private static final String ISO_LANGUAGE = "ISO_LANGUAGE";
        private static final String FILE_ID = "FILE_ID";
        private static final String FILE_NAME = "FILE_NAME";
        private static final String FILE_SIZE = "FILE_SIZE";
        private static final String EXTENSION = "EXTENSION";
        private static final String DOWNLOAD_STATE = "DOWNLOAD_STATE";
        private static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    }

    /**
     * Null until the first load; after that it stays the same map object and is refilled in place.
     */
    private Map<Integer, MyDocument> documents = null;
    /**
     * Rebuilt whole by sortDocuments after each load; its lists hold the same objects as
     * documents.
     */
    private Map<Integer, List<MyDocument>> sortedDocuments = null;

    public MyDocument getDocument(int docId){
        return getDocument(docId, true);
    }

    public MyDocument getDocument(int docId, boolean useCache){
        // An id missing from the cache triggers a full reload, so each lookup of an absent id
        // rereads the table. If the database is not ready, the cache is left empty and null is
        // returned.
        if (!useCache || documents == null || !documents.containsKey(docId)){
            getDocumentsMap(false);
        }

        return documents.get(docId);
    }

    public Map<Integer, MyDocument> getDocumentsMap(){
        return getDocumentsMap(true);
    }

    public Map<Integer, MyDocument> getDocumentsMap(boolean useCache){
        DatabaseHelper dh = DatabaseHelper.getInstance();
        if (!useCache || documents == null || sortedDocuments == null) {
            // Created before the readiness check so later calls find a non-null map.
            // sortedDocuments stays null, so the next cached call tries to load again.
            if (documents == null) {
                documents = new HashMap<Integer, MyDocument>();
            }

            if (dh.isReady()) {
                // Locks on the cache map itself while it is refilled and regrouped.
                synchronized (documents) {
                    updateDocuments(documents);
                    sortDocuments();
                }
            } else {
                Log.w(TAG, "(getDocumentsMap) Database is not ready yet.");
                // Returns a separate empty map, not the cache, which stays unloaded until a later
                // call.
                return new HashMap<Integer, MyDocument>();
            }
        }

        return documents;
    }

    public List<MyDocument> getDocuments(Integer docType){
        return getDocuments(docType, true);
    }

    /**
     * Follows the same loading path as getDocumentsMap. For example, rows of types 2, 2 and 5 give
     * key -1 with 3 documents, key 2 with 2 and key 5 with 1, and asking for type 7 returns null.
     */
    public List<MyDocument> getDocuments(Integer docType, boolean useCache){
        DatabaseHelper dh = DatabaseHelper.getInstance();
        if (!useCache || documents == null || sortedDocuments == null) {
            if (documents == null) {
                documents = new HashMap<Integer, MyDocument>();
            }

            if (dh.isReady()) {
                synchronized (documents) {
                    updateDocuments(documents);
                    sortDocuments();
                }
            } else {
                Log.w(TAG, "(getDocumentsMap) Database is not ready yet.");
                return new ArrayList<>();
            }
        }

        return sortedDocuments.get(docType);
    }

    /**
     * Updates only DOWNLOAD_STATE in the row matching the document id. A document not yet in the
     * table is not inserted, and the method returns false.
     */
    public boolean saveDocument(MyDocument myDoc){
        boolean result = true;

        DatabaseHelper dh = DatabaseHelper.getInstance();

        if (dh.isReady()) {
            SQLiteDatabase db = dh.getWritableDatabase();
            int res = 0;
            try {
                ContentValues cv = new ContentValues();
                cv.put(Columns.DOWNLOAD_STATE, myDoc.getDownloadState().toString());

                res = db.update(
                        DOCUMENT_TABLE,
                        cv,
                        UPDATE_DOCUMENT_WHERE_CLAUSE,
                        new String[]{Long.toString(myDoc.getDocId())}
                );

                Log.i(TAG, "Updated " + res + " rows.");
            } finally {
                db.close();
            }

            // res is the number of matched rows, so true means the row already existed.
            result = res > 0;
        } else {
            Log.w(TAG, "(updateDocument) Database is not ready yet.");
            result = false;
        }

        return result;
    }

    // loads all documents into the map; documents already present only get their download state refreshed
    public boolean updateDocuments(Map<Integer, MyDocument> documentsList){
        DatabaseHelper dh = DatabaseHelper.getInstance();

        if (dh.isReady()) {
            SQLiteDatabase db = dh.getReadableDatabase();
            try {
                String selection = null;
                String selectionArgs[] = null;

                // There is no selection, so every row is read, whatever documentsList already
                // holds.
                Cursor cursor =
                        db.query(DOCUMENT_TABLE, GET_DOCUMENTS_COLUMNS, selection, selectionArgs, null, null, null);
                cursor.moveToFirst();

                // On an empty table, moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and the map is left as it was.
                if (!cursor.isAfterLast()) {
                    do {
                        int docId = cursor.getInt(0);
                        if(documentsList.containsKey(docId)){
                            MyDocument bean = documentsList.get(docId);
                            // The existing object is kept and only column 7 is copied into it, so
                            // its other fields keep their in-memory values.
                            bean.setDownloadState(cursor.getString(7));
                        } else {
                            // index walks columns 1 to 8 in GET_DOCUMENTS_COLUMNS order: title,
                            // type, reference, file id, file name, size, state, then date.
                            int index = 1;
                            String docTitle = cursor.getString(index++);
                            int docType = cursor.getInt(index++);
                            String reference = cursor.getString(index++);
                            int fileId = cursor.getInt(index++);
                            String fileName = cursor.getString(index++);
                            long fileSize = cursor.getLong(index++);
                            String downloadState = cursor.getString(index++);

                            // DOCUMENT_DATE holds epoch milliseconds, as written by
                            // saveDocumentsMap through getTime.
                            Date docDate = new Date(cursor.getLong(index++));

                            MyDocument bean = new MyDocument(docId, docTitle, docType, reference, fileId, fileName, fileSize, downloadState, docDate);
                            documentsList.put(docId, bean);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } finally {
                db.close();
            }
        } else {
            Log.w(TAG, "(getDocuments) Database is not ready yet.");
            return false;
        }

        return true;
    }

    // save/update documents
    public boolean saveDocumentsMap(Map<Integer, MyDocument> docs){
        boolean result = true;

        DatabaseHelper dh = DatabaseHelper.getInstance();

        if (dh.isReady()) {
            SQLiteDatabase db = dh.getWritableDatabase();
            int res = 0;
            // One timestamp is shared by all rows written in this call and stored as
            // DOWNLOAD_DATE.
            Date now = new Date();
            try {
                for (MyDocument doc : docs.values()) {
                    ContentValues cv = new ContentValues();

                    cv.put(Columns.DOC_ID, doc.getDocId());
                    cv.put(Columns.DOC_TITLE, doc.getDocTitle());
                    cv.put(Columns.DOC_TYPE, doc.getDocType());
                    cv.put(Columns.DOCUMENT_DATE, doc.getDocDate().getTime());
                    cv.put(Columns.DOWNLOAD_DATE, now.getTime());
                    cv.put(Columns.REFERENCE, doc.getReference());
                    cv.put(Columns.FILE_ID, doc.getFileId());
                    cv.put(Columns.FILE_NAME, doc.getFileName());
                    cv.put(Columns.FILE_SIZE, doc.getFileSize());
                    cv.put(Columns.ISO_COUNTRY, "");
                    cv.put(Columns.ISO_LANGUAGE, "");

                    // update returns a count of matched rows, so this variable holds a count here
                    // and a row id after an insert.
                    long documentId = db.update(
                            DOCUMENT_TABLE,
                            cv,
                            UPDATE_DOCUMENT_WHERE_CLAUSE,
                            new String[]{Long.toString(doc.getDocId())}
                    );

                    // The download state is set only when inserting, so an update keeps the stored
                    // state. For example, a stored row with state X keeps X even if the passed
                    // object carries another state.
                    if (documentId == 0) {
                        cv.put(Columns.DOWNLOAD_STATE, doc.getDownloadState().toString());
                        documentId = db.insertWithOnConflict(DOCUMENT_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    // insertWithOnConflict returns -1 on failure, so each matched update or
                    // successful insert counts as one.
                    if (documentId != -1) {
                        ++res;
                    }
                }
            } finally {
                db.close();
            }

            Log.i(TAG, "Updated/Added " + res + " rows.");
            // Returns true if at least one document was written; an empty map gives false.
            result = res > 0;
        } else {
            Log.w(TAG, "(saveDocumentsMap) Database is not ready yet.");
            result = false;
        }

        return result;
    }

    /**
     * Key -1 holds every document and every other key is a document type; each list is then sorted
     * by MyDocument's own ordering.
     */
    private void sortDocuments(){
        sortedDocuments = new HashMap<Integer, List<MyDocument>>();
        sortedDocuments.put(-1, new ArrayList<MyDocument>(documents.values()));

        for(MyDocument doc : documents.values()) {
            if(!sortedDocuments.containsKey(doc.getDocType())){
                sortedDocuments.put(doc.getDocType(), new ArrayList<MyDocument>());
            }

            sortedDocuments.get(doc.getDocType()).add(doc);
        }

        for(Map.Entry<Integer, List<MyDocument>> e : sortedDocuments.entrySet()){
            Collections.sort(e.getValue());
        }
    }
}
