package com.norsarix.http;

import android.net.Uri;

/**
 * A GET request for a file download. With resume enabled, a download into a file that already
 * has data asks the server only for the rest of it.
 */
public class AsyncHttpGetRequestFile extends AsyncHttpGet {
    private boolean bResumeEnabled;

    public AsyncHttpGetRequestFile(Uri uri) {
        super(uri);
    }

    public void setResumeEnabled(boolean bResumeEnabled) {
        this.bResumeEnabled = bResumeEnabled;
    }

    public boolean isResumeEnabled() {
        return bResumeEnabled;
    }
}
