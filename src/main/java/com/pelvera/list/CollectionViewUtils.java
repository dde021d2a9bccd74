package com.pelvera.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;

import java.util.ArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Helpers shared by the views that show a collection as a list, a grid or a calendar.
 */
public final class CollectionViewUtils {
	private CollectionViewUtils() {
	}

	/**
	 * The properties of the collection whose visibility shares a bit with nMask, in mapping
	 * order.
	 */
	public static ArrayList<PropData> getListNodes(IXoneCollection dataCollection, int nMask) throws Exception {
		return getListNodes(dataCollection, nMask, null, null, null);
	}

	/**
	 * As getListNodes(dataCollection, nMask), keeping only the properties whose attribute sAttr
	 * (sDefaultValue when the property does not set it) equals sValue, ignoring case.
	 */
	public static ArrayList<PropData> getListNodes(IXoneCollection dataCollection, int nMask,
			String sAttr, String sValue, String sDefaultValue) throws Exception {
		ArrayList<PropData> lstProps = new ArrayList<PropData>();
		if (dataCollection == null) {
			return lstProps;
		}
		int nCount = dataCollection.getPropertyCount();
		for (int i = 0; i < nCount; i++) {
			String sPropName = dataCollection.PropertyName(i);
			if (StringUtils.IsEmptyString(sPropName)) {
				continue;
			}
			int nVisibility = NumberUtils.SafeToInt(dataCollection.PropVisibility(sPropName));
			if ((nVisibility & nMask) == 0) {
				continue;
			}
			if (!StringUtils.IsEmptyString(sAttr)) {
				String sAttrValue = dataCollection.FieldPropertyValue(sPropName, sAttr);
				if (StringUtils.IsEmptyString(sAttrValue)) {
					sAttrValue = sDefaultValue;
				}
				if (sAttrValue == null || !sAttrValue.equalsIgnoreCase(sValue)) {
					continue;
				}
			}
			lstProps.add(new PropData(sPropName, dataCollection.PropertyTitle(sPropName)));
		}
		return lstProps;
	}

	/**
	 * The height the list needs to show every row without scrolling: each row measured at the
	 * list width, plus the dividers.
	 */
	public static int getListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		int nWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(listView.getWidth(), 0),
				listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		int nTotalHeight = 0;
		View view = null;
		int nCount = adapter.getCount();
		for (int i = 0; i < nCount; i++) {
			view = adapter.getView(i, view, listView);
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			view.measure(nWidthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			nTotalHeight += view.getMeasuredHeight();
		}
		if (nCount > 1) {
			nTotalHeight += listView.getDividerHeight() * (nCount - 1);
		}
		return nTotalHeight + listView.getPaddingTop() + listView.getPaddingBottom();
	}
}
