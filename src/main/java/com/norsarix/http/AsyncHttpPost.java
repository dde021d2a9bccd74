package com.norsarix.http;

import android.net.Uri;

/**
 * A POST request; its body is given with setBody.
 */
public class AsyncHttpPost extends AsyncHttpRequest {
    public AsyncHttpPost(Uri uri) {
        super(uri, "POST");
    }

    public AsyncHttpPost(String sUri) {
        super(Uri.parse(sUri), "POST");
    }
}
