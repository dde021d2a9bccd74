package com.pelvera.interfaces;

/**
 * Data sources that answer visibility and enabled state per property themselves.
 */
public interface IDynamicLayout {
    boolean isHidden(String sPropName);

    boolean isDisabled(String sPropName);
}
