/*
 * Lets JavaScript open a WebSocket connection and receive its events through script callbacks.
 * Script calls the object as a function with an options object. The private constructor reads url,
 * protocol, certificate and the onOpen, onMessage, onClose and onError functions, configures TLS
 * on the shared default AsyncHttpClient, and starts the connection with itself as the connect
 * callback. On success, onCompleted(Exception, WebSocket) stores the socket and registers this
 * object for text, data and close events, which are forwarded to the script callbacks; send and
 * close act on the stored socket. Invoke refuses all VBScript access.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.norsarix.ByteBufferList;
import com.norsarix.http.AsyncHttpClient;
import com.norsarix.interfaces.CompletedCallback;
import com.norsarix.interfaces.DataCallback;
import com.norsarix.interfaces.DataEmitter;
import com.norsarix.interfaces.WebSocket;
import com.norsarix.interfaces.WebSocketConnectCallback;
import com.norsarix.interfaces.WebSocketStringCallback;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.other.CertificateTrustManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class XOneWebSocket extends BaseFunction implements WebSocketConnectCallback, CompletedCallback, WebSocketStringCallback, DataCallback, IRuntimeObject {
    private static final String TAG = "WebSocket";

    /**
     * Shared by all instances; the annotated methods shown here are send and close, which each
     * connecting instance exposes to script.
     */
    private static final ArrayList<java.lang.reflect.Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(XOneWebSocket.class, ScriptAllowed.class);

    private final Context context;

    private String sUrl;
    private String sProtocol;
    private Function onOpenCallback;
    private Function onMessageCallback;
    private Function onCloseCallback;
    private Function onErrorCallback;
    private File fCertificate;

    /**
     * Assigned only when the connection succeeds, so it stays null before that and after a failed
     * connect.
     */
    private WebSocket ws;

    public XOneWebSocket(Context context){
        // This constructor only keeps the application context and opens no connection; scripts
        // call the resulting object to create real sockets.
        this.context = context.getApplicationContext();
    }

    /**
     * Order matters: getParameters must run first because setSecureCertificate parses sUrl and
     * reads fCertificate, and websocket() comes last so the connection uses the TLS settings just
     * applied.
     */
    private XOneWebSocket(Context context, NativeObject nativeOptions) throws KeyManagementException, NoSuchAlgorithmException {
        this(context);

        getParameters(nativeOptions);

        addJavascriptFunctions();
        setSecureCertificate();

        // The outcome is delivered later to onCompleted(Exception, WebSocket), since this object
        // is passed as the connect callback.
        AsyncHttpClient.getDefaultInstance().websocket(sUrl, sProtocol, this);
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj,
                       Object[] args) {
        try {
            // Only the first argument is read, and it must be a NativeObject; calling with no
            // argument throws ArrayIndexOutOfBoundsException, and any other type throws
            // ClassCastException. Checked TLS setup exceptions are rethrown unchecked.
            return new XOneWebSocket(context, (NativeObject) args[0]);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object Invoke(String name, int iInvocationMode, Object[] parameters) throws Exception {

        throw new UnsupportedOperationException("WebSocket object is not available on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String manager, Object[] params) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        return null;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (java.lang.reflect.Method met : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, met.getName(), new BaseFunctionJavaMethodWrapper(this, met));
    }

    @Override
    public void onCompleted(final Exception error, final WebSocket webSocket) {
        // A failed connect calls onError with a name/type/message object, leaves ws null and never
        // runs onOpen.
        if (error != null){
            error.printStackTrace();

            try {
                XOneJavascript.run(this.onErrorCallback, getErrorObject(error));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return;
        }

        // Stores the socket for send and close, then routes text to onStringAvailable, binary to
        // onDataAvailable and closing to onCompleted(Exception) before onOpen runs.
        ws = webSocket;
        ws.setStringCallback(this);
        ws.setDataCallback(this);
        ws.setClosedCallback(this);

        try {
            XOneJavascript.run(this.onOpenCallback);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onStringAvailable(final String s) {
        // onMessage is optional; without it, incoming text is dropped.
        if (onMessageCallback == null)
            return;

        try
        {
            // Script errors are printed and caught here, so they do not propagate back into the
            // socket's callback.
            XOneJavascript.run(this.onMessageCallback, s);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public void onCompleted(Exception error) {
        // onClose receives null on a close without error; otherwise it gets the error message, or
        // the exception's simple class name when the message is empty, e.g. "IOException".
        String sError = null;

        if (error != null) {
            sError = error.getMessage();

            if (TextUtils.isEmpty(sError))
                sError = error.getClass().getSimpleName();
        }

        try {
            XOneJavascript.run(this.onCloseCallback, sError);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onDataAvailable(DataEmitter dataEmitter, final ByteBufferList byteBufferList) {

    }

    private void getParameters(final NativeObject nativeOptions) {
        // The casts throw ClassCastException if url, protocol or certificate converts to a
        // non-string value.
        sUrl = (String) TypeConverter.toJava(nativeOptions.get("url"));

        sProtocol = (String) TypeConverter.toJava(nativeOptions.get("protocol"));
        final String sCert = (String) TypeConverter.toJava(nativeOptions.get("certificate"));
        onOpenCallback = (Function) nativeOptions.get("onOpen");
        onMessageCallback = (Function) nativeOptions.get("onMessage");
        onCloseCallback = (Function) nativeOptions.get("onClose");
        onErrorCallback = (Function) nativeOptions.get("onError");

        // Trimming first means a blank url such as "  " is rejected below as empty.
        if (sUrl != null)
            sUrl = sUrl.trim();

        if (TextUtils.isEmpty(sUrl))
            throw new IllegalArgumentException("WebSocket(): Error, sUrl == null");

        // The certificate path is resolved through Utils.getFile with the app name and execution
        // path, and the result must exist and be a regular file; otherwise construction fails
        // before any connection starts.
        if (!TextUtils.isEmpty(sCert)){
            IXoneAndroidApp app = getApp();
            this.fCertificate = Utils.getFile(app.getAppName(), app.getExecutionPath(),
                    sCert, false, 5);

            if (!fCertificate.exists()) {
                throw new IllegalArgumentException("WebSocket(): Error, certificate file " +
                        fCertificate.getAbsolutePath() + " does not exist");
            }
            else if (!fCertificate.isFile()) {
                throw new IllegalArgumentException("WebSocket(): Error, " +
                        fCertificate.getAbsolutePath() + " is not a certificate file");
            }
        }
    }

    private void setSecureCertificate() throws NoSuchAlgorithmException, KeyManagementException {
        // Restore the platform defaults first, so a certificate from an earlier socket does not apply here.
        AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setSSLContext(SSLContext.getDefault());
        AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setTrustManagers(null);

        final Uri uri = Uri.parse(sUrl);
        final String sScheme = uri.getScheme();

        // A URL without a scheme keeps the platform defaults.
        if (TextUtils.isEmpty(sScheme))
            return;

        // Only secure schemes use the given certificate
        if ((sScheme.compareTo("wss") != 0) &&
                (sScheme.compareTo("https") != 0))
            return;

        // fCertificate is null when no certificate option was given; the isFile check below
        // repeats the test in case the file changed since getParameters.
        if (fCertificate == null)
            return;

        if (!fCertificate.isFile())
            return;

        // The SSL context trusts through a manager built from the given certificate file and sets
        // no client key managers.
        final CertificateTrustManager[] certificateTrustManagers = new CertificateTrustManager[]{new CertificateTrustManager(fCertificate)};
        final SSLContext sslcontext = getNewSslContext();
        sslcontext.init(null, certificateTrustManagers, null);
        // This sets the SSL context and trust managers on the shared default client, so they stay
        // in place until the next WebSocket is created.
        AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setSSLContext(sslcontext);
        AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setTrustManagers(certificateTrustManagers);
    }

    private static SSLContext getNewSslContext() throws NoSuchAlgorithmException {
        try {
            // Prefers TLSv1.3 and falls back to generic TLS when no TLSv1.3 provider exists; only
            // a failure of the fallback propagates.
            return SSLContext.getInstance("TLSv1.3");
        }
        catch (NoSuchAlgorithmException nsa) {
            Utils.DebugLog("XOneJavaScript", "TLSv1.3 provider not found. Retrying with TLS.");

            return SSLContext.getInstance("TLS");
        }
    }

    private IXoneAndroidApp getApp(){
        // This cast requires the app's Application object to implement IXoneAndroidApp; otherwise
        // it throws ClassCastException.
        return (IXoneAndroidApp) context;
    }

    private NativeObject getErrorObject(Throwable e){
        // Builds the argument for onError; for example, a ConnectException with message "refused"
        // becomes {name: "Error", type: "ConnectException", message: "refused"}, and a null
        // message becomes an empty string.
        final String sType = e.getClass().getSimpleName();
        String sMessage = e.getMessage();

        if (sMessage == null)
            sMessage = "";

        final NativeObject nativeObject = new NativeObject();

        ScriptableObject.putProperty(nativeObject, "name", "Error");
        ScriptableObject.putProperty(nativeObject, "type", sType);
        ScriptableObject.putProperty(nativeObject, "message", sMessage);

        return nativeObject;
    }

    @ScriptAllowed
    public void send(Object... params){
        // Only the first argument is sent, converted to text.
        final String sMessage = StringUtils.SafeToString(params[0]);
        ws.send(sMessage);
    }

    @ScriptAllowed
    public void close(){
        // Does nothing when no connection was ever established.
        if (ws == null)
            return;

        ws.end();
        ws.close();
    }

}
