/*
 * Wraps Java reflection for an Android app: it finds classes, methods, constructors and fields by
 * name or type, calls or reads them, and logs or counts the members of classes. Most lookups
 * return null or an empty list instead of throwing. The method, constructor and field lookups make
 * what they find accessible, so callers can reach private members. The invoke helpers build
 * parameter types from the runtime classes of the arguments, pass them to SafeGetMethod, and hand
 * the resulting Method to SafeInvoke. The APK counters unpack the APK into a cache subdirectory,
 * read class names from its dex files, and load each class through the app's class loader.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Common reflection operations
 */
@SuppressWarnings({"unused", "unchecked"})
public class WrapReflection {
    // Log tag for every Log.v call in this class.
    private static final String TAG = "WrapReflection";

    // Class.forName loads and initializes the class. Any Exception yields null, including the
    // NullPointerException raised for a null name. Errors such as a failing static initializer are
    // not caught and still propagate.
    public static Class<?> checkIfClassExist(final String sClassName) {
        try {
            return Class.forName(sClassName);
        } catch (final Exception ex) {
            return null;
        }
    }

    // Searches only the direct superclass of o's runtime class, not the class itself or any higher
    // ancestor. When o is a plain Object, getSuperclass returns null and so does this method. A
    // null result means either that no field was found or that the field holds null.
    public static <T> T getSuperPrivateField(
            final Object o, final String sFieldName) {
        final Class<?> superClass = o.getClass().getSuperclass();
        if (superClass == null) {
            return null;
        }
        for (final Field f : superClass.getDeclaredFields()) {
            if (sFieldName.equals(f.getName())) {
                try {
                    f.setAccessible(true);
                    return (T) f.get(o);
                } catch (final IllegalAccessException ex) { }
            }
        }
        return null;
    }

    // Picks among methods declared on the runtime class by name. With params null, the first name
    // match is called with no arguments. Otherwise overloads whose parameter count differs are
    // skipped. For example, with two params and overloads f(int) and f(int, String), only the
    // second is called. Returns null when no method qualifies.
    public static <T> T invokePrivateMethod(
            final Object o, final String sMethodName, final Object[] params) {
        // getDeclaredMethods covers every visibility but no inherited methods, so a method defined
        // only in a superclass is never found here.
        final Method[] methods = o.getClass().getDeclaredMethods();
        Method selectedMethod;
        if (methods != null && methods.length > 0) {
            for (final Method method : methods) {
                selectedMethod = method;
                if ((sMethodName).equals(
                        selectedMethod.getName())) {
                    try {
                        selectedMethod.setAccessible(true);
                        // A name match that takes parameters but is called with params null makes
                        // invoke throw IllegalArgumentException. The catch below turns that into
                        // an unchecked throw.
                        if (params == null)
                            return (T) selectedMethod.invoke(o);
                        else if (selectedMethod.
                                getParameterTypes().length == params.length)
                            return (T) selectedMethod.invoke(o, params);
                    } catch (final Exception ex) {
                        // For an InvocationTargetException, the cause is whatever the target
                        // method threw, so callers see that exception itself. Exceptions without a
                        // cause, such as IllegalArgumentException, are rethrown as they are.
                        final Throwable t = ex.getCause();
                        if (t != null)
                            throw ExceptionUtils.throwUnchecked(t);
                        else
                            throw ExceptionUtils.throwUnchecked(ex);
                    }
                }
            }
        }
        return null;
    }

    // Finds only public methods, inherited ones included, through getMethod with the exact runtime
    // classes of the arguments. A boxed argument therefore never matches a primitive parameter:
    // passing 5 looks for a parameter of type Integer, so a method taking int throws
    // NoSuchMethodException. A null params array or a null element throws NullPointerException.
    // Reflection's checked exceptions are passed on to the caller.
    public static <T> T invoke(
            final Object o, final String sMethodName,
            final Object[] params)
            throws NoSuchMethodException,
            InvocationTargetException,
            IllegalAccessException {
        // One type slot per argument, so the looked-up signature has exactly params.length
        // parameters.
        final Class<?>[] paramsType = new Class<?>[params.length];
        for (int index = 0; index < params.length; index++) {
            paramsType[index] = params[index].getClass();
        }
        return (T) o.getClass().getMethod(
                sMethodName, paramsType).invoke(o, params);
    }

    // Calls a static method of cls. Without arguments, paramTypes stays null, which getMethod
    // treats as an empty parameter list. If the lookup fails, SafeGetMethod returns null and
    // SafeInvoke turns that into a null result. A null argument element throws
    // NullPointerException while its class is read.
    public static <T> T SafeStaticInvoke(
        @NonNull final Class<?> cls,
        @NonNull final String method_name,
        final Object... args) {
        Class<?>[] paramTypes;

        if (args != null && args.length > 0)
        {
            // Uses exact runtime classes, so a method declared with a supertype or primitive
            // parameter is not matched.
            paramTypes = new Class[args.length];

            for (int i = 0; i < args.length; i++) {
                paramTypes[i] = args[i].getClass();
            }
        } else {
            paramTypes = null;
        }

        return SafeInvoke(
            null,
            SafeGetMethod(cls, method_name, paramTypes),
            args);
    }

