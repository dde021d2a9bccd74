/*
 * Reads a label's styling for one property, such as colours, font, alignment, wrapping, width and
 * padding, into public fields, all set once in the constructor. The PropData constructor only
 * forwards the property name. A mask of 2 selects "grid-" prefixed lookups and gives a grid header
 * item no label width. Font and alignment lookups pass both a label-specific and a general
 * attribute name.
 */
package com.pelvera.android.CSS;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

public class XoneCSSLabelOnly extends XoneCSSBaseObject {
	public String	LabelAlign;
	public String 	sLabelBGcolor ;
	public String 	sLabelForecolor;
	public String LabelFontName;
	public boolean bLabelFontBold;
	public boolean bLabelFontUnderline;
	public boolean bLabelFontItalic;
	public boolean bLabelShadow;
	public int nLabelFontSize;
	public boolean bLabelBox;
	public String sLabelWidth;
	public int nLabelWidth;
	public boolean LabelWrap;
	public boolean autoFontsize;
	public boolean CharWidth;
	public String lPadding;
	public String tPadding;
	public String rPadding;
	public String bPadding;
	public String sWidth;
    /**
     * Kept after construction so the grid-header check can test whether this label belongs to a
     * grid.
     */
    private int nMask;


	public XoneCSSLabelOnly (IXoneObject obj, PropData propData, int nMask) throws Exception {
		this(obj, propData.getPropName(), nMask);
	}

	public XoneCSSLabelOnly(IXoneObject obj, String sPropName, int nMask) throws Exception { 
		super(obj, sPropName, nMask);
        this.nMask = nMask;
		String sPrefix = (nMask == 2) ? "grid-" : "";
		// Comes from the owning application, not from the property, so every label of the same app
		// gets the same value.
		CharWidth = obj.getOwnerApp().isCharWidthCompatibility();
		// The label box defaults to true when the attribute is missing, while every other boolean
		// flag here defaults to false.
		bLabelBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(obj, sPropName, "labelbox", sPrefix), true);
		// Missing colours fall back to ARGB hex strings: "#FF000000" is opaque black text, and
		// "#00000000" below is a fully transparent background.
		sLabelForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "forecolor"), "#FF000000");
		sLabelBGcolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(obj, sPropName, "bgcolor", sPrefix), "#00000000");
		bLabelFontBold = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "labelfont-bold", "fontbold"), false);
		bLabelFontUnderline = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "labelfont-underline", "fontunderline"), false);
		bLabelFontItalic = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "labelfont-italic", "fontitalic"), false);
		LabelFontName = XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "labelfont-name", "fontname");
		bLabelShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(obj, sPropName, "labelshadow", sPrefix), false);
		// If no usable size is found, the string "8" is passed as the fallback.
		nLabelFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "labelfontsize", "fontsize"), "8");
		LabelAlign = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "label-align", "align"), "left");
		LabelWrap = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(obj, sPropName, "label-wrap", sPrefix), false);
		autoFontsize = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(obj, sPropName, "auto-fontsize", sPrefix), false);
		// The "grid-header" property is read without a prefix and only checked when the mask is 2.
		// An unparsable value counts as false.
		if ((this.nMask == 2) && StringUtils.ParseBoolValue(SafeFieldPropertyValue(obj, sPropName, "grid-header"), false)) {
			//Si es un objeto "head" del grid no le dibuja el label
			sLabelWidth = "0";
			nLabelWidth = 0;
		}
		else {
			sLabelWidth = XoneCSS.getPropertyWithPrefix(obj, sPropName, "labelwidth", sPrefix);
			// A width string that is missing or unparsable falls back to "8". The raw string is
			// still kept in sLabelWidth.
			nLabelWidth = XoneCSS.getIntegerValueFromMultiplesValues(sLabelWidth, "8");
		}
		lPadding = XoneCSS.getPropertyWithPrefix(obj, sPropName, "lpadding", sPrefix);
		tPadding = XoneCSS.getPropertyWithPrefix(obj, sPropName, "tpadding", sPrefix);
		rPadding = XoneCSS.getPropertyWithPrefix(obj, sPropName, "rpadding", sPrefix);
		bPadding = XoneCSS.getPropertyWithPrefix(obj, sPropName, "bpadding", sPrefix);
		// The width is kept as the raw attribute string and is not parsed here.
		sWidth = XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "width" );
	}
	
}
