/*
 * Turns the events of an asynchronous HTTP file download into script callbacks. onConnect clears
 * the finished flag and onProgress reports rises in whole percent. onCompleted rejects a transport
 * error or a non-2xx status, renames a ".partial" file, and checks Content-Type when an accepted
 * mime type is set. Success runs the optional unzip and then the success function; every failure
 * path calls the error function. bFinished is set in a finally block so isFinished() turns true
 * however onCompleted exits. Exceptions thrown by script functions go to the last edit view when
 * it handles errors.
 */
package com.pelvera.android.script.callbacks;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.interfaces.AsyncHttpResponse;
import com.norsarix.interfaces.FileCallback;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.IOException;

import org.mozilla.javascript.Function;

public class DownloadFileCallback implements FileCallback {

    private final String sAcceptedMimeType;
    private final Function jsOnSuccess, jsOnProgress, jsOnError;
    private final Context context;
    private final boolean bUnzip;

    /**
     * Highest whole percent reported so far. It starts at 0 and only grows, so progress at or
     * below it is not reported.
     */
    private int nPercent;
    /**
     * Volatile because isFinished() may be polled from a thread other than the one that delivers
     * the download events.
     */
    private volatile boolean bFinished;

    /**
     * Progress-only form with no success or error function and no unzipping, so the outcome is
     * seen only through isFinished() and the file. The application context is kept so the callback
     * holds no activity.
     */
    public DownloadFileCallback(@NonNull final Context context, final String sAcceptedMimeType, @Nullable final Function jsOnProgress) {
        this.context = context.getApplicationContext();
        this.sAcceptedMimeType = sAcceptedMimeType;
        this.jsOnSuccess = null;
        this.jsOnProgress = jsOnProgress;
        this.jsOnError = null;
        this.bUnzip = false;
    }

    public DownloadFileCallback(@NonNull final Context context, final String sAcceptedMimeType, @Nullable final Function jsOnSuccess, @Nullable final Function jsOnProgress, @Nullable final Function jsOnError, final boolean bUnzip) {
        this.context = context.getApplicationContext();
        this.sAcceptedMimeType = sAcceptedMimeType;
        this.jsOnSuccess = jsOnSuccess;
        this.jsOnProgress = jsOnProgress;
        this.jsOnError = jsOnError;
        this.bUnzip = bUnzip;
    }

    /**
     * Callback method invoked when the connection is established.
     *
     * @param response AsyncHttpResponse containing data of the response
     */
    @Override
    public void onConnect(final AsyncHttpResponse response) {
        // Cleared at connect, so isFinished() reports false for the whole transfer.
        this.bFinished = false;
    }

    /**
     * Define callback that will be invoked on a progress of data transfer.
     *
     * @param response   AsyncHttpResponse containing data of the response
     * @param downloaded Bytes downloaded
     * @param total      Total bytes of the response
     */
    @Override
    public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
        if (this.jsOnProgress == null) {
            return;
        }

        // The fraction is compared before truncation. For example, 512 of 2048 bytes gives 25.0,
        // which is above 0, so 25 is stored and reported.
        double fDownloaded = (double) downloaded;
        double fTotal = (double) total;

