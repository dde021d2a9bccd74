package com.norsarix.http;

import android.net.Uri;
import android.text.TextUtils;

import com.norsarix.ByteBufferList;
import com.norsarix.interfaces.AsyncHttpResponse;
import com.norsarix.interfaces.CompletedCallback;
import com.norsarix.interfaces.DataCallback;
import com.norsarix.interfaces.DownloadCallback;
import com.norsarix.interfaces.FileCallback;
import com.norsarix.interfaces.Future;
import com.norsarix.interfaces.JSONObjectCallback;
import com.norsarix.interfaces.RequestCallback;
import com.norsarix.interfaces.StringCallback;
import com.norsarix.interfaces.WebSocket;
import com.norsarix.interfaces.WebSocketConnectCallback;
import com.norsarix.interfaces.WebSocketStringCallback;
import com.norsarix.http.body.AsyncHttpRequestBody;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Runs HTTP requests and opens web sockets in the background. Each execute method returns at
 * once with a Future for the result; the callback, when given, is told on the request's thread
 * when the server answers, as the body arrives, and at the end. A server answering with an error
 * status still completes normally: the callback reads the status from the response.
 */
public class AsyncHttpClient {
    private static AsyncHttpClient defaultInstance;
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger nCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "AsyncHttpClient-" + nCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final AsyncSSLSocketMiddleware sslSocketMiddleware = new AsyncSSLSocketMiddleware();

    /**
     * The client shared by the whole application.
     */
    public static synchronized AsyncHttpClient getDefaultInstance() {
        if (defaultInstance == null)
            defaultInstance = new AsyncHttpClient();
        return defaultInstance;
    }

    /**
     * A client with its own TLS settings.
     */
    public static AsyncHttpClient newInstance() {
        return new AsyncHttpClient();
    }

    public AsyncSSLSocketMiddleware getSSLSocketMiddleware() {
        return sslSocketMiddleware;
    }

