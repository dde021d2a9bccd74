package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import com.pelvera.android.openstreetmap.other.OpenStreetTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One GET request: doGet sends it and checks for HTTP 200, getContentAsString reads the whole
 * body as UTF-8, close releases the connection.
 */
public class HttpConnection {
    private static final int TIMEOUT_CONNECTION = 3000;
    private static final int TIMEOUT_SOCKET = 10000;

    private HttpURLConnection connection;
    private InputStream stream;
    private String sUserAgent;

    public HttpConnection() {
        connection = null;
        stream = null;
        sUserAgent = null;
    }

    public void setUserAgent(String sUserAgent) {
        this.sUserAgent = sUserAgent;
    }

    public void doGet(String sUrl) throws IOException {
        close();
        URL url = new URL(sUrl);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_CONNECTION);
        connection.setReadTimeout(TIMEOUT_SOCKET);
        if (sUserAgent != null)
            connection.setRequestProperty("User-Agent", sUserAgent);

        OpenStreetTools.validateHttpStatusCode(connection);
        stream = connection.getInputStream();
    }

    /**
     * Null when no request has succeeded.
     */
    public String getContentAsString() throws IOException {
        if (stream == null)
            return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int nRead;
        while ((nRead = stream.read(buffer)) != -1)
            out.write(buffer, 0, nRead);

        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