        final double d = (fDownloaded / fTotal) * 100;
        if (d > this.nPercent) {
            this.nPercent = (int) d;
            invokeOnProgress(this.nPercent);
        }
    }

    /**
     * Define callback that will be invoked at the completion or an exception of data transfer.
     * If an exception happens during the data transfer, exception parameter will not be null.
     *
     * @param e         Exception that may have occured while the file was being transfered.
     * @param response  AsyncHttpResponse containing data of the response
     * @param dlResult  The completed downloaded file
     */
    @Override
    public void onCompleted(Exception e, AsyncHttpResponse response, File dlResult) {
        File downloadedFile = null;

        try {
            // A transport error deletes any partial file and reports code 0 with the exception's
            // message.
            if (e != null) {
                e.printStackTrace();

                if (dlResult != null && dlResult.exists()) {
                    if (!dlResult.delete()) {
                        DebugLog("Cannot delete file " + dlResult.getAbsolutePath() + "!");
                    }
                }

                invokeOnError(0, Utils.getThrowableMessage(e));

                return;
            }
            /*
            Any HTTP status code in the 2xx range is considered successful.
            */
            int nResponseCode = response != null ? response.code() : -1;
            // A null response yields -1, which falls outside 2xx and is handled as an HTTP
            // failure.
            if (nResponseCode < 200 || nResponseCode > 299) {
                DebugLog("Error, HTTP status code " + nResponseCode);

                if (dlResult != null && dlResult.exists()) {
                    if (!dlResult.delete()) {
                        DebugLog("Cannot delete file " + dlResult.getAbsolutePath() + "!");
                    }
                }

                invokeOnError(nResponseCode, HttpStatusCodes.getStatusText(nResponseCode));

                return;
            }

            // The file is renamed before the mime check and unzip, so both work on the final path.
            // A failed rename reports -1.
            try {
                downloadedFile = renameCompletedPartialFile(dlResult);
            } catch (IOException ex) {
                ex.printStackTrace();
                invokeOnError(-1, Utils.getThrowableMessage(ex));

                return;
            }

            // No accepted type means any content is accepted.
            if (TextUtils.isEmpty(this.sAcceptedMimeType)) {
                invokeOnSuccess(downloadedFile);
                return;
            }

            String contentType = response.headers().get("Content-Type");
            // A response without Content-Type is accepted rather than rejected.
            if (TextUtils.isEmpty(contentType)) {
                DebugLog("Error, server didn't return Content-Type header in the response, skipping mime type check");
                invokeOnSuccess(downloadedFile);
                return;
            }

            // Only the media types are compared, ignoring case and parameters, so
            // "text/plain; charset=utf-8" matches "text/plain".
            if (!sAcceptedMimeType.split(";")[0].trim().equalsIgnoreCase(contentType.split(";")[0].trim())) {
                // On a mismatch the renamed file is removed and the error message names both
                // types.
                DebugLog("Mime type doesn't match the accepted one, deleting file");

                if (downloadedFile != null) {
                    if (downloadedFile.exists()) {
                        if (!downloadedFile.delete()) {
                            DebugLog("Error, cannot delete file " + downloadedFile.getAbsolutePath());
                        }
                    } else {
                        DebugLog("Error, cannot delete file " + downloadedFile.getAbsolutePath() + ", file doesn`t exist");
                    }
                }

                invokeOnError(-1, "Mime type " + contentType + " doesn't match the accepted one " + sAcceptedMimeType);
                return;
            }

            invokeOnSuccess(downloadedFile);
        } finally {
            // Runs on every exit, including exceptions from callbacks, so a waiter polling
            // isFinished() always ends.
            this.bFinished = true;
        }
    }

    /**
     * Strips the last ".partial" suffix, so /data/a.zip.partial is renamed to /data/a.zip. A path
     * without the suffix comes back unchanged, null stays null, and a failed rename throws
     * IOException.
     */
    private static File renameCompletedPartialFile(@Nullable final File dlResult) throws IOException {
        if (dlResult == null) {
            return null;
        }

        String sPath = dlResult.getAbsolutePath();
        if (!sPath.endsWith(".partial")) {
            return dlResult;
        }

        File result = new File(sPath.substring(0, sPath.lastIndexOf(".partial")));

        if (!dlResult.renameTo(result)) {
            throw new IOException("Cannot rename partially downloaded file " + dlResult.getAbsolutePath() + " to " + result.getAbsolutePath());
        }

        return result;
    }

    /**
     * Unzips before calling the script, so success means extraction is already done. An unzip
     * failure reports -1 and skips the success function.
     */
    private void invokeOnSuccess(@Nullable final File result) {
        try {
            if (this.bUnzip) {
                Utils.unzipFile(result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            invokeOnError(-1, Utils.getThrowableMessage(ex));
            return;
        }

        if (this.jsOnSuccess == null) {
            return;
        }

        try {
            invokeCallback(this.jsOnSuccess, result.getAbsolutePath());
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    private void invokeOnProgress(int nProgress) {
        if (this.jsOnProgress == null) {
            return;
        }

        try {
            invokeCallback(this.jsOnProgress, nProgress);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Without an error function, a failure leaves only what the caller already logged or printed.
     */
    private void invokeOnError(int nErrorCode, String sError) {
        if (this.jsOnError == null) {
            return;
        }

        try {
            invokeCallback(this.jsOnError, nErrorCode, sError);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    private void invokeCallback(@Nullable final Function function, @Nullable final Object... args) {
        if (function == null) {
            return;
        }

        XOneJavascript.run(function, args);
    }

    /**
     * Requires the application context to implement IXoneAndroidApp, or the cast throws. The error
     * goes to the last edit view when it implements IErrorHandler and is printed otherwise.
     */
    private void handleError(@Nullable final Throwable t) {
        if (t == null) {
            return;
        }

        Context appendedContext = this.context.getApplicationContext();

        FragmentActivity lastActivity = ((IXoneAndroidApp) appendedContext).getLastEditView();
        if (lastActivity instanceof IErrorHandler) {
            ((IErrorHandler) lastActivity).handleError(t);
        } else {
            t.printStackTrace();
        }
    }

    public boolean isFinished() {
        return this.bFinished;
    }

    private static void DebugLog(final CharSequence sMessage) {
        Utils.DebugLog("XOneAndroidFramework", sMessage);
    }
}
