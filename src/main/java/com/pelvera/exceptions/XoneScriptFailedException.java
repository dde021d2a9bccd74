package com.pelvera.exceptions;

/**
 * A script could not be run, e.g. because its include files failed to load.
 */
public class XoneScriptFailedException extends XoneGenericException {
    private static final long serialVersionUID = 1L;

    public XoneScriptFailedException(int nCode, String sMessage) {
        super(nCode, sMessage);
    }
}
