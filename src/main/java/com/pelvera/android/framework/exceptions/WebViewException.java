package com.pelvera.android.framework.exceptions;

public class WebViewException extends Exception {

    public WebViewException(CharSequence sMessage) {
        super(sMessage == null ? null : sMessage.toString());
    }
}
