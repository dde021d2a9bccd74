/*
 * Exposes Firebase push messaging to both VBScript and Rhino JavaScript callers. VBScript reaches
 * it through GetTypeInfo and Invoke, which route names case-insensitively to the static "Vbs"
 * methods and the token getters. JavaScript sees each method that
 * WrapReflection.SafeGetAnnotatedMethods lists for ScriptAllowed, attached as a wrapped function
 * property when the object is built. Downstream sends go out through the GCM server Sender, using
 * an API key and one or more device tokens; an upstream send goes out through FirebaseMessaging.
 * Token and installation-id lookups block on Play Services tasks, while toString only reads a
 * token that is already available.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MessageBuilder;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Sender;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class PushMessage extends org.mozilla.javascript.BaseFunction implements IRuntimeObject {
    /**
     * Holds the application context, not the caller's, so this long-lived script object does not
     * keep an Activity alive.
     */
    private final Context context;

    public PushMessage(Context context, IXoneApp xoneApp) {
        this.context = context.getApplicationContext();
        // The static method list is filled during class initialization, before any constructor
        // runs, so it is ready here.
        this.addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args) {
        // Calling the object as a JavaScript function ignores the arguments and returns a fresh
        // instance with the same application context, which acts as a constructor.
        return new PushMessage(this.context, null);
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String strName) {
        // The type-info table is keyed by lowercased names, so "GetToken", "gettoken" and
        // "GETTOKEN" all find the same entry; an unknown name yields null.
        String strNameLower = strName.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(strNameLower))
            return lstTypeInfoList.get(strNameLower);
        else
            return null;
    }

    @Override
    public Object Invoke(String strPropName, int dispId, Object[] arrParams) throws IOException, JSONException, TimeoutException {
        // Locale.US keeps lowercasing stable under locales such as Turkish, where "I" would
        // otherwise lowercase to a dotless i and no case would match.
        switch (strPropName.toLowerCase(Locale.US)) {
            case "sendmessagefirebase":
                return sendMessageFirebaseVbs(arrParams);
            case "sendupstreammessage":
                return sendUpstreamMessageVbs(arrParams);
            case "getfirebaseinstanceid":
                // Both getters are called with no script arguments, so getToken gets an empty
                // argument list here.
                return getFirebaseInstanceId();
            case "gettoken":
                return getToken();
        }

        throw new IllegalArgumentException("Method '"+strPropName+"' not implemented");
    }

    @Override
    @ScriptAllowed
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Push message script object.");

        // Does not block: toString only adds a token that Firebase has already fetched
        // successfully.
        String token = getTokenIfExists();

        if (!TextUtils.isEmpty(token)) {
            builder.append("\nToken: ");
            builder.append(token);
        }

        return builder.toString();
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String strMethod, Object[] arrParams) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "PushMessage";
    }

    public Context getContext() {
        return context;
    }

    public static String getTokenIfExists() {
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
        // Without this check, getResult would throw on an incomplete task and rethrow a failure,
        // so an unfinished or failed task yields "".
        if(!tokenTask.isComplete() || !tokenTask.isSuccessful()) {
            return "";
        }
        else {
            String result = tokenTask.getResult();
            return result == null ? "" : result;
        }
    }

    /**
     * Built once per class load and shared by every instance; only these entries are described to
     * the VBScript runtime.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfo();
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(PushMessage.class, ScriptAllowed.class);

    /**
     * Each entry is registered under its lowercased name, and its parameters are added in the
     * order in which the matching Vbs method reads its positional arguments.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfo() {
        Hashtable<String, IRuntimeTypeInfo> tableResult = new Hashtable<>();

        XoneVBSTypeInfoHolder sendMessageFirebaseTypeInfo = new XoneVBSTypeInfoHolder("SendMessageFirebase", RuntimeTypeInfoType.RTTI_FUNCTION);
        sendMessageFirebaseTypeInfo.AddParam("apikey",          1, false);
        sendMessageFirebaseTypeInfo.AddParam("pushdeviceid",    1, false);
        sendMessageFirebaseTypeInfo.AddParam("retries",         2, false);
        // Keys and data are two parallel arrays, so element i of each together forms one payload
        // pair.
        sendMessageFirebaseTypeInfo.AddParam("keysarray",       7, false);
        sendMessageFirebaseTypeInfo.AddParam("dataarray",       7, false);
        tableResult.put(sendMessageFirebaseTypeInfo.getName().toLowerCase(Locale.US), sendMessageFirebaseTypeInfo);

        XoneVBSTypeInfoHolder sendUpstreamMessageTypeInfo = new XoneVBSTypeInfoHolder("SendUpstreamMessage", RuntimeTypeInfoType.RTTI_FUNCTION);
        sendUpstreamMessageTypeInfo.AddParam("senderid",        1, false);
        sendUpstreamMessageTypeInfo.AddParam("messageid",       1, false);
        sendUpstreamMessageTypeInfo.AddParam("data",            8, false);
        tableResult.put(sendUpstreamMessageTypeInfo.getName().toLowerCase(Locale.US), sendUpstreamMessageTypeInfo);

        XoneVBSTypeInfoHolder getFirebaseInstanceIdTypeInfo = new XoneVBSTypeInfoHolder("GetFirebaseInstanceId", RuntimeTypeInfoType.RTTI_FUNCTION);
        tableResult.put(getFirebaseInstanceIdTypeInfo.getName().toLowerCase(Locale.US), getFirebaseInstanceIdTypeInfo);

        XoneVBSTypeInfoHolder getTokenTypeInfo = new XoneVBSTypeInfoHolder("GetToken", RuntimeTypeInfoType.RTTI_FUNCTION);
        tableResult.put(getTokenTypeInfo.getName().toLowerCase(Locale.US), getTokenTypeInfo);

        return tableResult;
    }

    /**
     * Each annotated method becomes a property named after the Java method, so scripts call it as
     * obj.sendMessageFirebase(...); if no methods are found, the object has no script functions.
     */
    private void addJavascriptFunctions() {
        if(PushMessage.lstScriptAllowedMethods.size() <= 0)
            return;

        for(Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }
    /**
     * VBScript form of a downstream send. The arguments are API key, device token, retry count,
     * key array, data array and an optional high-priority flag, so five or six arguments are
     * accepted.
     */
    public static Object sendMessageFirebaseVbs(Object... params) throws IOException {
        final String METHOD_NAME = "SendMessageFirebase";

        Utils.CheckNullParameters(METHOD_NAME, params);
        Utils.CheckIncorrectParamRange(METHOD_NAME, params, 5, 6);

        String apiKey = StringUtils.SafeToString(params[0]);
        String deviceId = StringUtils.SafeToString(params[1]);
        int retries = NumberUtils.SafeToInt(params[2]);

        // The two arrays are checked here with explicit messages, so a missing array is reported
        // by name before any type test.
        if(params[3] == null) {
            throw new NullPointerException("keysArrayVariable == null");
        }

        if(params[4] == null) {
            throw new NullPointerException("dataArrayVariable == null");
        }

        Vector<Object> vKeyParams;

        // A VBScript array arrives as an XoneVBSVariable and a JavaScript array as a NativeArray.
        // Both become a Vector, so the pairing loop below is shared.
        if(params[3] instanceof XoneVBSVariable) {
            XoneVBSVariable varKeyParams = (XoneVBSVariable) params[3];
            vKeyParams = varKeyParams.GetContents();
        } else if(params[3] instanceof NativeArray) {
            NativeArray varKeyParams = (NativeArray) params[3];
            vKeyParams = TypeConverter.toJavaVector(varKeyParams);
        } else {
            throw new IllegalArgumentException(METHOD_NAME+"(): keysParamArray is not an object of a recognized type");
        }

        Vector<Object> vDataParams;

        if(params[4] instanceof XoneVBSVariable) {
            XoneVBSVariable varKeyParams = (XoneVBSVariable) params[4];
            vDataParams = varKeyParams.GetContents();
        } else if(params[4] instanceof NativeArray) {
            NativeArray varDataParams = (NativeArray) params[4];
            vDataParams = TypeConverter.toJavaVector(varDataParams);
        } else {
            throw new IllegalArgumentException(METHOD_NAME+"(): dataParamArray is not an object of a recognized type");
        }

        // The sixth argument is read as text. A value that ParseBoolValue does not recognise falls
        // back to false, which gives normal priority.
        boolean highPriority = params.length > 5 && StringUtils.ParseBoolValue(params[5].toString(), false);

        final MessageBuilder builder = new MessageBuilder();

        int nKeysParamCount = vKeyParams.size();

        // An empty key array is rejected outright, so a message is never sent with no payload.
        if(nKeysParamCount == 0)
            throw new ArrayIndexOutOfBoundsException(METHOD_NAME+"(): nKeysParamCount == 0");

        // Pairs by index. For example, keys ["title", "", "body"] with data ["Hi", "x", "Text"]
        // give title=Hi and body=Text; the blank key and its data are skipped. A data array
        // shorter than the key array makes Vector.get throw ArrayIndexOutOfBoundsException.
        for(int i = 0; i < nKeysParamCount; i++) {
            String key = StringUtils.SafeToString(vKeyParams.get(i));

            if(TextUtils.isEmpty(key))
                continue;

            Object data = vDataParams.get(i);
            builder.addData(key, StringUtils.SafeToString(data));
        }

        if(highPriority) {
            builder.setPriority("high");
        } else {
            builder.setPriority("normal");
        }

        Sender sender = new Sender(apiKey);
        Message message = builder.build();

        MulticastResult multicastResult;
        ArrayList<String> deviceIdList = new ArrayList<>();
        deviceIdList.add(deviceId);

        // A positive count lets Sender.send retry failed deliveries up to that many times. Zero or
        // a negative count sends a single attempt through sendNoRetry.
        if (retries > 0) {
            multicastResult = sender.send(message, deviceIdList, retries);
        } else {
            multicastResult = sender.sendNoRetry(message, deviceIdList);
        }

        if(multicastResult == null) {
            throw new IOException(METHOD_NAME+"(): Empty result received");
        }

        // Only one device is targeted, but every per-device result is checked. Any error code
        // turns into an IOException, so a script learns of a rejected token.
        for(com.google.android.gcm.server.Result result : multicastResult.getResults()) {
            final String errorCode = result.getErrorCodeName();

            if(!TextUtils.isEmpty(errorCode)) {
                throw new IOException(METHOD_NAME+"(): Server returned error: "+errorCode);
            }
        }

        return null;
    }

    @ScriptAllowed
    public static Object sendUpstreamMessageVbs(Object... params) {
        final String METHOD_NAME = "SendUpstreamMessage";

        Utils.CheckNullParameters(METHOD_NAME, params);
        Utils.CheckIncorrectParamCount(METHOD_NAME, params, 3);

        String senderId         = StringUtils.SafeToString(params[0], "");
        String messageId        = StringUtils.SafeToString(params[1], "");
        NativeObject njsData    = (NativeObject) params[2];

        if(TextUtils.isEmpty(senderId))
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty sender id parameter");

        if(TextUtils.isEmpty(messageId))
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty message id parameter");

        // The object's entries are read before the builder is made. toString is called on each key
        // and value, so neither may be null.
        final Set<Map.Entry<Object, Object>> keySet = njsData.entrySet();
        RemoteMessage.Builder upstreamBuilder = new RemoteMessage.Builder(senderId+"@gcm.googleapis.com");

        upstreamBuilder.setMessageId(messageId);

        for (Map.Entry<Object, Object> entry : keySet) {
            upstreamBuilder.addData(entry.getKey().toString(), entry.getValue().toString());
        }

        // FirebaseMessaging.send returns at once. Delivery is not awaited, so nothing reports
        // whether the message arrived.
        FirebaseMessaging.getInstance().send(upstreamBuilder.build());
        return null;
    }

    @ScriptAllowed
    public void sendMessageFirebase(Object... params) throws IOException {
        final String METHOD_NAME = "SendMessageFirebase";

        Utils.CheckNullParameters(METHOD_NAME, params);
        Utils.CheckIncorrectParamCount(METHOD_NAME, params, 1);

        Object firstArg = params[0];
        if(firstArg == null)
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty argument");

        if(!(firstArg instanceof NativeObject))
            throw new IllegalArgumentException(METHOD_NAME+"(): Argument must be a javascript object");

        final NativeObject jsParam = (NativeObject) firstArg;

        String apiKey = RhinoUtils.SafeGetString(jsParam, "apiKey", "");
        Object pushToken = RhinoUtils.SafeGetObject(jsParam, "token", null);
        int retries = RhinoUtils.SafeGetInt(jsParam, "retries", 0);
        String priority = RhinoUtils.SafeGetString(jsParam, "priority", "normal");
        NativeObject njsData = RhinoUtils.SafeGetObject(jsParam, "data", null);
        final ArrayList<String> targetDevices;

        if(njsData == null)
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty data parameter");

        if(pushToken == null)
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty token parameter");

        final MessageBuilder builder = new MessageBuilder();

        // Entries with a null key are dropped and null values become "". For example, {a: 1, b:
        // null} gives a="1" and b="".
        for (Map.Entry<Object, Object> entry : njsData.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();

            if (key != null) {
                builder.addData(key.toString(), value != null ? value.toString() : "");
            }
        }

        // The priority string goes to the builder as given, with no check against allowed values.
        builder.setPriority(priority);

        final Message message = builder.build();

        targetDevices = new ArrayList<>();

        // token may be one string or a JavaScript array of tokens, which allows multicast. Null
        // array elements are skipped. A value of any other type leaves the target list empty, and
        // that list is still passed to the sender.
        if(pushToken instanceof CharSequence) {
            targetDevices.add(pushToken.toString());
        } else if(pushToken instanceof NativeArray) {
            NativeArray deviceArray = (NativeArray) pushToken;

            for(Object objDeviceId : deviceArray) {
                if(objDeviceId == null)
                    continue;

                String deviceId = objDeviceId.toString();
                targetDevices.add(deviceId);
            }
        }

        Sender sender = new Sender(apiKey);
        MulticastResult multicastResult;

        if (retries > 0) {
            multicastResult = sender.send(message, targetDevices, retries);
        } else {
            multicastResult = sender.sendNoRetry(message, targetDevices);
        }

        if(multicastResult == null) {
            throw new IOException(METHOD_NAME+"(): Empty result received");
        }

        // Fails on the first device with an error code. Devices after it in the result list are
        // not examined, and earlier successful deliveries stand.
        for(com.google.android.gcm.server.Result result : multicastResult.getResults()) {
            final String errorCode = result.getErrorCodeName();

            if(!TextUtils.isEmpty(errorCode)) {
                throw new IOException(METHOD_NAME+"(): Server returned error: "+errorCode);
            }
        }
    }
    @ScriptAllowed
    public static void sendUpstreamMessage(Object... params) {
        final String METHOD_NAME = "SendUpstreamMessage";

        Utils.CheckNullParameters(METHOD_NAME, params);
        Utils.CheckIncorrectParamCount(METHOD_NAME, params, 1);

        Object firstArg = params[0];
        if(firstArg == null)
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty argument");

        if(!(firstArg instanceof NativeObject))
            throw new IllegalArgumentException(METHOD_NAME+"(): Argument must be a javascript object");

        final NativeObject jsParam = (NativeObject) firstArg;

        String senderId = RhinoUtils.SafeGetString(jsParam, "senderId", "");
        String messageId = RhinoUtils.SafeGetString(jsParam, "messageId", "");
        NativeObject njsData = RhinoUtils.SafeGetObject(jsParam, "data", null);

        // An empty id is rejected before any message is built, so no partial send is attempted.
        if(TextUtils.isEmpty(senderId))
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty sender id parameter");

        if(TextUtils.isEmpty(messageId))
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty message id parameter");

        if(njsData == null)
            throw new IllegalArgumentException(METHOD_NAME+"(): Empty data parameter");

        final Set<Map.Entry<Object, Object>> keySet = njsData.entrySet();
        RemoteMessage.Builder upstreamBuilder = new RemoteMessage.Builder(senderId+"@gcm.googleapis.com");

        upstreamBuilder.setMessageId(messageId);

        for (Map.Entry<Object, Object> entry : keySet) {
            upstreamBuilder.addData(entry.getKey().toString(), entry.getValue().toString());
        }

        FirebaseMessaging.getInstance().send(upstreamBuilder.build());
    }

    @ScriptAllowed
    public static String getFirebaseInstanceId() {
        // Asks Firebase Installations for this app installation's id.
        final Task<String> task = FirebaseInstallations.getInstance().getId();

        try {
            // Tasks.await blocks the calling thread until the task finishes and must not be called
            // on the main thread. A null result is returned as "".
            String result = Tasks.await(task);
            return result == null ? "" : result;
        } catch (ExecutionException | InterruptedException e) {
            // A failed task or an interrupted wait is passed to ExceptionUtils.throwUnchecked, so
            // callers need not declare the checked exceptions.
            throw ExceptionUtils.throwUnchecked(e);
        }
    }
    @ScriptAllowed
    public static String getToken(Object... params) throws TimeoutException {
        Utils.CheckIncorrectParamRange("GetToken", params, 0, 1);

        // A missing or unparseable timeout becomes 0, which means wait with no limit.
        final long timeout = NumberUtils.SafeToLong(Utils.SafeGetValue(params, 0, null), 0L);
        final Task<String> task = FirebaseMessaging.getInstance().getToken();

        try {
            final String result;

            // For example, a timeout of 5000 waits up to five seconds; if the token is not ready
            // by then, Tasks.await throws TimeoutException, which reaches the script caller.
            if(timeout == 0) {
                result = Tasks.await(task);
            } else {
                result = Tasks.await(task, timeout, TimeUnit.MILLISECONDS);
            }

            return result == null ? "" : result;
        } catch (ExecutionException | InterruptedException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }
}
