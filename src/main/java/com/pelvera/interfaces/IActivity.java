/*
 * Adds orientation and paused-state queries to the destroyed check inherited from IDestroyed.
 */
package com.pelvera.interfaces;

public interface IActivity extends IDestroyed {
    boolean isLandscape();
    boolean isPortrait();
    boolean isPaused();
}