    // Same as the Class overload, but the class is first loaded by name in SafeGetMethod. An
    // unknown class name yields a null method and so a null result.
    public static <T> T SafeStaticInvoke(
        @NonNull final String class_name,
        @NonNull final String method_name,
            final Object... args) {
        Class<?>[] paramTypes;

        // Builds the parameter types from the argument classes, as in the Class overload above.
        if (args != null && args.length > 0)
        {
            paramTypes = new Class[args.length];

            for (int i = 0; i < args.length; i++) {
                paramTypes[i] = args[i].getClass();
            }
        } else {
            paramTypes = null;
        }

        return SafeInvoke(
                null,
                SafeGetMethod(class_name, method_name, paramTypes),
                args);
    }

    // Passing obj null only works for static methods. A null method gives a null result instead of
    // an exception.
    public static <T> T SafeStaticInvoke(
        @NonNull final Method method,
        final Object... args) {
        return SafeInvoke(
            null,
            method,
            args);
    }

    // Resolves the method on obj's runtime class. A null obj returns null without any lookup.
    public static <T> T SafeInvoke(
        final Object obj,
        @NonNull final String method_name,
            final Object... args) {

        if (obj == null)
            return null;

        final Class<?> cls = obj.getClass();

        // Argument classes become the signature, so overloads are matched by the exact runtime
        // types only.
        if (args != null && args.length > 0)
        {
            final Class<?>[] paramTypes = new Class[args.length];

            for (int i = 0; i < args.length; i++) {
                paramTypes[i] = args[i].getClass();
            }

            return SafeInvoke(
                obj,
                SafeGetMethod(cls, method_name, paramTypes),
                args);
        } else {
            // The two-argument SafeGetMethod looks for a method with no parameters. SafeInvoke
            // then receives an empty, non-null args array.
            return SafeInvoke(
                obj,
                SafeGetMethod(cls, method_name));
        }

    }

    // Unlike SafeInvoke, every failure is thrown, never swallowed. A RuntimeException from the
    // target is rethrown unchanged. Any other Exception from the target goes through
    // ExceptionUtils.throwUnchecked. An Error from the target leaves the InvocationTargetException
    // itself to be rethrown unchecked. An IllegalArgumentException from invoke is not caught and
    // propagates.
    public static <T> T UnsafeInvoke(
        final Object obj,
        @NonNull final Method method,
        final Object... args) {
        Object res = null;

        try {
            // For a varargs method, the whole args array is passed as one argument. This fits a
            // method whose only parameter is the varargs array.
            if (method.isVarArgs()) {
                res = method.invoke(obj, new Object[] { args });
            } else if (args == null) {
                res = method.invoke(obj);
            } else {
                res = method.invoke(obj, args);
            }
        } catch (final IllegalAccessException ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        } catch (final InvocationTargetException ex) {
            Throwable t = ex.getCause();

            if (t instanceof RuntimeException)
                throw (RuntimeException)t;

            if (t instanceof Exception)
                throw ExceptionUtils.throwUnchecked(t);

            throw ExceptionUtils.throwUnchecked(ex);
        }

        return (T)res;
    }

    // Returns null for a null method, for a void method, for a null result, and after printing an
    // IllegalAccessException or InvocationTargetException. Callers cannot tell these cases apart.
    // IllegalArgumentException, and NullPointerException for an instance method called with obj
    // null, are not caught.
    public static <T> T SafeInvoke(
        final Object obj,
        final Method method,
        final Object... args) {
        Object res = null;

        // A failed SafeGetMethod lookup arrives here as null, so the chained lookup-and-call
        // helpers return null instead of throwing.
        if (method == null)
            return null;

        try {
            // Calling through the varargs signature with no arguments passes an empty array, not
            // null. This branch is reached only when a caller passes null explicitly.
            if (args == null) {
                res = method.invoke(obj);
            } else if (method.isVarArgs() && !(args.length == method.getParameterTypes().length
                    && method.getParameterTypes()[args.length - 1].isInstance(args[args.length - 1]))) {
                res = method.invoke(obj, new Object[] {args});
            } else {
                res = method.invoke(obj, args);
            }
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        }

        return (T)res;
    }

    /** Returns the requested field from the specified object instance.
     *
     */
    public static <T> T SafeInvokeGetField(
        final Object obj,
        final CharSequence field_name) {
        // Null obj and null or empty names return null. SafeGetField checks public fields,
        // including inherited ones, then fields declared on the runtime class itself, and makes
        // the field accessible.
        if (obj == null)
            return null;

        if (TextUtils.isEmpty(field_name))
            return null;

        final Field field = SafeGetField(obj.getClass(), field_name.toString());
        if (field == null)
            return null;

        return SafeInvokeGetField(obj, field);
    }

    // Does not call setAccessible itself, so it relies on Fields from SafeGetField or
    // SafeGetFields. A non-accessible private field prints IllegalAccessException and yields null.
    // Primitive values come back boxed. For a static field, obj is ignored.
    public static <T> T SafeInvokeGetField(
            final Object obj,
            final Field field) {
        if (field == null)
            return null;

        Object res = null;

        try {
            res = field.get(obj);
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }

        return (T)res;
    }

    // Passes obj null, which Field.get ignores for static fields. An instance field would throw
    // NullPointerException instead.
    public static <T> T SafeStaticInvokeGetField(
        final Field field) {
        return SafeInvokeGetField(null, field);
    }

    // Writes a static field through a null receiver. A value of the wrong type raises
    // IllegalArgumentException, which is not caught.
    public static void SafeStaticInvokeSetField(
        final Field field,
        final Object value) {
        SafeInvokeSetField(null, field, value);
    }

