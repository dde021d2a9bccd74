package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Getter of a global name: every read creates a new object of that name through the app's object
 * factory, as createObject(name) does.
 */
@SuppressWarnings("serial")
public class CreateObjectGetter extends BaseFunction {

	private transient final IXoneAndroidApp app;
	private final String sObjectName;

	public CreateObjectGetter(IXoneAndroidApp app, String sObjectName) {
		this.app = app;
		this.sObjectName = sObjectName;

		if (this.app == null)
			throw new NullPointerException("CreateObjectGetter(): app == null");
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		IScriptRuntime scriptRuntime = (IScriptRuntime) app.appData();
		Object obj = scriptRuntime.getObjectFactory().CreateObject(sObjectName);

		if (obj == null)
			throw new NullPointerException("Cannot create object " + sObjectName);

		return obj;
	}
}
