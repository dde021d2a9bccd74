package com.pelvera.android.framework.exceptions;

public class DatabaseNotFoundException extends Exception {

    public DatabaseNotFoundException() {
        super("Database file not found");
    }

    public DatabaseNotFoundException(String sMessage) {
        super(sMessage);
    }

    public DatabaseNotFoundException(Throwable cause) {
        super(cause);
    }

    public DatabaseNotFoundException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
