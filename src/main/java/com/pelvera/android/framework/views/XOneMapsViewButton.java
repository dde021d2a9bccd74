package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.maps.support.FullScreenGoogleMapActivity;

import java.util.List;

/**
 * Contents property with viewmode "mapview" that is not embedded: a button that opens the
 * contents on a full screen map.
 */
public class XOneMapsViewButton extends XOneButton {

	private String sPropName;
	private String sContentName;
	private String sMarkerIcon;

	public XOneMapsViewButton(Context context) {
		super(context);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp oApp, IEditBaseContent vListener, IXoneObject dataObject,
	                       XoneDataLayout dataLayout, Boolean autoSize, Boolean noColor, Boolean inEditMode, Boolean disableEdit,
	                       IXoneCSSBaseObject css, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
	                       int nAlign, List<FrameBitmapData> arrBitmaps, int nZoomX, int nZoomY) throws Exception {
		super.createView(context, oApp, vListener, dataObject, dataLayout, autoSize, noColor, inEditMode, disableEdit, css,
				nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nAlign, arrBitmaps, nZoomX, nZoomY);
		readMapData(dataObject, dataLayout);
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp oApp, IEditBaseContent vListener, IXoneObject dataObject,
	                    XoneDataLayout dataLayout, Boolean disableEdit, IXoneCSSBaseObject css, int nParentWidth,
	                    int nParentHeight, int nScreenWidth, int nScreenHeight, int nAlign, List<FrameBitmapData> arrBitmaps,
	                    int nZoomX, int nZoomY) throws Exception {
		super.Refresh(context, oApp, vListener, dataObject, dataLayout, disableEdit, css, nParentWidth, nParentHeight,
				nScreenWidth, nScreenHeight, nAlign, arrBitmaps, nZoomX, nZoomY);
		readMapData(dataObject, dataLayout);
	}

	private void readMapData(IXoneObject dataObject, XoneDataLayout dataLayout) throws Exception {
		sPropName = dataLayout.getPropData().getPropName();
		sContentName = dataObject.FieldPropertyValue(sPropName, "contents");
		if (TextUtils.isEmpty(sContentName))
			sContentName = sPropName;
		sMarkerIcon = dataObject.FieldPropertyValue(sPropName, "marker-icon");
		if (TextUtils.isEmpty(getText()))
			setText(dataObject.PropertyTitle(sPropName));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		});
	}

	private void openMap() {
		final Intent intent = new Intent(getContext(), FullScreenGoogleMapActivity.class);
		intent.putExtra(FullScreenGoogleMapActivity.EXTRA_INTENT_PROP_NAME, sPropName);
		intent.putExtra(FullScreenGoogleMapActivity.EXTRA_INTENT_CONTENT_NAME, sContentName);
		if (!TextUtils.isEmpty(sMarkerIcon))
			intent.putExtra(FullScreenGoogleMapActivity.MARKER_ICON, sMarkerIcon);
		getContext().startActivity(intent);
	}
}
