package com.pelvera.list;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group row of an expandable list, with the rows shown under it.
 */
public class ExpandableListItemPropertiesV3 extends ListItemCachedV3 implements IExpandableListItem {
	private final CopyOnWriteArrayList<IListItem> lstChilds = new CopyOnWriteArrayList<IListItem>();
	private Status status = Status.UNSPECIFIED;

	public ExpandableListItemPropertiesV3(Hashtable<String, XoneCSSBaseObject> lstPropCSS,
			Hashtable<String, XoneCSSBaseObject> lstFrameCSS,
			IXoneObject dataObject,
			XoneDataLayout dataLayout) throws Exception {
		super(lstPropCSS, lstFrameCSS, dataObject, dataLayout);
	}

	@Override
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status == null ? Status.UNSPECIFIED : status;
	}

	@Override
	public CopyOnWriteArrayList<IListItem> getChilds() {
		return lstChilds;
	}
}
