/*
 * Gives the rest of the app one facade over the three table controllers and the shared helper.
 * Each method forwards directly to the controller for documents, document types or key-value
 * metadata, or to the helper for readiness and listeners. Results and failure values are therefore
 * those of the controller. Each controller checks readiness itself, so early calls return empty,
 * null or false results until the database is ready.
 */
package com.welvibex.premset.database;

import com.welvibex.premset.database.controllers.DocumentsDbController;
import com.welvibex.premset.database.controllers.DocumentsTypesDbController;
import com.welvibex.premset.database.controllers.MetadataDbController;
import com.welvibex.premset.listeners.DatabaseStateChangeListener;
import com.welvibex.premset.model.DocType;
import com.welvibex.premset.model.MyDocument;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseManager {

    private static DatabaseManager instance;
    private DatabaseHelper dh;

    private DocumentsDbController documentsDbController;
    private DocumentsTypesDbController documentsTypesDbController;
    private MetadataDbController metadataDbController;

    /**
     * The controllers keep their own state, so this single instance holds the only document cache
     * reached through the facade.
     */
    private DatabaseManager() {
        dh = DatabaseHelper.getInstance();

        documentsDbController = new DocumentsDbController();
        documentsTypesDbController = new DocumentsTypesDbController();
        metadataDbController = new MetadataDbController();
    }

    public static DatabaseManager getInstance() {
        // Makes sure the helper exists, and with it that its copy task has started, before the
        // manager is built.
        DatabaseHelper.getInstance();
        if (instance == null) {
            instance = new DatabaseManager();
        }

        return instance;
    }

    public void addDatabaseStateListener(DatabaseStateChangeListener listener){
        dh.addDatabaseStateListener(listener);
    }

    public void removeDatabaseStateListener(DatabaseStateChangeListener listener){
        dh.removeDatabaseStateListener(listener);
    }

    public MyDocument getDocument(int docId){
        return documentsDbController.getDocument(docId);
    }
    /**
     * A useCache of false forces a reread of the document table before the lookup.
     */
    public MyDocument getDocument(int docId, boolean useCache){
        return documentsDbController.getDocument(docId, useCache);
    }

    /**
     * A docType of -1 returns every document; once loaded, a type with no documents returns null
     * rather than an empty list.
     */
    public List<MyDocument> getDocuments(Integer docType){
        return documentsDbController.getDocuments(docType);
    }
    public List<MyDocument> getDocuments(Integer docType, boolean useCache){
        return documentsDbController.getDocuments(docType, useCache);
    }

    public Map<Integer, MyDocument> getDocumentsMap(){
        return documentsDbController.getDocumentsMap();
    }
    /**
     * Reads rather than writes: it fills the given map from the document table and returns false
     * only when the database is not ready.
     */
    public boolean updateDocumentsMap(Map<Integer, MyDocument> docMap){
        return documentsDbController.updateDocuments(docMap);
    }

    /**
     * Writes only the document's download state to its existing row.
     */
    public boolean saveDocument(MyDocument doc){
        return documentsDbController.saveDocument(doc);
    }

    /**
     * Updates or inserts each document's full row and returns true if at least one row was
     * written.
     */
    public boolean saveDocuments(Map<Integer, MyDocument> docs){
        return documentsDbController.saveDocumentsMap(docs);
    }

    public List<DocType> getDocTypes(){
        return documentsTypesDbController.getDocTypes();
    }

    public boolean saveDocTypes(Set<DocType> docTypes){
        return documentsTypesDbController.saveDocTypes(docTypes);
    }

    public String getValue(String key){
        return metadataDbController.getValue(key);
    }

    public boolean saveValue(String key, String value){
        return metadataDbController.saveValue(key, value);
    }

    /**
     * False until the background copy task has finished successfully.
     */
    public boolean isDatabaseReady() {
        return dh.isReady();
    }
}
