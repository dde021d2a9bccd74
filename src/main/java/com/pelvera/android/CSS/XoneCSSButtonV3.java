/*
 * Reads a button's images, corner radius, elevation and title for one property, on top of what the
 * base button class reads, and refreshes them when a single attribute is re-evaluated. Both
 * constructors read the same values, one from a collection and one from an object plus its layout
 * data. A mask of 2 makes every prefixed lookup use "grid-". updateAttribute refreshes the
 * matching field and then always calls the base class. updateGridAttribute always uses the grid
 * prefix, stores the new value in the evaluated-attribute map, and hands only attributes it
 * doesn't handle to the base class.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

public class XoneCSSButtonV3 extends XoneCSSButton {
	
	public String sImage;
	public String sImageDisabled;
	/**
	 * The selected image accepts two spellings: "img-sel" is tried first and "imgsel" only when
	 * that comes back empty. The same fallback is repeated everywhere this field is set.
	 */
	public String sImageSelected;
	/**
	 * "-1" is passed as the fallback when the corner radius is parsed, so the field is not left at
	 * zero when the attribute is absent.
	 */
	public int nCornerRadius;
	public String elevation;
	public String title;

	public XoneCSSButtonV3(IXoneCollection coll, String sPropName, int nMask) throws Exception { 
		super(coll, sPropName, nMask);
		// Only a mask of 2 switches the lookups to grid attributes; any other mask uses an empty
		// prefix.
		String sPrefix = (nMask == 2) ? "grid-" : "";
		sImage = XoneCSS.getPropertyWithPrefix(coll, sPropName, "img", sPrefix);
		sImageDisabled = XoneCSS.getPropertyWithPrefix(coll, sPropName, "img-disabled", sPrefix);
		sImageSelected = XoneCSS.getPropertyWithPrefix(coll, sPropName, "img-sel", sPrefix);
		if (TextUtils.isEmpty(sImageSelected)) {
			sImageSelected = XoneCSS.getPropertyWithPrefix(coll, sPropName, "imgsel", sPrefix);
		}
		String sCornerRadius = XoneCSS.getStringValueFromObjectAttrs(coll, sPropName, sPrefix, "border-corner-radius");
		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(sCornerRadius, "-1");
		// Elevation is read directly as a field property rather than through the prefix helper, so
		// the grid prefix never applies to it.
		elevation = coll.FieldPropertyValue(sPropName, "elevation");
		title = XoneCSS.getPropertyWithPrefix(coll, sPropName, "title", sPrefix);
	}

	public XoneCSSButtonV3(IXoneObject obj, XoneDataLayout data, int nMask) throws Exception { 
		super(obj, data, nMask);
		String sPropName = data.getPropData().getPropName();
		String sPrefix = (nMask == 2) ? "grid-" : "";
		sImage = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img", sPrefix);
		sImageDisabled = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img-disabled", sPrefix);
		sImageSelected = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img-sel", sPrefix);
		if (TextUtils.isEmpty(sImageSelected)) {
			sImageSelected = XoneCSS.getPropertyWithPrefix(obj, sPropName, "imgsel", sPrefix);
		}
		String sCornerRadius = XoneCSS.getStringValueFromObjectAttrs(obj, sPropName, sPrefix, "border-corner-radius");
		nCornerRadius = XoneCSS.getIntegerValueFromMultiplesValues(sCornerRadius, "-1");
		elevation = obj.FieldPropertyValue(sPropName, "elevation");
		title = XoneCSS.getPropertyWithPrefix(obj, sPropName, "title", sPrefix);
	}

	@Override
	public void 		updateAttribute(IXoneObject obj, String sPropName, String attr, String sPrefix) throws Exception { 
		// An empty attribute returns at once, so the base class is not asked to update either.
		if (TextUtils.isEmpty(attr))
			return;
		switch (attr) {
		case "img-sel":
			sImageSelected = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img-sel", sPrefix);
			if (TextUtils.isEmpty(sImageSelected)) {
				sImageSelected = XoneCSS.getPropertyWithPrefix(obj, sPropName, "imgsel", sPrefix);
			}
			break;
		case "img":
			sImage = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img", sPrefix);
			break;
		case "img-disabled":
			sImageDisabled = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img-disabled", sPrefix);
			break;
		case "title":
			title = XoneCSS.getPropertyWithPrefix(obj, sPropName, "title", sPrefix);
			break;
		}
		// The base class runs for every non-empty attribute, including the four handled above, so
		// it can refresh its own fields for the same attribute.
		super.updateAttribute(obj, sPropName, attr, sPrefix);
	}

	@Override
	public void 		updateGridAttribute(MapEvaluatedAttributes mapEvaluatedAttributes, IXoneObject obj, String sPropName, String attr) throws Exception { 
		if (TextUtils.isEmpty(attr))
			return;
		// The prefix is fixed here rather than taken from the mask, because this path only handles
		// grid rows.
		String sPrefix = "grid-";
		switch (attr) {
		case "img-sel":
			sImageSelected = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img-sel", sPrefix);
			if (TextUtils.isEmpty(sImageSelected)) {
				sImageSelected = XoneCSS.getPropertyWithPrefix(obj, sPropName, "imgsel", sPrefix);
			}
			// The value is stored in the map even when both spellings come back empty.
			mapEvaluatedAttributes.addAttribute(sPropName, "img-sel", sImageSelected);
			break;
		case "img":
			sImage = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img", sPrefix);
			mapEvaluatedAttributes.addAttribute(sPropName, "img", sImage);
			break;
		case "img-disabled":
			sImageDisabled = XoneCSS.getPropertyWithPrefix(obj, sPropName, "img-disabled", sPrefix);
			mapEvaluatedAttributes.addAttribute(sPropName, "img-disabled", sImageDisabled);
			break;
		case "title":
			title = XoneCSS.getPropertyWithPrefix(obj, sPropName, "title", sPrefix);
			mapEvaluatedAttributes.addAttribute(sPropName, "title", title);
			break;
		// Only attributes not handled above reach the base class, unlike updateAttribute, which
		// always calls it.
		default:
			super.updateGridAttribute(mapEvaluatedAttributes, obj, sPropName, attr);
			break;
		}
	}
}
