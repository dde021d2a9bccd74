/*
 * Lets scripts run a JavaScript callback on a background thread. A script builds a worker by
 * calling the object with a function or with an options object holding callback and executor. It
 * can then set a callback, an executor name with a pool size, and a data object before calling
 * start. start submits a WebWorkerCallable to the named executor and returns the resulting Future
 * wrapped for script use. Executors are kept in a static map by name, so every worker that uses
 * the same name shares the same thread pool.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.callables.WebWorkerCallable;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class WebWorker extends BaseFunction implements IRuntimeObject {
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(WebWorker.class, ScriptAllowed.class);
    private static final String TAG = "WebWorker";
    private static final String DEFAULT_EXECUTOR_NAME = "default";
    /**
     * Static and process-wide: an executor created under a name stays registered, and later
     * workers reuse it instead of creating a new one.
     */
    private static final ConcurrentHashMap<String, ExecutorService> mapExecutors = new ConcurrentHashMap<>();

    private Function jsCallback;
    private IXoneObject selfObject;
    /**
     * start() can run without a setExecutor call because the name defaults to "default"; that
     * executor is created as single-threaded on first use.
     */
    private String sExecutor = DEFAULT_EXECUTOR_NAME;

    public WebWorker() {
        addJavascriptFunctions();
    }

    @Override
    public Object Invoke(String name, int dispId, Object[] args) throws Exception {
        throw new UnsupportedOperationException("This object is not available on VBScript");
    }

    /**
     * With no arguments the returned worker has no callback, so start() throws until setCallback
     * is called. A null first argument or one of any other type is rejected.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        WebWorker worker = new WebWorker();
        Function jsFunction;
        String sExecutor;

        if (args != null && args.length > 0) {
            if (args[0] == null)
                throw new IllegalArgumentException(TAG + "(): Empty argument");

            if (args[0] instanceof Function) {
                jsFunction = (Function) args[0];
                sExecutor = DEFAULT_EXECUTOR_NAME;
            } else if (args[0] instanceof NativeObject){
                NativeObject nobj = (NativeObject) args[0];
                // If the options object has no callback, null reaches setCallback, which rejects
                // it. An absent executor falls back to "default".
                jsFunction = RhinoUtils.SafeGetFunction(nobj, "callback", null);
                sExecutor = RhinoUtils.SafeGetString(nobj, "executor", DEFAULT_EXECUTOR_NAME);
            } else
                throw new IllegalArgumentException(TAG + "(): Invalid argument of type " + args[0].getClass().getSimpleName());

            worker.setCallback(jsFunction);
            worker.setExecutor(sExecutor);
        }

        return worker;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(TAG).append(" ");

        if (jsCallback == null)
            sb.append("(callback not set)");
        else
            sb.append("(callback)");

        return sb.toString();
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method m : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this,
                    m.getName(),
                    new BaseFunctionJavaMethodWrapper(this, m));
        }
    }

    /**
     * The pool size used by setExecutor's consistency check. A fixed pool reports its core size;
     * newSingleThreadExecutor returns a wrapper rather than a ThreadPoolExecutor, so that case
     * reports 1.
     */
    private static int getPoolSize(ExecutorService executorService) {
        if (executorService instanceof ThreadPoolExecutor)
            return ((ThreadPoolExecutor) executorService).getCorePoolSize();

        return 1;
    }

    private IXoneObject getSelfObject() {
        // Reads the global script variable "self" and keeps it only when it is a data object;
        // anything else gives null.
        Object self = XOneJavascript.getGlobalScope().get("self");

        if (self instanceof IXoneObject)
            return (IXoneObject) self;

        return null;
    }

    @ScriptAllowed
    public WebWorker setCallback(Object... args) {
        Utils.CheckNullParameters("SetCallback", args);
        Utils.CheckIncorrectParamCount("SetCallback", args, 1);

        jsCallback = (Function) args[0];
        if (jsCallback == null)
            throw new IllegalArgumentException( "SetCallback" +
                    "(): Empty callback argument");

        return this;
    }

    @ScriptAllowed
    public WebWorker setExecutor(Object... args) {
        Utils.CheckNullParameters("SetExecutor", args);
        Utils.CheckIncorrectParamRange("SetExecutor", args, 1, 2);

        // The field is assigned before the empty check. A rejected empty name therefore stays
        // stored, and that is the case start()'s own empty check catches.
        sExecutor = StringUtils.SafeToString(args[0], null);
        if (TextUtils.isEmpty(sExecutor))
            throw new IllegalArgumentException( "SetExecutor" +
                    "(): Empty executor argument");

        int poolSize;

        if (args.length > 1)
            poolSize = NumberUtils.SafeToInt(args[1], 1);
        else
            poolSize = 1;

        // Name and size must agree with the first registration. For example, after
        // setExecutor("io", 4), a later setExecutor("io") asks for a size of 1 while getPoolSize
        // reports 4, so it throws.
        ExecutorService executorService = mapExecutors.get(sExecutor);
        if (executorService == null) {
            // Any other size goes to newFixedThreadPool, which rejects sizes below 1.
            if (poolSize == 1)
                executorService = Executors.newSingleThreadExecutor();
            else
                executorService = Executors.newFixedThreadPool(poolSize);
            mapExecutors.put(sExecutor, executorService);
        } else if (getPoolSize(executorService) != poolSize)
            throw new IllegalStateException( "SetExecutor" +
                    "(): Cannot change thread pool size after instantiation");

        return this;
    }

    @ScriptAllowed
    public WebWorker setSelfObject(Object... args){
        Utils.CheckNullParameters("SetSelfObject", args);
        Utils.CheckIncorrectParamCount("SetSelfObject", args, 1);

        Object arg = args[0];

        if (!(arg instanceof IXoneObject))
            throw new IllegalArgumentException( "SetSelfObject" +
                    "(): Argument must be a DataObject instance");

        selfObject = ((IXoneObject) arg);

        return this;
    }

    @ScriptAllowed
    public FutureScriptWrapper<?> start() {
        if (jsCallback == null)
            throw new IllegalStateException("Start" + "(): You must call setCallback() first");

        if (TextUtils.isEmpty(sExecutor))
            throw new IllegalStateException("Start" + "(): You must call setExecutor() first");

        ExecutorService executorService = mapExecutors.get(sExecutor);
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
            mapExecutors.put(sExecutor, executorService);
        }

        // Without an explicit setSelfObject, the global "self" is read at start time and cached in
        // the field, so later starts on this worker reuse it.
        if (selfObject == null)
            selfObject = getSelfObject();

        // The task runs asynchronously, and the wrapped Future is what a script can use to get the
        // callback's outcome.
        Future<?> futureObject = executorService.submit(new WebWorkerCallable(jsCallback, selfObject));

        return new FutureScriptWrapper<>(futureObject);
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
