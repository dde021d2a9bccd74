/*
 * Looks up a view by control name, typed by the caller.
 */
package com.pelvera.interfaces;

import android.view.View;

public interface IControlFinder {
    public <T extends View> T findControlByName(String controlName);
}
