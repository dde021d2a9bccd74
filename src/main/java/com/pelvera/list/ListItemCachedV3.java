package com.pelvera.list;

import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A list row built from the list layout. Besides what ListItemCached copies, it keeps the
 * layout and the extra properties it was asked to capture, so it can be refreshed from a new
 * object alone.
 */
public class ListItemCachedV3 extends ListItemCached {
	private final XoneDataLayout dataLayoutV3;
	private final List<PropData> lstExtraProps;

	public ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> lstPropCSS,
			Hashtable<String, XoneCSSBaseObject> lstFrameCSS,
			IXoneObject dataObject,
			XoneDataLayout dataLayout) throws Exception {
		this(lstPropCSS, lstFrameCSS, dataObject, dataLayout, (String[]) null);
	}

	public ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> lstPropCSS,
			Hashtable<String, XoneCSSBaseObject> lstFrameCSS,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			String[] extraProps) throws Exception {
		this(lstPropCSS, lstFrameCSS, dataObject, dataLayout, getPropList(lstPropCSS, extraProps));
	}

	private ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> lstPropCSS,
			Hashtable<String, XoneCSSBaseObject> lstFrameCSS,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			List<PropData> lstProps) throws Exception {
		super(lstPropCSS, lstFrameCSS, 0, dataObject, lstProps);
		dataLayoutV3 = dataLayout;
		lstExtraProps = lstProps;
	}

	/**
	 * The fields with a CSS object in the list, plus the extra properties asked for.
	 */
	private static List<PropData> getPropList(Hashtable<String, XoneCSSBaseObject> lstPropCSS, String[] extraProps) {
		ArrayList<PropData> lstProps = new ArrayList<PropData>();
		ArrayList<String> lstNames = new ArrayList<String>();
		if (lstPropCSS != null) {
			lstNames.addAll(lstPropCSS.keySet());
		}
		if (extraProps != null) {
			for (String sProp : extraProps) {
				if (!TextUtils.isEmpty(sProp) && !lstNames.contains(sProp)) {
					lstNames.add(sProp);
				}
			}
		}
		for (String sName : lstNames) {
			lstProps.add(new PropData(sName, sName));
		}
		return lstProps;
	}

	public XoneDataLayout getDataLayout() {
		return dataLayoutV3;
	}

	public void setID(int nId) {
		setID(Long.valueOf(nId));
	}

	/**
	 * True when the id (a row id string, or a number) is the id of this row.
	 */
	public boolean checkId(Object id) {
		if (id == null) {
			return false;
		}
		Object myId = getID();
		if (myId == null) {
			return false;
		}
		if (myId instanceof Number && id instanceof Number) {
			return ((Number) myId).longValue() == ((Number) id).longValue();
		}
		return myId.toString().equals(id.toString());
	}

	public void refreshItemCache(IXoneObject dataObject) throws Exception {
		RefreshItemCache(dataObject, lstExtraProps, 0);
	}
}
