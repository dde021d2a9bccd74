/*
 * Looks up the clipboard system service from the stored context when run and publishes it through
 * setResult.
 */
package com.pelvera.android.script.runnables;

import android.content.ClipboardManager;
import android.content.Context;

import com.pelvera.android.threading.RunnableWithException;

public class GetClipboardManagerRunnable extends RunnableWithException<ClipboardManager> {
    private final Context appContext;

    public GetClipboardManagerRunnable(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public void run() {
        ClipboardManager clipboardManager =
                (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);

        // A null service is reported as a NullPointerException with its own message, so setResult
        // is only ever called with a non-null manager.
        if (clipboardManager != null) {
            setResult(clipboardManager);
        } else {
            throw new NullPointerException("Cannot obtain ClipboardManager instance");
        }
    }
}
