package com.pelvera.exceptions;

/**
 * Raised when a feature needs a module that this build does not include.
 */
public class PluginNotInstalledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PluginNotInstalledException(String sMessage) {
        super(sMessage);
    }
}
