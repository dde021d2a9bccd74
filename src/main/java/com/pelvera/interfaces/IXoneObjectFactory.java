package com.pelvera.interfaces;

import xone.interfaces.IRuntimeObject;

/**
 * Creates the objects scripts ask for by name.
 */
public interface IXoneObjectFactory {
    IRuntimeObject CreateObject(String sName);

    IRuntimeObject CreateObjectEx(Object[] values);

    IRuntimeObject GetReservedObject(String sName);
}
