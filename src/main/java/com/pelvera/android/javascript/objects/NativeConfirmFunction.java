/*
 * Script confirm function that converts the first argument to a Java string and forwards the whole
 * argument array to the user interface object's confirm(Object[]) method, found by reflection and
 * cached after the first call. Its return value goes back to the script unchanged, and reflection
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
public class NativeConfirmFunction extends BaseFunction {

	
	private IXoneAndroidApp app = null;
	private Method methodConfirm = null;
	
	public NativeConfirmFunction(IXoneAndroidApp app) {
	
		this.app = app;
		
		if (this.app == null)
			throw new NullPointerException("NativeConfirmFunction(): app == null");
	
	}
	
	@Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
 
		// At least one argument is required; it is converted in place, and any extra arguments are
		// forwarded as they came.
		args[0] = Context.jsToJava(args[0], java.lang.String.class);
		IRuntimeObject runtimeObject = app.appData().getUserInterface();
		
		try {
		
			if (methodConfirm == null)
				methodConfirm = runtimeObject.getClass().getMethod("confirm", new Class[] { Object[].class });
		
			// The array is wrapped so it is passed as the single Object[] parameter.
			return methodConfirm.invoke(runtimeObject, new Object[] { args });
			
		} catch (NoSuchMethodException nsme) {
			throw new RuntimeException(nsme);
		} catch (InvocationTargetException ite) {
			throw new RuntimeException(ite);
		} catch (IllegalAccessException iae) {
			throw new RuntimeException(iae);
		}		
		
    }
	
}
