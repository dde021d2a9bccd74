package com.pelvera.android.framework.data;

import android.webkit.ValueCallback;

/**
 * A web view file chooser callback, with the class that was opened to pick the file.
 */
public class ValueCallbackWrapper {

	private final ValueCallback valueCallback;
	private final Class<?> openClass;

	public ValueCallbackWrapper(ValueCallback valueCallback, Class<?> openClass) {
		this.valueCallback = valueCallback;
		this.openClass = openClass;
	}

	public ValueCallback getValueCallback() {
		return valueCallback;
	}

	public Class<?> getOpenClass() {
		return openClass;
	}

	@SuppressWarnings("unchecked")
	public void onReceiveValue(Object value) {
		if (valueCallback != null)
			valueCallback.onReceiveValue(value);
	}
}
