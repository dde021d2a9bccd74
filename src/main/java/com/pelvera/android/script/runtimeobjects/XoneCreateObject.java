/*
 * Builds a Java object by reflection from a class name and constructor arguments, then gives the
 * script runtime access to the object's public fields. The constructor treats the first argument
 * as a class name and the rest as constructor arguments, and picks a constructor from the
 * arguments' runtime classes. After that, Invoke reads or writes a public field by name, and
 * GetTypeInfo and GetPropertyManager describe a field as a property. When no arguments are given,
 * no object is built, and getName, Invoke, GetTypeInfo and GetPropertyManager then return null.
 */
package com.pelvera.android.script.runtimeobjects;

import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

public class XoneCreateObject implements IRuntimeObject {

    /**
     * The instance built by the constructor; it stays null when the constructor received no
     * arguments.
     */
    private Object object;

    @SuppressWarnings("unchecked")
    public XoneCreateObject(IScriptRuntime scriptRuntime, Object... oArgs) {

        this.scriptRuntime = scriptRuntime;

        object = null;

        if ((oArgs == null) || (oArgs.length == 0))
            return;

        String sObjectName = StringUtils.SafeToString(oArgs[0]);

        Class<?> objectClass = null;
        try {
            objectClass = Class.forName(sObjectName);

            // Null means only the class name was passed, so the no-argument path below is taken.
            Class<?>[] constParamsTypes = getClassParametersType(oArgs);
            if (constParamsTypes == null) {
                Constructor<?>[] constructors = objectClass.getConstructors();
                // getConstructors lists only public constructors. If any exist, a public
                // no-argument one is required, and its absence throws NoSuchMethodException;
                // otherwise Class.newInstance is tried.
                if (constructors.length > 0) {
                    Constructor<?> constructor = objectClass
                            .getConstructor();
                    object = constructor.newInstance();
                } else
                    object = objectClass.newInstance();
                return;
            }

            @SuppressWarnings("rawtypes")
            Constructor constructor = findConstructor(objectClass, constParamsTypes);

            // Example: ("java.lang.StringBuilder", "ab") gives the parameter types {String} and
            // the arguments {"ab"}, which match StringBuilder(String).
            Object[] oParams = new Object[oArgs.length - 1];

            System.arraycopy(oArgs, 1, oParams, 0, oArgs.length - 1);

            object = constructor.newInstance(oParams);

        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure, such as an unknown class name or no fitting constructor,
            // reaches the script runtime as an unchecked exception wrapping the cause.
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns the runtime classes of every argument after the class name, or null when there is at
     * most the name.
     */
    private static Class<?>[] getClassParametersType(Object[] oParams) {

        if (oParams == null)
            return null;

        if (oParams.length <= 1)
            return null;

        try {
            Class<?>[] classes = new Class[oParams.length - 1];

            for (int i = 1; i < oParams.length; i++) {
                classes[i - 1] = oParams[i].getClass();
            }

            return classes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // The arguments are boxed, so an exact lookup never finds a constructor with primitive
    // parameters: then a public one is taken whose parameters accept the arguments, a primitive
    // by its wrapper class (int by Integer).
    private static Constructor<?> findConstructor(Class<?> objectClass, Class<?>[] argTypes) throws NoSuchMethodException {
        try {
            return objectClass.getConstructor(argTypes);
        } catch (NoSuchMethodException e) {
            for (Constructor<?> constructor : objectClass.getConstructors()) {
                Class<?>[] paramTypes = constructor.getParameterTypes();
                boolean bAccepts = paramTypes.length == argTypes.length;
                for (int i = 0; bAccepts && i < paramTypes.length; i++) {
                    // A one-element array of a primitive type holds its default value, and
                    // Array.get boxes it, so getClass yields the wrapper. Example: a constructor
                    // taking (int) accepts an Integer argument of 5.
                    Class<?> paramType = paramTypes[i].isPrimitive()
                            ? Array.get(Array.newInstance(paramTypes[i], 1), 0).getClass() : paramTypes[i];
                    bAccepts = paramType.isAssignableFrom(argTypes[i]);
                }
                if (bAccepts)
                    return constructor;
            }
            // When no public constructor fits, the exception from the exact lookup is rethrown.
            throw e;
        }
    }

    /**
     * Handed to each property manager created in GetPropertyManager.
     */
    private final IScriptRuntime scriptRuntime;

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getName() {
        return (object == null) ? null : object.getClass().getName();
    }

    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] oArguments)
            throws Exception {

        if (object == null)
            return null;

        Class<?> objectClass = object.getClass();
        // getField finds only public fields, including inherited ones; a missing name throws
        // NoSuchFieldException out to the caller.
        Field field = objectClass.getField(sName);
        return evaluateField(field, oArguments, nInvokeType);

    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        if (object == null)
            return null;

        try {
            Class<?> objectClass = object.getClass();
            Field field = objectClass.getField(sName);
            return createFieldTypeInfo(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Invoke type 1 writes the field, 2 reads it.
    private Object evaluateField(Field field, Object[] oArguments,
                                 int nInvokeType) {

        // Failures from set or get are printed and swallowed, and null is returned. Any type other
        // than 1 or 2 also returns null.
        switch (nInvokeType) {
            case 1:
                try {
                    // A write with no arguments stores null in the field.
                    if ((oArguments == null) || (oArguments.length == 0))
                        field.set(object, null);
                    else
                        field.set(object, oArguments[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            case 2:
                try {
                    return field.get(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return null;

    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] oArguments)
            throws XoneScriptException {

        if (object == null)
            return null;

        // The type info is null when the name matches no public field, and it is passed on
        // unchanged.
        XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(
                sPropertyName, this, scriptRuntime,
                GetTypeInfo(sPropertyName));

        propertyManager.setParameters(oArguments);
        return propertyManager;
    }

    /**
     * Describes the field only by its name and as a property; its type is not recorded.
     */
    private static IRuntimeTypeInfo createFieldTypeInfo(Field field) {

        try {
            return new XoneVBSTypeInfoHolder(field.getName(),
                    RuntimeTypeInfoType.RTTI_PROPERTY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
