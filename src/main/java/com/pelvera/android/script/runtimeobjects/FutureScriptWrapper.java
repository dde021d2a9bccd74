/*
 * Wraps a java.util.concurrent Future so scripts can poll it, cancel it or wait for its value,
 * with each @ScriptAllowed method bound as a JavaScript function when the wrapper is built.
 * getResult returns the raw value. get waits, with an optional timeout, and converts the result
 * into script-friendly form: JSON objects and arrays, including strings that parse as JSON, become
 * JavaScript objects, while numbers, booleans and plain text pass through unchanged. Failures
 * inside the future are rethrown through ExceptionUtils.throwUnchecked, so script callers see the
 * original failure instead of a checked ExecutionException.
 */
package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.JsonUtils;
import xone.utils.NumberUtils;

@ScriptAllowed
public class FutureScriptWrapper<T> extends BaseFunction {
    private final Future<T> future;
    /**
     * Found once for the whole class. Each instance then binds the same methods to itself in
     * addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(FutureScriptWrapper.class, ScriptAllowed.class);

    public FutureScriptWrapper(final Future<T> f) {
        if (f == null)
        {
            // A null future is rejected here, so every method below can use the field without a
            // null check.
            throw new IllegalArgumentException("Future object must not be null");
        }

        future = f;

        addJavascriptFunctions();
    }

    private void addJavascriptFunctions()
    {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method pMethod : lstScriptAllowedMethods)
        {
            ScriptableObject.putProperty(this, pMethod.getName(),  new BaseFunctionJavaMethodWrapper(this, pMethod));
        }
    }

    @ScriptAllowed
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @ScriptAllowed
    public boolean isDone() {
        return future.isDone();
    }

    @ScriptAllowed
    public boolean cancel() {
        // Passing true allows the thread running the task to be interrupted. The result is false
        // if the future has already finished or was already cancelled.
        return future.cancel(true);
    }

    @ScriptAllowed
    public Object getResult() throws InterruptedException {
        try {
            // Blocks with no time limit and returns the value unconverted, unlike get.
            return future.get();
        } catch (ExecutionException pExecutionException) {
            throw ExceptionUtils.throwUnchecked(pExecutionException);
        }
    }

    @ScriptAllowed
    public Object getResultObject() throws InterruptedException, TimeoutException {
        // Calling get with no arguments means it waits indefinitely and applies the same result
        // conversion.
        return get();
    }

    @ScriptAllowed
    public Object get(Object ... parameters) throws InterruptedException, TimeoutException {
        try {
            Utils.CheckIncorrectParamRange("Get", parameters, 0, 1);
            // A missing argument, an argument of 0 or less, or a non-numeric argument (read as 0
            // by SafeToLong) gives a timeout of 0, which means waiting without a limit.
            long timeout = (parameters == null || parameters.length <= 0) ? 0 : NumberUtils.SafeToLong(parameters[0], 0L);
            // A positive value is taken as milliseconds. For example, get(500) waits up to 500 ms
            // and then throws TimeoutException.
            Object returnValue = timeout > 0 ? future.get(timeout, TimeUnit.MILLISECONDS) : future.get();

            if (returnValue == null)
                return null;

            // The checks run in order, so script objects come back unchanged before any JSON
            // handling is attempted.
            if (returnValue instanceof ScriptableObject) {
                return returnValue;
            }

            if (returnValue instanceof JSONObject) {
                return TypeConverter.toJavascript((JSONObject) returnValue);
            }

            if (returnValue instanceof JSONArray) {
                return TypeConverter.toJavascript((JSONArray) returnValue);
            }

            if (returnValue instanceof CharSequence) {
                String filteredReturnValue = returnValue.toString();
                // A string is tried first as a JSON object, then as a JSON array. For example,
                // "{\"a\":1}" becomes a script object, "[1,2]" becomes a script array, and "abc"
                // is returned as it is.
                JSONObject pJsonObject = JsonUtils.SafeNewJsonObject(filteredReturnValue);
                if (pJsonObject != null) {
                    return TypeConverter.toJavascript(pJsonObject);
                }

                JSONArray pJsonArray = JsonUtils.SafeNewJsonArray(filteredReturnValue);
                if (pJsonArray != null) {
                    return TypeConverter.toJavascript(pJsonArray);
                }

                // Text that is not JSON is returned as a plain String
                return filteredReturnValue;
            }

            // Numbers and booleans are returned unchanged. Every other type is left to the general
            // converter below.
            if (returnValue instanceof Number || returnValue instanceof Boolean) {
                return returnValue;
            }

            // Catches only ExecutionException. TimeoutException and InterruptedException are
            // passed on to the caller as the method declares them.
            return TypeConverter.toJavascript(returnValue);
        } catch (ExecutionException pExecutionException) {
            throw ExceptionUtils.throwUnchecked(pExecutionException);
        }
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Shows the concrete class of the wrapped future, for example "Future (FutureTask)".
        return "Future (" + future.getClass().getSimpleName() + ")";
    }
}
