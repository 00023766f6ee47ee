/*
 * Notified when the database becomes ready and again when it closes.
 */
package com.welvibex.premset.listeners;

public interface DatabaseStateChangeListener {

    abstract void onDatabaseReady();

    abstract void onDatabaseClose();

}
