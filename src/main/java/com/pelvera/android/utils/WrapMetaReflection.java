package com.pelvera.android.utils;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up classes, methods and fields through Method objects taken from Class itself. That way
 * the lookup is performed by the platform's own code rather than by this class. Every helper
 * returns null instead of throwing.
 */
public class WrapMetaReflection {

    private static final String TAG = "MetaReflection";

    private static Method methodForName = null;
    private static Method methodGetField = null;
    private static Method methodGetDeclaredField = null;
    private static Method methodGetMethod = null;
    private static Method methodGetDeclaredMethod = null;

    private WrapMetaReflection() {
    }

    private static boolean initMetaReflection() {

        // The five lookups are cached in statics after the first success. There is no locking, so
        // concurrent first calls just repeat the same lookups.
        if (methodForName != null && methodGetDeclaredMethod != null && methodGetMethod != null && methodGetField != null && methodGetDeclaredField != null) {
            return true;
        }

        try {
            methodForName = Class.class.getDeclaredMethod("forName", String.class);
            methodGetField = Class.class.getDeclaredMethod("getField", String.class);
            methodGetDeclaredField = Class.class.getDeclaredMethod("getDeclaredField", String.class);
            methodGetMethod = Class.class.getDeclaredMethod("getMethod", String.class, Class[].class);
            methodGetDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);

            return true;
        }
        catch (NoSuchMethodException e) {
            Utils.DebugLog(TAG, "MetaReflection not available");
            return false;
        }
    }

    public static Class<?> SafeGetClass(String sClass) {
        if (TextUtils.isEmpty(sClass)) {
            return null;
        }

        if (!initMetaReflection()) {
            return null;
        }

        try {
            // Load failures arrive wrapped in InvocationTargetException and become null.
            return (Class<?>) methodForName.invoke(null, sClass);
        }
        catch (IllegalAccessException | InvocationTargetException e) {
        }

        return null;
    }

    public static Method SafeGetMethod(String sContext, String sMethod, Class<?>... sParameterTypes) {
        if (TextUtils.isEmpty(sContext)) {
            return null;
        }

        if (TextUtils.isEmpty(sMethod)) {
            return null;
        }

        Class<?> objContext = SafeGetClass(sContext);
        if (objContext == null) {
            return null;
        }

        return SafeGetMethod(objContext, sMethod, sParameterTypes);
    }

    public static Method SafeGetMethod(Class<?> sContext, String sMethod, Class<?>... sParameterTypes) {
        Method objMethod = null;

        if (sContext == null) {
            return null;
        }

        if (TextUtils.isEmpty(sMethod)) {
            return null;
        }

        if (!initMetaReflection()) {
            return null;
        }

        Class<?>[] sClassTypes = null;

        if (sParameterTypes != null) {
            sClassTypes = new Class<?>[sParameterTypes.length];
            System.arraycopy(sParameterTypes,0, sClassTypes,0, sParameterTypes.length);
        }

        try {
            // Null parameter types look up a method with no arguments.
            objMethod = (Method) methodGetMethod.invoke(sContext, sMethod, sClassTypes);
        }
        catch (InvocationTargetException e) {
            // getMethod finds only public methods, including inherited ones. getDeclaredMethod
            // finds any visibility, but only on this class itself.
            if (e.getCause() instanceof NoSuchMethodException) {
                // Not a public method, fall back to declared methods
                try {
                    objMethod = (Method) methodGetDeclaredMethod.invoke(sContext, sMethod, sClassTypes);
                }
                catch (IllegalAccessException | InvocationTargetException ex) {
                }
            }
        }
        catch (IllegalAccessException e) {
        }

        if (objMethod == null) {
            return null;
        }

        // Made accessible so that private or protected results can be invoked.
        objMethod.setAccessible(true);
        return objMethod;
    }


    public static <T> T SafeStaticInvoke(String sContext, String sMethod, Object... sParams) {
        if (TextUtils.isEmpty(sContext)) {
            return null;
        }

        if (TextUtils.isEmpty(sMethod)) {
            return null;
        }

        // Parameter types come from the runtime classes of the arguments. A primitive parameter
        // (the argument arrives boxed) or a supertype parameter therefore won't match, and a null
        // argument throws NullPointerException.
        Class<?>[] sParameterTypes = sParams != null && sParams.length > 0 ? new Class<?>[sParams.length] : null;
        Method objMethod;

        if (sParameterTypes != null) {
            for (int i = 0; i < sParams.length; ++i) {
                sParameterTypes[i] = sParams[i].getClass();
            }
        }

        objMethod = SafeGetMethod(sContext, sMethod, sParameterTypes);
        return SafeInvoke(null, objMethod, sParams);
    }


    public static <T> T SafeStaticInvoke(Class<?> sContext, String sMethod, Object... sParams) {
        Class<?>[] sParameterTypes = sParams != null && sParams.length > 0 ? new Class<?>[sParams.length] : null;
        Method objMethod;

        if (sParameterTypes != null) {
            for (int i = 0; i < sParams.length; ++i) {
                sParameterTypes[i] = sParams[i].getClass();
            }
        }

        objMethod = SafeGetMethod(sContext, sMethod, sParameterTypes);
        return SafeInvoke(null, objMethod, sParams);
    }


    public static <T> T SafeInvoke(Object sObject, Method objMethod, Object... sParams) {
        if (objMethod == null) {
            return null;
        }

        try {
            if (sParams == null) {
                return (T) objMethod.invoke(sObject);
            }

            // The whole argument array is passed as the single varargs parameter, which fits only
            // methods whose sole parameter is the varargs one.
            if (objMethod.isVarArgs()) { // Method has variable arguments
                return (T) objMethod.invoke(sObject, (Object) sParams);
            }

            return (T) objMethod.invoke(sObject, sParams);
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Exceptions are printed and turned into null, so a null result cannot be told apart from
        // a failure.
        return null;
    }

    public static Field SafeGetField(Class<?> sContext, String sField) {
        Field objField;
        if (sContext == null) {
            return null;
        }

        if (!initMetaReflection()) {
            return null;
        }

        try {
            objField = (Field) methodGetField.invoke(sContext, sField);
            if (objField == null) {
                return null;
            }

            objField.setAccessible(true);
            return objField;
        } catch (InvocationTargetException e) {
            // Same public-then-declared order as SafeGetMethod.
            if (e.getCause() instanceof NoSuchFieldException) {
                try {
                    objField = (Field) methodGetDeclaredField.invoke(sContext, sField);
                    if (objField == null) {
                        return null;
                    }

                    objField.setAccessible(true);
                    return objField;
                } catch (IllegalAccessException | InvocationTargetException ex) {
                }

            }
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Exempts hidden APIs for this process through VMRuntime. Returns true once the exemption call
     * has been attempted, even if SafeInvoke swallowed a failure from it.
     */
    public static boolean disableHiddenApiRestrictions() {
        try {
            if (!initMetaReflection()) {
                return false;
            }

            Class<?> runtimeClass = SafeGetClass("dalvik.system.VMRuntime");
            if (runtimeClass == null) {
                return false;
            }

            Method getRuntime = SafeGetMethod(runtimeClass, "getRuntime");
            if (getRuntime == null) {
                return false;
            }

            //Prevent strict checks, because we call a blacklisted (restricted) API (internal method).
            Method setHiddenApiExemptions = SafeGetMethod(runtimeClass, "setHiddenApiExemptions", String[].class);
            if (setHiddenApiExemptions == null) {
                return false;
            }

            Object vmRuntime = SafeInvoke(null, getRuntime);
            if (vmRuntime == null) {
                return false;
            }

            // Exemptions match prefixes of type signatures, and every class signature starts with
            // "L", so this covers all classes. The cast to Object passes the array as one argument
            // instead of spreading it as varargs.
            SafeInvoke(vmRuntime, setHiddenApiExemptions, (Object) new String[]{"L"});

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