    // A null field is silently ignored. An IllegalAccessException, thrown for example for a static
    // final field, is printed and the write is skipped.
    public static void SafeInvokeSetField(
        final Object obj,
        final Field field,
        final Object value) {
        if (field == null)
            return;

        try {
            field.set(obj, value);
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // Null and empty names are rejected before Class.forName, which loads and initializes the
    // class. A missing class is logged, not thrown.
    public static void listClassMethods(final String sClassId) {
        if (TextUtils.isEmpty(sClassId)) {
            Log.v(TAG, "listClassMethods(String sClassId): Error, empty sClassId argument");
            return;
        }

        try {
            final Class<?> cls = Class.forName(sClassId);
            listClassMethods(cls);
        } catch (final ClassNotFoundException ex) {
            Log.v(TAG, "Class " + sClassId +
                    " not found");
        }
    }

    // Lists the methods of the value's runtime class, not of its declared type.
    public static void listClassMethods(final Object value) {
        if (value == null) {
            Log.v(TAG, "listClassMethods(Object value): Error, value == null");
            return;
        }

        listClassMethods(value.getClass());
    }

    // Logs one entry per method declared on cls, of any visibility and without inherited ones.
    // Each entry holds annotation lines, modifier keywords, return type, name and parameters.
    // Example: public static void main(String... args) is traced as modifiers "public static ",
    // return type void giving "void", and parameter String[] becoming "String..." because it is
    // the varargs slot. The result is "public static void main(String...)".
    public static void listClassMethods(final Class<?> cls) {
        if (cls == null) {
            Log.v(TAG, "listClassMethods(Class<?> cls): Error, cls == null");
            return;
        }

        Log.v(TAG, "Listing of class " + cls.getCanonicalName() + " methods");

        final Method[] methods = cls.getDeclaredMethods();

        if (methods.length == 0) {
            Log.v(TAG, "No methods found on this class.");
            return;
        }

        Class<?> method_cls;
        String sName;

        for (final Method method : methods) {
            final StringBuilder sb = new StringBuilder();

            // getAnnotations only returns annotations kept at runtime, so others never appear in
            // the listing.
            Annotation[] annotations = method.getAnnotations();
            for (final Annotation annotation : annotations) {
                sName = annotation.annotationType().getName();
                sb.append('@').append(sName).append('\n');
            }

            final Class<?> ret = method.getReturnType();
            int modifiers = method.getModifiers();

            if (Modifier.isPublic(modifiers)) {
                sb.append("public ");
            }

            if (Modifier.isPrivate(modifiers)) {
                sb.append("private ");
            }

            if (Modifier.isProtected(modifiers)) {
                sb.append("protected ");
            }

            if (Modifier.isAbstract(modifiers)) {
                sb.append("abstract ");
            }

            if (Modifier.isFinal(modifiers)) {
                sb.append("final ");
            }

            if (Modifier.isNative(modifiers)) {
                sb.append("native ");
            }

            if (Modifier.isStatic(modifiers)) {
                sb.append("static ");
            }

            if (Modifier.isStrict(modifiers)) {
                sb.append("strictfp ");
            }

            if (Modifier.isSynchronized(modifiers)) {
                sb.append("synchronized ");
            }

            if (Modifier.isInterface(modifiers)) {
                sb.append("interface ");
            }

            // The synthetic and bridge markers come from the Method itself, not from the modifier
            // bits tested above.
            if (method.isSynthetic()) {
                sb.append("synthetic ");
            }

            if (method.isBridge()) {
                sb.append("bridge ");
            }

            sb.append(getNameFromClass(ret));
            sb.append(" ");
            sb.append(method.getName());
            sb.append('(');

            Class<?>[] params = method.getParameterTypes();
            int max = params.length;

            for (int i = 0; i < max; i++) {
                method_cls = params[i];
                sName = getNameFromClass(method_cls);
                // Adds ", " after every parameter except the last. The last parameter of a varargs
                // method is written as its element type followed by "...".
                if (i == max - 1) {
                    if (method.isVarArgs() && method_cls.isArray()) {
                        // lastIndexOf removes only the outermost "[]", so a String[][] varargs
                        // parameter prints as "String[]...".
                        int index = sName.lastIndexOf("[]");
                        if (index != -1) {
                            sName = sName.substring(0, index);
                        }
                        sb.append(sName);
                        sb.append("...");
                    } else {
                        sb.append(sName);
                    }
                } else {
                    sb.append(sName);
                    sb.append(", ");
                }
            }

            sb.append(')');

            Log.v(TAG, sb.toString());
        }
        Log.v(TAG, "End of methods listing");
    }


    // Turns a type into display text. Primitives use their simple name ("int"). Arrays use the
    // component's simple name plus "[]", so String[][] becomes "String[][]". Other types use the
    // full binary name without a leading "java.lang.", so java.lang.String becomes "String" while
    // java.util.List stays whole. A null type gives "".
    private static String getNameFromClass(final Class<?> ret) {
        String sName;

        if (ret == null)
            return "";

        if (ret.isPrimitive()) {
            sName = ret.getSimpleName();
        } else if (ret.isArray()) {
            final Class<?> type = ret.getComponentType();
            if (type == null) {
                sName = "[Error while getting class name for array parameter]";
            } else {
                sName = type.getSimpleName();
                if (type.isPrimitive()) {
                    sName += "[]";
                } else {
                    if (sName.startsWith("java.lang.")) {
                        sName = sName.substring(10);
                    }
                    sName += "[]";
                }
            }
        } else {
            // The ";" and "[L" trims turn a name in array descriptor form into "Type[]".
            String param_name = ret.getName().trim();
            if (param_name.endsWith(";")) {
                param_name = param_name.substring(
                        0, param_name.length() - 1);
            }
            if (param_name.startsWith("[L")) {
                param_name = param_name.substring(2) + "[]";
            }
            sName = param_name;
            if (sName.startsWith("java.lang.")) {
                sName = sName.substring(10);
            }
        }
        return sName;
    }

    // Only null is rejected here. An empty name reaches Class.forName, throws
    // ClassNotFoundException, and is logged as not found.
    public static void listClassFields(final String sClassName) {
        if (sClassName == null) {
            Log.v(TAG, "listClassFields(): Error, empty sClassId argument");
            return;
        }

        try {
            final Class<?> cls = Class.forName(sClassName);
            listClassFields(cls);
        } catch (final ClassNotFoundException ex) {
            Log.v(TAG, "Class " + sClassName +
                    " not found");
        }
    }

    public static void listClassFields(final Object value) {
        if (value == null) {
            Log.v(TAG, "listClassFields(): Error, value == null");
            return;
        }

        listClassFields(value.getClass());
    }

    // Logs "type name" for each field declared on cls, with a leading "java.lang." removed from
    // the type name. Array types keep getName's descriptor form, such as "[I". Static fields also
    // show " = value;". Example: static final String NAME = "x" logs as String NAME = "x";. Any
    // exception in the loop is caught by the outer catch, which prints it and ends the listing
    // early.
    public static void listClassFields(final Class<?> cls) {
        try {
            if (cls == null) {
                Log.v(TAG, "listClassFields(): Error, cls == null");
                return;
            }

            Log.v(TAG, "Listing of class " + cls.getCanonicalName() + " fields");

            final Field[] fields = cls.getDeclaredFields();

            if (fields.length == 0) {
                Log.v(TAG, "No fields found on this class.");
                return;
            }

            Object value;
            String field_class_name;

            for (final Field field : fields) {
                final StringBuilder sb = new StringBuilder();

                field_class_name =
                        field.getType().getName();

                if (field_class_name.startsWith("java.lang.")) {
                    sb.append(field_class_name.substring(10));
                } else {
                    sb.append(field_class_name);
                }

                sb.append(' ');
                sb.append(field.getName());

                // Only static fields show a value, because there is no instance to read instance
                // fields from.
                if (Modifier.isStatic(field.getModifiers())) {
                    value = null;
                    try {
                        field.setAccessible(true);
                        value = field.get(null);
                        // The replacement is a String, so the quoting branch below prints a null
                        // field as "null" with quotes. It looks the same as a field holding the
                        // text null.
                        if (value == null)
                            value = "null";
                    } catch (final IllegalAccessException ex) {
                        sb.append(" = [IllegalAccessException];");
                        Log.v(TAG, sb.toString());
                        continue;
                    }

                    sb.append(" = ");

                    if (value instanceof CharSequence) {
                        sb.append("\"");
                        sb.append(value.toString());
                        sb.append("\"");
                    } else {
                        sb.append(value.toString());
                    }

                    sb.append(';');
                }

                Log.v(TAG, sb.toString());
            }
            Log.v(TAG, "End of fields listing");
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    // Lists the interfaces of the value's runtime class and of every superclass.
    public static void listClassInterfaces(final Object value) {
        if (value == null) {
            Log.v(TAG, "listClassInterfaces(): Error, value == null");
            return;
        }

        listClassInterfaces(value.getClass());
    }

    // Collects the whole hierarchy into one StringBuilder, so the result is a single multi-line
    // log entry.
    public static void listClassInterfaces(final Class<?> cls) {
        if (cls == null) {
            Log.v(TAG, "listClassInterfaces(): Error, cls == null");
            return;
        }

        final StringBuilder sb = new StringBuilder();

        sb.append("Listing interfaces for class: ");
        sb.append(cls.getName());

        listClassInterfaces(cls, sb);

        Log.v(TAG, sb.toString());
    }

    // Appends the interfaces cls names directly, then recurses into the superclass until
    // getSuperclass returns null, at Object or for an interface. Interfaces inherited by other
    // interfaces are not expanded.
    private static void listClassInterfaces(
        final Class<?> cls,
        final StringBuilder sb) {
        if (cls == null)
            return;

        final Class<?>[] interfaces = cls.getInterfaces();

        String name;

        for (final Class<?> interface_cls : interfaces) {
            if (interface_cls == null)
                continue;

            name = interface_cls.getName();

            sb.append("\nInterface ");
            sb.append(name);
        }

        final Class<?> superclass = cls.getSuperclass();

        if (superclass != null) {
            sb.append("\nListing inherited interfaces from superclass: ");
            sb.append(superclass.getName());

            listClassInterfaces(superclass, sb);
        }
    }


    /** Performs a reflection based lookup of a static method held in an external installed package.
     *	 Upon finding the function, returns that function as a Method object
     *	@argument Context context - App context
     *	@argument String sIntentFilter - Package name of the installed app holding the classes
     *	@argument String sClassId  - The fully qualified class name holding the function we are looking for
     *	@argument String sMethodId - The function name
     * @return The method found, or null on failure
     */
    public static Method getReflectedExternalStaticMethod(
        final Context context,
        final String sIntentFilter,
        final String sClassId,
        final String sMethodId,
        final Class<?>... parameterTypes) {
        Class<?> classToInvestigate;
        try {
            // The application context's class loader becomes the parent below, so classes found
            // there resolve before the external APK's copies.
            final Context ctx = context.getApplicationContext();
            final PackageManager pm = ctx.getPackageManager();
            // Throws NameNotFoundException when the package is not installed. The catch below
            // turns that into a null result.
            final PackageInfo packageInfo = pm.getPackageInfo(
                sIntentFilter,
                0);

            final String source = packageInfo.applicationInfo.sourceDir;
            // Native library search path for the loader, built from the package's data directory.
            final String libs = packageInfo.applicationInfo.dataDir + "/lib";
            final ClassLoader classLoader = ctx.getClassLoader();

            // A new loader is built on every call. Classes loaded through it are distinct from any
            // loaded by an earlier call.
            final PathClassLoader loader = new PathClassLoader(
                source, libs, classLoader);

            classToInvestigate = loader.loadClass(sClassId);

            // Finds methods declared on that class only, with exact parameter types. The Method is
            // not made accessible, and it is not checked to be static.
            return classToInvestigate.getDeclaredMethod(
                sMethodId,
                parameterTypes);
        } catch (final Exception ex) {
            Log.v(TAG, "Fallo al buscar el m\u00e9todo " + sMethodId);
            ex.printStackTrace();
            return null;
        }
    }

    /** Logs the declared methods of a class held in an external installed package.
     * Returns true on success, false on failure.
     * */
    public static boolean listMethodsInExternalClass(
        final Context context,
        final String sIntentFilter,
        final String sClassId) {
        Class<?> classToInvestigate;
        try {
            // Loads the external class the same way as getReflectedExternalStaticMethod.
            final Context ctx = context.getApplicationContext();
            final PackageManager pm = ctx.getPackageManager();
            final PackageInfo packageInfo = pm.getPackageInfo(
                sIntentFilter,
                0);

            final String source = packageInfo.applicationInfo.sourceDir;
            final String libs = packageInfo.applicationInfo.dataDir + "/lib";
            final ClassLoader classLoader = ctx.getClassLoader();
            final PathClassLoader loader =
                new PathClassLoader(source, libs, classLoader);

            classToInvestigate = loader.loadClass(sClassId);
            final Method[] methods = classToInvestigate.getDeclaredMethods();

            String method, params;
            Class<?>[] classParameters;

            for (final Method theMethod : methods)
            {
                classParameters = theMethod.getParameterTypes();
                method = "M\u00e9todo: " + theMethod.getName();
                params = "(";

                // Each parameter is written as its canonical name followed by its simple name.
                for (final Class<?> classParam : classParameters) {
                    params += classParam.getCanonicalName() + " " +
                        classParam.getSimpleName();
                    // A ", " follows each parameter whose type differs from the type of the last
                    // parameter.
                    if (!classParam.equals(classParameters[classParameters.length - 1]))
                        params += ", ";
                }
                params += ")";

                method += params;
                Log.v(TAG, method);
            }

            // Reached only after every declared method has been logged. Any exception from loading
            // or listing returns false instead.
            return true;

        } catch (final Exception ex) {
            Log.v(TAG, "Fallo al inspeccionar la clase " + sClassId);
            ex.printStackTrace();
            return false;
        }
    }

    /** Returns the total APK's method count
     */
    public static long getMethodCount(final Context context) {
        // Every call unzips the whole APK into the cache subdirectory again and deletes it
        // afterwards. The cost grows with APK size.
        long lNumberOfMethods = 0;

        final Context ctx = context.getApplicationContext();
        final File fileApk = new File(
            ctx.getApplicationInfo().sourceDir);

        final ArrayList<String> sClasses = listClassesInApkFile(
            new File(ctx.getCacheDir(), "ListClassesTempDirectory"),
            fileApk);

        Method[] dm;

        for (final String clsName : sClasses) {
            try {
                // loadClass does not initialize the class. Any Throwable for one class, including
                // NoClassDefFoundError, is printed and skipped. The total covers only loadable
                // classes. getDeclaredMethods excludes constructors and inherited methods.
                dm = ctx.getClassLoader().loadClass(clsName).getDeclaredMethods();
                lNumberOfMethods += dm.length;
            } catch (final Throwable ex) {
                ex.printStackTrace();
            }
        }

        return lNumberOfMethods;
    }

    /** Returns the total APK's field count
     */
    public static long getFieldCount(final Context context) {
        // Sums declared fields of every loadable class in int and widens the total to long on
        // return.
        int lTotalNumberOfFields;
        lTotalNumberOfFields = 0;

        final Context ctx = context.getApplicationContext();
        final File fileApk = new File(
            ctx.getApplicationInfo().sourceDir);

        final ArrayList<String> sClasses = listClassesInApkFile(
            new File(ctx.getCacheDir(), "ListClassesTempDirectory"),
            fileApk);

        Field[] df;

        for (final String clsName : sClasses) {
            try {
                final Class<?> cls = ctx.getClassLoader().loadClass(clsName);
                df = cls.getDeclaredFields();
                // Failing classes are skipped exactly as in getMethodCount.
                lTotalNumberOfFields += df.length;
            } catch (final Throwable ex) {
                ex.printStackTrace();
            }
        }

        return lTotalNumberOfFields;
    }

    /** Returns the total Synthetic Methods count
     */
    public static long getSyntheticMethodCount(final Context context) {
        // Counts only methods flagged synthetic. Bridge methods carry that flag as well, so they
        // are included.
        long lNumberOfMethods = 0;

        final Context ctx = context.getApplicationContext();
        final File fileApk = new File(
            ctx.getApplicationInfo().sourceDir);

        final ArrayList<String> sClasses = listClassesInApkFile(
            new File(ctx.getCacheDir(), "ListClassesTempDirectory"),
            fileApk);

        Method[] dm;
        for (final String clsName : sClasses) {
            try {
                dm = ctx.getClassLoader().loadClass(clsName).getDeclaredMethods();
                for (final Method m : dm) {
                    if (m.isSynthetic()) {
                        lNumberOfMethods ++;
                    }
                }

            } catch (final Throwable ex) {
                ex.printStackTrace();
            }
        }

        return lNumberOfMethods;
    }

    /** Returns the total Synthetic Fields count
     */
    public static long getSyntheticFieldCount(final Context context) {
        // Counts fields flagged synthetic, such as the hidden outer-instance reference of inner
        // classes.
        long lNumberOfFields = 0;

        final Context ctx = context.getApplicationContext();
        final File fileApk = new File(
            ctx.getApplicationInfo().sourceDir);

        final ArrayList<String> sClasses = listClassesInApkFile(
            new File(ctx.getCacheDir(), "ListClassesTempDirectory"),
            fileApk);

        Field[] df;
        for (final String clsName : sClasses) {
            try {
                df = ctx.getClassLoader().loadClass(clsName).getDeclaredFields();
                for (final Field fd : df) {
                    if (fd.isSynthetic()) {
                        lNumberOfFields ++;
                    }
                }

            } catch (final Throwable ex) {
                ex.printStackTrace();
            }
        }

        return lNumberOfFields;
    }

    /** Returns the list of classes declared in the calling app's APK file **/
    public static ArrayList<String> listClassesInApp(final Context ctx) {
        // Reads the installed APK of the calling app through the same unpack-and-scan path as the
        // counters.
        final Context context = ctx.getApplicationContext();
        final File fileApk = new File(
            context.getApplicationInfo().sourceDir);

        return listClassesInApkFile(
            new File(context.getCacheDir(), "ListClassesTempDirectory"),
            fileApk);
    }

    /** Returns the list of classes declared in the provided APK file */
    public static ArrayList<String> listClassesInApkFile(
            final Context ctx,
            final File fileApk) {
        // Accepts any APK file but always unpacks into this app's cache subdirectory.
        final Context context = ctx.getApplicationContext();

        return listClassesInApkFile(
            new File(context.getCacheDir(), "ListClassesTempDirectory"),
            fileApk);
    }

    // Empties or creates tempDirectory, unzips the APK into it, keeps the files DexFileFilter
    // accepts, and appends every class name from each dex file. The order follows listFiles, which
    // is unspecified. Names found in several dex files appear more than once. The directory is
    // deleted in all cases, so it must be owned by this call. Runs sharing one directory must not
    // overlap.
    public static ArrayList<String> listClassesInApkFile(
        final File tempDirectory,
        File fileApk) {
        final ArrayList<String> allClasses;
        try {
            // Create temporary directory
            if (tempDirectory.exists()) {
                // An existing directory is emptied rather than deleted and recreated.
                Utils.deleteFolderContents(tempDirectory);
            } else if (tempDirectory.mkdirs() == false) {
                throw new IOException("Cannot create temporary directory");
            }

            Utils.unzipFile(fileApk, tempDirectory);
            final File[] files = tempDirectory.listFiles(new DexFileFilter());
            allClasses = new ArrayList<>();
            DexFile dexFile;

            if (files != null && files.length > 0) {
                for (final File file : files) {
                    // DexFile reads the class list straight from the extracted file, without
                    // loading any class.
                    dexFile = new DexFile(file);
                    final Enumeration<String> entries =
                            dexFile.entries();
                    // The do-while reads the first entry before checking hasMoreElements, so each
                    // dex file is expected to contain at least one class.
                    do {
                        allClasses.add(entries.nextElement());
                    } while (entries.hasMoreElements());

                }
            }
        } catch (final Exception e) {
            // Failures from unzipping or dex parsing go through ExceptionUtils.throwUnchecked, and
            // its result is thrown. The finally block still removes the directory.
            throw ExceptionUtils.throwUnchecked(e);
        } finally {
            Utils.deleteFolder(tempDirectory);
        }

        return allClasses;
    }

    // Only ClassNotFoundException is caught. Unlike checkIfClassExist, a null name throws
    // NullPointerException.
    public static Class<?> SafeGetClass(
            @NonNull final String class_name) {
        try {
            return Class.forName(class_name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // Parameter types are given as fully qualified class names loaded by Class.forName, so
    // primitives cannot be named. For example, "int" throws ClassNotFoundException and the result
    // is null. With no type names, the zero-parameter method is looked up.
    public static Method SafeGetMethod(
        @NonNull final String class_name,
        @NonNull final String method_name,
        final String... parameters_type) {
        if (TextUtils.isEmpty(class_name))
            return null;

        try {
            if (parameters_type == null || parameters_type.length == 0)
            {
                return SafeGetMethod(Class.forName(class_name), method_name);
            }

            Class<?>[] paramsType = new Class<?>[parameters_type.length];
            for (int i = 0; i < parameters_type.length; i++)
            {
                paramsType[i] = Class.forName(parameters_type[i]);
            }

            final Class<?> cls = Class.forName(class_name);
            return SafeGetMethod(cls, method_name, paramsType);
        } catch (final ClassNotFoundException ex) {
            return null;
        }
    }

    // The null cast reaches the Class-varargs overload as a null array, which getMethod treats as
    // no parameters.
    public static Method SafeGetMethod(
        @NonNull final String class_name,
        @NonNull final String method_name) {
        if (TextUtils.isEmpty(class_name))
            return null;

        try {
            final Class<?> cls = Class.forName(class_name);
            return SafeGetMethod(cls, method_name, (Class<?>[])null);
        } catch (final ClassNotFoundException ex) {
        }
        return null;
    }

    // Same as the name overloads, but with ready Class objects. A missing class yields null.
    public static Method SafeGetMethod(
        @NonNull final String class_name,
        @NonNull final String method_name,
        @NonNull final Class<?>... parameterTypes) {
        if (TextUtils.isEmpty(class_name))
            return null;

        try {
            final Class<?> cls = Class.forName(class_name);
            return SafeGetMethod(cls, method_name, parameterTypes);
        } catch (final ClassNotFoundException ex) {
        }
        return null;
    }

    // A String first argument selects the more specific String overloads, so this one only handles
    // other objects. The lookup uses their runtime class.
    public static Method SafeGetMethod(
        @NonNull final Object obj,
        @NonNull final String method_name,
        @NonNull final Class<?>... parameterTypes) {

        if (obj == null)
            return null;

        return SafeGetMethod(
            obj.getClass(),
            method_name,
            parameterTypes);
    }

    public static Method SafeGetMethod(
        @NonNull final Class<?> cls,
        @NonNull final String method_name) {
        return SafeGetMethod(cls, method_name, (Class<?>[])null);
    }

    // Tries getMethod first, which finds public methods including inherited ones. It then tries
    // getDeclaredMethod, which finds any visibility on this class only. A private method of a
    // superclass is therefore never found. The match must use the exact parameter types.
    public static Method SafeGetMethod(
        @NonNull final Class<?> the_class,
        @NonNull final String method_name,
        @NonNull final Class<?>... parameterTypes) {

        if (the_class == null)
            return null;

        Method method = null;

        try
        {
            method = the_class.getMethod(method_name, parameterTypes);
        } catch (final NoSuchMethodException ex1) {
            try {
                method = the_class.getDeclaredMethod(method_name, parameterTypes);
            } catch (final NoSuchMethodException e) {
                return null;
            }
        }

        // Made accessible so that SafeInvoke can call private or protected methods found in the
        // second step.
        method.setAccessible(true);
        return method;
    }

    // A null flag filter keeps every declared method.
    public static ArrayList<Method> SafeGetMethods(
        final Class<?> the_class) {
        return SafeGetMethods(the_class, null);
    }

    // Scans only methods declared on the class, of any visibility, without inherited ones. A
    // method is kept when modifier_flags is null or Utils.hasFlag accepts its modifier bits. A
    // null class gives an empty, modifiable list.
    public static ArrayList<Method> SafeGetMethods(
        @NonNull final Class<?> the_class,
        @Nullable final Integer modifier_flags) {
        ArrayList<Method> res = new ArrayList<>();

        if (the_class == null)
            return res;

        for (final Method m : the_class.getDeclaredMethods()) {
            if (m != null && (
                modifier_flags == null ||
                Utils.hasFlag(m.getModifiers(), modifier_flags))) {
                res.add(m);
            }
        }

        return res;
    }

    // SafeGetClass loads and initializes the class by name. An unknown name returns null.
    public static Constructor<?> SafeGetConstructor(
        @NonNull final String class_name,
        @NonNull final Class<?>... clsParameters) {
        Class<?> the_class =
            SafeGetClass(class_name);
        if (the_class == null)
            return null;

        return SafeGetConstructor(the_class, clsParameters);
    }

    // Constructors are matched by exact parameter types, public ones first and then declared ones.
    // The result is made accessible so private constructors can be used. For a non-static inner
    // class, the first parameter type is the outer class.
    public static Constructor<?> SafeGetConstructor(
        @NonNull final Class<?> the_class,
        @NonNull final Class<?>... clsParameters) {
        if (the_class == null)
            return null;

        Constructor<?> constructor = null;
        try
        {
            constructor = the_class.getConstructor(clsParameters);
        } catch (final NoSuchMethodException ex1) {
            try {
                constructor = the_class.getDeclaredConstructor(clsParameters);
            } catch (final NoSuchMethodException e) {
                return null;
            }
        }

        constructor.setAccessible(true);
        return constructor;
    }

    // Class.newInstance needs a no-argument constructor that is accessible without setAccessible.
    // Any Exception, including one thrown by the constructor, gives null. Errors propagate.
    public static <T> T SafeNewInstance(
        @NonNull final Class<?> the_class) {
        if (the_class == null)
            return null;
        try {
            return (T)the_class.newInstance();
        } catch (final Exception ex) {
            return null;
        }
    }

    // A null parameters array is accepted for a no-argument constructor. Wrong arguments, or an
    // exception inside the constructor, give null.
    public static <T> T SafeNewInstance(
        @NonNull final Constructor<?> constructor,
        @Nullable final Object... parameters) {
        if (constructor == null)
            return null;
        try {
            return (T)constructor.newInstance(parameters);
        } catch (final Exception ex) {
            return null;
        }
    }

    // With no parameter types, SafeGetConstructor finds the no-argument constructor and makes it
    // accessible, so even a private one can be used here.
    public static <T> T SafeNewInstance(
            @NonNull final String class_name) {
        Constructor <?> constructor =
                SafeGetConstructor(class_name);
        if (constructor == null)
            return null;
        try {
            return (T)constructor.newInstance();
        } catch (final Exception ex) {
            return null;
        }
    }

    // Uses the runtime class of obj, so fields added by subclasses are visible.
    public static Field SafeGetField(
        @NonNull final Object obj,
        @NonNull final String field_name) {
        if (obj == null)
            return null;

        return SafeGetField(obj.getClass(), field_name);
    }

    // getField finds public fields declared here or inherited. getDeclaredField then finds any
    // field declared on this class only. Private fields of superclasses are not found, unlike with
    // getSuperPrivateField.
    public static Field SafeGetField(
        @NonNull final Class<?> the_class,
        @NonNull final String field_name) {
        if (the_class == null)
            return null;

        Field f;
        try {
            f = the_class.getField(field_name);
        } catch(NoSuchFieldException ex1) {
            try {
                f = the_class.getDeclaredField(field_name);
            } catch (NoSuchFieldException ex2) {
                return null;
            }
        }

        f.setAccessible(true);
        return f;
    }

    // Returns public fields only, inherited ones included. The list from Arrays.asList is
    // fixed-size, so adding to it throws UnsupportedOperationException. The null-class result is a
    // normal ArrayList.
    public static List<Field> SafeGetFields(
            @NonNull final Class<?> cls) {
        if (cls == null)
            return (new ArrayList<>());

        return (Arrays.asList(cls.getFields()));
    }

    // Filters public fields, inherited ones included. Names match by prefix: "MAX" keeps MAX_VALUE
    // and MAXIMUM. Types must be equal, so Object.class does not match a String field and
    // int.class differs from Integer.class. Null or empty filters are not applied.
    public static List<Field> SafeGetFields(
        @NonNull final Class<?> cls,
        final @Nullable String field_name,
        final @Nullable Class<?> field_type,
        final @Nullable Integer flags){
        if (cls == null)
            return (new ArrayList<>());

        final List<Field> res = new ArrayList<>();

        for (final Field f : cls.getFields()) {
            if (f == null)
                continue;

            String name = f.getName();
            if (TextUtils.isEmpty(name))
                continue;

            if (!TextUtils.isEmpty(field_name) &&
                false == name.startsWith(field_name))
            {
                continue;
            }

            if (field_type != null &&
                false == f.getType().equals(field_type)) {
                continue;
            }

            // Bitwise comparison of the field flags
            if (flags != null && !Utils.hasFlag(f.getModifiers(), flags)) {
                continue;
            }

            // Public fields can still sit in a non-public class. Making them accessible lets
            // GetStaticFieldValues read them.
            f.setAccessible(true);
            res.add(f);
        }

        return (res);
    }

    /** Returns the values of the given static fields.
     *
     * @param fields Static fields to read
     * @param <T> Type of field
     * @return List of field values (Typed)
     */
    public static <T> List<T> GetStaticFieldValues(
        @NonNull List<Field> fields) {

        // Values are added in the order of the input list, with primitives boxed. An instance
        // field passed here throws NullPointerException. The cast to T is unchecked, so a wrong
        // type surfaces as ClassCastException where the caller uses the value.
        final List<T> res = new ArrayList<>();

        if (fields == null || fields.size() <= 0)
            return(res);

        for (final Field f : fields) {
            try {
                res.add( (T)f.get(null) );
            } catch (final IllegalAccessException e) {
                throw ExceptionUtils.throwUnchecked(e);
            }
        }

        return (res);
    }

    /** Locate class methods using the provided annotation.
     * @param cls - Class to be scanned for annotated methods.
     * @param annotationClass - Annotation class
     * @return ArrayList of methods with the specified annotation including synthetic methods.
     */
    public static ArrayList<Method> SafeGetAnnotatedMethods(
        @NonNull final Class<?> cls,
        @NonNull final Class<? extends Annotation> annotationClass) {
        // Passes true, so synthetic methods carrying the annotation are kept.
        return(SafeGetAnnotatedMethods(cls, annotationClass, true));
    }

    /** Locate class methods using the provided annotation.
     * @param cls - Class to be scanned for annotated methods.
     * @param annotationClass - Annotation class
     * @param includesynth - Includes methods having a synthetic flag.
     * @return ArrayList of methods with the specified annotation.
     */
    public static ArrayList<Method> SafeGetAnnotatedMethods(
        @NonNull final Class<?> cls,
        @NonNull final Class<? extends Annotation> annotationClass,
        final boolean includesynth) {
        // A null class or annotation type returns an empty list.
        final ArrayList<Method> res = new ArrayList<>();

        if (cls == null || annotationClass == null)
            return res;

        for (final Method method : cls.getDeclaredMethods()) {
            // Scans only methods declared on cls, without inherited ones. isAnnotationPresent sees
            // only annotations kept at runtime. With includesynth false, synthetic methods are
            // dropped even when annotated. Non-synthetic annotated methods are kept either way.
            if ((false == method.isSynthetic() || includesynth) &&
                method.isAnnotationPresent(annotationClass)) {
                res.add(method);
            }
        }

        return(res);
    }
}
