/*
 * Runs one HTTP request for script code and reports the outcome to Rhino JavaScript callbacks.
 * call() tags the thread's traffic, logs the request, picks a per-method runner, and each runner
 * opens a connection through getBaseConnection, adds headers, applies the certificate policy and
 * reads the body. Failures become a status code and description in getErrorData, and these two
 * fields carry state from the request phase into logging and the failure callback. Success passes
 * the body, a JavaScript object of the response headers and the status to the success callback.
 * Errors raised while logging or calling back go to the app's current form instead of the caller.
 */
package com.pelvera.android.script.callables;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.data.HttpMethod;
import com.pelvera.android.script.data.HttpResponse;
import com.pelvera.android.script.runtimeobjects.HttpRuntimeObject;
import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.ByteArrayBuffer;

/**
 * A Callable that returns the response body on success and an empty string when the request fails
 * but a failure callback exists; with no failure callback the request exception propagates out of
 * call().
 */
public class HttpCallable implements Callable<String> {

    /**
     * Disabled: domain names are not resolved to IPs
     */
    private static final boolean RESOLVE_DOMAIN_NAMES = false;

    /**
     * Tag passed to TrafficStats so sockets opened later on this thread are counted under it.
     */
    private final static int THREAD_SOCKET_STATS_TAG = 1000;

    private final HttpMethod httpMethod;
    private final String sUrl;
    private final boolean bAllowUnsafeCertificates;
    private final ArrayList<java.security.cert.Certificate> lstCertificates;
    private final int nConnectTimeout;
    private final int nReadTimeout;
    private final String sRequestBody;
    private final JSONObject jsonRequestHeaders;
    private final Function callbackSuccess;
    private final Function callbackFailure;
    private final IXoneObject selfObject;
    private final IXoneAndroidApp app;
    private final boolean bLogEnabled;

    /**
     * Stays 0 until getResponseCode succeeds; getErrorData reads 0 as "no response received" and
     * only then substitutes one of its own codes.
     */
    private int nHttpStatusCode;
    /**
     * Built by getErrorData as exception class name plus message; null on success, which keeps the
     * error line out of logResponse.
     */
    private String sErrorDescription;

    public HttpCallable( Context context, HttpMethod httpMethod, String sUrl, boolean bAllowUnsafeCertificates,
                         ArrayList<java.security.cert.Certificate> lstCertificates, int nConnectTimeout,
                         int nReadTimeout, String sRequestBody, JSONObject jsonRequestHeaders, JSONObject jsonRequestBody,
                         Function callbackSuccess, Function callbackFailure, boolean bLogEnabled) {

        // Requires the application object to implement IXoneAndroidApp, otherwise construction
        // fails with ClassCastException; handleError later uses it to find a form.
        this.app = (IXoneAndroidApp) context.getApplicationContext();
        // Read from the JavaScript global scope on the constructing thread so that invokeCallback
        // can restore this same "self" on whichever thread runs call().
        this.selfObject = this.getSelfObject();

        this.httpMethod = httpMethod;
        this.sUrl = sUrl;

        this.bAllowUnsafeCertificates = bAllowUnsafeCertificates;

        // A null list is replaced by an empty one so applySecurityConfig can call size() without
        // null checks.
        if (lstCertificates != null) {
            this.lstCertificates = lstCertificates;
        }
        else {
            this.lstCertificates = new ArrayList<java.security.cert.Certificate>();
        }

        this.nConnectTimeout = nConnectTimeout;
        this.nReadTimeout = nReadTimeout;

        // A JSON body wins over the string body: when both are given, sRequestBody is ignored and
        // the JSON text is sent instead.
        if (jsonRequestBody != null) {
            this.sRequestBody = jsonRequestBody.toString();
        }
        else {
            this.sRequestBody = sRequestBody;
        }

        this.jsonRequestHeaders = jsonRequestHeaders;

        this.callbackSuccess = callbackSuccess;
        this.callbackFailure = callbackFailure;

        this.bLogEnabled = bLogEnabled;
    }

