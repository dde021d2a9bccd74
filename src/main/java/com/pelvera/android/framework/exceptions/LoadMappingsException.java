package com.pelvera.android.framework.exceptions;

public class LoadMappingsException extends Exception {

    public LoadMappingsException() {
        super("Error while loading the mappings");
    }

    public LoadMappingsException(String sMessage) {
        super(sMessage);
    }

    public LoadMappingsException(Throwable cause) {
        super(cause);
    }

    public LoadMappingsException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
