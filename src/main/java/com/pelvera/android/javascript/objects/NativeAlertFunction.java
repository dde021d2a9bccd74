/*
 * Script alert function that converts the first argument to a Java string and passes it to the
 * user interface object's msgBox(Object[]) method, found by reflection. An empty string and 0 are
 * sent with it. The Method is looked up on the first call and cached for later calls. Reflection
 * failures are rethrown as RuntimeException.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;

@SuppressWarnings("serial")
public class NativeAlertFunction extends BaseFunction {

    private IXoneAndroidApp app = null;
    private Method mMsgBox = null;

    public NativeAlertFunction(IXoneAndroidApp app) {

        this.app = app;

        // The app is required, so a null app fails at construction rather than at the first call.
        if (this.app == null)
            throw new NullPointerException("NativeAlertFunction(): app == null");

    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // At least one argument is required; the caller's array is changed in place.
        args[0] = Context.jsToJava(args[0], java.lang.String.class);
        Object[] _args = new Object[] { args[0], "", 0 };

        IRuntimeObject runtimeObject = app.appData().getUserInterface();

        try {

            // The cached Method comes from the class of the user interface object seen on the
            // first call.
            if (mMsgBox == null)
                mMsgBox = runtimeObject.getClass().getMethod("msgBox", new Class[] { Object[].class });

            // _args is wrapped in another array so it reaches msgBox as its single Object[]
            // parameter instead of being spread.
            return mMsgBox.invoke(runtimeObject, new Object[] { _args });

        } catch (NoSuchMethodException nsme) {
            throw new RuntimeException(nsme);
        } catch (InvocationTargetException e) {
            // Restore the interrupt flag if the message box was interrupted
            if (e.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

}