    /**
     * Works in two phases: the first try runs the request and turns exceptions into
     * status/description, and the second logs and dispatches callbacks, with its own failures sent
     * to handleError.
     */
    public String call() {
        // Must come before the connection is opened, because the stats tag only applies to sockets
        // created after it is set on this thread.
        applyThreadAndSocketStatsTag();
        logRequest();

        // Left null by any failure, which is how the second phase chooses the failure callback
        // over the success one.
        HttpResponse objHttpResponse = null;

        try {
            switch (this.httpMethod) {
                case POST:
                    objHttpResponse = runPostRequest();
                    break;
                case GET:
                    objHttpResponse = runGetRequest();
                    break;
                case PUT:
                    objHttpResponse = runPutRequest();
                    break;
                case DELETE:
                    objHttpResponse = runDeleteRequest();
                    break;
                case PATCH:
                    objHttpResponse = runPatchRequest();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown HTTP method " + this.httpMethod);
            }
        }
        catch (Exception e) {
            // With no failure callback this rethrows, so control leaves call() here and neither
            // logResponse nor any callback runs.
            getErrorData(e);
        }

        try {
            logResponse(objHttpResponse);

            if (objHttpResponse != null) {
                String sResponse = objHttpResponse.getResponse();
                // Header keys become JavaScript properties; see toJavascript for how single,
                // multiple and empty values are shaped.
                NativeObject objHeaders = HttpCallable.toJavascript(objHttpResponse.getResponseHeaders());
                // The success callback receives (body, headers, status code), for example
                // ("{...}", {Content-Type: "application/json"}, 200).
                invokeCallback(this.callbackSuccess, sResponse, objHeaders, this.nHttpStatusCode);
                return sResponse;
            }
            else {
                // The failure callback receives (status code, description); the code is the HTTP
                // status if one was read, or a value chosen in getErrorData.
                invokeCallback(this.callbackFailure, this.nHttpStatusCode, this.sErrorDescription);
            }
        }
        catch (Exception e) {
            // Covers exceptions from logging or from JavaScript inside the callbacks; these are
            // not rethrown, so the caller still gets "".
            handleError(e);
        }

        // Reached on failure, both when the failure callback ran and when a callback threw.
        return "";
    }

    /**
     * Records the error for logging and the failure callback and decides whether the request
     * exception escapes call().
     */
    private void getErrorData(Exception e) {
        // Log
        e.printStackTrace();

        // For example a SocketTimeoutException with message "timeout" yields
        // "SocketTimeoutException: timeout"; an empty or null message leaves just the class name.
        this.sErrorDescription = e.getClass().getSimpleName();
        if (!TextUtils.isEmpty(e.getMessage())) {
            this.sErrorDescription += ": " + e.getMessage();
        }

        // Without a failure callback, rethrow
        // Otherwise, if no status code was received, set a known one for the error type
        if (this.callbackFailure == null) {
            // No callback specified
            throw ExceptionUtils.throwUnchecked(e);
        }
        else if (this.nHttpStatusCode == 0) {
            // Order matters because of subclassing: SSLHandshakeException extends SSLException,
            // and both it and FileNotFoundException extend IOException, so the specific checks
            // must precede the IOException one. A real HTTP status such as 500 skips this whole
            // chain.
            if (e instanceof SocketTimeoutException) {
                this.nHttpStatusCode = 1002;
            }
            else if (e instanceof ConnectException) {
                this.nHttpStatusCode = 1003;
            }
            else if (e instanceof SSLHandshakeException) {
                // Handshake and other SSL failures share the same code.
                this.nHttpStatusCode = 1004;
            }
            else if (e instanceof SSLException) {
                this.nHttpStatusCode = 1004;
            }
            else if (e instanceof FileNotFoundException) {
                this.nHttpStatusCode = 1005;
            }
            else if (e instanceof IOException) {
                this.nHttpStatusCode = 1006;
            }
            else if (e instanceof SecurityException) {
                // SecurityException is what applySecurityConfig throws when certificate checks
                // fail.
                this.nHttpStatusCode = 1007;
            }
            else {
                this.nHttpStatusCode = 1001;
            }
        }
    }

