/*
 * Shows the rows of a content collection, owned by the host data object, as a grid of cells, and
 * handles taps, long presses and in-row edits on them. createView stores the layout inputs and
 * runs init. init reads the property's attributes (size, columns, spacing, masks, macros), builds
 * an XoneGenericListAdapter over the collection and starts the first background load; Refresh
 * later reapplies size and format and reloads through refreshInternal. Loads run as
 * BackgroundContentThread tasks, and stopProgressThread cancels a running task and retries on the
 * UI handler before a new one starts. nMaskEdit and nCollMask decide whether a tap opens the edit
 * activity (request code 503) and which long-press options appear. setCurrentViewDataValue and
 * setCurrentDateTimeValue write incoming values to the row behind the view last passed to
 * setSelectedView.
 */
package com.pelvera.android.framework.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneGenericListAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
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
import com.pelvera.ui.runtime.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneGridView extends android.widget.GridView implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener, 
	ICollectionListView, IXoneView, IEditBaseContent, IViewAssignable, androidx.core.view.NestedScrollingChild
{
	/**
	 * Read from the load-async attribute in init; when true, block loads go to the thread-pool
	 * executor instead of the serial one, so they may run alongside other AsyncTasks.
	 */
	private boolean bLoadAsync = false;
	private int nZoomX, nZoomY;
	/**
	 * Paging state kept through the ICollectionListView getters and setters. updateFooterState
	 * reads it: a last index of 0 means no rows were loaded, bRecordsEof marks the end of data,
	 * and adapter notifications are skipped while a refresh is flagged.
	 */
	private boolean bIsListViewRefreshing;
	private boolean bRecordsEof;
	private int nLastIndexObjectView;
	/**
	 * Taken from vParent in createView; refresh messages, error messages, load retries and
	 * ExecuteNodeAsyncTask all go through it.
	 */
	Handler handler;
	IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private int nParentWidth, nParentHeight, nScreenWidth, nScreenHeight;
	/**
	 * Retry posted by stopProgressThread while a load is still running; null when no retry is
	 * pending.
	 */
	private Runnable startProgressRunnable = null;
	/**
	 * Most recent load task. It is replaced for every load and never executed twice.
	 */
	private BackgroundContentThread backDataThread = null;
	private EditInRowEvents editInRowDispatcher;
	/**
	 * Container of this control; many IEditBaseContent methods here just forward to it.
	 */
	private IEditBaseContent vParent;
	private XoneGenericListAdapter adapter;
	private boolean bDisableEdit;
	String sContentsName;
	private String[] sMacros;
	/**
	 * Bit 1 is set when the property is editable and bit 2 when allow-view is true; for example,
	 * editable with allow-view false gives 1 and both give 3.
	 */
	int nMaskEdit;
	/**
	 * Parsed from the property mask, then the collection editmask, else 0xFF. Long-press options
	 * test 2 (edit), 4 (delete) and 512 (view), so 0xFF (255) offers edit and delete but not view.
	 */
	private int nCollMask;
	String sMask;
	private boolean bAutoSave;
	private ArrayList<PropData> lstPropData;
	private boolean bIsCreated;
	/**
	 * Offset subtracted from grid positions to get collection indexes; init sets it to 0, so
	 * positions and indexes match.
	 */
	private int nCorrectPosition;
	/**
	 * Rows per load block, from records-limit with a default of 20.
	 */
	private int nMaxRecordsBlock;
	/**
	 * Highlighted row index, or -1 for none; also reapplied with setSelection after each load when
	 * show-selected-item is on.
	 */
	private int nSelectedItem;
	private XoneDataLayout contentLayout;
	private boolean bShowSelectedItem;
	public String sCellImageBackground;
	/**
	 * Last cell view the user acted on; getSelectedObject and getSelectedProperty resolve the
	 * target row and field from it.
	 */
	private View vSelected;
	private String sPropName;
	/**
	 * Used only below API 21, where GridView has no nested scrolling of its own.
	 */
	private final androidx.core.view.NestedScrollingChildHelper mChildHelper = new androidx.core.view.NestedScrollingChildHelper(this);
	
	public XOneGridView(final Context context)
	{
		super(context);
	}
	
	public XOneGridView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public XOneGridView(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public XOneGridView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public void setNestedScrollingEnabled(final boolean enabled) 
	{
		// The argument is ignored: nested scrolling is always turned on, through the platform on
		// API 21 and later and through the helper before that.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			super.setNestedScrollingEnabled(true);
		else
			mChildHelper.setNestedScrollingEnabled(true);
	}
	
	@Override
	public boolean onNestedFling(final View target, final float velocityX, final float velocityY, final boolean consumed)
	{
		// Once the last adapter item is visible, the fling is reported as consumed and the grid
		// does not scroll it itself. For example, with 10 items and position 9 visible it returns
		// true; otherwise it falls back to the default.
		final ListAdapter adapter = getAdapter();
		if (adapter != null && getChildCount() >= 0)
		{
			final int lastItemPosition = getLastVisiblePosition();
			if (lastItemPosition == adapter.getCount() - 1)
				return true;
		}
		return super.onNestedFling(target, velocityX, velocityY, consumed);
	}
	
	@Override
	public boolean startNestedScroll(final int axes) 
	{
		// Same split as setNestedScrollingEnabled: platform support from API 21, the compat helper
		// below it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			return super.startNestedScroll(axes);
		else
			return mChildHelper.startNestedScroll(axes);
	}
	
	@Override
	public void stopNestedScroll() 
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			super.stopNestedScroll();
		else
			mChildHelper.stopNestedScroll();
	}
	
	@Override
	public void createView(final Context context, final IXoneAndroidApp xoneApp, final IEditBaseContent vParent, final IXoneObject dataObject, 
			final XoneDataLayout dataLayout, final Boolean isLastPage, final Boolean getCurrentProperty, final Boolean bFirstRefresh, final Boolean bDisableEdit, 
			final IXoneCSSBaseObject xoneFactory, final int nParentWidth, final int nParentHeight, final int nScreenWidth, final int nScreenHeight, final int nAddH, 
			final List<FrameBitmapData> lstFrames, final int nZoomX, final int nZoomY) throws Exception
	{
		// The fields must be set before init, because init reads all of them. bIsCreated becomes
		// true only after init returns, so if init throws, Refresh calls createView again.
		this.vParent = vParent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bDisableEdit;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		this.handler = vParent.getUiHandler();
		this.sPropName = dataLayout.getPropData().getPropName();
		init();
		this.bIsCreated = true;
	}
	
	@Override
	public void getMoreRecords()
	{
		try
		{
			// Waits up to one second for the previous task. If it is still running, get throws a
			// TimeoutException, which goes to handleError, and no new task is started for this
			// call.
			if (backDataThread != null)
				backDataThread.get(1000, TimeUnit.MILLISECONDS);//cannot rerun backthread (java.lang.IllegalStateException: Cannot execute task: the task has already been executed (a task can be executed only once))-->You have to create another thread
			// Unlike startProgressThread, this evaluates no macros and passes false and no refresh
			// index to the task.
			backDataThread = new BackgroundContentThread(this, dataObject.Contents(sContentsName), contentLayout, adapter, false, null, nMaxRecordsBlock);
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        	{
        		if (bLoadAsync)
        			backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        		else
        			backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		    }
        	else
        		backDataThread.execute(true);
        			
		}
		catch(Exception ex)
		{
			handleError(ex);
		}
	}
	
	@Override
	public void handleError(final Throwable error)
	{
		// Errors go to the host activity when the context is one, else only to the stack trace.
		final XoneBaseActivity xoneActivity = getParentActivity();
		if (xoneActivity != null)
			xoneActivity.handleError(error);
		else
			error.printStackTrace();
	}
	
	@Override
	public boolean isAutoSave()
	{
		return bAutoSave;
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View vSource, final int position, final long id)
	{
		try
		{
			// Records the clicked cell in the activity first, so a later value callback finds this
			// grid and its property.
			setSelectedView(getSelectedView());
			// The cell tag holds the row key: a String ID, an Integer index, or null or empty to
			// fall back to the grid position.
			final Object nRealId = vSource.getTag();
			// When the collection declares a selecteditem node, that node runs instead of opening
			// the editor. Only when it does not run does the click fall through to edit or row
			// selection.
			if (!executeSelectedItem(position, nRealId))
			{
				// Either the edit bit or the view bit is enough to open the edit activity; with
				// neither, the click only marks the row selected.
				if ((nMaskEdit & 1) > 0 || (nMaskEdit & 2) > 0)
				{
					final IXoneCollection xoneSource = SafeContents(dataObject, sContentsName);
					if (xoneSource == null)
						throw new NullPointerException("Cannot obtain content collection " + sContentsName + " in data object " + dataObject.toString());
					final Intent intent = XoneBaseActivity.getTargetEditView(xoneSource);
					intent.putExtra("contentName", sContentsName);
					// vParent must be an EditContentPager here; any other type throws
					// ClassCastException, which is caught below.
					intent.putExtra("parentID", ((EditContentPager)vParent).getBaseActivity().getActivityID());
					intent.putExtra("saveandquit", true);
					intent.putExtra("maskedit", nMaskEdit);
					// Row key for the editor. Tag null with position 4 gives index 4
					// (nCorrectPosition is 0), tag "A12" gives ID "A12", and tag Integer 7 gives
					// index 7.
					if (nRealId == null || nRealId instanceof String && TextUtils.isEmpty((String)nRealId))
						intent.putExtra("index", position - nCorrectPosition);
					else
					{
						if (nRealId instanceof String)
							intent.putExtra("ID", (String)nRealId);
						else
							intent.putExtra("index", (Integer)nRealId);
					}
					getParentActivity().startActivityForResult(intent, 503);
				}
				else
					checkIfRowSelectedAttribute(position, nRealId);
			}
		}
		catch (Exception ex)
		{
			final XoneBaseActivity xoneActivity = getParentActivity();
			if (xoneActivity != null)
				xoneActivity.handleError(ex);
			else
				ex.printStackTrace();
		}
	}
	
	@Override
	public void onClick(final View v)
	{
		try
		{
			// Three cases: the toolbar new-object button, the toolbar refresh button, and any
			// other clicked view inside a cell.
			if (v.getId() == R.id.contentnewobjectbutton)
			{
				final XoneBaseActivity activity = getParentActivity();
				activity.updateLastFocusedView();
				// A new row can be added only when the edit bit is set; otherwise the tap does
				// nothing beyond updating focus.
				if ((nMaskEdit & 1) > 0)
				{
					activity.setSelectedView(this);
					activity.setPropSelected(sPropName);
					final IXoneCollection xoneSource = SafeContents(dataObject, sContentsName);
					if (xoneSource == null)
						throw new NullPointerException("Cannot obtain content collection " + sContentsName + " in data object " + dataObject.toString());
					final Intent intent = XoneBaseActivity.getTargetEditView(xoneSource);
					intent.putExtra("contentName", sContentsName);
					intent.putExtra("parentID", getParentActivity().getActivityID());
					intent.putExtra("newobject", true);
					intent.putExtra("saveandquit", true);
					activity.startActivityForResult(intent, 503);	
				}
			}
			else
			{
				if (v.getId() == R.id.contentrefresh)
				{
					getParentActivity().updateLastFocusedView();
					// Reloads with the current masks, which also rebuilds the toolbar and reads
					// the collection's selecteditem and refreshindex variables.
					refreshInternal(nMaskEdit, sMask);
				}
				else
				{
					// Buttons that are IXoneView carry their property name as tag, and that
					// property's method attribute is run on the row containing the button.
					if (v instanceof IXoneView)
					{
						final Object nRealId = XoneBaseActivity.findViewContainerObjectId(v);
						if (nRealId != null)
							executeNode(nRealId, (String)v.getTag());
					}
					else
					{
						// Any other view goes to the in-row edit dispatcher, together with the
						// parent's scroll offsets.
						if (editInRowDispatcher != null)
						{
							editInRowDispatcher.onClick(dataObject, this, sContentsName, v, ((View)vParent).getScrollX(), ((View)vParent).getScrollY());
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			getParentActivity().handleError(ex);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		// The grid's own handling always runs first. From API 21 the platform drives nested
		// scrolling, so the method returns at once.
		boolean bReturn = false;
		final int action = ev.getActionMasked();
		bReturn = super.onTouchEvent(ev);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			return bReturn;

		// Before API 21 nested scrolling is driven from here
		switch(action)
		{
			case MotionEvent.ACTION_DOWN:
				// Nested scrolling starts only when the grid can still scroll down, that is, when
				// the last item is not yet visible.
				if(getAdapter() != null && getChildCount() >= 0)
				{
					final int lastItemVisible = getLastVisiblePosition();
					if (lastItemVisible < getAdapter().getCount() - 1)
						startNestedScroll(androidx.core.view.ViewCompat.SCROLL_AXIS_VERTICAL);
				}
				break;
			// Because of the early return above, this registration in the activity happens only
			// below API 21.
			case MotionEvent.ACTION_UP:
				((XoneBaseActivity)getContext()).setSelectedView(this);
				((XoneBaseActivity)getContext()).setPropSelected(sPropName);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				break;
		}
		return bReturn;
	}
	
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View vSource, final int position, final long id)
	{
		try
		{
			getParentActivity().updateLastFocusedView();
			// The row key is kept in nLongPressId for the chosen menu action, using the same
			// fallback to the position as onItemClick.
			final Object nRealId = vSource.getTag();
			if (nRealId == null || nRealId instanceof String && TextUtils.isEmpty((String)nRealId))
				nLongPressId = position - nCorrectPosition;
			else
				nLongPressId = nRealId;
			// showLongPressDialog returns true even when no options exist, so every long press is
			// consumed and no item click follows it.
			return showLongPressDialog();
		}
		catch(Exception ex)
		{
			handleError(ex);
		}
		return true;
	}
	
	@Override
	public boolean getIsListViewRefreshing()
	{
		return bIsListViewRefreshing;
	}
	
	@Override
	public boolean getRecordsEof()
	{
		return bRecordsEof;
	}
	
	@Override
	public int getLastIndexObjectView()
	{
		return nLastIndexObjectView;
	}
	
	@Override
	public List<PropData> getListPropData()
	{
		return lstPropData;
	}
	
	@Override
	public void setIsListViewRefreshing(final boolean bIsListViewRefreshing)
	{
		this.bIsListViewRefreshing = bIsListViewRefreshing;
	}
	
	@Override
	public void setLastIndexObjectView(final int nLastIndexObjectView)
	{
		this.nLastIndexObjectView = nLastIndexObjectView;
	}

	@Override
	public void setRecordsEof(final boolean bRecordsEof)
	{
		this.bRecordsEof = bRecordsEof;
	}
	
	@Override
	public void refreshListAdapter()
	{
		// Does not touch the adapter directly: it posts a message with arg1 404 and the property
		// name under key prop to the parent's UI handler.
		final Message msg = handler.obtainMessage();
		msg.arg1 = 404;
		final Bundle bundle = new Bundle();
		bundle.putString("prop", sPropName);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	@Override
	public void refreshFooter(final int nLastIndexObjectView)
	{
		// Same pattern as refreshListAdapter, with arg1 405 and the last loaded index in arg2.
		final Message msg = handler.obtainMessage();
		msg.arg1 = 405;
		msg.arg2 = nLastIndexObjectView;
		final Bundle bundle = new Bundle();
		bundle.putString("prop", sPropName);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	@Override
	public void updateFooterState(final int nState)
	{
		// State 0 shows the loading footer. Any other state picks no data, end of records or more
		// to load, then notifies the adapter unless a refresh is flagged.
		if (nState != 0)
		{
			if (getLastIndexObjectView() == 0)
			{
				updateNoDataStatus();
			}
			else
			{
				if (getRecordsEof())
					updateEndOfRecordsStatus();
				else
					updateLoadingRecordsStatus();
			}
			if (!bIsListViewRefreshing)
				getListAdapter().notifyDataSetChanged();
			// Scrolls back to the highlighted row after each load, but only when
			// show-selected-item is on and a row is set.
			if (nSelectedItem >=0 && bShowSelectedItem)
				setSelection(nSelectedItem);
		}
		else
			updateLoadingStatus();
	}
	
	@Override
	public XoneBaseActivity getParentActivity()
	{
		// The context must be an XoneBaseActivity; otherwise this cast throws ClassCastException.
		return (XoneBaseActivity)getContext();
	}
	
	@Override
	public void setSelectedView(final View vSelected)
	{
		setSelectedView(vSelected, true);
	}
	
	@Override
	public void setSelectedView(final View vSelected, final boolean bRefreshLastFocusedView)
	{
		// Registers this grid and its property in the activity, so values picked elsewhere are
		// routed back here.
		this.vSelected = vSelected;
		final XoneBaseActivity vActivity = getParentActivity();
		if (bRefreshLastFocusedView)
			vActivity.updateLastFocusedView();
		vActivity.setSelectedView(this);
		vActivity.setPropSelected(sPropName);
	}
	
	@Override
	public synchronized void setCurrentViewDataValue(final String sProp,final Object[] value,final boolean bForceRefresh)
	{
		// When the selected view is itself a collection control nested in a cell, the value goes
		// to it and only the grid list is refreshed.
		if (vSelected instanceof ICollectionListView)
		{
			try
			{
				((ICollectionListView)vSelected).setCurrentViewDataValue(sProp, value, bForceRefresh);
				refreshListAdapter();
			}
			catch(Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler, "", ex, dataObject.getOwnerApp());
			}
		}
		else
		{
			// Otherwise the value is written to the row behind vSelected through
			// UpdateFieldAsyncTask. The callback refreshes just that cell when bForceRefresh is
			// set.
			final String sFinalProp = sProp;
			final XoneBaseActivity activity = (XoneBaseActivity)vParent.getXoneActivity();
			final UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback()
			{
				@Override	
				public void update() throws Exception //synchronous
				{
					// No row is written when the selected view cannot be mapped to a row object.
					final IXoneObject xoneSelected = getSelectedObject();
					if (xoneSelected != null)
						activity.UpdateSyncDataObjecValueV3(xoneSelected, sFinalProp, value, false, true);
				}
				@Override
				public void onSuccessfulUpdate() throws Exception 
				{
					if (bForceRefresh)
						refreshCurrentItem();
				}
				@Override
				public void onError(final Exception ex) 
				{
					ErrorsJobs.ErrorMessage(activity.getHandler(), "", ex, xoneApp.getAppData());
				}
			};
			new UpdateFieldAsyncTask(callback).run();
		}
	}
	
	@Override
	public synchronized void setCurrentViewDataValue(final Object[] value, final boolean bForceRefresh)
	{
		// Uses the property taken from the selected view's tag, so setSelectedView must have been
		// called first.
		setCurrentViewDataValue(getSelectedProperty(), value, bForceRefresh);
	}
	
	@Override
	public synchronized void setCurrentDateTimeValue(final String sdatefrom, final String stimefrom, final boolean bForceRefresh)
	{
		// Same split as setCurrentViewDataValue: a nested collection control handles the value
		// itself; otherwise the field is written through an UpdateFieldAsyncTask.
		if (vSelected instanceof ICollectionListView)
		{
			try
			{
				((ICollectionListView)vSelected).setCurrentDateTimeValue(sdatefrom, stimefrom, bForceRefresh);
				refreshListAdapter();
			}
			catch(Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler, "", ex, dataObject.getOwnerApp());
			}
		}
		else
		{
			final String sProp = getSelectedProperty();
			// Captured now, because the sibling date and time text views are read from this view's
			// parent inside the callback.
			final View vViewSelected = vSelected;
			final XoneBaseActivity activity = (XoneBaseActivity)vParent.getXoneActivity();
			final UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback()
			{
				@Override	
				public void update() throws Exception //synchronous
				{
					final IXoneObject dataCurrentSelected = getSelectedObject();
					// Nothing is written without a selected row or a property name.
					if (dataCurrentSelected == null || TextUtils.isEmpty(sProp))
						return;
					String sDateFrom = sdatefrom;
					String sTimeFrom = stimefrom;
					try
					{
						// With both parts present they are written together, for example
						// "2020-01-31" and "10:30" as two values.
						if (!TextUtils.isEmpty(sDateFrom) && !TextUtils.isEmpty(sTimeFrom))
							activity.UpdateDataObjectValueV3(dataCurrentSelected, sProp, new String[] {sDateFrom, sTimeFrom}, false, true);
						else
						{
							// A time-only field has a type starting with T and the mask Hh#:#Mm;
							// only its time is written, and a missing time is read from the
							// sibling edittimetext view.
							final boolean bTimeDate = dataCurrentSelected.FieldPropertyValue(sProp, "type").startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", dataCurrentSelected.FieldPropertyValue(sProp, "mask"));
							if (bTimeDate)
							{
								if (TextUtils.isEmpty(sTimeFrom))
									sTimeFrom = String.valueOf(((TextView)((LinearLayout)vViewSelected.getParent()).findViewById(R.id.edittimetext)).getText());
								activity.UpdateDataObjectValueV3(dataCurrentSelected, sProp, new String[] {sTimeFrom}, false, true);
							}
							else
							{
								// For date fields, a missing time becomes "00:00:00", and a
								// missing date is read from the sibling editdatetext view. When
								// both are empty, two empty values are written.
								if (!TextUtils.isEmpty(sDateFrom) && TextUtils.isEmpty(sTimeFrom))
									sTimeFrom = "00:00:00";
								else
									if (TextUtils.isEmpty(sDateFrom) && !TextUtils.isEmpty(sTimeFrom))
										sDateFrom = String.valueOf(((TextView)((LinearLayout)vViewSelected.getParent()).findViewById(R.id.editdatetext)).getText());
								activity.UpdateDataObjectValueV3(dataCurrentSelected, sProp, new String[] {sDateFrom, sTimeFrom}, false, true);
							}
						}
					}
					catch (Exception error)
					{
						ErrorsJobs.ErrorMessage(getParentActivity().getHandler(), "", error, dataCurrentSelected.getOwnerApp());
					}
				}
				@Override
				public void onSuccessfulUpdate() 
				{
					if (bForceRefresh)
					{
						try
						{
							refreshCurrentItem();
						}
						catch (final Exception ex)
						{
							final XoneBaseActivity xoneActivity = getParentActivity();
							if (xoneActivity != null)
								xoneActivity.handleError(ex);
							else
								ex.printStackTrace();
						}
					}
				}
				@Override
				public void onError(final Exception ex) 
				{
					ErrorsJobs.ErrorMessage(activity.getHandler(), "", ex, xoneApp.getAppData());
				}
			};
			new UpdateFieldAsyncTask(callback).run();
		}
	}
	
	@Override
	public IXoneObject getSelectedObject() throws Exception
	{
		// A nested collection control answers for itself; otherwise the row is looked up through
		// the row ID that EditInRowEvents finds for the selected view. Lookup errors are reported
		// and give null.
		if (vSelected instanceof ICollectionListView)
			return ((ICollectionListView)vSelected).getSelectedObject();
		else if (vSelected != null)
			try
			{
				return EditInRowEvents.getXoneRowObject(dataObject, sContentsName, EditInRowEvents.getRowId(vSelected));
			}
			catch (Exception error)
			{
				final XoneBaseActivity xoneActivity = getParentActivity();
				if (xoneActivity != null)
					xoneActivity.handleError(error);
				else
					error.printStackTrace();
			}
		return null;
	}
	
	@Override
	public String getSelectedProperty()
	{
		// The property name is the selected view's tag when it is an IXoneView, else the tag of
		// its parent.
		if (vSelected instanceof ICollectionListView)
			try
			{
				return ((ICollectionListView)vSelected).getSelectedProperty();
			}
			catch (Exception ex)
			{
				ErrorsJobs.ErrorMessage(handler, "", ex, dataObject.getOwnerApp());
			}
		else if (vSelected != null)
		{
			if (vSelected instanceof IXoneView)
				return (String)vSelected.getTag();
			else
				return (String)((View)vSelected.getParent()).getTag();
		}
		return null;
	}

	@Override
	public String getFilter()
	{
		return null;
	}
	
	@Override
	public void Refresh(final Context context, final IXoneAndroidApp xoneApp, final IEditBaseContent vParent, final IXoneObject dataObject,
			final XoneDataLayout dataLayout,final Boolean bDisableEdit, final IXoneCSSBaseObject xoneFactory, final int nParentWidth,
			final int nParentHeight, final int nScreenWidth, final int nScreenHeight, final int nAddh, final List<FrameBitmapData> lstFrames, 
			final int nZoomX, final int nZoomY) throws Exception
	{
		// The first call builds the control completely. Later calls reapply disable state,
		// padding, size and CSS, and then reload the data.
		if (!isCreated())
		{
			createView(context, xoneApp, vParent, dataObject, dataLayout, false, false, false, bDisableEdit, xoneFactory, nParentWidth, nParentHeight, nScreenWidth, 
					nScreenHeight, nAddh, lstFrames, nZoomX, nZoomY);
		}
		else
		{
			final String sPropName = dataLayout.getPropData().getPropName();
			final boolean bIsHidden = dataLayout.isHidden();
			Boolean bFinalDisableEdit = bDisableEdit;
			// An enabled request can still be overridden when the property itself is disabled; a
			// disabled request is kept as it is.
			if (!bFinalDisableEdit)
				bFinalDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);
			int nTmpFlags = 0;
			ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
			final int nCustomWidth = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "width"), "100%"), xoneApp.getBaseWidth(), nParentWidth, nScreenWidth);
			final int nCustomHeight = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "height"), "100%"), xoneApp.getBaseHeight(), nParentHeight, nScreenHeight);
			int nFinalHeight = nCustomHeight;
			
			// Height is capped at the parent's: a computed 1200 with a parent of 800 becomes 800.
			// Unlike init, no fallback applies here when the value is 0 or less.
			if( nFinalHeight > nParentHeight )
				nFinalHeight = nParentHeight;

			// Rebuilds the nMaskEdit bits: editable gives 1, allow-view gives 2, so both give 3.
			nTmpFlags |= bFinalDisableEdit ? 0 : 1;
			nTmpFlags |= StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "allow-view"), false) ? 2 : 0;
			
			final XoneCSSContent xoneData = new XoneCSSContent(dataObject, dataLayout.getPropData());
			XoneCSS.applyFormatToContent(xoneApp.getAppName(), xoneApp.getExecutionPath(), this, xoneData);
			// The reload runs before the layout params change, so a hidden grid still reloads its
			// data.
			refreshInternal(nTmpFlags, dataObject.FieldPropertyValue(sPropName, "mask"));
			if (bIsHidden)
				setVisibility(View.GONE);
			else
			{
				ViewGroup.LayoutParams lp = getLayoutParams();
				if (lp == null)
					lp = new AbsListView.LayoutParams(Utils.getZoom(nCustomWidth, nZoomX), Utils.getZoom(nFinalHeight, nZoomY));
				lp.width = Utils.getZoom(nCustomWidth, nZoomX);
				lp.height = Utils.getZoom(nFinalHeight, nZoomY);
				setLayoutParams(lp);
			}
		}
	}
	
	@Override
	public void refreshValue(final IXoneObject dataObject, final String sValue) throws Exception
	{
		// Only swaps the source object and starts a full reload; sValue is not used.
		this.dataObject = dataObject;
		startProgressThread(null, false);
	}
	
	@Override
	public void refreshContentView(final Context context, final List<PropData> lstProps, final IXoneObject dataObject, final int nProperty, final int nAddh, final HashSet<String> hsCheckBoxes, final int nZoomX, final int nZoomY) throws Exception
	{
		// This and the following empty or forwarding members satisfy the container interfaces.
		// Real work is done by vParent, and empty bodies mean this grid has no such behavior.
		vParent.refreshContentView(context, lstProps, dataObject, nProperty, nAddh, hsCheckBoxes, nZoomX, nZoomY);
	}
	
	@Override
	public void refreshContentView(final Context context, final XoneDataLayout dataLayout, final int nWidth, final int nHeight, final boolean bFirstRefresh, final HashSet<String> hsCheckBoxes, final int nZoomX, final int nZoomY) throws Exception
	{
		vParent.refreshContentView(context, dataLayout, nWidth, nHeight, bFirstRefresh, hsCheckBoxes, nZoomX, nZoomY);
	}
	
	@Override
	public void addViewToContentList(final View vCurrent)
	{
		
	}
	
	@Override
	public void cleanAll() throws Exception
	{
		vParent.cleanAll();
	}
	
	@Override
	public void cleanAll(final boolean b1, final boolean b2)
	{
		
	}

	@Override
	public void createView(final Handler handler, final String sPropName, final XoneDataLayout frmLayout, final IXoneObject dataObject, 
			final int nParentWidth, final int nParentHeight, final int nAddH, final boolean isVertical, final int nZoomX, final int nZoomY)
	{
	}
	
	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}
	
	@Override
	public void onFocusChange (final View v, final boolean hasFocus)
	{
	}

	@Override
	public String getCellImgBK() 
	{
		return sCellImageBackground;
	}

	@Override
	public <T extends View> T getFooterView()
	{
		return null;
	}
	
	@Override
	public Handler getUiHandler()
	{
		return vParent.getUiHandler();
	}

	@Override
	public int getXOneHeight()
	{
		return 0;
	}

	@Override
	public int getXOneWidth()
	{
		return 0;
	}

	@Override
	public int getScreenWidth()
	{
		return vParent.getScreenWidth();
	}

	@Override
	public int getScreenHeight()
	{
		return vParent.getScreenHeight();
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		return false;
	}
	
	@Override
	public boolean onLongClick(final View v)
	{
		return false;
	}
	
	@Override
	public void animateProperty(final Context context, final View viewp, final IXoneObject dataObject, final String sPropName, final boolean bFirstRefresh, final int nAddh)
	{
		vParent.animateProperty(context, viewp, dataObject, sPropName, bFirstRefresh, nAddh);
	}
	
	@Override
	public void animateFrame(final Context context, final View viewp, final IXoneObject dataObject, final String sIdFrame, final boolean bFirstRefresh, final int nAddh)
	{
		vParent.animateFrame(context, viewp, dataObject, sIdFrame, bFirstRefresh, nAddh);
	}
	
	@Override
	public void cleanWebViews(final boolean bAddVideosToMainVector) throws Exception
	{
		vParent.cleanWebViews(bAddVideosToMainVector);
	}
	
	@Override
	public void cleanWebViews(final boolean bAddVideosToMainVector, final boolean bPauseOnly) throws Exception
	{
		vParent.cleanWebViews(bAddVideosToMainVector, bPauseOnly);
	}
	
	@Override
	public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers()
	{
		return null;
	}
	
	@Override
	public WebView getWebView()
	{
		return vParent.getWebView();
	}
	
	@Override
	public void goToOriginalUrl()
	{
		vParent.goToOriginalUrl();
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		// The position is found by walking up from the button to the enclosing GridView. A button
		// outside any grid gives -1, which is then stored as the selected row.
		final int nPosition = nSelectedItem = getCurrentViewListPosition(buttonView) - nCorrectPosition;
		adapter.setRealSelectedItem(nPosition);
		if (editInRowDispatcher != null)
			editInRowDispatcher.onCheckedChanged(buttonView, isChecked, this);
	}

	@Override
	public IXoneActivity getXoneActivity()
	{
		return vParent.getXoneActivity();
	}
	
	@Override
	public void setExternalEnabled(final boolean bEnabled)
	{
		
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		return null;
	}

	@Override
	public void showFrameInFullScreen(final Context context, final View vContainer, final String sAction)
	{
	}

	@Override
	public void doResultMapColl(final Intent intent)
	{
		
	}

	@Override
	public void refreshCurrentItem() throws Exception
	{
		// Refreshes the row the adapter marks as selected, which onCheckedChanged and the click
		// handlers keep up to date.
		refreshItem(adapter.getRealSelectedItem());
	}

	@Override
	public void refreshItem(final int nItem) throws Exception
	{
		// Only cached V3 items can be refreshed. Other item types are left as they are.
		final IListItem objItem = adapter.getItem(nItem);
		if (objItem instanceof ListItemCachedV3)
		{
			final IXoneObject xoneDataObject;
			final ListItemCachedV3 item = (ListItemCachedV3)objItem;
			final Object nRealId = item.getID();
			// The cached ID decides the lookup: text goes by string ID and must not be empty, Long
			// goes by long, and any other Number by its int value.
			if (nRealId instanceof CharSequence)
			{
				final String sId = nRealId.toString();
				if (TextUtils.isEmpty(sId))
					throw new NullPointerException("refreshItem(): Error, cannot get object id");
				xoneDataObject = dataObject.Contents(sContentsName).get(sId);
			}
			else if (nRealId instanceof Long)
				xoneDataObject = dataObject.Contents(sContentsName).get(((Long)nRealId).longValue());
			else if (nRealId instanceof Number)
				xoneDataObject = dataObject.Contents(sContentsName).get(((Number)nRealId).intValue());
			else
				throw new NullPointerException("refreshItem(): Error, cannot get object");
			item.refreshItemCache(xoneDataObject);
			
			// The cell view is found by its tag, the string ID if there is one, else the index. It
			// is rebound only when it is a ContentFramePage.
			final View vItem = Utils.getFirstChildByTag(this, StringUtils.IsEmptyString(objItem.getsID()) ? objItem.getIndex() : objItem.getsID());
			if (vItem instanceof ContentFramePage)
				adapter.refreshView(nItem, vItem);
		}
	}
	
	private void init() throws Exception
	{
		// The grid stays transparent and unfocusable, so taps reach the cells and focus stays with
		// the cell editors.
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setSelector(R.drawable.listselectortemplate);
		this.setTextFilterEnabled(false);
		this.setOnItemClickListener(this);
		this.setOnItemLongClickListener(this); 
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		setNestedScrollingEnabled(true);
		// Registers with the parent before any attribute is read, so the parent knows this control
		// even if a later step throws.
		vParent.addViewToContentList(this);
		
		final boolean bIsHidden = dataLayout.isHidden();
		
		// A disabled request stays disabled; otherwise the property's own disabled state decides.
		if (!bDisableEdit)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

		ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
		
		// Boolean.parseBoolean is true only for "true" in any letter case; any other text, or
		// none, leaves loads on the serial executor.
		bLoadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "load-async"));
		
        bAutoSave = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "autosave"), false);
        
		final int nCustomWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "width"), "100%"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
		final int nCustomHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "height"), "100%"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
		final int nCustomVerticalSpace = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "vertical-space"), "3dp"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
		final int nCustomHorizontalSpace = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "horizontal-space"), "3dp"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
		int nFinalHeight = nCustomHeight;
		int nFinalWidth = nCustomWidth;
		// Height is capped at the parent's, and a width of 0 or less falls back to 100% of the
		// parent.
		if( nFinalHeight > nParentHeight )
			nFinalHeight = nParentHeight;
		if (nFinalWidth <= 0)
			nFinalWidth = Utils.getDimensionFromString(getContext(), "100%", getApp().getBaseWidth(), nParentWidth, nScreenWidth);
		if (nFinalHeight <= 0)
		{
			// A height of 0 or less falls back on the lines attribute: fewer than 10 lines gives
			// 50%, otherwise 100%; the default of 10 gives 100%.
			final int nCustomLines = Utils.getIntegerValue(dataObject.FieldPropertyValue(sPropName, "lines"), 10);
			nFinalHeight = Utils.getDimensionFromString(getContext(), nCustomLines < 10 ? "50%" : "100%", getApp().getBaseHeight(), nParentHeight, nScreenHeight);
		}
		
		// The column count defaults to 2 and must not be 0, since it divides the width. For
		// example, a width of 600 with 3 columns gives 200 per column, stretched to fill.
		int nNumColumns = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "gallery-columns"), 2);
		final int nColumnWidth = nFinalWidth / nNumColumns;
		setNumColumns(nNumColumns);
		setColumnWidth(nColumnWidth);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	  
		setHorizontalSpacing(nCustomHorizontalSpace);
		setVerticalSpacing(nCustomVerticalSpace);
		
		// For example, an enabled property with allow-view false gives 1.
		nMaskEdit = (bDisableEdit ? 0 : 1) | (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "allow-view"), false) ? 2 : 0);
		
		// Existing params are resized in place; without any, AbsListView params are made, sized by
		// the zoom factors.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null)
			lp = new AbsListView.LayoutParams(Utils.getZoom(nFinalWidth, nZoomX), Utils.getZoom(nFinalHeight, nZoomY));
		else
		{
			lp.width = Utils.getZoom(nFinalWidth, nZoomX);
			lp.height = Utils.getZoom(nFinalHeight, nZoomY);
		}
		setLayoutParams(lp);
		
		setTag(sPropName);
		// The collection name comes from the contents attribute and is required: an empty name or
		// a missing collection stops init with an exception.
		sContentsName = getContentName(dataObject, sPropName);
		sMacros = createMacrosArray(dataObject, sPropName);
		sMask = dataObject.FieldPropertyValue(sPropName, "mask");
		editInRowDispatcher = new EditInRowEvents(getParentActivity(), handler);
		if (lstPropData == null)
			lstPropData = new ArrayList<PropData>();
		else
			lstPropData.clear();
		if (TextUtils.isEmpty(sContentsName))
			throw new IllegalArgumentException("No content collection name specified");
		final IXoneCollection xoneSource = dataObject.Contents(sContentsName);
		if (xoneSource == null) 
			throw new NullPointerException("Cannot obtain content collection " + sContentsName + " in data object " + dataObject.toString());
		// The mask comes from the property, then from the collection editmask; with neither, all
		// bits up to 0xFF are allowed. A non-numeric mask throws NumberFormatException here.
		if (TextUtils.isEmpty(sMask))
		{
			final String sCollMask = xoneSource.CollPropertyValue("editmask");
			if (StringUtils.IsEmptyString(sCollMask))
				nCollMask = 0xFF;
			else
			{
				sMask = sCollMask;
				nCollMask = Integer.parseInt(sMask);
			}
		}
		else
			nCollMask = Integer.parseInt(sMask);
		
		sCellImageBackground =  xoneSource.CollPropertyValue("cell-imgbk");
		
		// With start-from-bottom on, rows stack from the bottom and the grid scrolls to the end
		// whenever data changes.
		if (StringUtils.ParseBoolValue(xoneSource.CollPropertyValue("start-from-bottom"), false))
		{
			setStackFromBottom(true);
			setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		lstPropData = CollectionViewUtils.getListNodes(xoneSource, 4);
		bShowSelectedItem = StringUtils.ParseBoolValue(xoneSource.CollPropertyValue("show-selected-item"), false);
		// A starting highlight exists only when the collection has a selecteditem node and
		// show-selected-item is on; it uses selected-item-start-index, default 0. Otherwise it is
		// -1.
		nSelectedItem = (XoneContentBase.getSelectedItemNode(dataObject, sContentsName) != null && bShowSelectedItem) ? NumberUtils.SafeToInt(xoneSource.CollPropertyValue("selected-item-start-index"), 0) : -1;
		nMaxRecordsBlock = Utils.getIntegerValue(xoneSource.CollPropertyValue("records-limit"), 20);
		nCorrectPosition = 0;
		
		final XoneViewLayoutV2 vLayout = xoneSource.getViewLayout();
		if (vLayout == null)
			throw new NullPointerException("View layout data not found for collection " + xoneSource.getName());
		// The cell layout is frame "1" of a clone of the collection view layout, replaced by its
		// first frame layout when that is a container.
		XoneDataLayout frameDataLayout = vLayout.clone(4).getRootLayout().get("1");
		final XoneDataLayout frameDataLayout2 = XoneViewLayoutV2.findFirstFrameLayout(frameDataLayout); 
		if (frameDataLayout2.isContainer())
			frameDataLayout = frameDataLayout2;
		contentLayout = frameDataLayout;
		// The cell width passed on is the column width less the vertical spacing times the gaps:
		// 200 with 3 columns and spacing 3 gives 200 - 3 * 2 = 194.
		adapter = new XoneGenericListAdapter(getContext(), xoneApp.get(), xoneSource, frameDataLayout, this,
				StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "edit-inrow"), false), nSelectedItem, 
				nColumnWidth - nCustomVerticalSpace * (nNumColumns-1), nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY, 
				0, false);
		setAdapter(adapter);
		XoneCSSContent xoneData = new XoneCSSContent(dataObject, dataLayout.getPropData());
		XoneCSS.applyFormatToContent(getApp().getAppName(), getApp().getExecutionPath(), this, xoneData);
		// The first load starts after the adapter is attached, because the task fills that
		// adapter.
		startProgressThread(null, false);
		final String sSelectedBGColor = dataObject.Contents(sContentsName).CollPropertyValue("cell-selected-bgcolor");
		// With show-selected-item, a cell-selected-bgcolor replaces the template selector; without
		// show-selected-item the selector is made transparent, so taps show no highlight.
		if (bShowSelectedItem)
		{
			if (!TextUtils.isEmpty(sSelectedBGColor))
				setSelector(new ColorDrawable(Color.parseColor(sSelectedBGColor)));
		}
		else
			setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		if (bIsHidden)
			setVisibility(View.GONE);
		else 
			setVisibility(View.VISIBLE);
	}
	
	/**
	 * Any exception from the lookup becomes null, so callers test for null instead of catching.
	 */
	private static IXoneCollection SafeContents(final IXoneObject sourceObject, final String sPropContentsName) {
		try {
			return sourceObject.Contents(sPropContentsName);
		} catch (Exception e) {
		}
		
		return null;
	}

	/**
	 * Same pattern as SafeContents, for a lookup by string ID.
	 */
	private static IXoneObject SafeGet(final IXoneCollection xoneSource, final String internalID) {
		try {
			return xoneSource.get(internalID);
		} catch (Exception e) {
		}
		
		return null;
	}

	/**
	 * The collection name is the property's contents attribute; a null object or property gives
	 * null.
	 */
	private static String getContentName(final IXoneObject dataObject, final String sProp) throws Exception 
	{
		if (dataObject != null && sProp != null) {
			return dataObject.FieldPropertyValue(sProp, "contents");
		} else {
			return null;
		}
	}

	/**
	 * Macros are read from the contents node of the owner collection and split on ";", so "a;b"
	 * gives two entries; empty or missing text gives null.
	 */
	private static String[] createMacrosArray(final IXoneObject dataObject, final String sProp) throws Exception
	{
		if (dataObject != null && sProp != null) 
		{
			final String sContentName = dataObject.FieldPropertyValue(sProp, "contents");
			final IXoneCollection xoneSource = dataObject.getOwnerCollection();
			final String sMacros = xoneSource.NodePropertyValue("contents", sContentName, "macros");
			return TextUtils.isEmpty(sMacros) ? null : sMacros.split(";");
		} else {
			return null;
		}
	}
	
	public String getString(int id) {
        return getResources().getString(id);
    }
	
	/**
	 * Starts a fresh block load into the adapter. A new task is built each time because an
	 * AsyncTask instance can run only once. The collection's macros are evaluated before every
	 * load. With isThreadRestarting true, the running-task check is skipped.
	 */
	void startProgressThread(String sRefreshIndex, boolean isThreadRestarting) throws Exception
	{
		// With isThreadRestarting false, a running task is cancelled first. When
		// stopProgressThread returns false, a retry is already posted and this call starts
		// nothing.
		if (isThreadRestarting || stopProgressThread(sRefreshIndex))
		{
			// Macros must be evaluated before the task is built, so the load sees their results.
			MacroUtils.evaluateMacros(dataObject, dataObject.Contents(sContentsName), sMacros);
			backDataThread = new BackgroundContentThread(this, dataObject.Contents(sContentsName), contentLayout, adapter, true, sRefreshIndex, nMaxRecordsBlock);
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        	{
        		if (bLoadAsync)
        			backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        		else
        			backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		    }
        	else
        		backDataThread.execute(true);
        			
		}
	}
	/**
	 * Returns true when a new load may start now. Returns false after scheduling a retry while the
	 * current task still runs.
	 */
	private boolean stopProgressThread(final String sRefreshIndex) throws InterruptedException
	{
		if(backDataThread == null)
			return true;
		if (backDataThread.isExecuting())
		{
			// cancel(false) does not interrupt the running load; it only marks the task cancelled,
			// so the retry waits until it really ends.
			backDataThread.cancel(false);
			if (startProgressRunnable != null)
			{
				handler.removeCallbacks(startProgressRunnable);
				// An earlier retry is dropped so that only one is ever pending, and the calling
				// thread pauses for 100 ms.
				Thread.sleep(100);
			}
			// The retry runs on the UI handler every 50 ms, with the same refresh index, until the
			// task is no longer executing.
			handler.postDelayed(startProgressRunnable = new Runnable()
			{
				public void run()
				{
					try {
						startProgressThread(sRefreshIndex, false);
					} catch (Exception e) {
						handleError(e);
					}
				}}, 50);//recall until backThread stops
			return false;
		}
		// Once nothing runs, any pending retry is removed and cleared, so a stale retry cannot
		// start a second load.
		if (startProgressRunnable != null)
			try
			{
				handler.removeCallbacks(startProgressRunnable, false);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		startProgressRunnable = null;
		return true;
	}
	
	/**
	 * Shared reload path for the refresh button, Refresh and delete. It stores the edit bits,
	 * updates nCollMask, rebuilds the toolbar and starts a new load.
	 */
	void refreshInternal(int nMaskEdit, final String sNextMask) throws Exception
	{
		this.nMaskEdit = nMaskEdit;
		// An invalid mask text is ignored and the previous nCollMask is kept.
		if (!TextUtils.isEmpty(sNextMask))
			try
			{
				nCollMask = Integer.parseInt(sNextMask);
			}
			catch(NumberFormatException error)
			{
			}
		if(dataObject == null) 
			return;
		final IXoneCollection xoneActiveContent = dataObject.Contents(sContentsName);
		createHeaderItem(xoneActiveContent);
		// The collection's selecteditem variable is used once: it sets the highlight and is then
		// cleared, so a later reload does not reapply it.
		final Object sSelectedItem = xoneActiveContent.getVariables("selecteditem");
		if (sSelectedItem != null)
		{
			if (sSelectedItem instanceof String)
				try
				{
					nSelectedItem = Integer.parseInt((String)sSelectedItem);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			else
				nSelectedItem = NumberUtils.SafeToInt(sSelectedItem);
			xoneActiveContent.setVariables("selecteditem", null);
			adapter.setSelectedItem(nSelectedItem);
		}
		// The collection's refreshindex variable, as text, is passed to the load task.
		startProgressThread(StringUtils.SafeToString(xoneActiveContent.getVariables("refreshindex")), false);
	}
	
	private void applyFormatToHeader(final IXoneCollection xoneActiveContent, final View vHeader) throws Exception
	{
		final IXoneAndroidApp xoneApp = getApp();
		if (vHeader == null)
			return;
		final Vector<Integer> lstFinalGradients = new Vector<Integer>();
		final String sGradient = xoneActiveContent.CollPropertyValue("toolbar-bgcolor");
		final String sTextColor = xoneActiveContent.CollPropertyValue("toolbar-forecolor");
		final String sAlign = XoneCSS.getStringValueFromMultiplesValues(xoneActiveContent.CollPropertyValue("toolbar-align"), "left");
		final int nBorderWidth = Utils.getIntegerValue(xoneActiveContent.CollPropertyValue("toolbar-border-width"), 2);
		// Toolbar colors come from toolbar-bgcolor as a comma list. Without it, plain white is
		// used in compatibility mode, else the app's company colors.
		final String[] lstGradients = TextUtils.isEmpty(sGradient) ? (xoneApp.getCompatibilityMode() ? new String[] {"#FFFFFF"} : xoneApp.getStringCompanyColor().split(",")) :  sGradient.split(",");
		final int nTextColor = xoneApp.getCompanyColor();
		int nFinalTextColor = nTextColor;
		if (!TextUtils.isEmpty(sTextColor))
			nFinalTextColor = Color.parseColor(sTextColor);

		// A color that cannot be parsed stops the loop and adds white after the colors parsed so
		// far.
		try
		{
			for (String sCurrentColor : lstGradients)
				lstFinalGradients.add(Color.parseColor(sCurrentColor));
		}
		catch (Exception ex)
		{
			lstFinalGradients.add(Color.WHITE);
		}
		
		if (lstFinalGradients.size() == 0)
			lstFinalGradients.add(Color.WHITE);
		// A single color is paired with the company extra color, or with itself, so the gradient
		// always gets at least two stops; one red entry with no extra color gives a solid red.
		if (lstFinalGradients.size() == 1)
		{
			if (TextUtils.isEmpty(xoneApp.getCompanyExtraColor()))
				lstFinalGradients.add(lstFinalGradients.get(0));
			else
				lstFinalGradients.add(Color.parseColor(xoneApp.getCompanyExtraColor()));
		}
		
		final int afgColor[] = new int[lstFinalGradients.size()];
		for (int nCont = 0; nCont < lstFinalGradients.size(); nCont++)
			afgColor[nCont] =  lstFinalGradients.get(nCont);
		
		// The header must be a LinearLayout. Center, right and any other value (including the
		// default left) map to the three gravities.
		if (TextUtils.equals(sAlign, "center"))
			((LinearLayout)vHeader).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		else if (TextUtils.equals(sAlign, "right"))
			((LinearLayout)vHeader).setGravity(Gravity.END);
		else
			((LinearLayout)vHeader).setGravity(Gravity.START);
			
		final float [] corners = {4,4,4,4,4,4,4,4};//top-left, top-right, bottom-right, bottom-left
		final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, afgColor);
		gradient.setCornerRadii(corners);
		gradient.setCornerRadius(4);
		gradient.setShape(GradientDrawable.RECTANGLE);
		// The border uses the toolbar text color, and the padding equals the border width, so
		// content never overlaps the stroke.
		gradient.setStroke(nBorderWidth, nFinalTextColor);
		vHeader.setBackgroundDrawable(gradient);
		vHeader.setPadding(nBorderWidth, nBorderWidth, nBorderWidth, nBorderWidth);
		
	}
	
	private void createHeaderItem(final IXoneCollection xoneActiveContent) throws Exception
	{
		// The toolbar is shown unless show-toolbar is false. An existing contentheader child is
		// reused, else the layout is inflated.
		if (!StringUtils.ParseBoolValue(xoneActiveContent.CollPropertyValue("show-toolbar"), true))
			return;
		View vHeader = findViewById(R.id.contentheader);
		
		if( vHeader == null )
			vHeader = View.inflate(getContext(),R.layout.contentnewobject,null );
		applyFormatToHeader(xoneActiveContent, vHeader);
		
		final   ImageButton refreshButton = (ImageButton)vHeader.findViewById(R.id.contentrefresh);
		if (refreshButton != null)
		{
			refreshButton.setOnClickListener(this);
			if (StringUtils.ParseBoolValue(xoneActiveContent.CollPropertyValue("show-toolbar-icon-refresh"), true))
				refreshButton.setVisibility(View.VISIBLE);
			else
				refreshButton.setVisibility(View.GONE);
		}
		
		// The new-object button needs the edit bit. With no mask, show-toolbar-icon-new decides
		// (default shown); with a mask, Utils.checkBit on bit 1 decides.
		final ImageButton newObjectButton = (ImageButton)vHeader.findViewById(R.id.contentnewobjectbutton);
		if (newObjectButton != null)
		{
			newObjectButton.setOnClickListener(this);
			if ((nMaskEdit & 1) > 0)
			{
				String sMaskValue = sMask;
				
				if (StringUtils.IsEmptyString(sMaskValue))
				{
					if (StringUtils.ParseBoolValue(xoneActiveContent.CollPropertyValue("show-toolbar-icon-new"), true))
						newObjectButton.setVisibility(View.VISIBLE);
					else
						newObjectButton.setVisibility(View.GONE);
				}
				else if (Utils.checkBit(sMaskValue, 1))
					newObjectButton.setVisibility(View.VISIBLE);
				else
					newObjectButton.setVisibility(View.GONE);
			}
			else
				newObjectButton.setVisibility(View.GONE);
		}
		
	}
	
	private boolean executeSelectedItem(int nPosition, Object NrealId) throws Exception 
	{
        // Returns false, so the caller edits instead, when there is no selecteditem node, no
        // collection or no target row. Otherwise it runs the node on the row and returns true.
        if (XoneContentBase.getSelectedItemNode(dataObject, sContentsName) == null)
        	return false;
        final IXoneCollection rSource = dataObject.Contents(sContentsName);
        if (rSource == null)
        	return false;
        IXoneObject rTarget = null;
        if (NrealId == null || (NrealId instanceof String && TextUtils.isEmpty((String)NrealId)))
        	rTarget  = rSource.get(nPosition - nCorrectPosition);
        else
        {
        	if (NrealId instanceof String)
        		rTarget  = rSource.get((String)NrealId);
        	else
        		rTarget  = rSource.get((Integer)NrealId);
        }
        if (rTarget == null)
        	return false;
        // The highlight moves to the tapped row only with show-selected-item; otherwise the
        // adapter selection is cleared with -1.
        if (bShowSelectedItem)
        	adapter.setSelectedItem(nSelectedItem = nPosition - nCorrectPosition);
        else
        	adapter.setSelectedItem(-1); 
        final ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(getParentActivity(), rTarget, handler, "selecteditem");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        	task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		else
			task.execute();
        return true;
	}
	
	/**
	 * Called when a tap neither runs a selecteditem node nor may open the editor. It moves the
	 * highlight and updates the row-selected field.
	 */
	private void checkIfRowSelectedAttribute(int nPosition, Object NrealId) 
	{
		try
		{
			if (bShowSelectedItem)
	        	adapter.setSelectedItem(nSelectedItem = nPosition - nCorrectPosition);
	        else
	        	adapter.setSelectedItem(-1);
			
	        final IXoneCollection xoneActiveContent = dataObject.Contents(sContentsName);
	        if (xoneActiveContent == null)
	        	return;
	        IXoneObject rTarget = null;
	        if (NrealId == null || (NrealId instanceof String && TextUtils.isEmpty((String)NrealId)))
	        	rTarget  = xoneActiveContent.get(nPosition - nCorrectPosition);
	        else
	        {
	        	if (NrealId instanceof String)
	        		rTarget  = xoneActiveContent.get((String)NrealId);
	        	else
	        		rTarget  = xoneActiveContent.get((Integer)NrealId);
	        }
	        if (rTarget == null)
	        	return;
	        
			// Only the first property carrying a row-selected attribute is used, and only when
			// that attribute is true.
			final IXmlNode piNode = xoneActiveContent.getProperties().SelectSingleNode("prop", "row-selected", true);
			
			if (piNode != null)
			{
				final String sName = piNode.getAttrValue("name");
				boolean bRowSelected = StringUtils.ParseBoolValue(xoneActiveContent.FieldPropertyValue(sName, "row-selected"), false);
				// With 3 rows and a tap on position 1, rows 0 and 2 get 0 and the tapped row gets
				// 1, so exactly one row is flagged.
				if (bRowSelected)
				{
					// Only the clicked row keeps the selection flag
					for (int nCont = 0; nCont < xoneActiveContent.getCount(); nCont++)
						if (nCont != (nPosition - nCorrectPosition))
							xoneActiveContent.get(nCont).put(sName, 0L);
					
					rTarget.put(sName, 1L);
				}
			}
			
			// The grid is redrawn even when no row-selected property exists, so the new highlight
			// shows.
			refreshListAdapter();			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the method attribute of a cell button's property. Only executenode(key) and
	 * fireevent(key) forms are understood; anything else, or a missing row, does nothing.
	 */
	private void executeNode(final Object internalId, final String sProp)
	{
		final IXoneCollection xoneActiveContent = SafeContents(dataObject, sContentsName);
		if (xoneActiveContent == null)
			return;
		final IXoneObject xonePointedObject;
		if (internalId instanceof String)
			xonePointedObject = SafeGet(xoneActiveContent, (String)internalId);
		else
			xonePointedObject = xoneActiveContent.get((Integer)internalId);
		if (xonePointedObject == null)
			return;
		try
		{
			if (StringUtils.IsEmptyString(sProp))
				return;
			final String sBack = xonePointedObject.FieldPropertyValue(sProp, "method");
			if (StringUtils.IsEmptyString(sBack))
				return;
			final String sFinalBack = sBack.trim();
			// The prefix test ignores case. "ExecuteNode(onTap)" has "(" at 11 and ")" at 17,
			// giving key "onTap".
			if (sFinalBack.toLowerCase(Locale.US).startsWith("executenode"))
			{
				final int nInit = sFinalBack.indexOf("(");
				final int nEnd = sFinalBack.lastIndexOf(")");
				if (nInit >= "executenode".length() && nInit < nEnd)//executenode(key)
				{
					final String sKey = sFinalBack.substring(nInit + 1, nEnd);
					if (!StringUtils.IsEmptyString(sKey))
					{
						// executenode runs on the tapped row, and only when the collection defines
						// an item node with that key.
						if (XoneContentBase.getItemNode(dataObject, sContentsName, sKey) == null) 
							return;
						final ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(getParentActivity(), xonePointedObject, handler, sKey);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				        	task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						else
							task.execute();
					}
				}
			}
			else if (sFinalBack.toLowerCase(Locale.US).startsWith("fireevent"))
			{
				final int nInit = sFinalBack.indexOf("(");
				final int nEnd = sFinalBack.lastIndexOf(")");
				if (nInit >= "fireevent".length() && nInit < nEnd)//fireevent(key)
				{
					final String sKey = sFinalBack.substring(nInit + 1, nEnd);
					if (!StringUtils.IsEmptyString(sKey))
					{
						// fireevent runs the key on the parent data object, through the parent's
						// activity and handler instead of this row.
						final ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(vParent.getXoneActivity(), dataObject, vParent.getUiHandler(), sKey);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				        	task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						else
							task.execute();
					}
				}
			}
		} 
	    catch (Exception error) 
	    {
	    	ErrorsJobs.ErrorMessage(handler, "", error, dataObject.getOwnerApp());
	    }
	}
	
	private void createLongPressItem(final ArrayList<Map<String, Object>> lstOptions, final int nTextID, final int nMask)
	{
		createLongPressItem(lstOptions, getString(nTextID), nMask);
	}
	
	/**
	 * Each option is a map with the caption under title, which the dialog shows, and its mask bit
	 * under mask, which the chosen action reads back.
	 */
	private void createLongPressItem(final ArrayList<Map<String, Object>> lstOptions, final String sCaption, final int nMask)
	{
		final HashMap<String, Object> item = new HashMap<String, Object>();
		
		item.put("title", sCaption);
		item.put("mask", nMask);
		lstOptions.add(item);
	}
	
	/**
	 * Options need the view or edit bit, then each needs its own nCollMask bit: 512 view, 2 edit,
	 * 4 delete. With none, null is returned and no dialog is shown.
	 */
	private ArrayList<Map<String, Object>> createLongPressOptionFromMask()
	{
		final ArrayList<Map<String, Object>> lstOptions = new ArrayList<Map<String, Object>>();
		if (getViewOrEdit() && ((nCollMask & 512) > 0))
			createLongPressItem(lstOptions, R.string.view, 512);
		if (getViewOrEdit() && ((nCollMask & 2) > 0))
			createLongPressItem(lstOptions, R.string.edit, 2);
		if (getViewOrEdit() && ((nCollMask & 4) > 0))
			createLongPressItem(lstOptions, R.string.delete, 4);
		return lstOptions.size() > 0 ? lstOptions : null;
	}

	/**
	 * Key of the long-pressed row: a String ID or an Integer index. It is cleared after a delete.
	 */
	Object nLongPressId;
	
	/**
	 * The tapped row's mask bit selects the action; both view and edit open the same edit activity
	 * with the current edit bits.
	 */
	void doLongPressItemSelectedAction(final SimpleAdapter adapter, final int nWhichButton) throws Exception
	{
		final Map<String,Object> objActionSelected = ((Map<String,Object>)adapter.getItem(nWhichButton));
		final Integer nMaskSelected = (Integer)objActionSelected.get("mask");
		if (nMaskSelected == null)
			return;
		switch (nMaskSelected)
		{
			case 4://DELETE
				removeItem();
				break;
			case 2://EDIT
			case 512://VIEW
				editItem();
				break;
		}
	}
	
	/**
	 * The long-pressed row is sent as ID when it is a String, else as index, with request code 503
	 * and save-and-quit.
	 */
	private void editItem() throws Exception
	{
		if (!getViewOrEdit())
			return;
		getParentActivity().setSelectedView(this);
		getParentActivity().setPropSelected(sPropName);
		final Intent intent = XoneBaseActivity.getTargetEditView(dataObject.Contents(sContentsName));
		intent.setAction("android.intent.action.MAIN");
		intent.putExtra("contentName", sContentsName);
		intent.putExtra("parentID", vParent.getXoneActivity().getActivityID());
		intent.putExtra("saveandquit", true);
		intent.putExtra("maskedit", nMaskEdit);
		if (nLongPressId instanceof String)
			intent.putExtra("ID", (String)nLongPressId);
		else
			intent.putExtra("index", (Integer)nLongPressId);
		getParentActivity().startActivityForResult(intent, 503);
	}
	
	/**
	 * Deletion happens only after the user confirms. A String key uses DeleteItem by ID and an
	 * Integer uses RemoveItem by position; the grid then reloads.
	 */
	private void removeItem()
	{		
    	final AlertDialog.Builder dlgAlert = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());
    	DialogInterface.OnClickListener dialogClickListener = null;
    	dialogClickListener = new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dia, int which) 
    		{
                if( nLongPressId != null ) 
                {
                	try
                	{
                	final IXoneCollection xoneActiveContent = dataObject.Contents(sContentsName);
                	if (nLongPressId instanceof String)
                		xoneActiveContent.DeleteItem((String)nLongPressId);
                	else
                		xoneActiveContent.RemoveItem((Integer)nLongPressId);//by position
                	nLongPressId = null;
                	refreshInternal(nMaskEdit, sMask);
                	}
                	catch(Exception ex)
                	{
                		ErrorsJobs.ErrorMessage(handler, "Error", ex, dataObject.getOwnerApp());
                	}
				}
                dia.dismiss();
            }
    	};

    	dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
    	dlgAlert.setTitle( R.string.delete );
    	dlgAlert.setMessage( R.string.deletequestion );
    	dlgAlert.setPositiveButton( R.string.aceptar, dialogClickListener) ;
    	dialogClickListener = new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dia, int which) 
    		{
				dia.dismiss();
            }
    	};
    	dlgAlert.setNegativeButton( R.string.cancel, dialogClickListener);
    	final AlertDialog dialog = dlgAlert.create();
		dialog.setOwnerActivity(getParentActivity());
		dialog.show();
	}
	
	/**
	 * The dialog's list adapter is the SimpleAdapter built in showLongPressDialog, so the cast
	 * holds and its rows are the option maps.
	 */
	private final DialogInterface.OnClickListener onLongPressSingleChoiceClick = new DialogInterface.OnClickListener() 
    {
        public void onClick(final DialogInterface dialog, final int which) 
        {
            try 
            {
                final AlertDialog alertDialog = ((AlertDialog)dialog);
                ListAdapter listAdapter = alertDialog.getListView().getAdapter();
                final SimpleAdapter simpleListAdapter = (SimpleAdapter)listAdapter;
                doLongPressItemSelectedAction(simpleListAdapter, which);
                dialog.dismiss();
            }
            catch( Exception error ) 
            {
            	XOneGridView.this.handleError(error);
            }
        }
    };
    
    /**
     * Cancelling the dialog does nothing more; nLongPressId stays as it was until the next long
     * press.
     */
    private final DialogInterface.OnCancelListener onLongPressCancel = new DialogInterface.OnCancelListener() 
    {
		@Override
		public void onCancel(DialogInterface dialog) 
		{
		}
	};
    
    /**
     * Always returns true, whether or not any option was available.
     */
    private boolean showLongPressDialog()
    {
		final ArrayList<Map<String, Object>> lstOptions = createLongPressOptionFromMask();
		if (lstOptions != null)
		{
			final AlertDialog.Builder dlgAlert = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());
			dlgAlert.setTitle(R.string.selectoption);
			dlgAlert.setSingleChoiceItems(new SimpleAdapter(getContext(), lstOptions, 
	        		R.layout.simple_list_item_1, new String[] {"title"}, 
	        		new int[] {android.R.id.text1}), -1, onLongPressSingleChoiceClick);
			dlgAlert.setOnCancelListener(onLongPressCancel);
			final AlertDialog dialog = dlgAlert.create();
			dialog.setOwnerActivity(getParentActivity());
			dialog.show();
		}
		return true;
    }
    
	private BaseAdapter getListAdapter()
	{
		return adapter;
	}	
	
	/**
	 * Each footer helper returns at once when getFooterView gives null. This one shows the loading
	 * text and a repeating 1000 ms slide of the image from 36 pixels above.
	 */
	private void updateLoadingStatus()
	{
		final View footerView = this.<View>getFooterView();
		if (footerView == null)
			return;
		
		final ImageView progress = (ImageView)footerView.findViewById(R.id.footerimg);
		if (progress != null)
		{
			final TranslateAnimation up = new TranslateAnimation(0, 0, -36, 0);
			up.setRepeatCount(TranslateAnimation.INFINITE);
			up.setDuration(1000);
			progress.setAnimation(up);
		}
		final TextView desc = (TextView)footerView.findViewById(R.id.footertxt);
		if (desc != null)
			desc.setText(R.string.loading);
	}
	
	/**
	 * Stops any slide by zeroing its duration and removing it, hides the image and shows the
	 * no-data text.
	 */
	private void updateNoDataStatus()
	{
		final View footerView = this.<View>getFooterView();
		if (footerView == null)
			return;
		footerView.setVisibility(View.VISIBLE);
		final ImageView progress = (ImageView)footerView.findViewById(R.id.footerimg);
		if (progress != null)
		{
			if (progress.getAnimation() != null)
			{
				progress.getAnimation().setDuration(0);
				progress.setAnimation(null);
			}
			progress.setVisibility(View.GONE);
		}
		final TextView desc = (TextView)footerView.findViewById(R.id.footertxt);
		if (desc != null)
			desc.setText(R.string.nodata);
	}
	
	/**
	 * Hides the footer and shrinks it to 5 pixels high, and stops the loading slide.
	 */
	private void updateEndOfRecordsStatus()
	{
		final View footerView = this.<View>getFooterView();
		if (footerView == null)
			return;
		footerView.setVisibility(View.GONE);
		final ViewGroup.LayoutParams oParams = footerView.getLayoutParams();
		if (oParams != null)
		{
			oParams.height = 5;
			footerView.setLayoutParams(oParams);
		}
		final ImageView progress = (ImageView)footerView.findViewById(R.id.footerimg);
		if (progress != null)
		{
			final Animation currentAnimation = progress.getAnimation();
			if (currentAnimation != null)
			{
				currentAnimation.setDuration(0);
				progress.setAnimation(null);
			}
		}
	}
	
	/**
	 * Shows the footer again at wrap-content height for the next block load.
	 */
	private void updateLoadingRecordsStatus()
	{
		final View footerView = this.<View>getFooterView();
		if (footerView == null)
			return;
		footerView.setVisibility(View.VISIBLE);
		final ViewGroup.LayoutParams oParams = footerView.getLayoutParams();
		if (oParams != null)
		{
			oParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
			footerView.setLayoutParams(oParams);
		}
	}
	
	/**
	 * True when either the edit bit (1) or the view bit (2) of nMaskEdit is set.
	 */
	private boolean getViewOrEdit()
	{
		return ((nMaskEdit & 1) > 0 || (nMaskEdit & 2) > 0);
	}
	
	/**
	 * Walks up the parents until a GridView is found and returns its position for the nearest
	 * child on the path; returns -1 when the view is not inside any GridView.
	 */
	public static int getCurrentViewListPosition(final View fromView) 
	{
        final ViewParent parent = fromView.getParent();
        if (parent instanceof GridView) {
            // This is the GridView.
            return ((GridView) parent).getPositionForView(fromView);
        } else if (parent != null) {
            // Go up the tree further, until we hit the GridView
            return getCurrentViewListPosition((View)parent);
        } else {
            // This view is not under a GridView
            return -1;
        }
    }
	
	/**
	 * Returns the application object held by xoneApp.
	 */
	private IXoneAndroidApp getApp()
	{
		return xoneApp.get();
	}
}
