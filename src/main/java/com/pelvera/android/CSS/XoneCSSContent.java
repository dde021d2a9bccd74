package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

/**
 * Style of a content (list) property: background, border and corner radius.
 */
public class XoneCSSContent extends XoneCSSBaseObject {

	public String sBGColor;
	public boolean bBorder;
	public String sBorderColor;
	public int nBorderWidth;
	public int nCornerRadius;

	public XoneCSSContent(IXoneObject obj, PropData propData) throws Exception {
		this(obj, propData.getPropName());
	}

	public XoneCSSContent(IXoneObject obj, String sPropName) throws Exception {
		super(obj, sPropName, 0);
		sBGColor = XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, "", "bgcolor");
		bBorder = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, "", "border"), false);
		sBorderColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, "", "border-color"), "#FF000000");
		nBorderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, "", "border-width"), "1");
		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, "", "border-corner-radius"), "0");
	}
}
