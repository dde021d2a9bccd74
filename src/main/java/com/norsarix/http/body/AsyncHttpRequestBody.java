package com.norsarix.http.body;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body sent with a request.
 */
public interface AsyncHttpRequestBody {
    String getContentType();

    /**
     * The size in bytes, or -1 when not known beforehand.
     */
    long length();

    void write(OutputStream out) throws IOException;
}
