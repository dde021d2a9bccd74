/*
 * Shows an ongoing progress notification while a background task downloads an http or https URL to
 * a file, optionally checking the response MIME type and unzipping the result. The constructor
 * prepares a notification builder whose content is a custom RemoteViews with a progress bar. The
 * setters configure title, accepted MIME type and unzipping, then begin posts the notification
 * under a random id and starts the task. The task and this object share the same builder and
 * RemoteViews, so each progress update changes the bar on the views and re-posts the rebuilt
 * notification under that id, which is cancelled when the task ends or is cancelled.
 */
package com.pelvera.android.script.data;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import xone.utils.ByteArrayBuffer;

public class DownloadNotification {
    private final Context context;
    private final NotificationCompat.Builder builder;
    private final NotificationManagerCompat notificationManager;
    private final String sUrlToDownload;
    private final String sDestination;
    private final String sParentFile;
    private String sTitle;
    private String sAcceptedMimeType;
    /**
     * Shared with the download task; the builder holds it as its content, so changes to it show
     * only after the notification is rebuilt and re-posted.
     */
    private RemoteViews vRemoteViews;
    private boolean bUnzip;

    public DownloadNotification(Context context, String sUrlToDownload, String sDestination, String sParentFile) {
        this.context = context;
        this.sUrlToDownload = sUrlToDownload;
        this.sDestination = sDestination;
        this.sParentFile = sParentFile;

        this.builder = new NotificationCompat.Builder(context);
        this.notificationManager = NotificationManagerCompat.from(context);

        init();
    }

    /**
     * Runs from the constructor after the fields are assigned; sTitle is always null at this
     * point, so the default text is always assigned to the field.
     */
    private void init() {
        builder.setTicker("");

        // Uses the platform's own download status icon, looked up by name through
        // getSystemDrawableId.
        builder.setSmallIcon(getSystemDrawableId("stat_sys_download"));

        if (TextUtils.isEmpty(sTitle))
            sTitle = "Downloading...";

        vRemoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification_layout);

