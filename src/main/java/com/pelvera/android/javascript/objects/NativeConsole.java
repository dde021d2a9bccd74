package com.pelvera.android.javascript.objects;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.LoggerManager;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The script "console" object. Arguments are joined with spaces, plain objects and arrays are
 * written as JSON, and the line goes to the script log (the device log, or the log listeners when
 * any is registered).
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class NativeConsole extends BaseFunction {

	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(NativeConsole.class, ScriptAllowed.class, false);
	private transient final IXoneAndroidApp app;

	public NativeConsole(IXoneAndroidApp app) {
		this.app = app;

		for (Method method : lstScriptAllowedMethods)
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
	}

	/**
	 * Calling console itself from script gives the same console back.
	 */
	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return this;
	}

	@ScriptAllowed
	public void log(Object... args) {
		LoggerManager.DebugLogJs(toMessage(args));
	}

	@ScriptAllowed
	public void info(Object... args) {
		LoggerManager.DebugLogJs(toMessage(args));
	}

	@ScriptAllowed
	public void debug(Object... args) {
		LoggerManager.DebugLogJs(toMessage(args));
	}

	@ScriptAllowed
	public void warn(Object... args) {
		LoggerManager.DebugLogJs("Warning: " + toMessage(args));
	}

	@ScriptAllowed
	public void error(Object... args) {
		LoggerManager.DebugLogJs("Error: " + toMessage(args));
	}

	private static String toMessage(Object[] args) {
		if (args == null)
			return "";

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(toText(args[i]));
		}

		return sb.toString();
	}

	private static String toText(Object value) {
		if (value == null)
			return "null";

		if (value instanceof Undefined)
			return "undefined";

		if (value instanceof NativeObject || value instanceof NativeArray) {
			try {
				String sJson = RhinoUtils.toJson(value, false);
				if (sJson != null)
					return sJson;
			} catch (RuntimeException e) {
				// Objects JSON cannot write, such as cyclic ones, fall back to their plain text.
			}
		}

		if (value instanceof Scriptable && !(value instanceof NativeObject || value instanceof NativeArray))
			return value.toString();

		return ScriptRuntime.toString(value);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "NativeConsole";
	}
}
