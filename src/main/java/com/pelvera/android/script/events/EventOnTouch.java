/*
 * Exposes touch coordinates, translation and scale to scripts. translateEvent copies the five
 * values in. Invoke answers their names case-insensitively and passes any other name to the base
 * class, which handles target and scope. The static block adds the same five names as property
 * entries to the type table shared with the base class, so GetTypeInfo resolves them.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;

import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public final class EventOnTouch extends EventParamObject {

	@ScriptAllowed
	public int x;

	@ScriptAllowed
	public int y;

	@ScriptAllowed
	public int translateX;

	@ScriptAllowed
	public int translateY;

	@ScriptAllowed
	public float scale;

	public EventOnTouch(final IXoneApp appData, final IXoneObject objItem, final String target) {
		super(appData, objItem, target);
	}

	@Override
	public Object Invoke(final String Name, final int lcid, final Object[] oParam) throws Exception {
		// Names are lowercased with Locale.US, so "translateX", "TRANSLATEX" and "translatex" all
		// reach the same case; the case labels must stay lowercase to match.
		switch (Name.toLowerCase(Locale.US)) {
		case "x":
			return this.x;

		case "y":
			return this.y;

		case "scale":
			return this.scale;

		case "translatex":
			return this.translateX;

		case "translatey":
			return this.translateY;

		default:
			return super.Invoke(Name, lcid, oParam);
		}
	}

	@ScriptAllowed
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("onTouch event object.");
		sb.append("\nX: ");
		sb.append(this.x);

		sb.append("\nY: ");
		sb.append(this.y);

		sb.append("\nTranslate X: ");
		sb.append(this.translateX);

		sb.append("\nTranslate Y: ");
		sb.append(this.translateY);

		sb.append("\nScale: ");
		sb.append(this.scale);
		sb.append(super.toString());

		return sb.toString();
	}

	/**
	 * Writes into the base class's static table rather than a new one, with keys lowercased to
	 * match the lookup in GetTypeInfo. Because that table is shared, these entries also answer
	 * GetTypeInfo on every other event subclass once this class has loaded.
	 */
	private static void createTypeInfoData() {
		XoneVBSTypeInfoHolder rtti;
		rtti = new XoneVBSTypeInfoHolder("X", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstTypeInfoList.put(rtti.getName().toLowerCase(Locale.US), rtti);

		rtti = new XoneVBSTypeInfoHolder("Y", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstTypeInfoList.put(rtti.getName().toLowerCase(Locale.US), rtti);

		rtti = new XoneVBSTypeInfoHolder("translateX", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstTypeInfoList.put(rtti.getName().toLowerCase(Locale.US), rtti);

		rtti = new XoneVBSTypeInfoHolder("translateY", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstTypeInfoList.put(rtti.getName().toLowerCase(Locale.US), rtti);

		rtti = new XoneVBSTypeInfoHolder("scale", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstTypeInfoList.put(rtti.getName().toLowerCase(Locale.US), rtti);
	}

	static {
		// Loading a subclass first initializes its superclass, so lstTypeInfoList already exists
		// when this runs.
		EventOnTouch.createTypeInfoData();
	}

	public void translateEvent(final int x, final int y, final int translateX, final int translateY, final float scale) {
		this.x = x;
		this.y = y;
		this.translateX = translateX;
		this.translateY = translateY;
		this.scale = scale;
	}
}
