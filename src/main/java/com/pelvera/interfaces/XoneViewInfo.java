package com.pelvera.interfaces;

/**
 * Tells what a control shows: the kind of item ("prop"), its name and the data object it belongs to.
 */
public class XoneViewInfo {
    private final String sType;
    private final String sName;
    private final IXoneObject dataObject;

    public XoneViewInfo(String sType, String sName, IXoneObject dataObject) {
        this.sType = sType;
        this.sName = sName;
        this.dataObject = dataObject;
    }
}
