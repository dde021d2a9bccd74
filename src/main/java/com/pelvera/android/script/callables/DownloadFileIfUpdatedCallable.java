package com.pelvera.android.script.callables;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Function;

/**
 * Downloads a file only when the server has a different version. The URL already carries the
 * hash of the local copy, and the server answers 304 or 204 when it has nothing newer.
 * Result codes left in the AtomicInteger: 0 downloaded, 1 failed, 2 not modified (local copy kept).
 * The progress function, when given, receives (bytes downloaded, total bytes or -1).
 */
public class DownloadFileIfUpdatedCallable implements Callable<Integer> {

    public static final int RESULT_DOWNLOADED = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_NOT_MODIFIED = 2;

    private static final int TIMEOUT = 15000;

    private final String sUrl;
    private final File fTargetFile;
    private final AtomicInteger atomicResult;
    private final Function jsProgressCallback;

    public DownloadFileIfUpdatedCallable(String sUrl, File fTargetFile, AtomicInteger atomicResult, Function jsProgressCallback) {
        this.sUrl = sUrl;
        this.fTargetFile = fTargetFile;
        this.atomicResult = atomicResult;
        this.jsProgressCallback = jsProgressCallback;
    }

    @Override
    public Integer call() throws IOException {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        // Written beside the target and moved over it at the end, so a failed download never
        // leaves a broken file in place of the old one.
        final File fTemp = new File(fTargetFile.getAbsolutePath() + ".download");

        atomicResult.set(RESULT_FAILED);

        try {
            conn = (HttpURLConnection) new URL(sUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Cache-Control", "no-cache");

            int nResponseCode = conn.getResponseCode();

            if (nResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED || nResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                atomicResult.set(RESULT_NOT_MODIFIED);
                return RESULT_NOT_MODIFIED;
            }

            if (nResponseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned HTTP " + nResponseCode + " for " + sUrl);
            }

            final long nTotal = conn.getContentLength();
            long nDownloaded = 0;

            is = new BufferedInputStream(conn.getInputStream());
            os = new FileOutputStream(fTemp);

            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = is.read(buffer)) != -1) {
                if (Thread.interrupted()) {
                    throw new IOException("Download of " + sUrl + " interrupted");
                }
                os.write(buffer, 0, nRead);
                nDownloaded += nRead;
                reportProgress(nDownloaded, nTotal);
            }

            os.flush();
            Utils.closeSafely(os);
            os = null;

            if (fTargetFile.exists() && !fTargetFile.delete()) {
                throw new IOException("Cannot replace file " + fTargetFile.getAbsolutePath());
            }

            if (!fTemp.renameTo(fTargetFile)) {
                throw new IOException("Cannot move downloaded file to " + fTargetFile.getAbsolutePath());
            }

            atomicResult.set(RESULT_DOWNLOADED);
            return RESULT_DOWNLOADED;
        } finally {
            Utils.closeSafely(is);
            Utils.closeSafely(os);
            if (conn != null) {
                conn.disconnect();
            }
            if (fTemp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                fTemp.delete();
            }
        }
    }

    private void reportProgress(long nDownloaded, long nTotal) {
        if (jsProgressCallback == null) {
            return;
        }

        try {
            XOneJavascript.run(jsProgressCallback, nDownloaded, nTotal);
        } catch (Exception e) {
            // A failing progress function must not stop the download.
            e.printStackTrace();
        }
    }
}
