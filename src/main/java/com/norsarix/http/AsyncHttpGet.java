package com.norsarix.http;

import android.net.Uri;

/**
 * A GET request.
 */
public class AsyncHttpGet extends AsyncHttpRequest {
    public AsyncHttpGet(Uri uri) {
        super(uri, "GET");
    }

    public AsyncHttpGet(String sUri) {
        super(Uri.parse(sUri), "GET");
    }
}
