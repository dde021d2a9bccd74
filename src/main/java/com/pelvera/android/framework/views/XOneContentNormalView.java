/*
 * A ListView that shows the child collection named by the "contents" attribute of one property of
 * a data object, using XoneGenericListAdapter for the rows. createView reads the property and
 * collection attributes, adds an optional toolbar header and a loading footer, builds the adapter
 * and starts a BackgroundContentThread to fill it. Refresh re-applies size, mask and CSS, then
 * reloads through refresh and loadItems. Taps, long presses and in-row edits go to script events,
 * collection nodes, UpdateFieldAsyncTask callbacks, or an edit activity started with request code
 * 503. Selection state, header offset and masks are shared across these paths. createView must run
 * before anything else, because it sets the parent, handler, adapter and collection.
 */
package com.pelvera.android.framework.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneGenericListAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.runnables.RefreshItemRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.listeners.OnClickDialogDismissListener;
import com.pelvera.android.listeners.OnDialogCancelAndDismiss;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnContentItemClick;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.android.utilsv2.ValueUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * ListView que muestra el contenido de una colección (propiedad tipo Z) mediante XoneGenericListAdapter.
 */

@ScriptAllowed
public class XOneContentNormalView extends ListView implements AdapterView.OnItemClickListener, View.OnClickListener, 
AdapterView.OnItemLongClickListener, ICollectionListView, IXoneView, IEditBaseContent, NestedScrollingChild {
	
	/**
	 * Name of the property shown by this list. It is also the view tag and the "prop" value in the
	 * handler messages sent by refreshListAdapter and refreshFooter.
	 */
	private String sPropName;
	/**
	 * Becomes true only as the last step of createView. If creation stops early because the
	 * property is hidden, it stays false, so a later Refresh calls createView again.
	 */
	private boolean bIsCreated;
	/**
	 * The owner object whose contents are listed. When a ListItemCachedV3 row wrapper is passed
	 * in, this holds the object looked up in the wrapper's owner collection instead.
	 */
	private IXoneObject dataObject;
	private boolean bShowSelectedItem;
	/**
	 * Written through setRecordsEof. When it is true, hideFooter collapses the footer, and with
	 * fixedbottom it sizes the list to its rows.
	 */
	private boolean bRecordsEof;
	private boolean bIsListViewRefreshing;
	/**
	 * Written through setLastIndexObjectView. When it is zero, hideFooter treats the list as empty
	 * and shows the no-data text.
	 */
	private int nLastIndexObjectView;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	/**
	 * From the "fixedbottom" property attribute, default false. Once the last page is loaded, the
	 * list height is set to the total height of its rows.
	 */
	private boolean bFixedBottom;
	/**
	 * Bit 1 allows editing and bit 2 allows viewing. For example, an enabled property with
	 * allow-view set gives 3, and a disabled one without allow-view gives 0, which turns off row
	 * editing and the long-press menu.
	 */
	private int nMaskEdit;
	/**
	 * Selected row as a collection index, without the header offset; -1 means no selection. On the
	 * path where rows are not highlighted, onItemClick stores the raw list position here instead.
	 */
	int nSelectedItem;
	private LinearLayout vFooter;
	/**
	 * The toolbar header with the new and refresh buttons. When it is present, every ListView
	 * position is one higher than the collection index.
	 */
	private View vButtonContainer;
	IEditBaseContent vParent;
	private String sContentsName;
	private XoneBaseActivity baseActivity;
	private XoneDataLayout dataLayout;
	public XoneGenericListAdapter listAdapter;
	private boolean bShowNoData;
	private String sNoDataText;
	private int nNoDataFontSize;
	private Typeface typefaceNoData;
	private String sNoDataAlign;
	private boolean bShowLoading;
	private String sLoadingText;
	private Typeface typefaceLoading;
	private String sLoadingAlign;
	/**
	 * Text form of the collection mask. It comes from the property's "mask" attribute, or from the
	 * collection's "editmask" when that is empty.
	 */
	String sMask;
	private boolean bAutoSave;
	/*package*/ Object nLongPressId;
	/**
	 * The row cell or nested collection view the user last worked with. The setCurrent... and
	 * getSelected... methods route their work through it.
	 */
	private View vSelected;
	
	/**
	 * Mask for the long-press menu: 512 shows View, 2 shows Edit and 4 shows Delete. It defaults
	 * to 0xff, which is 255, so 255 & 512 is 0 and only Edit and Delete appear.
	 */
	private int nCollMask;
	/**
	 * Macro expressions split on ";" from the contents node's "macros" attribute. They are
	 * evaluated before each full load.
	 */
	private String[] sMacros;
	/**
	 * UI handler taken from the parent. It receives the 404 and 405 messages and is used to post
	 * deferred loads.
	 */
	private Handler handler;
	/**
	 * The reload waiting on the handler while an earlier load is still running. It is removed
	 * before another one is posted.
	 */
	private Runnable loadItemsRunnable;
	public String sCellImageBackground;
	/**
	 * Page size passed to every BackgroundContentThread, from "records-limit", default 20.
	 */
	private int nRecordsLimit;
	/**
	 * From "load-async". When true, loads run on the AsyncTask thread pool; otherwise they run on
	 * the shared serial executor, behind other serial tasks.
	 */
	private boolean bLoadAsync;
	private IXoneCSSBaseObject cssItem;
	/**
	 * Number of header rows in front of the data: 1 with the toolbar, 0 without. It is subtracted
	 * from ListView positions; for example, a tap at position 3 with the toolbar means collection
	 * item 2.
	 */
	int nCorrectPosition;
	/**
	 * Collection fetched once in createView. refresh reads its "selecteditem" and "refreshindex"
	 * variables, while the loaders call Contents again for each load.
	 */
	private IXoneCollection contentDataCollection;
	private EditInRowEvents editInRowDispatcher;
	
	/**
	 * Deferred call to loadItems, posted when a load is still running. It holds the view through a
	 * WeakReference, so the queued runnable does not keep a discarded view reachable, and it
	 * returns if the view is gone.
	 */
	static class LoadItemsRunnable implements Runnable
	{
		private final WeakReference<XOneContentNormalView> weakReferenceContentNormalView;
		private final String sRefreshIndex;

		LoadItemsRunnable(XOneContentNormalView contentView, String sRefreshIndex) {
			this.weakReferenceContentNormalView = new WeakReference<>(contentView);
			this.sRefreshIndex = sRefreshIndex;
		}
		
		@Override
		public void run() {
			final XOneContentNormalView contentView = weakReferenceContentNormalView.get();
			if (contentView == null) {
				return;
			}
			try
			{
				// Goes back through loadItems. If the old task is still executing, that call
				// cancels it and posts another runnable, so this retries until the task has
				// stopped.
				contentView.loadItems(sRefreshIndex);
			}
			catch (Exception ex)
			{
				contentView.handleError(ex);
			}	
		}
	}	
	
	/**
	 * The single current loader. loadItems and getMoreRecords replace it, and onDetachedFromWindow
	 * cancels it and clears it.
	 */
	private BackgroundContentThread backgroundContentThread;
	/**
	 * Handles nested scrolling below Lollipop, where ListView has no native support. Every
	 * constructor creates it, and no other setup happens until createView.
	 */
	private final NestedScrollingChildHelper mChildHelper;
	
	public XOneContentNormalView(Context context) {
		super(context);
		mChildHelper = new NestedScrollingChildHelper(this);
	}

	public XOneContentNormalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mChildHelper = new NestedScrollingChildHelper(this);
	}

	public XOneContentNormalView(Context context, AttributeSet attrs,  int defStyle) {
		super(context, attrs, defStyle);
		mChildHelper = new NestedScrollingChildHelper(this);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XOneContentNormalView(Context context, AttributeSet attrs,  int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mChildHelper = new NestedScrollingChildHelper(this);
	}
	
	/**
	 * Builds the control in a fixed order: list flags, visibility, data object, contents name,
	 * attributes, masks, header and footer, row layout, adapter, CSS, then the first load. It
	 * throws when the contents attribute is empty, when the collection or its view layout cannot
	 * be found, or when the layout has no visible properties.
	 */
	@Override
	public void createView( Context context, IXoneAndroidApp appData, IEditBaseContent vParent, IXoneObject dataObject,
			XoneDataLayout vDataLayout, Boolean bEdit, Boolean bPrintingMode, Boolean bFormPopupMode, Boolean bDisabled, 
			IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, 
			int nCellFlag, List<FrameBitmapData> vFrameData, int maxImageWidth, int maxImageHeight) throws Exception
	{
		// Row taps and long presses come back to this class. The list itself is not clickable or
		// focusable.
		setBackgroundColor(Color.TRANSPARENT);
		setSelector(R.drawable.listselectortemplate);
		setTextFilterEnabled(false);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setCacheColorHint(Color.TRANSPARENT);
		setClickable(false);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setNestedScrollingEnabled(true);
		sPropName = vDataLayout.getPropData().getPropName();
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		
		// When ControlsUtils.isPropertyVisible returns true, the list is set to GONE and creation
		// stops here. Nothing else is initialised and bIsCreated stays false.
		if (ControlsUtils.isPropertyVisible(dataObject, vDataLayout, sPropName))
		{
			setVisibility(View.GONE);
			return;
		}
		else
			setVisibility(View.VISIBLE);
		
		// A cached row wrapper is replaced by the live object from its owner collection, looked up
		// by the type of its ID: String, Integer or Long. An ID of any other type keeps the
		// wrapper.
		IXoneObject dataObject2 = dataObject;
		if (dataObject instanceof ListItemCachedV3) {
			Object id = ((ListItemCachedV3)dataObject).getID();
			if (id instanceof String) {
				dataObject2 = dataObject.getOwnerCollection().get(String.valueOf(id));
			} else if (id instanceof Integer) {
				dataObject2 = dataObject.getOwnerCollection().get((int)id);
			} else if (id instanceof Long) {
				dataObject2 = dataObject.getOwnerCollection().get((long)id);
			}
		}
		
		setDataObject(dataObject2);
		
		// The collection name is the property's "contents" attribute. Without it nothing can be
		// listed, so an empty value aborts creation.
		sContentsName = getContentsNameFromProperty();
		if (TextUtils.isEmpty(getContentsName()))
			throw new IllegalArgumentException("Missing contents attribute for type Z property " + sPropName);
		
		vParent.addViewToContentList(this);
		
		bLoadAsync = Boolean.parseBoolean(getDataObject().FieldPropertyValue(sPropName, "load-async"));
		
		vSelected = null;
		
		// The list is disabled when the caller says so, or, if the caller did not, when the
		// property itself is disabled. Disabled clears edit bit 1 and turns off edit-in-row.
		Boolean bFatherDisabled = bDisabled;
		
		if (!bFatherDisabled)
		{
			bFatherDisabled = ControlsUtils.isPropertyDisabled(getDataObject(), vDataLayout, sPropName);
		}
		
		// Divider settings are applied before padding and size, and only once; Refresh does not
		// re-apply them.
		applyDividerAttributes();
		
		ControlsUtils.applyPaddingToView(this, getDataObject(), sPropName, nParentWidth, nParentHeight, 
				nScreenWidth, nScreenHeight, maxImageWidth, maxImageHeight);
		
		final String sWidth = getDataObject().FieldPropertyValue(sPropName, "width");
		final String sHeight = getDataObject().FieldPropertyValue(sPropName, "height");
		
		int nMyWidth = 0;
		int nMyHeight = 0;
		
		// Width and height default to "100%" of the parent. If the width resolves to zero or less,
		// it falls back to 100% of the screen width; the height has no such fallback.
		nMyWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(sWidth, "100%"), appData.getBaseWidth(), nParentWidth, nScreenWidth);
		nMyHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(sHeight, "100%"), appData.getBaseHeight(), nParentHeight, nScreenHeight);
		
		if (nMyWidth <= 0)
			nMyWidth = Utils.getDimensionFromString(getContext(), "100%", appData.getBaseWidth(), nScreenWidth, nScreenWidth);
		
		bFixedBottom = StringUtils.ParseBoolValue(getDataObject().FieldPropertyValue(sPropName, "fixedbottom"), false);
		
		// Builds nMaskEdit from bit 1 (not disabled) and bit 2 ("allow-view" true). For example,
		// enabled with allow-view false gives 1, which allows opening rows and the new button but
		// keeps View out of the menu logic.
		int nMask = 0;
		
		// Bit 1: edición permitida, bit 2: vista permitida
		if (!bFatherDisabled)
			nMask = nMask | 1;
		
		if (StringUtils.ParseBoolValue(getDataObject().FieldPropertyValue(sPropName, "allow-view"), false))
			nMask = nMask | 2;
		
		// Both sizes are scaled with Utils.getZoom against the maximum image size, then stored as
		// existing or new layout params.
		ViewGroup.LayoutParams vParams = getLayoutParams();
		if (vParams == null)
		{
			//Metemos LayoutParams de ViewGroup, porque no se sabe cual usará mas tarde, pero el Width y el Height si que 
			//son los mismo para ambos, por lo tanto luego las actualizamos desde listView.getLayoutParams()
			vParams = new ViewGroup.MarginLayoutParams(
					Utils.getZoom(nMyWidth, maxImageWidth),
					Utils.getZoom(nMyHeight, maxImageHeight));
		}
		else
		{
			vParams.width = Utils.getZoom(nMyWidth, maxImageWidth);
			vParams.height = Utils.getZoom(nMyHeight, maxImageHeight);
		}
		
		setLayoutParams(vParams);
		setTag(sPropName);
		
		// Handler, activity and parent are stored here. Methods that send messages or open
		// activities depend on createView having reached this point.
		this.handler = vParent.getUiHandler();
		this.baseActivity = (XoneBaseActivity) vParent.getXoneActivity();
		this.vParent = vParent;
		this.sMacros = createMacrosArray(getDataObject(), sPropName);
		
		setMaskEdit(nMask);
		sMask = getDataObject().FieldPropertyValue(sPropName, "mask");
		
		editInRowDispatcher = new EditInRowEvents(baseActivity, handler);
		
		// Preload collection info so errors are thrown on the correct activity
		contentDataCollection = getDataObject().Contents(getContentsName());
		// A missing collection is reported here, during creation, instead of on the first click or
		// load.
		if (contentDataCollection == null) {
			throw new NullPointerException("Cannot obtain content collection " + getContentsName() +
					". Have you declared the <contents> node correctly?"); 
		}
		
		// Read no data configuration
		this.bShowNoData = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(sPropName, "show-no-data", getDataObject(), contentDataCollection), true);
		// The no-data and loading footer settings are read with
		// ValueUtils.getMultiplePropertyValue from the property or the collection. show-no-data
		// and show-loading default to true when unset.
		this.sNoDataText = ValueUtils.getMultiplePropertyValue(sPropName, "no-data-text", getDataObject(), contentDataCollection);
		this.nNoDataFontSize = NumberUtils.SafeToInt(ValueUtils.getMultiplePropertyValue(sPropName, "no-data-fontsize", getDataObject(), contentDataCollection), 0);
		String sNoDataFontName = StringUtils.SafeToString(ValueUtils.getMultiplePropertyValue(sPropName, "no-data-fontname", getDataObject(), contentDataCollection), null);
		if (!TextUtils.isEmpty(sNoDataFontName)) {
			this.typefaceNoData = XoneCSS.loadCustomTypeFace(appData.getAppName(), appData.getExecutionPath(), sNoDataFontName);
		}		
		this.sNoDataAlign = StringUtils.SafeToString(ValueUtils.getMultiplePropertyValue(sPropName, "no-data-align", getDataObject(), contentDataCollection), null);
		
		// Read loading footer configuration
		this.bShowLoading = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(sPropName, "show-loading", getDataObject(), contentDataCollection), true);
		this.sLoadingText = ValueUtils.getMultiplePropertyValue(sPropName, "loading-text", getDataObject(), contentDataCollection);
		
		String sLoadingFontName = ValueUtils.getMultiplePropertyValue(sPropName, "loading-fontname", getDataObject(), contentDataCollection);
		if (!TextUtils.isEmpty(sLoadingFontName)) {
			this.typefaceLoading = XoneCSS.loadCustomTypeFace(appData.getAppName(), appData.getExecutionPath(), sLoadingFontName);
		}				
		this.sLoadingAlign = ValueUtils.getMultiplePropertyValue(sPropName, "loading-align", getDataObject(), contentDataCollection);

		this.sCellImageBackground = ValueUtils.getMultiplePropertyValue(sPropName, "cell-imgbk", getDataObject(), contentDataCollection);		
		
		// Resolves the long-press mask. A property "mask" is used first, and non-numeric text
		// falls back to 0xff. Otherwise the collection "editmask" is copied into sMask and parsed,
		// where non-numeric text throws NumberFormatException. If both are empty, 0xff is used.
		// For example, "6" gives Edit (2) and Delete (4) without View.
		if (TextUtils.isEmpty(sMask))
		{
			final String sCollEditMask = this.contentDataCollection.CollPropertyValue("editmask");

			if (StringUtils.IsEmptyString(sCollEditMask))
			{
				nCollMask = 0xff;
			}
			else
			{
				sMask = sCollEditMask;
				nCollMask = Integer.parseInt(sCollEditMask);
			}
		}
		else
		{
			try
			{
				nCollMask = Integer.parseInt(sMask);
			}
			catch (NumberFormatException nfe)
			{
				nCollMask = 0xff;
			}
		}
		
		//Iniciamos propiedades y almacenamos datos
		if (StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("start-from-bottom"), false))
		{
			// Rows stack from the bottom and the list keeps scrolling to the newest row whenever
			// data changes.
			setStackFromBottom(true);
			setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		
		bShowSelectedItem = StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-selected-item"), true);
		// Starts with "selected-item-start-index" (default 0) only when the collection has a
		// selected-item node and show-selected-item is on; otherwise -1.
		nSelectedItem = XoneContentBase.getSelectedItemNode(getDataObject(), getContentsName()) != null && bShowSelectedItem ? NumberUtils.SafeToInt(contentDataCollection.CollPropertyValue("selected-item-start-index"), 0) : -1;
		
		nRecordsLimit = Utils.getIntegerValue(contentDataCollection.CollPropertyValue("records-limit"), 20);
		
		// The header is added, and the footer just below, before setAdapter is called, because
		// older ListView versions only accept header and footer views before an adapter is set.
		addButtonsContainerIfNeeded();
			
		if (vButtonContainer != null)
			nCorrectPosition = 1;
		else
			nCorrectPosition = 0;
		
		// The footer is added as a non-selectable row. The extra data is null and isSelectable is
		// false.
		if (StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-footer"), true))
			addFooterView(addFooterView(), null, false);
		

		// The row layout is the first ordered child of a clone of the collection's root layout. If
		// the first frame layout inside it is a container, that frame is used instead.
		XoneViewLayoutV2 vLayout = contentDataCollection.getViewLayout();
		if (vLayout == null) {
			throw new NullPointerException("View layout data not found for collection " + contentDataCollection.getName());
		}
		XoneViewLayoutV2 vLayoutClone = vLayout.clone(4);

		List<String> vOrderedKeys = vLayoutClone.getRootLayout().getOrderedKeys();

		if (vOrderedKeys.size() == 0)
		{
			throw new IllegalArgumentException("Error, content " + sPropName + " does not have visible properties");
		}

		String sChildContainerName = vOrderedKeys.get(0);
		XoneDataLayout vChildDataLayout = vLayoutClone.getRootLayout().get(sChildContainerName);

		
		XoneDataLayout layoutFinal = XoneViewLayoutV2.findFirstFrameLayout(vChildDataLayout);

		if (layoutFinal.isContainer())
			vChildDataLayout = layoutFinal;

		dataLayout = vChildDataLayout;
		
		// Edit-in-row is only allowed when the list is not disabled. bAutoSave is reported to
		// callers through isAutoSave.
		boolean bEditInRow = !bFatherDisabled ? StringUtils.ParseBoolValue(getDataObject().FieldPropertyValue(sPropName, "edit-inrow"), false) : false;
		
		bAutoSave = StringUtils.ParseBoolValue(getDataObject().FieldPropertyValue(sPropName, "autosave"), false);
		
		// The adapter gets the collection, the row layout and this view as listener, together with
		// the computed size and the starting selection index.
		listAdapter = new XoneGenericListAdapter(getContext(), xoneApp.get(), contentDataCollection, vChildDataLayout, 
				this, bEditInRow, nSelectedItem, nMyWidth, nMyHeight, nScreenWidth, nScreenHeight, maxImageWidth, maxImageHeight,
				0, false);
				
		setAdapter(listAdapter);

		// A CSS object passed in is reused if it is already an XoneCSSContent; otherwise one is
		// built from the owner object and the property data. It is kept for getCSSItem.
		XoneCSSContent cssContent;
		if (cssItem instanceof XoneCSSContent)
			cssContent = (XoneCSSContent) cssItem;
		else
			cssContent = new XoneCSSContent(getDataObject(), vDataLayout.getPropData());
		this.cssItem = cssContent;
		
		XoneCSS.applyFormatToContent(appData.getAppName(), appData.getExecutionPath(), this, cssContent);

		// With "autocreatefill" on (the default), the first page loads right away. Otherwise the
		// footer is hidden until something calls refresh.
		if (StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("autocreatefill"), true))
		{
			loadItems(null);
		}
		else getFooterView().setVisibility(View.GONE);
		
		//Para los casos de show-selected-item = false, deberiamos quitar los estados de selección.
		if (bShowSelectedItem)
		{
			// An empty StateListDrawable selector, together with single-choice mode, leaves
			// highlighting to the checked state and the adapter.
			setSelector(new StateListDrawable());
			setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		else 
			setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Creation is complete. From now on Refresh updates this control instead of rebuilding it.
		bIsCreated = true;
	}
	
	//Forma de arreglar el problema de java.lang.IllegalStateException: the adapter has changed
	@Override
	protected void layoutChildren() {
	    // Only an IllegalStateException whose message contains "the adapter has changed" is
	    // absorbed: the data set is notified again and this layout pass is skipped. Any other
	    // message, or an empty one, is printed and rethrown.
	    try {
	        super.layoutChildren();
	    } catch (IllegalStateException ex) {
	    	String error = ex.getMessage();
    		if (TextUtils.isEmpty(error)) {
    			ex.printStackTrace();
    			throw ex;
    		} else {
    			if (error.contains("the adapter has changed")) {
    				Utils.DebugLog("XOneAndroidFramework", "Hack: IllegalStateException thrown on layoutChildren(). Notifying the dataset again");
    				safeNotifyDataSetChanged();
    				return;
    			} else {
    				ex.printStackTrace();
    				throw ex;
    			}
    		}
	    }
	}
	
	//Obtener mas registros para el content.
	@Override
	public void getMoreRecords() throws Exception {
		// Waits up to one second for the previous loader. If it is still unfinished, the
		// TimeoutException from AsyncTask.get reaches the caller and no new page starts. Unlike
		// loadItems, this passes false and no refresh index, and it does not evaluate macros or
		// show the loading footer.
		if (backgroundContentThread != null)
		{
			backgroundContentThread.get(1000, TimeUnit.MILLISECONDS);
		}

		backgroundContentThread = new BackgroundContentThread(this, 
				getDataObject().Contents(getContentsName()), 
				dataLayout,
				listAdapter,
				false,
				null,
				nRecordsLimit);

		// Executor choice: thread pool with load-async, serial executor otherwise. Before
		// Honeycomb, execute is called with a single TRUE argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (bLoadAsync)
				backgroundContentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
			else
				backgroundContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
		} else {

			backgroundContentThread.execute(new Boolean[]{Boolean.TRUE});
		}			
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The ListView position includes the header. With highlighting on, the adapter gets
		// position minus nCorrectPosition, for example 3 - 1 = 2 with the toolbar, and the list is
		// redrawn.
		if (bShowSelectedItem) 
		{
			listAdapter.setSelectedItem(nSelectedItem = (position - nCorrectPosition));
			
			//Hay que marcar el seleccionado
			safeNotifyDataSetChanged();
		}
		else if (nSelectedItem >= 0)
			nSelectedItem = position;

		//Si el foco está en un EditText, se lo quitamos.
		View viewFocused = this.getBaseActivity().getSelectedView();
		// An EditText that is currently selected loses focus before the click is handled.
		if (viewFocused instanceof EditText)
		{
			viewFocused.clearFocus();
		}
			
		Object nId = view.getTag();
		
		// The rest of the click, meaning selection bookkeeping and then the action, runs in this
		// callback through UpdateFieldAsyncTask.
		UpdateFieldAsyncTask updateFieldAsyncTask = new UpdateFieldAsyncTask(new OnItemClickedTaskCallback(this, nId, position));
		
		updateFieldAsyncTask.run();		
	}
	
	/**
	 * Click continuation held through a WeakReference. update records the row as the real
	 * selection, and onSuccessfulUpdate picks the action. A script event or selected-item node
	 * comes first, then the edit activity when either mask bit allows it, and otherwise the
	 * row-selected marking.
	 */
	private final static class OnItemClickedTaskCallback extends UpdateFieldAsyncTask.Callback
	{
		private final WeakReference<XOneContentNormalView> weakReferenceContent;
		private final Object nId;
		private final int nPosition;
		
		OnItemClickedTaskCallback(XOneContentNormalView contentView, Object nId, int nPosition)
		{
			weakReferenceContent = new WeakReference<>(contentView);
			this.nId = nId;
			this.nPosition = nPosition;
		}
		
		private XOneContentNormalView getContentView()
		{
			return weakReferenceContent.get();
		}
		
		@Override
		public void update()
		{
			XOneContentNormalView contentView = getContentView();
			
			if (contentView == null)
				return;

			XoneGenericListAdapter listAdapter = contentView.getListAdapter();
			
			// Stores the collection index in both the view and the adapter's real selection. For
			// example, position 1 with the toolbar gives 0.
			listAdapter.setRealSelectedItem(contentView.nSelectedItem = nPosition - contentView.nCorrectPosition);
			
			// Re-records the current selected view so the activity again points at this list and
			// property.
			contentView.setSelectedView(contentView.getSelectedView());
		}
		
		@Override
		public void onSuccessfulUpdate() throws Exception
		{
			XOneContentNormalView contentView = getContentView();
			
			if (contentView == null)
				return;
			
			// True means an onselecteditem script or a selecteditem node took the click, so no
			// edit screen opens.
			if (contentView.executeSelectedItem(nPosition, nId))
				return;
			
			if (((contentView.getMaskEdit() & 2) > 0) || ((contentView.getMaskEdit() & 1) > 0))
			{
				String contentsName = contentView.getContentsName();
				
				if (TextUtils.isEmpty(contentsName))
					throw new IllegalArgumentException("Empty contents name");
				
				IXoneCollection xoneCollection = XOneContentNormalView.SafeContents(contentView.getDataObject(), contentsName);

				if (xoneCollection == null)
					throw new NullPointerException("Cannot obtain content collection " + contentsName);
				
				Intent itemIntent = XoneBaseActivity.getTargetEditView(xoneCollection);
				
				itemIntent.putExtra("contentName", contentView.getContentsName());
				// The parent is cast to EditContentPager here, so this path requires that parent
				// type. editItem uses vParent.getXoneActivity instead.
				itemIntent.putExtra("parentID", ((EditContentPager)contentView.vParent).getBaseActivity().getActivityID());
				itemIntent.putExtra("saveandquit", true);
				itemIntent.putExtra("maskedit", contentView.getMaskEdit());
				
				// A non-empty String tag is sent as "ID". Any other non-null tag is cast to
				// Integer and sent as "index". A null or empty tag sends the header-corrected
				// position, for example position 4 with the toolbar sends index 3.
				if (nId != null && (!(nId instanceof String) || !TextUtils.isEmpty((String)nId)))
				{
					if (nId instanceof String)
						itemIntent.putExtra("ID", (String)nId);//String
					else
						itemIntent.putExtra("index", (Integer)nId);//Integer
				}
				else
					itemIntent.putExtra("index", (nPosition - contentView.nCorrectPosition));
				
				// Request code 503 is also used by the new-item button and editItem.
				contentView.getActivity().startActivityForResult(itemIntent, 503);
			}
			else
			{
				contentView.checkIfRowSelectedAttribute(nPosition, nId);
			}
		}
		
		@Override
		public void onError(Exception ex)
		{
			XOneContentNormalView contentView = getContentView();
			
			if (contentView == null)
			{
				ex.printStackTrace();
				return;
			}
			
			contentView.handleError(ex);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) 
	{
		try
		{
			getBaseActivity().updateLastFocusedView();
			
			Object nId = view.getTag();
			// Stores the row key for the dialog actions: the tag, when it is not null and not an
			// empty CharSequence; otherwise the collection index, for example position 2 with the
			// toolbar gives 1.
			this.nLongPressId = nId != null && (!(nId instanceof CharSequence) || !TextUtils.isEmpty((CharSequence)nId)) ? nId : (position - nCorrectPosition);
			
			// An onlongpressitem script or a longpressitem node takes priority over the option
			// dialog. Returning true in every case marks the long press as consumed.
			if (executeLongPressItem(position, nId))
				return true;

			showLongPressDialog();
			return true;

		}
		catch (Exception ex)
		{
			handleError(ex);
		}
		
		return true;
	}
	

	@Override
	public void onClick(View v) 
	{
		try {
			// The two toolbar buttons are matched by id. Every other view is a row cell, and those
			// are ignored unless edit-in-row is on.
			if (v.getId() == R.id.contentnewobjectbutton)
			{
				XoneBaseActivity xoneBaseActivity = (XoneBaseActivity) getActivity();
				
				xoneBaseActivity.updateLastFocusedView();
				
				// The new button only opens the edit screen when edit bit 1 is set. The
				// "newobject" extra asks the screen to create an item instead of loading one.
				if ((getMaskEdit() & 1) > 0)
				{
					xoneBaseActivity.setSelectedView(this);
					xoneBaseActivity.setPropSelected(sPropName);
					
					IXoneCollection xoneCollection = SafeContents(getDataObject(), getContentsName());
					
					if (xoneCollection == null)
						throw new NullPointerException("Cannot find content collection " + getContentsName());
					
					Intent itemIntent = XoneBaseActivity.getTargetEditView(xoneCollection);
					
					itemIntent.putExtra("contentName", getContentsName());
					itemIntent.putExtra("parentID", xoneBaseActivity.getActivityID());
					itemIntent.putExtra("newobject", true);
					itemIntent.putExtra("saveandquit", true);
					xoneBaseActivity.startActivityForResult(itemIntent, 503);
				}
			} else if (v.getId() == R.id.contentrefresh) {
				// Before reloading, the refresh button takes focus in edit-in-row mode, and the
				// activity stores the last focused value. updateLastFocusedViewWithException lets
				// its failure stop the refresh.
				if (listAdapter.isEditInRow())
					v.requestFocusFromTouch();
				
				//Actualizar controles con informacion del datalayout.
				XoneBaseActivity activity = (XoneBaseActivity) getContext();
				activity.updateLastFocusedViewWithException();
				refresh(getMaskEdit(), sMask);			
			} else if (v instanceof XOneButton) {
				if (!listAdapter.isEditInRow())
					return;

				// The row is found by walking up to the ListView. A view outside any list gives
				// -1, and -1 - nCorrectPosition is stored as the selection.
				listAdapter.setRealSelectedItem(nSelectedItem = getCurrentViewListPosition(v) - nCorrectPosition);
				if (editInRowDispatcher != null)
					editInRowDispatcher.onClick(getDataObject(), this, getContentsName(), v, 
						((View)vParent).getScrollX(), ((View)vParent).getScrollY());			
			} else if (v instanceof IXoneView) {
				if (!listAdapter.isEditInRow())
					return;

				listAdapter.setRealSelectedItem(nSelectedItem = getCurrentViewListPosition(v) - nCorrectPosition);
				// The row's object id is found from the view's container. The view tag names the
				// property whose "method" attribute executeNode runs.
				Object objId = XoneBaseActivity.findViewContainerObjectId(v);

				if (objId != null)
					executeNode(objId, (String) v.getTag(), v);
				
			} else {
				if (!listAdapter.isEditInRow())
					return;

				listAdapter.setRealSelectedItem(nSelectedItem = getCurrentViewListPosition(v) - nCorrectPosition);
				if (editInRowDispatcher != null)
					editInRowDispatcher.onClick(getDataObject(), this, getContentsName(), v, 
						((View)vParent).getScrollX(), ((View)vParent).getScrollY());
			}
		} catch (Exception ex) {
			handleError(ex);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Below Lollipop, ListView does not forward nested scrolling itself, so the gestures are
		// driven by hand after the normal touch handling has run.
		if (getContext() == null)
			return super.onTouchEvent(event);
		
		final int nAction = event.getActionMasked();
		boolean bResult = super.onTouchEvent(event);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return bResult;
		
		//Sin soporte nativo de nested scrolling, lo gestionamos a mano
		switch (nAction)
		{
			case MotionEvent.ACTION_DOWN:
				// A nested scroll starts only when the list can still move down. For example, with
				// 10 adapter rows and row 6 as the last visible one, 6 < 9 starts it.
				if (getAdapter() != null && getChildCount() >= 0 && getLastVisiblePosition() < getAdapter().getCount() - 1)
					startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				break;
				
			case MotionEvent.ACTION_UP:
				((XoneBaseActivity) getContext()).setSelectedView(this);
				((XoneBaseActivity) getContext()).setPropSelected(sPropName);
				break;
				
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				break;
		}
		
		return bResult;
	}
	
	public static int getCurrentViewListPosition(View container)
	{
		// Walks up the parents until the first ListView and returns that list's position for the
		// branch, counting its header rows. It returns AdapterView.INVALID_POSITION when no
		// ListView ancestor exists.
		if (container.getParent() instanceof ListView)
			return ((ListView)container.getParent()).getPositionForView(container);
		else if (container.getParent() != null)
			return getCurrentViewListPosition((View)container.getParent());
		
		return AdapterView.INVALID_POSITION;
	}
	
	private XoneBaseActivity getBaseActivity()
	{
		return (XoneBaseActivity) getActivity();
	}
	
	<T extends Activity> T getActivity()
	{
		// Unchecked cast of the context. A context of another type only fails at the caller, where
		// the result is used as T.
		T thisActivity = (T) getContext();
		
		return thisActivity;
	}

	private boolean isViewOrEditionDisabled()
	{
		// True only when both edit bit 1 and view bit 2 are clear. For example, mask 0 gives true
		// and mask 2 gives false.
		return ((getMaskEdit() & 1) <=  0 && (getMaskEdit() & 2) <= 0);
	}
	
	public String getContentsName() {
		return sContentsName;
	}

	private void setDataObject(IXoneObject dataObject) {
		this.dataObject = dataObject;
	}

	public IXoneObject getDataObject() {
		return dataObject;
	}
	
	public void setMaskEdit(int nMask)
	{
		this.nMaskEdit = nMask;
	}
	
	public int getMaskEdit()
	{
		return nMaskEdit;
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}
	
	@Override
	public void handleError(Throwable ex)
	{
		// Errors go to the activity's handler when the context is an XoneBaseActivity; otherwise
		// they are only printed.
		XoneBaseActivity xoneBaseActivity = getBaseActivity();
		
		if (xoneBaseActivity != null)
			xoneBaseActivity.handleError(ex);
		else ex.printStackTrace();
	}
	
	private LinearLayout addFooterView()
	{
		// Private no-argument overload that only inflates and stores the footer. createView passes
		// its result to the framework's three-argument addFooterView.
		vFooter = (LinearLayout)View.inflate(getContext(), R.layout.mainfooter, null);
		
		vFooter.setClickable(false);
		vFooter.setFocusableInTouchMode(false);
		
		return vFooter;
	}

	//Carga los elementos de la colección en segundo plano
	public void loadItems(String sRefreshIndex) throws Exception
	{
		// If a load is still executing, it is cancelled without interrupting its thread. Any
		// queued reload is dropped, the calling thread sleeps 100 ms when such a reload existed,
		// and a new LoadItemsRunnable is posted, so this call returns without starting anything.
		if (backgroundContentThread != null)
		{
			if (backgroundContentThread.isExecuting()) {
				backgroundContentThread.cancel(false);
				if (loadItemsRunnable != null) {
					handler.removeCallbacks(loadItemsRunnable);
					Thread.sleep(100);
				}
				loadItemsRunnable = new LoadItemsRunnable(this, sRefreshIndex);
				handler.post(loadItemsRunnable);
				return;
			} else {
				// The previous task is not executing. Any queued reload is dropped, and a task
				// whose status is still RUNNING is given 100 ms and then cancelled.
				if (loadItemsRunnable != null) {
					handler.removeCallbacks(loadItemsRunnable);
				}
				loadItemsRunnable = null;
				if (backgroundContentThread.getStatus() == AsyncTask.Status.RUNNING) {
					Thread.sleep(100);
					backgroundContentThread.cancel(false);
				}
			}
		}

		// Macros are evaluated against the owner object and the collection before the new query,
		// so they take the current values.
		MacroUtils.evaluateMacros(getDataObject(), getDataObject().Contents(getContentsName()), sMacros);

		// State 0 shows the loading footer and disables the list until the loader reports another
		// state.
		updateFooterState(0);
		backgroundContentThread = new BackgroundContentThread(this,
				getDataObject().Contents(getContentsName()),
				dataLayout,
				listAdapter,
				true,
				sRefreshIndex,
				nRecordsLimit);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (bLoadAsync)
				backgroundContentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
			else
				backgroundContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
		} else backgroundContentThread.execute(new Boolean[]{Boolean.TRUE});
	}
	
	private static void applyFormatToHeader(IXoneCollection contentDataCollection, View vButtonContainer) throws Exception
	{
		// Styles the toolbar with a top-to-bottom gradient, a stroke in the foreground colour, and
		// padding equal to the stroke width. The alignment gravity is set on the container, so it
		// must be a LinearLayout.
		IXoneAndroidApp appData = xoneApp.get();
		
		if (vButtonContainer == null)
			return;
		
		Vector<Integer> vectorColores = new Vector<Integer>();
		
		String sToolbarColor = contentDataCollection.CollPropertyValue("toolbar-bgcolor");
		
		String sToolbarForeColor = contentDataCollection.CollPropertyValue("toolbar-forecolor");
		String sToolbarAlign = XoneCSS.getStringValueFromMultiplesValues(contentDataCollection.CollPropertyValue("toolbar-align"), "left");
		int nStrokeWidth = Utils.getIntegerValue(contentDataCollection.CollPropertyValue("toolbar-border-width"), 2);

		String[] stringColorList = null;
		// Background colours are a comma-separated list. When toolbar-bgcolor is empty, white is
		// used in compatibility mode; otherwise the app's company colour string is used.
		if (TextUtils.isEmpty(sToolbarColor)) {
			if (appData.getCompatibilityMode()) {
				stringColorList = new String[]{"#FFFFFF"};
			} else {
				stringColorList = appData.getStringCompanyColor().split(",");
			}
		} else {
			stringColorList = sToolbarColor.split(",");	
		}
			
		int nCurrentColor = appData.getCompanyColor();
		if (!TextUtils.isEmpty(sToolbarForeColor)) {
			nCurrentColor = Color.parseColor(sToolbarForeColor);
		}
		
		// The first colour that fails to parse ends the loop and appends white after the colours
		// parsed so far. For example, "#FF0000,bad" gives red then white.
		try
		{
			for (String string : stringColorList)
			{
				vectorColores.add(Color.parseColor(string));
			}
		}
		catch (Exception ex)
		{
			vectorColores.add(Color.WHITE);
		}
		
		if (vectorColores.size() == 0)
		{
			vectorColores.add(Color.WHITE);
		}
		
		// A single colour is paired with the company extra colour, or with itself when that is
		// empty. For example, "#336699" alone becomes #336699 to #336699.
		if (vectorColores.size() == 1)
		{
			// El degradado necesita al menos dos colores
			if (TextUtils.isEmpty(appData.getCompanyExtraColor()))
				vectorColores.add(vectorColores.get(0));
			else
				vectorColores.add(Color.parseColor(appData.getCompanyExtraColor()));

		}
		
		int [] colors = new int[vectorColores.size()];
		for (int i=0; i<vectorColores.size(); i++)
			colors[i] = vectorColores.get(i);

		if (TextUtils.equals(sToolbarAlign, "center")) {
			((LinearLayout)vButtonContainer).setGravity(Gravity.CENTER);
		} else if (TextUtils.equals(sToolbarAlign, "right")) {
			((LinearLayout)vButtonContainer).setGravity(Gravity.END);
		} else {
			((LinearLayout)vButtonContainer).setGravity(Gravity.START);
		}
		
		// The stroke width, default 2 from toolbar-border-width, is also used as padding on all
		// four sides, so the buttons sit inside the border.
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);  
		gradientDrawable.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4 });  
		gradientDrawable.setCornerRadius(4f);  
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setStroke(nStrokeWidth, nCurrentColor);  
		
		vButtonContainer.setBackgroundDrawable(gradientDrawable);
		
		vButtonContainer.setPadding(nStrokeWidth, nStrokeWidth, nStrokeWidth, nStrokeWidth);
	}
	
	private void addButtonsContainerIfNeeded() throws Exception
	{
		if (contentDataCollection == null)
			return;

		// Adds the toolbar only when "show-toolbar" is not false. An existing contentheader child
		// is reused; otherwise the contentnewobject layout is inflated. The view is styled, its
		// buttons are set up, and it is added as a list header.
		boolean bShowHeader = StringUtils.ParseBoolValue(
				contentDataCollection.CollPropertyValue("show-toolbar"), 
				true);
		
		if (bShowHeader == false)
			return;
	
		vButtonContainer = findViewById(R.id.contentheader);
		
		if (vButtonContainer == null)
			vButtonContainer = View.inflate(getContext(), R.layout.contentnewobject, null);
		
		applyFormatToHeader(contentDataCollection, vButtonContainer);
		
		ImageButton newObjectButton = (ImageButton)vButtonContainer.findViewById(R.id.contentnewobjectbutton);
		ImageButton refreshButton = (ImageButton)vButtonContainer.findViewById(R.id.contentrefresh);
		
		initNewItemButton(newObjectButton);
		initRefreshItemButton(refreshButton);

		addHeaderView(vButtonContainer);
	}

	private void initNewItemButton(ImageButton newObjectButton) throws Exception
	{
		// Applies size and image customisation to the new button first. Its visibility then
		// depends on the masks: it stays GONE without edit bit 1. With bit 1 and no sMask,
		// show-toolbar-icon-new decides. With an sMask, only Utils.checkBit(sMask, 1) decides.
		boolean bShowIcon = StringUtils.ParseBoolValue(
				contentDataCollection.CollPropertyValue("show-toolbar-icon-new"), 
				true);
		
		applyButtonCustomization(getContext(), dataObject, sPropName, newObjectButton, "img-toolbar-new",
				nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
		newObjectButton.setOnClickListener(this);
		
		if ((getMaskEdit() & 1) > 0)
		{
			String sMask = this.sMask;
			
			if (StringUtils.IsEmptyString(sMask))
			{
				if (bShowIcon)
					newObjectButton.setVisibility(View.VISIBLE);
				else
					newObjectButton.setVisibility(View.GONE);
			}
			else
			{
				if (Utils.checkBit(sMask, 1))
					newObjectButton.setVisibility(View.VISIBLE);
				else 
					newObjectButton.setVisibility(View.GONE);
			}
		}
		else
		{
			newObjectButton.setVisibility(View.GONE);
		}
	}
	
	private void initRefreshItemButton(ImageButton refreshButton) throws Exception
	{
		// The refresh button is always sized and wired. Only "show-toolbar-icon-refresh", default
		// true, controls its visibility.
		boolean bShowIcon = StringUtils.ParseBoolValue(
				contentDataCollection.CollPropertyValue("show-toolbar-icon-refresh"), 
				true);
		
		applyButtonCustomization(getContext(), dataObject, sPropName, refreshButton, "img-toolbar-refresh",
				nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
		refreshButton.setOnClickListener(this);
	
		if (bShowIcon)
			refreshButton.setVisibility(View.VISIBLE);
		else
			refreshButton.setVisibility(View.GONE);
	}
	
	private void applyButtonCustomization(Context context, IXoneObject objectData, String sPropertyName, 
			ImageButton imageButton, String sImagePropertyName,
			int nParentWidth, int nParentHeight, int nParentWorkAreaWidth, int nParentWorkAreaHeight) throws Exception {
		
		// Sizes a toolbar button from the property's img-width and img-height. The button also
		// gets pressed states only when the given image attribute is set.
		IXoneAndroidApp appData = (IXoneAndroidApp) getContext().getApplicationContext();
		
		String sWidth = objectData.FieldPropertyValue(sPropertyName, "img-width");
		String sHeight = objectData.FieldPropertyValue(sPropertyName, "img-height");
		
		int nWidth = 0;
		int nHeight = 0;
		
		//Tamaño por defecto si no se define ninguna dimensión
		if (TextUtils.isEmpty(sWidth) && TextUtils.isEmpty(sHeight))
		{
			// When neither size is given, the button is 48 dp square.
			nWidth = (int) Utils.toPixels(context, 48);
			nHeight = (int) Utils.toPixels(context, 48);
		}
		else
		{
			//Metemos -1 al ultimo parametro, para que obligue dar almenos un valor.
			nWidth = Utils.getDimensionFromStringCompat(context.getResources(), sWidth, appData.getBaseWidth(), nParentWidth, nParentWorkAreaWidth, -1);
			// When one size resolves to zero or less, it takes the other, so a single given
			// dimension makes a square button.
			nHeight = Utils.getDimensionFromStringCompat(context.getResources(), sHeight, appData.getBaseHeight(), nParentHeight, nParentWorkAreaHeight, -1);
			
			//Si solo se ha definido una de las dos medidas, se usa para ambas.
			if (nWidth <= 0)
				nWidth = nHeight;
			
			if (nHeight <= 0)
				nHeight = nWidth;
		}
		
		//El boton se coloca en un LinearLayout, por lo tanto es un LinearLayout.LayoutParams
		LinearLayout.LayoutParams gridParams = (LinearLayout.LayoutParams) imageButton.getLayoutParams();
		
		// Reuses the button's existing params when it has them. The gravity set at the end goes
		// into the same params object the button already holds.
		if (gridParams != null)
		{
			gridParams.width = nWidth;
			gridParams.height = nHeight;
		}
		else gridParams = new LinearLayout.LayoutParams(nWidth, nHeight);
		
		imageButton.setLayoutParams(gridParams);
		
		//Obtenemos imagen, y la aplicamos si existe.
		if (!StringUtils.IsEmptyString(objectData.FieldPropertyValue(sPropertyName, sImagePropertyName)))
		{
			// The state images are built at the final button size, so they are created after the
			// layout params are set.
			ControlsUtils.createButtonStates(context, objectData, sPropertyName, sImagePropertyName, 
					gridParams.width, gridParams.height, imageButton);
		}
		
		gridParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
	}

	/**
	 * These refresh and animation calls are forwarded to the parent container, which owns the
	 * frame layouts of the form.
	 */
	@Override
	public void refreshContentView(Context context, List<PropData> vPropData,
			IXoneObject objectData, int nParentWidth, int nParentHeight,
			HashSet<String> vExcludedContents, int nParentWorkWidth, int nParentWorkHeight) throws Exception
	{
		vParent.refreshContentView(context, vPropData, objectData, nParentWidth, nParentHeight, vExcludedContents, nParentWorkWidth, nParentWorkHeight);
	}

	@Override
	public void refreshContentView(Context context,	XoneDataLayout vDataLayout, int nParentWidth, int nParentHeight, 
			boolean bIgnoreContents, HashSet<String> vExcludedContents, int nParentWorkWidth, int nParentWorkHeight) throws Exception
	{
		vParent.refreshContentView(context, vDataLayout, nParentWidth, nParentHeight, bIgnoreContents, vExcludedContents, nParentWorkWidth, nParentWorkHeight);
	}

	@Override
	public void animateProperty(Context context, final View vFrameLayout,
			final IXoneObject objectData, final String sProperty,
			final boolean bHorizontal, final int nBaseDimension)
	{
		vParent.animateProperty(context, vFrameLayout, objectData, sProperty, bHorizontal, nBaseDimension);
	}

	@Override
	public void animateFrame(Context context, final View vFrameLayout,
			final IXoneObject objectData, final String sProperty,
			final boolean bHorizontal, final int nBaseDimension)
	{
		vParent.animateFrame(context, vFrameLayout, objectData, sProperty, bHorizontal, nBaseDimension);
	}
	
	public XoneGenericListAdapter getListAdapter()
	{
		return listAdapter;
	}
	
	@Override
	public Handler getUiHandler() {
		return vParent.getUiHandler();
	}

	@Override
	public int getScreenWidth() {
		return vParent.getScreenWidth();
	}

	@Override
	public int getScreenHeight() {
		return vParent.getScreenHeight();
	}


	@Override
	public int getXOneWidth() {
		// This control reports no width or height of its own.
		return 0;
	}


	@Override
	public int getXOneHeight() {
		return 0;
	}
	
	private static String[] createMacrosArray(IXoneObject objectData, String sPropName)
	{
		// Reads the property's contents name, then that node's "macros" attribute on the owner
		// collection, and splits it on ";". For example, "a;b" gives two macros. It returns null
		// for missing input, an empty attribute, or any exception, which is printed.
		if (objectData == null || sPropName == null)
			return null;
		
		try 
		{
			String sContentsName = objectData.FieldPropertyValue(sPropName, "contents");
			String sMacros = objectData.getOwnerCollection().NodePropertyValue("contents", sContentsName, "macros");
			
			if (TextUtils.isEmpty(sMacros))
				return null;
			
			return sMacros.split(";");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}

	private String getContentsNameFromProperty() throws Exception
	{
		if (getDataObject() == null || sPropName == null)
			return null;

		return getDataObject().FieldPropertyValue(sPropName, "contents");
	}

	@Override
	public void doResultMapColl(Intent data) 
	{
		//Solo se procesa si el resultado trae el ID
		String sId = data.getStringExtra("ID");
		
		// Only a result that carries a non-empty "ID" extra is handled, and only when the selected
		// cell is itself a collection view. That child processes it, and this list is then asked
		// to refresh.
		if (TextUtils.isEmpty(sId))
			return;
		
		if (vSelected instanceof ICollectionListView)
		{
			try 
			{
				ICollectionListView vCurrentItem = (ICollectionListView) vSelected;
				
				vCurrentItem.doResultMapColl(data);
				
				refreshListAdapter();
			} 
			catch (Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler, "", ex, getDataObject().getOwnerApp());
			}
		}
	}

	@Override
	public void setSelectedView(View vSelected)
	{
		// Selecting a cell also makes this list and property the activity's current selection, so
		// later edits and activity results come back here.
		setSelectedView(vSelected, true);
	}

	@Override
	public void setSelectedView(View vSelected, boolean bUpdateLastFocused)
	{
		this.vSelected = vSelected;
		
		if (bUpdateLastFocused)
			getBaseActivity().updateLastFocusedView();
		
		getBaseActivity().setSelectedView(this);
		getBaseActivity().setPropSelected(sPropName);
	}

	@Override
	public synchronized void setCurrentViewDataValue(String sProp, Object[] value, boolean bForceRefresh)
	{
		// A selected nested collection gets the value directly, followed by an adapter refresh.
		// Otherwise the value is written into the selected row's object by a callback running
		// through UpdateFieldAsyncTask.
		if (vSelected instanceof ICollectionListView)
		{
			try
			{
				((ICollectionListView) vSelected).setCurrentViewDataValue(sProp, value, bForceRefresh);
				
				refreshListAdapter();
			}
			catch (Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler, "", ex, getDataObject().getOwnerApp());
			}
		}
		else
		{
			SetCurrentViewDataValueCallback callback = new SetCurrentViewDataValueCallback(sProp, value, bForceRefresh);
			new UpdateFieldAsyncTask(callback).run();
		}
	}

	@Override
	public synchronized void setCurrentViewDataValue(Object[] value, boolean bForceRefresh)
	{
		// The property comes from the selected cell through getSelectedProperty, so a cell must
		// already be selected.
		setCurrentViewDataValue(getSelectedProperty(), value, bForceRefresh);
	}

	@Override
	public synchronized void setCurrentDateTimeValue(final String sDateFrom, final String sTimeFrom, final boolean bForceRefresh)
	{
		// A nested collection receives the date and time itself. Otherwise the selected row object
		// is updated, with missing parts filled from the cell's sibling date or time text.
		if (vSelected instanceof ICollectionListView)
		{
			try
			{
				((ICollectionListView) vSelected).setCurrentDateTimeValue(sDateFrom, sTimeFrom, bForceRefresh);
				
				refreshListAdapter();
			}
			catch (Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler, "", ex, getDataObject().getOwnerApp());
			}
			return;
		}
		
		final String sProp = getSelectedProperty();
		// This is the selected cell, captured now. Its parent must be a LinearLayout holding
		// the date and time text views read below.
		final View vViewSelected = vSelected;
		// Property, cell and activity are captured now, because vSelected can change before the
		// callback runs.
		final XoneBaseActivity activity = (XoneBaseActivity) vParent.getXoneActivity();
		
		UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback()
		{
			@Override
			public void update()
			{
				try
				{
					IXoneObject selectedObject = XOneContentNormalView.this.getSelectedObject();
					String sTime = sTimeFrom;
					String sDate = sDateFrom;
					
					// Nothing is written when no row object or no property is found.
					if (selectedObject == null || TextUtils.isEmpty(sProp))
						return;
					
					// When both a date and a time are given, they are written as two values
					// without further checks.
					if (!TextUtils.isEmpty(sDate) && !TextUtils.isEmpty(sTime))
					{
						activity.UpdateDataObjectValueV3(selectedObject, sProp, new String[]{sDate, sTime}, false, true);
						return;
					}
					
					//Campo solo de hora
					boolean bTimeOnly = selectedObject.FieldPropertyValue(sProp, "type").startsWith("T")
							&& StringUtils.StringsAreEqual("Hh#:#Mm", selectedObject.FieldPropertyValue(sProp, "mask"));
					
					// A time-only field is one whose type starts with "T" and whose mask is
					// exactly "Hh#:#Mm". An empty time takes the text from the sibling
					// edittimetext view.
					if (bTimeOnly)
					{
						String sValue = TextUtils.isEmpty(sTime)
								? String.valueOf(((TextView) ((LinearLayout) vViewSelected.getParent())
										.findViewById(R.id.edittimetext)).getText())
								: sTime;
						activity.UpdateDataObjectValueV3(selectedObject, sProp, new String[]{sValue}, false, true);
					}
					else
					{
						// A date without a time gets "00:00:00". A time without a date takes the
						// date from the sibling editdatetext view. Both empty are written as two
						// empty strings.
						if (!TextUtils.isEmpty(sDate) && TextUtils.isEmpty(sTime))
							sTime = "00:00:00";
						else if (TextUtils.isEmpty(sDate) && !TextUtils.isEmpty(sTime))
							sDate = String.valueOf(((TextView) ((LinearLayout) vViewSelected.getParent())
									.findViewById(R.id.editdatetext)).getText());
						
						activity.UpdateDataObjectValueV3(selectedObject, sProp, new String[]{sDate, sTime}, false, true);
					}
				}
				catch (Exception ex)
				{
					activity.handleError(ex);
				}
			}
			
			@Override
			public void onSuccessfulUpdate()
			{
				// With bForceRefresh, the rows touched by the selection are redrawn. A failure
				// there is only printed.
				if (bForceRefresh)
				{
					try
					{
						XOneContentNormalView.this.refreshCurrentItem();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			
			@Override
			public void onError(Exception ex)
			{
				ErrorsJobs.ErrorMessage(activity.getHandler(), "", ex, xoneApp.getAppData());
			}
		};
		
		new UpdateFieldAsyncTask(callback).run();
	}

	@Override
	public IXoneObject getSelectedObject() throws Exception
	{
		// The row object comes from a nested collection when one is selected. Otherwise it comes
		// from the row id that EditInRowEvents finds for the selected cell. It is null when
		// nothing is selected.
		if (vSelected instanceof ICollectionListView)
			return ((ICollectionListView) vSelected).getSelectedObject();
		
		if (vSelected != null)
		{
			Object rowId = EditInRowEvents.getRowId(vSelected);
			return EditInRowEvents.getXoneRowObject(getDataObject(), getContentsName(), rowId);
		}
		
		return null;
	}

	@Override
	public String getSelectedProperty()
	{
		// The property name comes from the nested collection, or from the cell's tag when the cell
		// is an IXoneView, or else from the tag of the cell's parent.
		if (vSelected instanceof ICollectionListView)
		{
			try
			{
				return ((ICollectionListView) vSelected).getSelectedProperty();
			}
			catch (Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler, "", ex, getDataObject().getOwnerApp());
				return null;
			}
		}
		
		if (vSelected != null)
		{
			if (vSelected instanceof IXoneView)
				return (String) vSelected.getTag();
			
			return (String) ((View) vSelected.getParent()).getTag();
		}
		
		return null;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp appData, IEditBaseContent vParentContent, IXoneObject dataObject,
			XoneDataLayout vDataLayout, Boolean bDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight, int nCellFlag, List<FrameBitmapData> vFrameData, int maxImageWidth,
			int maxImageHeight) throws Exception
	{
		// Before creation, Refresh acts as createView with edit, printing and popup modes off.
		if (!bIsCreated)
		{
			createView(context, appData, vParentContent, dataObject, vDataLayout, false, false, false, bDisabled, cssItem,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellFlag, vFrameData, maxImageWidth, maxImageHeight);
			return;
		}
		
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		
		// Updates an existing control. Visibility, data object, masks, a new CSS object, the
		// edit-in-row flag and size are recomputed, and refresh reloads the items. The cssItem
		// argument is not used here, and the selected cell is reset.
		if (ControlsUtils.isPropertyVisible(dataObject, vDataLayout, sPropName))
		{
			setVisibility(View.GONE);
			return;
		}
		else
			setVisibility(View.VISIBLE);
		
		IXoneObject dataObject2 = dataObject;
		if (dataObject instanceof ListItemCachedV3) {
			Object id = ((ListItemCachedV3)dataObject).getID();
			if (id instanceof String) {
				dataObject2 = dataObject.getOwnerCollection().get(String.valueOf(id));
			} else if (id instanceof Integer) {
				dataObject2 = dataObject.getOwnerCollection().get((int)id);
			} else if (id instanceof Long) {
				dataObject2 = dataObject.getOwnerCollection().get((long)id);
			}
		}
		
		setDataObject(dataObject2);
		
		vSelected = null;
		
		String sProp = vDataLayout.getPropData().getPropName();
		
		Boolean bFatherDisabled = bDisabled;
		
		if (!bFatherDisabled)
			bFatherDisabled = ControlsUtils.isPropertyDisabled(getDataObject(), vDataLayout, sProp);
		
		ControlsUtils.applyPaddingToView(this, getDataObject(), sProp, nParentWidth, nParentHeight, 
				nScreenWidth, nScreenHeight, maxImageWidth, maxImageHeight);
		
		int nMyWidth = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(getDataObject().FieldPropertyValue(sProp, "width"), "100%"), appData.getBaseWidth(), nParentWidth, nScreenWidth);
		int nMyHeight = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(getDataObject().FieldPropertyValue(sProp, "height"), "100%"), appData.getBaseHeight(), nParentHeight, nScreenHeight);
		
		int nMask = 0;
		
		if (!bFatherDisabled)
			nMask = nMask | 1;
		
		if (StringUtils.ParseBoolValue(getDataObject().FieldPropertyValue(sProp, "allow-view"), false))
			nMask = nMask | 2;
		
		XoneCSSContent cssContent = new XoneCSSContent(getDataObject(), vDataLayout.getPropData());
		XoneCSS.applyFormatToContent(appData.getAppName(), appData.getExecutionPath(), this, cssContent);
		
		boolean bEditInRow = !bFatherDisabled ? StringUtils.ParseBoolValue(getDataObject().FieldPropertyValue(sPropName, "edit-inrow"), false) : false;
		listAdapter.setEditInRow(bEditInRow);
		
		// Passes the property's current "mask". An empty mask keeps nCollMask as it is, and
		// non-numeric text throws before any reload.
		refresh(nMask, getDataObject().FieldPropertyValue(sProp, "mask"));
		
		ViewGroup.LayoutParams vParams = getLayoutParams();
		if (vParams == null)
		{
			vParams = new ViewGroup.MarginLayoutParams(
					Utils.getZoom(nMyWidth, maxImageWidth),
					Utils.getZoom(nMyHeight, maxImageHeight));
		}
		// Unlike createView, a width of zero or less has no screen-width fallback here.
		vParams.width = Utils.getZoom(nMyWidth, maxImageWidth);
		vParams.height = Utils.getZoom(nMyHeight, maxImageHeight);
		setLayoutParams(vParams);
	}

	@Override
	public void setExternalEnabled(boolean bEnabled)
	{
		// Disabling also removes both item listeners, so taps and long presses do nothing until
		// the list is enabled again.
		if (bEnabled)
		{
			setEnabled(true);
			setOnItemClickListener(this);
			setOnItemLongClickListener(this);
		}
		else
		{
			setEnabled(false);
			setOnItemClickListener(null);
			setOnItemLongClickListener(null);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Focus changes are ignored while there is no parent or activity, while the activity is
		// refreshing, or when edit-in-row is off. Otherwise they go to the dispatcher with the
		// parent's scroll offsets.
		if (vParent == null)
			return;
		
		IXoneActivity xoneActivity = vParent.getXoneActivity();
		if (xoneActivity == null)
			return;
		
		if (xoneActivity.isRefreshing())
			return;
		
		if (listAdapter == null)
			return;
		
		if (!listAdapter.isEditInRow())
			return;
		
		try
		{
			editInRowDispatcher.onFocusChange(getContext(), getDataObject(), this, listAdapter, getContentsName(), v,
					((View)vParent).getScrollX(), ((View)vParent).getScrollY(), hasFocus);
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Checkbox changes only count in edit-in-row mode. The row holding the checkbox becomes
		// the real selection first, so the dispatcher writes to that row.
		if (!listAdapter.isEditInRow())
			return;
		
		listAdapter.setRealSelectedItem(nSelectedItem = getCurrentViewListPosition(buttonView) - nCorrectPosition);
		
		if (editInRowDispatcher != null)
			editInRowDispatcher.onCheckedChanged(buttonView, isChecked, this);
	}

	private void executeNode(Object nId, String sMethodName, View v)
	{
		// Runs the action in the "method" attribute of property sMethodName on the clicked row.
		// Only "executenode(name)" and "fireevent(name)" are recognised, in any letter case, and
		// any other text is ignored. A non-String id is unboxed to int, so it must be an Integer.
		IXoneCollection xoneCollection = SafeContents(getDataObject(), getContentsName());
		
		if (xoneCollection == null)
			return;
		
		IXoneObject clickedItem = null;
		
		if (nId instanceof String)
			clickedItem = SafeGet(xoneCollection, (String)nId);
		else clickedItem = xoneCollection.get((int)nId);
		
		if (clickedItem == null)
			return;
		
		try
		{
			if (StringUtils.IsEmptyString(sMethodName))
				return;
			
			String sFinalMethodName = clickedItem.FieldPropertyValue(sMethodName, "method");
			
			if (StringUtils.IsEmptyString(sFinalMethodName))
				return;
			
			sFinalMethodName = sFinalMethodName.trim();
			
			if (sFinalMethodName.toLowerCase(Locale.US).startsWith("executenode"))
			{
				int nStart, nEnd;
				
				// "executenode" is 11 characters, so "(" must sit at index 11 or later. For
				// example, "ExecuteNode(save)" gives nStart 11, nEnd 16 and the node name "save".
				nStart = sFinalMethodName.indexOf("(");
				if (nStart <= 10)
					return;
				
				nEnd = sFinalMethodName.lastIndexOf(")");
				if (nStart >= nEnd)
					return;
				
				sFinalMethodName = sFinalMethodName.substring(nStart + 1, nEnd);
				if (StringUtils.IsEmptyString(sFinalMethodName))
					return;
				
				// The node must exist in the contents definition. The IllegalArgumentException is
				// reported through ErrorsJobs by the catch below.
				if (XoneContentBase.getItemNode(getDataObject(), getContentsName(), sFinalMethodName) == null)
				{
					throw new IllegalArgumentException("Error, node " + sFinalMethodName + " not found");
				}
				
				if (v instanceof XOneButton)
				{
					if (StringUtils.IsEmptyString(sFinalMethodName))
						return;

					// A button gets the variant of the task that receives the button itself; other
					// views get the plain variant. Both run on the serial executor against the row
					// object.
					ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(
							baseActivity, 
							clickedItem, 
							baseActivity.getHandler(), 
							sFinalMethodName,
							(XOneButton)v);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						executeNodeAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					} else {
						executeNodeAsyncTask.execute();
					}
				}
				else
				{
					ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(
							baseActivity, 
							clickedItem, 
							handler, 
							sFinalMethodName);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						executeNodeAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					} else {
						executeNodeAsyncTask.execute();
					}
				}
			}
			else if (sFinalMethodName.toLowerCase(Locale.US).startsWith("fireevent"))
			{
				int nStart, nEnd;
				
				// "fireevent" is 9 characters, so "(" must be at index 9 or later. For example,
				// "FireEvent(x)" gives the name "x". The event runs on the owner object with the
				// parent's activity and handler, without checking that the node exists.
				nStart = sFinalMethodName.indexOf("(");
				if (nStart <= 8)
					return;
				
				nEnd = sFinalMethodName.lastIndexOf(")");
				if (nStart >= nEnd)
					return;
				
				sFinalMethodName = sFinalMethodName.substring(nStart + 1, nEnd);
				if (StringUtils.IsEmptyString(sFinalMethodName))
					return;
				
				ExecuteNodeAsyncTask executeNodeAsyncRaised = new ExecuteNodeAsyncTask(
						vParent.getXoneActivity(), 
						getDataObject(), 
						vParent.getUiHandler(), 
						sFinalMethodName);
 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					executeNodeAsyncRaised.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				} else {
					executeNodeAsyncRaised.execute();
				}
			}
		}
		catch (Exception e)
		{
			ErrorsJobs.ErrorMessage(handler, "", e, getDataObject().getOwnerApp()); 
		}
	}
	
	/**
	 * Confirms a delete. A String key deletes by ID, and an Integer key removes by index. The key
	 * is then cleared and the list reloads. The dialog is dismissed in every case, including
	 * errors.
	 */
	private static class OnDialogClickRemoveItem implements android.content.DialogInterface.OnClickListener
	{
		private final WeakReference<XOneContentNormalView> weakReferenceContent;
		
		public OnDialogClickRemoveItem(XOneContentNormalView contentView)
		{
			this.weakReferenceContent = new WeakReference<>(contentView);
		}
		@Override
		public void onClick(DialogInterface dialog, int which)
		{	
			XOneContentNormalView contentView =	weakReferenceContent.get();
			
			if (contentView == null)
				return;
			
			try {
				if (contentView.nLongPressId != null)
				{
					IXoneCollection xoneCollection = contentView.getDataObject().Contents(contentView.getContentsName());
					
					if (contentView.nLongPressId instanceof String)
						xoneCollection.DeleteItem((String)contentView.nLongPressId);//Con ID
					else 
						xoneCollection.RemoveItem((Integer)contentView.nLongPressId);//Con Index
					
					contentView.nLongPressId = null;
					
					contentView.refresh(contentView.getMaskEdit(), contentView.sMask);
				}
			} catch (Exception ex) {
				contentView.handleError(ex);
			} finally {
				dialog.dismiss();
			}
		}
	}
	
	private void removeItem() 
	{
		// Delete confirmation dialog. The message typeface is set after show(), once the dialog
		// has built its views, and only if the message view is found.
		AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(getContext(), 
				xoneApp.get().getAppTheme());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.deletequestion);
		builder.setPositiveButton(R.string.aceptar, new OnDialogClickRemoveItem(this));
		builder.setNegativeButton(R.string.cancel, new OnClickDialogDismissListener());
		
		AlertDialog vAlert = builder.create();
		vAlert.setOwnerActivity(getBaseActivity());
		vAlert.show();
		
		TextView messageview = (TextView) vAlert.findViewById(android.R.id.message);
		
		if (messageview != null)
			messageview.setTypeface(getBaseActivity().getDefaultTypeface());
	}		
	
    /**
     * Option dialog listener. It reads the chosen option's map from the dialog's list adapter and
     * runs it. If the action throws, the error is handled and the dialog stays open.
     */
    private static final class OnLongPressItemClick implements android.content.DialogInterface.OnClickListener
    {
    	private final WeakReference<XOneContentNormalView> weakReferenceContent;
    	
    	public OnLongPressItemClick(XOneContentNormalView contentView)
    	{
    		this.weakReferenceContent = new WeakReference<>(contentView);
    	}
    	
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
	    	XOneContentNormalView contentView =	weakReferenceContent.get();
			
			if (contentView == null)
				return;

			try {
				SimpleAdapter simpleAdapter = (SimpleAdapter)(((AlertDialog)dialog).getListView().getAdapter());
				
		        contentView.doLongPressItemSelectedAction(simpleAdapter, which);
		        
		        dialog.dismiss();
			} catch (Exception e) {
				contentView.handleError(e);
			}
		}
    }

	private void editItem(Object nId)
	{
		// Does nothing when neither view nor edit is allowed. Otherwise it opens the collection's
		// edit screen for the long-pressed key: a String goes in "ID", and anything else is cast
		// to Integer and goes in "index".
		if (isViewOrEditionDisabled())
			return;

		XoneBaseActivity xoneBaseActivity = (XoneBaseActivity) getActivity();
		
		xoneBaseActivity.setSelectedView(this);
		xoneBaseActivity.setPropSelected(sPropName);

		
		String contentsName = getContentsName();
		
		if (TextUtils.isEmpty(contentsName))
			throw new IllegalArgumentException("Empty contents name");
		
		IXoneCollection xoneCollection = SafeContents(getDataObject(), contentsName);

		if (xoneCollection == null)
			throw new NullPointerException("Cannot obtain content collection " + contentsName);
		
		Intent itemIntent = XoneBaseActivity.getTargetEditView(xoneCollection);
		itemIntent.putExtra("contentName", getContentsName());
		itemIntent.putExtra("parentID", vParent.getXoneActivity().getActivityID());
		itemIntent.putExtra("saveandquit", true);
		itemIntent.putExtra("maskedit", getMaskEdit());

		if (nId instanceof String)
			itemIntent.putExtra("ID", (String)nId);//String
		else
			itemIntent.putExtra("index", (Integer)nId);//Integer
		
		xoneBaseActivity.startActivityForResult(itemIntent, 503);
	}

	void doLongPressItemSelectedAction(SimpleAdapter sLongPressList, int nPosition) 
	{
		// The option map carries the mask value chosen in createLongPressOptionFromMask. View
		// (512) and Edit (2) both call editItem, Delete (4) asks for confirmation, and a missing
		// value is ignored.
		Map<String, Object> vMap = (Map<String, Object>)sLongPressList.getItem(nPosition);
        
		Integer nMask = (Integer)vMap.get("mask");
		if (nMask == null)
			return;
		
		switch (nMask) 
		{
			case 512:
			case 2:
				editItem(nLongPressId);
				break;
				
			case 4:
				removeItem();
				break;
				
		}
	}

	private void showLongPressDialog() 
	{
		// An empty option list means no dialog at all, so the long press then has no visible
		// effect.
		ArrayList<HashMap<String, Object>> lstItems = createLongPressOptionFromMask();

		if (lstItems.size() <= 0)
			return;

		AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(getContext(), 
				xoneApp.get().getAppTheme());
		builder.setTitle(R.string.selectoption);
		
		// Single-choice list with nothing preselected (-1). Each entry shows its "title" value,
		// and the choice is handled by OnLongPressItemClick.
		builder.setSingleChoiceItems(
				new SimpleAdapter(getContext(), 
					lstItems, 
					R.layout.simple_list_item_1,
					new String[] {"title"},
					new int[] {android.R.id.text1}),
					-1, 
					new OnLongPressItemClick(this));
		builder.setOnCancelListener(new OnDialogCancelAndDismiss());

		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(getActivity());
		dialog.show();

		TextView messageview = (TextView) dialog.findViewById(android.R.id.message);
		
		if (messageview != null)
			messageview.setTypeface(getBaseActivity().getDefaultTypeface());
	}
	
	private HashMap<String, Object> createLongPressItem(int nStringResource, int nMask)
	{
		// Builds one option map with a localised title and its mask value, as read back by
		// doLongPressItemSelectedAction.
		return createLongPressItem(getString(nStringResource), nMask);
	}


	private static HashMap<String, Object> createLongPressItem(String sTitle, int nMask)
	{
		HashMap<String,Object> vListItem = new HashMap<String, Object>();
		
		vListItem.put("title", sTitle);
		vListItem.put("mask", nMask);
		
		return vListItem;
	}
	
	private String getString(int nResource)
	{
		return getContext().getString(nResource);
	}

	/**
	 * Crea la lista de acciones para el menu Longpress
	 */	
	private ArrayList<HashMap<String, Object>> createLongPressOptionFromMask()
	{
		// Options are added in the order View, Edit, Delete, each when its bit is set in
		// nCollMask. For example, 0xff gives Edit and Delete, and 518 (512 + 4 + 2) gives all
		// three.
		ArrayList<HashMap<String, Object>> lstItems = new ArrayList<HashMap<String, Object>>();

		
		//Si la vista no permite ver ni editar, no hay opciones
		if (isViewOrEditionDisabled())
			return lstItems;
		
		if ((nCollMask & 512) > 0)
			lstItems.add(createLongPressItem(R.string.view, 512));
		
		if ((nCollMask & 2) > 0)
			lstItems.add(createLongPressItem(R.string.edit, 2));
		
		if ((nCollMask & 4) > 0)
			lstItems.add(createLongPressItem(R.string.delete, 4));
		
		return lstItems;
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return bIsListViewRefreshing;
	}

	@Override
	public <T extends View> T getFooterView() {
		return (T)vFooter;
	}

	@Override
	public boolean getRecordsEof() {
		return bRecordsEof;
	}

	@Override
	public int getLastIndexObjectView() {
		return nLastIndexObjectView;
	}

	@Override
	public void setIsListViewRefreshing(boolean bValue) {
		this.bIsListViewRefreshing = bValue;
	}

	@Override
	public void setLastIndexObjectView(int nValue) {
		this.nLastIndexObjectView = nValue;
	}

	@Override
	public void setRecordsEof(boolean bValue) {
		this.bRecordsEof = bValue;
	}

	@Override
	public void refreshListAdapter() 
	{
		// Sends arg1 404 with this property name in the data bundle to the UI handler. It only
		// queues a message, so it can be called from a background thread.
		Message msg = handler.obtainMessage();
		msg.arg1 = 404;
		
		Bundle vData = new Bundle();
		vData.putString("prop", sPropName);
		msg.setData(vData);
		
		handler.sendMessage(msg);
	}
	
	@Override
	public void refreshFooter(int nState) 
	{
		Message msg = handler.obtainMessage();
		// Sends arg1 405 with the footer state in arg2 and this property name, so the footer
		// change goes through the UI handler.
		msg.arg1 = 405;
		msg.arg2 = nState;

		Bundle vData = new Bundle();
		vData.putString("prop", sPropName);
		msg.setData(vData);
		
		handler.sendMessage(msg);
	}
	
	/*
	 * @nState 0: cargando, 2: no se hace nada, resto: carga terminada
	 */
	@Override
	public void updateFooterState(int nState)
	{
		// showFooter also disables the list, and hideFooter enables it again. Errors from either
		// are passed to handleError.
		switch (nState)
		{
			case 0:
				try 
				{
					showFooter();
				} 
				catch (Exception e) 
				{
					handleError(e);
				}
				break;

			case 2:
				break;

			default:
				try 
				{
					hideFooter();
				} 
				catch (Exception e) 
				{
					handleError(e);
				}
				break;
		}
	}
	
	@ScriptAllowed
    public void setSelectedItem(Object ... params)
			throws Exception {
		// Scripts must pass exactly one non-null argument, an adapter index without the header
		// offset. Negative or non-numeric values, values above the item count, and indexes without
		// an item are ignored. Only the adapter selection and that row change; nSelectedItem does
		// not.
		Utils.CheckNullParameters("SetSelectedItem", params);
        Utils.CheckIncorrectParamCount("SetSelectedItem", params, 1);
		
        if (listAdapter == null)
			return;
		
		final int nSelectedItem = NumberUtils.SafeToInt(params[0], -1);
		
        if (nSelectedItem < 0)
			return;
		
		if (nSelectedItem > listAdapter.getCount())
			return;
		
		if (listAdapter.getItem(nSelectedItem) == null)
			return;
		
		listAdapter.setSelectedItem(nSelectedItem);
        
		refreshItem(nSelectedItem);
	}
	
	@ScriptAllowed
	public void clearSelectedItem() throws Exception {
		if (listAdapter == null)
			return;
		
		// Only clears and redraws when a selection exists and its item is still in the adapter.
		final int oldSelectedItem = listAdapter.getSelectedItem();
		
		if (oldSelectedItem < 0)
			return;
		
		if (listAdapter.getItem(oldSelectedItem) == null)
			return;
		
		listAdapter.setSelectedItem(-1);
		refreshItem(oldSelectedItem);
	}

	@Override
	public void refreshCurrentItem() throws Exception {
		if (listAdapter != null)
		{
			// The adapter keeps earlier selections as strings. Each one is parsed and redrawn,
			// negatives are skipped, and then the list is cleared and the real selection is
			// redrawn. Text that is not a number throws NumberFormatException.
			for (String item : listAdapter.getOldSelectedItem()) {
				//Evitaremos coger los items negativos
				int itemToRefresh = Integer.parseInt(item);
				if (itemToRefresh >= 0) {
					refreshItem(itemToRefresh);
				}
			}
			listAdapter.clearSelectedItem_old();
			if (listAdapter.getRealSelectedItem() != -1)
			{
				refreshItem(listAdapter.getRealSelectedItem());
			}
		}
	}    
	
	@Override
	public void refreshItem(int nPos) throws Exception
	{
		// Off the UI thread, the work is posted as a RefreshItemRunnable. On the UI thread, the
		// cached row is reloaded from its collection object, and its view is rebound only when a
		// ContentFramePage with that row's tag is on screen.
		if (Utils.isUiThread()) {
			if (!listAdapter.containsItem(nPos)) {
				return;
			}
			
			IListItem childItem = listAdapter.getItem(nPos);
			
			if (childItem instanceof ListItemCachedV3) {
				ListItemCachedV3 cachedItem = ((ListItemCachedV3)childItem);
				Object itemID = cachedItem.getID();
				IXoneObject itemDataObject = null;

				// The object is looked up by the ID type. Long is checked before the general
				// Number case so that long ids are not cut to int; any other type throws.
				if (itemID instanceof CharSequence) {//StringBuilder, SpannableStringBuilder, String
					String sID = itemID.toString();
					if (TextUtils.isEmpty(sID)) {
						throw new NullPointerException("refreshItem(): Error, cannot get object id");
					}
					itemDataObject = getDataObject().
									Contents(getContentsName()).
									get(sID);
				} else if (itemID instanceof Long) {
					itemDataObject = getDataObject().
									Contents(getContentsName()).
									get((long)itemID);
				} else if (itemID instanceof Number) {//Integer and others
					itemDataObject = getDataObject().
									Contents(getContentsName()).
									get(((Number)itemID).intValue());
				} else {
					throw new NullPointerException("refreshItem(): Error, cannot get object");
				}
				
				cachedItem.refreshItemCache(itemDataObject);
				
				Object itemTag;
				// The row view is tagged with the row's sID, or with its index when the sID is
				// empty, so the same key is used to find it.
				if (StringUtils.IsEmptyString(childItem.getsID()))
					itemTag = childItem.getIndex();
				else
					itemTag = childItem.getsID();
				
				View vViewData = Utils.getFirstChildByTag(this, itemTag);
				if (vViewData instanceof ContentFramePage)
				{
					listAdapter.refreshView(nPos, vViewData);
				}
			}
		} else	
			post (new RefreshItemRunnable(this, nPos));
	}
	
	@ScriptAllowed
	public void scrollTo(Object ... params)
	{
		// Exactly one argument is required. It is a ListView position, which counts the toolbar
		// row. Negative or non-numeric values do nothing, and scrolling only happens on Honeycomb
		// or later.
		Utils.CheckIncorrectParamCount("ScrollTo", params, 1);
		
        final int nPosition = NumberUtils.SafeToInt(params[0], -1);
        
        if (nPosition < 0)
        	return;
        
		if (Utils.isUiThread())
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				smoothScrollToPositionFromTop(nPosition, 0, 0);
		}
		else post(
			new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							smoothScrollToPositionFromTop(nPosition, 0, 0);
					}
					catch (Exception e)
					{
						handleError(e);
					}
				}
			});
	}

	@Override
	public void createView(Handler uiHandler, String sPropName,	XoneDataLayout vDataLayout,	IXoneObject dataObject,
			int widthWork, int heightWork, int layoutLevel,
			boolean bFormPopupMode, int maxImageWidth, int maxImageHeigth) 
	{
	}

	@Override
	public List<PropData> getListPropData()
	{
		return null;
	}

	@Override
	public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() 
	{
		return null;
	}

	@Override
	public void cleanAll() throws Exception
	{
		vParent.cleanAll();
	}

	@Override
	public void cleanWebViews(boolean bFinishRequestedMainActivity) throws Exception
	{
		vParent.cleanWebViews(bFinishRequestedMainActivity);
	}

	@Override
	public void cleanWebViews(boolean bFinishRequestedMainActivity, boolean bGcNow) throws Exception
	{
		vParent.cleanWebViews(bFinishRequestedMainActivity, bGcNow);
	}

	@Override
	public WebView getWebView() 
	{
		return vParent.getWebView();
	}

	@Override
	public <T extends Activity> T getParentActivity() 
	{
		return getActivity();
	}

	@Override
	public void goToOriginalUrl() 
	{
		vParent.goToOriginalUrl();
	}

	@Override
	public IXoneActivity getXoneActivity() 
	{
		return vParent.getXoneActivity();
	}
	
	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		return cssItem;
	}
	
	@Override
	public String getCellImgBK()
	{
		return sCellImageBackground;
	}

	boolean executeSelectedItem(int nPosition, Object nId)
	{
		// A script callback for "onselecteditem" on this property comes before the collection's
		// selected-item node. True means the tap was handled.
		EventHolderList eventHolderList = dataObject.getEventCallback("onselecteditem", sPropName);
		
		if (eventHolderList != null)
		{
			return runOnContentClickEvent(
					nPosition, 
					nId, 
					eventHolderList);
		}
		
		return executeSelectedItemNode(nPosition, nId);
	}
	
	private boolean runOnContentClickEvent(int nPosition, Object nId, EventHolderList eventHolderList)
	{
		// Shared by tap and long-press scripts. The event object gets the tapped row object and
		// the raw ListView position (header not subtracted), and is passed to the script as "e".
		// It always returns true, even when the row object is null.
		List<CXoneNameValuePair> params = new ArrayList<CXoneNameValuePair>();
		
		EventOnContentItemClick eventOnContentItemClick = new EventOnContentItemClick(
				getDataObject().getOwnerApp(),
				getItemDataObject(nPosition, nId),
				sPropName);
		
		eventOnContentItemClick.position = nPosition;
		
		CXoneNameValuePair eventParam = new CXoneNameValuePair("e", eventOnContentItemClick);
		
		params.add(eventParam);

		EventCallbackAsyncTask eventCallbackAsyncTask =
				new 
				EventCallbackAsyncTask(
						getBaseActivity(),
						eventOnContentItemClick.objItem,
						getBaseActivity().getHandler(),
				eventHolderList,
						params.toArray(), 
						null, 
						null);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			eventCallbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			eventCallbackAsyncTask.execute();
		}
		
		return true;
	}
	
	private boolean executeSelectedItemNode(int nPosition, Object nId)
	{
		// Without a selected-item node, this returns false so the caller can open the edit screen
		// instead. When the row object is not found, it returns true, which consumes the tap
		// without any action.
		if (XoneContentBase.getSelectedItemNode(getDataObject(), getContentsName()) == null)
			return false;
		
		IXoneCollection xoneCollection = SafeContents(getDataObject(), getContentsName());
		
		if (xoneCollection == null)
			return false;
		
		IXoneObject clickedItem = null;
		
		if (nId != null && (!(nId instanceof String) || !TextUtils.isEmpty((String)nId)))
		{
			if (nId instanceof String)
				clickedItem = SafeGet(xoneCollection, (String)nId);
			else clickedItem = xoneCollection.get((int)nId);
		}
		else
		{
			clickedItem = xoneCollection.get(nPosition - nCorrectPosition);
		}
		
		if (clickedItem == null)
			return true;
		
		if (bShowSelectedItem)
			listAdapter.setSelectedItem(nSelectedItem = (nPosition - nCorrectPosition));
		else 
			listAdapter.setSelectedItem(-1);
		
		// The row view is passed to the node as its only argument when its class carries
		// @ScriptAllowed.
		View nodeSender = getScriptableItemView(nPosition);
		
		Object args[] = null;
		if (nodeSender != null) {
			args = new Object[]{
					nodeSender
				};
		}
		
		ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(
				baseActivity, 
				clickedItem, 
				handler, 
				"selecteditem",
				0,
				false,
				args, 
				null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeNodeAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			executeNodeAsyncTask.execute();
		}
		
		return true;
	}
	
	private View getScriptableItemView(int nPosition)
	{		
		// Returns the on-screen row view only when its class carries @ScriptAllowed; otherwise
		// null.
		View foundedView = getItemView(nPosition);
		
		if (foundedView == null)
			return null;
		
		ScriptAllowed annotation = foundedView.getClass().getAnnotation(ScriptAllowed.class);
		
		if (annotation == null)
			return null;
		
		return foundedView;
	}
	
	private boolean executeLongPressItem(int nPosition, Object nId) 
	{
		// A script callback for "onlongpressitem" comes before the long-press node. Both paths
		// return true and stop the option dialog.
		EventHolderList eventHolderList = dataObject.getEventCallback("onlongpressitem", sPropName);
		
		if (eventHolderList != null)
		{
			return runOnContentClickEvent(
					nPosition, 
					nId, 
					eventHolderList);
		}
		
		return executeLongPressItemNode(nPosition, nId);
	}	
	
	private boolean executeLongPressItemNode(int nPosition, Object nId) 
	{
		// Unlike the selected-item node, a row object that is not found returns false here, so the
		// option dialog is still shown.
		if (XoneContentBase.getLongPressItemNode(getDataObject(), getContentsName()) == null)
			return false;
			
		IXoneObject clickedItem = getItemDataObject(nPosition, nId);
		
		if (clickedItem == null)
			return false;
		
		if (bShowSelectedItem)
			listAdapter.setSelectedItem(nSelectedItem = (nPosition - nCorrectPosition));
		else 
			listAdapter.setSelectedItem(-1);
		
		ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(
				baseActivity, 
				clickedItem, 
				handler, 
				"longpressitem");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeNodeAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			executeNodeAsyncTask.execute();
		}
		
		return true;
	}
	
	private IXoneObject getItemDataObject(int nPosition, Object nId)
	{
		// Key rule shared by the click paths: a non-null tag that is not an empty String is used
		// as a String ID or an int index. Otherwise the position minus the header is used, for
		// example position 4 with the toolbar gives index 3. Lookup errors give null.
		IXoneCollection xoneCollection = SafeContents(getDataObject(), getContentsName());
		
		if (xoneCollection == null)
			return null;

		IXoneObject clickedItem = null;

		if (nId != null && (!(nId instanceof String) || !TextUtils.isEmpty((String)nId)))
		{
			if (nId instanceof String)
				clickedItem = SafeGet(xoneCollection, (String)nId);
			else clickedItem = xoneCollection.get((int)nId);
		}
		else
		{
			clickedItem = xoneCollection.get(nPosition - nCorrectPosition);
		}
		
		return clickedItem;
	}
	
	private View getItemView(int nIndex) 
	{
		// Converts a list position to a child index relative to the first visible row. Rows that
		// are scrolled out of view give null.
		return getChildAt(nIndex - getFirstVisiblePosition());
	}

	

	void checkIfRowSelectedAttribute(int nPosition, Object nId) throws Exception
	{
		// Selection is marked first. Then, if the collection declares a row-selected property that
		// is true, the tapped row becomes the only one with that field set to 1. The list
		// refreshes afterwards unless the collection or the row is missing.
		if (bShowSelectedItem)
			listAdapter.setSelectedItem(nSelectedItem = (nPosition - nCorrectPosition));
		else 
			listAdapter.setSelectedItem(-1);
		
		IXoneCollection xoneCollection = getDataObject().Contents(getContentsName());
		
		if (xoneCollection == null)
			return;

		IXoneObject clickedItem = null;

		if (nId != null && (!(nId instanceof String) || !TextUtils.isEmpty((String)nId)))
		{
			if (nId instanceof String)
				clickedItem = xoneCollection.get((String)nId);
			else clickedItem = xoneCollection.get((int)nId);
		}
		else
		{
			clickedItem = xoneCollection.get(nPosition - nCorrectPosition);
		}
		
		if (clickedItem == null)
			return;
		
		IXmlNode selectedProperty = xoneCollection.getProperties().SelectSingleNode("prop", "row-selected", true);
		if (selectedProperty != null)
		{
			String sField = selectedProperty.getAttrValue("name");
			// Every other row, compared by header-corrected position, is set to 0L, and the tapped
			// row to 1L, so at most one row stays marked.
			if (StringUtils.ParseBoolValue(xoneCollection.FieldPropertyValue(sField, "row-selected"), false))
			{
				//Solo puede quedar marcada la fila pulsada
				for (int nCount = 0; nCount < xoneCollection.getCount(); nCount++)
					if (nCount != (nPosition - nCorrectPosition))
						xoneCollection.get(nCount).put(sField, 0L);
				
				clickedItem.put(sField, 1L);
			}
		}
		
		refreshListAdapter();
	}

	static IXoneCollection SafeContents(IXoneObject xoneObject, String sContentsName) 
	{
		try
		{
			// Any exception from the lookup gives null, so callers only test for null.
			return xoneObject.Contents(sContentsName);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	private static IXoneObject SafeGet(IXoneCollection xoneCollection, String nId) 
	{
		try
		{
			return xoneCollection.get(nId);
		}
		catch (Exception ex)
		{
			return null;
		}
	}	
	
	public void refresh(int nMaskEdit, String sMask) throws Exception
	{
		// Sets nMaskEdit and, when a mask is given, nCollMask; non-numeric text throws. It then
		// reads the collection's "selecteditem" variable, applies it and clears it, and reloads
		// with the "refreshindex" variable. A null data object skips the reload.
		setMaskEdit(nMaskEdit);
		
		if (!TextUtils.isEmpty(sMask))
			nCollMask = Integer.parseInt(sMask);
		
		IXoneObject dataObject = getDataObject();
		if (dataObject == null)
			return;
		
		final Object oSelItem = contentDataCollection.getVariables("selecteditem");
		if (oSelItem != null) {
			if (oSelItem instanceof CharSequence) {
				try	{
					// A text value that cannot be parsed is printed and leaves nSelectedItem
					// unchanged. The variable is still cleared and passed to the adapter.
					nSelectedItem = Integer.parseInt(oSelItem.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}				
			} else {
				nSelectedItem = NumberUtils.SafeToInt(oSelItem);
			}

			contentDataCollection.setVariables("selecteditem", null);
			listAdapter.setSelectedItem(nSelectedItem);
		}
		
		loadItems(StringUtils.SafeToString(contentDataCollection.getVariables("refreshindex")));
	}

	@Override
	public boolean isAutoSave() {
		return bAutoSave;
	}
	
	private void showFooter()
	{
		// The list stays disabled while the loading footer is shown, until hideFooter enables it.
		setEnabled(false);
		
		View vFooter = getFooterView();
		if (vFooter == null)
			return;
		
		vFooter.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams vParams = vFooter.getLayoutParams();
		if (vParams != null)
		{
			vParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			vFooter.setLayoutParams(vParams);
		}
		
		ImageView imageView = (ImageView) vFooter.findViewById(R.id.footerimg);
		TextView textView = (TextView)vFooter.findViewById(R.id.footertxt);
		
		if (imageView != null) {
			if (bShowLoading) {
				imageView.setVisibility(View.VISIBLE);
				
				// The loading image drops from 36 px above its place to its place, once a second,
				// repeating forever, until hideFooter removes the animation.
				TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -36, 0);
				translateAnimation.setRepeatCount(Animation.INFINITE);
				translateAnimation.setDuration(1000);
				
				imageView.setAnimation(translateAnimation);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
		
		if (textView != null) {
			if (bShowLoading) {
				textView.setVisibility(View.VISIBLE);
				// The loading text, typeface and alignment come from the loading-* attributes. An
				// empty text uses the default loading string.
				if (!TextUtils.isEmpty(sLoadingText)) {
					textView.setText(sLoadingText);
				} else {
					textView.setText(R.string.loading);
				}
				if (typefaceLoading != null) {
					textView.setTypeface(typefaceLoading);
				}
				
				if (!TextUtils.isEmpty(sLoadingAlign)) {
					ControlsUtils.applyGravityToView(vFooter, sLoadingAlign);
				}
			} else {
				textView.setVisibility(View.GONE);
			}
		}
		
		safeNotifyDataSetChanged();
	}

	private void safeNotifyDataSetChanged() {
		// notifyDataSetChanged must run on the UI thread, so calls from other threads are posted
		// to this view.
		if (Utils.isUiThread()) {
			listAdapter.notifyDataSetChanged();
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	private void hideFooter()
	{
		setEnabled(true);
		
		View vFooter = getFooterView();
		
		// Picks the footer after a load. An empty list shows the no-data text with the image
		// stopped. Reaching the end hides the footer and sizes the list when fixedbottom is set.
		// Otherwise the footer stays at its natural height.
		if (getLastIndexObjectView() == 0)
		{
			if (vFooter != null)
			{
				vFooter.setVisibility(View.VISIBLE);
				
				ImageView imageView = (ImageView) vFooter.findViewById(R.id.footerimg);
				if (imageView != null) {
					if (imageView.getAnimation() != null) {
						imageView.getAnimation().setDuration(0);
						imageView.setAnimation(null);
					}
					imageView.setVisibility(View.GONE);
				}
				
				TextView textView = (TextView)vFooter.findViewById(R.id.footertxt);
				if (textView != null) {
					// With show-no-data on, the text is no-data-text or the default string, with
					// the optional font size, typeface and alignment. With it off, only an empty
					// footer remains.
					if (bShowNoData) {
						textView.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(sNoDataText)) {
							textView.setText(sNoDataText);
						} else {
							textView.setText(R.string.nodata);
						}
						
						if (nNoDataFontSize > 0) {
							XoneCSS.setFontSize(textView, nNoDataFontSize, false);
						}
						
						if (typefaceNoData != null) {
							textView.setTypeface(typefaceNoData);
						} 
						
						if (!TextUtils.isEmpty(sNoDataAlign)) {
							ControlsUtils.applyGravityToView(vFooter, sNoDataAlign);
						}
					} else {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (getRecordsEof())
		{
			if (vFooter != null)
			{
				vFooter.setVisibility(View.GONE);
				ViewGroup.LayoutParams vParams = vFooter.getLayoutParams();
				if (vParams != null)
				{
					// The hidden footer is also given a height of 5 px. The animation is stopped
					// here as well, since the image may still be moving from showFooter.
					vParams.height = 5;
					vFooter.setLayoutParams(vParams);
				}
			
				ImageView imageView = (ImageView) vFooter.findViewById(R.id.footerimg);
				if (imageView != null) {
					if (imageView.getAnimation() != null) {
						imageView.getAnimation().setDuration(0);
						imageView.setAnimation(null);
					}
				}
			}
			
			// Runs after the footer is set to GONE, so the height sum skips the footer row.
			if (bFixedBottom) {
				setListViewTotalHeight();
			}
		}
		else {
			if (vFooter != null)
			{
				vFooter.setVisibility(View.VISIBLE);
				
				ViewGroup.LayoutParams vParams = vFooter.getLayoutParams();
				if (vParams != null)
				{
					vParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					vFooter.setLayoutParams(vParams);
				}		
			}
		}
		
		// Restoring the selection is posted, so it runs after the adapter has been notified.
		if (nSelectedItem >= 0 && bShowSelectedItem) {
			post(new SetSelectionRunnable());
		}
	}
	
	/**
	 * Reads nSelectedItem when it runs, not when it is posted. It then selects, checks and
	 * smoothly scrolls to that position.
	 */
	class SetSelectionRunnable implements Runnable {

		@Override
		public void run() {
			setSelection(nSelectedItem);
			setItemChecked(nSelectedItem, true);
			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				smoothScrollToPositionFromTop(nSelectedItem, 0, 0);
			}
		}
	}

	/**
	 * Inner callback for setCurrentViewDataValue. The row object is looked up when update runs, so
	 * it follows the selection at that moment. A missing row writes nothing.
	 */
	class SetCurrentViewDataValueCallback extends UpdateFieldAsyncTask.Callback
	{
		private final String sProp;
		private final Object[] value;
		private final boolean bForceRefresh;
		
		SetCurrentViewDataValueCallback(String sProp, Object[] value, boolean bForceRefresh)
		{
			this.sProp = sProp;
			this.value = value;
			this.bForceRefresh = bForceRefresh;
		}
		
		@Override
		public void update() throws Exception
		{
			XoneBaseActivity activity = (XoneBaseActivity) XOneContentNormalView.this.getActivity();
			IXoneObject selectedObject = XOneContentNormalView.this.getSelectedObject();
			
			if (selectedObject != null)
				activity.UpdateSyncDataObjecValueV3(selectedObject, sProp, value, false, true);
		}
		
		@Override
		public void onSuccessfulUpdate() throws Exception
		{
			// With bForceRefresh, rows that were or are selected are redrawn after the write.
			if (bForceRefresh)
				XOneContentNormalView.this.refreshCurrentItem();
		}
		
		@Override
		public void onError(Exception ex)
		{
			ErrorsJobs.ErrorMessage(((XoneBaseActivity) XOneContentNormalView.this.getActivity()).getHandler(), "", ex,
					xoneApp.getAppData());
		}
	}

	private void setListViewTotalHeight()
	{
		// getAdapter returns the wrapped adapter, so the toolbar and footer rows are counted too.
		// An empty adapter gives height 0.
		ListAdapter vListAdapter = getAdapter();
		if (vListAdapter.getCount() == 0) {
			final ViewGroup.LayoutParams vParams = getLayoutParams();
			vParams.height = 0;
			setLayoutParams(vParams);
			requestLayout();
			return;
		}
		int nTotalHeght = 0;
		
		for (int nCount = 0; nCount < vListAdapter.getCount(); nCount++)
		{
			View vChild = vListAdapter.getView(nCount, null, this);
			if (vChild.getVisibility() == View.GONE)
				continue;
				
			// Each visible row is measured without limits, and its explicit layout height is used
			// when it is positive. Rows set to GONE, such as the hidden footer, are skipped.
			vChild.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			//Si existe una altura forzada, la usamos. De lo contrario, la medida
			nTotalHeght += vChild.getLayoutParams().height > 0 ? vChild.getLayoutParams().height : vChild.getMeasuredHeight();

		}
		
		vListAdapter.getView(vListAdapter.getCount() -1, null, this);
		
		//Añadimos el divider height por cada item - 1
		nTotalHeght += (this.getDividerHeight() * (vListAdapter.getCount() - 1)
        );

		//Should add a little more to add borders in end.
		nTotalHeght += (int) Utils.toPixels(getContext(), 4);
		
		// Adds one divider between each pair of rows, plus 4 dp. For example, 3 rows of 100 px
		// with a 4 px divider give 300 + 8 = 308 px plus 4 dp.
		ViewGroup.LayoutParams vParams = getLayoutParams();
		vParams.height = nTotalHeght;
		setLayoutParams(vParams);
		requestLayout();
	}
	
	private void applyDividerAttributes() throws Exception
	{
		// Divider height defaults to 4 dp. A divider-background image is used first, then
		// divider-color; if both are missing, the divider is null. The height is set after
		// setDivider, because setDivider resets it from the drawable.
		final int nDividerHeight = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "divider-height"), 4);
		
		Drawable drawableBackground = getDividerBackgroundImage();
		
		if (drawableBackground == null)
			drawableBackground = getDividerBackgroundColor();
		
		setDivider(drawableBackground);
		setDividerHeight((int)Utils.toPixels(getContext(), nDividerHeight));
	}

	private Drawable getDividerBackgroundImage() throws Exception
	{
		// The image path is resolved against the app's execution path. An empty path or an image
		// that fails to load gives null, so the colour is tried next.
		String sImage = dataObject.FieldPropertyValue(sPropName, "divider-background");

		if (TextUtils.isEmpty(sImage))
			return null;
			
		sImage = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sImage, false, 2);
			
		if (TextUtils.isEmpty(sImage))
			return null;
		
		Bitmap dividerImage = PicturesUtils.getPicture(sImage, 0, 0, false);
		
		if (dividerImage == null)
			return null;
		
		return new BitmapDrawable(getResources(), dividerImage);
	}

	private Drawable getDividerBackgroundColor() throws Exception
	{
		// An empty divider-color gives null. Text that cannot be read as a colour becomes 0.
		String sColor = dataObject.FieldPropertyValue(sPropName, "divider-color");

		if (TextUtils.isEmpty(sColor))
			return null;
			
		return new ColorDrawable(StringUtils.SafeToColor(sColor, 0));
	}

	@Override
	public void addViewToContentList(View vChild) {
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// The list never reports horizontal scrolling, so horizontal gestures are left to its
		// parents.
		return false;
	}
	
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				super.setNestedScrollingEnabled(true);
			} else {
		        mChildHelper.setNestedScrollingEnabled(true);
			}	        
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // When the last visible row is the adapter's last row, the fling is reported as consumed
        // instead of being handled by ListView.
        if ((getAdapter() != null) && (getChildCount() >= 0)) {
		    final int lastItemPosition = getLastVisiblePosition();
		    final int adapterItemCount = getAdapter().getCount();
		    if (lastItemPosition == adapterItemCount - 1) {
		    	return true;
		    }
        }
        return super.onNestedFling(target, velocityX, velocityY, consumed);		
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
    public boolean startNestedScroll(int axes) {
        // Lollipop and later use ListView's built-in nested scrolling; earlier versions use the
        // helper created in the constructors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	return super.startNestedScroll(axes);
        } else {
        	return mChildHelper.startNestedScroll(axes);
        }
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	super.stopNestedScroll();
        } else {
        	mChildHelper.stopNestedScroll();
        }
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean isNestedScrollingEnabled() {
		// Below Lollipop, nested scrolling is reported as enabled whatever was set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return super.isNestedScrollingEnabled();
		} else {
			return true;
		}
	}

	@Override
	public void cleanAll(boolean bFinishRequestedMainActivity, boolean bGcNow) {
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The loader is cancelled with interruption and its reference dropped, so the next
		// loadItems starts a new task without waiting.
		super.onDetachedFromWindow();
		if (backgroundContentThread != null) {
			backgroundContentThread.cancel(true);
			backgroundContentThread = null;
		}
	}

	@Override
	public void showFrameInFullScreen(Context context, View vFrameLayout, String sProperty) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public String getFilter() {
		return null;
	}
}
