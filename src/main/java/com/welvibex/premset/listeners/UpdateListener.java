package com.welvibex.premset.listeners;

/**
 * Listener notified about performed updates in application
 */
public interface UpdateListener {

    public enum UpdatedElement {MY_DOCUMENTS}

    void onUpdate(UpdatedElement updatedElement);

}
