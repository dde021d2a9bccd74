/*
 * Sends a request payload to a replica broker and parses the reply into an RplCommand. Brokers
 * come from the AppDescriptor's address list and are tried in order from its stored URL index:
 * plain host names over a raw TCP socket first, then entries starting with http: or https: through
 * an HTTP POST. The index of the broker that answered is written back to the AppDescriptor so the
 * next transfer starts there, and any failure resets it to 0. setAppDescriptor must be called
 * before transferData, because both transfer paths read the descriptor and its context.
 */
package com.pelvera.replicator.connections;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.interfaces.DataTransport;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements DataTransport for the socket and HTTP replica brokers; downloading files, start and
 * stop are no-ops here.
 */
public class TcpTransport implements DataTransport {

    /**
     * Size of each read buffer, and in BES mode the cut-off that marks the last chunk of a reply.
     */
    private static final int MAX_DATA_SIZE = 2048;
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static TcpTransport instance;

    private AppDescriptor appDescriptor;
    private Context context;

    /**
     * Keeps the descriptor and its context; the context is only used to report errors to the
     * widget.
     */
    @Override
    public void setAppDescriptor(AppDescriptor appDescriptor) {
        this.appDescriptor = appDescriptor;
        this.context = appDescriptor.getContext();
    }

    @Override
    public RplCommand transferData(byte[] data) {
        RplCommand rplCommand = null;
        Socket s = null;
        OutputStream os = null;
        InputStream is = null;
        try {

            RplLogger.LogDebug(" *** RPL: Initiating data transfer.");

            boolean lookingBrokers = true;
            // Local copy of the stored index, which openSocket moves forward while it searches; it
            // is saved back only when a reply arrives.
            AtomicInteger appUrlIndex = new AtomicInteger(appDescriptor.getUrlIndex());
            rplCommand = new RplCommand();
            while (lookingBrokers) {
                s = openSocket(appUrlIndex);
                if (s == null) {
                    // No plain TCP broker left, fall back to HTTP brokers
                    return transferHttpData(data);
                } else {
                    os = s.getOutputStream();
                    is = s.getInputStream();

                    os.write(data, 0, data.length);

                    ByteArrayOutputStream baos;
                    // BES mode stops at a short chunk instead of waiting for the peer to close the
                    // stream.
                    if (appDescriptor.isBlackberryBesCompatMode()) {
                        baos = doReadFromSocketBlackberryBes(is);
                    } else {
                        baos = doReadFromSocket(is);
                    }
                    try {
                        if (baos.size() > 0) {
                            try {
                                // Saves the index before parsing so the broker that answered is
                                // reused next time; a parse error then resets it to 0.
                                appDescriptor.setUrlIndex(appUrlIndex.get());
                                rplCommand.readReturnCmd(baos, true, appDescriptor);
                            } catch (Exception e) {
                                appDescriptor.setUrlIndex(0);
                                RplLogger.updateWidgetWithError(context, e);
                                RplLogger.LogError(e);
                                rplCommand = null;
                            }
                            lookingBrokers = false;
                            break;
                        } else {
                            appUrlIndex.incrementAndGet();
                        }
                    } finally {
                        Utils.closeSafely(baos);
                    }
                }
            }

            RplLogger.LogDebug(" *** RPL: Data transfer OK.");

            return rplCommand;
        } catch (Exception e) {
            appDescriptor.setUrlIndex(0);
            RplLogger.updateWidgetWithError(context, e);
            RplLogger.LogError(e);
            return null;
        } finally {
            // Runs on every exit path, including the early return to HTTP, so the last socket and
            // its streams are always released.
            Utils.closeSafely(os, is);
            Utils.closeSocketSafely(s);
        }
    }

    /**
     * Without synchronization, two threads calling this for the first time at once could each
     * create an instance.
     */
    public static TcpTransport getInstance() {
        if (instance == null) {
            instance = new TcpTransport();
        }
        return instance;
    }

    private Socket openSocket(AtomicInteger appUrlIndex) {
        String[] address = appDescriptor.getReplicaAddress();
        int i = appUrlIndex.get();
        if (i >= address.length)
            return null;

        int connectedIndex = i;
        Socket connection = null;
        for (i = appUrlIndex.get(); i < address.length; i++) {
            try {

                if (address[i].startsWith("http:") || address[i].startsWith("https:")) {
                    appUrlIndex.set(i);
                    return null;
                } else {
                    connection = new Socket();
                    // Reads block for at most 60 seconds, while the connect timeout comes from the
                    // descriptor in seconds, so 15 becomes 15000 ms.
                    connection.setSoTimeout(60000);
                    connection.connect(new InetSocketAddress(address[i], appDescriptor.getReplicaPort()), appDescriptor.getTimeout() * 1000);
                    RplLogger.LogDebug(" *** RPL: Hostname " + address[i] + " connected.");

                    connectedIndex = i;
                    break;
                }
            } catch (Exception e) {
                RplLogger.updateWidgetWithError(context, e);
                RplLogger.LogError("Error: Hostname: " + address[i], e);
                Utils.closeSocketSafely(connection);
            }
        }

        appUrlIndex.set(connection == null ? 0 : connectedIndex);
        return connection;
    }

