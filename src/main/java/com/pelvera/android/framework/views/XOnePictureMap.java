package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.BackgroundPictureMapThread;
import com.pelvera.android.framework.interfaces.OnImageLoadedListener;
import com.pelvera.android.framework.views.picturemap.XonePictureItemProperties;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.NumberUtils;

/**
 * Contents property with viewmode "picturemap": a picture (attribute "picture", or "imgbk") with
 * the records of the contents placed on it as icons. The attributes "icon", "icon-touch", "x" and
 * "y" of the property name the fields (or fixed values) of each record's icon, selected icon and
 * position in picture pixels. Tapping an icon selects the record and opens it.
 */
public class XOnePictureMap extends View implements IXoneView, ICollectionListView, OnImageLoadedListener {

	private IXoneObject dataObject;
	private String sPropName;
	private String sContentsName;
	private IXoneCollection contentsCollection;
	private XoneDataLayout childLayout;
	private IXoneCSSBaseObject cssItem;
	private Bitmap picture;
	private final Matrix pictureMatrix = new Matrix();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ConcurrentHashMap<String, Bitmap> mapIcons = new ConcurrentHashMap<>();
	private final PictureItemsAdapter adapter = new PictureItemsAdapter();
	private final GestureDetector gestureDetector;
	private BackgroundPictureMapThread loadTask;
	private int nSelectedItem = -1;
	private int nLastIndexObjectView;
	private boolean bRecordsEof;
	private boolean bIsListViewRefreshing;
	private boolean bIsCreated;
	private View vSelectedView;

