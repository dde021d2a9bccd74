/*
 * Holds an HTTP response body together with its headers, each header name mapped to its list of
 * values; both are fixed at construction.
 */
package com.pelvera.android.script.data;

import java.util.List;
import java.util.Map;

public class HttpResponse {
    private final String sResponse;
    private final Map<String, List<String>> responseHeaders;

    public HttpResponse(String response, Map<String, List<String>> responseHeaders) {
        this.sResponse = response;
        this.responseHeaders = responseHeaders;
    }

    public String getResponse() {
        return sResponse;
    }
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
}
