package com.pelvera.list;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

/**
 * Lookups of the action nodes of a contents shown by a content view: the node run when a row is
 * selected ("selecteditem"), long pressed ("longpressitem"), or any other named node.
 */
public final class XoneContentBase {
	public static final String SELECTED_ITEM_NODE = "selecteditem";
	public static final String LONG_PRESS_ITEM_NODE = "longpressitem";

	private XoneContentBase() {
	}

	/**
	 * The node is looked for in the collection of the contents, then inside the contents node of
	 * the owner collection. Null when neither has it, or when the mappings cannot be read.
	 */
	public static IXmlNode getItemNode(IXoneObject dataObject, String sContentsName, String sNodeName) {
		try {
			return findItemNode(dataObject, sContentsName, sNodeName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static IXmlNode findItemNode(IXoneObject dataObject, String sContentsName, String sNodeName) throws Exception {
		if (dataObject == null || StringUtils.IsEmptyString(sContentsName) || StringUtils.IsEmptyString(sNodeName)) {
			return null;
		}
		IXoneCollection contents = dataObject.Contents(sContentsName);
		if (contents != null) {
			IXmlNode node = contents.GetNode(sNodeName);
			if (node != null) {
				return node;
			}
		}
		IXoneCollection owner = dataObject.getOwnerCollection();
		if (owner == null) {
			return null;
		}
		IXmlNode contentsNode = owner.GetNode("contents", "name", sContentsName);
		if (contentsNode == null) {
			return null;
		}
		return contentsNode.SelectSingleNode(sNodeName);
	}

	public static IXmlNode getSelectedItemNode(IXoneObject dataObject, String sContentsName) {
		return getItemNode(dataObject, sContentsName, SELECTED_ITEM_NODE);
	}

	public static IXmlNode getLongPressItemNode(IXoneObject dataObject, String sContentsName) {
		return getItemNode(dataObject, sContentsName, LONG_PRESS_ITEM_NODE);
	}
}
