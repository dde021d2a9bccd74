package com.pelvera.interfaces;

/**
 * Controls that show the value of one property and can reload it.
 */
public interface IViewAssignable {
    void refreshValue(IXoneObject dataObject, String sPropName) throws Exception;
}
