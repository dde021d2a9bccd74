package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneObject;

/**
 * Image property of a list row: src is the image path held by the field when the style is read.
 */
public class XoneCSSImage extends XoneCSSBaseObject {

	public String src;

	public XoneCSSImage(IXoneObject obj, String sPropName, int mask) throws Exception {
		super(obj, sPropName, mask);
		src = SafeGetRawStringField(obj, sPropName);
	}
}
