package com.pelvera.android.script.data;

/**
 * HTTP request methods. toString() gives the name as HttpURLConnection.setRequestMethod() wants it.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH
}
