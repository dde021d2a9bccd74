/*
 * Exposes one reflected Java method to scripts as a callable Rhino function bound to a fixed
 * receiver. Each script call converts the arguments to the method's parameter types when the
 * counts match, invokes the method, and rethrows any failure as a WrappedException so it surfaces
 * inside the script.
 */
package com.pelvera.android.javascript;

import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

@ScriptAllowed
public final class BaseFunctionJavaMethodWrapper extends BaseFunction {
    private final Object receiver;
    private final Method method;

    public BaseFunctionJavaMethodWrapper(Object receiver, Method method) {
        this.receiver = receiver;
        this.method = method;
        ScriptableObject.putProperty(this, "toString", new ToStringMethod(method));
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // An empty argument array is treated like no arguments, so a zero-parameter method goes
        // through the plain invoke below.
        if ((args != null) && (args.length <= 0)) {
            args = null;
        }

        try {
            if (method.isVarArgs()) {
                // A varargs method gets the whole script argument array, unconverted, as its
                // single reflective argument; that array is null when the call had none.
                return method.invoke(receiver, new Object[]{args});
            }

            if (args == null) {
                return method.invoke(receiver);
            }
            // Script values are converted to the declared parameter types, so 0 reaches an int,
            // a joined script string a String, and a wrapped DOM node the Java node behind it.
            Class<?>[] paramTypes = method.getParameterTypes();
            // On a count mismatch the raw values are passed on and invoke rejects them, which is
            // wrapped below; the clone keeps Rhino's own array from being overwritten.
            if (args.length == paramTypes.length) {
                args = args.clone();
                for (int i = 0; i < args.length; i++)
                    args[i] = Context.jsToJava(args[i], paramTypes[i]);
            }
            return method.invoke(receiver, args);
        } catch (InvocationTargetException invocationException) {
            // Unwrapping lets scripts see the method's own exception rather than the reflection
            // wrapper.
            Throwable cause = invocationException.getCause();
            if (cause != null) {
                throw new WrappedException(cause);
            }
            throw new WrappedException(invocationException);
        } catch (Throwable e) {
            throw new WrappedException(e);
        }
    }
}
