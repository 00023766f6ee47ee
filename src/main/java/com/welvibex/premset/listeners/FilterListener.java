/*
 * Receives the document type id selected to filter by.
 */
package com.welvibex.premset.listeners;

public interface FilterListener {
    public void onFilter(Integer docType);
}
