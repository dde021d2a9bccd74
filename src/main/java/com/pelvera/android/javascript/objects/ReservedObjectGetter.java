package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Getter of a global name bound to one of the app's reserved objects. The app keeps each reserved
 * object, so every read gives the same instance.
 */
@SuppressWarnings("serial")
public class ReservedObjectGetter extends BaseFunction {

	private transient final IXoneAndroidApp app;
	private final String sObjectName;

	public ReservedObjectGetter(IXoneAndroidApp app, String sObjectName) {
		this.app = app;
		this.sObjectName = sObjectName;

		if (this.app == null)
			throw new NullPointerException("ReservedObjectGetter(): app == null");
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return app.GetReservedObject(sObjectName);
	}
}
