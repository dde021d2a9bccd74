package com.pelvera.android.framework.views.picturemap;

import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;

import java.util.Hashtable;
import java.util.Map;

/**
 * A record shown on a picture map: its cached list values plus the marker icons. The picture
 * properties map attribute names ("icon", "icon-touch", "x", "y") to the fields that hold them;
 * a name that is not a field of the record is taken as the value itself.
 */
public class XonePictureItemProperties extends ListItemCachedV3 {

	private final String sIcon;
	private final String sIconTouch;
	private final String sX;
	private final String sY;

	public XonePictureItemProperties(Hashtable<String, XoneCSSBaseObject> lstPropCSS,
	                                 Hashtable<String, XoneCSSBaseObject> lstFrameCSS,
	                                 IXoneObject dataObject,
	                                 XoneDataLayout dataLayout,
	                                 Map<String, String> mapPictureProperties) throws Exception {
		super(lstPropCSS, lstFrameCSS, dataObject, dataLayout);
		sIcon = resolve(dataObject, mapPictureProperties, "icon");
		sIconTouch = resolve(dataObject, mapPictureProperties, "icon-touch");
		sX = resolve(dataObject, mapPictureProperties, "x");
		sY = resolve(dataObject, mapPictureProperties, "y");
	}

	private static String resolve(IXoneObject dataObject, Map<String, String> mapPictureProperties, String sAttribute) {
		if (mapPictureProperties == null)
			return null;
		final String sName = mapPictureProperties.get(sAttribute);
		if (TextUtils.isEmpty(sName))
			return null;
		try {
			if (!TextUtils.isEmpty(dataObject.FieldPropertyValue(sName, "type")))
				return dataObject.GetRawStringField(sName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sName;
	}

	public String getIcon() {
		return sIcon;
	}

	public String getIconTouch() {
		return sIconTouch;
	}

	public String getX() {
		return sX;
	}

	public String getY() {
		return sY;
	}
}
