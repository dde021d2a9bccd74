package com.pelvera.db.json;

import java.io.IOException;

/**
 * A JSON server answered with an HTTP status other than 200.
 */
public class JsonHttpResponseCodeException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int nResponseCode;

    public JsonHttpResponseCodeException(int nResponseCode, String sMessage) {
        super("HTTP " + nResponseCode + (sMessage == null || sMessage.length() == 0 ? "" : ": " + sMessage));
        this.nResponseCode = nResponseCode;
    }

    public int getResponseCode() {
        return nResponseCode;
    }

    public static void throwNew(int nResponseCode, String sMessage) throws JsonHttpResponseCodeException {
        throw new JsonHttpResponseCodeException(nResponseCode, sMessage);
    }
}