    /**
     * Errors from TrafficStats are printed and ignored so that tagging never blocks the request.
     */
    private static void applyThreadAndSocketStatsTag() {
        // Tags the network traffic of this thread for traffic stats
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                TrafficStats.setThreadStatsTag(THREAD_SOCKET_STATS_TAG);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the body, if any, and reads the reply; every path either returns an HttpResponse with
     * a 2xx status or throws through handleHttpError.
     */
    private HttpResponse runPostRequest() {
        OutputStream os = null;
        HttpURLConnection conn = null;
        InputStream inputResponseStream = null;
        OutputStreamWriter writer = null;

        try {
            conn = getBaseConnection(HttpMethod.POST);

            if (this.sRequestBody != null)
            {
                // Length is counted in bytes of the default charset, the same one the
                // OutputStreamWriter below encodes with, so the two agree; with UTF-8, "a=ñ" is 3
                // characters but 4 bytes.
                conn.setRequestProperty("Content-Length", String.valueOf(this.sRequestBody.getBytes().length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Caller headers are added after the defaults, so a caller key such as
                // Content-Type overrides the value just set.
                addHeaders(conn, this.jsonRequestHeaders);
                // Headers must be set before this call, because certificate pinning there calls
                // connect(), after which request properties can no longer change.
                applySecurityConfig(conn);

                // Opening the output stream starts the request, so all configuration above must
                // already be in place.
                os = conn.getOutputStream();
                writer = new OutputStreamWriter(os);
                writer.write(this.sRequestBody);
                writer.flush();
            }
            else
            {
                // Without a body only the content type changes; nothing is written to the output
                // stream.
                conn.setRequestProperty("Content-Type", "text/plain");
                addHeaders(conn, this.jsonRequestHeaders);
                applySecurityConfig(conn);
            }

            // Stored before reading the body so that, if reading throws, getErrorData still sees
            // the real status and keeps it.
            this.nHttpStatusCode = conn.getResponseCode();

            // For error statuses HttpURLConnection usually throws here, which sends control to
            // handleHttpError to read the error body.
            inputResponseStream = conn.getInputStream();
            String sResponse = HttpCallable.getStringResponse(inputResponseStream);

            Map<String, List<String>> responseHeaders = conn.getHeaderFields();

            // Only 200–299 count as success; for example a 302 whose body can be read still ends
            // in the IOException below.
            if (this.nHttpStatusCode >= 200 && this.nHttpStatusCode <= 299 )
            {
                // Response without errors
                return new HttpResponse(sResponse, responseHeaders);
            }
            else
            {
                // The response body becomes the exception message, so it reaches the failure
                // callback as part of the description.
                throw new IOException(sResponse);
            }
        }
        catch (Exception e) {
            // handleHttpError never returns normally; the throw here only satisfies the compiler.
            throw handleHttpError(conn, e);
        }
        finally {
            // Runs on every path, including after a return, so the connection and streams are
            // released whether or not the request succeeded.
            Utils.disconnectSafely(conn);
            Utils.closeSafely(inputResponseStream, os, writer);
        }

    }

    /**
     * Same flow as runPostRequest but never writes a body, because getBaseConnection leaves
     * doOutput off for GET.
     */
    private HttpResponse runGetRequest() {
        HttpURLConnection conn = null;
        InputStream inputResponseStream = null;

        try {
            conn = getBaseConnection(HttpMethod.GET);

            addHeaders(conn, this.jsonRequestHeaders);
            applySecurityConfig(conn);

            this.nHttpStatusCode = conn.getResponseCode();

            inputResponseStream = conn.getInputStream();
            String sResponse = HttpCallable.getStringResponse(inputResponseStream);

            Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            if (this.nHttpStatusCode >= 200 && this.nHttpStatusCode <= 299 )
            {
                // Response without errors
                return new HttpResponse(sResponse, responseHeaders);
            }
            else
            {
                throw new IOException(sResponse);
            }
        }
        catch (Exception e) {
            throw handleHttpError(conn, e);
        }
        finally {
            Utils.disconnectSafely(conn);
            Utils.closeSafely(inputResponseStream);
        }
    }

    /**
     * Same flow as runPostRequest with the PUT verb; a null body sends only the text/plain content
     * type.
     */
    private HttpResponse runPutRequest() {
        OutputStream os = null;
        HttpURLConnection conn = null;
        InputStream inputResponseStream = null;
        OutputStreamWriter writer = null;

        try {
            conn = getBaseConnection(HttpMethod.PUT);

            if (this.sRequestBody != null)
            {
                conn.setRequestProperty("Content-Length", String.valueOf(this.sRequestBody.getBytes().length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                addHeaders(conn, this.jsonRequestHeaders);
                applySecurityConfig(conn);

                os = conn.getOutputStream();
                writer = new OutputStreamWriter(os);
                writer.write(this.sRequestBody);
                writer.flush();
            }
            else
            {
                conn.setRequestProperty("Content-Type", "text/plain");
                addHeaders(conn, this.jsonRequestHeaders);
                applySecurityConfig(conn);
            }

            conn.setDefaultUseCaches(false);

            this.nHttpStatusCode = conn.getResponseCode();

            inputResponseStream = conn.getInputStream();
            String sResponse = HttpCallable.getStringResponse(inputResponseStream);

            Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            if (this.nHttpStatusCode >= 200 && this.nHttpStatusCode <= 299 )
            {
                // Response without errors
                return new HttpResponse(sResponse, responseHeaders);
            }
            else
            {
                throw new IOException(sResponse);
            }
        }
        catch (Exception e) {
            throw handleHttpError(conn, e);
        }
        finally {
            Utils.disconnectSafely(conn);
            Utils.closeSafely(inputResponseStream, os, writer);
        }
    }

    /**
     * Same flow as runPostRequest with the DELETE verb, including an optional form-encoded body.
     */
    private HttpResponse runDeleteRequest() {
        OutputStream os = null;
        HttpURLConnection conn = null;
        InputStream inputResponseStream = null;
        OutputStreamWriter writer = null;

        try {
            conn = getBaseConnection(HttpMethod.DELETE);

            if (this.sRequestBody != null)
            {
                conn.setRequestProperty("Content-Length", String.valueOf(this.sRequestBody.getBytes().length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                addHeaders(conn, this.jsonRequestHeaders);
                applySecurityConfig(conn);

                os = conn.getOutputStream();
                writer = new OutputStreamWriter(os);
                writer.write(this.sRequestBody);
                writer.flush();
            }
            else
            {
                conn.setRequestProperty("Content-Type", "text/plain");
                addHeaders(conn, this.jsonRequestHeaders);
                applySecurityConfig(conn);
            }

            conn.setDefaultUseCaches(false);

            this.nHttpStatusCode = conn.getResponseCode();

            inputResponseStream = conn.getInputStream();
            String sResponse = HttpCallable.getStringResponse(inputResponseStream);

            Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            if (this.nHttpStatusCode >= 200 && this.nHttpStatusCode <= 299 )
            {
                // Response without errors
                return new HttpResponse(sResponse, responseHeaders);
            }
            else
            {
                throw new IOException(sResponse);
            }
        }
        catch (Exception e) {
            throw handleHttpError(conn, e);
        }
        finally {
            Utils.disconnectSafely(conn);
            Utils.closeSafely(inputResponseStream, os, writer);
        }
    }

    /**
     * Same flow as runPostRequest with the PATCH verb, passed to setRequestMethod via
     * HttpMethod.toString().
     */
    private HttpResponse runPatchRequest() {
        OutputStream os = null;
        HttpURLConnection conn = null;
        InputStream inputResponseStream = null;
        OutputStreamWriter writer = null;

        try {
            conn = getBaseConnection(HttpMethod.PATCH);

            if (this.sRequestBody != null)
            {
                conn.setRequestProperty("Content-Length", String.valueOf(this.sRequestBody.getBytes().length));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                addHeaders(conn, this.jsonRequestHeaders);
                applySecurityConfig(conn);

                os = conn.getOutputStream();
                writer = new OutputStreamWriter(os);
                writer.write(this.sRequestBody);
                writer.flush();
            }
            else
            {
                conn.setRequestProperty("Content-Type", "text/plain");
                addHeaders(conn, this.jsonRequestHeaders);
                applySecurityConfig(conn);
            }

            conn.setDefaultUseCaches(false);

            this.nHttpStatusCode = conn.getResponseCode();

            inputResponseStream = conn.getInputStream();
            String sResponse = HttpCallable.getStringResponse(inputResponseStream);

            Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            if (this.nHttpStatusCode >= 200 && this.nHttpStatusCode <= 299 )
            {
                // Response without errors
                return new HttpResponse(sResponse, responseHeaders);
            }
            else
            {
                throw new IOException(sResponse);
            }
        }
        catch (Exception e) {
            throw handleHttpError(conn, e);
        }
        finally {
            Utils.disconnectSafely(conn);
            Utils.closeSafely(inputResponseStream, os, writer);
        }
    }

    /**
     * Creates the connection and applies settings common to every method; it does not connect, so
     * callers can still add headers and security settings.
     */
    private HttpURLConnection getBaseConnection(HttpMethod httpMethod) throws IOException {
        // A malformed URL throws MalformedURLException here, which getErrorData maps to 1006
        // because it is an IOException.
        URL url = new URL(this.sUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(httpMethod.toString());

        if (httpMethod != HttpMethod.GET)
        {
            // Every non-GET method is marked as having output, which allows the runners to open an
            // output stream for the body.
            conn.setDoOutput(true);
        }

        // Both timeouts are in milliseconds; 0 means wait without limit, and an expired timeout
        // surfaces as SocketTimeoutException (1002).
        conn.setConnectTimeout(this.nConnectTimeout);
        conn.setReadTimeout(this.nReadTimeout);

        conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        conn.setRequestProperty("Content-Language", "es");
        conn.setRequestProperty("Cache-Control", "no-cache");

        conn.setDefaultUseCaches(false);

        return conn;
    }

    /**
     * Turns a failure into a thrown exception that carries the server's error body when there is
     * one, such as a JSON error returned with a 404.
     */
    private RuntimeException handleHttpError(HttpURLConnection conn, Exception e) {
        String sDetail = getErrorResponseSafe(conn);
        if (!TextUtils.isEmpty(sDetail)) {
            // The error body becomes the message and the original exception is passed along with
            // it.
            throw ExceptionUtils.throwNewIOException(sDetail, e);
        }
        else {
            // With no readable error body the original exception is rethrown unchanged, so checked
            // exceptions pass through as unchecked.
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    /**
     * Returns null when the global "self" is missing or is not an IXoneObject; invokeCallback then
     * sets "self" to null while the callback runs.
     */
    private IXoneObject getSelfObject() {
        Object objSelf = XOneJavascript.getGlobalScope().get("self");
        if (objSelf instanceof IXoneObject) {
            return (IXoneObject) objSelf;
        }
        else {
            return null;
        }
    }

    /**
     * Silently skips a null callback, so a missing success callback means a successful call just
     * returns the body.
     */
    private void invokeCallback(Function callback, Object... params) {
        if (callback == null) {
            return;
        }

        // Without a parent scope there is nowhere to swap "self", so the callback runs with
        // whatever the scope already holds.
        Scriptable scope = callback.getParentScope();
        if (scope == null) {
            XOneJavascript.run(callback, params);
            return;
        }

        // Apply thread context to "self" (otherwise, objects might not work properly in threads)
        Object objSelf = ScriptableObject.getProperty(scope, "self");
        // The previous value is saved first and restored in finally, so even a callback that
        // throws leaves the shared scope as it was.
        ScriptableObject.putProperty(scope, "self", this.selfObject);
        try {
            XOneJavascript.run(callback, params);
        }
        finally {
            ScriptableObject.putProperty(scope, "self", objSelf);
        }
    }

    /**
     * Copies every key of the JSON object into a request header, replacing any earlier value for
     * the same key.
     */
    private static void addHeaders(HttpURLConnection conn, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String sKey = keys.next();
            // getString throws JSONException for a null value, which fails the whole request
            // before it is sent.
            String sValue = jsonObject.getString(sKey);
            conn.setRequestProperty(sKey, sValue);
        }
    }

    /**
     * Plain HTTP connections pass untouched; for HTTPS either the connection is pinned to the
     * given certificates or all certificates are trusted, never both.
     */
    private void applySecurityConfig(HttpURLConnection conn) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        if (!(conn instanceof HttpsURLConnection)) {
            // Not HTTPS, don't apply any security check
            return;
        }

        // The two options are mutually exclusive, so this throws before any connection is made.
        if (this.bAllowUnsafeCertificates && this.lstCertificates.size() > 0)
        {
            throw new IllegalArgumentException("Arguments allowUnsafeCertificates and certificates cannot be used together");
        }

        if (this.lstCertificates.size() > 0)
        {
            // SSL check by certificate

            conn.connect();
            // Only available after the handshake, which is why connect() is called first; the
            // handshake also still runs the platform's normal certificate validation.
            Certificate[] arrServerCertificates = ((HttpsURLConnection) conn).getServerCertificates();

            // Check whether the chain is empty
            if(arrServerCertificates == null || arrServerCertificates.length <= 0) {
                throw new SecurityException("Server returned an empty certificate chain");
            }

            List<Certificate> lstServerCertificates = Arrays.asList(arrServerCertificates);
            // Every certificate in the server chain must appear in the given list; for example a
            // chain of leaf plus intermediate fails when the list holds only the leaf.
            if (!this.lstCertificates.containsAll(lstServerCertificates)) {
                throw new SecurityException("Server certificate validation failed");
            }

        }
        else if (this.bAllowUnsafeCertificates)
        {
            // Allow all certificates
            SslTools.doTrustAllHosts(conn);
        }

    }

    /**
     * Logs the URL, method and body, each only when present; the request headers are not included.
     */
    private void logRequest() {
        if (!this.bLogEnabled) {
            return;
        }

        StringBuilder sbLog = new StringBuilder();
        sbLog.append("New HTTP call.");

        if (!TextUtils.isEmpty(this.sUrl)) {
            sbLog.append("\nURL: ");
            sbLog.append(this.sUrl);
        }

        if (this.httpMethod != null) {
            sbLog.append("\nMethod: ");
            sbLog.append(this.httpMethod.toString());
        }

        if (!TextUtils.isEmpty(this.sRequestBody)) {
            sbLog.append("\nRequest body: ");
            sbLog.append(this.sRequestBody);
        }

        HttpRuntimeObject.DebugLog(sbLog);
    }

    /**
     * Runs after the request phase, so the status and error description set there are already
     * final.
     */
    private void logResponse(HttpResponse objHttpResponse) {
        if (!this.bLogEnabled) {
            return;
        }

        StringBuilder sbLog = new StringBuilder();
        sbLog.append("HTTP call response received.");

        sbLog.append("\nHTTP status code: ");
        sbLog.append(this.nHttpStatusCode);

        if(!TextUtils.isEmpty(this.sErrorDescription)) {
            sbLog.append("\nError: ");
            sbLog.append(this.sErrorDescription);
        }

        if (objHttpResponse != null) {
            String sResponse = objHttpResponse.getResponse();
            if (!TextUtils.isEmpty(sResponse)) {
                sbLog.append("\nResponse: ");
                sbLog.append(sResponse);
            }

            Map<String, List<String>> mapResponseHeaders = objHttpResponse.getResponseHeaders();
            if (mapResponseHeaders != null && mapResponseHeaders.size() > 0) {
                sbLog.append("\nHTTP call response headers: ");

                Set<Map.Entry<String, List<String>>> setHeaders = mapResponseHeaders.entrySet();

                // Every header entry
                for (Map.Entry<String, List<String>> headers : setHeaders) {
                    String sKey = headers.getKey();
                    List<String> values = headers.getValue();

                    // Each header goes on its own line, and a null key, such as the status line
                    // HttpURLConnection stores, is printed without a "key: " prefix.
                    sbLog.append("\n");

                    // Key
                    if (!TextUtils.isEmpty(sKey)) {
                        sbLog.append(sKey);
                        sbLog.append(": ");
                    }

                    // Values
                    if (values != null && values.size() > 0) {

                        int nHeadersCount = values.size();
                        for (int j = 0; j < nHeadersCount; j++) {
                            String sValue = values.get(j);
                            sbLog.append(sValue);

                            // Values are joined with ", ", for example ["a", "b"] becomes "a, b".
                            if (j != nHeadersCount - 1) {
                                sbLog.append(", ");
                            }
                        }
                    }
                }
            }
        }

        HttpRuntimeObject.DebugLog(sbLog);
    }

    /**
     * Converts the header map into a JavaScript object: one value becomes a string, several become
     * an array, none become "".
     */
    private static NativeObject toJavascript(Map<String, List<String>> mapResponseHeaders) {
        NativeObject objJavascriptObject = new NativeObject();

        Set<Map.Entry<String, List<String>>> setHeaders = mapResponseHeaders.entrySet();

        // Every header entry
        for (Map.Entry<String, List<String>> headers : setHeaders) {
            String sKey = headers.getKey();
            List<String> values = headers.getValue();

            // Entries without a key, such as the status line, are left out because they cannot be
            // property names.
            if (TextUtils.isEmpty(sKey)) {
                continue;
            }

            if (values != null && values.size() > 0) {
                if (values.size() == 1) {
                    // Single value
                    String sValue = values.get(0);
                    // A null or empty single value is stored as "".
                    if (TextUtils.isEmpty(sValue)) {
                        RhinoUtils.SafePutString(objJavascriptObject, sKey, "");
                    }
                    else {
                        RhinoUtils.SafePutString(objJavascriptObject, sKey, sValue);
                    }
                }
                else {
                    // Multiple values
                    NativeArray arrValues = new NativeArray(values.size());

                    // Order is kept, for example two Set-Cookie headers become a two-element array
                    // in the order the connection reported them.
                    for (int j = 0, nLength = values.size(); j < nLength; j++) {
                        ScriptableObject.putProperty(arrValues, j, values.get(j));
                    }

                    RhinoUtils.SafePutObject(objJavascriptObject, sKey, arrValues);
                }
            }
            else {
                // A key with a null or empty value list still appears, set to "", so scripts can
                // test for its presence.
                RhinoUtils.SafePutString(objJavascriptObject, sKey, "");
            }
        }

        return objJavascriptObject;
    }

    /**
     * Delivers callback-phase errors to the most specific handler available: the last edited form
     * if it implements IXoneActivity, else the main entry, else the log.
     */
    private void handleError(Exception e) {
        if (e == null) {
            return;
        }

        FragmentActivity objActivity = this.app.getLastEditView();
        if (objActivity instanceof IXoneActivity) {
            // Pass to handler
            IXoneActivity form = (IXoneActivity) objActivity;
            form.handleError(e);
            return;
        }

        IMainEntry objFirstEntry = this.app.getMainEntry();
        if (objFirstEntry != null) {
            // Pass to first form's handler
            objFirstEntry.handleError(e);
        }
        else {
            // Cannot be handled by handler, log error
            e.printStackTrace();
        }
    }

    private static String resolveDomainName(String sUrl) {

        try {
            URL url = new URL(sUrl);
            String domainName = url.getHost();
            // Blocks on a DNS lookup; an unknown host is rethrown as an unchecked exception.
            InetAddress address = InetAddress.getByName(domainName);
            String ip = address.getHostAddress();

            String sProtocol = url.getProtocol();
            int nPort = url.getPort();
            String sFile = url.getPath();

            StringBuilder sb = new StringBuilder();
            sb.append(sProtocol);
            sb.append("://");
            sb.append(ip);
            sb.append(":");

            // getPort() returns -1 when the URL has no port, so the protocol's default is used
            // instead.
            if (nPort > 0) {
                sb.append(nPort);
            }
            else {
                sb.append(url.getDefaultPort());
            }

            if (!TextUtils.isEmpty(sFile)) {
                if (!sFile.startsWith("/")) {
                    sb.append("/");
                }
                sb.append(sFile);
            }

            return sb.toString();
        }
        catch (MalformedURLException | UnknownHostException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    /**
     * Reads the whole stream in 255-byte chunks into a growing buffer, then decodes it once, so
     * multi-byte characters split across chunks are not corrupted.
     */
    private static String getStringResponse( InputStream inputResponseStream ) throws IOException {
        byte[] arrBuffer = new byte[255];
        int nReaded;

        ByteArrayBuffer objByteArrayBuffer = new ByteArrayBuffer(0);

        while ( -1 != (nReaded = inputResponseStream.read(arrBuffer)) )
        {
            objByteArrayBuffer.append(arrBuffer, 0, nReaded);
        }

        byte[] arrResponse = objByteArrayBuffer.toByteArray();

        // Decoded with the platform default charset; an empty stream gives "".
        return new String(arrResponse);
    }

    /**
     * Never throws: a null connection, a null error stream or a read failure all give "", which
     * makes handleHttpError rethrow the original exception.
     */
    private static String getErrorResponseSafe(HttpURLConnection conn) {
        if (conn == null) {
            return "";
        }

        InputStream stream = null;
        try {
            // Returns null when there is no error body, in which case reading throws and the catch
            // returns "".
            stream = conn.getErrorStream();
            return HttpCallable.getStringResponse(stream);
        }
        catch (Exception e) {
            return "";
        }
        finally {
            Utils.closeSafely(stream);
        }
    }

}