	public XOnePictureMap(Context context) {
		super(context);
		markerPaint.setColor(0xFFE53935);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				final int nItem = findItemAt(e.getX(), e.getY());
				if (nItem < 0)
					return false;
				nSelectedItem = nItem;
				invalidate();
				openItem(nItem);
				return true;
			}
		});
	}

	//region IXoneView

	@Override
	public void createView(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                       XoneDataLayout dataLayout, Boolean bForceCreate, Boolean bForceJustify, Boolean bForceFormat,
	                       Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
	                       int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                       int nZoomX, int nZoomY) throws Exception {
		this.dataObject = dataObject;
		this.cssItem = cssItem;
		this.sPropName = dataLayout.getPropData().getPropName();
		setTag(sPropName);
		final int nWidth = nParentWidth > 0 ? nParentWidth : ViewGroup.LayoutParams.MATCH_PARENT;
		final int nHeight = nParentHeight > 0 ? nParentHeight : ViewGroup.LayoutParams.MATCH_PARENT;
		setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));
		loadPicture(appData);
		startLoading();
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                    XoneDataLayout dataLayout, Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth,
	                    int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                    int nZoomX, int nZoomY) throws Exception {
		this.dataObject = dataObject;
		if (cssItem != null)
			this.cssItem = cssItem;
		startLoading();
	}

	private void loadPicture(IXoneAndroidApp appData) throws Exception {
		String sPicture = dataObject.FieldPropertyValue(sPropName, "picture");
		if (TextUtils.isEmpty(sPicture))
			sPicture = dataObject.FieldPropertyValue(sPropName, "imgbk");
		if (TextUtils.isEmpty(sPicture) || appData == null)
			return;
		final String sPath = Utils.getAbsolutePath(appData.getAppName(), appData.getExecutionPath(), sPicture, false);
		picture = BitmapFactory.decodeFile(sPath);
		requestLayout();
		invalidate();
	}

	/**
	 * Reads the records of the contents in the background; they arrive through the adapter.
	 */
	private void startLoading() throws Exception {
		sContentsName = dataObject.FieldPropertyValue(sPropName, "contents");
		if (TextUtils.isEmpty(sContentsName))
			sContentsName = sPropName;
		contentsCollection = dataObject.Contents(sContentsName);
		if (contentsCollection == null)
			return;
		final XoneViewLayoutV2 viewLayout = contentsCollection.getViewLayout();
		if (viewLayout == null || viewLayout.getRootLayout() == null || viewLayout.getRootLayout().size() == 0)
			throw new IllegalArgumentException("Error, content " + sPropName + " does not have visible properties");
		final XoneDataLayout rootLayout = viewLayout.clone(4).getRootLayout();
		childLayout = rootLayout.get(rootLayout.getOrderedKeys().get(0));

		final Map<String, String> mapPictureProperties = new HashMap<>();
		for (String sKey : new String[]{"icon", "icon-touch", "x", "y"})
			mapPictureProperties.put(sKey, dataObject.FieldPropertyValue(sPropName, sKey));

		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = new BackgroundPictureMapThread(this, contentsCollection, childLayout, adapter, mapPictureProperties, true, null,
				NumberUtils.SafeToInt(contentsCollection.CollPropertyValue("recordsblock"), 50));
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Boolean.TRUE);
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

	//endregion

	//region Drawing and touch

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (picture == null)
			return;
		pictureMatrix.setRectToRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		canvas.drawBitmap(picture, pictureMatrix, paint);
		for (int i = 0; i < adapter.getDataItemsCount(); i++) {
			final IListItem item = adapter.getItem(i);
			if (!(item instanceof XonePictureItemProperties))
				continue;
			final float[] point = getMarkerPoint((XonePictureItemProperties) item);
			if (point == null)
				continue;
			final XonePictureItemProperties properties = (XonePictureItemProperties) item;
			Bitmap icon = null;
			if (i == nSelectedItem && !TextUtils.isEmpty(properties.getIconTouch()))
				icon = mapIcons.get("##ON##" + properties.getIconTouch());
			if (icon == null && !TextUtils.isEmpty(properties.getIcon()))
				icon = mapIcons.get("##OFF##" + properties.getIcon());
			if (icon != null)
				canvas.drawBitmap(icon, point[0] - icon.getWidth() / 2f, point[1] - icon.getHeight(), paint);
			else
				canvas.drawCircle(point[0], point[1], getMarkerRadius() * (i == nSelectedItem ? 1.5f : 1f), markerPaint);
		}
	}

	private float getMarkerRadius() {
		return 8 * getResources().getDisplayMetrics().density;
	}

	private float[] getMarkerPoint(XonePictureItemProperties item) {
		if (TextUtils.isEmpty(item.getX()) || TextUtils.isEmpty(item.getY()))
			return null;
		final float[] point = new float[]{(float) NumberUtils.SafeToDouble(item.getX()), (float) NumberUtils.SafeToDouble(item.getY())};
		pictureMatrix.mapPoints(point);
		return point;
	}

	private int findItemAt(float x, float y) {
		final float fRadius = getMarkerRadius() * 3;
		for (int i = adapter.getDataItemsCount() - 1; i >= 0; i--) {
			final IListItem item = adapter.getItem(i);
			if (!(item instanceof XonePictureItemProperties))
				continue;
			final float[] point = getMarkerPoint((XonePictureItemProperties) item);
			if (point != null && Math.abs(point[0] - x) <= fRadius && Math.abs(point[1] - y) <= fRadius)
				return i;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	/**
	 * Opens the record in its edit view, as the other contents views do.
	 */
	private void openItem(int nItem) {
		final Context context = getContext();
		if (!(context instanceof XoneBaseActivity) || contentsCollection == null)
			return;
		final XoneBaseActivity activity = (XoneBaseActivity) context;
		final IListItem item = adapter.getItem(nItem);
		final Intent intent = XoneBaseActivity.getTargetEditView(contentsCollection);
		intent.putExtra("contentName", sContentsName);
		intent.putExtra("parentID", activity.getActivityID());
		intent.putExtra("saveandquit", true);
		if (!TextUtils.isEmpty(item.getsID()))
			intent.putExtra("ID", item.getsID());
		else
			intent.putExtra("index", item.getIndex());
		activity.startActivityForResult(intent, 503);
	}

	@Override
	public void onImageLoaded(String key, String image, Bitmap bm) {
		if (key == null || bm == null)
			return;
		mapIcons.put(key, bm);
		postInvalidate();
	}

	//endregion

	//region ICollectionListView

	@Override
	public void refreshItem(int position) {
		postInvalidate();
	}

	@Override
	public void refreshCurrentItem() {
		postInvalidate();
	}

	@Override
	public IXoneObject getSelectedObject() throws Exception {
		if (nSelectedItem < 0 || contentsCollection == null)
			return null;
		final IListItem item = adapter.getItem(nSelectedItem);
		return item == null ? null : item.getRealDataObject();
	}

	@Override
	public String getFilter() {
		return null;
	}

	@Override
	public void setCurrentDateTimeValue(String name, String value, boolean execAction) {
	}

	@Override
	public void setCurrentViewDataValue(String name, Object[] values, boolean execAction) {
	}

	@Override
	public void setCurrentViewDataValue(Object[] values, boolean execAction) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Activity> T getParentActivity() {
		return (T) getContext();
	}

	@Override
	public boolean isAutoSave() {
		return false;
	}

	@Override
	public void refreshListAdapter() {
		postInvalidate();
	}

	@Override
	public int getXOneWidth() {
		return getWidth();
	}

	@Override
	public int getXOneHeight() {
		return getHeight();
	}

	@Override
	public void handleError(Throwable throwable) {
		final Context context = getContext();
		if (context instanceof XoneBaseActivity)
			((XoneBaseActivity) context).handleError(throwable);
		else
			throwable.printStackTrace();
	}

	@Override
	public void setRecordsEof(boolean value) {
		bRecordsEof = value;
	}

	@Override
	public boolean getRecordsEof() {
		return bRecordsEof;
	}

	@Override
	public void setLastIndexObjectView(int index) {
		nLastIndexObjectView = index;
	}

	@Override
	public int getLastIndexObjectView() {
		return nLastIndexObjectView;
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return bIsListViewRefreshing;
	}

	@Override
	public void setIsListViewRefreshing(boolean value) {
		bIsListViewRefreshing = value;
	}

	@Override
	public String getCellImgBK() {
		return null;
	}

	@Override
	public <T extends View> T getFooterView() {
		return null;
	}

	@Override
	public List<PropData> getListPropData() {
		return new ArrayList<>();
	}

	/**
	 * Loads the next block of records while there are more.
	 */
	@Override
	public void getMoreRecords() throws Exception {
		if (bRecordsEof || bIsListViewRefreshing || contentsCollection == null || childLayout == null)
			return;
		startLoading();
	}

	@Override
	public void refreshFooter(int amount) {
		postInvalidate();
	}

	@Override
	public void doResultMapColl(Intent data) {
	}

	@Override
	public String getSelectedProperty() {
		return sPropName;
	}

	@Override
	public View getSelectedView() {
		return vSelectedView;
	}

	@Override
	public void setSelectedView(View aView) {
		vSelectedView = aView;
	}

	@Override
	public void setSelectedView(View aView, boolean updateValue) {
		vSelectedView = aView;
	}

	@Override
	public void updateFooterState(int amount) {
		postInvalidate();
	}

	//endregion

	/**
	 * Holds the records read for the picture.
	 */
	private class PictureItemsAdapter implements IXoneListAdapter {

		private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<>();

		@Override
		public void clear() {
			lstItems.clear();
			nSelectedItem = -1;
			postInvalidate();
		}

		@Override
		public void clearChildItems(int nGroupPosition) {
			throw new UnsupportedOperationException("clearChildItems() is not available on a picture map");
		}

		@Override
		public void addItem(IListItem item) {
			lstItems.add(item);
			postInvalidate();
		}

		@Override
		public void addChildItem(IListItem item, int nGroupPosition) {
			throw new UnsupportedOperationException("addChildItem() is not available on a picture map");
		}

		@Override
		public void addItem(int nPosition, IXoneObject dataObject) {
			startLoadingSafe();
		}

		@Override
		public void modifyItem(int nPosition, IXoneObject dataObject) {
			startLoadingSafe();
		}

		private void startLoadingSafe() {
			try {
				startLoading();
			} catch (Exception e) {
				handleError(e);
			}
		}

		@Override
		public int getDataItemsCount() {
			return lstItems.size();
		}

		@Override
		public IListItem getItem(int nPosition) {
			return nPosition >= 0 && nPosition < lstItems.size() ? lstItems.get(nPosition) : null;
		}

		@Override
		public void notifyItemInsertedAtPosition(int nPosition) {
			postInvalidate();
		}

		@Override
		public void notifyItemChangedAtPosition(int nPosition) {
			postInvalidate();
		}

		@Override
		public void notifyDataSetChanged() {
			postInvalidate();
		}

		@Override
		public void updateListItemCachedItemValue(Object id, String sPropName, Object value) {
			postInvalidate();
		}
	}
}
