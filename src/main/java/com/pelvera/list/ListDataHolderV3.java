package com.pelvera.list;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSButton;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;

import xone.utils.StringUtils;

/**
 * The CSS objects shared by every row of a list: one per field of the list layout, and one per
 * frame (and field) under the key "##FRAME##" + name. Each row clones these tables.
 */
public class ListDataHolderV3 {
	private final Hashtable<String, XoneCSSBaseObject> lstPropCSS = new Hashtable<String, XoneCSSBaseObject>();
	private final Hashtable<String, XoneCSSBaseObject> lstFrameCSS = new Hashtable<String, XoneCSSBaseObject>();
	private final IXoneCollection dataCollection;
	private final int nMode;
	private final boolean bIncludeMoreThanOneRow;

	/**
	 * @param nMode 2 reads the "grid-" prefixed attributes of the collection
	 */
	public ListDataHolderV3(IXoneCollection dataCollection, XoneDataLayout dataLayout, int nMode,
			boolean bIncludeMoreThanOneRow) throws Exception {
		this.dataCollection = dataCollection;
		this.nMode = nMode;
		this.bIncludeMoreThanOneRow = bIncludeMoreThanOneRow;
		if (dataCollection != null && dataLayout != null) {
			addLayout(dataLayout);
		}
	}

	private void addLayout(XoneDataLayout layout) throws Exception {
		for (XoneDataLayout child : layout.values()) {
			addNode(child);
		}
		for (XoneDataLayout child : layout.getFloatingLayouts().values()) {
			addNode(child);
		}
	}

	private void addNode(XoneDataLayout node) throws Exception {
		if (node.getPropData() == null) {
			addLayout(node);
			return;
		}
		String sName = node.getPropData().getPropName();
		if (node.isContainer()) {
			if (!node.isGroup() && !StringUtils.IsEmptyString(sName)) {
				String sKey = "##FRAME##" + sName;
				if (!lstFrameCSS.containsKey(sKey)) {
					lstFrameCSS.put(sKey, new XoneCSSFrame(dataCollection, sName, nMode));
				}
			}
			addLayout(node);
			return;
		}
		if (StringUtils.IsEmptyString(sName) || lstPropCSS.containsKey(sName)) {
			return;
		}
		String sType = dataCollection.FieldPropertyValue(sName, "type");
		if (sType != null && sType.startsWith("B")) {
			lstPropCSS.put(sName, new XoneCSSButton(dataCollection, sName, nMode));
		} else {
			lstPropCSS.put(sName, new XoneCSSTextBox(dataCollection, sName, nMode, bIncludeMoreThanOneRow));
		}
		// A row drawn as one field alone (a combo's rows) takes that field's CSS as its frame's.
		lstFrameCSS.put("##FRAME##" + sName, lstPropCSS.get(sName));
	}

	public Hashtable<String, XoneCSSBaseObject> getListPropCSS() {
		return lstPropCSS;
	}

	public Hashtable<String, XoneCSSBaseObject> getListFrameCSS() {
		return lstFrameCSS;
	}
}
