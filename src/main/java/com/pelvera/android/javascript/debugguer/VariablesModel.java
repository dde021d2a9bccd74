package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The variables of one object, as the debugger client shows them. The object is found from a
 * scope: level 0 starts at the scope itself (locals), level 1 at its global scope (globals). The
 * id "this" (or empty) means that start object; any other id is a dotted path of property names
 * from it, such as "order.lines.0".
 * toJSON gives {"id": id, "item": [{"n": name, "v": text, "t": level, "c": has children}, ...]}.
 */
public class VariablesModel {
	private final Dim dim;
	private final Object scope;
	private final String sId;
	private final String sAction;
	private final int nLevel;

	public VariablesModel(Dim dim, Object scope, String sId, String sAction, int nLevel) {
		this.dim = dim;
		this.scope = scope;
		this.sId = sId;
		this.sAction = sAction;
		this.nLevel = nLevel;
	}

	private Object getRoot() {
		if (nLevel == 1 && scope instanceof Scriptable)
			return ScriptableObject.getTopLevelScope((Scriptable) scope);
		return scope;
	}

	/**
	 * Walks the dotted path; a missing step gives null.
	 */
	private Object resolve() {
		Object current = getRoot();

		if (TextUtils.isEmpty(sId) || sId.equals("this"))
			return current;

		String sPath = sId.startsWith("this.") ? sId.substring(5) : sId;

		for (String sPart : sPath.split("\\.")) {
			if (current == null)
				return null;
			Object id = sPart;
			if (TextUtils.isDigitsOnly(sPart) && !TextUtils.isEmpty(sPart))
				id = Integer.valueOf(sPart);
			current = dim.getObjectProperty(current, id);
		}

		return current;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray items = new JSONArray();
		Object object = resolve();
		Object[] arIds = dim.getObjectIds(object);

		for (Object id : arIds) {
			String sName = String.valueOf(id);

			// The global scope lists the standard objects too; locals hide Rhino's internals.
			if (nLevel == 0 && sName.startsWith("__"))
				continue;

			Object value;
			try {
				value = dim.getObjectProperty(object, id);
			} catch (RuntimeException e) {
				value = "undefined";
			}

			boolean bChildren = value instanceof Scriptable && !(value instanceof Function) && dim.getObjectIds(value).length > 0;
			JSONObject item = new JSONObject();
			item.put("n", sName).put("v", Dim.valueToString(value)).put("t", nLevel).put("c", bChildren);
			items.put(item);
		}

		result.put("id", sId);
		result.put("scope", sAction);
		result.put("item", items);
		return result;
	}
}
