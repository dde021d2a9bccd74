/*
 * Exposes HTTP requests to Rhino scripts. Each script-callable verb method turns the script's
 * arguments into a URL, a body, headers, timeouts and extra certificates, and packs them into an
 * HttpCallable. It then hands that callable to start, which queues it on one background thread
 * shared by every instance. The script gets back a FutureScriptWrapper around the pending result,
 * while the success and error functions travel inside the callable. The constructor publishes
 * every @ScriptAllowed method as a JavaScript property, and calling the object itself as a
 * function yields a fresh instance.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Uri;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.callables.HttpCallable;
import com.pelvera.android.script.data.HttpMethod;
import com.pelvera.android.script.other.HttpThreadFactory;
import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.JsonUtils;
import xone.utils.StringUtils;

/**
 * Extending BaseFunction lets scripts both call this object and reach its methods as properties;
 * of the IRuntimeObject members, only getName answers with a real value, and the rest return null
 * or refuse.
 */
@ScriptAllowed
public class HttpRuntimeObject extends BaseFunction implements IRuntimeObject {
    /**
     * Serves both as the runtime object name returned by getName and as the tag for DebugLog
     * output.
     */
    private static final String TAG = "HttpRuntimeObject";
    /**
     * Always the application context, because the constructor converts whatever it is given;
     * getApp casts this same object when certificate paths must be resolved.
     */
    private final Context context;
    /**
     * May be null, in which case isLogEnabled falls back to false on non-debuggable builds.
     */
    private final IXoneApp appData;
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(HttpRuntimeObject.class, ScriptAllowed.class);
    /**
     * Static and created lazily by start, so all instances share one worker thread: requests run
     * one after another in submission order, never in parallel, and a slow request delays every
     * later one.
     */
    private static ExecutorService executor;
    /**
     * Fallback for both the connect and the read timeout whenever the request parameters do not
     * supply one; it is also the default handed to each SafeGetInt lookup.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        return null;
    }

    @Override
    public Object Invoke(String s, int lcid, Object[] objects) throws Exception {
        // The VBScript dispatch path is refused outright; scripts reach the HTTP verbs only
        // through the JavaScript properties added in the constructor.
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a JavaScript function ignores thisObj and args and builds a
        // separate instance with the same context and app data.
        return new HttpRuntimeObject(context, appData);
    }

    public HttpRuntimeObject(Context context, IXoneApp appData) {
        // Keeping the application context rather than the one passed in avoids holding a
        // short-lived context for as long as this object lives.
        this.context = context.getApplicationContext();
        this.appData = appData;
        // Must run after the fields are set, because each wrapper is bound to this instance.
        this.addJavascriptFunctions();
    }

    @ScriptAllowed
    public FutureScriptWrapper<String> post(Object... args) throws JSONException, IOException, CertificateException {
        // Names the verb in the argument-check messages and in the exceptions thrown below.
        final String METHOD = "Post";
        Utils.CheckNullParameters(METHOD, args);
        // Two call shapes result: exactly three arguments mean (url, success, error); otherwise
        // (url, request[, success[, error]]), with the count bounded to 2 through 4.
        Utils.CheckIncorrectParamRange(METHOD, args, 2, 4);

        String url = StringUtils.SafeToString(args[0]);

        Function successCallback;
        Function errorCallback;
        String data = null;
        ArrayList<Certificate> certList = new ArrayList<>();
        JSONObject headersObject = null;
        JSONObject dataObject = null;
        boolean allowUnsafeCertificates = false;
        String certificatesPath;
        int connectTimeout = DEFAULT_TIMEOUT;
        int readTimeout = DEFAULT_TIMEOUT;

        // In the three-argument form, the second and third values must be Functions or the cast
        // throws ClassCastException; no body, headers or certificates are sent, and both timeouts
        // stay at the default.
        if (args.length == 3)  {
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
        }
        else {
            // A string request is sent as the body verbatim, with no headers and no custom
            // timeouts.
            if (args[1] instanceof CharSequence) {
                data = args[1].toString();
                dataObject = null;
            }
            else if (args[1] instanceof NativeObject) {
                // The object is serialized and then parsed back so keys can be read with
                // JsonUtils; the serialized text stays in data unless the "data" handling below
                // replaces it.
                data = RhinoUtils.toJson(args[1], false);
                JSONObject jsonInfo = new JSONObject(data);

                JSONObject jsonParams = JsonUtils.SafeGetJsonObject(jsonInfo, "parameters", null);

                if (jsonParams != null) {
                    // Order matters: "timeout" sets both values first, then the specific keys
                    // override. For example, {timeout: 5000, readTimeout: 20000} gives connect
                    // 5000 and read 20000.
                    if (jsonParams.has("timeout")) {
                        connectTimeout = readTimeout = JsonUtils.SafeGetInt(jsonParams, "timeout", DEFAULT_TIMEOUT);
                    }
                    if (jsonParams.has("connectTimeout")){
                        connectTimeout = JsonUtils.SafeGetInt(jsonParams, "connectTimeout", DEFAULT_TIMEOUT);
                    }
                    if (jsonParams.has("readTimeout")){
                        readTimeout = JsonUtils.SafeGetInt(jsonParams, "readTimeout", DEFAULT_TIMEOUT);
                    }
                    allowUnsafeCertificates = JsonUtils.SafeGetBoolean(jsonParams, "allowUnsafeCertificates", false);
                    if (jsonParams.has("certificates")) {
                        // The cast throws ClassCastException if "certificates" is not an array.
                        // Each entry is a path resolved against the app name and execution path,
                        // and every certificate read from that file is appended, so one file may
                        // add several.
                        JSONArray oCerts = (JSONArray) jsonParams.get("certificates");
                        int iCount = oCerts.length();
                        IXoneAndroidApp xoneApp = getApp();

                        for (int i = 0; i < iCount; i++) {
                            certificatesPath = oCerts.getString(i);
                            File certDER = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(), certificatesPath, false, 5);
                            certList.addAll(SslTools.getCertificates(certDER));
                        }
                    }
                }
                // Headers are looked up independently of "parameters", so they apply even when no
                // parameters object is given.
                headersObject = JsonUtils.SafeGetJsonObject(jsonInfo, "headers");
                // An object under "data" goes to dataObject while data still holds the whole
                // serialized request; any other "data" value replaces data with its string form.
                if (JsonUtils.IsInstance(jsonInfo, "data", JSONObject.class)) {
                    dataObject = JsonUtils.SafeGetJsonObject(jsonInfo, "data");
                }
                else {
                    data = JsonUtils.SafeGetString(jsonInfo, "data");
                }
            }
            else if (args[1] == null)
                throw new NullPointerException(METHOD + "(): Empty post request parameter");
            else
                throw new IllegalArgumentException(METHOD + "(): Unknown class " + args[1].getClass().getSimpleName() + " type for request parameter");

            // Indexes 2 and 3 are read with a null fallback, so a call with only url and request
            // is submitted with null callbacks.
            successCallback = (Function)Utils.SafeGetValue(args, 2, null);
            errorCallback = (Function)Utils.SafeGetValue(args, 3, null);
        }

        // isLogEnabled is evaluated here, so whether this request logs is fixed when it is
        // submitted.
        HttpCallable callable = new HttpCallable(context, HttpMethod.POST, url, allowUnsafeCertificates, certList, connectTimeout, readTimeout, data, headersObject, dataObject, successCallback, errorCallback, isLogEnabled());
        return start(callable);
    }

    @ScriptAllowed
    public FutureScriptWrapper<String> get(Object ... args) throws IOException, CertificateException, JSONException {
        final String METHOD = "Get";
        Utils.CheckNullParameters(METHOD, args);
        Utils.CheckIncorrectParamRange(METHOD, args, 2, 4);

        // The URL is taken as text and is not checked here; for GET it may gain a query string
        // below.
        String url = StringUtils.SafeToString(args[0]);

        Function successCallback;
        Function errorCallback;
        ArrayList<Certificate> certList = new ArrayList<>();
        boolean allowUnsafeCertificates = false;
        JSONObject headersObject = null;
        String certificatesPath;
        int connectTimeout = DEFAULT_TIMEOUT;
        int readTimeout = DEFAULT_TIMEOUT;

        // Same three-argument callback form as post, which yields a GET on url with no query
        // added.
        if (args.length == 3)  {
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
        }
        else {
            if (args[1] instanceof CharSequence) {
                String getInfo = args[1].toString();

                if (!url.endsWith("/")){
                    url+="/"; //NON-NLS
                }

                url += "?" + getInfo;
            }
            else if (args[1] instanceof NativeObject) {
                // Unlike the body verbs, GET reads the Rhino object directly, with no JSON round
                // trip.
                NativeObject jsonInfo = (NativeObject)args[1];

                NativeObject jsonParams = RhinoUtils.SafeGetNativeObject(jsonInfo, "parameters", null);
                NativeObject dataObject = RhinoUtils.SafeGetNativeObject(jsonInfo, "data", null);
                NativeObject headers = RhinoUtils.SafeGetNativeObject(jsonInfo, "headers", null);
                headersObject = headers == null ? null : RhinoUtils.toJsonObject(headers, false);

                if (jsonParams != null) {
                    // Here "timeout" excludes the specific keys: {timeout: 5000, readTimeout:
                    // 20000} gives 5000 for both, where post would use 20000 for read. Without
                    // "timeout", each missing key falls back to the default.
                    if (jsonParams.containsKey("timeout")) {
                        connectTimeout = readTimeout = RhinoUtils.SafeGetInt(jsonParams, "timeout", DEFAULT_TIMEOUT);
                    }
                    else {
                        connectTimeout = RhinoUtils.SafeGetInt(jsonParams, "connectTimeout", DEFAULT_TIMEOUT);
                        readTimeout = RhinoUtils.SafeGetInt(jsonParams, "readTimeout", DEFAULT_TIMEOUT);
                    }
                    allowUnsafeCertificates = RhinoUtils.SafeGetBoolean(jsonParams, "allowUnsafeCertificates", false);
                    if (jsonParams.containsKey("certificates")) {
                        // Certificate paths are taken from a NativeArray through toString and then
                        // resolved the same way as in post.
                        NativeArray oCerts = (NativeArray) jsonParams.get("certificates");
                        int iCount = oCerts.size();
                        IXoneAndroidApp xoneApp = getApp();

                        for (int i = 0; i < iCount; i++) {
                            certificatesPath = oCerts.get(i).toString();
                            File certDER = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(), certificatesPath, false, 5);
                            certList.addAll(SslTools.getCertificates(certDER));
                        }
                    }
                }

                // appendQueryParameter encodes each key and value, and buildUpon keeps any query
                // already present in url, so new parameters are added after it.
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

                // When a "data" object is given, only its entries become query parameters, and all
                // other top-level keys are ignored.
                if (dataObject != null)
                    buildGetParameters(uriBuilder, dataObject);
                else {
                    // Without a "data" object, every top-level key becomes a query parameter
                    // except "parameters" and "headers", and those are skipped only when they were
                    // read as objects. For example, {q: "x", lang: "en"} adds q=x&lang=en.
                    for (Map.Entry<Object, Object> entry : jsonInfo.entrySet()) {
                        String key = entry.getKey().toString();
                        if ((jsonParams != null && key.equals("parameters")) || (headers != null && key.equals("headers")))
                            continue;
                        uriBuilder.appendQueryParameter(key, entry.getValue().toString());
                    }
                }

                url = uriBuilder.build().toString();
            }
            else
                throw new IllegalArgumentException("Get(): Unknown class " + args[1].getClass().getSimpleName() + "type for request parameter");

            successCallback = (Function)Utils.SafeGetValue(args, 2, null);
            errorCallback = (Function)Utils.SafeGetValue(args, 3, null);
        }

        // GET always passes an empty string body and no dataObject; everything the script sent is
        // already in the URL.
        HttpCallable callable = new HttpCallable(context, HttpMethod.GET, url, allowUnsafeCertificates, certList, connectTimeout, readTimeout, "", headersObject, null, successCallback, errorCallback, isLogEnabled());

        return start(callable);
    }

    @ScriptAllowed
    public FutureScriptWrapper<String> put(Object... args) throws JSONException, IOException, CertificateException {
        // Parsing is the same as in post; only the HttpMethod given to the callable differs.
        final String METHOD = "Put";
        Utils.CheckNullParameters(METHOD, args);
        // Same call shapes as post: three arguments mean callbacks only, and otherwise a request
        // comes second.
        Utils.CheckIncorrectParamRange(METHOD, args, 2, 4);

        String url = StringUtils.SafeToString(args[0]);

        Function successCallback;
        Function errorCallback;
        String data = null;
        JSONObject headersObject = null;
        JSONObject dataObject = null;
        ArrayList<Certificate> certList = new ArrayList<>();
        boolean allowUnsafeCertificates = false;
        String certificatesPath;
        int connectTimeout = DEFAULT_TIMEOUT;
        int readTimeout = DEFAULT_TIMEOUT;


        // In the callback-only form the cast requires Functions, and the body stays null.
        if (args.length == 3)  {
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
        }
        else {
            if (args[1] instanceof CharSequence) {
                data = args[1].toString();
                dataObject = null;
            }
            else if (args[1] instanceof NativeObject) {
                // As in post, the serialized request stays in data unless "data" holds a string or
                // other non-object value.
                data = RhinoUtils.toJson(args[1], false);
                JSONObject jsonInfo = new JSONObject(data);

                JSONObject jsonParams = JsonUtils.SafeGetJsonObject(jsonInfo, "parameters", null);

                if (jsonParams != null) {
                    // "timeout" first sets both values, then "connectTimeout" or "readTimeout"
                    // override their own.
                    if (jsonParams.has("timeout")) {
                        connectTimeout = readTimeout = JsonUtils.SafeGetInt(jsonParams, "timeout", DEFAULT_TIMEOUT);
                    }
                    if (jsonParams.has("connectTimeout")){
                        connectTimeout = JsonUtils.SafeGetInt(jsonParams, "connectTimeout", DEFAULT_TIMEOUT);
                    }
                    if (jsonParams.has("readTimeout")){
                        readTimeout = JsonUtils.SafeGetInt(jsonParams, "readTimeout", DEFAULT_TIMEOUT);
                    }
                    allowUnsafeCertificates = JsonUtils.SafeGetBoolean(jsonParams, "allowUnsafeCertificates", false);
                    if (jsonParams.has("certificates")) {
                        JSONArray oCerts = (JSONArray) jsonParams.get("certificates");
                        int iCount = oCerts.length();
                        IXoneAndroidApp xoneApp = getApp();

                        for (int i = 0; i < iCount; i++) {
                            certificatesPath = oCerts.getString(i);
                            File certDER = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(), certificatesPath, false, 5);
                            certList.addAll(SslTools.getCertificates(certDER));
                        }
                    }
                }
                headersObject = JsonUtils.SafeGetJsonObject(jsonInfo, "headers");
                if (JsonUtils.IsInstance(jsonInfo, "data", JSONObject.class)) {
                    dataObject = JsonUtils.SafeGetJsonObject(jsonInfo, "data");
                }
                else {
                    data = JsonUtils.SafeGetString(jsonInfo, "data");
                }
            }
            else if (args[1] == null)
                throw new NullPointerException(METHOD + "(): Empty post request parameter");
            else
                throw new IllegalArgumentException(METHOD + "(): Unknown class " + args[1].getClass().getSimpleName() + " type for request parameter");

            successCallback = (Function)Utils.SafeGetValue(args, 2, null);
            errorCallback = (Function)Utils.SafeGetValue(args, 3, null);
        }

        // PUT receives both data and dataObject, just like post.
        HttpCallable callable = new HttpCallable(context, HttpMethod.PUT, url, allowUnsafeCertificates, certList, connectTimeout, readTimeout, data, headersObject, dataObject, successCallback, errorCallback, isLogEnabled());
        return start(callable);

    }

    @ScriptAllowed
    public FutureScriptWrapper<String> delete(Object... args) throws JSONException, IOException, CertificateException {
        // Parsing is the same as in post, so a DELETE can carry a body, headers and certificates.
        final String METHOD = "Delete";
        Utils.CheckNullParameters(METHOD, args);
        Utils.CheckIncorrectParamRange(METHOD, args, 2, 4);

        String url = StringUtils.SafeToString(args[0]);

        Function successCallback;
        Function errorCallback;
        String data = null;
        ArrayList<Certificate> certList = new ArrayList<>();
        JSONObject headersObject = null;
        JSONObject dataObject = null;
        boolean allowUnsafeCertificates = false;
        String certificatesPath;
        int connectTimeout = DEFAULT_TIMEOUT;
        int readTimeout = DEFAULT_TIMEOUT;

        if (args.length == 3)  {
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
        }
        else {
            if (args[1] instanceof CharSequence) {
                data = args[1].toString();
                dataObject = null;
            }
            else if (args[1] instanceof NativeObject) {
                // The object is serialized and parsed back so JsonUtils can read "parameters",
                // "headers" and "data".
                data = RhinoUtils.toJson(args[1], false);
                JSONObject jsonInfo = new JSONObject(data);

                JSONObject jsonParams = JsonUtils.SafeGetJsonObject(jsonInfo, "parameters", null);

                if (jsonParams != null) {
                    if (jsonParams.has("timeout")) {
                        connectTimeout = readTimeout = JsonUtils.SafeGetInt(jsonParams, "timeout", DEFAULT_TIMEOUT);
                    }
                    if (jsonParams.has("connectTimeout")){
                        connectTimeout = JsonUtils.SafeGetInt(jsonParams, "connectTimeout", DEFAULT_TIMEOUT);
                    }
                    if (jsonParams.has("readTimeout")){
                        readTimeout = JsonUtils.SafeGetInt(jsonParams, "readTimeout", DEFAULT_TIMEOUT);
                    }
                    allowUnsafeCertificates = JsonUtils.SafeGetBoolean(jsonParams, "allowUnsafeCertificates", false);
                    if (jsonParams.has("certificates")) {
                        JSONArray oCerts = (JSONArray) jsonParams.get("certificates");
                        int iCount = oCerts.length();
                        IXoneAndroidApp xoneApp = getApp();

                        for (int i = 0; i < iCount; i++) {
                            certificatesPath = oCerts.getString(i);
                            File certDER = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(), certificatesPath, false, 5);
                            certList.addAll(SslTools.getCertificates(certDER));
                        }
                    }
                }
                headersObject = JsonUtils.SafeGetJsonObject(jsonInfo, "headers");
                if (JsonUtils.IsInstance(jsonInfo, "data", JSONObject.class)) {
                    dataObject = JsonUtils.SafeGetJsonObject(jsonInfo, "data");
                }
                else {
                    data = JsonUtils.SafeGetString(jsonInfo, "data");
                }
            }
            else if (args[1] == null)
                throw new NullPointerException(METHOD + "(): Empty post request parameter");
            else
                throw new IllegalArgumentException(METHOD + "(): Unknown class " + args[1].getClass().getSimpleName() + " type for request parameter");

            successCallback = (Function)Utils.SafeGetValue(args, 2, null);
            errorCallback = (Function)Utils.SafeGetValue(args, 3, null);
        }

        // The verb is the only difference from the callable post builds.
        HttpCallable callable = new HttpCallable(context, HttpMethod.DELETE, url, allowUnsafeCertificates, certList, connectTimeout, readTimeout, data, headersObject, dataObject, successCallback, errorCallback, isLogEnabled());
        return start(callable);
    }


    @ScriptAllowed
    public FutureScriptWrapper<String> patch(Object... args) throws JSONException, IOException, CertificateException {
        // Parsing is the same as in post and put.
        final String METHOD = "Patch";
        Utils.CheckNullParameters(METHOD, args);
        Utils.CheckIncorrectParamRange(METHOD, args, 2, 4);

        String url = StringUtils.SafeToString(args[0]);

        Function successCallback;
        Function errorCallback;
        String data = null;
        ArrayList<Certificate> certList = new ArrayList<>();
        JSONObject headersObject = null;
        JSONObject dataObject = null;
        boolean allowUnsafeCertificates = false;
        String certificatesPath;
        int connectTimeout = DEFAULT_TIMEOUT;
        int readTimeout = DEFAULT_TIMEOUT;

        if (args.length == 3)  {
            successCallback = (Function) args[1];
            errorCallback = (Function) args[2];
        }
        else {
            if (args[1] instanceof CharSequence) {
                data = args[1].toString();
                dataObject = null;
            }
            else if (args[1] instanceof NativeObject) {
                // As in post, an object "data" leaves the whole serialized request in data
                // alongside dataObject.
                data = RhinoUtils.toJson(args[1], false);
                JSONObject jsonInfo = new JSONObject(data);

                JSONObject jsonParams = JsonUtils.SafeGetJsonObject(jsonInfo, "parameters", null);

                if (jsonParams != null) {
                    if (jsonParams.has("timeout")) {
                        connectTimeout = readTimeout = JsonUtils.SafeGetInt(jsonParams, "timeout", DEFAULT_TIMEOUT);
                    }
                    if (jsonParams.has("connectTimeout")){
                        connectTimeout = JsonUtils.SafeGetInt(jsonParams, "connectTimeout", DEFAULT_TIMEOUT);
                    }
                    if (jsonParams.has("readTimeout")){
                        readTimeout = JsonUtils.SafeGetInt(jsonParams, "readTimeout", DEFAULT_TIMEOUT);
                    }
                    allowUnsafeCertificates = JsonUtils.SafeGetBoolean(jsonParams, "allowUnsafeCertificates", false);
                    if (jsonParams.has("certificates")) {
                        JSONArray oCerts = (JSONArray) jsonParams.get("certificates");
                        int iCount = oCerts.length();
                        IXoneAndroidApp xoneApp = getApp();

                        for (int i = 0; i < iCount; i++) {
                            certificatesPath = oCerts.getString(i);
                            File certDER = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(), certificatesPath, false, 5);
                            certList.addAll(SslTools.getCertificates(certDER));
                        }
                    }
                }
                headersObject = JsonUtils.SafeGetJsonObject(jsonInfo, "headers");
                if (JsonUtils.IsInstance(jsonInfo, "data", JSONObject.class)) {
                    dataObject = JsonUtils.SafeGetJsonObject(jsonInfo, "data");
                }
                else {
                    data = JsonUtils.SafeGetString(jsonInfo, "data");
                }
            }
            else if (args[1] == null)
                throw new NullPointerException(METHOD + "(): Empty post request parameter");
            else
                throw new IllegalArgumentException(METHOD + "(): Unknown class " + args[1].getClass().getSimpleName() + " type for request parameter");

            successCallback = (Function)Utils.SafeGetValue(args, 2, null);
            errorCallback = (Function)Utils.SafeGetValue(args, 3, null);
        }

        // The verb is the only difference from the callable post builds.
        HttpCallable callable = new HttpCallable(context, HttpMethod.PATCH, url, allowUnsafeCertificates, certList, connectTimeout, readTimeout, data, headersObject, dataObject, successCallback, errorCallback, isLogEnabled());
        return start(callable);

    }
    
    private void addJavascriptFunctions() {
        // With no annotated methods, the object exposes no callable properties to scripts.
        if (lstScriptAllowedMethods.isEmpty())
            return;
        for (Method m : lstScriptAllowedMethods)  {
            // Each wrapper binds the reflected method to this instance, so a script call such as
            // obj.get(url, ok, fail) runs on this object.
            ScriptableObject.putProperty(this,
                    m.getName(),
                    new BaseFunctionJavaMethodWrapper(this, m));
        }
    }

    private void buildGetParameters(Uri.Builder uriBuilder, NativeObject dataObject) {
        // Every entry becomes one encoded query parameter, with its key and value converted
        // through toString.
        for (Map.Entry<Object, Object> entry : dataObject.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Public, so a prebuilt callable can be run through the same shared queue as the verb methods.
     */
    public FutureScriptWrapper<String> start(HttpCallable callable) {
        if (callable == null)
            throw new IllegalArgumentException("Callable cannot be null");
        // The executor is created on the first request and reused by every later call from any
        // instance.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new HttpThreadFactory());
        }

        // submit returns at once and the request runs later on the worker thread; anything the
        // callable throws comes back through the future.
        Future<String> future = executor.submit(callable);
        return new FutureScriptWrapper<>(future);
    }

    private IXoneAndroidApp getApp() {
        // The application context must implement IXoneAndroidApp or this cast throws
        // ClassCastException; it is needed only when a request lists certificate paths.
        return (IXoneAndroidApp)this.context.getApplicationContext();
    }

    public boolean isLogEnabled() {
        // Debuggable builds always log requests, whatever the app configuration says.
        if (Utils.isDebuggable()) return true;
        if (appData == null) return false;
        IXmlNode xmlApp = appData.getAppNode();
        if (xmlApp == null) return false;
        // parseBoolean gives true only for "true" in any letter case, so a missing attribute or
        // any other text turns logging off.
        return Boolean.parseBoolean(xmlApp.getAttrValue("debug-http-requests")); //NON-NLS
    }

    public static void DebugLog(CharSequence sSubTag) {
        // Static, so it can log without an instance, always under this class's tag.
        Utils.DebugLog(TAG, sSubTag);
    }
}
