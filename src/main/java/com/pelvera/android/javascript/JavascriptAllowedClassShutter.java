package com.pelvera.android.javascript;

import com.pelvera.annotations.ScriptAllowed;

import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;

/**
 * Decides which Java classes scripts may see. Allowed are the value classes of java.lang,
 * java.util, java.math and org.json, and the app's own classes that are marked ScriptAllowed, are
 * runtime objects or are script objects. Process, class loading, reflection and threads stay
 * hidden, and so does everything else.
 */
public class JavascriptAllowedClassShutter implements ClassShutter {

    private static final String[] ALLOWED_PACKAGES = { "java.lang.", "java.util.", "java.math.", "org.json." };
    private static final String[] DENIED_PREFIXES = {
            "java.lang.reflect.", "java.lang.invoke.", "java.lang.Runtime", "java.lang.Process",
            "java.lang.ClassLoader", "java.lang.Class", "java.lang.System", "java.lang.Thread",
            "java.util.concurrent.locks." };

    /**
     * Answers are kept per class name, because Rhino asks again for every wrapped object.
     */
    private final ConcurrentHashMap<String, Boolean> mapVisible = new ConcurrentHashMap<>();

    @Override
    public boolean visibleToScripts(String fullClassName) {
        if (fullClassName == null)
            return false;

        Boolean bVisible = mapVisible.get(fullClassName);

        if (bVisible == null) {
            bVisible = isVisible(fullClassName);
            mapVisible.put(fullClassName, bVisible);
        }

        return bVisible;
    }

    private static boolean isVisible(String fullClassName) {
        for (String sPrefix : DENIED_PREFIXES) {
            // java.lang.ClassCastException and other exceptions stay visible.
            if (fullClassName.startsWith(sPrefix) && !fullClassName.endsWith("Exception") && !fullClassName.endsWith("Error"))
                return false;
        }

        for (String sPackage : ALLOWED_PACKAGES) {
            if (fullClassName.startsWith(sPackage))
                return true;
        }

        Class<?> cls;

        try {
            cls = Class.forName(fullClassName, false, JavascriptAllowedClassShutter.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }

        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            if (current.isAnnotationPresent(ScriptAllowed.class))
                return true;
        }

        return IRuntimeObject.class.isAssignableFrom(cls) || Scriptable.class.isAssignableFrom(cls) || Throwable.class.isAssignableFrom(cls);
    }
}
