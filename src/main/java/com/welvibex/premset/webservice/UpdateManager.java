package com.welvibex.premset.webservice;

import com.welvibex.premset.listeners.UpdateListener;
import com.welvibex.premset.listeners.UpdateListener.UpdatedElement;
import com.welvibex.premset.webservice.controllers.MyDocumentsUpdateController;
import com.welvibex.premset.webservice.controllers.UpdateController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Manager for every update. Delegates listeners to the controllers and ensures
 * that an <code>UpdateController</code> does not start a new update while one
 * is already running.
 */
public class UpdateManager {

    /**
     * Instance of <code>UpdateManager</code>.
     */
    private static UpdateManager instance;

    /**
     * List of listeners.
     */
    private List<UpdateListener> listeners;

    /**
     * Map of all <code>UpdatedElement</code>s and their
     * <code>UpdateController</code>s.
     */
    private Map<UpdatedElement, UpdateController> controllers;

    /**
     * Creates instance of <code>UpdateManager</code>.
     */
    private UpdateManager() {
        listeners = new ArrayList<UpdateListener>();
        controllers = new HashMap<UpdatedElement, UpdateController>();

        controllers.put(UpdatedElement.MY_DOCUMENTS, new MyDocumentsUpdateController());
    }

    /**
     * Get instance of <code>UpdateManager</code>.
     * 
     * @return Instance of <code>UpdateManager</code>.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Start update. If another update in that certain UpdateController wasn't
     * already started.
     * 
     * @param what
     *            What to update.
     */
    public void update(final UpdatedElement what) {
        if (!isUpdating(what)) {
            controllers.get(what).startUpdate();
        }
    }

    /**
     * Add listener.
     * 
     * @param listener
     *            Listener which will be added.
     * @return <code>true</code> on success, <code>false</code> otherwise.
     */
    public boolean addOnUpdateListener(final UpdatedElement what, final UpdateListener listener) {
        return controllers.get(what).addListener(listener);
    }

    /**
     * Remove listener.
     * 
     * @param listener
     *            Listener which will be removed.
     * @return <code>true</code> on success, <code>false</code> otherwise.
     */
    public boolean removeOnUpdateListener(final UpdatedElement what, final UpdateListener listener) {
        return controllers.get(what).removeListener(listener);
    }

    /**
     * Returns true if something is updating.
     * 
     * @param what
     *            What to update.
     * 
     * @return <code>true</code> if something is updating, <code>false</code>
     *         otherwise.
     */
    public boolean isUpdating(final UpdatedElement what) {
        return controllers.get(what).isUpdating();
    }

}
