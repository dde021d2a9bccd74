package com.pelvera.android.javascript.objects;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;

/**
 * Opaque holder that hands a Java object to script and back without exposing its members. Script
 * sees only toString; Java code gets the object back through getObject.
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class ScriptObjectWrapper<T> extends BaseFunction {

	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptObjectWrapper.class, ScriptAllowed.class, false);
	private transient final T object;

	public ScriptObjectWrapper(T object) {
		if (object == null)
			throw new IllegalArgumentException("object == null");
		this.object = object;

		for (Method method : lstScriptAllowedMethods)
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
	}

	public T getObject() {
		return object;
	}

	@Override
	public String getClassName() {
		return "ScriptObjectWrapper";
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "ScriptObjectWrapper: " + object.getClass().getSimpleName();
	}
}
