package com.norsarix.interfaces;

import com.norsarix.http.Headers;

/**
 * The status line and headers of a server's answer.
 */
public interface AsyncHttpResponse {
    /**
     * The HTTP status code, such as 200.
     */
    int code();

    Headers headers();
}
