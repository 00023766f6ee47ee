/*
 * Callback pair for collapsing and expanding a sliding panel from elsewhere.
 */
package com.welvibex.premset.fragments.utils;

public interface SlidingPanelControllerInterface {

    abstract void collapsePane();

    abstract void expandPane();

}
