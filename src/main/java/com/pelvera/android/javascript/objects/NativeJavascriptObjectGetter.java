/*
 * Script function that builds a new instance of a fixed class on each call, using the class's
 * constructor that takes an IXoneAndroidApp and passing it the stored app; call arguments are
 * ignored.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.Constructor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

@SuppressWarnings("serial")
public class NativeJavascriptObjectGetter extends BaseFunction {

	private transient final IXoneAndroidApp app;
	private final Class<?> cls;
	private transient Constructor<?> constructor = null;

	public NativeJavascriptObjectGetter(IXoneAndroidApp app, Class<?> cls) {

		this.app = app;
		this.cls = cls;

	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {

		// The constructor is looked up on the first call and cached; because the field is
		// transient, it is looked up again after deserialization. A class with no such constructor
		// throws NullPointerException.
		if ((constructor == null) && ((constructor = WrapReflection.SafeGetConstructor(cls, IXoneAndroidApp.class)) == null))
			throw new NullPointerException("Cannot get constructor for class " + cls.getName());

		Object obj = WrapReflection.SafeNewInstance(constructor, app);

		// A failed instantiation comes back as null and is reported as NullPointerException.
		if (obj == null)
			throw new NullPointerException("Cannot instantiate object of type " + constructor.getName());

		return obj;

	}

}