    /**
     * Reads until end of stream, so the broker must close its side for this to return.
     */
    private ByteArrayOutputStream doReadFromSocket(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[MAX_DATA_SIZE];
        int n = 0;

        while (-1 != (n = is.read(buff))) {
            baos.write(buff, 0, n);
        }

        return baos;
    }

    /**
     * Reads in 2048-byte chunks and treats any shorter chunk as the end of the reply. For example,
     * reads of 2048 and then 300 bytes stop after 300 bytes.
     */
    private ByteArrayOutputStream doReadFromSocketBlackberryBes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[MAX_DATA_SIZE];
        int n = 0;

        try {
            n = is.read(buff);
            if (n > 0)
                baos.write(buff, 0, n);
        } catch (IOException e) {
            String message = e.getMessage();
            // A connection reset on the first read is tolerated. n stays 0, which isEndBesChunk
            // treats as the end, so an empty buffer comes back; any other IOException is rethrown.
            if (TextUtils.isEmpty(message) || !message.contains("ECONNRESET")) throw e;
        }

        if (isEndBesChunk(n))
            return baos;

        while (-1 != (n = is.read(buff))) {
            baos.write(buff, 0, n);
            if (isEndBesChunk(n))
                break;
        }

        return baos;
    }

    /**
     * Mirrors transferData over HTTP, starting from the stored descriptor index rather than the
     * TCP loop's local one. It returns null when no HTTP broker is left. A non-200 status throws,
     * and the catch turns that into an index reset to 0 and a null result.
     */
    private RplCommand transferHttpData(byte[] data) {
        RplCommand rplCommand = null;
        HttpURLConnection c = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            String[] address = appDescriptor.getReplicaAddress();

            RplLogger.LogDebug(" *** RPL: Initiating data transfer.");

            boolean lookingBrokers = true;
            AtomicInteger appUrlIndex = new AtomicInteger(appDescriptor.getUrlIndex());
            rplCommand = new RplCommand();
            while (lookingBrokers) {
                c = openUrl(address, appUrlIndex);
                if (c == null) {
                    return null;
                } else {
                    c.setDoOutput(true);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                    c.setRequestProperty("Content-Language", "es");
                    c.setRequestProperty("Cache-Control", "no-cache");
                    c.setDefaultUseCaches(false);
                    c.setConnectTimeout(60000);
                    c.setRequestProperty("content-length", String.valueOf(data.length));
                    c.setRequestProperty("content-type", "binary/rcmd");

                    os = c.getOutputStream();

                    DataOutputStream dos = new DataOutputStream(os);
                    dos.write(data, 0, data.length);
                    dos.flush();

                    int responseCode = c.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = c.getInputStream();
                        // The HTTP body is read to end of stream even in BES mode.
                        ByteArrayOutputStream baos = doReadFromSocket(is);

                        try {
                            if (baos.size() > 0) {
                                try {
                                    appDescriptor.setUrlIndex(appUrlIndex.get());
                                    rplCommand.readReturnCmd(baos, true, appDescriptor);
                                } catch (Exception e) {
                                    appDescriptor.setUrlIndex(0);
                                    RplLogger.updateWidgetWithError(context, e);
                                    RplLogger.LogError(e);
                                    rplCommand = null;
                                }
                                lookingBrokers = false;
                            } else {
                                appUrlIndex.incrementAndGet();
                            }
                        } finally {
                            Utils.closeSafely(baos);
                        }

                        // Release this broker's connection before trying the next one
                        Utils.closeSafely(is, os);
                        c.disconnect();
                    } else {
                        throw new IOException("Connection error, server returned HTTP status code " + responseCode + " " + HttpStatusCodes.getStatusText(responseCode));
                    }
                }
            }

            RplLogger.LogDebug(" *** RPL: Data transfer OK.");

            return rplCommand;
        } catch (Exception e) {
            appDescriptor.setUrlIndex(0);
            RplLogger.updateWidgetWithError(context, e);
            RplLogger.LogError(e);
            return null;
        } finally {
            Utils.closeSafely(os, is);
            Utils.disconnectSafely(c);
        }
    }

    /**
     * Skips non-HTTP entries and opens a connection to the first http or https address with the
     * status path appended. It stores that entry's index, or 0 when none opens. openConnection
     * does not contact the server, so connection failures only show up later at getResponseCode.
     */
    private HttpURLConnection openUrl(String[] address, AtomicInteger appUrlIndex) {
        int i = appUrlIndex.get();
        if (i >= address.length)
            return null;

        HttpURLConnection connection = null;
        for (i = appUrlIndex.get(); i < address.length; i++) {
            try {
                if (address[i].startsWith("http:") || address[i].startsWith("https:")) {
                    URL url = new URL(address[i] + "/rsproxy/get_status.aspx");
                    connection = (HttpURLConnection) url.openConnection();
                    if (connection != null)
                        break;
                }
            } catch (Exception e) {
                RplLogger.updateWidgetWithError(context, e);
                RplLogger.LogError("Error: Hostname " + address[i], e);
            }
        }

        appUrlIndex.set(connection == null ? 0 : i);
        return connection;
    }

    /**
     * n of -1 or 0 also counts as the end, since both are below the buffer size.
     */
    private boolean isEndBesChunk(int n) {
        return n < MAX_DATA_SIZE;
    }

    @Override
    public boolean downloadFileWithBroker(File destinationFile) {
        return false;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

}
