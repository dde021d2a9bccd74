/*
 * Script prompt function that converts the first two arguments to Java strings and forwards the
 * whole argument array to the user interface object's prompt(Object[]) method. That method is
 * found by reflection on the first call and cached. Its result goes back to the script, and
 * reflection failures are rethrown as RuntimeException.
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
public class NativePromptFunction extends BaseFunction {

	
	private IXoneAndroidApp mApp = null;
    private Method mPrompt = null;

	public NativePromptFunction(IXoneAndroidApp app) {
	
		mApp = app;
		
		if (this.mApp == null)
			throw new NullPointerException("NativePromptFunction(): mApp == null");
	
	}
	
	@Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {

		// At least two arguments are required; both are converted in the caller's array.
		args[0] = Context.jsToJava(args[0], java.lang.String.class);
		args[1] = Context.jsToJava(args[1], java.lang.String.class);
		IRuntimeObject runtimeObject = mApp.appData().getUserInterface();
		
		try {

            if (mPrompt == null)
                mPrompt = runtimeObject.getClass().getMethod("prompt", new Class[] { Object[].class });

            // The array is wrapped so it reaches prompt as its single Object[] parameter.
            return mPrompt.invoke(runtimeObject, new Object[] { args });

		} catch (NoSuchMethodException nsme) {
			throw new RuntimeException(nsme);
		} catch (InvocationTargetException ite) {
			throw new RuntimeException(ite);
		} catch (IllegalAccessException iae) {
			throw new RuntimeException(iae);
		}		
		
    }
	
}
