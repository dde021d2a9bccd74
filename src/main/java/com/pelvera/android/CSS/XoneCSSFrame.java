/*
 * Holds the visual style of a layout frame: colors, border flags and width, corner radii, margins,
 * padding, size, alignment, z-order, elevation and parent frame. An instance is built in one of
 * three ways: by copying another frame, from fixed defaults plus a name, color and height, or by
 * reading properties of a "frame" node from settings. The settings-based constructors take an
 * IXoneObject or an IXoneCollection and can add a "grid-" prefix when nGrid is 2. After
 * construction, updateAttribute and updateGridAttribute re-read a single property chosen by name
 * suffix; the grid variant also records the new value in a MapEvaluatedAttributes. Color strings
 * become int colors through SafeToColor, which returns a default color rather than throwing.
 */
package com.pelvera.android.CSS;

import android.graphics.Color;
import android.text.TextUtils;

import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.StringUtils;

/**
 * Margins, padding, width, height and elevation are kept as the strings read from settings and are
 * never parsed here. Colors are kept both as strings (sBGColor, sBordercolor) and, for the
 * foreground only, as a parsed int.
 */
public class XoneCSSFrame extends XoneCSSBaseObject implements IUpdatableCssObject
{
	/**
	 * In the settings-based constructors, bFrameBox and bBorder together decide bDrawBorder.
	 */
	public boolean bFrameBox;
	/**
	 * Packed ARGB int. The constructors fall back to the border color and then to black. The
	 * update methods instead set it to 0 when forecolor is empty or cannot be parsed.
	 */
	public int nForecolor;
	public boolean bBorder;
	/**
	 * Whole-number radii; each defaults to 0 when read from settings and stays 0 in the
	 * name/color/height constructor.
	 */
	public int nCornerRadius, nCornerRadiusTopLeft, nCornerRadiusTopRight, nCornerRadiusBottomLeft, nCornerRadiusBottomRight;
	public boolean bBorderLeft, bBorderTop, bBorderRight, bBorderBottom;
	public String sBGColor;
	/**
	 * Only the copy constructor and the two update methods assign this field, and each update sets
	 * imageBackground to the same value.
	 */
	public String sIMGBK;
	/**
	 * Only computed in the settings-based constructors, as bFrameBox && bBorder. It is not
	 * recomputed when an update method changes bFrameBox.
	 */
	public boolean bDrawBorder;
	public String lMargin, rMargin, tMargin, bMargin;
	public String lPadding, rPadding, tPadding, bPadding;
	public String width, height;
	/**
	 * zorder defaults to -1 in the name/color/height constructor and in both IXoneObject
	 * constructors.
	 */
	public int borderWidth, zorder;
	public String elevation;
	public String imageBackground;
	public String Align;
	/**
	 * Read from the node's own "frame" property, the same property whose unprefixed value the
	 * settings-based constructors pass to the base class.
	 */
	public String ParentFrame;
	public boolean newLine;
	public String sBordercolor;

	/**
	 * Copies every field of this class after the base class copies its own state. String fields
	 * share the same immutable instances, so later reassignment on either frame does not affect
	 * the other.
	 */
	public XoneCSSFrame(XoneCSSFrame source)
	{
		super(source);

		bFrameBox = source.bFrameBox;
		nForecolor = source.nForecolor;
		bBorder = source.bBorder;
		nCornerRadius = source.nCornerRadius;
		nCornerRadiusTopLeft = source.nCornerRadiusTopLeft;
		nCornerRadiusTopRight = source.nCornerRadiusTopRight;
		nCornerRadiusBottomLeft = source.nCornerRadiusBottomLeft;
		nCornerRadiusBottomRight = source.nCornerRadiusBottomRight;
		bBorderLeft = source.bBorderLeft;
		bBorderTop = source.bBorderTop;
		bBorderRight = source.bBorderRight;
		bBorderBottom = source.bBorderBottom;

		sBGColor = source.sBGColor;
		sIMGBK = source.sIMGBK;
		bDrawBorder = source.bDrawBorder;

		lMargin = source.lMargin;
		rMargin = source.rMargin;
		tMargin = source.tMargin;
		bMargin = source.bMargin;

		lPadding = source.lPadding;
		rPadding = source.rPadding;
		tPadding = source.tPadding;
		bPadding = source.bPadding;


		width = source.width;
		height = source.height;
		borderWidth = source.borderWidth;
		zorder = source.zorder;
		elevation = source.elevation;
		imageBackground = source.imageBackground;
		Align = source.Align;
		ParentFrame = source.ParentFrame;
		newLine = source.newLine;
		sBordercolor = source.sBordercolor;
	}

