package com.welvibex.premset.webservice.controllers;

import com.welvibex.premset.common.Log;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.listeners.DatabaseStateChangeListener;
import com.welvibex.premset.listeners.UpdateListener;
import com.welvibex.premset.model.DocType;
import com.welvibex.premset.model.MyDocument;
import com.welvibex.premset.webservice.tasks.UpdateMyDocumentsListTask;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This <code>UpdateController</code> controller update <code>MyDocument</code>
 * objects from DMS Webservice.
 * </p>
 */
public class MyDocumentsUpdateController implements DatabaseStateChangeListener, UpdateController {

    /**
     * TAG for logging purposes.
     */
    private static final String TAG = MyDocumentsUpdateController.class.getSimpleName();

    /**
     * Whether an update was requested and still waits for the database to be
     * ready.
     */
    private boolean doUpdate;

    /**
     * Say it the controller is in the process of updating.
     */
    private boolean updating;

    /**
     * List of all listeners for this controller.
     */
    private List<UpdateListener> listeners;

    /**
     * Instance of the database manager.
     */
    private DatabaseManager databaseManager;

    /**
     * Constructor.
     */
    public MyDocumentsUpdateController() {
        doUpdate = false;
        updating = false;
        listeners = new LinkedList<UpdateListener>();
        databaseManager = DatabaseManager.getInstance();
        databaseManager.addDatabaseStateListener(this);
    }

    @Override
    public void startUpdate() {
        doUpdate = true;
        doUpdate();
    }

    @Override
    public void processUpdate(final Object... data) {
        // Process result.
        try {
            if (data != null) {
                Map<Integer, MyDocument> documentsToUpdate = (Map<Integer, MyDocument>) data[0];
                Set<DocType> documentsTypesToUpdate = (Set<DocType>) data[1];

                databaseManager.saveDocuments(documentsToUpdate);
                databaseManager.saveDocTypes(documentsTypesToUpdate);

                informListeners();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Invalid date on input.", e);
        }
        updating = false;
    }

    @Override
    public boolean isUpdating() {
        return updating;
    }

    /**
     * If possible, update my documents.
     */
    private void doUpdate() {
        if (!updating && doUpdate && databaseManager.isDatabaseReady()) {
            // Start updating.
            updating = true;
            doUpdate = false;
            new UpdateMyDocumentsListTask(this).execute();
        }
    }

    // Methods from DatabaseStateChangeListener.
    @Override
    public void onDatabaseReady() {
        doUpdate();
    }

    @Override
    public void onDatabaseClose() {
        // Do nothing.
    }

    // Methods from UpdateController.
    @Override
    public boolean addListener(final UpdateListener listener) {
        return listeners.add(listener);
    }

    @Override
    public boolean removeListener(final UpdateListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Method that informs all listeners if this update was successful.
     */
    private void informListeners() {
        for (UpdateListener listener : listeners) {
            listener.onUpdate(UpdateListener.UpdatedElement.MY_DOCUMENTS);
        }
    }

}
