package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneExpandableListAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.LoadExpandableAsyncTask;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.runnables.RefreshExpandableChildItemRunnable;
import com.pelvera.android.framework.runnables.RefreshExpandableGroupItemRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.android.utilsv2.ValueUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IExpandableListView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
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

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneContentExpandable extends ExpandableListView implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener, IExpandableListView, IXoneView, IEditBaseContent, NestedScrollingChild, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener
{
	/**
	 * Backs nested scrolling below Lollipop; startNestedScroll, stopNestedScroll and
	 * setNestedScrollingEnabled use it only when the platform's own nested scroll methods are
	 * unavailable.
	 */
	private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);

	/**
	 * Names of the script nodes looked up on a group row's data object and run after that group is
	 * expanded or collapsed.
	 */
	private static final String NODE_ONCOLLAPSE = "oncollapse";
	private static final String NODE_ONEXPAND   = "onexpand";

	/**
	 * Pending retry posted by stopLoadData; kept so the next call can remove it from the handler
	 * before it schedules another or reports idle.
	 */
	private Runnable startProgressRunnable;

	/**
	 * Parent container set by createView and Refresh; most IEditBaseContent calls, handleError and
	 * the handler lookup go through it, so they need createView to have run first.
	 */
	IEditBaseContent vParent;

	/**
	 * After createView or Refresh this always holds an XoneCSSContent, because any other CSS
	 * object passed in is replaced by one built from the property data.
	 */
	private IXoneCSSBaseObject cssItem;

	private boolean bDisableEdit = false;
	/**
	 * Set false at the start of doCreate and true only at its end, so an exception during creation
	 * leaves it false and the next Refresh(Context,...) builds the view again.
	 */
	private boolean bIsCreated = false;
	private boolean bIsListViewRefreshing = false;
	private LinearLayout vFooter;
	/**
	 * Written by the loader through setRecordsEof; updateFooterState collapses the footer when it
	 * is set and objects were shown.
	 */
	private boolean bRecordsEof;
	/**
	 * Index the loader reports through setLastIndexObjectView; updateFooterState treats 0 as
	 * "nothing shown" and displays the no-data footer.
	 */
	private int nLastIndexObjectView = 0;
	IXoneObject dataObject = null;
	private XoneDataLayout dataLayout = null;
	/**
	 * Container layout chosen in doCreate for group rows; handed to every BackgroundContentThread
	 * started by loadData and getMoreRecords.
	 */
	private XoneDataLayout contentDataLayout;

	private String sNoDataText = null;
	private String sLoadingText = null;
	private String sCellImgbk = null;

	/**
	 * Read from the auto-collapse, allow-expand and allow-collapse properties in doCreate, all
	 * defaulting to true; onGroupExpand and onGroupClick consult them.
	 */
	private boolean bAutoCollapse;
	private boolean bAllowExpand;
	private boolean bAllowCollapse;
	private boolean bShowNoData;

	/**
	 * Font size for the no-data footer text; 0 keeps the layout's size because only values above
	 * zero are applied.
	 */
	private int nNoDataFontsize = 0;

	private boolean bShowSelectedItem = false;
	private boolean bShowLoading;

	XoneExpandableListAdapter listAdapter = null;

	/**
	 * Name of the group collection, taken from the property's "contents" attribute; every lookup
	 * of group rows goes through dataObject.Contents with this name.
	 */
	String sContentsName;
	/**
	 * Child content shown under each group; resolved in doCreate from the collection's contents
	 * nodes, and creation fails when it stays empty.
	 */
	private String sContentChildName;
	/**
	 * Most recent record loader; getMoreRecords waits on it and stopLoadData cancels it while it
	 * is still executing.
	 */
	private BackgroundContentThread backDataThread = null;
	private EditInRowEvents editInRowDispatcher = null;

	/**
	 * Row chosen by the last long press: a String row ID from the row tag, or an Integer index
	 * already corrected for the header; editItem and removeItem read it and a delete clears it.
	 */
	Object longPressId = null;

	private int nParentWidth = 0;
	private int nParentHeight = 0;
	private int nScreenWidth = 0;
	private int nScreenHeight = 0;
	private int nZoomX;
	private int nZoomY;

	/**
	 * Raw mask string; when the property has none, doCreate copies a non-empty collection
	 * "editmask" into it.
	 */
	String sMask = null;
	private String sPropName = null;
	private String[] sMacros = null;
	/**
	 * Edit rights: bit 1 is set when editing is not disabled and bit 2 when "allow-view" is true;
	 * either bit opens the edit screen on tap.
	 */
	int nMaskEdit = 0;
	/**
	 * Long-press option bits: 512 offers View, 2 offers Edit and 4 offers Delete; doCreate falls
	 * back to 255.
	 */
	private int nCollMask;
	/**
	 * Group index to highlight, or -1 for none; updateFooterState scrolls to it after a load when
	 * show-selected-item is on.
	 */
	private int nSelectedItem;
	private boolean bAutoSave;

	/**
	 * 1 when a toolbar header row was added, else 0; subtracted from list positions to get
	 * collection indexes, e.g. tapping list position 4 with a header addresses row 3.
	 */
	private int nCorrectPosition = 0;

	/**
	 * Page size handed to the loader, from the collection's "records-limit" with 20 as default.
	 */
	private int nRecordsLimit;

	private View vSelected;

	Handler handler;

	/**
	 * The constructors only pass through to ExpandableListView and configure nothing, so
	 * createView or Refresh must run before the list shows data.
	 */
	public XOneContentExpandable(Context context)
	{
		super(context);
	}

	public XOneContentExpandable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public XOneContentExpandable(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public XOneContentExpandable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Creación por parte de la actividad contentarea
	 * @param context activity asociada
	 * @param parent parent activity del contentarea
	 * @param dataObject Instancia del objeto en el cual se crea la propiedad/contenido
	 * @param bScrolled Indica si la propiedad es de dentro de un scroll o no
	 * @param cssItem CSS asociado a esta propiedad
	 * @param width Ancho del recurso gráfico (si hubiera)
	 * @param height Alto del recurso gráfico (si hubiera)
	 * @param screenwidth Ancho de la pantalla
	 * @param screenheight Alto de la pantalla
	 * @param padding Margen del control
	 * @param templateFrames array con posibles imágenes de fondo
	 * @param nZoomX escala horizontal
	 * @param nZoomY escala vertical
	 */
	@Override
	public void createView(Context context, IXoneAndroidApp ownerApp, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout,
						   Boolean bScrolled, Boolean bHidden, Boolean bNoInheritLabelSize, Boolean bDisableEdit,
						   IXoneCSSBaseObject cssItem, int width, int height, int screenwidth, int screenheight,
						   int padding, List<FrameBitmapData> templateFrames, int nZoomX, int nZoomY) throws Exception {
		// All values are stored before doCreate because it reads every one of them; the bScrolled,
		// bHidden, bNoInheritLabelSize, padding and templateFrames arguments are not kept.
		vParent = parent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bDisableEdit;

		// A CSS object of another type is not used; a content CSS is built from the data object
		// and the layout's property data instead.
		if (cssItem instanceof XoneCSSContent)
			this.cssItem = cssItem;
		else
			this.cssItem = new XoneCSSContent(dataObject, dataLayout.getPropData());

		nParentWidth = width;
		nParentHeight = height;
		nScreenWidth = screenwidth;
		nScreenHeight = screenheight;

		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		doCreate();
	}

	/**
	 * Carga más registros
	 */
	@Override
	public void getMoreRecords()
	{
		// Stays null when only the wait for the previous loader fails; it is set only if reporting
		// that failure throws or if starting the next loader throws, and then the error goes to
		// the parent activity.
		Exception except = null;

		try
		{
			// Waits up to 1000 ms for the previous page so pages arrive in order; if it is still
			// running, the timeout exception is reported but the next page is started anyway.
			if (backDataThread != null)
				backDataThread.get(1000, TimeUnit.MILLISECONDS);
		}
		catch (Exception e) {
			try {
				Activity activity = getActivity();
				if (activity instanceof IXoneActivity)
					((IXoneActivity) activity).handleError(e);
				else
					e.printStackTrace();
			} catch (Exception eBackThreadGet) {
				except = eBackThreadGet;
			}
		}

		if (except == null)
		{
			try
			{
				// The next page loader, unlike loadData's, gets false and no refresh index, with
				// the same contents, layout, adapter and record limit.
				backDataThread = new BackgroundContentThread(this, dataObject.Contents(sContentsName), contentDataLayout, listAdapter, false, null, nRecordsLimit);
				// The serial executor keeps loader tasks from running in parallel, so page loads
				// finish in the order they were started.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				} else {
					backDataThread.execute(true);
				}
				return;
			}
			catch (Exception e) {
				except = e;
			}
		}

		// Only reached after an error; the context is cast to XoneBaseActivity, so this view must
		// live in one.
		XoneBaseActivity activity = (XoneBaseActivity) getParentActivity();
		if (activity != null)
			activity.handleError(except);
		else
			except.printStackTrace();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// Marks this list as the activity's selected view and property before acting, so
			// results from the edit screen come back to it.
			setSelectedView(getSelectedView());
			Object rowId = v.getTag();
			// A collection with a selecteditem node handles the tap by running that node; the edit
			// screen is then not opened.
			if (executeSelectedItem(dataObject, sContentsName, nCorrectPosition, position, rowId, v))
				return;

			// Opening the edit screen needs edit (bit 1) or view (bit 2) rights; otherwise the tap
			// only updates selection and the row-selected field.
			if ((nMaskEdit & 1) > 0 || (nMaskEdit & 2) > 0) {
				IXoneCollection collection = SafeContents(dataObject, sContentsName);
				if (collection == null)
					return;

				Intent myIntent = XoneBaseActivity.getTargetEditView(collection);
				myIntent.putExtra("contentName", sContentsName);
				myIntent.putExtra("parentID", ((EditContentPager)vParent).getBaseActivity().getActivityID());
				myIntent.putExtra("saveandquit", true);
				myIntent.putExtra("maskedit", nMaskEdit);

				// An empty or missing row tag means the row is addressed by index, e.g. position 3
				// with a header sends index 2; a String tag sends the row ID and any other tag is
				// cast to Integer as an index.
				if ((rowId == null) || ((rowId instanceof String && TextUtils.isEmpty((String) rowId))))
					myIntent.putExtra("index", position - nCorrectPosition);
				else if (rowId instanceof String)
					myIntent.putExtra("ID", (String) rowId);
				else
					myIntent.putExtra("index", (Integer)rowId);

				// Request code 503 is the same one used by the new-object and long-press edit
				// launches.
				getActivity().startActivityForResult(myIntent, 503);
			}
			else
				checkIfRowSelectedAttribute(position, rowId);
		}
		catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// The context is cast to XoneBaseActivity, so taps here need that activity type.
			XoneBaseActivity myActivity = (XoneBaseActivity)getActivity();
			if (v.getId() == R.id.contentnewobjectbutton) {
				myActivity.updateLastFocusedView();
				// The new-object screen only opens with the edit bit; the view bit alone does
				// nothing on this button.
				if ((nMaskEdit & 1) > 0) {
					myActivity.setSelectedView(this);
					myActivity.setPropSelected(sPropName);

					Intent myIntent = new Intent(getContext(), EditViewHyper.class);
					myIntent.setAction(Intent.ACTION_MAIN);
					myIntent.putExtra("contentName", sContentsName);
					myIntent.putExtra("parentID", myActivity.getActivityID());
					myIntent.putExtra("newobject", true);
					myIntent.putExtra("saveandquit", true);
					myActivity.startActivityForResult(myIntent, 503);
				}
			} else if (v.getId() == R.id.contentrefresh) {
				myActivity.updateLastFocusedView();
				// The toolbar refresh button reloads using the current mask values.
				Refresh(nMaskEdit, sMask);
			} else if (v instanceof XOneButton) {
				// Buttons inside a row go to the edit-in-row dispatcher; a list item wrapper is
				// unwrapped so the dispatcher gets the real data object, plus the parent's scroll
				// offsets.
				if (editInRowDispatcher != null) {
					IXoneObject realObject = ((XOneButton) v).getDataObject();
					if (realObject instanceof IListItem) {
						IListItem listItem = (IListItem) realObject;
						realObject = listItem.getRealDataObject();
					}
					editInRowDispatcher.onClickWithRealDataObject(realObject, this, v, ((View) vParent).getScrollX(), ((View) vParent).getScrollY());
				}
			} else if (v instanceof IXoneView) {
				// Other scriptable views run the node named by their tag on the row object that
				// contains them; views outside a row are ignored.
				Object rowId = XoneBaseActivity.findViewContainerObjectId(v);
				if (rowId != null)
					executeNode(dataObject, sContentsName, rowId, (String)v.getTag());
			}
		}catch(Exception e){
			handleError(e);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The list handles the touch first and its result is returned unchanged; the switch below
		// only adds nested scrolling and selection bookkeeping.
		boolean consumed = super.onTouchEvent(event);
		switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (getAdapter() != null) {
					if (getChildCount() >= 0) {
						// Nested scrolling is only started while the last row is off screen, e.g.
						// 30 rows with row 12 as the last visible one, so a fully shown list does
						// not claim the gesture.
						if (getLastVisiblePosition() < (getAdapter().getCount() - 1)) {
							startNestedScroll(SCROLL_AXIS_VERTICAL);
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// Releasing a touch makes this list the activity's selected view and property.
				XoneBaseActivity activity = (XoneBaseActivity)getActivity();
				activity.setSelectedView(this);
				activity.setPropSelected(sPropName);
				if (getAdapter() != null) {
					if (getChildCount() >= 0) {
						if (getLastVisiblePosition() < (getAdapter().getCount() - 1)) {
							stopNestedScroll();
						}
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				break;
		}
		return consumed;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returns false so touch events are never consumed here.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		try {
			((XoneBaseActivity)getActivity()).updateLastFocusedView();
			Object rowId = view.getTag();
			// Same row identity rule as taps: an empty tag stores the header-corrected index,
			// otherwise the tag itself.
			if ((rowId == null) || ((rowId instanceof String) && TextUtils.isEmpty((String)rowId)))
				longPressId = position - nCorrectPosition;
			else 
				longPressId = rowId;

			ArrayList<HashMap<String, Object>> dataMap = createLongPressOptionFromMask();
			// With no allowed options the press is consumed without showing any dialog.
			if (dataMap.size() <= 0)
				return true;

			showLongPressDialog(dataMap);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every path returns true, so a long press never also produces an item click.
		return true;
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

	/**
	 * These flags and indexes are written by the background loader and read by updateFooterState
	 * and the loader itself.
	 */
	@Override
	public void setIsListViewRefreshing(boolean PIsListViewRefreshing) {
		bIsListViewRefreshing = PIsListViewRefreshing;
	}

	@Override
	public void setLastIndexObjectView(int PLastIndex) {
		nLastIndexObjectView = PLastIndex;
	}

	@Override
	public void setRecordsEof(boolean PRecordsEof) {
		bRecordsEof = PRecordsEof;
	}

	@Override
	public void refreshListAdapter() {
		// Asks the parent's handler to refresh the adapter on its own thread; arg1 404 selects the
		// action and "prop" names this property, so handler must already be set by doCreate.
		final Bundle b = new Bundle();
	    final Message msg = handler.obtainMessage();
	    msg.arg1 = 404;
		b.putString("prop", sPropName);
	    msg.setData(b);
	    handler.sendMessage(msg);
	}

	@Override
	public void refreshFooter(int state) {
		// Creamos el mensaje de footer update
		final Bundle b = new Bundle();
		// Same path as refreshListAdapter with arg1 405 and the footer state in arg2; the receiver
		// is expected to call updateFooterState with it.
		final Message msg = handler.obtainMessage();
		msg.arg1 = 405;
		msg.arg2 = state;
		b.putString("prop", sPropName);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public void updateFooterState(int state) {
		// State 0 means loading, state 2 only notifies the adapter, and any other state ends a
		// load and picks the footer from the shown count and end-of-records flag.
		switch(state){
		case 0:

			// The list is disabled while a load is running and re-enabled by the default branch.
			setEnabled(false);

			if (getFooterView() != null)
			{
				// Le damos tamaño
				getFooterView().setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = getFooterView().getLayoutParams();
				if (params != null)
				{
					params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
					getFooterView().setLayoutParams(params);
				}

				ImageView vFooterImg = getFooterView().findViewById(R.id.footerimg);
				if (vFooterImg != null)
				{
					if (bShowLoading)
					{
						vFooterImg.setVisibility(ImageView.VISIBLE);
						Animation footerAnimation;
						// The footer image moves from 36 pixels above its place down to it once a
						// second, repeating until a later state stops the animation.
						footerAnimation = new TranslateAnimation(0, 0, -36, 0);
						footerAnimation.setRepeatCount(Animation.INFINITE);
						footerAnimation.setDuration(1000);
						vFooterImg.setAnimation(footerAnimation);
					}
					else
						vFooterImg.setVisibility(ImageView.GONE);
				}

				TextView footerText = getFooterView().findViewById(R.id.footertxt);
				if (footerText != null)
				{
					if (bShowLoading)
					{
						footerText.setVisibility(TextView.VISIBLE);
						// The loading-text setting replaces the built-in "loading" string only
						// when it is non-empty.
						if (!TextUtils.isEmpty(sLoadingText))
							footerText.setText(sLoadingText);
						else
							footerText.setText(R.string.loading);
					}
					else
						footerText.setVisibility(TextView.GONE);
				}
			}

			listAdapter.notifyDataSetChanged();
			break;
		case 2:
			listAdapter.notifyDataSetChanged();
			break;
		default:
			setEnabled(true);
			try {
				// No objects were shown, so the footer switches from the loading animation to the
				// no-data text when show-no-data is on.
				if (getLastIndexObjectView() == 0) {

					// Mostramos footer
					if (getFooterView() != null) {
						getFooterView().setVisibility(View.VISIBLE);
						ImageView vFooterImg = getFooterView().findViewById(R.id.footerimg);
						if (vFooterImg != null) {
							if (vFooterImg.getAnimation() != null)
							{
								// Setting the duration to 0 before removing the animation stops
								// the infinitely repeating movement.
								vFooterImg.getAnimation().setDuration(0);
								vFooterImg.setAnimation(null);
							}

							vFooterImg.setVisibility(ImageView.GONE);
						}
						TextView vFooterTxt = getFooterView().findViewById(R.id.footertxt);
						if (vFooterTxt != null) {
							if (bShowNoData) {
								vFooterTxt.setVisibility(TextView.VISIBLE);
								if (!TextUtils.isEmpty(sNoDataText))
									vFooterTxt.setText(sNoDataText);
								else
									vFooterTxt.setText(R.string.nodata);

								if (nNoDataFontsize > 0)
									XoneCSS.setFontSize(vFooterTxt, nNoDataFontsize, false);
							} else
								vFooterTxt.setVisibility(TextView.GONE);
						}
					}
				} else if (getRecordsEof()) {
					if (getFooterView() != null) {
						getFooterView().setVisibility(View.GONE);
						ViewGroup.LayoutParams params = getFooterView().getLayoutParams();
						if (params != null) {
							// At the end of the records the footer is hidden and shrunk to 5
							// pixels instead of being removed from the list.
							params.height = 5;
							getFooterView().setLayoutParams(params);
						}
						ImageView vFooterImg = getFooterView().findViewById(R.id.footerimg);
						if (vFooterImg != null) {
							if (vFooterImg.getAnimation() != null) {
								vFooterImg.getAnimation().setDuration(0);
								vFooterImg.setAnimation(null);
							}
						}
					}
				} else {
					// Mostramos footer
					if (getFooterView() != null) {
						// More records remain, so the footer is kept visible at its natural
						// height.
						getFooterView().setVisibility(View.VISIBLE);
						ViewGroup.LayoutParams params = getFooterView().getLayoutParams();
						if (params != null) {
							params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
							getFooterView().setLayoutParams(params);
						}
					}
				}

				listAdapter.notifyDataSetChanged();

				// Restores the highlighted group after a load when a selection exists and
				// show-selected-item is on.
				if ((nSelectedItem >= 0) && bShowSelectedItem)
					setSelection(nSelectedItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void doResultMapColl(Intent data) {
		// Only results carrying an ID are forwarded, and only to a selected view that is a
		// collection list view; the list is then refreshed.
		if (!TextUtils.isEmpty(data.getStringExtra("ID"))) {
			if (vSelected instanceof ICollectionListView) {
				try {
					ICollectionListView m = (ICollectionListView) vSelected;
					m.doResultMapColl(data);
					refreshListAdapter();
				} catch (Exception e) {
					ErrorsJobs.ErrorMessage(handler, "", e, this.dataObject.getOwnerApp());
				}
			}
		}
	}

	/**
	 * Plain casts of the context; callers assume it is an Activity, and several also cast it to
	 * XoneBaseActivity or IXoneActivity.
	 */
	private <T extends Activity> T getActivity() {
		return (T)getContext();
	}

	private <T extends XoneBaseActivity> T getBaseActivity() {
		return (T)getContext();
	}

	@Override
	public <T extends Activity> T getParentActivity() {
		return (T)getContext();
	}

	@Override
	public void setSelectedView(View v) {
		// Defaults to also updating the activity's last focused view.
		setSelectedView(v, true);
	}

	@Override
	public void setSelectedView(View v, boolean UpdateLastfocused) {
		// Stores the tapped row view for the value setters below, then registers this list and its
		// property with the activity.
		vSelected = v;
		XoneBaseActivity activity = (XoneBaseActivity)getActivity();
		if (UpdateLastfocused)
			activity.updateLastFocusedView();

		activity.setSelectedView(this);
		activity.setPropSelected(sPropName);
	}

	@Override
	public synchronized void setCurrentViewDataValue(String fieldName, Object[] value, boolean fromRuntime) {
		// Value changes are forwarded to the selected row view only when it is a collection list
		// view; the adapter refresh follows so the row redraws.
		if (vSelected instanceof ICollectionListView)
		{
			ICollectionListView m = (ICollectionListView) vSelected;
			m.setCurrentViewDataValue(fieldName, value, fromRuntime);
			refreshListAdapter();
		}
	}

	@Override
	public synchronized void setCurrentViewDataValue(Object[] value, boolean fromRuntime) {
		if (vSelected instanceof ICollectionListView) {
			try {
				ICollectionListView m = (ICollectionListView) vSelected;
				m.setCurrentViewDataValue(value, fromRuntime);
				refreshListAdapter();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, this.dataObject.getOwnerApp());
			}
		}
	}

	@Override
	public synchronized void setCurrentDateTimeValue(String propName, String format, boolean fromRuntime) {
		if (vSelected instanceof ICollectionListView) {
			try {
				ICollectionListView m = (ICollectionListView) vSelected;
				m.setCurrentDateTimeValue(propName, format, fromRuntime);
				refreshListAdapter();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, this.dataObject.getOwnerApp());
			}
		}
	}

	@Override
	public IXoneObject getSelectedObject() {
		// Returns null when no collection list view is selected or when asking it fails, after
		// showing the error.
		if (vSelected instanceof ICollectionListView) {
			try {
				ICollectionListView m = (ICollectionListView) vSelected;
				return m.getSelectedObject();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, this.dataObject.getOwnerApp());
			}
		}
		return null;
	}

	@Override
	public String getSelectedProperty() {
		if (vSelected instanceof ICollectionListView) {
			try {
				ICollectionListView m = (ICollectionListView) vSelected;
				return m.getSelectedProperty();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, this.dataObject.getOwnerApp());
			}
		}
		return null;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp ownerApp, IEditBaseContent parent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bDisableEdit, IXoneCSSBaseObject cssItem, int width,
						int height, int screenwidth, int screenheight, int padding, List<FrameBitmapData> backgroundFrames,
						int nZoomX, int nZoomY) throws Exception {
		// Before the first successful creation the call becomes a full createView with scrolling,
		// hidden and label flags set to false.
		if (!bIsCreated) {
			createView(context, ownerApp, parent, dataObject, dataLayout, false, false, false, bDisableEdit, cssItem, width, height, screenwidth, screenheight, padding, backgroundFrames, nZoomX, nZoomY);
			return;
		}

		this.vParent = parent;
		// A cached list item is replaced by the real object from its owner collection, looked up
		// by String, Integer or Long ID; any other ID type keeps the cached item.
		if (dataObject instanceof ListItemCachedV3) {
			Object id = ((ListItemCachedV3)dataObject).getID();
			if (id instanceof String)
				dataObject = dataObject.getOwnerCollection().get((String)id);
			else if (id instanceof Integer)
				dataObject = dataObject.getOwnerCollection().get((int)id);
			else if (id instanceof Long)
				dataObject = dataObject.getOwnerCollection().get((long)id);
		}

		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bDisableEdit;

		if (cssItem instanceof XoneCSSContent)
			this.cssItem = cssItem;
		else
			this.cssItem = new XoneCSSContent(dataObject, dataLayout.getPropData());

		nParentWidth = width;
		nParentHeight = height;
		nScreenWidth = screenwidth;
		nScreenHeight = screenheight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		// The stored values are only reapplied here; the adapter, header and footer from doCreate
		// are kept.
		refreshInternal();
	}

	private void refreshInternal() throws Exception {
		// The local sPropName shadows the field; both come from the same layout property.
		IXoneAndroidApp appData = xoneApp.get();

		String sPropName = dataLayout.getPropData().getPropName();
		boolean bHidden = dataLayout.isHidden();

		// Editing can only be switched off here, never back on, because the flag is only rewritten
		// while it is false.
		if (!bDisableEdit)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

		ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		// Width and height default to "100%" when the property is empty and are resolved against
		// the app base size, the parent size and the screen size.
		int nAbsWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "width"), "100%"), appData.getBaseWidth(), nParentWidth, nScreenWidth);
		int nAbsHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "height"), "100%"), appData.getBaseHeight(), nParentHeight, nScreenHeight);

		// The height never exceeds the parent's, e.g. 800 requested in a 600 parent gives 600.
		if (nAbsHeight > nParentHeight)
			nAbsHeight = nParentHeight;

		boolean bViewAllowed = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "allow-view"), false);
		// Edit bit 1 when editing is allowed and view bit 2 when allow-view is true, e.g. disabled
		// with allow-view gives 2.
		int nPropMaskEdit = (bDisableEdit ? 0 : 1) | (bViewAllowed ? 2 : 0);

		if (cssItem instanceof XoneCSSContent)
			XoneCSS.applyFormatToContent(appData.getAppName(), appData.getExecutionPath(), this, (XoneCSSContent) cssItem);

		// Reloads the records using the fresh mask and the property's "mask" attribute.
		Refresh(nPropMaskEdit, dataObject.FieldPropertyValue(sPropName, "mask"));

		if (bHidden)
			setVisibility(View.GONE);
		else {
			setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = getLayoutParams();
			// When the view has no layout params yet, new list params are created; the zoomed
			// sizes are then written in both cases.
			if (params == null)
				params = new AbsListView.LayoutParams(Utils.getZoom(nAbsWidth, nZoomX), Utils.getZoom(nAbsHeight, nZoomY));

			params.width = Utils.getZoom(nAbsWidth, nZoomX);
			params.height = Utils.getZoom(nAbsHeight, nZoomY);
			setLayoutParams(params);
		}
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
	public String getCellImgBK() {
		return sCellImgbk;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		String sFieldName;
		try {
			// Focus changes caused by the activity's own refresh are ignored.
			if (vParent.getXoneActivity().isRefreshing())
				return;

			XoneCSSTextBox sf;
			int nViewId = v.getId();
			if (nViewId == R.id.edittext) {
				// For in-row text boxes the field name is the tag of the box's parent view.
				sFieldName = (String) ((View)v.getParent()).getTag();
				sf = new XoneCSSTextBox(dataObject, sFieldName, 1);

				if (!hasFocus)
				{
					// On focus loss the typed text is written into the row object that contains
					// the box, found from the container's object ID.
					String sCurrentText = ((EditText)v).getText().toString();

					XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, sf, false);
					try {
						Object rowId = XoneBaseActivity.findViewContainerObjectId(v);
						if (rowId != null) {
							IXoneObject rowObject = getXoneRowObject(rowId);
							vParent.getXoneActivity().UpdateDataObjecValue(rowObject, sFieldName, sCurrentText);
						}
					} catch (Exception e) {
						ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
					}
				}
				else
				{
					try {
						// With clear-on-edit the listener is detached while the text is cleared so
						// the clearing does not fire this handler again.
						if (Boolean.parseBoolean(dataObject.FieldPropertyValue(sFieldName, "clear-on-edit"))) {
							EditText eText = (EditText) v;
							eText.setOnFocusChangeListener(null);
							eText.setText("");
							eText.setOnFocusChangeListener(this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// On focus gain the activity records this list, its property and the scroll
					// position before the focus style is applied.
					vParent.getXoneActivity().setSelectedView(this);
					vParent.getXoneActivity().setPropSelected(sPropName);
					vParent.getXoneActivity().setScrollSelected(getScrollX(), getScrollY());
					XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, sf, true);
				}
			} else if (nViewId == R.id.editmapcolltext) {
				// Map collection text boxes carry the field name on their own tag and only switch
				// focus styling, without writing values.
				sFieldName = (String) v.getTag();
				sf = new XoneCSSTextBox(dataObject, sFieldName, 1);

				if (hasFocus)
				{
					vParent.getXoneActivity().setSelectedView(this);
					vParent.getXoneActivity().setPropSelected(sPropName);
					vParent.getXoneActivity().setScrollSelected(getScrollX(), getScrollY());
					XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, sf, true);
				}
				else
					XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, sf, false);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void refreshContentView(Context context, List<PropData> listPropData, IXoneObject dataObject, int width, int height,
			HashSet<String> moveNext, int screenwidth, int screenheight) throws Exception {
		// From here through getXoneActivity every call is passed to the parent container
		// unchanged.
		vParent.refreshContentView(context, listPropData, dataObject, width, height, moveNext, screenwidth, screenheight);
	}

	@Override
	public void refreshContentView(Context context, XoneDataLayout dataLayout, int width, int height, boolean bDisableEdit,
			HashSet<String> moveNext, int screenwidth, int screenheight) throws Exception {
		vParent.refreshContentView(context, dataLayout, width, height, bDisableEdit, moveNext, screenwidth, screenheight);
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
	public void animateProperty(Context context, View view, IXoneObject dataObject,
			String PropName, boolean bVisible, int screenWidth) {
		vParent.animateProperty(context, view, dataObject, PropName, bVisible, screenWidth);
	}

	@Override
	public void animateFrame(Context context, View view, IXoneObject dataObject,
			String PropName, boolean bVisible, int screenWidth) {
		vParent.animateFrame(context, view, dataObject, PropName, bVisible, screenWidth);
	}

	@Override
	public void cleanAll() throws Exception {
		vParent.cleanAll();
	}

	@Override
	public void cleanWebViews(boolean bClearHistory) throws Exception {
		vParent.cleanWebViews(bClearHistory);
	}

	@Override
	public void cleanWebViews(boolean bClearHistory, boolean bGoToBaseUrl) throws Exception {
		vParent.cleanWebViews(bClearHistory, bGoToBaseUrl);
	}

	@Override
	public WebView getWebView() {
		return vParent.getWebView();
	}

	@Override
	public void goToOriginalUrl() {
		vParent.goToOriginalUrl();
	}

	@Override
	public IXoneActivity getXoneActivity() {
		return vParent.getXoneActivity();
	}

	@SuppressLint("NewApi")
	@Override
	public void setNestedScrollingEnabled(boolean enabled)
	{
		try
		{
			// Both branches enable nested scrolling, whatever the enabled argument is; errors are
			// reported to the activity when it is an IXoneActivity.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				super.setNestedScrollingEnabled(true);
			else
				childHelper.setNestedScrollingEnabled(true);
		} catch (Exception e) {
			Activity activity = getActivity();
			if (activity instanceof IXoneActivity)
				((IXoneActivity)activity).handleError(e);
			else
				e.printStackTrace();
		}
	}

	@Override
	public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
		// When the last row is visible the fling is reported as consumed, so the list itself does
		// not continue it.
		if (getAdapter() != null) {
			if (getChildCount() >= 0) {
				if (getLastVisiblePosition() == getAdapter().getCount() -1) {
					return true;
				}
			}
		}

		return super.onNestedFling(target, velocityX, velocityY, consumed);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean startNestedScroll(int axes) {
		// Lollipop and later use the view's own nested scrolling; older versions use the helper
		// field.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return super.startNestedScroll(axes);
		else
			return childHelper.startNestedScroll(axes);
	}

	@SuppressLint("NewApi")
	@Override
	public void stopNestedScroll() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			super.stopNestedScroll();
		else
			childHelper.stopNestedScroll();
	}

	private static void createLongPressItem(ArrayList<HashMap<String, Object>> dataMap, String title, int mask)
	{
        // Each option keeps its title for the SimpleAdapter row and its mask bit for
        // doLongPressItemSelectedAction.
        HashMap<String, Object> listItem = new HashMap<String, Object>();
        listItem.put("title", title);
        listItem.put("mask", mask);
		dataMap.add(listItem);
	}

	private ArrayList<HashMap<String, Object>> createLongPressOptionFromMask()
	{
		// Options are added in the order View, Edit, Delete, and all need edit or view rights;
		// with the default mask 255, 255&512 is 0, so only Edit and Delete appear.
		ArrayList<HashMap<String, Object>> dataMap = new ArrayList<HashMap<String, Object>>();
		if (isViewOrEditAllowed() && (nCollMask & 512) > 0)
			createLongPressItem(dataMap, getString(R.string.view), 512);

		if (isViewOrEditAllowed() && (nCollMask & 2) > 0)
			createLongPressItem(dataMap, getString(R.string.edit), 2);

		if (isViewOrEditAllowed() && (nCollMask & 4) > 0)
			createLongPressItem(dataMap, getString(R.string.delete), 4);

		return dataMap;
	}

	/**
	 * Maps the tapped option back to its mask: 2 and 512 both open the edit screen for
	 * longPressId, 4 asks to delete, and an option without a mask does nothing.
	 */
	void doLongPressItemSelectedAction(SimpleAdapter simpleAdapter, int index) {
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) simpleAdapter.getItem(index);
		Integer nMask = (Integer) item.get("mask");
		if (nMask == null)
			return;

		switch (nMask) {
		case 2:
		case 512:
			editItem(longPressId);
			break;
		case 4:
			removeItem();
			break;
		}
	}

	private void editItem(Object targetPosition)
	{
		try {
			// Rights are checked again because the mask may have changed since the dialog opened.
			if (!isViewOrEditAllowed()) return;

			XoneBaseActivity myActivity = (XoneBaseActivity) getActivity();
			myActivity.setSelectedView(this);
			myActivity.setPropSelected(sPropName);
			Intent myIntent = XoneBaseActivity.getTargetEditView(dataObject.Contents(sContentsName));
			myIntent.setAction(Intent.ACTION_MAIN);
			myIntent.putExtra("contentName", sContentsName);
			myIntent.putExtra("parentID", vParent.getXoneActivity().getActivityID());
			myIntent.putExtra("saveandquit", true);
			myIntent.putExtra("maskedit", nMaskEdit);

			// A String target is passed as the row ID; anything else is cast to Integer and passed
			// as an index.
			if (targetPosition instanceof String)
				myIntent.putExtra("ID", (String)targetPosition);
			else
				myIntent.putExtra("index", (Integer)targetPosition);

			myActivity.startActivityForResult(myIntent, 503);
		}catch(Exception e){
			handleError(e);
		}
	}

	private void removeItem()
	{
		// Deletion is confirmed in a themed dialog owned by the activity.
		XoneBaseActivity myParentActivity = (XoneBaseActivity) getActivity();
		final AlertDialog.Builder alert = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(R.string.delete);
		alert.setMessage(R.string.deletequestion);
		alert.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				// longPressId decides how the row is removed: DeleteItem for a String ID,
				// RemoveItem for an index; afterwards it is cleared and the list reloads with the
				// current mask.
				if (longPressId != null) {
					try {
						IXoneCollection coll = dataObject.Contents(sContentsName);
						if (longPressId instanceof String)
							coll.DeleteItem((String) longPressId);
						else
							coll.RemoveItem(((Integer) longPressId).intValue());

						longPressId = null;
						Refresh(nMaskEdit, sMask);
					} catch (Exception e) {
						ErrorsJobs.ErrorMessage(handler, "Error", e, dataObject.getOwnerApp());
					}
				}

				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		final AlertDialog alertDialog = alert.create();
		alertDialog.setOwnerActivity(myParentActivity);
		alertDialog.show();
	}

	private void showLongPressDialog(ArrayList<HashMap<String, Object>> dataMap)
	{
		final AlertDialog.Builder dialog = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());
		dialog.setTitle(R.string.selectoption);
		// Option rows show the "title" value in the standard text view of the layout.
		SimpleAdapter simpleAdapter = new SimpleAdapter(getContext(), dataMap, R.layout.simple_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1});
		// No option starts checked (-1); the adapter is taken back from the dialog's list view, so
		// the tapped index matches the shown options.
		dialog.setSingleChoiceItems(simpleAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				try {
					doLongPressItemSelectedAction((SimpleAdapter)((AlertDialog)dialog).getListView().getAdapter(), which);
					dialog.dismiss();
				} catch (Exception e) {
					handleError(e);
				}
			}
		});

        // Cancelling only closes the dialog; longPressId keeps its value.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

        AlertDialog dialogLongPress = dialog.create();
        dialogLongPress.setOwnerActivity(getActivity());
        dialogLongPress.show();
	}

	public boolean isViewOrEditAllowed() {
		// True when either the edit bit 1 or the view bit 2 is set, e.g. mask 2 gives true and
		// mask 0 gives false.
		return (nMaskEdit & 1) > 0 || (nMaskEdit & 2) > 0;
	}

	public String getString(int resourceId)
	{
		return getResources().getString(resourceId);
	}

	/**
	 * String IDs are looked up by ID and anything else is cast to int as an index; a missing
	 * collection or a failure returns null, and failures are also reported.
	 */
	private IXoneObject getXoneRowObject(Object rowId) {
		try {
			IXoneCollection collection = dataObject.Contents(sContentsName);
			if (collection == null)
				return null;

			IXoneObject rowObject;
			if (rowId instanceof String)
				rowObject = collection.get((String)rowId);
			else
				rowObject = collection.get((int)rowId);

			return rowObject;
		} catch (Exception e) {
			handleError(e);
		}
		return null;
	}

	/**
	 * The row must exist in the named collection; a deleted row or a lookup failure stops before
	 * any node runs.
	 */
	private void executeNode(final IXoneObject refererDataObject, final String contentName, final Object rowId, final String nodeName) {
		IXoneObject rowObject;
		try {
			IXoneCollection collection = refererDataObject.Contents(contentName);
			if (collection == null)
				return;

			if (rowId instanceof String)
				rowObject = collection.get((String)rowId);
			else
				rowObject = collection.get((int)rowId);

			if (rowObject == null) // está borrado
				return;
		} catch (Exception e) {
			handleError(e);
			return;
		}

		try {
			if (StringUtils.IsEmptyString(nodeName))
				return;

			String sMethod = null;
			try {
				// The node's "method" attribute selects the action; read failures only log and
				// leave it empty, so nothing runs.
				sMethod = rowObject.FieldPropertyValue(nodeName, "method");
			}catch(Exception e1)
			{
				e1.printStackTrace();
			}

			if (!StringUtils.IsEmptyString(sMethod))
			{
				sMethod = sMethod.trim();
				if (sMethod.toLowerCase(Locale.US).startsWith("executenode"))
				{
		        	// The node name sits between the first "(" and the last ")"; "executenode" has
		        	// 11 characters, so "(" must be at index 11 or later, e.g. "executenode(save)"
		        	// gives "save".
		        	int nIndex1 = sMethod.indexOf("(");
		        	int nIndex2 = sMethod.lastIndexOf(")");

		        	if ((nIndex1 > 10) && (nIndex1 < nIndex2))
		        	{
		        		String sNodeName2 = sMethod.substring(nIndex1+1, nIndex2);

		        		if (!StringUtils.IsEmptyString(sNodeName2))
		        		{
		        			// First, try to get node
		        			IXmlNode node = XoneContentBase.getItemNode(dataObject, sContentsName, sNodeName2);
		        			if (node == null)
		        				return;

		        			// The node then runs on the row object in a separate thread that
		        			// reports through this list's handler.
		        			Thread execThread = EditViewExecuteNode.getThread(getBaseActivity(), rowObject, handler, sNodeName2, 0, false, null, null);
		                    execThread.start();
		        		}
		        	}
				}
				else if (sMethod.toLowerCase(Locale.US).startsWith("fireevent"))
				{
		        	// Same parsing for "fireevent", whose 9 characters put "(" at index 9 or
		        	// later, e.g. "fireevent(onSave)" gives "onSave"; that event runs on the
		        	// referring object, not the row.
		        	int nIndex1 = sMethod.indexOf("(");
		        	int nIndex2 = sMethod.lastIndexOf(")");

		        	if ((nIndex1 > 8) && (nIndex1 < nIndex2))
		        	{
		        		String sEventName = sMethod.substring(nIndex1+1, nIndex2);
		        		if (!StringUtils.IsEmptyString(sEventName))
		        		{
		        			ExecuteNodeAsyncTask executeThread = new ExecuteNodeAsyncTask(vParent.getXoneActivity(), refererDataObject, vParent.getUiHandler(), sEventName);
		    			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    			        executeThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		    			    else
		    			        executeThread.execute();
		        		}
		        	}
				}
			}
		} catch (Exception e) {
			try {
				// Errors are shown through the handler; if even that fails, they go to the
				// activity.
				ErrorsJobs.ErrorMessage(handler, "", e, refererDataObject.getOwnerApp());
			} catch (Exception e1) {
				handleError(e1);
			}
		}
	}

	@Override
	public void handleError(Throwable e) {
		// The activity is reached through vParent, so this needs createView to have stored a
		// parent.
		IXoneActivity xoneActivity = getXoneActivity();
		if (xoneActivity != null)
			xoneActivity.handleError(e);
		else
			e.printStackTrace();
	}

	@Override
	public boolean isAutoSave() {
		return bAutoSave;
	}

	private void doCreate() throws Exception
	{
		bIsCreated = false;
		// Base list look: transparent background and cache hint, no group indicator, and this view
		// as the listener for clicks, long presses, expand and collapse.
		setBackgroundColor(0);
		setDivider(null);
		// This 4 dp divider is provisional; applyDividerAttributes later sets the configured
		// divider and height.
		setDividerHeight((int) Utils.toPixels(getContext(), 4));
		setSelector(R.drawable.listselectortemplate);
		setTextFilterEnabled(false);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setOnGroupExpandListener(this);
		setOnChildClickListener(this);
		setOnGroupClickListener(this);
		setOnGroupCollapseListener(this);
		setCacheColorHint(0);
		setGroupIndicator(null);
		setNestedScrollingEnabled(true);

		IXoneAndroidApp appData = xoneApp.get();

		// As in Refresh, a cached list item is swapped for the real object looked up by its ID
		// before any property is read.
		if (dataObject instanceof ListItemCachedV3) {
			Object id = ((ListItemCachedV3)dataObject).getID();
			if (id instanceof String)
				dataObject = dataObject.getOwnerCollection().get((String)id);
			else if (id instanceof Integer)
				dataObject = dataObject.getOwnerCollection().get((int)id);
			else if (id instanceof Long)
				dataObject = dataObject.getOwnerCollection().get((long)id);
		}

		String sPropName = dataLayout.getPropData().getPropName();
		boolean bHidden = dataLayout.isHidden();

		if (!bDisableEdit)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

		ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		int nAbsWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "width"), "100%"), appData.getBaseWidth(), nParentWidth, nScreenWidth);
		int nAbsHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "height"), "100%"), appData.getBaseHeight(), nParentHeight, nScreenHeight);

		if (nAbsHeight > nParentHeight)
			nAbsHeight = nParentHeight;

		int nPropMaskEdit = (bDisableEdit ? 0 : 1) | (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "allow-view"), false) ? 2 : 0);

		// A non-positive width falls back to the full screen width.
		if (nAbsWidth <= 0)
			nAbsWidth = Utils.getDimensionFromString(getContext(), "100%", appData.getBaseWidth(), nScreenWidth, nScreenWidth);

		if (nAbsHeight <= 0)
		{
			// A non-positive height depends on "lines" (default 10): fewer than 10 lines gives
			// half the screen height, e.g. 5 lines gives 50%, otherwise the full screen.
			int nLines = Utils.getIntegerValue(dataObject.FieldPropertyValue(sPropName, "lines"), 10);

			nAbsHeight = Utils.getDimensionFromString(getContext(), nLines < 10 ? "50%" : "100%",
					appData.getBaseHeight(), nScreenHeight, nScreenHeight);
		}

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			params = new AbsListView.LayoutParams(Utils.getZoom(nAbsWidth, nZoomX), Utils.getZoom(nAbsHeight, nZoomY));
		else {
			params.width = Utils.getZoom(nAbsWidth, nZoomX);
			params.height = Utils.getZoom(nAbsHeight, nZoomY);
		}
		setLayoutParams(params);

		// The handler comes from the parent and must be set here before any load, since loader and
		// refresh messages are sent through it.
		setTag(sPropName);
		handler = vParent.getUiHandler();
		this.sPropName = sPropName;
		sContentsName = getContentName(dataObject, sPropName);
		sMacros = createMacrosArray(dataObject, this.sPropName);
		nMaskEdit = nPropMaskEdit;
		sMask = dataObject.FieldPropertyValue(this.sPropName,"mask");
		// Dispatcher for buttons inside rows, used by onClick.
		editInRowDispatcher = new EditInRowEvents(getBaseActivity(), handler);

		IXoneCollection collection = dataObject.Contents(sContentsName);
		// These settings are looked up on both the owner object and the collection through
		// ValueUtils; show-no-data and show-loading default to true.
		bShowNoData = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(this.sPropName, "show-no-data", getDataObject(), collection), true);
		sNoDataText = ValueUtils.getMultiplePropertyValue(this.sPropName, "no-data-text", getDataObject(), collection);
		nNoDataFontsize = NumberUtils.SafeToInt(ValueUtils.getMultiplePropertyValue(this.sPropName, "no-data-fontsize", getDataObject(), collection), 0);
		bShowLoading = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(this.sPropName, "show-loading", getDataObject(), collection), true);
		sLoadingText = ValueUtils.getMultiplePropertyValue(this.sPropName, "loading-text", getDataObject(), collection);

		sCellImgbk = dataObject.Contents(sContentsName).CollPropertyValue("cell-imgbk");
		// auto-collapse, allow-expand and allow-collapse default to true, autosave to false.
		bAutoCollapse = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(this.sPropName, "auto-collapse"), true);
		bAllowExpand = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(this.sPropName, "allow-expand"), true);
		bAllowCollapse = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(this.sPropName, "allow-collapse"), true);
		bAutoSave = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(this.sPropName, "autosave"), false);

		String sCollMask;
		// Without a property mask the collection's "editmask" is used; an empty editmask gives 255
		// and leaves sMask empty, while a non-empty one is copied into sMask.
		if (TextUtils.isEmpty(sMask)) {
			sCollMask = collection.CollPropertyValue("editmask");
			try {
				if (StringUtils.IsEmptyString(sCollMask))
					nCollMask = 255;
				else
				{
					sMask = sCollMask;
					nCollMask = Integer.parseInt(sCollMask);
				}
			}catch(NumberFormatException er)
			{
			}
		}
		else {
			try {
				nCollMask = Integer.parseInt(sMask);
			} catch (NumberFormatException er) {
				// A non-numeric property mask falls back to 255.
				nCollMask = 255;
			}
		}

		applyDividerAttributes();

		// Check for bottom stack mode
		String sStackBottom = collection.CollPropertyValue("start-from-bottom");
		// start-from-bottom stacks rows from the bottom and always scrolls to new rows as they
		// arrive.
		if (StringUtils.ParseBoolValue(sStackBottom, false))
		{
			setStackFromBottom(true);
			setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}

		// Check for selected item
		String sShowSelectedItem = collection.CollPropertyValue("show-selected-item");
		bShowSelectedItem = StringUtils.ParseBoolValue(sShowSelectedItem, false);
		// Without show-selected-item the selector is transparent and no choice mode is used, so
		// taps leave no highlight.
		if (!bShowSelectedItem)
		{
			setSelector(new ColorDrawable(0));
			setChoiceMode(CHOICE_MODE_NONE);
		}

		int nStartIndex = NumberUtils.SafeToInt(collection.CollPropertyValue("selected-item-start-index"), 0);
		IXmlNode selItemNode = XoneContentBase.getSelectedItemNode(dataObject, sContentsName);
		// A starting selection only exists when a selecteditem node is defined and
		// show-selected-item is on; otherwise -1.
		if (selItemNode != null &&  bShowSelectedItem)
			nSelectedItem = nStartIndex;
		else
			nSelectedItem = -1;

		nRecordsLimit = Utils.getIntegerValue(collection.CollPropertyValue("records-limit"), 20);
		View header = createHeaderItem(dataObject.Contents(sContentsName));
		// Adding the header row shifts every list position by one, which nCorrectPosition records.
		if (header != null)
		{
			addHeaderView(header);
			nCorrectPosition = 1;
		}
		else
			nCorrectPosition = 0;

		String showFooter = collection.CollPropertyValue("show-footer");
		// The footer is shown unless show-footer is false and is added as not selectable.
		if (StringUtils.ParseBoolValue(showFooter, true))
			addFooterView(addFooterView(), null, false);

		IXmlNodeList contentNodeList = collection.GetNodeList("contents");
		int contentNodeCount = contentNodeList.count();
		if (contentNodeCount > 0)
		{
			// The child content is the first contents node unless a node has viewmode "expanview";
			// with several, the last such node wins.
			sContentChildName = contentNodeList.get(0).getAttrValue("name");
			for (int i=0; i<contentNodeCount; i++)
			{
				if (TextUtils.equals("expanview", contentNodeList.get(i).getAttrValue("viewmode")))
					sContentChildName = contentNodeList.get(i).getAttrValue("name");
			}
		}

		IXmlNodeList nodeList = collection.GetNodeList("prop");
		ArrayList<String> hiddenList = new ArrayList<String>();
		String sContents, sPropertyName;
		IXmlNode node;
		int nListCount = nodeList.count();
		// Properties whose "contents" attribute names the child content are gathered so they can
		// be left out of the group row layout.
		for (int i=0; i<nListCount; i++)
		{
			node = nodeList.get(i);
			sPropertyName = node.getAttrValue("name");
			sContents = node.getAttrValue("contents");
			if (TextUtils.isEmpty(sPropertyName) ||
					TextUtils.isEmpty(sContents)) continue;

			if (!sContents.equals(sContentChildName)) continue;
			hiddenList.add(sPropertyName);
		}


		IXoneApp xoneAppData = xoneApp.getAppData();
		if (xoneAppData == null)
			throw new NullPointerException("appData is not loaded yet");

		// Without a child content the expandable list cannot be built, so creation stops with
		// bIsCreated still false.
		if (TextUtils.isEmpty(sContentChildName))
		{
			String excMessage = "No child content found for expandable content " + this.sPropName;
			throw new IllegalArgumentException(excMessage);
		}

		IXoneCollection contentCollection;
		contentCollection = xoneAppData.GetCollection(sContentChildName);
		XoneViewLayoutV2 actualLayout = collection.getViewLayout();
		if (actualLayout == null)
			throw new NullPointerException("View layout data not found for collection " + collection.getName());

		// The layout is cloned before the child-content properties are removed, and the changes
		// are made only on the clone.
		XoneViewLayoutV2 v = actualLayout.clone(4);
		for (String sField : hiddenList) {
			v.removeFieldLayout(sField);
		}

		// The group row uses the layout under the first ordered root key, or its first frame when
		// that frame is a container.
		XoneDataLayout contentLayout = v.getRootLayout().get(v.getRootLayout().getOrderedKeys().get(0));
		XoneDataLayout containerLayout;
		containerLayout = XoneViewLayoutV2.findFirstFrameLayout(contentLayout);
		if (!containerLayout.isContainer())
			containerLayout = contentLayout;
		contentDataLayout = containerLayout;

		// In-row editing can be enabled on the property itself and, for children, on the child
		// content's field.
		boolean bEditInRow = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(sPropName, "edit-inrow"), false);
		boolean bSubPropEditInRow = StringUtils.ParseBoolValue(collection.FieldPropertyValue(sContentChildName, "edit-inrow"), false);

		listAdapter = new XoneExpandableListAdapter(collection, containerLayout, this, contentCollection, bEditInRow, bSubPropEditInRow, nSelectedItem, nAbsWidth, nAbsHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		setAdapter(listAdapter);

		if (cssItem instanceof XoneCSSContent)
			XoneCSS.applyFormatToContent(appData.getAppName(), appData.getExecutionPath(), this, (XoneCSSContent) cssItem);

		String refreshAuto = collection.CollPropertyValue("autocreatefill");
		// Records load right away unless autocreatefill is false, in which case the footer is
		// hidden until a refresh.
		if (StringUtils.ParseBoolValue(refreshAuto, true))
			loadData(null, false);
		else if (getFooterView() != null)
			getFooterView().setVisibility(View.GONE);

		String colorSelected = "";
		try {
			// cell-selected-bgcolor replaces the selector; an unparseable color is only logged.
			colorSelected = dataObject.Contents(sContentsName).CollPropertyValue("cell-selected-bgcolor");
			if (!TextUtils.isEmpty(colorSelected))
				setSelector(new ColorDrawable(Color.parseColor(colorSelected)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Ocultamos si fuera necesario
		if (bHidden)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);
		// Reached only when every step above succeeded.
		bIsCreated = true;
	}

	private void applyDividerAttributes() throws Exception {
		// A divider image takes precedence over a divider color; with neither the divider is
		// removed, and the height defaults to 4 dp.
		int nDividerHeight = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(this.sPropName, "divider-height"), 4);
		Drawable backgroundDrawable = getDividerBackgroundImage();
		if (backgroundDrawable == null)
			backgroundDrawable = getDividerBackgroundColor();

		setDivider(backgroundDrawable);
		setDividerHeight((int) Utils.toPixels(getContext(), nDividerHeight));
	}

	private Drawable getDividerBackgroundImage() throws Exception {
		String sBackgroundData = dataObject.FieldPropertyValue(this.sPropName, "divider-background");
		if (TextUtils.isEmpty(sBackgroundData))
			return null;

		// The image path is made absolute against the app's execution path; an empty path, or an
		// image that cannot be loaded, gives no image divider.
		sBackgroundData = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sBackgroundData, false, 2);
		if (TextUtils.isEmpty(sBackgroundData))
			return null;

		Bitmap backgroundBitmap = PicturesUtils.getPicture(sBackgroundData, 0, 0, false);
		if (backgroundBitmap == null)
			return null;

		return new BitmapDrawable(getResources(), backgroundBitmap);
	}

	private Drawable getDividerBackgroundColor() throws Exception {
		String sColorName = dataObject.FieldPropertyValue(this.sPropName, "divider-color");
		if (TextUtils.isEmpty(sColorName))
			return null;

		// Color names that cannot be read fall back to 0.
		return new ColorDrawable(StringUtils.SafeToColor(sColorName, 0));
	}

	public IXoneObject getDataObject()
	{
		return dataObject;
	}

	/**
	 * Inflates the footer and keeps it in vFooter for getFooterView; doCreate passes the result to
	 * the list's addFooterView.
	 */
	private LinearLayout addFooterView()
	{
		vFooter = (LinearLayout)View.inflate(getContext(), R.layout.mainfooter, null);
		vFooter.setClickable(false);
		vFooter.setFocusableInTouchMode(false);
		return vFooter;
	}

	void loadData(String sRefreshIndex, boolean bForce) {
		// Unless forced, a load runs only when stopLoadData reports no running loader; otherwise a
		// forced retry has already been scheduled.
		if (!bForce && !stopLoadData(sRefreshIndex))
			return;

		try {
			// Macros are evaluated on every load so their values are current for the query.
			MacroUtils.evaluateMacros(dataObject, dataObject.Contents(sContentsName), sMacros); //Siempre recalculamos macros
			// Only a full load (no refresh index) shows the loading footer.
			if (TextUtils.isEmpty(sRefreshIndex))
				updateFooterState(0);
			// The loader gets true and the refresh index, which getMoreRecords does not pass.
			backDataThread = new BackgroundContentThread(this, dataObject.Contents(sContentsName), contentDataLayout, listAdapter, true, sRefreshIndex, nRecordsLimit);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else {
				backDataThread.execute(true);
			}
		} catch (Exception e) {
			Activity activity = getActivity();
			if (activity instanceof IXoneActivity)
				((IXoneActivity)activity).handleError(e);
			else
				e.printStackTrace();
		}
	}

	/**
	 * Returns true when nothing is loading; otherwise it cancels the running loader without
	 * interrupting it and schedules a forced loadData, returning false.
	 */
	public boolean stopLoadData(final String sRefreshIndex) {
		if (backDataThread == null)
			return true;

		if (backDataThread.isExecuting()) {
			backDataThread.cancel(false);

			if (startProgressRunnable != null) {
				try {
					// A retry that is still waiting is removed; the 100 ms sleep below happens
					// only then and blocks the calling thread.
					handler.removeCallbacks(startProgressRunnable);
				} catch (Exception e) {
				}

				// Reintentamos un sleep para releer
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			startProgressRunnable = new Runnable() {
				@Override
				public void run() {
					loadData(sRefreshIndex, true);
				}
			};
			// The forced retry runs 50 ms later on the handler's thread with the same refresh
			// index.
			handler.postDelayed(startProgressRunnable, 50);
			return false;
		}

		if (startProgressRunnable != null) {
			try {
				// When idle, any earlier retry is dropped and the field cleared.
				handler.removeCallbacks(startProgressRunnable, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		startProgressRunnable = null;

		return true;
	}

	public void Refresh(int nMasked, String sMask) {
		try {
			nMaskEdit = nMasked;
			String sNewMask = sMask;
			// A non-numeric mask leaves the previous option bits in place.
			if (!TextUtils.isEmpty(sNewMask)) {
				try {
					nCollMask = Integer.parseInt(sNewMask);
				} catch (NumberFormatException er) {
				}
			}
			if (dataObject != null) {
				IXoneCollection collection = dataObject.Contents(sContentsName);
				// The existing header is looked up by ID and restyled, so toolbar changes take
				// effect without adding a second header.
				createHeaderItem(collection);

				try {
					// The "selecteditem" variable is used once: a value such as "3" or 3 becomes
					// the selected group, the variable is cleared and the adapter is updated.
					Object sSelIndex = collection.getVariables("selecteditem");
					if (sSelIndex != null) {
						if (sSelIndex instanceof String) {
							try {
								nSelectedItem = Integer.parseInt((String) sSelIndex);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else
							nSelectedItem = NumberUtils.SafeToInt(sSelIndex);

						collection.setVariables("selecteditem", null);
						listAdapter.setSelectedItem(nSelectedItem);
					}
				} catch (Exception e) {
					Activity activity = getActivity();
					if (activity instanceof IXoneActivity)
						((IXoneActivity)activity).handleError(e);
					else
						e.printStackTrace();
				}

				// Reloads using the collection's "refreshindex" variable, which may narrow the
				// reload to given rows.
				loadData(StringUtils.SafeToString(collection.getVariables("refreshindex")), false);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	@SuppressWarnings("deprecation")
	private void applyFormatToHeader(IXoneCollection collection, View myHeader) {
		if (myHeader == null)
			return;

		try {
			String backColor = collection.CollPropertyValue("toolbar-bgcolor");
			String foreColor = collection.CollPropertyValue("toolbar-forecolor");
			String HorizAlign = XoneCSS.getStringValueFromMultiplesValues(collection.CollPropertyValue("toolbar-align"), "left");
			int nHeaderBorderWidth = Utils.getIntegerValue(collection.CollPropertyValue("toolbar-border-width"), 2);

			String[] colors;
			Vector<Integer> headerColor = new Vector<Integer>();

			// Without toolbar-bgcolor the header is white in compatibility mode, otherwise it uses
			// the app's comma-separated company colors.
			if (TextUtils.isEmpty(backColor)) // Leemos colores por defecto de la aplicación
				if (xoneApp.get().getCompatibilityMode())
					colors = new String[]{"#FFFFFF"};
				else
					colors = xoneApp.get().getStringCompanyColor().split(",");
			else
				colors = backColor.split(",");

			int nForeColor = xoneApp.get().getCompanyColor();
			if (!TextUtils.isEmpty(foreColor))
				nForeColor = Color.parseColor(foreColor);

		    try
		    {
		    	// A color that cannot be parsed adds white after the colors already read and stops
		    	// the loop.
		    	for (String sColor: colors)
		    		headerColor.add(Color.parseColor(sColor));
		    }
		    catch(Exception e)
		    {
		    	headerColor.add(Color.WHITE);
		    }

		    // Nos aseguramos de tener como mínimo dos colores para generar el gradiente
		    if (headerColor.size() == 0)
		    	headerColor.add(Color.WHITE);
		    // A gradient needs two colors, so a single color is paired with the company extra
		    // color or repeated, e.g. "#FF0000" alone gives red to red.
		    if (headerColor.size() == 1)
		    {
			    if (TextUtils.isEmpty(xoneApp.get().getCompanyExtraColor()))
			    	headerColor.add(headerColor.get(0));
			    else
			    	headerColor.add(Color.parseColor(xoneApp.get().getCompanyExtraColor()));
		    }

			int [] listHeader = new int[headerColor.size()];
		    for(int i = 0; i < headerColor.size(); i++)
		    	listHeader[i] = headerColor.get(i);

		    // toolbar-align accepts "center" and "right"; anything else, including the default
		    // "left", aligns to the start.
		    if (TextUtils.equals(HorizAlign, "center"))
		    	((LinearLayout)myHeader).setGravity(Gravity.CENTER);
		    else if (TextUtils.equals(HorizAlign, "right"))
		    	((LinearLayout)myHeader).setGravity(Gravity.END);
		    else
		    	((LinearLayout)myHeader).setGravity(Gravity.START);

			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, listHeader);
			gd.setCornerRadii(new float[]{4,4,4,4,4,4,4,4});
			gd.setCornerRadius(4);
			gd.setShape(GradientDrawable.RECTANGLE);
			// The border width comes from toolbar-border-width (default 2) and is also used as the
			// header's padding on every side.
			gd.setStroke(nHeaderBorderWidth, nForeColor);

			myHeader.setBackgroundDrawable(gd);
			myHeader.setPadding(nHeaderBorderWidth, nHeaderBorderWidth, nHeaderBorderWidth, nHeaderBorderWidth);
		} catch (Exception e) {
			XoneBaseActivity baseActivity = (XoneBaseActivity) getActivity();
			if (baseActivity != null)
				baseActivity.handleError(e);
			else
				e.printStackTrace();
		}
	}

	private View createHeaderItem(IXoneCollection collection) {
		try {
			// show-toolbar false gives no header at all, so doCreate keeps nCorrectPosition at 0.
			String sToolbarVisible = collection.CollPropertyValue("show-toolbar");
			if (!StringUtils.ParseBoolValue(sToolbarVisible, true))
				return null;

			// An existing header inside this list is reused; the first call from doCreate finds
			// none and inflates a new one.
			View myHeader = findViewById(R.id.contentheader);
			if (myHeader == null)
				myHeader = View.inflate(getContext(), R.layout.contentnewobject, null);

			applyFormatToHeader(collection, myHeader);

			ImageButton nb = myHeader.findViewById(R.id.contentrefresh);
			if (nb != null) {
				nb.setOnClickListener(this);
				String strShowRefresh = collection.CollPropertyValue("show-toolbar-icon-refresh");
				// The refresh button is shown unless show-toolbar-icon-refresh is false.
				if (StringUtils.ParseBoolValue(strShowRefresh, true))
					nb.setVisibility(View.VISIBLE);
				else
					nb.setVisibility(View.GONE);
			}

			nb = myHeader.findViewById(R.id.contentnewobjectbutton);
			if (nb != null) {
				nb.setOnClickListener(this);
				// The new-object button needs the edit bit; with an empty mask
				// show-toolbar-icon-new decides, otherwise bit 1 of the mask string, read through
				// Utils.checkBit.
				if ((nMaskEdit & 1) > 0)
				{
					String sBoolStr = sMask;
					if (StringUtils.IsEmptyString(sBoolStr))
					{
						String strShowNewItem = collection.CollPropertyValue("show-toolbar-icon-new");
						if (StringUtils.ParseBoolValue(strShowNewItem, true))
							nb.setVisibility(View.VISIBLE);
						else
							nb.setVisibility(View.GONE);
					}
					else
					{
						if (Utils.checkBit(sBoolStr, 1))
							nb.setVisibility(View.VISIBLE);
						else
							nb.setVisibility(View.GONE);
					}
				}
				else
					nb.setVisibility(View.GONE);
			}

			return myHeader;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns false when there is no selecteditem node, no collection or no row, or when the
	 * lookup throws; it returns true once the node was started or its start failed and the error
	 * was shown.
	 */
	private boolean executeSelectedItem(final IXoneObject dataObject, final String contentName, final int correctPosition, final int position, final Object rowId, final View view)
	{
		try {
			IXmlNode selItemNode = XoneContentBase.getSelectedItemNode(dataObject, contentName);
			if (selItemNode == null)
				return false;

			IXoneCollection collection = dataObject.Contents(contentName);
			if (collection == null)
				return false;

			IXoneObject rowObject;
			// Rows are resolved with the same tag rules as onItemClick: empty tag by corrected
			// index, String by ID, otherwise cast to int.
			if (rowId == null || (rowId instanceof String && TextUtils.isEmpty((String)rowId)))
				rowObject = collection.get(position - correctPosition);
			else if (rowId instanceof String)
				rowObject = collection.get((String)rowId);
			else
				rowObject = collection.get((int)rowId);

			if (rowObject == null) // está borrado
				return false;

			try {
				// The highlight follows the tap only when show-selected-item is on; otherwise the
				// adapter is told there is no selection.
				if (bShowSelectedItem)
					listAdapter.setSelectedItem(position - correctPosition);
				else
					listAdapter.setSelectedItem(-1);

				Object[] otherParams = null;
				// The tapped view is handed to the script only when its class carries the
				// ScriptAllowed annotation.
				if (view != null)
					if (view.getClass().getAnnotation(ScriptAllowed.class) != null)
						otherParams = new Object[]{view};

				Thread execThread = EditViewExecuteNode.getThread(getBaseActivity(), rowObject, handler, "selecteditem", 0, false, otherParams, null);
				execThread.start();

				// After the node starts, the activity refreshes the fields listed in
				// refresh-owner, but only when the first entry is not a number.
				HashSet<String> refreshFields = Utils.getRefreshFields(selItemNode.getAttrValue("refresh-owner"), false);
				if ((refreshFields != null) && (refreshFields.size() > 0) ) {
					try {
						Integer.parseInt(refreshFields.iterator().next());
					} catch (NumberFormatException er) {
						getBaseActivity().Refresh(true, refreshFields);
					}
				}

				return true;
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
				return true;
			}
		} catch(Exception e) {
		}

		return false;
	}

	/**
	 * Marks the tapped row in the field flagged row-selected, like a radio button, then refreshes
	 * the list.
	 */
	private void checkIfRowSelectedAttribute(int position, Object rowId)
	{
		try {
			if (bShowSelectedItem)
			{
				// With show-selected-item on, the selection becomes the header-corrected position,
				// e.g. list position 2 with a header selects row 1.
				nSelectedItem = position - nCorrectPosition;
				listAdapter.setSelectedItem(nSelectedItem);
			}
			else
				listAdapter.setSelectedItem(-1);

			IXoneCollection collection = dataObject.Contents(sContentsName);

			if (collection == null)
				return;

			IXoneObject rowObject;
			if (rowId == null || (rowId instanceof String && TextUtils.isEmpty((String)rowId)))
				rowObject = collection.get(position - nCorrectPosition);
			else if (rowId instanceof String)
				rowObject = collection.get((String)rowId);
			else
				rowObject = collection.get((int)rowId);

			if (rowObject == null) // está borrado
				return;

			// Uses the collection's first property carrying a row-selected attribute, and only
			// when that attribute is true.
			IXmlNode node = collection.getProperties().SelectSingleNode("prop", "row-selected", true);
			if (node != null)
			{
				int nPosition;
				String sRowSelectedField = node.getAttrValue("name");
				String sIsSelected = collection.FieldPropertyValue(sRowSelectedField, "row-selected");

				if (StringUtils.ParseBoolValue(sIsSelected, false))
				{
					// Every other row gets 0 and the tapped row 1, e.g. four rows and a tap on
					// index 2 set rows 0, 1 and 3 to 0.
					for (nPosition = 0; nPosition < collection.getCount(); nPosition++)
						if (nPosition != (position - nCorrectPosition))
							collection.get(nPosition).put(sRowSelectedField, 0L);

					rowObject.put(sRowSelectedField, 1L);
				}
			}

			refreshListAdapter();
		} catch (Exception e) {
			handleError(e);
		}
	}

	public void doRefreshGroupItemInternal(final int nPosition) {
		try {
			// Positions past the adapter's group count are ignored.
			if (listAdapter.getGroupCount() <= nPosition)
				return;

			IXoneObject parentObject = dataObject.Contents(sContentsName).get(nPosition);
			if (parentObject == null)
				return;

			// The cached group item is reloaded from the collection object at the same index; a
			// visible ContentFramePage is rebound by giving it to getGroupView as the view to
			// reuse.
			IExpandableListItem exListItem = listAdapter.getGroup(nPosition);
			if (exListItem instanceof ListItemCachedV3) {
				ListItemCachedV3 cachedItem = (ListItemCachedV3) exListItem;
				cachedItem.refreshItemCache(parentObject);
				View childView = getGroupView(nPosition);
				if (childView instanceof ContentFramePage) {
					listAdapter.getGroupView(nPosition, false, childView, this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleError(e);
		}
	}

	public void doRefreshChildItemInternal(final int nGroupPosition, final int nChildPosition) {
		try {
			// Both the group and child positions must be within the adapter's counts.
			if (listAdapter.getGroupCount() <= nGroupPosition)
				return;

			if (listAdapter.getChildrenCount(nGroupPosition) <= nChildPosition)
				return;

			IXoneCollection parentCollection = dataObject.Contents(sContentsName);
			IXoneObject parentObject = parentCollection.get(nGroupPosition);
			if (parentObject == null)
				return;

			IXoneCollection collection = parentObject.Contents(sContentChildName);
			IXoneObject rowObject;
			// The child object comes from the group object's child content at the same child
			// index.
			rowObject = collection.get(nChildPosition);
			if (rowObject == null)
				return;

			IListItem childView = (IListItem) listAdapter.getChild(nGroupPosition, nChildPosition);
			if (childView instanceof ListItemCachedV3) {
				ListItemCachedV3 cachedItem = (ListItemCachedV3) childView;
				cachedItem.refreshItemCache(rowObject);
				// The row view is found by the adapter's tag for this child, and only a
				// ContentFramePage is rebound.
				View childFrame = Utils.getFirstChildByTag(this, listAdapter.getChildTag(nGroupPosition, childView));
				if (childFrame instanceof ContentFramePage) {
					// The last-child flag mirrors the adapter's count, e.g. position 2 of 3
					// children is the last one.
					boolean bIsLastChild = nChildPosition == (listAdapter.getChildrenCount(nGroupPosition) - 1);
					listAdapter.getChildView(nGroupPosition, nChildPosition, bIsLastChild, childFrame, this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleError(e);
		}
	}

	/**
	 * Returns null instead of throwing when the contents cannot be read.
	 */
	private static IXoneCollection SafeContents(IXoneObject dataObject, String contentName)
    {
		try
		{
			return dataObject.Contents(contentName);
		} catch (Exception e) {
			return null;
		}
    }

	View getScriptableGroupView(final int nGroupPosition)
	{
		// Only visible group rows whose class carries the ScriptAllowed annotation are handed to
		// scripts; any other case returns null.
		View groupView = getGroupView(nGroupPosition);
		if (groupView == null)
			return null;

		ScriptAllowed allowed = groupView.getClass().getAnnotation(ScriptAllowed.class);
		if (allowed == null)
			return null;

		return groupView;
	}

	private View getGroupView(final int nGroupPosition) {
		int nIndex;
		int nLast = getLastVisiblePosition();
		int nFirst = getFirstVisiblePosition();
		// Walks the visible rows from last to first; a row's flat position is its child index plus
		// the first visible position, e.g. first visible 5 and child 2 give 7, which is unpacked
		// to check for a group.
		for (nIndex = nLast - nFirst; nIndex >= 0; nIndex--)
		{
			View view = getChildAt(nIndex);
			if (view == null)
				continue;

			long expPos = getExpandableListPosition(nIndex + nFirst);
			if ((ExpandableListView.getPackedPositionType(expPos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) &&
					(ExpandableListView.getPackedPositionGroup(expPos) == nGroupPosition))
			{
				return view;
			}
		}

		return null;
	}

	/**
	 * Returns null when the object or property name is missing, otherwise the property's
	 * "contents" attribute.
	 */
	private static String getContentName(IXoneObject dataObject, String propName) throws Exception {
		if ((dataObject == null) || (propName == null))
			return null;

		return dataObject.FieldPropertyValue(propName, "contents");
	}

	/**
	 * Reads the "macros" attribute of the matching contents node in the owner's collection and
	 * splits it on ";", e.g. "a;b" gives two entries; none gives null.
	 */
	private String[] createMacrosArray(IXoneObject dataObject, String sPropName) {
		if ((dataObject == null) || (sPropName == null))
			return null;

		try {
			String sContentName = dataObject.FieldPropertyValue(sPropName, "contents");
			IXoneCollection dataCollection = dataObject.getOwnerCollection();
			String sMacros = dataCollection.NodePropertyValue("contents", sContentName, "macros");
			if (TextUtils.isEmpty(sMacros))
				return null;

			return sMacros.split(";");
		} catch (Exception e) {
			handleError(e);
		}
		return null;
	}

	@ScriptAllowed
	public void refreshGroupView(Object... params)
	{
		// Script entry point taking exactly one group position; values that are not numbers become
		// -1 and are ignored.
		Utils.CheckNullParameters("RefreshGroupView", params);
		Utils.CheckIncorrectParamCount("RefreshGroupView", params, 1);

		int nGroupPosition = NumberUtils.SafeToInt(params[0], -1);
		if (nGroupPosition < 0)
			return;

		// Off the UI thread the refresh is posted to this view rather than run directly.
		if (Utils.isUiThread())
			doRefreshGroupItemInternal(nGroupPosition);
		else
			post(new RefreshExpandableGroupItemRunnable(this, nGroupPosition));
	}

	@ScriptAllowed
	public void refreshChildView(Object... params)
	{
		// Script entry point taking a group and a child position; if either is negative or not a
		// number, nothing is refreshed.
		Utils.CheckNullParameters("RefreshChildView", params);
		Utils.CheckIncorrectParamCount("RefreshChildView", params, 2);

		int nGroupPosition = NumberUtils.SafeToInt(params[0], -1);
		int nChildPosition = NumberUtils.SafeToInt(params[1], -1);
		if ((nGroupPosition < 0) || (nChildPosition < 0))
			return;

		if (Utils.isUiThread())
			doRefreshChildItemInternal(nGroupPosition, nChildPosition);
		else
			post(new RefreshExpandableChildItemRunnable(this, nGroupPosition, nChildPosition));
	}

	/**
	 * From here to showFrameInFullScreen the interface members have no behavior in this list; the
	 * getters return null or 0.
	 */
	@Override
	public void addViewToContentList(View view) {
	}

	@Override
	public void cleanAll(boolean bClearHistory, boolean bGoToBaseUrl) {
	}

	@Override
	public void createView(Handler handler, String sPropName, XoneDataLayout dataLayout, IXoneObject dataObject, int width,
						   int height, int padding, boolean bDisableEdit, int screenwidth, int screenheight) {
	}

	@Override
	public CopyOnWriteArrayList<List<PropData>> getChildsPropData() {
		return null;
	}

	@Override
	public String getFilter() {
		return null;
	}

	@Override
	public List<PropData> getListPropData() {
		return null;
	}

	@Override
	public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
		return null;
	}

	@Override
	public int getXOneHeight() {
		return 0;
	}

	@Override
	public int getXOneWidth() {
		return 0;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
	}

	@Override
	public void showFrameInFullScreen(Context context, View view, String sPropName) {
	}

	/**
	 * Posted by onGroupExpand to collapse another group later; the weak reference lets the view be
	 * released before it runs, in which case run does nothing.
	 */
	static class CollapseGroupRunnable implements Runnable
	{
		private final WeakReference<XOneContentExpandable> weakReferenceContentExpandable;
		private final int nPosition;

		CollapseGroupRunnable (XOneContentExpandable expandable, int nPosition)
		{
			weakReferenceContentExpandable = new WeakReference<>(expandable);
			this.nPosition = nPosition;
		}

		@Override
		public void run()
		{
			XOneContentExpandable expandable = weakReferenceContentExpandable.get();
			if (expandable == null)
				return;

			expandable.collapseGroup(nPosition);
		}
	}

	@Override
	public void onGroupExpand(final int nGroupPosition) {
		try {
			// With auto-collapse, every other expanded group is collapsed in a posted task instead
			// of inside this expand callback.
			if (bAutoCollapse) {
				int nIndex;
				for (nIndex=0; nIndex<listAdapter.getGroupCount(); nIndex++)
				{
					if (nIndex == nGroupPosition)
						continue;
				
					if (isGroupExpanded(nIndex)) {
						post(new CollapseGroupRunnable(this, nIndex));
					}
				}
			}
			
			IXoneCollection collection = dataObject.Contents(sContentsName);
			// Groups beyond the collection's count load nothing.
			if (collection.getCount() <= nGroupPosition)
				return;
			
			final IXoneObject groupDataObject = collection.get(nGroupPosition);
			if (TextUtils.isEmpty(sContentChildName))
				return;
			
			// The child rows come from the child content of this group's own data object, using
			// the first root entry of a cloned layout.
			IXoneCollection contentCollection = groupDataObject.Contents(sContentChildName);
			XoneViewLayoutV2 actualLayout = contentCollection.getViewLayout();
			if (actualLayout == null)
				throw new NullPointerException("View layout data not found for collection " + contentCollection.getName());

			XoneViewLayoutV2 v = actualLayout.clone(4);
			XoneDataLayout contentLayout = v.getRootLayout().get(v.getRootLayout().getOrderedKeys().get(0));
			XoneDataLayout containerLayout;
			containerLayout = contentLayout;
			
			// Children load in a background task; on success and only when the group has an
			// onexpand node, the frame is marked expanded and the node runs with the group view as
			// its parameter.
			LoadExpandableAsyncTask loadContentThread = new LoadExpandableAsyncTask(this, listAdapter, containerLayout, nGroupPosition, contentCollection, true, new ExecuteNodeAsyncTask.OnFinishedCallback() {
				@Override
				public void onFailure(Exception e) {
					handleError(e);
				}
				
				@Override
				public void onSuccess() {
					IXmlNode node = groupDataObject.GetNode(NODE_ONEXPAND);
					if (node == null) return;
					
					View groupView = getScriptableGroupView(nGroupPosition);
					if (groupView instanceof ContentFramePage) {
						ContentFramePage view = (ContentFramePage) groupView;
						view.setExpanded(true);
					}
					
					// Ejecutamos el nodo correspondiente si lo hubiera
					ExecuteNodeAsyncTask executeNodeTask = new ExecuteNodeAsyncTask(vParent.getXoneActivity(), groupDataObject, vParent.getUiHandler(), NODE_ONEXPAND, 0, false, new Object[]{groupView}, null);
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				    	executeNodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				    else
				    	executeNodeTask.execute();
				}
			});
		    // Expansion loads share the serial executor with the other tasks, so they run after
		    // earlier work.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    	loadContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		    else
		    	loadContentThread.execute();
		} catch (Exception e) {
			Activity activity = getActivity();
			if (activity instanceof IXoneActivity)
				((IXoneActivity)activity).handleError(e);
			else
				e.printStackTrace();
		}
	}

	@Override
	public void onGroupCollapse(int nGroupPosition) {
		try {
			IXoneCollection collection = dataObject.Contents(sContentsName);
			// A group past the collection's count only clears the selection.
			if (collection.getCount() <= nGroupPosition) {
				setSelection(-1);
				return;
			}

			IXoneObject groupDataObject = collection.get(nGroupPosition);
			// Without an oncollapse node nothing else happens and the selection is left as it is.
			IXmlNode node = groupDataObject.GetNode(NODE_ONCOLLAPSE);
			if (node == null)
				return;

			View groupView = getScriptableGroupView(nGroupPosition);
			if (groupView instanceof ContentFramePage) {
				ContentFramePage view = (ContentFramePage) groupView;
				view.setExpanded(false);
			}

			// Ejecutamos el nodo correspondiente si lo hubiera
			ExecuteNodeAsyncTask executeNodeTask = new ExecuteNodeAsyncTask((IXoneActivity) getActivity(), groupDataObject, handler, NODE_ONCOLLAPSE, 0, false,
					new Object[]{groupView}, null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				executeNodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			else
				executeNodeTask.execute();

			setSelection(-1);
		} catch (Exception e) {
			Activity activity = getActivity();
			if (activity instanceof IXoneActivity)
				((IXoneActivity)activity).handleError(e);
			else
				e.printStackTrace();
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Clicking a group selects it in the adapter before deciding whether it may toggle.
		setSelectedView(getSelectedView());
		listAdapter.setSelectedItem(groupPosition);

		boolean bCanExpand = true;

		// Only ContentFramePage rows are checked; their expanded flag picks whether allow-expand
		// or allow-collapse applies, and other row types always toggle.
		if (v instanceof ContentFramePage) {
			ContentFramePage frame = (ContentFramePage) v;
			if (!frame.isExpanded()) {
				if (!bAllowExpand)
					bCanExpand = false;
			} else {
				if (!bAllowCollapse)
					bCanExpand = false;
			}
		}

		// Returning true consumes the click and blocks the toggle, e.g. an expanded frame with
		// allow-collapse false stays open.
		return !bCanExpand;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		try {
			// Child taps run the child content's selecteditem node on the group's row object, with
			// no header offset and the child id cast to int as the row reference.
			setSelectedView(getSelectedView());
			IXoneCollection collection = dataObject.Contents(sContentsName);
			if (collection == null)
				return true;

			IXoneObject rowObject = collection.get(groupPosition);
			if (rowObject == null)
				return true;

			// The group row must have a first contents collection before the child tap is handled.
			IXoneCollection containerObject = rowObject.Contents(0);
			if (containerObject == null)
				return true;

			if (TextUtils.isEmpty(sContentChildName))
				return true;

			executeSelectedItem(rowObject, sContentChildName, 0, childPosition, (int)id, v);
			// Normal paths consume the click; false is returned only after an exception.
			return true;
		} catch (Exception e) {
			Activity activity = getActivity();
			if (activity instanceof IXoneActivity)
				((IXoneActivity)activity).handleError(e);
			else
				e.printStackTrace();
		}
		return false;
	}

	@Override
	public void refreshCurrentItem() throws Exception {
		// Refreshes the adapter's currently selected position.
		refreshItem(listAdapter.getSelectedItem());
	}

	@Override
	public void refreshItem(int nPosition) throws Exception {
		// The cached item's ID type picks the lookup: text by ID (empty text throws), Long by long
		// ID and any other Number by int index; other types throw.
		IListItem cachedItem = listAdapter.getItem(nPosition);
		if (cachedItem instanceof ListItemCachedV3) {
			ListItemCachedV3 listItemCached = (ListItemCachedV3) cachedItem;
			Object rowId = listItemCached.getID();
			IXoneObject rowObject;
			if (rowId instanceof CharSequence)
			{
				String sObjectID = rowId.toString();
				if (TextUtils.isEmpty(sObjectID))
					throw new NullPointerException("refreshItem(): Error, cannot get object id");
				else
					rowObject = dataObject.Contents(sContentsName).get(sObjectID);
			}
			else if (rowId instanceof Long)
			{
				long lObjectID = (long)rowId;
				rowObject = dataObject.Contents(sContentsName).get(lObjectID);
			}
			else if (rowId instanceof Number)
			{
				int nObjectID = ((Number) rowId).intValue();
				rowObject = dataObject.Contents(sContentsName).get(nObjectID);
			}
			else // If not found, throw an exception
				throw new NullPointerException("refreshItem(): Error, cannot get object");
			
			listItemCached.refreshItemCache(rowObject);
			// The adapter is notified directly on the UI thread and through a posted runnable
			// elsewhere.
			if (Utils.isUiThread())
				listAdapter.notifyDataSetChanged();
			else
			{
				Runnable itemRefreshRunnable = new Runnable() {
					
					@Override
					public void run() {
						listAdapter.notifyDataSetChanged();
					}
				};
				
				Utils.runOnUiThread(itemRefreshRunnable, this);
			}
		}
	}

}
