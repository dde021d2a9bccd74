package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.util.List;

import xone.utils.StringUtils;

/**
 * One row of a collection list in list mode: a cell per listed property, showing the item's
 * value (or, for the header row, the property title) with the property's grid style. The row
 * background is the item's colour view; a selected row gets its selection border.
 */
public class MainListCollItem extends LinearLayout {

	private final IXoneCollection dataCollection;
	private final int nMaxWidth;
	private final int nMaxHeight;
	private final int nZoomX;
	private final int nZoomY;

	public MainListCollItem(Context context, IXoneCollection dataCollection, IListItem item, List<PropData> lstPropData,
	                        int nMaxWidth, int nMaxHeight, int nZoomX, int nZoomY) throws Exception {
		super(context);
		this.dataCollection = dataCollection;
		this.nMaxWidth = nMaxWidth;
		this.nMaxHeight = nMaxHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		final int nPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		setPadding(nPadding, nPadding, nPadding, nPadding);
		Refresh(item, lstPropData);
	}

	/**
	 * Rebuilds the cells for item (rows are recycled by the list).
	 */
	public void Refresh(IListItem item, List<PropData> lstPropData) throws Exception {
		removeAllViews();
		if (item == null || lstPropData == null)
			return;
		// Rows are ListItemProperties too, each over its object; the header has none.
		final boolean bHeader = item instanceof ListItemProperties && ((ListItemProperties) item).getRealDataObject() == null;
		final float fZoom = nZoomX > 0 ? nZoomX / 100f : 1f;
		for (PropData propData : lstPropData) {
			final String sProp = propData.getPropName();
			final TextView vCell = new TextView(getContext());
			vCell.setTag(sProp);
			vCell.setSingleLine(true);
			vCell.setEllipsize(TextUtils.TruncateAt.END);
			final int nCellPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
			vCell.setPadding(nCellPadding, 0, nCellPadding, 0);

			final IXoneCSSBaseObject css = item.getItem(sProp);
			CharSequence sText;
			if (bHeader)
				sText = css instanceof XoneCSSTextBox ? ((XoneCSSTextBox) css).getLabel() : XoneCSSBaseObject.SafePropertyTitle(dataCollection, sProp);
			else if (item instanceof IXoneObject)
				sText = ((IXoneObject) item).GetRawStringField(sProp);
			else
				sText = css instanceof XoneCSSTextBox ? ((XoneCSSTextBox) css).getValue() : "";
			vCell.setText(sText == null ? "" : sText);

			int nWeight = 1;
			if (css instanceof XoneCSSTextBox) {
				final XoneCSSTextBox textCss = (XoneCSSTextBox) css;
				vCell.setTextColor(StringUtils.SafeToColor(bHeader ? textCss.sLabelForecolor : textCss.sTextForecolorEnable, Color.BLACK));
				if (textCss.nTextFontSize > 0)
					vCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textCss.nTextFontSize * fZoom);
				final boolean bBold = bHeader || textCss.bTextFontBold;
				vCell.setTypeface(Typeface.DEFAULT, (bBold ? Typeface.BOLD : 0) | (textCss.bTextFontItalic ? Typeface.ITALIC : 0));
				if ("right".equalsIgnoreCase(textCss.TextAlign))
					vCell.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				else if ("center".equalsIgnoreCase(textCss.TextAlign))
					vCell.setGravity(Gravity.CENTER);
				if (textCss.nTextGridFieldSize > 0)
					nWeight = textCss.nTextGridFieldSize;
			} else if (bHeader) {
				vCell.setTypeface(Typeface.DEFAULT_BOLD);
			}
			addView(vCell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, nWeight));
		}

		final GradientDrawable background = new GradientDrawable();
		background.setColor(StringUtils.SafeToColor(item.getColorView(), Color.TRANSPARENT));
		if (item.isSelected() && item.getSelectedBorderWidth() > 0)
			background.setStroke(item.getSelectedBorderWidth(), item.getSelectedBorderColor());
		else if (item.getBorderWidth() > 0)
			background.setStroke(item.getBorderWidth(), item.getBorderColor());
		setBackground(background);
		final int nCellHeight = item.getCellHeight(getContext(), nMaxWidth, nMaxHeight, 0);
		if (nCellHeight > 0)
			setMinimumHeight(nCellHeight);
	}
}
