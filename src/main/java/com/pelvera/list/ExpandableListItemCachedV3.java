package com.pelvera.list;

import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A group row whose expanded or collapsed state is read from a property of its object
 * ("1", "true" or "expanded" expand it; "0", "false" or "collapsed" collapse it).
 */
public class ExpandableListItemCachedV3 extends ExpandableListItemPropertiesV3 {
	private final String sPropExpandableStatus;

	public ExpandableListItemCachedV3(Hashtable<String, XoneCSSBaseObject> lstPropCSS,
			Hashtable<String, XoneCSSBaseObject> lstFrameCSS,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			String sPropExpandableStatus) throws Exception {
		super(lstPropCSS, lstFrameCSS, dataObject, dataLayout);
		this.sPropExpandableStatus = sPropExpandableStatus;
		readStatus(dataObject);
	}

	@Override
	public void refreshItemCache(IXoneObject dataObject) throws Exception {
		super.refreshItemCache(dataObject);
		readStatus(dataObject);
	}

	private void readStatus(IXoneObject dataObject) throws Exception {
		if (dataObject == null || TextUtils.isEmpty(sPropExpandableStatus)) {
			setStatus(Status.UNSPECIFIED);
			return;
		}
		Object value = dataObject.get(sPropExpandableStatus);
		String sValue = value == null ? "" : value.toString().trim().toLowerCase(Locale.US);
		switch (sValue) {
			case "1":
			case "true":
			case "expanded":
				setStatus(Status.EXPANDED);
				break;
			case "0":
			case "false":
			case "collapsed":
				setStatus(Status.COLLAPSED);
				break;
			default:
				setStatus(Status.UNSPECIFIED);
				break;
		}
	}
}