    /**
     * Downloads the answer into file. For an AsyncHttpGetRequestFile with resume enabled, a file
     * that already holds data is continued from its end when the server allows it.
     */
    public Future<File> executeFile(final AsyncHttpRequest request, final File file, final FileCallback callback) {
        return submit(new Callable<File>() {
            @Override
            public File call() throws Exception {
                long nOffset = 0;
                if (request instanceof AsyncHttpGetRequestFile && ((AsyncHttpGetRequestFile) request).isResumeEnabled()
                        && file.isFile() && file.length() > 0) {
                    nOffset = file.length();
                }
                Response response = null;
                HttpURLConnection connection = null;
                try {
                    connection = open(request, nOffset > 0 ? "bytes=" + nOffset + "-" : null);
                    response = new Response(connection);
                    if (callback != null)
                        callback.onConnect(response);
                    final boolean bAppend = nOffset > 0 && response.code() == 206;
                    final long nStart = bAppend ? nOffset : 0;
                    final File parent = file.getParentFile();
                    if (parent != null && !parent.exists())
                        parent.mkdirs();
                    final OutputStream out = new FileOutputStream(file, bAppend);
                    try {
                        copyBody(connection, response, out, nStart, callback);
                    } finally {
                        out.close();
                    }
                    if (callback != null)
                        callback.onCompleted(null, response, file);
                    return file;
                } catch (Exception e) {
                    if (callback != null)
                        callback.onCompleted(e, response, file);
                    throw e;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        });
    }

    /**
     * The answer as text, in the charset the server names (UTF-8 when it names none).
     */
    public Future<String> executeString(final AsyncHttpRequest request, final StringCallback callback) {
        return execute(request, callback, new Reader<String>() {
            @Override
            public String read(byte[] data, Response response) throws Exception {
                return new String(data, response.getCharset());
            }
        });
    }

    /**
     * The answer read as a JSON object; an answer that is not one completes with a JSONException.
     */
    public Future<JSONObject> executeJSONObject(final AsyncHttpRequest request, final JSONObjectCallback callback) {
        return execute(request, callback, new Reader<JSONObject>() {
            @Override
            public JSONObject read(byte[] data, Response response) throws Exception {
                return new JSONObject(new String(data, response.getCharset()));
            }
        });
    }

    /**
     * The answer's bytes.
     */
    public Future<ByteBufferList> executeByteBufferList(final AsyncHttpRequest request, final DownloadCallback callback) {
        return execute(request, callback, new Reader<ByteBufferList>() {
            @Override
            public ByteBufferList read(byte[] data, Response response) throws Exception {
                return new ByteBufferList(data);
            }
        });
    }

    public Future<WebSocket> websocket(String sUri, String sProtocol, WebSocketConnectCallback callback) {
        return websocket(new AsyncHttpGet(sUri), sProtocol, callback);
    }

    /**
     * Opens a web socket to the request's address (http and https addresses are taken as ws and
     * wss). The callback is told when the socket opens or fails to.
     */
    public Future<WebSocket> websocket(AsyncHttpRequest request, String sProtocol, final WebSocketConnectCallback callback) {
        final SettableFuture<WebSocket> future = new SettableFuture<>();
        try {
            final Uri uri = request.getUri();
            String sScheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            if (sScheme.equals("http"))
                sScheme = "ws";
            else if (sScheme.equals("https"))
                sScheme = "wss";
            final URI target = new URI(uri.buildUpon().scheme(sScheme).build().toString());
            final Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : request.getHeaders().getMultiMap().entrySet()) {
                if (!entry.getValue().isEmpty())
                    headers.put(entry.getKey(), entry.getValue().get(0));
            }
            if (!TextUtils.isEmpty(sProtocol))
                headers.put("Sec-WebSocket-Protocol", sProtocol);
            final ClientWebSocket webSocket = new ClientWebSocket(target, headers, Math.max(0, request.getTimeout()), future, callback);
            if (sScheme.equals("wss")) {
                final SSLContext context = sslSocketMiddleware.getSSLContext();
                webSocket.setSocket((context != null ? context.getSocketFactory() : SSLContext.getDefault().getSocketFactory()).createSocket());
            }
            webSocket.connect();
        } catch (Exception e) {
            future.setException(e);
            if (callback != null)
                callback.onCompleted(e, null);
        }
        return future;
    }

    /**
     * Reads the whole answer; reader makes the result the callback is told of.
     */
    private <T> Future<T> execute(final AsyncHttpRequest request, final RequestCallback<T> callback, final Reader<T> reader) {
        return submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                Response response = null;
                try {
                    final byte[] data;
                    final HttpURLConnection connection = open(request, null);
                    try {
                        response = new Response(connection);
                        if (callback != null)
                            callback.onConnect(response);
                        data = readBody(connection, response, callback);
                    } finally {
                        connection.disconnect();
                    }
                    final T result = reader.read(data, response);
                    if (callback != null)
                        callback.onCompleted(null, response, result);
                    return result;
                } catch (Exception e) {
                    if (callback != null)
                        callback.onCompleted(e, response, null);
                    throw e;
                }
            }
        });
    }

    private interface Reader<T> {
        T read(byte[] data, Response response) throws Exception;
    }

    private <T> Future<T> submit(Callable<T> callable) {
        final Task<T> task = new Task<>(callable);
        executor.execute(task);
        return task;
    }

    /**
     * Connects and sends the request, ready for the answer to be read.
     */
    private HttpURLConnection open(AsyncHttpRequest request, String sRange) throws IOException {
        final URL url = new URL(request.getUri().toString());
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection https = (HttpsURLConnection) connection;
            try {
                final SSLContext context = sslSocketMiddleware.getSSLContext();
                if (context != null)
                    https.setSSLSocketFactory(context.getSocketFactory());
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
            final HostnameVerifier verifier = sslSocketMiddleware.getHostnameVerifier(url.getHost());
            if (verifier != null)
                https.setHostnameVerifier(verifier);
        }
        connection.setRequestMethod(request.getMethod());
        connection.setConnectTimeout(Math.max(0, request.getTimeout()));
        connection.setReadTimeout(Math.max(0, request.getTimeout()));
        for (Map.Entry<String, List<String>> entry : request.getHeaders().getMultiMap().entrySet()) {
            for (String sValue : entry.getValue())
                connection.addRequestProperty(entry.getKey(), sValue);
        }
        if (sRange != null)
            connection.setRequestProperty("Range", sRange);
        final AsyncHttpRequestBody body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.getContentType());
            final long nLength = body.length();
            if (nLength >= 0)
                connection.setFixedLengthStreamingMode(nLength);
            else
                connection.setChunkedStreamingMode(0);
            final OutputStream out = connection.getOutputStream();
            try {
                body.write(out);
            } finally {
                out.close();
            }
        }
        connection.connect();
        return connection;
    }

    private static byte[] readBody(HttpURLConnection connection, Response response, RequestCallback<?> progress) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyBody(connection, response, out, 0, progress);
        return out.toByteArray();
    }

    /**
     * Copies the answer's body (the error body for error statuses) to out. Progress counts from
     * nStart, with the total known only when the server gives the length.
     */
    private static void copyBody(HttpURLConnection connection, Response response, OutputStream out, long nStart, RequestCallback<?> progress) throws IOException {
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
            if (in == null) {
                if (response.code() >= 400)
                    return;
                throw e;
            }
        }
        final long nLength = connection.getContentLength();
        final long nTotal = nLength < 0 ? -1 : nStart + nLength;
        long nDownloaded = nStart;
        try {
            final byte[] buffer = new byte[16384];
            int nRead;
            while ((nRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, nRead);
                nDownloaded += nRead;
                if (progress != null)
                    progress.onProgress(response, nDownloaded, nTotal);
            }
        } finally {
            in.close();
        }
    }

    /**
     * The status and headers of an answer.
     */
    private static class Response implements AsyncHttpResponse {
        private final int nCode;
        private final Headers headers = new Headers();

        Response(HttpURLConnection connection) throws IOException {
            nCode = connection.getResponseCode();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() == null)
                    continue;
                for (String sValue : entry.getValue())
                    headers.add(entry.getKey(), sValue);
            }
        }

        @Override
        public int code() {
            return nCode;
        }

        @Override
        public Headers headers() {
            return headers;
        }

        Charset getCharset() {
            final String sContentType = headers.get("Content-Type");
            if (sContentType != null) {
                for (String sPart : sContentType.split(";")) {
                    final String sTrimmed = sPart.trim();
                    if (sTrimmed.toLowerCase(Locale.US).startsWith("charset=")) {
                        try {
                            return Charset.forName(sTrimmed.substring(8).replace("\"", "").trim());
                        } catch (RuntimeException e) {
                            break;
                        }
                    }
                }
            }
            return StandardCharsets.UTF_8;
        }
    }

    private static class Task<T> extends FutureTask<T> implements Future<T> {
        Task(Callable<T> callable) {
            super(callable);
        }
    }

    /**
     * A Future completed from outside, once.
     */
    private static class SettableFuture<T> implements Future<T> {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile T value;
        private volatile Exception exception;
        private volatile boolean bCancelled;

        synchronized void set(T value) {
            if (latch.getCount() == 0)
                return;
            this.value = value;
            latch.countDown();
        }

        synchronized void setException(Exception exception) {
            if (latch.getCount() == 0)
                return;
            this.exception = exception;
            latch.countDown();
        }

        @Override
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            if (latch.getCount() == 0)
                return false;
            bCancelled = true;
            latch.countDown();
            return true;
        }

        @Override
        public boolean isCancelled() {
            return bCancelled;
        }

        @Override
        public boolean isDone() {
            return latch.getCount() == 0;
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            latch.await();
            return result();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (!latch.await(timeout, unit))
                throw new TimeoutException();
            return result();
        }

        private T result() throws ExecutionException {
            if (bCancelled)
                throw new java.util.concurrent.CancellationException();
            if (exception != null)
                throw new ExecutionException(exception);
            return value;
        }
    }

    /**
     * A web socket over the Java-WebSocket client.
     */
    private static class ClientWebSocket extends WebSocketClient implements WebSocket {
        private final SettableFuture<WebSocket> future;
        private final WebSocketConnectCallback connectCallback;
        private volatile WebSocketStringCallback stringCallback;
        private volatile DataCallback dataCallback;
        private volatile CompletedCallback closedCallback;
        private volatile boolean bOpened;
        private volatile Exception lastError;

        ClientWebSocket(URI uri, Map<String, String> headers, int nTimeout, SettableFuture<WebSocket> future, WebSocketConnectCallback connectCallback) {
            super(uri, new org.java_websocket.drafts.Draft_6455(), headers, nTimeout);
            this.future = future;
            this.connectCallback = connectCallback;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            bOpened = true;
            future.set(this);
            if (connectCallback != null)
                connectCallback.onCompleted(null, this);
        }

        @Override
        public void onMessage(String message) {
            final WebSocketStringCallback callback = stringCallback;
            if (callback != null)
                callback.onStringAvailable(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            final DataCallback callback = dataCallback;
            if (callback != null)
                callback.onDataAvailable(this, new ByteBufferList(bytes));
        }

        @Override
        public void onClose(int nCode, String sReason, boolean bRemote) {
            if (!bOpened) {
                final Exception error = lastError != null ? lastError
                        : new IOException("WebSocket connection failed (" + nCode + ")" + (TextUtils.isEmpty(sReason) ? "" : ": " + sReason));
                future.setException(error);
                if (connectCallback != null)
                    connectCallback.onCompleted(error, null);
                return;
            }
            final CompletedCallback callback = closedCallback;
            if (callback != null)
                callback.onCompleted(lastError);
        }

        @Override
        public void onError(Exception e) {
            lastError = e;
        }

        @Override
        public void setStringCallback(WebSocketStringCallback callback) {
            stringCallback = callback;
        }

        @Override
        public void setDataCallback(DataCallback callback) {
            dataCallback = callback;
        }

        @Override
        public void setClosedCallback(CompletedCallback callback) {
            closedCallback = callback;
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public void end() {
            close();
        }
    }
}
