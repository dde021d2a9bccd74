/*
 * Download callback that removes the downloaded file when the transfer fails, either by exception
 * or by a status code other than 200. It raises a finished flag when the transfer ends, which
 * other code can poll through isFinished.
 */
package com.pelvera.android.callbacks;

import com.norsarix.interfaces.AsyncHttpResponse;
import com.norsarix.interfaces.FileCallback;
import com.pelvera.android.utils.Utils;

import java.io.File;

public class DownloadFileCallback implements FileCallback {

    /**
     * Cleared on connect and set in onCompleted's finally block, so it turns true even after the
     * early return on an exception.
     */
    private boolean bFinished = false;

    @Override
    public void onConnect(AsyncHttpResponse response) {
        bFinished = false;
    }

    @Override
    public void onProgress(AsyncHttpResponse response,
                           long downloaded,
                           long total) {
        // Aquí no hacemos nada
    }

    @Override
    public void onCompleted(Exception e,
                            AsyncHttpResponse response,
                            File result) {

        try {
            if (e != null) {
                e.printStackTrace();
                deleteFile(result);
                return;
            }

            // Read only when no exception was passed; in that case the response is taken to be
            // present.
            int code = response.code();

            // Any status other than 200 deletes the file, so a 404 does, and so would a 206
            // partial response.
            if (code != 200) {
                DebugLog("Error, HTTP status code "
                        + code);
                deleteFile(result);
            }

        } finally {
            bFinished = true;
        }
    }

    /**
     * A null or already missing file is skipped; a failed delete is only logged, never thrown.
     */
    private void deleteFile(File downloadedFile) {
        if (downloadedFile != null
                && downloadedFile.exists()) {
            if (!downloadedFile.delete()) {
                DebugLog("Error, cannot delete file "
                        + downloadedFile.getAbsolutePath()
                        + " after an exception happened while"
                        + " downloading");
            }
        }
    }

    public boolean isFinished() {
        return bFinished;
    }

    private static void DebugLog(CharSequence msg) {
        Utils.DebugLog("XOneAndroidFramework", msg);
    }
}
