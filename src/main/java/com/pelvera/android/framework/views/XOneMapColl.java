package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

/**
 * Linked field (mapcol / mapfld) shown as its label, a read-only text with the linked value, a
 * button that opens the linked collection to choose a record and a button that clears the link.
 * The clicks go to the container, which does the choosing and clearing.
 */
public class XOneMapColl extends LinearLayout implements IXoneView, IViewAssignable {

	private IXoneObject dataObject;
	private String sProp;
	private XoneCSSTextBox cssItem;
	private XOneLabelOnly vLabel;
	private EditText vText;
	private ImageButton vChooseButton;
	private ImageButton vDeleteButton;
	private boolean bIsCreated;
	private boolean bDisableEdit;

	public XOneMapColl(Context context) {
		super(context);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                       XoneDataLayout dataLayout, Boolean bForceCreate, Boolean bForceJustify, Boolean bForceFormat,
	                       Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
	                       int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                       int nZoomX, int nZoomY) throws Exception {
		this.dataObject = dataObject;
		this.sProp = dataLayout.getPropData().getPropName();
		this.cssItem = cssItem instanceof XoneCSSTextBox ? (XoneCSSTextBox) cssItem : new XoneCSSTextBox(dataObject, sProp, 1);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setTag(sProp);
		removeAllViews();

		vLabel = new XOneLabelOnly(context);
		vLabel.setEmbedded(true);
		vLabel.setId(R.id.labelview);
		vLabel.createView(context, appData, parent, dataObject, dataLayout, bForceCreate, bForceJustify, bForceFormat,
				bIgnoresVisibility, this.cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
		addView(vLabel);

		vText = new EditText(context);
		vText.setId(R.id.editmapcolltext);
		vText.setTag(sProp);
		vText.setInputType(InputType.TYPE_NULL);
		vText.setKeyListener(null);
		vText.setSingleLine(true);
		vText.setOnFocusChangeListener(parent);
		vText.setOnClickListener(parent);
		addView(vText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		vChooseButton = new ImageButton(context);
		vChooseButton.setId(R.id.editmapcollbutton);
		vChooseButton.setTag(sProp);
		vChooseButton.setImageResource(android.R.drawable.ic_menu_search);
		vChooseButton.setOnClickListener(parent);
		addView(vChooseButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		vDeleteButton = new ImageButton(context);
		vDeleteButton.setId(R.id.editmapcolldelete);
		vDeleteButton.setTag(sProp);
		vDeleteButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		vDeleteButton.setOnClickListener(parent);
		addView(vDeleteButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		XoneCSS.applyFormatToTextBoxV3(context, this, vText, this.cssItem, true, appData != null && appData.isScaleFontsize(), appData == null ? null : appData.getExecutionPath());
		applyState(bIgnoresVisibility);
		refreshValue(dataObject, sProp);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                    XoneDataLayout dataLayout, Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth,
	                    int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                    int nZoomX, int nZoomY) throws Exception {
		if (!bIsCreated) {
			createView(context, appData, parent, dataObject, dataLayout, false, false, false, bIgnoresVisibility, cssItem,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
			return;
		}
		this.dataObject = dataObject;
		if (cssItem instanceof XoneCSSTextBox)
			this.cssItem = (XoneCSSTextBox) cssItem;
		vLabel.Refresh(context, appData, parent, dataObject, dataLayout, bIgnoresVisibility, this.cssItem, nParentWidth, nParentHeight,
				nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
		applyState(bIgnoresVisibility);
		refreshValue(dataObject, sProp);
	}

	private void applyState(Boolean bIgnoresVisibility) throws Exception {
		bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, sProp);
		vChooseButton.setEnabled(!bDisableEdit);
		vDeleteButton.setVisibility(bDisableEdit ? View.GONE : View.VISIBLE);
		if (!Boolean.TRUE.equals(bIgnoresVisibility) && cssItem.disableVisible)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);
	}

	@Override
	public void refreshValue(IXoneObject dataObject, String sPropName) throws Exception {
		if (vText != null)
			vText.setText(dataObject.GetRawStringField(sPropName));
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return cssItem;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
		if (vChooseButton != null)
			vChooseButton.setEnabled(bEnabled && !bDisableEdit);
		if (vDeleteButton != null)
			vDeleteButton.setEnabled(bEnabled && !bDisableEdit);
	}
}
