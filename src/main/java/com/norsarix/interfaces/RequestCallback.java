package com.norsarix.interfaces;


/**
 * Told about a request whose answer is read as T: when the server answers, as the body
 * arrives, and once it is complete (with the exception that ended it, or null).
 */
public interface RequestCallback<T> {
    void onConnect(AsyncHttpResponse response);

    void onProgress(AsyncHttpResponse response, long downloaded, long total);

    void onCompleted(Exception e, AsyncHttpResponse response, T result);
}
