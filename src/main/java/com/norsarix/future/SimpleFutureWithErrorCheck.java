/*
 * Pairs a Future with download callback state so that get() either returns the future's value or
 * throws. onConnect records the HTTP status and onCompleted records any exception. setFuture must
 * be called before get.
 */
package com.norsarix.future;

import com.norsarix.ByteBufferList;
import com.norsarix.interfaces.AsyncHttpResponse;
import com.norsarix.interfaces.DownloadCallback;
import com.norsarix.interfaces.Future;

import java.io.IOException;

public class SimpleFutureWithErrorCheck<T> implements DownloadCallback {
    private Exception ex;
    private Future<T> future;
    /**
     * Starts at 200, so a null response counts as success.
     */
    private int nHttpStatusCode = 200;

    @Override
    public void onConnect(AsyncHttpResponse response) {
        if (null != response) {
            nHttpStatusCode = response.code();
        }
    }

    @Override
    public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList result) {
        ex = e;
    }

    @Override
    public void onProgress(AsyncHttpResponse source, long downloaded, long total) {
        // do nothing
    }

    public void setFuture(final Future<T> f) {
        future = f;
    }

    public T get() throws Exception {
        // The stored error and status are checked only after the future's get returns.
        final T result = future.get();
        if (null != ex) {
            throw ex;
        }
        // For example, 204 passes, while 304 or 404 throws an IOException.
        if (nHttpStatusCode < 200 || nHttpStatusCode > 299) {
            throw new IOException("HTTP status code " + nHttpStatusCode);
        }
        return result;
    }
}
