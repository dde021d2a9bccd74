package com.pelvera.db.soa;

/**
 * A worker thread doing one SOAP request. The connection polls isFinish(), then takes the error
 * with clearLastException() and the result with getBuffer().
 */
public abstract class BaseThread extends Thread {
    public BaseThread(String sName) {
        super(sName);
    }

    public abstract Object getBuffer();

    public abstract boolean isFinish();

    /**
     * Returns the failure of the request, if any, and forgets it.
     */
    public abstract Exception clearLastException();
}
