package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

/**
 * Script object "NativeObjectWrapper": shows a plain Java object to scripts. Its public methods
 * can be called by name (any case), and its getters read as properties: "requestStatus" or
 * "RequestStatus" runs getRequestStatus() or isRequestStatus(). Results that are not strings,
 * numbers or booleans come back wrapped again; enums come back as their name, lists and maps as
 * script arrays and objects. Created empty by CreateObject, a script fills it with NewInstance().
 */
@ScriptAllowed
public class NativeObjectWrapper extends BaseFunction implements IRuntimeObject {

    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(NativeObjectWrapper.class, ScriptAllowed.class);

    private final Context context;
    private final IScriptRuntime scriptRuntime;
    private Object wrappedObject;

    public NativeObjectWrapper(Context context, IScriptRuntime scriptRuntime) {
        this(context, scriptRuntime, null);
    }

    public NativeObjectWrapper(Context context, IScriptRuntime scriptRuntime, Object wrappedObject) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        this.wrappedObject = wrappedObject;

        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new NativeObjectWrapper(context, scriptRuntime);
    }

    public Object getWrappedObject() {
        return wrappedObject;
    }

    /**
     * Creates an object of the named class with the public constructor that fits the arguments,
     * and wraps it. Returns this wrapper.
     */
    @ScriptAllowed
    public NativeObjectWrapper newInstance(Object... args) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Utils.CheckNullParameters("NewInstance", args);
        final String sClassName = StringUtils.SafeToString(args[0], "");

        if (TextUtils.isEmpty(sClassName)) {
            throw new IllegalArgumentException("NewInstance(): Empty class name");
        }

        final Object[] constructorArgs = new Object[args.length - 1];
        System.arraycopy(args, 1, constructorArgs, 0, constructorArgs.length);

        final Class<?> cls = Class.forName(sClassName, true, context.getClassLoader());
        for (Constructor<?> constructor : cls.getConstructors()) {
            Object[] converted = convertArguments(constructor.getParameterTypes(), constructorArgs);
            if (converted != null) {
                wrappedObject = constructor.newInstance(converted);
                return this;
            }
        }

        throw new IllegalArgumentException("NewInstance(): No public constructor of " + sClassName + " takes " + constructorArgs.length + " arguments");
    }

    @ScriptAllowed
    public String getClassName() {
        return wrappedObject == null ? "" : wrappedObject.getClass().getName();
    }

    @ScriptAllowed
    public boolean isEmpty() {
        return wrappedObject == null;
    }

    /**
     * Calls a public method of the wrapped object: first argument the method name, then its
     * arguments.
     */
    @ScriptAllowed
    public Object invokeMethod(Object... args) throws IllegalAccessException, InvocationTargetException {
        Utils.CheckNullParameters("InvokeMethod", args);
        final String sMethodName = StringUtils.SafeToString(args[0], "");
        final Object[] methodArgs = new Object[args.length - 1];
        System.arraycopy(args, 1, methodArgs, 0, methodArgs.length);

        return callMethod(sMethodName, methodArgs);
    }

    private Object callMethod(String sMethodName, Object[] args) throws IllegalAccessException, InvocationTargetException {
        if (wrappedObject == null) {
            throw new NullPointerException(sMethodName + "(): No object is wrapped");
        }

        for (Method method : wrappedObject.getClass().getMethods()) {
            if (!method.getName().equalsIgnoreCase(sMethodName)) {
                continue;
            }

            Object[] converted = convertArguments(method.getParameterTypes(), args);
            if (converted != null) {
                return toScriptValue(method.invoke(wrappedObject, converted));
            }
        }

        throw new UnsupportedOperationException(getName() + ": Function/method/property " + sMethodName + " not implemented");
    }

    /**
     * Converts script values to the parameter types, or null when the count does not fit.
     */
    private static Object[] convertArguments(Class<?>[] parameterTypes, Object[] args) {
        final int nArgs = args == null ? 0 : args.length;
        if (parameterTypes.length != nArgs) {
            return null;
        }

        Object[] converted = new Object[nArgs];
        for (int i = 0; i < nArgs; i++) {
            Object arg = args[i];
            if (arg instanceof NativeObjectWrapper) {
                arg = ((NativeObjectWrapper) arg).getWrappedObject();
            }
            try {
                converted[i] = org.mozilla.javascript.Context.jsToJava(arg, parameterTypes[i]);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return converted;
    }

    private Method findGetter(String sProperty) {
        if (wrappedObject == null || TextUtils.isEmpty(sProperty)) {
            return null;
        }

        for (Method method : wrappedObject.getClass().getMethods()) {
            if (method.getParameterTypes().length != 0 || method.getReturnType() == Void.TYPE) {
                continue;
            }
            String sName = method.getName();
            if (sName.equalsIgnoreCase("get" + sProperty) || sName.equalsIgnoreCase("is" + sProperty)) {
                return method;
            }
        }
        return null;
    }

    private boolean hasMethod(String sName) {
        if (wrappedObject == null) {
            return false;
        }
        for (Method method : wrappedObject.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase(sName)) {
                return true;
            }
        }
        return false;
    }

    private Object toScriptValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Scriptable) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            return TypeConverter.toJavascript((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> lstValues = new ArrayList<>();
            for (Object item : (List<?>) value) {
                lstValues.add(toScriptValue(item));
            }
            return TypeConverter.toJavascript(lstValues);
        }
        if (value instanceof Set) {
            return TypeConverter.toJavascript((Set<?>) value);
        }
        if (value instanceof Collection) {
            return TypeConverter.toJavascript(new ArrayList<Object>((Collection<?>) value));
        }
        return new NativeObjectWrapper(context, scriptRuntime, value);
    }

    /**
     * Script property lookup: this object's own functions first, then the wrapped object's
     * getters and methods.
     */
    @Override
    public Object get(String name, Scriptable start) {
        Object value = super.get(name, start);
        if (value != Scriptable.NOT_FOUND || wrappedObject == null) {
            return value;
        }

        final Method getter = findGetter(name);
        if (getter != null) {
            try {
                return toScriptValue(getter.invoke(wrappedObject));
            } catch (InvocationTargetException e) {
                throw new WrappedException(e.getCause() == null ? e : e.getCause());
            } catch (IllegalAccessException e) {
                throw new WrappedException(e);
            }
        }

        if (hasMethod(name)) {
            final String sMethodName = name;
            return new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    try {
                        return NativeObjectWrapper.this.callMethod(sMethodName, args);
                    } catch (InvocationTargetException e) {
                        throw new WrappedException(e.getCause() == null ? e : e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new WrappedException(e);
                    }
                }
            };
        }

        return Scriptable.NOT_FOUND;
    }

    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] params) throws Exception {
        switch (sName.toLowerCase(Locale.US)) {
            case "newinstance":
                return newInstance(params);
            case "getclassname":
                return getClassName();
            case "isempty":
                return isEmpty();
            case "invokemethod":
                return invokeMethod(params);
            case "tostring":
                return toString();
            default:
                break;
        }

        final Method getter = findGetter(sName);
        if (getter != null && (params == null || params.length == 0)) {
            return toScriptValue(getter.invoke(wrappedObject));
        }

        return callMethod(sName, params == null ? new Object[0] : params);
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        if (TextUtils.isEmpty(sName)) {
            return null;
        }

        switch (sName.toLowerCase(Locale.US)) {
            case "newinstance":
            case "getclassname":
            case "isempty":
            case "invokemethod":
            case "tostring":
                return new XoneVBSTypeInfoHolder(sName, RuntimeTypeInfoType.RTTI_FUNCTION);
            default:
                break;
        }

        if (findGetter(sName) != null) {
            return new XoneVBSTypeInfoHolder(sName, RuntimeTypeInfoType.RTTI_PROPERTY);
        }
        if (hasMethod(sName)) {
            return new XoneVBSTypeInfoHolder(sName, RuntimeTypeInfoType.RTTI_FUNCTION);
        }
        return null;
    }

    @Override
    public String getName() {
        return "NativeObjectWrapper";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return scriptRuntime == null ? null : scriptRuntime.getCurrentScope();
    }

    /**
     * VBS reads the wrapped object's getters through a property manager, which calls Invoke back.
     */
    @Override
    public Object GetPropertyManager(String sName, Object[] params) {
        IRuntimeTypeInfo typeInfo = GetTypeInfo(sName);
        if (typeInfo == null || scriptRuntime == null) {
            return null;
        }

        XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(sName, this, scriptRuntime, typeInfo);
        propertyManager.setParameters(params);
        return propertyManager;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return wrappedObject == null ? "Empty native object wrapper" : String.valueOf(wrappedObject);
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }
}
