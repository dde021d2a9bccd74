/*
 * Runs one file-replication cycle as a background job. enqueueCycle queues work that carries only
 * the app name; onHandleWork resolves the app descriptor from that name, applies the mobile-data
 * restriction, loads the pending file queue from the database, optionally reorders it, and then
 * walks it. Outgoing entries are uploaded block by block through the descriptor's transferData,
 * resuming at the block index the server reports. Incoming entries are fetched by plain HTTP or
 * through a broker transport chosen by URL scheme. Outcomes go back to the queue as status codes,
 * with 201 written on success; the appDescriptor and appContext fields are set early in
 * onHandleWork and read by the helpers afterwards.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.norsarix.http.AsyncHttpClient;
import com.norsarix.http.AsyncHttpGet;
import com.norsarix.interfaces.AsyncHttpResponse;
import com.norsarix.interfaces.FileCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.connections.RestJsonTransport;
import com.pelvera.replicator.connections.WebSocketTransportV2;
import com.pelvera.replicator.data.FileData;
import com.pelvera.replicator.data.FileDataList;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.data.ReplicaType;
import com.pelvera.replicator.data.ReplicatorFilesPriority;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import com.pelvera.replicator.interfaces.DataTransport;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.utils.RplUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import xone.utils.ByteArrayBuffer;
import xone.utils.IntentUtils;

public class ReplicatorIntentFiles extends JobIntentService {

    private static final String TAG = "ReplicatorIntentFiles";

    /**
     * Resolved again from the intent's app name in every onHandleWork, so it reflects the current
     * cycle; uploads, downloads and logon all read it.
     */
    private AppDescriptor appDescriptor;
    /**
     * Assigned only after the descriptor and network checks pass; the database helpers (status,
     * block data, rename) depend on it, so they must not run earlier in a cycle.
     */
    private Context appContext;

    /**
     * Every call uses the same job id and application context, so all cycles go through one
     * JobIntentService queue; the descriptor itself is not passed, only its name.
     */
    public static void enqueueCycle (Context context, @NonNull AppDescriptor appDescriptor) {
        RplLogger.LogVerbose ( " *** RPLFILE: Attempting to enqueue new work." );

        Context appContext = context.getApplicationContext ();
        Intent intent = new Intent ();
        // This key must match the one read in onHandleWork, or the cycle ends with "No app name
        // found".
        intent.putExtra ("com.pelvera.android.framework.appname", appDescriptor.getAppName ());

        JobIntentService.enqueueWork (appContext, ReplicatorIntentFiles.class, R.id.job_id_replicator_files, intent);

        RplLogger.LogVerbose ( " *** RPLFILE: Work enqueued successfully." );
    }

    /**
     * Guards run in order (intent, app name, descriptor, mobile-data rule) and each failure ends
     * the cycle with only a log; the finally block logs completion on every path.
     */
    @Override
    protected void onHandleWork (@NonNull Intent intent) {
        try {
            RplLogger.LogVerbose ( " *** RPLFILE: ReplicatorIntentFiles starting cycle." );

            // Renaming the worker thread is best effort; a failure is printed and the cycle
            // continues.
            try {
                Thread.currentThread ().setName ( TAG );
            }
            catch (Exception e) {
                e.printStackTrace ();
            }

            if (intent == null) {
                RplLogger.LogError ( " *** RPLFILE: Invoked with null intent parameter, skipping cycle" );
                return;
            }

            final String appName = IntentUtils.SafeGetString (intent, "com.pelvera.android.framework.appname");
            if (TextUtils.isEmpty (appName)) {
                RplLogger.LogError ( " *** RPLFILE: No app name found in intent" );
                return;
            }

            appDescriptor = AppDescriptor.get (getApplicationContext (), appName);
            if (appDescriptor == null) {
                RplLogger.LogError ( " *** RPLFILE: Application descriptor not found" );
                return;
            }

            // Checked before any database or network work, so a restricted cycle does nothing at
            // all.
            if (! appDescriptor.getRestrictions ().isReplicaFilesWithMobileDataAllowed () && RplUtils.isOnMobileDataNetwork (getApplicationContext ())) {
                RplLogger.LogDebug ( " *** RPLFILE: Skipped cycle because of mobile data network restriction" );
                return;
            }

            appContext = getApplicationContext ();
            // A null list and an empty list both end the cycle with just a log entry.
            FileDataList fileDataList = DatabaseFilesHelper.getFileList (appContext, appDescriptor.getReplicaLicense ());
            if (null == fileDataList) {
                RplLogger.LogVerbose ( " *** RPLFILE: List of pending files is null. Finishing cycle" );
            }
            else if (fileDataList.size () == 0) {
                RplLogger.LogVerbose ( " *** RPLFILE: No files ready to be sent or received found. Finishing cycle" );
            }
            else {
                // Reordering happens in place before the loop; any other priority value keeps the
                // order the database returned.
                ReplicatorFilesPriority priority = appDescriptor.getReplicatorFilesPriority ();
                if (priority == ReplicatorFilesPriority.Downloads) {
                    RplLogger.LogVerbose ( " *** RPLFILE: Prioritizing file downloads" );
                    fileDataList.prioritizeDownloads ();
                }
                else if (priority == ReplicatorFilesPriority.Uploads) {
                    RplLogger.LogVerbose ( " *** RPLFILE: Prioritizing file uploads" );
                    fileDataList.prioritizeUploads ();
                }

                int replicaOutCount = fileDataList.getReplicaOutCount ();
                int replicaInCount = fileDataList.getReplicaInCount ();
                if (replicaOutCount > 0)
                    RplLogger.LogVerbose ( " *** RPLFILE: Found " + replicaOutCount + " files ready to be sent" );
                else
                    RplLogger.LogVerbose ( " *** RPLFILE: Nothing to send" );

                if (replicaInCount > 0)
                    RplLogger.LogVerbose ( " *** RPLFILE: Found " + replicaInCount + " files ready to be received" );
                else
                    RplLogger.LogVerbose ( " *** RPLFILE: Nothing to receive" );

                FileData fileData;
                File fileToProcess;

                // Entries are processed by index in list order. sendOneFile returns false only
                // when logon fails, and that stops the loop, so no later upload or download runs
                // in this cycle.
                for (int i = 0; i < fileDataList.size (); i++) {
                    fileData = fileDataList.get (i);
                    fileToProcess = fileData.getFile ();

                    if (fileData.getReplicaType () == ReplicaType.Out) {
                        boolean hasDataToProcess = sendOneFile (appDescriptor.getAppName (), fileToProcess);

                        if (! hasDataToProcess) {
                            break;
                        }
                    }
                    else {
                        String fileDownloadUrl = appDescriptor.getFileDownloadUrl ();
                        RemoteBrokerParams params = appDescriptor.getRemoteBrokerParams ();
                        // Without a mapped remote download in the broker params, the file is
                        // fetched by plain HTTP; otherwise a transport is picked from the download
                        // URL's scheme.
                        if (null == params || TextUtils.isEmpty (params.getRemoteDownloadMapped ())) {
                            downloadFileWithHttp (fileToProcess, appDescriptor.getFileDownloadUrl ());
                        }
                        else {
                            DataTransport protocol = null;
                            // The scheme tests are case-sensitive; any other scheme leaves
                            // protocol null and the entry is skipped with its status unchanged.
                            if (fileDownloadUrl.startsWith ("http://")  || fileDownloadUrl.startsWith ("https://")) {
                                protocol = RestJsonTransport.getInstance ();
                            }
                            else if (fileDownloadUrl.startsWith ("ws://") ||  fileDownloadUrl.startsWith ("wss://")) {
                                protocol = WebSocketTransportV2.getInstance ();
                            }

                            if (protocol != null) {
                                protocol.setAppDescriptor (appDescriptor);
                                // A true result counts as success only if the file is on disk
                                // afterwards; both failure branches log and leave the queue status
                                // untouched.
                                boolean result = protocol.downloadFileWithBroker (fileToProcess);
                                String filePath = fileToProcess.getAbsolutePath ();

                                if (result) {
                                    if (fileToProcess.exists ()) {
                                        RplLogger.LogVerbose ( " *** RPLFILE: Broker file " + filePath + " downloaded OK and marked with status 201" );
                                        markFileWithStatus (filePath, 201);
                                    }
                                    else {
                                        RplLogger.LogError ( " *** RPLFILE: Error downloading broker file " + filePath + ", result was OK but file doesn't exist" );
                                    }
                                }
                                else {
                                    RplLogger.LogError ( " *** RPLFILE: Error downloading broker file " + filePath + ", result == false" );
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception ends the whole cycle after logging, so entries after the failing one
            // are not processed in this run.
            RplLogger.LogError ( " *** RPLFILE ERROR:", e );
        }
        finally {
            RplLogger.LogVerbose ( " *** RPLFILE: Cycle finished" );
        }
    }

    /**
     * Uses the default locale's date-time style, so the "ts" text sent to the server depends on
     * the device locale.
     */
    private String getTS () {
        DateFormat df = SimpleDateFormat.getDateTimeInstance ();
        Calendar calendar = GregorianCalendar.getInstance ();
        return df.format (calendar.getTime ());
    }

    /**
     * Converts the buffer to a byte array and delegates to the overload below.
     */
    private int sendBufferData (String appName, ByteArrayBuffer buffer, String id, String blocks, String bloksize, String block) {
        return sendBufferData (appName, buffer.toByteArray (), id, blocks, bloksize, block);
    }

    /**
     * Sends one block as command 16 and returns the reply's status, where 0 means accepted.
     * Returns 20 when logon fails and 17 when transferData gives no reply or anything throws. The
     * block count, block length and block index arrive as decimal strings.
     */
    private int sendBufferData (String appName, byte[] buffer, String id, String blocks, String bloksize, String block) {
        int res = 17; //RPL_STATUS_CLIENT_ERROR
        try {
            // The session is checked before every block, so a session lost mid-file leads to a new
            // doLogon attempt here.
            if (! isOnline()) {
                res = 20;
                return res;
            }

            byte[] sid = appDescriptor.getSessionId ();

            if (appDescriptor.getLogLevel () > 4) {
                RplLogger.LogDebug ( " *** RPLFILE Current session ID: " + RplUtils.getByteArrayRepresentation (sid) + " App name: " + appName );
            }

            String ts = getTS ();
            RplCRC crc = new RplCRC ();
            // The CRC covers exactly the bytes placed in the "data" parameter, which for the last
            // block is shorter than the packet size.
            String strCrc = crc.getHexCrc (buffer);

            RplCommand rpc = new RplCommand ();
            rpc.setCommand (16);
            rpc.setSID (sid);
            rpc.setParam ("id", id);
            rpc.setParam ("ts", ts);
            rpc.setParam ("blocks", blocks);
            rpc.setParam ("blocksize", bloksize);
            rpc.setParam ("block", block);
            rpc.setParam ("crc", strCrc);
            rpc.setBinParam ("data", buffer);

            if (appDescriptor.getLogLevel () >= 4)
                RplLogger.LogDebug ( " *** RPLFILE Preparing RPLC_BTS command.\nID: " + id + "\nTS: " + ts +
                        "\nBlocks: " + blocks + "\nBlock size: " + bloksize + "\nBlock: " + block +
                        "\nCRC: " + strCrc + "\nData (size only): " + buffer.length );

            byte[] sendBuf = rpc.prepareBuffer (appDescriptor);

            if (appDescriptor.getLogLevel () >= 4)
                RplLogger.LogDebug ( " *** RPLFILE Sending RPLC_BTS command." );

            // A null reply keeps res at its initial 17.
            RplCommand rplCommand = appDescriptor.transferData (sendBuf);
            if (null == rplCommand)
                return res;

            res = rplCommand.getRetStatus();
            if (appDescriptor.getLogLevel () >= 4)
                RplLogger.LogDebug ( " *** RPLFILE RPLC_BTS command sent, response code: " + res );
        }
        catch (Exception e) {
            RplLogger.LogError ( " *** RPLFILE ERROR:", e );
        }

        return res;
    }

    /**
     * Uploads one queued file: command 15 announces it, the reply supplies the transfer id and the
     * next block index "lb", and blocks are then sent in order from there. Returns false only when
     * logon fails before the announce; every other outcome, errors included, returns true so the
     * caller goes on to the next entry.
     */
    private boolean sendOneFile (String appName, File fileFromDb) {
        // Check file existence
        File fileToSend = fileFromDb;
        try {
            if (appDescriptor.getLogLevel () > 0)
                RplLogger.LogVerbose ( " *** RPLFILE: Start sending file: " + fileFromDb.getName () );

            // May relocate the file to the app files directory and update the queue; if this
            // throws, the exception is logged and the original File is used below.
            fileToSend = findPendingFile (fileFromDb);
            if (! fileToSend.exists ()) {
                RplLogger.LogError ( " *** RPLFILE ERROR: File does not exist: " + fileToSend.getAbsolutePath () );
                return true;
            }
            else if (! fileToSend.isFile ()) {
                RplLogger.LogError ( " *** RPLFILE ERROR: Something weird happened, the specified path exists but it is not a file: " + fileToSend.getAbsolutePath () );
                return true;
            }
        }
        catch (Exception e) {
            RplLogger.LogError ( " *** RPLFILE ERROR:", e );
        }

        try {
            int size = RplUtils.resolvePacketSize (appDescriptor);
            long fl = fileToSend.length ();

            RplLogger.LogVerbose ( " *** RPLFILE: Total file size: " + fl );

            // A zero-length file gets no status change, so the entry stays as it was.
            if (fl == 0) {
                RplLogger.LogVerbose ( " *** RPLFILE ERROR, total file size is 0. Is the file open by another process? Skipping and retrying in next replica cycle" );
                return true;
            }

            // Ceiling division: a 10000-byte file with size 4096 gives 2 full blocks plus 1 for
            // the 1808-byte remainder, so 3 blocks.
            int amountOfBlocks = (int) fl / size + (fl % size > 0 ? 1 : 0);
            RplLogger.LogVerbose ( " *** RPLFILE: Number of blocks: " + amountOfBlocks );

            if (amountOfBlocks == 0) {
                RplLogger.LogVerbose ( " *** RPLFILE ERROR, number of blocks is 0. Is the file open by another process? Skipping and retrying in next replica cycle" );
                return true;
            }

            // The only path that returns false, which makes onHandleWork stop the cycle.
            if (! isOnline ()) {
                RplLogger.LogError ( " *** RPLFILE ERROR: Logon error" );
                return false;
            }

            // Command 15 announces name, block size, block count and timestamp; the reply must
            // carry status 0 plus "id" and "lb".
            RplCommand cmd = new RplCommand ();
            cmd.setCommand (15);
            cmd.setParam ("file", fileToSend.getName ());
            cmd.setParam ("blocksize", String.valueOf (size));
            if (appDescriptor.getLogLevel () > 0) {
                RplLogger.LogVerbose ( " *** RPLFILE: Package size: " + size);
            }

            cmd.setParam ("blocks", String.valueOf (amountOfBlocks));
            cmd.setParam ("ts", getTS ());
            cmd.setParam ("cpx", "0");
            cmd.setSID (appDescriptor.getSessionId ());

            if (appDescriptor.getLogLevel () > 4) {
                RplLogger.LogDebug ( " *** RPLFILE SEND: Current SID: " + RplUtils.getByteArrayRepresentation (appDescriptor.getSessionId ()) + " App name: " + appName );
            }

            if (appDescriptor.getLogLevel () > 0) {
                RplLogger.LogVerbose ( " *** RPLFILE: Preparing data buffer" );
            }

            byte[] sendBuf = cmd.prepareBuffer (appDescriptor);
            RplCommand receivedCmd = appDescriptor.transferData (sendBuf);

            if (receivedCmd == null) {
                RplLogger.LogError ( " *** RPLFILE: RplCommand is null" );
            }

            if (receivedCmd == null) {
                RplLogger.LogError ( " *** RPLFILE ERROR: Communication error" );
                return true;
            }

            // A rejected announce leaves the entry's status unchanged.
            if (receivedCmd.getRetStatus () != 0) {
                RplLogger.LogError ( " *** RPLFILE ERROR: " + receivedCmd.getStringResult () );
                return true;
            }

            String path = fileToSend.getAbsolutePath ();
            // The block layout is stored before any data goes out.
            setBlocksData (path, amountOfBlocks, size);

            // "lb" is both the index of the first block to send and the number of blocks to skip:
            // lb = 2 with size 4096 skips 8192 bytes and sends block 2 next. A missing or
            // non-numeric value throws into the outer catch, and the method still returns true.
            int lastBlock = Integer.parseInt (receivedCmd.getParam ("lb"));
            String id = receivedCmd.getParam ("id");

            long skip = lastBlock * size;
            InputStream inputStream = null;
            FileInputStream fileInputStream = null;
            int returnStatus = 0;

            try {
                fileInputStream = new FileInputStream (fileToSend);
                inputStream = new BufferedInputStream (fileInputStream);
                // The logged figure is the byte count skip actually reports.
                RplLogger.LogVerbose ( " *** RPLFILE: Skipped " + inputStream.skip (skip) + " bytes on InputStream");

                // Bytes to be read from the file
                int iread;
                ByteArrayBuffer fileBinBuffer;
                // A fresh buffer per pass; the "blocksize" sent is the count read, so the
                // 10000-byte example sends 4096, 4096 and then 1808.
                while (true) {
                    fileBinBuffer = new ByteArrayBuffer (size);
                    iread = inputStream.read (fileBinBuffer.buffer ());

                    // All the file was sent
                    if (iread == -1)
                        break;

                    // Limits the buffer to the bytes read, so only those bytes and their CRC are
                    // sent.
                    fileBinBuffer.setLength (iread);

                    returnStatus = sendBufferData (appName, fileBinBuffer, id, String.valueOf (amountOfBlocks), String.valueOf (iread), String.valueOf (lastBlock));
                    // The first rejected block ends the loop, and its status code is kept for the
                    // queue entry.
                    if (returnStatus != 0) {
                        RplLogger.LogError ( " *** RPLFILE: Error sending file. Reason code: " + returnStatus );
                        break;
                    }

                    if (appDescriptor.getLogLevel () > 0)
                        RplLogger.LogVerbose ( " *** RPLFILE: Block transferred -> " + (lastBlock + 1) );

                    // The index advances only after the server accepts the block, and the new
                    // count is stored in the queue.
                    lastBlock++;
                    setBlocksTransferred (fileToSend, lastBlock);
                }
            }
            finally {
                // The streams are closed even when a block send throws.
                Utils.closeSafely (inputStream, fileInputStream);
            }

            // 201 marks the upload done; otherwise the code from sendBufferData, such as 17 or 20,
            // becomes the entry's status.
            if (returnStatus == 0) {
                markFileWithStatus (path, 201);
                if (appDescriptor.getLogLevel () > 0)
                    RplLogger.LogVerbose ( " *** RPLFILE: File sent -> " + fileToSend.getName () );
            }
            else {
                markFileWithStatus (path, returnStatus);
                RplLogger.LogError ( " *** RPLFILE ERROR: File marked with status code -> " + returnStatus );
            }
        } catch (Exception e) {
            RplLogger.LogError ( " *** RPLFILE ERROR:", e );
        }

        return true;
    }

    /**
     * Returns the stored path when it is an existing regular file. Otherwise it looks for the same
     * name in the app's files directory and, if found there, rewrites the queue entry to the new
     * path. If neither exists the original File comes back, and sendOneFile reports it missing.
     */
    private File findPendingFile (File fileFromDb) {
        if (fileFromDb.exists () && fileFromDb.isFile ()) {
            return fileFromDb;
        }

        // Look for the file by name in the app files directory
        String fileName = fileFromDb.getName ();
        File appFilesDir = appDescriptor.getFiles ();
        File fileToReturn = new File (appFilesDir, fileName);

        if (fileToReturn.exists () && fileToReturn.isFile ()) {
            RplLogger.LogError ( " *** RPLFILE ERROR: File path has changed, we will update the database and continue.\nOld path: " + fileFromDb.getAbsolutePath () + "\nNew path: " + fileToReturn.getAbsolutePath () );
            DatabaseFilesHelper.renameFileInQueue (appContext, fileFromDb, fileToReturn);
            return fileToReturn;
        }

        return fileFromDb;
    }

    private static Uri getFileUrlFromString (String fileUrl, File fileToDownload) {
        fileUrl = fileUrl.trim();
        StringBuilder sb;
        String lowerUrl = fileUrl.toLowerCase(Locale.US);
        if (! lowerUrl.startsWith ("http://") && ! lowerUrl.startsWith ("https://")) {
            sb = new StringBuilder ("http://");
            sb.append (fileUrl);
        }
        else {
            sb = new StringBuilder (fileUrl);
        }

        if (! lowerUrl.endsWith ("/")) {
            sb.append ("/");
        }

        sb.append (fileToDownload.getName ());

        return Uri.parse (sb.toString ());
    }

    /**
     * A null file or an empty URL returns at once with no status change. Any existing file at the
     * target path is removed before the request, and the result is recorded from onCompleted.
     */
    private void downloadFileWithHttp (File fileToDownload, String downloadUrl) {
        try {
            if (null == fileToDownload || TextUtils.isEmpty (downloadUrl)) {
                return;
            }

            RplLogger.LogVerbose ( " *** RPLFILE: Receiving file " + fileToDownload.getName () + " by HTTP protocol" );

            // A directory at the target path, or a file that cannot be deleted, throws before any
            // request is made; the catch below then logs it.
            if (fileToDownload.exists ()) {
                if (fileToDownload.isDirectory ())
                    throw new IOException ("downloadOneFileByHttp() error, path " + fileToDownload.getAbsolutePath () + " already exists and it is a directory");

                if (! fileToDownload.delete ()) {
                    throw new IOException ("downloadOneFileByHttp() error, path " + fileToDownload.getAbsolutePath () + " already exists but cannot be deleted");
                }
            }

            Uri fileUri = getFileUrlFromString (downloadUrl, fileToDownload);
            final String appFilePath = fileToDownload.getAbsolutePath ();

            AsyncHttpGet get = new AsyncHttpGet (fileUri);
            AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance ();

            httpClient.executeFile (get, fileToDownload, new FileCallback () {
                @Override
                public void onConnect (AsyncHttpResponse response) {
                    RplLogger.LogVerbose ( " *** RPLFILE: Connected to HTTP server" );
                }

                @Override
                public void onProgress (AsyncHttpResponse response, long downloaded, long total) {
                }

                @Override
                public void onCompleted (Exception e, AsyncHttpResponse response, File file) {
                    // With no exception, a non-2xx code is stored as 202 and the written file
                    // deleted; a null response is treated as success and marked 201.
                    if (null == e) {
                        if (null != response) {
                            int responseCode = response.code ();
                            if (responseCode < 200 || responseCode >= 300) {
                                markFileWithStatus (appFilePath, 202);
                                RplLogger.LogError ( " *** RPLFILE: Error downloading file " + appFilePath + ", server returned status code " + responseCode + ". Marking file with default status code 202" );
                                Utils.deleteFileSafely (file);
                                return;
                            }
                        }

                        markFileWithStatus (appFilePath, 201);

                        RplLogger.LogVerbose ( " *** RPLFILE: File " + appFilePath + " downloaded OK and marked with status 201" );
                    }
                    else {
                        // With an exception: a null response is stored as 202, and a 201 code is
                        // also rewritten to 202 so an exception never yields the success status;
                        // any other code is stored as is.
                        RplLogger.LogError ( e );

                        if (null == response) {
                            markFileWithStatus (appFilePath, 202);
                            RplLogger.LogError ( " *** RPLFILE: Error downloading file " + appFilePath + ", empty response. Marking file with default status code 202" );
                        }
                        else {
                            if (response.code () == 201) {
                                markFileWithStatus (appFilePath, 202);
                                RplLogger.LogError ( " *** RPLFILE: Error downloading file " + appFilePath + ", no status code returned by remote server. Marking file with default status code 202" );
                            }
                            else {
                                int responseCode = response.code ();
                                markFileWithStatus (appFilePath, responseCode);
                                RplLogger.LogError ( " *** RPLFILE: Error downloading file " + appFilePath + ", server returned status code " + responseCode );
                            }
                        }
                    }
                }
            }).get ();

        } catch (Exception e) {
            // Setup failures or exceptions while waiting on the request delete any file left at
            // the target path; the queue status is not changed here.
            RplLogger.LogError ( " *** RPLFILE ERROR:", e );
            if (null != fileToDownload && fileToDownload.exists ()) {
                if (! fileToDownload.delete ()) {
                    RplLogger.LogError ( "Error, could not delete file " + fileToDownload.getAbsolutePath () );
                }
            }
        }
    }

    /**
     * Package-private and called from the download callback as well; database errors are logged
     * and swallowed, so callers never see them.
     */
    void markFileWithStatus (String fileName, int status) {
        try
        {
            DatabaseFilesHelper.markFileWithStatus (appContext, fileName, status);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            RplLogger.LogError ( " *** RPLFILE ERROR:", e );
        }
    }

    /**
     * Failures are only printed; the upload goes on without the stored block layout.
     */
    private void setBlocksData (String path, int blocks, int size) {
        try
        {
            DatabaseFilesHelper.setBlocksData (appContext, path, blocks, size);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }
    /**
     * Progress write after each accepted block; failures are printed and do not stop the transfer.
     */
    private void setBlocksTransferred (File file, int blocks) {
        try
        {
            DatabaseFilesHelper.setBlocksTransferred(appContext, file, blocks);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * A valid session kept between calls is reused without a logon; otherwise doLogon is tried and
     * the session's validity afterwards decides. Exceptions from doLogon propagate to the caller.
     */
    private boolean isOnline () throws Exception {
        if ((appDescriptor.isValidSid () && appDescriptor.isKeepSession ()) || appDescriptor.doLogon ()) {
            return appDescriptor.isValidSid ();
        }
        return false;
    }
}
