/*
 * Adapts a collection of list items to a spinner, drawing the closed spinner as an edit-style
 * field and each drop-down row as a content frame page. Items arrive through addItem, which hops
 * onto the UI thread when needed, and are read by getView and getDropDownView. Cell sizes are
 * worked out once in init, from the collection's cell-width, width, cell-height and height
 * properties, and are reused for every row's layout params. The row marked as selected is the last
 * position passed to getView. Rows near the end of the loaded data ask the collection view to
 * fetch more records.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

public class XoneSpinnerAdapter  extends BaseAdapter implements SpinnerAdapter, IXoneListAdapter {
	/**
	 * Positions already shown in the drop-down, kept as strings and added once each.
	 */
	private final ArrayList<String> lstSections = new ArrayList<>();
	/**
	 * Copy-on-write, so the UI can read the list while items are being appended.
	 */
	private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<>();
	private final IXoneCollection dataCollection;
	private final XoneDataLayout dropDownDataLayout;
	private final ICollectionListView vCollection;
	private final Context context;
	private final xoneApp app;
	/**
	 * Row flagged as selected in the drop-down; getView updates it through setSelectedItem.
	 */
	private int nSelectedItem;
    private final int nParentWidth;
    private final int nParentHeight;
    private final int nScreenWidth;
    private final int nScreenHeight;
	/**
	 * Raw cell-width property; when it is empty, drop-down rows use the parent width instead of
	 * nCellWidth.
	 */
	private String sCellWidth;
	private String sCellHeight;
	private int nCellWidth;
	private int nCellHeight;
	private final int nZoomX;
	private final int nZoomY;
	private final int nCellSpacing;
	private final boolean bHorizontalScrolling;
	/**
	 * Starts false and turns true from the first notifyDataSetChanged call onward.
	 */
	private boolean bHasStableIds;
	private final List<FrameBitmapData> lstBitmaps;
	private final IXoneObject dataObject;
	private final XoneDataLayout spinnerDataLayout;
    private final String sProp;
	private final int nFactor;
    private final String sLinkedField;

	public XoneSpinnerAdapter(
			Context context, xoneApp app, IXoneObject dataObject, XoneDataLayout spinnerDataLayout, String sProp, String sLinkedField,
			IXoneCollection dataCollection, XoneDataLayout dropDownDataLayout, ICollectionListView vCollection, int nSelectedItem,
			int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
			int nZoomX, int nZoomY, int nCellSpacing, boolean bHorizontalScrolling) throws Exception {
        super();

		this.dataCollection = dataCollection;
		this.dropDownDataLayout = dropDownDataLayout;
		this.vCollection = vCollection;
		this.context = context;
		this.app = app;
		this.nSelectedItem = nSelectedItem;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		this.nCellSpacing = nCellSpacing;
		this.bHorizontalScrolling = bHorizontalScrolling;
		this.bHasStableIds = false;
		this.lstBitmaps = lstBitmaps;
		this.dataObject = dataObject;
		this.spinnerDataLayout = spinnerDataLayout;
        this.sProp = sProp;
		this.nFactor = nFactor;
        this.sLinkedField = sLinkedField;

		// init reads dataCollection, context, app and the parent and screen sizes, so it has to
		// run after all fields are assigned.
		init();
	}
	
	@Override
	public View getDropDownView(int position, View v, ViewGroup parent) {
		ContentFramePage view;

		try {
			// Paging trigger: for example, with a last loaded index of 20, any position above 16
			// asks for more records, unless the data is at its end or a refresh is already
			// running.
			if (!vCollection.getRecordsEof() && (position > (vCollection.getLastIndexObjectView() - 4)) && !vCollection.getIsListViewRefreshing())
				vCollection.getMoreRecords();

			if (lstItems == null)
				throw new NullPointerException("List item data not found");			
			
			if (!lstSections.contains(String.valueOf(position)))
				lstSections.add(String.valueOf(position));

            // A position past the loaded items gets the placeholder view instead of throwing.
            if (position >= lstItems.size())
                return getEmptyView();

			final IListItem item = lstItems.get(position);

			if (null == item)
				return getEmptyView();

			item.setIsSelected(position == nSelectedItem);

			// Rows are keyed by their ID, or by their index when the ID is empty; this key becomes
			// the view tag used for recycling.
			Object key = StringUtils.IsEmptyString(item.getsID()) ? item.getIndex() : item.getsID();

			int nWidth = nParentWidth;
			if (!TextUtils.isEmpty(sCellWidth))
				nWidth = nCellWidth;
			int nHeight = nParentHeight;
			if (!TextUtils.isEmpty(sCellHeight))
				nHeight = nCellHeight;

			IXoneCSSBaseObject frameItem;

			// A recycled view whose tag is this same key object is only refreshed in place, with
			// no rebinding.
			if (v != null && key == v.getTag()) {
				return refreshView(position, parent, v);
			} else {
				// Other recycled frame pages are rebound to the new key; any other view type is
				// replaced by a new page.
				if (v instanceof ContentFramePage) {
					view = (ContentFramePage) v;
				} else {
					view = ContentFramePage.getNewContentFramePage(context, dropDownDataLayout.isScrollable());
				}

				view.setData(app.getCurrentHandler(), dropDownDataLayout, (IEditBaseContent) vCollection, key, nScreenWidth, nScreenHeight, 1, false, true, nZoomX, nZoomY);
				frameItem = item.getFrameItem(dropDownDataLayout.getPropData().getPropName());

				// A page that already has its child views is refreshed; a new one is built from
				// the layout.
				if (view.isCreated())
					view.refreshView((IXoneObject) item, frameItem, nWidth, nHeight, nScreenWidth, nScreenHeight, true, 1, false, nZoomX, nZoomY, null);
				else
					view.createView((IXoneObject) item, frameItem, nWidth, nHeight, nScreenWidth, nScreenHeight, true, 1, false, nZoomX, nZoomY, true, true);

				view.setTag(key);

				// The collection's optional cell background image is resolved against the app's
				// execution path and loaded from file on each bind.
				String sDrawablePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);

				if (!TextUtils.isEmpty(sDrawablePath)) {
					final Drawable drawable = Drawable.createFromPath(sDrawablePath);
					// setBackground exists only from API 16; older devices use the deprecated
					// setter.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						view.setBackground(drawable);
					} else {
						view.setBackgroundDrawable(drawable);
					}
				}
			}

			// Each returned row gets a fresh id from the app, whichever branch produced it.
			view.setId(app.getId());

			// Remove any possible padding
			parent.setPadding(0, 0, 0, 0);
			
			// Forces the row to the computed cell size, overriding the nWidth and nHeight passed
			// to the page.
			reapplyLayoutParams(parent, view);
			return view;
		} catch (Exception ex) {
			// Errors never reach the spinner; they go to the collection view and a placeholder row
			// is shown.
			handleError(ex);
			return getEmptyView();
		}
	}

    @Override
	public int getCount() {
		return lstItems == null ? 0 : lstItems.size();
	}

	@Override
	public void clear() {
        lstItems.clear();
    }

	@Override
	public void clearChildItems(int nGroupPosition) {
		throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on XoneSpinnerAdapter");
	}

	@Override
	public void addItem(final IListItem item) {
        // Appending on the UI thread keeps the list in step with what the adapter reports; from
        // other threads the add is posted through AddItemRunnable.
        if (Utils.isUiThread()) {
            lstItems.add(item);
        } else {
            Utils.runOnUiThread(new AddItemRunnable(getContext(), lstItems, item, this), context);
        }
	}

	@Override
	public void addChildItem(IListItem item, int nGroupPosition) {
		throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on XoneSpinnerAdapter");
	}

	@Override
	public void addItem(int nIndex, IXoneObject dataObject) {
		throw new UnsupportedOperationException("Method addItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on XoneSpinnerAdapter");
	}

	@Override
	public void modifyItem(int nIndex, IXoneObject dataObject) {
		throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on XoneSpinnerAdapter");
	}

	@Override
	public void notifyDataSetChanged() {
		this.bHasStableIds = true;
        super.notifyDataSetChanged();
	}

	@Override
	public void notifyItemInsertedAtPosition(int nIndex) {
		throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on XoneSpinnerAdapter");
	}

	@Override
	public void notifyItemChangedAtPosition(int nIndex) {
		throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition) not implemented on XoneSpinnerAdapter");
	}

	@Override
	public IListItem getItem(int position) {
		return lstItems.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getDataItemsCount() {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return bHasStableIds;
	}

	@Override
	public void updateListItemCachedItemValue(Object key, String sPropName, Object value) {}

	/**
	 * Preconditions: position must be in range and v must carry the key of the item at that
	 * position, otherwise an exception is thrown for the caller to handle.
	 */
	public View refreshView(int position, ViewGroup parent, View v) throws Exception {
		if (position >= lstItems.size())
			throw new IllegalArgumentException("Incorrect list item data. Position: " + position + " Size: " + lstItems.size());

		final IListItem item = lstItems.get(position);

		if (null == item)
			throw new NullPointerException("Cannot find list item data for position " + position);

		item.setIsSelected(position == nSelectedItem);

		Object key = StringUtils.IsEmptyString(item.getsID()) ? item.getIndex() : item.getsID();

		if (v.getTag() != key)
			throw new NullPointerException("Cannot find list item data for position " + position);

		final IXoneCSSBaseObject frameItem  = item.getFrameItem(dropDownDataLayout.getPropData().getPropName());

		final ContentFramePage view = (ContentFramePage) v;
		// Height is the cell height when cell-height is set, else the parent height; width is
		// always nCellWidth.
		if (!TextUtils.isEmpty(sCellHeight))
			view.refreshView((IXoneObject) item, frameItem, nCellWidth, nCellHeight, nScreenWidth, nScreenHeight, true, 1, false, nZoomX, nZoomY, null);
		else
			view.refreshView((IXoneObject) item, frameItem, nCellWidth, nParentHeight, nScreenWidth, nScreenHeight, true, 1, false, nZoomX, nZoomY, null);

		String sDrawablePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);

		if (!TextUtils.isEmpty(sDrawablePath)) {
			final Drawable drawable = Drawable.createFromPath(sDrawablePath);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				v.setBackground(drawable);
			} else {
				v.setBackgroundDrawable(drawable);
			}
		}

		// Same sizing step as a full bind, so reused rows match new ones.
		reapplyLayoutParams(parent, view);
		return view;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view;

		// Out-of-range positions fall back to the placeholder view.
		if (position >= getCount())
			return  getEmptyView();

		try {
			// Showing a position in the closed spinner also makes it the row highlighted in the
			// drop-down.
			setSelectedItem(position);
			String sType = dataObject.FieldPropertyValue(sProp, "type");
			IListItem item = getItem(position);
			IXoneCSSBaseObject frameItem;
			// The closed spinner is laid out with the drop-down layout's sub-layout for the linked
			// field; a missing sub-layout is an error.
			XoneDataLayout rowLayout = dropDownDataLayout.findFieldLayout(sLinkedField);

            if (null == rowLayout)
                throw new IllegalArgumentException("Linked field " + sLinkedField + " layout data not found");

			frameItem = item.getFrameItem(rowLayout.getPropData().getPropName());

			if (v != null)
				((IXoneView) v).Refresh(getContext(), app, (IEditBaseContent) vCollection, (IXoneObject) item, rowLayout, true, frameItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

			// Only property types starting with T, X or N are drawn as an edit text; any other
			// type is logged and shown as the placeholder.
			if (sType.startsWith("T") || sType.startsWith("X") || sType.startsWith("N")) {
				view = new XOneEditText(context);
				((IXoneView) view).createView(getContext(), app, (IEditBaseContent) vCollection, (IXoneObject) item, rowLayout, true, true, false, true, frameItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

				// An id of 0 means none was assigned, so one is taken from the app.
				if (view.getId() == 0)
					view.setId(app.getId());
			} else {
				Utils.DebugLog("XOneAndroidFramework", "Properties of type " + sType + " are not allowed as the spinner group view");
				view = getEmptyView();
			}

			return view;
		} catch (Exception ex) {
			handleError(ex);
			return getEmptyView();
		}
	}

	@Override
	public boolean isEmpty() {
		return lstItems == null || lstItems.size() == 0;
	}

	/**
	 * Resolves cell width and height into pixels from the collection's properties, clamped to the
	 * parent size.
	 */
	private void init() throws Exception {
		sCellWidth = dataCollection.CollPropertyValue("cell-width");
		String sCellWidthTemp = dataCollection.CollPropertyValue("width");
		// A result of exactly "100%" is turned into MATCH_PARENT before conversion to a dimension.
		sCellWidthTemp = XoneCSS.getStringValueFromMultiplesValues(sCellWidth, sCellWidthTemp, "100%").trim();
		if (0 == sCellWidthTemp.compareTo("100%"))
			sCellWidthTemp = String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT);

		nCellWidth = Utils.getDimensionFromString(context, sCellWidthTemp, app.getBaseWidth(), nParentWidth, nScreenWidth);
		// Clamping happens only with horizontal scrolling: a parent of 500 and a cell of 600 give
		// 498, or 490 on API 10 and lower.
		if (nCellWidth > 0 && nCellWidth >= nParentWidth && nParentWidth > 0) {
			if (bHorizontalScrolling)
				// Important: If horizontal scrolling, set the cell size slightly smaller than the list view size
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
					// Greater margin for previous versions like 2.3.3.
					nCellWidth = (int) (nParentWidth * 0.98f);
				else
					nCellWidth = nParentWidth - 2;
		}

		// Spacing is taken off after the clamp, so with a spacing of 4 the 498 above becomes 494.
		if (bHorizontalScrolling)
			nCellWidth -= nCellSpacing;

		sCellHeight = dataCollection.CollPropertyValue("cell-height");
		String sCellHeightTemp = dataCollection.CollPropertyValue("height");
		sCellHeightTemp = XoneCSS.getStringValueFromMultiplesValues(sCellHeight, sCellHeightTemp, String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT));
		// A height of "90%" falls back to MATCH_PARENT, and anything else to WRAP_CONTENT.
		nCellHeight = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(sCellHeightTemp,
				String.valueOf(!"90%".equals(sCellHeightTemp) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT)), app.getBaseHeight(), nParentHeight, nScreenHeight);
		// A cell taller than a known parent is cut to the parent height: 400 against 300 becomes
		// 300, or 294 on API 10 and lower.
		if (nCellHeight > 0 && nCellHeight > nParentHeight && nParentHeight > 0)
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
				// Greater margin for previous versions like 2.3.3.
				nCellHeight = (int) (nParentHeight * 0.98f);
			else
				nCellHeight = nParentHeight;	
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Retrieves the current property of the Object that is the tooltip 
	 */
	private String getTooltip() {
		String sRet;
		try {
			// Any failure reading the tooltip counts as no tooltip.
			sRet = dataObject.FieldPropertyValue(sProp, "tooltip");
		} catch (Exception e) {
			e.printStackTrace();
			sRet = "";
		}
		return sRet;
	}

	private View getEmptyView() {
		try {
			// With no tooltip the placeholder is a blank view; with one it is an edit text bound
			// to the spinner's own object and layout, so the tooltip can show while nothing is
			// selected.
			if (TextUtils.isEmpty(getTooltip()))
				return new View(context);
			else {
				final XOneEditText view = new XOneEditText(context);
				view.createView(getContext(), app, (IEditBaseContent) vCollection, dataObject, spinnerDataLayout, true, true, false, true, null, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
				if (view.getId() == 0)
					view.setId(app.getId());
				return view;
			}
		} catch (Exception ex) {
			handleError(ex);
			return new View(context);
		}
	}

	/**
	 * Gallery parents get Gallery params, and every other parent gets AbsListView params, always
	 * sized to nCellWidth by nCellHeight.
	 */
	private void reapplyLayoutParams(View parent, View view) {
		ViewGroup.LayoutParams lp;
		ViewGroup.LayoutParams vlp = view.getLayoutParams();
		if (vlp != null) {
			vlp.width = nCellWidth;
			vlp.height = nCellHeight;
			if (parent instanceof Gallery)
				lp = new Gallery.LayoutParams(vlp.width, vlp.height);
			else if (parent instanceof GridView)
				lp = new AbsListView.LayoutParams(vlp.width, vlp.height);
			else if (parent instanceof LinearLayout)
				lp = new AbsListView.LayoutParams(vlp.width, vlp.height);
			else
				lp = new AbsListView.LayoutParams(vlp.width, vlp.height);
		} else {
			if (parent instanceof Gallery)
				lp = new Gallery.LayoutParams(nCellWidth, nCellHeight);
			else if (parent instanceof GridView)
				lp = new AbsListView.LayoutParams(nCellWidth, nCellHeight);
			else if (parent instanceof LinearLayout)
				lp = new AbsListView.LayoutParams(nCellWidth, nCellHeight);
			else
				lp = new AbsListView.LayoutParams(nCellWidth, nCellHeight);
		}
		view.setLayoutParams(lp);
	}

	private void handleError(Exception exception) {
		// Errors go to the collection view when there is one; otherwise only the stack trace is
		// printed.
		if (null != vCollection)
			vCollection.handleError(exception);
		else
			exception.printStackTrace();
	}

	public void setSelectedItem(int nPosition) {
		this.nSelectedItem = nPosition;
	}
}
