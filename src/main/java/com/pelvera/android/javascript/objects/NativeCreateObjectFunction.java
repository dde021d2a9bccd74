/*
 * Script function that creates an object by class name: the first argument, turned into a string,
 * is given to the object factory of the app data, and the created object is returned unchanged.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.utils.StringUtils;

@SuppressWarnings("serial")
public class NativeCreateObjectFunction extends BaseFunction {

	private transient final IXoneAndroidApp app;
	
	public NativeCreateObjectFunction(IXoneAndroidApp app) {
	
		this.app = app;
		
		if (this.app == null)
			throw new NullPointerException("NativeCreateObjectFunction(): app == null");
	
	}
	
	@Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
	
		// At least one argument is required.
		String szClassName = StringUtils.SafeToString(args[0]);
		// The app data must also implement IScriptRuntime, or this cast throws ClassCastException.
		IScriptRuntime scriptRuntime = (IScriptRuntime) app.appData();
		Object obj = scriptRuntime.getObjectFactory().CreateObject(szClassName);
		
		return obj;

    }
	
}
