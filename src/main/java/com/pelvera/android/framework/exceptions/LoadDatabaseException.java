package com.pelvera.android.framework.exceptions;

public class LoadDatabaseException extends RuntimeException {

    public LoadDatabaseException() {
        super("Error while opening the database");
    }

    public LoadDatabaseException(String sMessage) {
        super(sMessage);
    }

    public LoadDatabaseException(Throwable cause) {
        super(cause);
    }

    public LoadDatabaseException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
