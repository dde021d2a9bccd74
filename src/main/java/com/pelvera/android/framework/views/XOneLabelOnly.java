package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSLabelOnly;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

import xone.utils.StringUtils;

/**
 * The label of a field: the property title styled with the label attributes of the field
 * (label colours, font, size, alignment, width in characters). Controls embed one in front of
 * their editor; a "TL" field is a label on its own.
 */
public class XOneLabelOnly extends AppCompatTextView implements IXoneView {

	private boolean bEmbedded;
	private boolean bIsCreated;
	private IXoneCSSBaseObject cssItem;
	private IXoneObject dataObject;
	private String sPropName;

	public XOneLabelOnly(Context context) {
		super(context);
	}

	public XOneLabelOnly(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEmbedded(boolean bEmbedded) {
		this.bEmbedded = bEmbedded;
	}

	public boolean isEmbedded() {
		return bEmbedded;
	}

	@Override
	public void createView(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                       XoneDataLayout dataLayout, Boolean bForceCreate, Boolean bForceJustify, Boolean bForceFormat,
	                       Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
	                       int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                       int nZoomX, int nZoomY) throws Exception {
		this.dataObject = dataObject;
		this.sPropName = dataLayout == null || dataLayout.getPropData() == null ? null : dataLayout.getPropData().getPropName();
		if (cssItem == null && dataObject != null && !TextUtils.isEmpty(sPropName))
			cssItem = new XoneCSSLabelOnly(dataObject, sPropName, 1);
		this.cssItem = cssItem;
		applyStyle(appData, nParentWidth, nZoomX);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                    XoneDataLayout dataLayout, Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth,
	                    int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                    int nZoomX, int nZoomY) throws Exception {
		this.dataObject = dataObject;
		if (dataLayout != null && dataLayout.getPropData() != null)
			this.sPropName = dataLayout.getPropData().getPropName();
		if (cssItem != null)
			this.cssItem = cssItem;
		applyStyle(appData, nParentWidth, nZoomX);
	}

	private void applyStyle(IXoneAndroidApp appData, int nParentWidth, int nZoomX) {
		String sText;
		String sForecolor;
		String sBgColor;
		boolean bBold, bItalic, bUnderline, bShadow, bWrap, bLabelBox, bCharWidth;
		String sFontName, sAlign;
		int nFontSize, nLabelWidth;
		if (cssItem instanceof XoneCSSTextBox) {
			XoneCSSTextBox css = (XoneCSSTextBox) cssItem;
			sText = css.getLabel();
			sForecolor = css.sLabelForecolor;
			sBgColor = css.sLabelBGcolor;
			bBold = css.bLabelFontBold;
			bItalic = css.bLabelFontItalic;
			bUnderline = css.bLabelFontUnderline;
			bShadow = css.bLabelShadow;
			bWrap = css.LabelWrap;
			bLabelBox = css.bLabelBox;
			bCharWidth = css.CharWidth;
			sFontName = css.LabelFontName;
			sAlign = css.LabelAlign;
			nFontSize = css.nLabelFontSize;
			nLabelWidth = css.nLabelWidth;
		} else if (cssItem instanceof XoneCSSLabelOnly) {
			XoneCSSLabelOnly css = (XoneCSSLabelOnly) cssItem;
			sText = null;
			sForecolor = css.sLabelForecolor;
			sBgColor = css.sLabelBGcolor;
			bBold = css.bLabelFontBold;
			bItalic = css.bLabelFontItalic;
			bUnderline = css.bLabelFontUnderline;
			bShadow = css.bLabelShadow;
			bWrap = css.LabelWrap;
			bLabelBox = css.bLabelBox;
			bCharWidth = css.CharWidth;
			sFontName = css.LabelFontName;
			sAlign = css.LabelAlign;
			nFontSize = css.nLabelFontSize;
			nLabelWidth = css.nLabelWidth;
		} else {
			sText = null;
			sForecolor = null;
			sBgColor = null;
			bBold = bItalic = bUnderline = bShadow = bWrap = bCharWidth = false;
			bLabelBox = true;
			sFontName = null;
			sAlign = "left";
			nFontSize = 8;
			nLabelWidth = 0;
		}
		if (sText == null)
			sText = XoneCSSBaseObject.SafePropertyTitle(dataObject, sPropName);
		setText(sText == null ? "" : sText.replace("&", ""));
		setTextColor(StringUtils.SafeToColor(sForecolor, Color.BLACK));
		setBackgroundColor(StringUtils.SafeToColor(sBgColor, Color.TRANSPARENT));
		boolean bScale = appData != null && appData.isScaleFontsize();
		float fZoom = nZoomX > 0 ? nZoomX / 100f : 1f;
		if (nFontSize > 0)
			setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, XoneCSS.getFontSize(getContext(), nFontSize, bScale) * fZoom);
		Typeface typeface = null;
		if (!TextUtils.isEmpty(sFontName) && cssItem instanceof XoneCSSBaseObject)
			typeface = XoneCSS.loadCustomTypeFace(((XoneCSSBaseObject) cssItem).AppName, ((XoneCSSBaseObject) cssItem).ExecutionPath, sFontName);
		int nStyle = (bBold ? Typeface.BOLD : 0) | (bItalic ? Typeface.ITALIC : 0);
		setTypeface(typeface != null ? typeface : Typeface.DEFAULT, nStyle);
		if (bUnderline)
			setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		else
			setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		if (bShadow)
			setShadowLayer(1.5f, 1f, 1f, Color.GRAY);
		else
			setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		setSingleLine(!bWrap);
		if (!bWrap)
			setEllipsize(TextUtils.TruncateAt.END);

		int nGravity;
		if ("right".equalsIgnoreCase(sAlign))
			nGravity = Gravity.END | Gravity.CENTER_VERTICAL;
		else if ("center".equalsIgnoreCase(sAlign))
			nGravity = Gravity.CENTER;
		else
			nGravity = Gravity.START | Gravity.CENTER_VERTICAL;
		setGravity(nGravity);

		// The label width is given in characters.
		int nWidth;
		if (bEmbedded) {
			if (nLabelWidth > 0) {
				nWidth = bCharWidth ? XoneCSS.getEmsWidth(this, nLabelWidth) : (int) Math.ceil(getPaint().measureText("0") * nLabelWidth);
				if (nParentWidth > 0)
					nWidth = Math.min(nWidth, nParentWidth);
			} else {
				nWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		} else {
			nWidth = nParentWidth > 0 ? nParentWidth : ViewGroup.LayoutParams.MATCH_PARENT;
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			params = new LinearLayout.LayoutParams(nWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		else
			params.width = nWidth;
		setLayoutParams(params);
		setVisibility(bLabelBox || !bEmbedded ? View.VISIBLE : View.GONE);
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
		setEnabled(bEnabled);
	}
}
