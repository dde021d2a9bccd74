/*
 * Shows the records of one contents collection of a data object as swipeable pages, with one pager
 * adapter page per record. createView reads the field's properties, builds the adapter over the
 * first frame of the collection's layout, and starts a BackgroundContentThread that fills that
 * adapter in blocks of records. The loader calls back through refreshFooter, refreshListAdapter
 * and the EOF and index setters. Page selection, taps and clicks resolve a record and run its node
 * on a worker thread that reports through the parent's UI handler; range mode instead tracks a
 * start/end page span and recolours the pages. An optional auto-slide posts this object as a
 * Runnable, bouncing between the ends, and window attach and detach restart or stop it, while many
 * IEditBaseContent calls are forwarded to the parent content or to the selected child view.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneGenericPagerAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.listeners.ContentSliderTouchListener;
import com.pelvera.android.framework.runnables.EditExecuteCollAction;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.runnables.RefreshItemRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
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
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Implements Runnable so that it can post itself with postDelayed for each auto-slide step. It
 * serves as the list view that the background loader reports to and as the edit content that owns
 * its pages.
 */
public class XOneContentSlider extends ViewPager implements ICollectionListView,
		IXoneView, View.OnClickListener, View.OnLongClickListener,
		IEditBaseContent, Runnable
{	
	/**
	 * Parent content, set in createView; screen size, UI handler, web view, animation and cleanup
	 * calls are forwarded to it.
	 */
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private IXoneCollection contentDataCollection;
	private XoneDataLayout contentDataLayout;
	/**
	 * Child view last passed to setSelectedView; value setters, doResultMapColl and
	 * getSelectedObject act on it only when it is an ICollectionListView.
	 */
	private View vSelected;
	private XoneBaseActivity baseActivity;
	/**
	 * Bitmask built in createView: 1 when editing ended up disabled, 2 when allow-view is true;
	 * the static onClick tests bit 1.
	 */
	private int nMaskEdit;
	private int nScreenWidth;
	private int nScreenHeight;
	private int nHeight;
	private int nWidth;
	/**
	 * Number of records requested per loader block, from records-limit, default 20.
	 */
	private int nMaxRecordsBlock;
	/**
	 * Page to land on after loading, from selected-item-start-index; -1 when the property is
	 * missing or not numeric.
	 */
	private int nStartIndex;
	private int nLastIndexObjectView;
	/**
	 * Offset subtracted from pager positions to get collection indexes; createView resets it to 0.
	 */
	private int nCorrectPosition;
	/**
	 * Selected page index, or -1 for no selection.
	 */
	private int nSelectedItem;
	private int nZoomY;
	private int nZoomX;
	/**
	 * Inclusive page span used in range mode; -1 in both ends means no range.
	 */
	private int nStartRange;
	private int nEndRange;
	
	/**
	 * When false, onInterceptTouchEvent returns false, so the pager does not take swipe gestures.
	 */
	private boolean bExternalEnabled;
	private boolean bIsListViewRefreshing;
	private boolean bRecordsEof;
	/**
	 * Checked by run before and after moving a page, so stopAutoSlide stops the loop even if a
	 * callback is already running.
	 */
	private boolean bCancelAutoSlide;
	private boolean bAutoSave;
	private boolean bIsCreated;
	private boolean bIsGridMode;
	/**
	 * From load-async; picks the thread pool executor over the serial one for the initial load.
	 */
	private boolean bLoadAsync;
	
	private String sCellImageBackground;
	private String sContentsName;
	private String sPropName;
	
	/**
	 * Seconds between auto-slide steps; zero or less turns auto-slide off.
	 */
	private long nAutoSlideDelay;
	
	private List<PropData> lstPropData;
	/**
	 * Most recent loader task; startProgressThread cancels it, and getMoreRecords waits for it
	 * before starting the next block.
	 */
	private BackgroundContentThread backDataThread;
	private XoneGenericPagerAdapter listAdapter;
	private Handler handler;
	/**
	 * Auto-slide step direction, +1 or -1; run flips it at either end.
	 */
	private int nAutoSlideDirection;
	private boolean bDisableVisible;
	private boolean bDisableEdit;
	/**
	 * Entries of the contents node's macros attribute, evaluated before each full load; null when
	 * there are none.
	 */
	private String[] sMacros;

	/**
	 * Both constructors install the slider touch listener through init.
	 */
	public XOneContentSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public XOneContentSlider(Context context) {
		super(context);
		init();
	}
	
	public IXoneObject getDataObject()
	{
		return this.dataObject;
	}
	
	public String getContentsName()
	{
		return this.sContentsName;
	}
	
	/**
	 * Returns the contents name set on the field, or null when either argument is null.
	 */
	private String getContentName(IXoneObject dataObject, String sPropName) throws Exception
	{
		if(dataObject != null && sPropName != null)
			return dataObject.FieldPropertyValue(sPropName, "contents");

		return null;
	}

	/**
	 * Finds the contents definition by name in the owner collection and splits its macros
	 * attribute on semicolons, so "a;b" gives {"a", "b"}. Returns null when an argument is null,
	 * the node is missing or the attribute is empty.
	 */
	private String[] createMacrosArray(IXoneObject dataObject, String sPropName) throws Exception
	{
		if(dataObject != null && sPropName != null)
		{
			String sContentsName = dataObject.FieldPropertyValue(sPropName, "contents");
			IXmlNode nodeCollection = dataObject.getOwnerCollection().GetNode("contents", "name", sContentsName);

			if(nodeCollection == null)
				return null;

			String sMacros = nodeCollection.getAttrValue("macros");

			return TextUtils.isEmpty(sMacros) ? null : sMacros.split(";");
		}

		return null;
	}
	
	/**
	 * Clones the collection's view layout with mode 4 and takes its first ordered entry. It
	 * returns the first frame found inside that entry when that frame is a container, and
	 * otherwise the entry itself. Throws when the collection has no view layout or no visible
	 * properties.
	 */
	private XoneDataLayout getContentCollectionDataLayout()
	{
		 XoneViewLayoutV2 contentDataView = this.contentDataCollection.getViewLayout();
		 if(contentDataView == null)
			 throw new NullPointerException("View layout data not found for collection " 
					 + this.contentDataCollection.getName());
		 
		 XoneDataLayout contentParent = contentDataView.clone(4).getRootLayout();
		 List<String> keys = contentParent.getOrderedKeys();
		 if(keys.size() == 0)
			 throw new IllegalArgumentException("Error, content " + this.sPropName + " does not have visible properties");
		 
		 //First field of the browser
		 XoneDataLayout contentLayout = contentParent.get(keys.get(0));
		 contentLayout = XoneViewLayoutV2.findFirstFrameLayout(contentLayout);
		 if(contentLayout.isContainer())
			 return contentLayout;
		 
		 return contentParent.get(keys.get(0));
	}
	
	/**
	 * Toggles grid mode; the slider is GONE while grid mode is on and VISIBLE otherwise.
	 */
	public void changeView()
	{
		this.bIsGridMode = !this.bIsGridMode;
		if(this.bIsGridMode)
			this.setVisibility(View.GONE);
		else
			this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Converts page-margin to pixels and uses it as the gap between pages. The parameter fills the
	 * slot that createView fills with the minimum width, and the field gives the screen width. A
	 * failure is printed and leaves the margin unchanged.
	 */
	private void applyPageAttributes(IXoneAndroidApp xoneApp, Context context, String sPropName, int nScreenWidth)
	{
		try
		{
			String sProp = this.dataObject.FieldPropertyValue(sPropName, "page-margin");
			
			int nPadding = Utils.getDimensionFromString(context, sProp, 
					xoneApp.getBaseWidth(), nScreenWidth, this.nScreenWidth);

			setPageMargin(nPadding);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Needs contentDataCollection, the sizes and the zoom already set by createView. It rebuilds
	 * the adapter from scratch, and the offscreen limit of 10 keeps up to ten pages on each side
	 * of the current one alive.
	 */
	private void createSliderView() throws Exception
	{
		this.removeAllViews();
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOffscreenPageLimit(10);
		this.setSoundEffectsEnabled(false);
		this.setId(R.id.editslidegallery);
		
		contentDataLayout = getContentCollectionDataLayout();

		// cell-spacing defaults to 0, is scaled from the app base width to the screen width, and
		// is then zoomed horizontally.
		int nCellSpacing = NumberUtils.SafeToInt(this.contentDataCollection.CollPropertyValue("cell-spacing"), 0);
		nCellSpacing = Utils.getRelativeDimension(nCellSpacing,
				xoneApp.get().getBaseWidth(), this.nScreenWidth);
		nCellSpacing = Utils.getZoom(nCellSpacing, this.nZoomX);

		this.listAdapter = new XoneGenericPagerAdapter(getContext(), xoneApp.get(), 
				this.contentDataCollection,this.contentDataLayout, this,
				StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "edit-inrow"), false),
				this.nSelectedItem, this.nWidth, this.nHeight, this.nScreenWidth, this.nScreenHeight, 
				this.nZoomX, this.nZoomY, nCellSpacing, true);
		
		this.setAdapter(this.listAdapter);
		
		// A selection of -1 lands on the first page.
		this.setCurrentItem(Math.max(this.nSelectedItem, 0));
		this.listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Resolves the record for a page: an Integer id is a collection index, a CharSequence id is a
	 * record id, and a null or empty id falls back to position minus nCorrectPosition. Any other
	 * id type, a missing node, a missing collection or a missing record makes it return false
	 * without running anything. With bSelect the selection moves to the page. In range mode the
	 * span is updated from nSelectedItem, which only this call's bSelect path changes; the span is
	 * stored in collection variables and onrangechange runs with it. Otherwise the named node runs
	 * on the record together with its refresh-owner fields.
	 */
	boolean executeItemNode(int position, Object sidObject, String sAutoSellNode, boolean bSelect) throws Exception
	{
		//Call node
		IXmlNode xsContentsControl = XoneContentBase.getItemNode(dataObject, sContentsName, sAutoSellNode);
		if(xsContentsControl == null)
			return false;
		
		IXoneCollection contentColl = dataObject.Contents(sContentsName);
		if(contentColl == null)
			return false;
		
		IXoneObject obRecord = null;
		if(sidObject != null && (!(sidObject instanceof String) || !TextUtils.isEmpty((String)sidObject)))
		{
			if(sidObject instanceof Integer)
			{
				obRecord = contentColl.get(((Integer)sidObject).intValue());
			}
			else if(sidObject instanceof CharSequence)
			{
				obRecord = contentColl.get(sidObject.toString());
			}
		}
		else
		{
			obRecord = contentColl.get(position-nCorrectPosition);
		}
		
		if(obRecord == null)
			return false;

		if(bSelect)
		{
			nSelectedItem = position-nCorrectPosition;
			listAdapter.setSelectedItem(nSelectedItem);
		}
		
		String sRefresh = xsContentsControl.getAttrValue("refresh-owner");
		HashSet<String> setRefreshFields = Utils.getRefreshFields(sRefresh, false);
		
		if(StringUtils.ParseBoolValue(contentColl.CollPropertyValue("range-mode"), false))
		{
			doRangeSelectItem(nSelectedItem);
			contentColl.setVariables("##STARTINDEX##", nStartRange);
			contentColl.setVariables("##ENDINDEX##", nEndRange);
			
			new Thread(new EditExecuteCollAction(baseActivity, contentColl, 
					handler, "onrangechange", 0, false,
					new Object[]{nStartRange, nEndRange})).start();
		}
		else
		{
			EditViewExecuteNode.getThread(baseActivity, obRecord, 
					handler, sAutoSellNode, 0, false, null, setRefreshFields).start();
		}
		
		//Check whether the first refresh field is numeric
		if(setRefreshFields != null && setRefreshFields.size() > 0)
		{
			try
			{
				Integer.parseInt(setRefreshFields.iterator().next());
			} catch (NumberFormatException nfe) {}
		}

		return true;
	}
	
	/**
	 * A hidden layout returns before any state is set, so bIsCreated keeps its old value and a
	 * later Refresh calls createView again.
	 */
	@Override
	public void createView(Context context, IXoneAndroidApp xoneApp,
			IEditBaseContent vParent, IXoneObject dataObject,
			XoneDataLayout xdlData, Boolean addToParent,
			Boolean setLayoutParams, Boolean actionsEnabled,
			Boolean enabled, IXoneCSSBaseObject cssItem, int nMinWidth, int nMinHeight,
			int nScreenWidth, int nScreenHeight, int nPadding, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY)
					throws Exception
	{
		this.bDisableVisible = xdlData.isHidden();
		if(this.bDisableVisible)
		{
			setVisibility(View.GONE);
			return;
		}

		setVisibility(View.VISIBLE);
		
		// Resets the paging, range and auto-slide state so that a repeat call starts clean.
		// bIsCreated stays false until the last line, so an exception midway makes the next
		// Refresh rebuild.
		this.bIsCreated = false;
		this.bExternalEnabled = true;
		this.nLastIndexObjectView = 0;
		this.nStartRange = -1;
		this.nEndRange = -1;
		this.bCancelAutoSlide = true;
		this.nCorrectPosition = 0;
		this.bIsGridMode = false;
		this.handler = vParent.getUiHandler();

		this.baseActivity = (XoneBaseActivity)vParent.getXoneActivity();
		this.sPropName = xdlData.getPropData().getPropName();
		this.dataObject = dataObject;
		this.vParent = vParent;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.sContentsName = getContentName(dataObject, sPropName);
		this.sMacros = createMacrosArray(dataObject, sPropName);
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;

		// Registers this slider with the parent's content list.
		vParent.addViewToContentList(this);

		enabled = enabled == false ? !this.bExternalEnabled : enabled;
		if(!enabled)
		{
			enabled = ControlsUtils.isPropertyDisabled(dataObject, xdlData, this.sPropName);
		}
		
		bDisableEdit = enabled;
		
		// Example: enabled false with allow-view true gives 1 + 2 = 3; enabled true with
		// allow-view false gives 0, and the new-object button then does nothing.
		int nMask = !enabled ? 1 : 0;
		nMask += StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "allow-view"), false) ? 2 : 0;

		this.nMaskEdit = nMask;

		if(this.lstPropData == null)
			this.lstPropData = new ArrayList<PropData>();
		else
			this.lstPropData.clear();

		contentDataCollection = this.dataObject.Contents(this.sContentsName);
		// records-limit sets the block size, with 20 when it is absent.
		this.nMaxRecordsBlock = Utils.getIntegerValue(contentDataCollection.CollPropertyValue("records-limit"), 20);
		
		// Integer.parseInt also throws NumberFormatException on a null property, so a missing
		// value gives -1 as well.
		try
		{
			this.nStartIndex = Integer.parseInt(contentDataCollection.CollPropertyValue("selected-item-start-index"));
		}
		catch(NumberFormatException nfe)
		{
			this.nStartIndex = -1;
		}

		ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nMinWidth, nMinHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		this.setTag(this.sPropName);
		this.bLoadAsync = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(this.sPropName, "load-async"));
		this.sCellImageBackground = this.contentDataCollection.CollPropertyValue("cell-imgbk");
		
		//Init gallery
		this.nWidth = Utils.getDimensionFromString(context, this.dataObject.FieldPropertyValue(this.sPropName, "width"),
				xoneApp.getBaseWidth(), nMinWidth, nScreenWidth);
		this.nHeight = Utils.getDimensionFromString(context, this.dataObject.FieldPropertyValue(this.sPropName, "height"),
				xoneApp.getBaseHeight(), nMinHeight, nScreenHeight);
		// Read as seconds; run multiplies it by 1000 for postDelayed.
		this.nAutoSlideDelay = NumberUtils.SafeToLong(this.dataObject.FieldPropertyValue(this.sPropName, "autoslide-delay"), 0);
		
		this.bAutoSave = StringUtils.ParseBoolValue(getDataObject().FieldPropertyValue(this.sPropName, "autosave"), false);
		
		// The view must already have layout params at this point, or the assignments below throw.
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		
		if(this.nWidth >= 0)
			lp.width = Utils.getZoom(this.nWidth, nZoomX);
		else
			lp.width = ViewGroup.LayoutParams.FILL_PARENT;
			
		if(this.nHeight >= 0)
			lp.height = Utils.getZoom(this.nHeight, nZoomY);
		else
			lp.height = ViewGroup.LayoutParams.FILL_PARENT;

		// Replaces the list that was cleared or created above with the collection's list nodes.
		this.lstPropData = CollectionViewUtils.getListNodes(contentDataCollection, 4);

		IXmlNode xsContentNode = XoneContentBase.getSelectedItemNode(this.dataObject, this.sContentsName);
		// Starts from the start index only when the collection defines a selected-item node and
		// show-selected-item is not false; otherwise there is no selection. A selecteditem
		// variable then overrides this, and a string value that is not an integer throws.
		this.nSelectedItem = xsContentNode != null && StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-selected-item"), true) ? this.nStartIndex : -1;
		
		Object sSelItem = contentDataCollection.getVariables("selecteditem");
		if(sSelItem != null)
		{
			if(sSelItem instanceof String)
				this.nSelectedItem = Integer.parseInt((String)sSelItem);
			else
				this.nSelectedItem = NumberUtils.SafeToInt(sSelItem);
		}
		
		// For each page the adapter holds, runs the auto-selecteditem node with the item's sID, or
		// its index when the sID is empty. bSelect is false, so the selection highlight does not
		// move. Errors go to handleError.
		this.addOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				try
				{
					if(!listAdapter.containsItem(position))
						return;
					
					IListItem listItem = listAdapter.getItem(position);
					if(listItem == null)
						return;
					Object sidObject = StringUtils.IsEmptyString(listItem.getsID()) == false ? listItem.getsID()
							: Integer.valueOf(listItem.getIndex());
					executeItemNode(position, sidObject, "auto-selecteditem", false);
				}
				catch(Exception ex)
				{
					handleError(ex);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// The loader is given the adapter and layout that createSliderView builds, so
		// startProgressThread must come after it.
		createSliderView();
		this.applyPageAttributes(xoneApp, context, sPropName, nMinWidth);
		startProgressThread(null);
		
		setEnabled(!bDisableEdit);
		
		this.setOnLongClickListener(this);

		// Stopping first removes any pending step, so a second createView does not leave two loops
		// running.
		if(isAutoSlide())
		{
			stopAutoSlide();
			startAutoSlide();
		}
		
		this.bIsCreated = true;
	}

	@Override
	public boolean isCreated() {
		return this.bIsCreated;
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
    	// A disabled slider lets children receive the touch instead of swiping pages.
    	return !bExternalEnabled ? false : super.onInterceptTouchEvent(event);
    }
    
	@Override
	public void setExternalEnabled(boolean bEnabled) {
		this.bExternalEnabled = bEnabled;
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return this.bIsListViewRefreshing;
	}

	@Override
	public boolean getRecordsEof() {
		return this.bRecordsEof;
	}

	@Override
	public int getLastIndexObjectView() {
		return nLastIndexObjectView;
	}

	@Override
	public List<PropData> getListPropData() {
		return this.lstPropData;
	}

	@Override
	public void setIsListViewRefreshing(boolean bIsListViewRefreshing) {
		this.bIsListViewRefreshing = bIsListViewRefreshing;
	}

	/**
	 * Before the first successful createView this builds the view instead of refreshing it.
	 * Afterwards a true ##REFRESHVISIBILITY## variable limits the refresh to visibility.
	 * ##REFRESHRANGE## is read once and reset to false, and when true the pages are recoloured
	 * from ##STARTINDEX## and ##ENDINDEX## without reloading. Any other refresh reloads through
	 * startProgressThread, passing refreshindex.
	 */
	@Override
	public void Refresh(Context context, IXoneAndroidApp xoneApp,
			IEditBaseContent vParent, IXoneObject dataObject,
			XoneDataLayout xdlData, Boolean bExternalEnabled, IXoneCSSBaseObject cssObj, int nMinWidth, int nMinHeight,
			int nScreenWidth, int nScreenHeight, int nPadding, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY)
			throws Exception
	{	
		if(!this.bIsCreated)
		{
			this.createView(context, xoneApp, vParent, dataObject, xdlData,
					false, false, false, bExternalEnabled, cssObj, nMinWidth, nMinHeight,
					nScreenWidth, nScreenHeight, nPadding, lstBitmaps, nZoomX, nZoomY);
			return;
		}
		
		this.bDisableVisible = xdlData.isHidden();
		if(this.bDisableVisible)
		{
			setVisibility(View.GONE);
			return;
		}
		else
			setVisibility(View.VISIBLE);

		String sPropNameT = xdlData.getPropData().getPropName();
		this.dataObject = dataObject;

		IXoneCollection contentCollection = dataObject.Contents(this.sContentsName);
		if(StringUtils.ParseBoolValue(StringUtils.SafeToString(contentCollection.getVariables("##REFRESHVISIBILITY##")), false))
			return;

		boolean bRangeMode = false;
		if(contentCollection.getVariables("##REFRESHRANGE##") != null)
		{
			bRangeMode = StringUtils.ParseBoolValue(StringUtils.SafeToString(contentCollection.getVariables("##REFRESHRANGE##")), false);
			contentCollection.setVariables("##REFRESHRANGE##", false);
			
			this.nStartRange = NumberUtils.SafeToInt(contentCollection.getVariables("##STARTINDEX##"), -1);
			this.nEndRange = NumberUtils.SafeToInt(contentCollection.getVariables("##ENDINDEX##"), -1);
		}

		String sRefreshItem = StringUtils.SafeToString(contentCollection.getVariables("refreshindex"));

		Object sSelItem = contentCollection.getVariables("selecteditem");
		if(sSelItem != null)
		{
			if(sSelItem instanceof String)
				this.nSelectedItem = Integer.parseInt((String)sSelItem);
			else
				this.nSelectedItem = NumberUtils.SafeToInt(sSelItem);

			this.listAdapter.setSelectedItem(this.nSelectedItem);
		}

		bExternalEnabled = bExternalEnabled == false ? !this.bExternalEnabled : bExternalEnabled;
		if(!bExternalEnabled)
		{
			this.bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, xdlData, sPropNameT);
		}
		else
		{
			this.bDisableEdit = bExternalEnabled;
		}
		
		// Pages inside the inclusive span get the first colour and the rest get the second; with a
		// span of 2..4 over six pages, pages 2, 3 and 4 are marked and pages 0, 1 and 5 are not.
		if(bRangeMode)
		{
			int nMaxItems = this.listAdapter.getCount();

			for(int i = 0; i < nMaxItems; i++)
			{
				if(i >= this.nStartRange && i <= this.nEndRange)
					this.listAdapter.getItem(i).setColorView("#04B404");
				else
					this.listAdapter.getItem(i).setColorView("#585858");
			}

			// A start of -1 means no range, so the current page is left alone.
			if(this.nStartRange >= 0)
				this.setCurrentItem(this.nStartRange);

			this.refreshListAdapter();
		}
		else
			startProgressThread(sRefreshItem);
	}

	/**
	 * While fewer pages than the start index have loaded and nothing is selected, shows the last
	 * loaded page. Example: start index 30, 20 pages loaded and selection -1 give page 19.
	 */
	@Override
	public void refreshListAdapter()
	{
		this.listAdapter.notifyDataSetChanged();

		int nItems = this.listAdapter.getCount();
		if(nItems < this.nStartIndex && this.nSelectedItem <= 0)
		{
			this.setCurrentItem(nItems - 1);
		}
	}

	/**
	 * Only state 1 is handled. Below the start index it moves to the last page and asks for
	 * another block instead of refreshing. Once there are enough pages it shows the selection, or
	 * the start index when nothing is selected, and a start index of -1 leaves the current page.
	 */
	@Override
	public void refreshFooter(int nState)
	{
		if(nState == 1)
		{
			int nItems = this.listAdapter.getCount();
			if(nItems < this.nStartIndex)
			{
				if(this.nSelectedItem <= 0)
					this.setCurrentItem(nItems - 1);

				getMoreRecords();
				return;
			}
			
			refreshListAdapter();

			if(this.nSelectedItem <= 0)
			{
				if(this.nStartIndex >= 0)
					this.setCurrentItem(this.nStartIndex);
			}
			else
				this.setCurrentItem(this.nSelectedItem);
		}
	}

	@Override
	public void updateFooterState(int refreshItem) {
		this.refreshListAdapter();
	}

	/**
	 * Results without an ID extra are ignored; otherwise the selected child handles the result and
	 * the pages are redrawn.
	 */
	@Override
	public void doResultMapColl(Intent data) {
		
		String sId = data.getStringExtra("ID");
		if(TextUtils.isEmpty(sId))
			return;
		
		if(this.vSelected instanceof ICollectionListView)
		{
			try
			{
				((ICollectionListView)this.vSelected).doResultMapColl(data);
				this.refreshListAdapter();
			}
			catch(Exception e)
			{
				ErrorsJobs.ErrorMessage(this.handler, "", e, this.dataObject.getOwnerApp());
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Activity> T getParentActivity() {
		return (T) getBaseActivity();
	}

	@Override
	public void setSelectedView(View vSelected) {
		setSelectedView(vSelected, true);
	}
	
	/**
	 * Whatever child was passed, the activity records this slider as its selected view under this
	 * property name. bUpdate first lets the activity update its last focused view.
	 */
	@Override
	public void setSelectedView(View vSelected, boolean bUpdate)
	{
		this.vSelected = vSelected;
		XoneBaseActivity baseActivity = getBaseActivity();
		if(bUpdate)
		{
			baseActivity.updateLastFocusedView();
		}
		
		baseActivity.setSelectedView(this);
		baseActivity.setPropSelected(this.sPropName);
	}

	/**
	 * Each value setter forwards to the selected child only when it is a collection list view,
	 * redraws the pages afterwards, and reports failures through the UI handler.
	 */
	@Override
	public synchronized void setCurrentViewDataValue(String sCurrentValue, Object[] arrValues, boolean bSkipEvent) {
		
		if(this.vSelected instanceof ICollectionListView)
		{
			try
			{
				((ICollectionListView)this.vSelected).setCurrentViewDataValue(sCurrentValue, arrValues, bSkipEvent);
				this.refreshListAdapter();
			}
			catch(Exception e)
			{
				ErrorsJobs.ErrorMessage(this.handler, "", e, this.dataObject.getOwnerApp());
			}
		}
	}
	
	@Override
	public synchronized void setCurrentViewDataValue(Object[] arrValues, boolean bSkipEvent)
	{
		if(this.vSelected instanceof ICollectionListView)
		{
			try
			{
				((ICollectionListView)this.vSelected).setCurrentViewDataValue(arrValues, bSkipEvent);
				this.refreshListAdapter();
			}
			catch(Exception e)
			{
				ErrorsJobs.ErrorMessage(this.handler, "", e, this.dataObject.getOwnerApp());
			}
		}
	}
	
	@Override
	public synchronized void setCurrentDateTimeValue(String sDate, String sTime, boolean bSkipEvent)
	{
		if(this.vSelected instanceof ICollectionListView)
		{
			try
			{
				((ICollectionListView)this.vSelected).setCurrentDateTimeValue(sDate, sTime, bSkipEvent);
				this.refreshListAdapter();
			}
			catch(Exception e)
			{
				ErrorsJobs.ErrorMessage(this.handler, "", e, this.dataObject.getOwnerApp());
			}
		}
	}
	
	@Override
	public IXoneObject getSelectedObject() throws Exception
	{
		if(this.vSelected instanceof ICollectionListView)
			return ((ICollectionListView)this.vSelected).getSelectedObject();
		else
			return null;
	}

	@Override
	public String getSelectedProperty()
	{
		if(this.vSelected instanceof ICollectionListView)
		{
			try
			{
				return ((ICollectionListView)this.vSelected).getSelectedProperty();
			}
			catch(Exception e)
			{
				ErrorsJobs.ErrorMessage(this.handler, "", e, this.dataObject.getOwnerApp());
			}
		}
		
		return null;
	}

	@Override
	public View getSelectedView() {
		return this.vSelected;
	}

	@Override
	public String getFilter() {
		return "";
	}

	/**
	 * Waits up to 1000 ms for the previous loader. If it has not finished, the timeout exception
	 * reaches handleError and no new block is started. The new loader is built with false and a
	 * null refresh item, and it runs on the thread pool on Honeycomb and later.
	 */
	@Override
	public void getMoreRecords()
	{
		try
		{
			if(this.backDataThread != null)
			{
				this.backDataThread.get(1000, TimeUnit.MILLISECONDS);
			}

			this.backDataThread = new BackgroundContentThread(this, this.dataObject.Contents(this.sContentsName), 
					this.contentDataLayout,  this.listAdapter,
					false, null, this.nMaxRecordsBlock);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				this.backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
			else
				this.backDataThread.execute(true);
		}
		catch(Exception ex)
		{
			handleError(ex);
		}
	}

	/**
	 * Evaluates the macros against the collection and redraws before reloading. A running loader
	 * that is cancelled successfully costs a 500 ms sleep on the calling thread. The new loader is
	 * built with true and the item to refresh. Without load-async it runs on the serial executor
	 * and so queues behind other serial tasks.
	 */
	private void startProgressThread(String sRefreshItem) throws Exception
	{
		MacroUtils.evaluateMacros(this.dataObject, this.dataObject.Contents(this.sContentsName), this.sMacros);
		updateFooterState(0);

		if(this.backDataThread != null && this.backDataThread.cancel(true))
			Thread.sleep(500);

		this.backDataThread = new BackgroundContentThread(this, this.dataObject.Contents(this.sContentsName),
				this.contentDataLayout, this.listAdapter,
				true, sRefreshItem, this.nMaxRecordsBlock);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if(this.bLoadAsync)
				this.backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
			else
				this.backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
		}
		else
			this.backDataThread.execute(true);
	}

	/**
	 * Passes the slider's current state to the static handler.
	 */
	@Override
	public void onClick(View vSource)
	{
		onClick(this.getContext(), this.dataObject, this.vParent, this, vSource, 
				this.sContentsName, this.sPropName, this.nMaskEdit);
	}

	@Override
	public void onCheckedChanged(CompoundButton vSource, boolean bIsChecked) {
	}

	@Override
	public void onFocusChange(View vSource, boolean bIsFocused) {
	}
	
	/**
	 * Consumes long clicks so that no other handler reacts to them.
	 */
	@Override
	public boolean onLongClick(View vSource) {
		return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		return false;
	}

	@Override
	public void setLastIndexObjectView(int nLastIndexObjectView) {
		this.nLastIndexObjectView = nLastIndexObjectView;
	}

	@Override
	public void setRecordsEof(boolean bRecordsEof) {
		this.bRecordsEof = bRecordsEof;
	}

	/**
	 * No web view players or footer view exist here; callers receive null.
	 */
	@Override
	public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
		return null;
	}

	@Override
	public <T extends View> T getFooterView() {
		return null;
	}

	/**
	 * Restarting on attach picks the loop up again after onDetachedFromWindow removed it.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		if(isAutoSlide())
		{
			stopAutoSlide();
			startAutoSlide();	
		}
		
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if(isAutoSlide())
			stopAutoSlide();
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * One auto-slide step that bounces between the ends. Example with 5 pages: at page 4 going +1,
	 * the check value 5 reaches the count, so the direction becomes -1 and page 3 is shown. At
	 * page 0 going -1, the check value is -1, so the direction becomes +1 and page 1 is shown. The
	 * next step is then posted again.
	 */
	@Override
	public void run()
	{
		if(bCancelAutoSlide)
			return;

		int nTopCheck = getCurrentItem() + nAutoSlideDirection;
		if (nTopCheck >= listAdapter.getCount())
			nAutoSlideDirection = -1;

		if (nTopCheck < 0)
			nAutoSlideDirection = 1;

		int newInt = nAutoSlideDirection > 0 ? getCurrentItem() + 1 : getCurrentItem() - 1;
		setCurrentItem(newInt);

		if(!bCancelAutoSlide)
			postDelayed(this, nAutoSlideDelay * 1000);
	}
	
	private void init()
	{
		setOnTouchListener(new ContentSliderTouchListener(this));
	}
	
	private boolean isAutoSlide()
	{
		return nAutoSlideDelay > 0;
	}
	
	private void stopAutoSlide()
	{
		removeCallbacks(this);
		this.bCancelAutoSlide = true;
	}
	
	/**
	 * Does nothing before a data object is set; every start moves forward first.
	 */
	private void startAutoSlide()
	{
		if(this.dataObject == null)
			return;
		this.bCancelAutoSlide = false;
		this.nAutoSlideDirection = 1;
		
		postDelayed(this, nAutoSlideDelay * 1000);	
	}
	
	@Override
	public void addViewToContentList(View viewToAdd)
	{
		//List sliders don't need this. 
		//The parent layout managed the views of the current activity
	}

	@Override
	public void cleanAll(boolean bCleanSelectedView, boolean shouldRefresh) {
		//Nothing to do.
		
	}

	@Override
	public void createView(Handler handler, String sPropName, XoneDataLayout xdlData, IXoneObject dataObject,
			int nMinWidth, int nMinHeight, int nScreenWidth, boolean bExternalEnabled, int nZoomX, int nZoomY) {
		//Nothing to do.
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		//Nothing to do
		return null;
	}

	@Override
	public String getCellImgBK() {
		return this.sCellImageBackground;
	}

	/**
	 * Content refreshes are handled by the parent with the same arguments.
	 */
	@Override
	public void refreshContentView(Context context, List<PropData> lstPropData,
			IXoneObject dataObject, int nAvailableWidth, int nAvailableHeight,
			HashSet<String> setPropsToSkip, int nScreenHeight, int nScreenWidth)
			throws Exception
	{
		this.vParent.refreshContentView(context, lstPropData, 
				dataObject, nAvailableWidth, nAvailableHeight, 
				setPropsToSkip, nScreenHeight, nScreenWidth);
	}

	@Override
	public void refreshContentView(Context context, XoneDataLayout xdlData,
			int nAvailableWidth, int nAvailableHeight, boolean bExternalEnabled,
			HashSet<String> setPropsToSkip, int nScreenHeight, int nScreenWidth)
			throws Exception
	{
		this.vParent.refreshContentView(context, xdlData, 
				nAvailableWidth, nAvailableHeight, bExternalEnabled,
				setPropsToSkip, nScreenHeight, nScreenWidth);
	}

	/**
	 * Screen size and the UI handler come from the parent, not from the values that createView
	 * stored.
	 */
	@Override
	public Handler getUiHandler() {
		return this.vParent.getUiHandler();
	}

	@Override
	public int getScreenWidth() {
		return this.vParent.getScreenWidth();
	}

	@Override
	public int getScreenHeight() {
		return this.vParent.getScreenHeight();
	}

	@Override
	public int getXOneWidth() {
		//Nothing to do
		return 0;
	}

	@Override
	public int getXOneHeight() {
		//Nothing to do
		return 0;
	}

	@Override
	public void animateProperty(Context context, View vResult,
			IXoneObject dataObject, String sPropName, boolean bStarting,
			int nCurrentView) {
		this.vParent.animateProperty(context, vResult, dataObject, 
				sPropName, bStarting, nCurrentView);
	}

	@Override
	public void animateFrame(Context context, View vResult,
			IXoneObject dataObject, String sFrameName, boolean bStarting,
			int nScreenWidth) {
		this.vParent.animateFrame(context, vResult, dataObject, 
				sFrameName, bStarting, nScreenWidth);
	}

	@Override
	public void showFrameInFullScreen(Context context, View vFrame,
			String sFrameName) {
		//Nothing to do.
	}

	@Override
	public void cleanAll() throws Exception {
		this.vParent.cleanAll();
	}

	@Override
	public void cleanWebViews(boolean bDisableFlags) throws Exception {
		this.vParent.cleanWebViews(bDisableFlags);
	}

	@Override
	public void cleanWebViews(boolean bDisableFlags,
			boolean bReturnOriginalUrl) throws Exception {
		this.vParent.cleanWebViews(bDisableFlags, bReturnOriginalUrl);
	}

	@Override
	public WebView getWebView() {
		return this.vParent.getWebView();
	}

	@Override
	public void goToOriginalUrl() {
		this.vParent.goToOriginalUrl();
	}

	@Override
	public IXoneActivity getXoneActivity() {
		return this.vParent.getXoneActivity();
	}
	
	public boolean isGridMode()
	{
		return this.bIsGridMode;
	}
	
	/**
	 * The context must be an XoneBaseActivity, or the cast throws.
	 */
	private XoneBaseActivity getBaseActivity()
	{
		return (XoneBaseActivity) getContext();
	}
	
	/**
	 * Returns the text before the first '(' when it is after the first character. "save(1)" gives
	 * "save"; "(x)", null and empty input come back unchanged.
	 */
	private static String getOnlyNodeName(String sMethod)
	{
		try
		{
			if(TextUtils.isEmpty(sMethod))
				return sMethod;
			
			int index = sMethod.indexOf('(');
			if(index > 0)
				sMethod = sMethod.substring(0, index);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return sMethod;
	}
	
	/**
	 * Only a case-insensitive executenode prefix is stripped; the result is the text between the
	 * first '(' and the last ')'. "ExecuteNode(save(1))" gives "save(1)". A missing parenthesis
	 * throws.
	 */
	private static String removeExecuteNode(String sMethod)
	{		
		if(sMethod.toLowerCase(Locale.US).startsWith("executenode") == false)
			return sMethod;

		int nLeft = sMethod.indexOf('(');
		int nRight = sMethod.lastIndexOf(')');
		
		if(nLeft == -1 || nRight == -1)
			throw new IllegalArgumentException("ExecuteNode(): Illegal argument" + sMethod);
		
		return sMethod.substring(nLeft + 1, nRight);
	}
	
	/**
	 * The record is found by String id or Integer index. Another id type fails the cast, and like
	 * any failure here it is reported through the parent's UI handler. The property's method value
	 * chooses the action. executenode checks that the named node exists in the contents
	 * definition, then runs the whole method string on the record. fireevent runs the text inside
	 * the parentheses on the owner data object, using the serial executor.
	 */
	private static void executeNode(IEditBaseContent editContent, IXoneObject dataObject, 
			String sContentsName, Object sidObject, String sPropName)
	{
		try
		{
			IXoneCollection contentsToCheck = dataObject.Contents(sContentsName);
			if(contentsToCheck == null)
				return;
			IXoneObject objToExecute = sidObject instanceof String ? contentsToCheck.get((String)sidObject) 
					: contentsToCheck.get(((Integer)sidObject).intValue());
			
			if(objToExecute == null)
				return;

			if(!StringUtils.IsEmptyString(sPropName))
			{
				String sMethodObj = null;
				
				try
				{
					sMethodObj = objToExecute.FieldPropertyValue(sPropName, "method");
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				if(!StringUtils.IsEmptyString(sMethodObj))
				{
					sMethodObj = sMethodObj.trim();
					String sCleanData = null;
					
					if(sMethodObj.toLowerCase(Locale.US).startsWith("executenode"))
					{
						sCleanData = getOnlyNodeName(removeExecuteNode(sMethodObj));	
						if(!StringUtils.IsEmptyString(sCleanData))
						{
							IXmlNode contentNode = 
								XoneContentBase.getItemNode(dataObject, sContentsName, sCleanData);

							if(contentNode == null)
								return;
							
							EditViewExecuteNode.getThread(
									editContent.getXoneActivity(), objToExecute, editContent.getUiHandler(),
									sMethodObj, 0, false, null, null).start();
						}
					}
					else if(sMethodObj.toLowerCase(Locale.US).startsWith("fireevent"))
					{
						int nBegin = sMethodObj.indexOf("(");
						int nEnd = sMethodObj.lastIndexOf(")");
						
						// "fireevent" has nine characters, so '(' must come after the prefix, and
						// ')' must follow it.
						if(nBegin >= 9 && nBegin < nEnd)
						{
							sCleanData = sMethodObj.substring(nBegin + 1, nEnd);
							if(!StringUtils.IsEmptyString(sCleanData))
							{
								ExecuteNodeAsyncTask asyncTask = new ExecuteNodeAsyncTask(
								editContent.getXoneActivity(), dataObject, editContent.getUiHandler(), sCleanData);
								
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
								{
									asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
								}
								else
								{
									asyncTask.execute(new Void[0]);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ErrorsJobs.ErrorMessage(editContent.getUiHandler(), "", ex, dataObject.getOwnerApp());
		}
	}
	
	/**
	 * The new-object button opens the editor for a new record with save-and-quit and request code
	 * 503, but only when mask bit 1 is set. The refresh button only updates the last focused view.
	 * Any other IXoneView runs its record's method, using the view's tag, which must be a String
	 * or null, as the property name; a view with no container object id does nothing.
	 */
	private static void onClick(Context context, IXoneObject dataObject, IEditBaseContent vParent, 
			View vAnchor, View vSource, String sContentsName, String sPropName, int nMask)
	{
		if(vSource.getId() == R.id.contentnewobjectbutton)
		{
			XoneBaseActivity baseActivity = (XoneBaseActivity)context;
			baseActivity.updateLastFocusedView();
			
			if((nMask & 1) > 0) 
			{
				//Edit allowed, so, let's try to go into the editor
				vParent.getXoneActivity().setSelectedView(vAnchor);
				vParent.getXoneActivity().setPropSelected(sPropName);

				Intent editItemView = new Intent(context, EditViewHyper.class);

				editItemView.setAction(Intent.ACTION_MAIN);
				editItemView.putExtra("contentName", sContentsName);
				editItemView.putExtra("parentID", vParent.getXoneActivity().getActivityID());
				editItemView.putExtra("newobject", true);
				editItemView.putExtra("saveandquit", true);

				baseActivity.startActivityForResult(editItemView, 503);
			}
		}
		else if(vSource.getId() == R.id.contentrefresh)
		{
			XoneBaseActivity baseActivity = (XoneBaseActivity)context;
			baseActivity.updateLastFocusedView();
		}
		else if(vSource instanceof IXoneView)
		{
			Object sidObject = XoneBaseActivity.findViewContainerObjectId(vSource);
			if(sidObject == null)
				return;

			executeNode(vParent, dataObject, sContentsName, sidObject, (String)vSource.getTag());
		}
	}
	
	/**
	 * Off the UI thread the refresh is posted back to the UI thread. On it, only cached items are
	 * refreshed. The id is looked up as a non-empty string, as a Long before the general Number
	 * case so the long overload is used, or as an int index, and other ids throw. The child page
	 * found by the item's sID or index is rebound only when it is a ContentFramePage.
	 */
	@Override
	public void refreshItem(int nItem) throws Exception
	{
		if(Utils.isUiThread())
		{
			if(!this.listAdapter.containsItem(nItem))
				return;

			IListItem listItem = this.listAdapter.getItem(nItem);

			if(listItem instanceof ListItemCachedV3)
			{
				ListItemCachedV3 item = (ListItemCachedV3) listItem;

				//Force data refresh
				Object objectId = item.getID();
				IXoneObject objectToSet = null;

				if(objectId instanceof CharSequence)
				{
					String sObjectId = objectId.toString();

					if(TextUtils.isEmpty(sObjectId))
						throw new NullPointerException("refreshItem(): Error, cannot get object id");

					objectToSet = this.getDataObject().Contents(this.getContentsName()).get(sObjectId);
				}
				else if(objectId instanceof Long)
				{
					long nObjectId = (Long)objectId;
					objectToSet = this.getDataObject().Contents(this.getContentsName()).get(nObjectId);
				}
				else if(objectId instanceof Number)
				{
					int nObjectId = ((Number)objectId).intValue();
					objectToSet = this.getDataObject().Contents(this.getContentsName()).get(nObjectId);
				}
				else
				{
					throw new NullPointerException("refreshItem(): Error, cannot get object");
				}

				item.refreshItemCache(objectToSet);

				View vChild = Utils.getFirstChildByTag(this,  
						StringUtils.IsEmptyString(listItem.getsID()) == false ? listItem.getsID()
							: Integer.valueOf(listItem.getIndex()));

				if(vChild instanceof ContentFramePage)
					this.listAdapter.refreshView(nItem, vChild);
			}
		}
		else
			post(new RefreshItemRunnable(this, nItem));
	}

	@Override
	public void refreshCurrentItem() throws Exception
	{
		refreshItem(this.nSelectedItem);
	}
	
	/**
	 * Errors go to the hosting activity when it is an IXoneActivity; otherwise they are only
	 * printed.
	 */
	@Override
	public void handleError(Throwable t)
	{
		Context context = this.getContext();
		
		if(context instanceof IXoneActivity)
		{
			IXoneActivity xoneScreen = (IXoneActivity)context;
			xoneScreen.handleError(t);
		}
		else
			t.printStackTrace();
	}
	
	/**
	 * Pushes the stored selection to the adapter, shows that page and redraws.
	 */
	public void refreshSelectionAdapter()
	{
		this.listAdapter.setSelectedItem(this.nSelectedItem);
		setCurrentItem(this.nSelectedItem);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing on an empty adapter. With no range, or a tap before the start, the tapped page
	 * becomes the start and the end is raised to it if lower. A tap on the start moves the start
	 * forward by one page, or clears the range when start equals end. A tap after the start moves
	 * the end there. Example: tap 3 gives 3..3; tap 6 gives 3..6; tap 3 gives 4..6; tap 1 gives
	 * 1..6; tap 4 gives 1..4. All pages are recoloured afterwards.
	 */
	private void doRangeSelectItem(int nCurrentSelectedItem)
	{	
		int nMaxItems = this.listAdapter.getCount();
		if(nMaxItems <= 0)
			return;
		
		if(nCurrentSelectedItem >= this.nStartRange && this.nStartRange >= 0)
		{
			//Second call
			if(nCurrentSelectedItem == this.nStartRange)
			{
				if(nCurrentSelectedItem < this.nEndRange)
					this.nStartRange = nCurrentSelectedItem + 1;
				else
				{
					this.nStartRange = -1;
					this.nEndRange = -1;
				}
			}
			else
			{
				this.nEndRange = nCurrentSelectedItem;
			}
		}
		else
		{
			//First call
			this.nStartRange = nCurrentSelectedItem;
			if(this.nEndRange < nCurrentSelectedItem)
				this.nEndRange = nCurrentSelectedItem;
		}

		for(int i = 0; i < nMaxItems; i++)
		{
			if(i >= this.nStartRange && i <= this.nEndRange)
				this.listAdapter.getItem(i).setColorView("#04B404");
			else
				this.listAdapter.getItem(i).setColorView("#585858");
		}
	}
	
	/**
	 * The tag of the adapter view for the index is the record id; the selecteditem node runs with
	 * the selection moved, and the pages are redrawn only if a record was found.
	 */
	public void doItemClick(int nIndex) throws Exception
	{
		View vSource = (View)this.listAdapter.instantiateItem(this, nIndex);
		Object sidObject = vSource.getTag();
	
		if(executeItemNode(nIndex, sidObject, "selecteditem", true))
			this.refreshListAdapter();	
	}

	@Override
	public boolean isAutoSave()
	{
		return this.bAutoSave;
	}
}