        // Ongoing keeps the user from swiping the notification away while the download runs; only
        // cancel removes it.
        builder.setOngoing(true);
        builder.setContent(vRemoteViews);
        // A maximum of 100 makes the progress value a percentage.
        vRemoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, 0, false);
    }

    /**
     * Call after setAcceptedMimeType and setUnzip, since their values are handed to the task here;
     * returns the random id under which progress is shown and which the task cancels at the end.
     */
    public int begin() {
        int nNextId = new Random().nextInt();

        Notification notification = builder.build();
        notificationManager.notify(nNextId, notification);

        vRemoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, 75, false);

        DownloadFileAsyncTask asyncTask = new DownloadFileAsyncTask(sAcceptedMimeType, vRemoteViews, notificationManager, nNextId, builder);
        // The four parameters are read by position in doInBackground; bUnzip is boxed to Boolean.
        asyncTask.execute(sUrlToDownload, sDestination, sParentFile, bUnzip);

        return nNextId;
    }

    public void setTitle(String sTitle)
    {
        this.sTitle = sTitle;

        // Writes straight into the shared views, so the text appears the next time the
        // notification is posted.
        vRemoteViews.setTextViewText(R.id.download_notification_title, this.sTitle);
    }

    public void setAcceptedMimeType(String sAcceptedMimeType) {
        this.sAcceptedMimeType = sAcceptedMimeType;
    }

    public void setUnzip(boolean bUnzip) {
        this.bUnzip = bUnzip;
    }

    /**
     * Resolves a drawable of the android framework package by name; getIdentifier returns 0 when
     * no such resource exists.
     */
    private static int getSystemDrawableId(String sImg) {
        Resources systemResources = Resources.getSystem();
        return systemResources.getIdentifier(sImg, "drawable", "android");
    }

    /**
     * Runs the download off the main thread and reports progress as (percentage, indeterminate)
     * pairs; a failure is returned as the result rather than thrown, so onPostExecute always runs.
     */
    private static class DownloadFileAsyncTask extends AsyncTask<Object, Object, Exception> {
        private static final String TAG = "DownloadFileAsyncTask";

        private final String sAcceptedMimeType;
        private final RemoteViews vRemoteViews;
        private final NotificationCompat.Builder builder;
        private final NotificationManagerCompat notificationManager;
        private final int nNotificationId;

        public DownloadFileAsyncTask(String sAcceptedMimeType, RemoteViews vRemoteViews, NotificationManagerCompat notificationManager, int nNotificationId, NotificationCompat.Builder builder) {
            this.sAcceptedMimeType = sAcceptedMimeType;
            this.vRemoteViews = vRemoteViews;
            this.notificationManager = notificationManager;
            this.nNotificationId = nNotificationId;
            this.builder = builder;
        }

        @Override
        protected Exception doInBackground(Object... params) {
            BufferedInputStream in = null;
            InputStream is = null;
            FileOutputStream fos = null;
            HttpURLConnection urlConnection = null;

            try {
                Thread.currentThread().setName(TAG);

                String sUrl = (String) params[0];
                String sDestination = (String) params[1];
                String sParentFile = (String) params[2];
                boolean bUnzip = (Boolean) params[3];

                // Only http and https URLs are handled; anything else ends in an
                // IllegalArgumentException that becomes the task's result.
                if (sUrl.startsWith("http://") || sUrl.startsWith("https://")) {
                    Utils.DebugLog("XOneAndroidFramework", "Downloading file " + sUrl + " to " + sDestination + "...");
                    urlConnection = (HttpURLConnection) (new URL(sUrl)).openConnection();
                    is = urlConnection.getInputStream();

                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (!TextUtils.isEmpty(sAcceptedMimeType)) {
                            String sResponseMimeType = urlConnection.getContentType();
                            if (TextUtils.isEmpty(sResponseMimeType))
                                throw new IOException("Downloading file failed, response mime type is null");
                            // Compares only the media type before any ';' parameters, trimmed and
                            // case-insensitive: an accepted "application/zip" matches a response
                            // of "Application/Zip; charset=binary".
                            if (!sAcceptedMimeType.split(";")[0].trim().equalsIgnoreCase(sResponseMimeType.split(";")[0].trim()))
                                throw new IOException("Downloading file failed, response mime type is not an accepted one");
                        }

                        // getContentLength gives -1 when the server sends no length, so the bar is
                        // switched to indeterminate mode; otherwise it starts at 0 percent.
                        int nFileSize = urlConnection.getContentLength();
                        if (nFileSize != -1)
                            publishProgress(0, false);
                        else
                            publishProgress(0, true);

                        if (TextUtils.isEmpty(sDestination)) {
                            // With no destination given, the file name is derived from the URL and
                            // any Content-Disposition header.
                            sDestination = URLUtil.guessFileName(sUrl, urlConnection.getHeaderField("Content-Disposition"), MimeTypeMap.getFileExtensionFromUrl(sUrl));
                        }

                        // The destination is resolved under sParentFile when one is given.
                        if (!TextUtils.isEmpty(sParentFile))
                            sDestination = new File(sParentFile, sDestination).getAbsolutePath();

                        // The whole response is buffered in memory before being written to disk
                        in = new BufferedInputStream(is);
                        ByteArrayBuffer baf = new ByteArrayBuffer(100);
                        int nProgressPercentage;
                        int nCount = 0;
                        // One percent of the length in bytes: for 2500 bytes the divider is 25, so
                        // every 25th byte advances the bar by one, reaching 100 at byte 2500. When
                        // the length is unknown (-1) or below 100 bytes, integer division gives 0
                        // and no per-byte updates are sent.
                        int nProgressDivider = nFileSize / 100;
                        int nProgressDividerIndex = 0;
                        // Reads one byte at a time; nProgressPercentage holds the byte just read,
                        // not a percentage.
                        while ((nProgressPercentage = in.read()) != -1) {
                            baf.append((byte) nProgressPercentage);
                            ++nCount;
                            if ((nProgressDivider != 0) && ((nCount % nProgressDivider) == 0))
                                publishProgress(++nProgressDividerIndex, false);
                        }

                        File destinationFile = new File(sDestination);

                        File parentDirectory = destinationFile.getParentFile();
                        if (parentDirectory != null) {
                            // Creates missing parent directories; if that fails the download
                            // aborts with an IOException.
                            if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                                throw new IOException("Cannot create parent folder " + parentDirectory.getAbsolutePath());
                            }
                        }

                        // An existing file is overwritten from its start by the new
                        // FileOutputStream.
                        if (destinationFile.exists() || destinationFile.createNewFile()) {
                            fos = new FileOutputStream(destinationFile);
                            fos.write(baf.toByteArray());

                            // Re-sends the last reached percentage once the file is written, only
                            // when the length was known.
                            if (nFileSize != -1)
                                publishProgress(nProgressDividerIndex, false);

                            Utils.DebugLog("XOneAndroidFramework", "Download OK!");

                            if (bUnzip) {
                                // Unzipping happens only when requested and when
                                // Utils.isZippedFile accepts the file; otherwise the file is left
                                // as downloaded.
                                if (Utils.isZippedFile(destinationFile)) {
                                    Utils.DebugLog("XOneAndroidFramework", "Unzipping file...");
                                    Utils.unzipFile(destinationFile);
                                    Utils.DebugLog("XOneAndroidFramework", "Unzip OK!");
                                }
                                else
                                    Utils.DebugLog("XOneAndroidFramework", "Downloaded file is not zipped.");
                            }
                        } else {
                            throw new IOException("Cannot create destination dile " + destinationFile.getAbsolutePath());
                        }
                    } else {
                        throw new IOException("Downloading file failed, http status code: " + responseCode);
                    }
                } else {
                    throw new IllegalArgumentException("Invalid URL");
                }
            } catch (Exception e) {
                // Any exception, including a failed cast of params, is handed to onPostExecute
                // instead of propagating.
                return e;
            } finally {
                // Runs on both success and failure so the connection and all streams are released.
                Utils.disconnectSafely(urlConnection);
                Utils.closeSafely(fos, is, in);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Runs on the main thread; values[0] is the percentage and values[1] the indeterminate
            // flag, and re-posting under the same id replaces the visible notification.
            vRemoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, (Integer) values[0], (Boolean) values[1]);
            notificationManager.notify(nNotificationId, builder.build());
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            notificationManager.cancel(nNotificationId);
        }

        @Override
        protected void onPostExecute(Exception e) {
            // The notification is removed whether the download succeeded or failed; the error is
            // only printed.
            if (e != null) e.printStackTrace();

            notificationManager.cancel(nNotificationId);
        }
    }
}
