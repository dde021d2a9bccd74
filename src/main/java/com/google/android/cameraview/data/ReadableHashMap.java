package com.google.android.cameraview.data;

import java.util.HashMap;

/**
 * Options of a camera call (for example takePicture), with typed getters and defaults.
 */
public class ReadableHashMap extends HashMap<String, Object> {

	public boolean hasKey(String sKey) {
		return containsKey(sKey) && get(sKey) != null;
	}

	public String getString(String sKey, String sDefault) {
		Object value = get(sKey);
		return value == null ? sDefault : value.toString();
	}

	public int getInt(String sKey, int nDefault) {
		Object value = get(sKey);
		return value instanceof Number ? ((Number) value).intValue() : nDefault;
	}

	public boolean getBoolean(String sKey, boolean bDefault) {
		Object value = get(sKey);
		return value instanceof Boolean ? (Boolean) value : bDefault;
	}
}
