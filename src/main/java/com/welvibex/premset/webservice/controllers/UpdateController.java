package com.welvibex.premset.webservice.controllers;

import com.welvibex.premset.listeners.UpdateListener;

/**
 * <p>
 * Interface that declare needed methods for every <code>UpdateController</code>
 * .
 * </p>
 */
public interface UpdateController {

    /**
     * Attach <code>UpdateListener</code> to <code>UpdateController</code>. Only
     * when will be update finished, will be listener called.
     * 
     * @param listener
     *            Instance of <code>UpdateListener</code>.
     * @return <code>true</code> if it was ok, otherwise <code>false</code>.
     */
    boolean addListener(UpdateListener listener);

    /**
     * Removes <code>UpdateListener</code> from <code>UpdateController</code>.
     * 
     * @param listener
     *            Instance of <code>UpdateListener</code>.
     * @return <code>true</code> if it was ok, otherwise <code>false</code>.
     */
    boolean removeListener(UpdateListener listener);

    /**
     * Starts update.
     */
    void startUpdate();

    /**
     * Process data from SOAP update.
     * 
     * @param data
     *            Result from SOAP update.
     */
    void processUpdate(Object... data);

    /**
     * Returns true if something is updating.
     * 
     * @return <code>true</code> if something is updating, <code>false</code>
     *         otherwise.
     */
    boolean isUpdating();

}
