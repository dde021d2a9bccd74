package com.norsarix.http;

import android.net.Uri;

import com.norsarix.http.body.AsyncHttpRequestBody;

/**
 * One HTTP request: method, address, headers, body and timeout (milliseconds; 0 waits for
 * ever).
 */
public class AsyncHttpRequest {
    private final Uri uri;
    private final String sMethod;
    private final Headers headers = new Headers();
    private AsyncHttpRequestBody body;
    private int nTimeout = 30000;

    public AsyncHttpRequest(Uri uri, String sMethod) {
        if (uri == null)
            throw new IllegalArgumentException("AsyncHttpRequest(): uri == null");
        this.uri = uri;
        this.sMethod = sMethod;
    }

    public Uri getUri() {
        return uri;
    }

    public String getMethod() {
        return sMethod;
    }

    public Headers getHeaders() {
        return headers;
    }

    public AsyncHttpRequest addHeader(String sName, String sValue) {
        headers.add(sName, sValue);
        return this;
    }

    public AsyncHttpRequest setTimeout(int nTimeout) {
        this.nTimeout = nTimeout;
        return this;
    }

    public int getTimeout() {
        return nTimeout;
    }

    public void setBody(AsyncHttpRequestBody body) {
        this.body = body;
    }

    public AsyncHttpRequestBody getBody() {
        return body;
    }
}