	/**
	 * Builds a frame without any settings lookup. Every border flag is off, alignment is "left",
	 * margins and padding are "0" and newLine is true. For example, nHeight 40 gives height "40",
	 * while nHeight 0 or a negative value gives "100%".
	 */
	public XoneCSSFrame(String sName, String sParentFrame, String sColor, int nHeight) throws Exception
	{
		// The base class receives sName in both name slots, whereas ParentFrame below holds
		// sParentFrame.
		super(null, sName, sName);

		ParentFrame = sParentFrame;
		bFrameBox = false;
		Align = "left";

		// When no color is given, the background falls back to the fully transparent ARGB value.
		if (StringUtils.IsEmptyString(sColor))
			sBGColor = "#00000000";
		else
			sBGColor = sColor;

		nForecolor = Color.BLACK;
		sBordercolor = "#FF000000";
		borderWidth = 1;
		zorder = -1;
		lMargin = "0";
		rMargin = "0";
		tMargin = "0";
		bMargin = "0";
		lPadding = "0";
		rPadding = "0";
		tPadding = "0";
		bPadding = "0";
		imageBackground = null;
		width = "100%";
		if(nHeight > 0) height = String.valueOf(nHeight);
		else height = "100%";
		bBorder = false;
		bBorderLeft = false;
		bBorderTop = false;
		bBorderRight = false;
		bBorderBottom = false;
		bDrawBorder = false;
		newLine = true;
		elevation = "";
	}

