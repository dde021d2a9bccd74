/*
 * Base for the event objects passed to scripts: it keeps the event's data object, a target string
 * and a free data slot, and implements the runtime object contract the script engine calls. Invoke
 * answers target and scope by name. GetTypeInfo looks names up in a static type table that
 * subclasses extend. GetPropertyManager builds one property manager per name and caches it per
 * instance. The app object is cast to IRuntimeObject and IScriptRuntime for scope and error line
 * numbers, so it must implement both.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

@ScriptAllowed
public abstract class EventParamObject implements IRuntimeObject {
	/**
	 * Keyed by lowercased name; filled with target and scope here and extended by the static
	 * initializers of subclasses.
	 */
	protected final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;

	@ScriptAllowed
	public final IXoneObject objItem;

	@ScriptAllowed
	public final String target;

	@ScriptAllowed
	public Object data;

	protected final Hashtable<String, IRuntimePropertyManager> propertyManagers = new Hashtable<String, IRuntimePropertyManager>();

	protected IXoneApp appData;

	public EventParamObject(final IXoneApp appData, final IXoneObject objItem, final String target) {
		this.appData = appData;
		// List items are unwrapped to the data object they show, so scripts reach the underlying
		// object and not the list wrapper.
		if (objItem instanceof IListItem) {
			this.objItem = ((IListItem) objItem).getRealDataObject();
		} else
			this.objItem = objItem;

		this.target = target;
	}

	@Override
	public IRuntimeScope getScope() {
		return ((IRuntimeObject) this.appData).getScope();
	}

	@Override
	public Object Invoke(final String Name, final int lcid, final Object[] oParam) throws Exception {
		switch (Name.toLowerCase(Locale.US)) {
		case "target":
			return this.target;

		case "scope":
			// "scope" returns the data object, not the runtime scope that getScope gives.
			return this.objItem;

		default:
			// An unknown name is an error only when there is a data object; without one, any
			// unknown name yields null.
			if (this.objItem != null) {
				throw new XoneScriptException("Function/Method/Property " + Name + " not implemented", -1, ((IScriptRuntime) this.appData)
						.getCurrentCodeLine());
			} else {
				return null;
			}
		}
	}

	@Override
	public String getDefaultMethod() {
		return "target";
	}

	@Override
	public String getName() {
		return "EventObject";
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(final String sName) {
		final String sIndex = sName.toLowerCase(Locale.US);

		if (EventParamObject.lstTypeInfoList.containsKey(sIndex)) {
			return EventParamObject.lstTypeInfoList.get(sIndex);
		}

		return null;
	}

	@Override
	public Object GetPropertyManager(final String sName, final Object[] oArgs) throws XoneScriptException {
		// The cache key is the lowercased name, so "Target" and "target" share one manager. A
		// cached manager keeps the arguments from its first request; later oArgs are not applied.
		if (this.propertyManagers.containsKey(sName.toLowerCase(Locale.US))) {
			return this.propertyManagers.get(sName.toLowerCase(Locale.US));
		}

		// GetTypeInfo returns null for names outside the table, and the manager is still created
		// with that null.
		final XoneVBSPropertyManager objCurr = new XoneVBSPropertyManager(sName, this, (IScriptRuntime) this.appData, this
				.GetTypeInfo(sName));
		objCurr.setParameters(oArgs);
		this.propertyManagers.put(sName.toLowerCase(Locale.US), objCurr);

		return objCurr;
	}

	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
		Hashtable<String, IRuntimeTypeInfo> lst;

		lst = new Hashtable<String, IRuntimeTypeInfo>();
		XoneVBSTypeInfoHolder rtti;

		rtti = new XoneVBSTypeInfoHolder("target", RuntimeTypeInfoType.RTTI_PROPERTY);
		lst.put(rtti.getName().toLowerCase(Locale.US), rtti);

		rtti = new XoneVBSTypeInfoHolder("scope", RuntimeTypeInfoType.RTTI_PROPERTY);
		lst.put(rtti.getName().toLowerCase(Locale.US), rtti);

		return lst;
	}

	static {
		lstTypeInfoList = EventParamObject.createTypeInfoData();
	}

	@ScriptAllowed
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(this.target)) {
			sb.append("\nTarget: ");
			sb.append(this.target);
		}

		if (this.objItem != null) {
			sb.append("\nData object: ");
			sb.append(this.objItem.toString());
		}

		return sb.toString();
	}
}
