package com.pelvera.android.framework.exceptions;

public class LoadAppWizardException extends RuntimeException {

    public LoadAppWizardException() {
        super("Error while loading the application wizard");
    }

    public LoadAppWizardException(String sMessage) {
        super(sMessage);
    }

    public LoadAppWizardException(Throwable cause) {
        super(cause);
    }

    public LoadAppWizardException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