	/**
	 * Reads each property with getPropertyWithPrefix and then passes it through
	 * getStringValueFromMultiplesValues or getIntegerValueFromMultiplesValues with a fallback.
	 * Only nGrid == 2 switches to the "grid-" keys; any other value reads the plain keys.
	 */
	public XoneCSSFrame(IXoneObject settings,
	                    String sFrameName,
	                    int nGrid) throws Exception
	{
		// The value handed to the base class is always read from the unprefixed "frame" property,
		// even when sPrefix is "grid-".
		super(null, sFrameName,
		      settings.NodePropertyValue("frame", sFrameName, "frame"));

		String sPrefix = nGrid == 2 ? "grid-" : "";

		ParentFrame = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "frame", sPrefix);
		String sFrameBox = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "framebox", sPrefix);
		bFrameBox = StringUtils.ParseBoolValue(sFrameBox, false);
		Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "align", sPrefix), "left");
		sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bgcolor", sPrefix), "#00000000");
		sBordercolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-color", sPrefix), "#FF000000");
		String sValue = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "forecolor", sPrefix);

		// The foreground color is chosen in order: forecolor, then border color, then black. For
		// example, with forecolor missing and border-color "#FF0000FF", SafeToColor hits its blue
		// shortcut and nForecolor becomes Color.BLUE.
		if (!TextUtils.isEmpty(sValue))
			nForecolor = SafeToColor(sValue);
		else if (!TextUtils.isEmpty(sBordercolor))
			nForecolor = SafeToColor(sBordercolor);
		else nForecolor = Color.BLACK;

		// Integer fallbacks are passed as strings; border width falls back to 1 and z-order to -1.
		borderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-width", sPrefix), "1");
		zorder = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "zorder", sPrefix), "-1");

		lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "lmargin", sPrefix), "0");
		rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "rmargin", sPrefix), "0");
		tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "tmargin", sPrefix), "0");
		bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bmargin", sPrefix), "0");

		lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "lpadding", sPrefix), "0");
		rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "rpadding", sPrefix), "0");
		tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "tpadding", sPrefix), "0");
		bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bpadding", sPrefix), "0");


		// Background image, width and height are stored as returned by getPropertyWithPrefix, with
		// no fallback value applied.
		imageBackground = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "imgbk", sPrefix);
		width = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "width", sPrefix);
		height = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "height", sPrefix);

		// Every border side is enabled unless settings say otherwise, because the fallback passed
		// to ParseBoolValue is true.
		bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border", sPrefix), true);
		bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-left", sPrefix), true);
		bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-top", sPrefix), true);
		bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-right", sPrefix), true);
		bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-bottom", sPrefix), true);

		// With border left at its default of true but framebox absent, bFrameBox is false, so
		// bDrawBorder is false.
		bDrawBorder = (bFrameBox && bBorder);

		// The overall radius and the four corner radii are read independently; nothing here
		// combines them.
		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius", sPrefix), "0");
		nCornerRadiusTopLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-top-left", sPrefix), "0");
		nCornerRadiusTopRight = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-top-right", sPrefix), "0");
		nCornerRadiusBottomLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-bottom-left", sPrefix), "0");
		nCornerRadiusBottomRight = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-bottom-right", sPrefix), "0");

		// Frames start on a new line unless "newline" parses as false.
		newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "newline", sPrefix), true);
		elevation = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "elevation", sPrefix), "");
	}

	/**
	 * Reads exactly the same properties and fallbacks as the three-argument IXoneObject
	 * constructor does with the plain keys, that is, with nGrid other than 2.
	 */
	public XoneCSSFrame(IXoneObject settings,
	                    String sFrameName) throws Exception
	{
		super(null, sFrameName,
		      settings.NodePropertyValue("frame", sFrameName, "frame"));

		ParentFrame = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "frame", "");
		String sFrameBox = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "framebox", "");
		bFrameBox = StringUtils.ParseBoolValue(sFrameBox, false);
		Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "align", ""), "left");
		sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bgcolor", ""), "#00000000");
		sBordercolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-color", ""), "#FF000000");
		String sValue = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "forecolor", "");

		if (!TextUtils.isEmpty(sValue))
			nForecolor = SafeToColor(sValue);
		else if (!TextUtils.isEmpty(sBordercolor))
			nForecolor = SafeToColor(sBordercolor);
		else nForecolor = Color.BLACK;

		borderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-width", ""), "1");
		zorder = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "zorder", ""), "-1");

		lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "lmargin", ""), "0");
		rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "rmargin", ""), "0");
		tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "tmargin", ""), "0");
		bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bmargin", ""), "0");

		lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "lpadding", ""), "0");
		rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "rpadding", ""), "0");
		tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "tpadding", ""), "0");
		bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bpadding", ""), "0");

		imageBackground = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "imgbk", "");
		width = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "width", "");
		height = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "height", "");

		bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border", ""), true);
		bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-left", ""), true);
		bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-top", ""), true);
		bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-right", ""), true);
		bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-bottom", ""), true);

		bDrawBorder = (bFrameBox && bBorder);

		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius", ""), "0");
		nCornerRadiusTopLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-top-left", ""), "0");
		nCornerRadiusTopRight = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-top-right", ""), "0");
		nCornerRadiusBottomLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-bottom-left", ""), "0");
		nCornerRadiusBottomRight = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-bottom-right", ""), "0");

		newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "newline", ""), true);
		elevation = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "elevation", ""), "");
	}

	/**
	 * Collection-based counterpart of the IXoneObject constructor with the same prefix rule. It
	 * differs in three ways: border flags come from the "text-border" keys, the forecolor value is
	 * trimmed, and zorder is not read.
	 */
	public XoneCSSFrame(IXoneCollection settings,
	                    String sFrameName,
	                    int nGrid) throws Exception
	{
		super(null, sFrameName,
		      settings.NodePropertyValue("frame", sFrameName, "frame"));

		String sPrefix = nGrid == 2 ? "grid-" : "";

		ParentFrame = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "frame", sPrefix);
		String sFrameBox = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "framebox", sPrefix);
		bFrameBox = StringUtils.ParseBoolValue(sFrameBox, false);
		Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "align", sPrefix), "left");
		sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bgcolor", sPrefix), "#00000000");
		sBordercolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-color", sPrefix), "#FF000000");
		// Trimming makes a whitespace-only forecolor count as empty, so the border color is used
		// instead.
		String sValue = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "forecolor", sPrefix).trim();

		if (!TextUtils.isEmpty(sValue))
			nForecolor = SafeToColor(sValue);
		else if (!TextUtils.isEmpty(sBordercolor))
			nForecolor = SafeToColor(sBordercolor);
		else nForecolor = Color.BLACK;

		borderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-width", sPrefix), "1");

		lMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "lmargin", sPrefix), "0");
		rMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "rmargin", sPrefix), "0");
		tMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "tmargin", sPrefix), "0");
		bMargin = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bmargin", sPrefix), "0");

		lPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "lpadding", sPrefix), "0");
		rPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "rpadding", sPrefix), "0");
		tPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "tpadding", sPrefix), "0");
		bPadding = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bpadding", sPrefix), "0");

		imageBackground = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "imgbk", sPrefix);
		width = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "width", sPrefix);
		height = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "height", sPrefix);
		// In this constructor the border flags use the "text-border" property names, while
		// bDrawBorder is still derived from bFrameBox && bBorder.
		bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "text-border", sPrefix), true);
		bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "text-border-left", sPrefix), true);
		bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "text-border-top", sPrefix), true);
		bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "text-border-right", sPrefix), true);
		bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "text-border-bottom", sPrefix), true);
		bDrawBorder = (bFrameBox && bBorder);

		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius", sPrefix), "0");
		nCornerRadiusTopLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-top-left", sPrefix), "0");
		nCornerRadiusTopRight = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-top-right", sPrefix), "0");
		nCornerRadiusBottomLeft = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-bottom-left", sPrefix), "0");
		nCornerRadiusBottomRight = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "border-corner-radius-bottom-right", sPrefix), "0");

		newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "newline", sPrefix), true);
		elevation = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "elevation", sPrefix), "");
	}

	/**
	 * Re-reads one property of this frame, using sMediaQuery as the key prefix. The property is
	 * matched by suffix in the order framebox, align, bgcolor, forecolor, imgbk, and the first
	 * match wins. For example, "text-align" updates Align, while properties such as margins or
	 * borders are ignored.
	 */
	@Override
	public void updateAttribute(IXoneObject settings,
	                            String sFrameName,
	                            String sProperty,
	                            String sMediaQuery) throws Exception
	{
		// Only the text after the first "##" is used as the frame name, so "x##main" becomes
		// "main". A name without "##" is used unchanged.
		int separator_pos = sFrameName.indexOf("##");

		// The + 2 skips both characters of the separator.
		if (separator_pos >= 0)
			sFrameName = sFrameName.substring(separator_pos + 2);

		if (sProperty.endsWith("framebox"))
		{
			String sFrameBox = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "framebox", sMediaQuery);
			bFrameBox = StringUtils.ParseBoolValue(sFrameBox, false);
		} else if (sProperty.endsWith("align"))
			Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "align", sMediaQuery), "left");
		else if (sProperty.endsWith("bgcolor"))
			sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bgcolor", sMediaQuery), "#00000000");
		else if (sProperty.endsWith("forecolor"))
		{
			// Unlike the constructors, there is no fallback to the border color or to black. An
			// empty or unparseable value yields 0, which is the fully transparent color.
			String sValue = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "forecolor", sMediaQuery);

			if (!TextUtils.isEmpty(sValue))
				nForecolor = SafeToColor(sValue, 0);
			else
				nForecolor = 0;
		} else if (sProperty.endsWith("imgbk"))
		{
			// Both fields receive the same string, with "" as the fallback.
			sIMGBK = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "imgbk", sMediaQuery), "");
			imageBackground = sIMGBK;
		}
	}

	/**
	 * Same suffix dispatch and name handling as updateAttribute, but the prefix is always "grid-".
	 * Each recognized change is also recorded in mapAttributes under the frame name and property
	 * name; unmatched properties leave both the frame and the map unchanged.
	 */
	@Override
	public void updateGridAttribute(MapEvaluatedAttributes mapAttributes,
	                                IXoneObject settings,
	                                String sFrameName,
	                                String sProperty) throws Exception
	{
		int separator_pos = sFrameName.indexOf("##");

		if (separator_pos >= 0)
			sFrameName = sFrameName.substring(separator_pos + 2);

		if (sProperty.endsWith("framebox"))
		{
			String sFrameBox = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "framebox", "grid-");
			bFrameBox = StringUtils.ParseBoolValue(sFrameBox, false);
			// The map receives the parsed value: a boolean for framebox and resolved strings for
			// align and bgcolor.
			mapAttributes.addAttribute(sFrameName, "framebox", bFrameBox);
		} else if (sProperty.endsWith("align"))
		{
			Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "align", "grid-"), "left");
			mapAttributes.addAttribute(sFrameName, "align", Align);
		} else if (sProperty.endsWith("bgcolor"))
		{
			sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "bgcolor", "grid-"), "#00000000");
			mapAttributes.addAttribute(sFrameName, "bgcolor", sBGColor);
		} else if (sProperty.endsWith("forecolor"))
		{
			String sValue = XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "forecolor", "grid-");

			if (!TextUtils.isEmpty(sValue))
				nForecolor = SafeToColor(sValue, 0);
			else
				nForecolor = 0;

			// The raw forecolor string is recorded, not the parsed nForecolor, so an empty or
			// unparseable value is stored as read.
			mapAttributes.addAttribute(sFrameName, "forecolor", sValue);
		} else if (sProperty.endsWith("imgbk"))
		{
			sIMGBK = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(settings, "frame", sFrameName, "imgbk", "grid-"), "");
			imageBackground = sIMGBK;
			mapAttributes.addAttribute(sFrameName, "imgbk", sIMGBK);
		}
	}

	/**
	 * Convenience overload whose fallback is black; the constructors use it, and the update
	 * methods use the two-argument form with 0.
	 */
	private static int SafeToColor(String sValue)
	{
		return SafeToColor(sValue, Color.BLACK);
	}

	/**
	 * Converts a color string to an int and never throws. Empty input and "##FLD_" values return
	 * defaultColor, a few literal strings take fixed shortcuts, and everything else goes to
	 * Color.parseColor. For example, "#12" fails to parse, the exception is caught, and
	 * defaultColor is returned.
	 */
	private static int SafeToColor(String sValue, int defaultColor)
	{
		if (TextUtils.isEmpty(sValue))
			return defaultColor;

		// These exact-match shortcuts skip parsing for the transparent, black and blue literals
		// used as defaults in this class. Any other spelling, such as lowercase, goes through
		// Color.parseColor.
		if(sValue.equals("#00000000"))
			return 0x00000000;

		if(sValue.equals("#FF000000") || sValue.equals("#000000"))
			return Color.BLACK;

		if(sValue.equals("#FF0000FF"))
			return Color.BLUE;

		// Strings starting with "##FLD_" are not resolved here and take the default color.
		if(sValue.startsWith("##FLD_"))
			return defaultColor;

		try
		{
			// Color.parseColor throws IllegalArgumentException for formats it does not accept. The
			// catch below turns that, or any other exception, into defaultColor.
			return Color.parseColor(sValue);
		} catch (Exception e)
		{
			// The stack trace is printed and the caller still gets defaultColor, so a bad color
			// never aborts frame construction or an update.
			e.printStackTrace();
			return defaultColor;
		}
	}
}
