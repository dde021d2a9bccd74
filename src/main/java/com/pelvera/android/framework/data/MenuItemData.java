package com.pelvera.android.framework.data;

import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXmlNode;

import xone.utils.NumberUtils;

/**
 * One entry of the application menu, read from its "item" node.
 */
public class MenuItemData {

	private final String sName;
	private final String sCollName;
	private final String sCaption;
	private final String sIconPath;
	private final String sImagenBKPath;
	private final String sPanel;
	private final int nMode;
	private final int nMask;

	public MenuItemData(xoneApp app, IXmlNode node) {
		sName = attr(node, "name");
		String sColl = attr(node, "coll");
		if (TextUtils.isEmpty(sColl))
			sColl = attr(node, "collname");
		sCollName = sColl;
		String sTitle = attr(node, "caption");
		if (TextUtils.isEmpty(sTitle))
			sTitle = attr(node, "title");
		if (TextUtils.isEmpty(sTitle))
			sTitle = sName;
		sCaption = sTitle;
		sIconPath = attr(node, "icon");
		sImagenBKPath = attr(node, "imgbk");
		sPanel = attr(node, "panel");
		nMode = NumberUtils.SafeToInt(attr(node, "mode"), 0);
		// Without a mask every action (view, edit, new, delete...) is allowed.
		nMask = NumberUtils.SafeToInt(attr(node, "mask"), 0xFF);
	}

	private static String attr(IXmlNode node, String sName) {
		if (node == null)
			return "";
		try {
			String sValue = node.getAttrValue(sName);
			return sValue == null ? "" : sValue;
		} catch (Exception e) {
			return "";
		}
	}

	public String getName() {
		return sName;
	}

	public String getCollName() {
		return sCollName;
	}

	public String getCaption() {
		return sCaption;
	}

	public String getIconPath() {
		return sIconPath;
	}

	public String getImagenBKPath() {
		return sImagenBKPath;
	}

	public String getPanel() {
		return sPanel;
	}

	public int getMode() {
		return nMode;
	}

	public int getMask() {
		return nMask;
	}
}
