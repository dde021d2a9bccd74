package com.pelvera.ui.interfaces;

import com.pelvera.interfaces.IXoneObject;

/**
 * A screen that contents such as the calendar view hand objects to for editing.
 */
public interface IXoneCommonUI {
    /**
     * Opens pObject in its own edit screen.
     */
    void editCustomObject(IXoneObject pObject);

    /**
     * Remembers the postonchange setting of the action about to run.
     */
    void setPostOnchange(String sPostOnchange);
}
