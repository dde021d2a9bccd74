package com.pelvera.android.framework.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.callbacks.EditViewHyperOnResumeCallback;
import com.pelvera.android.framework.callbacks.OnBeforeEditCallback;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.handlers.EditViewHyperHandler;
import com.pelvera.android.framework.listeners.OnDragListenerCompatibility;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.runnables.EditViewHyperDoRelayoutRunnable;
import com.pelvera.android.framework.runnables.EditViewHyperGoToGroupRunnable;
import com.pelvera.android.framework.runnables.EditViewHyperRefreshRunnable;
import com.pelvera.android.framework.views.CustomDrawerLayout;
import com.pelvera.android.framework.views.EditContentPager;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IHardware;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneEvaluatorNotifier;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * Edit view of one object. Every group of the collection's layout becomes a tab with its own
 * content pager; groups with a "drawer" attribute ("left" or "right") become side drawers
 * instead. The object comes from the intent: a pushed or orphan object, a new object, or one
 * picked by ID or index from a collection (by name, or a contents collection of the parent
 * activity's object). Before the view is built the "onbeforeedit" event (or the "before-edit"
 * node) runs; once it is built, "onafteredit" (or "after-edit").
 */
public class EditViewHyper extends XoneBaseActivity implements IXoneEvaluatorNotifier {

	private static final int REQUEST_EDIT_CHILD = 503;

	private EditViewHyperHandler editHandler;
	private CustomDrawerLayout vDrawerLayout;
	private LinearLayout vMainLayout;
	private HorizontalScrollView vTabsScroll;
	private LinearLayout vTabsContainer;
	private FrameLayout vTabContent;
	private ImageView vObsaraIcon;
	private final ArrayList<String> lstTabGroups = new ArrayList<>();
	private OnDragListenerCompatibility onDragListener;
	private IHardware obsaraManager;
	private String sCurrentGroup;
	private int nZoomX = 100;
	private int nZoomY = 100;
	private boolean bIsRefreshing;
	private boolean bRefreshChildren;
	private boolean bIsViewCreated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bIsCreating = true;
		editHandler = new EditViewHyperHandler(this);
		setLoadingScreen(new LoadingScreenDialog(this));
		try {
			final Intent intent = getIntent();
			applyWindowAttributes(intent);

			bSaveAndQuit = intent.getBooleanExtra("saveandquit", false);
			setEditMask(intent.getIntExtra("maskedit", 0xFF));

			final IXoneObject dataObject = resolveDataObject(intent);
			if (dataObject == null)
				throw new IllegalStateException("EditViewHyper: cannot find the object to edit");

			setDataObject(dataObject);
			dataCollection = dataObject.getOwnerCollection();
			postFieldEvaluations(dataObject);

			xoneApp.get().addActivityToStack(this, getActivityID());
			xoneApp.get().setLastEditView(this);

			createBaseLayout(intent.getStringExtra("bgcolor"));
			createDispatcher();

			// The view itself is built once the "before edit" step has finished.
			getHandler().sendEmptyMessage(Utils.EDITVIEW_DOBEFOREEDIT);
		} catch (Exception e) {
			bExitAfterError = true;
			handleError(e, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					finish();
				}
			});
		} finally {
			bIsCreating = false;
		}
	}

	private void applyWindowAttributes(Intent intent) {
		final String sKeyboard = intent.getStringExtra("window-keyboard-behaviour");
		if (!TextUtils.isEmpty(sKeyboard)) {
			if ("resize".equalsIgnoreCase(sKeyboard))
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			else if ("pan".equalsIgnoreCase(sKeyboard))
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			else if ("hidden".equalsIgnoreCase(sKeyboard))
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		if (intent.getBooleanExtra("fullscreen", false))
			enableFullScreen();
	}

	/**
	 * Finds the object to edit from the intent extras.
	 */
	private IXoneObject resolveDataObject(Intent intent) throws Exception {
		final xoneApp app = xoneApp.get();
		final IXoneApp appData = getAppData();
		if (appData == null)
			throw new NullPointerException("appData == null");

		final int nOrphanHashCode = intent.getIntExtra("orphanObjectHashCode", -1);
		if (nOrphanHashCode != -1) {
			nOrphanObjectHashCode = nOrphanHashCode;
			final IXoneObject orphan = app.getEditObject(nOrphanHashCode);
			if (orphan != null)
				return orphan;
		}

		if (intent.getBooleanExtra("pushobject", false) && intent.hasExtra("parentID")) {
			final IXoneObject pushed = app.getEditObject(intent.getIntExtra("parentID", 0));
			if (pushed != null)
				return pushed;
		}

		IXoneCollection collection = null;
		final String sContentName = intent.getStringExtra("contentName");
		if (!TextUtils.isEmpty(sContentName) && intent.hasExtra("parentID")) {
			final IXoneObject parentObject = findParentObject(intent.getIntExtra("parentID", 0));
			if (parentObject != null)
				collection = parentObject.Contents(sContentName);
		}
		if (collection == null) {
			final String sCollName = intent.getStringExtra("collname");
			if (!TextUtils.isEmpty(sCollName))
				collection = appData.GetCollection(sCollName);
		}
		if (collection == null)
			throw new IllegalArgumentException("EditViewHyper: no collection given for the object to edit");

		if (intent.getBooleanExtra("newobject", false))
			return collection.CreateObject();

		final String sId = intent.getStringExtra("ID");
		if (!TextUtils.isEmpty(sId)) {
			final IXoneObject byId = collection.get(sId);
			if (byId != null)
				return byId;
		}

		final int nIndex = intent.getIntExtra("index", -1);
		if (nIndex >= 0)
			return collection.get(nIndex);

		return null;
	}

	/**
	 * Computes a stored object's ext-formula fields in the background; each value comes back to
	 * FieldEvaluated.
	 */
	private void postFieldEvaluations(IXoneObject dataObject) {
		final IXmlNode formulas = dataObject.GetNode("ext-formula");
		if (formulas == null || !(dataObject instanceof XoneDataObject) || ((XoneDataObject) dataObject).IsNew())
			return;
		final XoneApplication appData = ((XoneDataObject) dataObject).getOwnerApp();
		appData.setEvalNotifier(this);
		final IXmlNodeList params = formulas.SelectNodes("param");
		for (int i = 0; i < params.count(); i++)
			appData.PostFieldEvaluation((XoneDataObject) dataObject, params.get(i).getAttrValue("name"));
	}

	/**
	 * A value computed for this window's object goes into its field, which is then refreshed.
	 */
	@Override
	public void FieldEvaluated(Object oRowId, String sFieldName, Object oValue) {
		final IXoneObject dataObject = getDataObject();
		try {
			if (!(dataObject instanceof XoneDataObject) || !String.valueOf(oRowId).equals(dataObject.GetObjectIdString()))
				return;
			((XoneDataObject) dataObject).PutEvaluatedValue(sFieldName, oValue);
			Refresh(new HashSet<>(Collections.singleton(sFieldName)));
		} catch (Exception e) {
			handleError(e);
		}
	}

	private static IXoneObject findParentObject(int nParentId) {
		final android.util.SparseArray<java.lang.ref.WeakReference<IXoneActivity>> stack = xoneApp.get().getActivityStack();
		final java.lang.ref.WeakReference<IXoneActivity> reference = stack.get(nParentId);
		final IXoneActivity parent = reference == null ? null : reference.get();
		if (parent != null)
			return parent.getDataObject();
		return xoneApp.get().getEditObject(nParentId);
	}

	/**
	 * Drawer layout holding the main column (tab bar over the group content) and the drawer
	 * groups.
	 */
	private void createBaseLayout(String sBackgroundColor) {
		vDrawerLayout = new CustomDrawerLayout(this);
		vDrawerLayout.setId(R.id.group_drawer_layout);

		vMainLayout = new LinearLayout(this);
		vMainLayout.setId(R.id.editmainframe);
		vMainLayout.setOrientation(LinearLayout.VERTICAL);
		vMainLayout.setBackgroundColor(StringUtils.SafeToColor(sBackgroundColor, Color.WHITE));

		final LinearLayout vTabBar = new LinearLayout(this);
		vTabBar.setOrientation(LinearLayout.HORIZONTAL);
		vTabBar.setGravity(Gravity.CENTER_VERTICAL);
		vTabsScroll = new HorizontalScrollView(this);
		vTabsScroll.setId(R.id.tabs_container_horizontal_scroll);
		vTabsScroll.setHorizontalScrollBarEnabled(false);
		vTabsContainer = new LinearLayout(this);
		vTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		vTabsScroll.addView(vTabsContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		vTabBar.addView(vTabsScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		vObsaraIcon = new ImageView(this);
		vObsaraIcon.setImageResource(android.R.drawable.stat_sys_data_bluetooth);
		vObsaraIcon.setVisibility(View.GONE);
		vTabBar.addView(vObsaraIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		vMainLayout.addView(vTabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		vTabContent = new FrameLayout(this);
		vTabContent.setId(R.id.tabcontent);
		vMainLayout.addView(vTabContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		vDrawerLayout.addView(vMainLayout, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(vDrawerLayout);
	}

	/**
	 * Builds the tabs, the group views and the drawers from the collection layout.
	 */
	private void createEditView() throws Exception {
		final IXoneObject dataObject = getDataObject();
		final IXoneCollection collection = dataObject.getOwnerCollection();
		XoneViewLayoutV2 viewLayout = collection.getViewLayout();
		if (viewLayout == null)
			throw new IllegalStateException("EditViewHyper: collection " + collection.getName() + " has no layout");
		// Each window gets its own copy of the edit layout (mask 1), hosted by its object.
		viewLayout = viewLayout.clone(1);
		viewLayout.setHost(dataObject);
		setXoneViewLayout(viewLayout);

		final XoneDataLayout rootLayout = viewLayout.getRootLayout();
		if (rootLayout == null)
			return;

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int nScreenWidth = getMaxScreenWidth() > 0 ? getMaxScreenWidth() : metrics.widthPixels;
		final int nScreenHeight = getMaxScreenHeight() > 0 ? getMaxScreenHeight() : metrics.heightPixels - Utils.getStatusBarHeight(getWindow());

		removeGroupViews();
		lstTabGroups.clear();
		final List<String> lstGroups = rootLayout.getOrderedKeys();
		int nTabIndex = 0;
		for (final String sGroup : lstGroups) {
			final XoneDataLayout groupLayout = rootLayout.get(sGroup);
			if (groupLayout == null || groupLayout.isHidden())
				continue;
			final String sDrawer = collection.GroupPropertyValue(sGroup, "drawer");
			if (!TextUtils.isEmpty(sDrawer) && !"false".equalsIgnoreCase(sDrawer)) {
				addDrawerGroup(sGroup, sDrawer, groupLayout, nScreenWidth, nScreenHeight);
				continue;
			}
			lstTabGroups.add(sGroup);
			addTabHeader(dataObject, collection, sGroup, nTabIndex++);
			final EditGroupView vGroupView = new EditGroupView(this);
			vGroupView.initEditGroupView(getHandler(), dataObject, groupLayout, sGroup, nScreenWidth, nScreenHeight);
			vGroupView.setTag(Utils.getTagFormat("##GROUP##", sGroup));
			vGroupView.setVisibility(View.GONE);
			vTabContent.addView(vGroupView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			vGroupView.createView(nScreenWidth, nScreenHeight, nZoomX, nZoomY);
		}
		// A single group needs no tab bar.
		vTabsScroll.setVisibility(lstTabGroups.size() > 1 ? View.VISIBLE : View.GONE);

		if (!lstTabGroups.isEmpty()) {
			final String sFirst = (sCurrentGroup != null && lstTabGroups.contains(sCurrentGroup)) ? sCurrentGroup : lstTabGroups.get(0);
			sCurrentGroup = null;
			doGoToGroupInternal(sFirst, null, null, null);
		}
		bIsViewCreated = true;
	}

	private void addTabHeader(IXoneObject dataObject, IXoneCollection collection, String sGroup, int nIndex) throws Exception {
		final EditTabHeaderItem vTab = new EditTabHeaderItem(this);
		String sCaption = collection.GroupPropertyValue(sGroup, "name");
		if (TextUtils.isEmpty(sCaption))
			sCaption = sGroup;
		vTab.Refresh(dataObject, sGroup, sCaption, nIndex,
				collection.GroupPropertyValue(sGroup, "onlostfocus"),
				collection.GroupPropertyValue(sGroup, "onfocus"));
		// Refresh takes the group properties by the text; the tag must stay the group id.
		vTab.setTag(sGroup);
		final int nMinWidth = (int) Utils.toPixels(this, 90);
		vTab.setMinWidth(nMinWidth);
		vTabsContainer.addView(vTab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) Utils.toPixels(this, 48)));
	}

	private void addDrawerGroup(String sGroup, String sDrawer, XoneDataLayout groupLayout, int nScreenWidth, int nScreenHeight) throws Exception {
		final EditDrawerGroupView vDrawer = new EditDrawerGroupView(this);
		vDrawer.setDrawerGroupId(sGroup);
		vDrawer.setTouchScrollMargin(EditDrawerGroupView.DEFAULT_TOUCH_SCROLL_MARGIN);
		final int nDrawerWidth = (int) (nScreenWidth * 0.8f);
		vDrawer.initEditGroupView(getHandler(), getDataObject(), groupLayout, sGroup, nDrawerWidth, nScreenHeight);
		vDrawer.setTag(Utils.getTagFormat("##GROUP##", sGroup));
		vDrawer.setBackgroundColor(Color.WHITE);
		final DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(nDrawerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = "right".equalsIgnoreCase(sDrawer) ? GravityCompat.END : GravityCompat.START;
		vDrawerLayout.addView(vDrawer, params);
		if (getDispatcher() != null)
			getDispatcher().addFixedGroup(sGroup);
		vDrawer.createView(nDrawerWidth, nScreenHeight, nZoomX, nZoomY);
	}

	private void removeGroupViews() {
		if (vTabContent != null) {
			for (int i = 0; i < vTabContent.getChildCount(); i++)
				cleanGroup(vTabContent.getChildAt(i));
			vTabContent.removeAllViews();
		}
		if (vTabsContainer != null)
			vTabsContainer.removeAllViews();
		if (vDrawerLayout != null) {
			for (int i = vDrawerLayout.getChildCount() - 1; i >= 0; i--) {
				final View vChild = vDrawerLayout.getChildAt(i);
				if (vChild instanceof EditDrawerGroupView) {
					cleanGroup(vChild);
					vDrawerLayout.removeView(vChild);
				}
			}
		}
		setTabSelected(null);
		setTabNewSelected(null);
	}

	private static void cleanGroup(View vGroup) {
		if (!(vGroup instanceof EditGroupView))
			return;
		final EditContentPager vPager = ((EditGroupView) vGroup).getContentPager();
		if (vPager != null)
			vPager.cleanAll();
	}

	//region Before / after edit

	/**
	 * Runs the "onbeforeedit" script event. True when there was one (the view is then built when
	 * it finishes).
	 */
	public boolean doBeforeEditCallback() {
		final EventHolderList callbacks = getEventCallback("onbeforeedit");
		if (callbacks == null)
			return false;
		final EventCallbackAsyncTask task = new EventCallbackAsyncTask(this, getDataObject(), getHandler(), callbacks, null, null,
				new EventCallbackAsyncTask.OnEventFinishedCallback() {
					@Override
					public void onEventFinished(ArrayList<Object> lstScriptResults) {
						// A script returning false cancels the edition.
						for (Object result : lstScriptResults) {
							if (Boolean.FALSE.equals(result)) {
								onBeforeEditFinished(false);
								return;
							}
						}
						onBeforeEditFinished(true);
					}
				});
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		return true;
	}

	/**
	 * Runs the collection's "before-edit" node, if any, and then builds the view.
	 */
	public void doBeforeEditNode() {
		final IXoneObject dataObject = getDataObject();
		if (dataObject == null)
			return;
		if (dataObject.GetNode("before-edit") == null) {
			onBeforeEditFinished(true);
			return;
		}
		try {
			new ExecuteNodeAsyncTask(this, dataObject, getHandler(), "before-edit", 0, false, null, new OnBeforeEditCallback(this))
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * End of the before-edit step: builds the view and asks for the after-edit step, or closes
	 * the window when the step failed.
	 */
	public void onBeforeEditFinished(boolean bOk) {
		bBeforeEditOk = bOk;
		if (!bOk) {
			finishEditViewActivity();
			return;
		}
		try {
			createEditView();
			getHandler().sendEmptyMessage(Utils.EDITVIEW_DOAFTEREDIT);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public boolean doAfterEditCallback() {
		final EventHolderList callbacks = getEventCallback("onafteredit");
		if (callbacks == null)
			return false;
		new EventCallbackAsyncTask(this, getDataObject(), getHandler(), callbacks, null, null, null)
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		return true;
	}

	public void doAfterEditNode() {
		final IXoneObject dataObject = getDataObject();
		if (dataObject == null || dataObject.GetNode("after-edit") == null)
			return;
		try {
			new ExecuteNodeAsyncTask(this, dataObject, getHandler(), "after-edit").executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} catch (Exception e) {
			handleError(e);
		}
	}

	//endregion

	//region Groups and tabs

	public void goToGroup(String sGroup, String sGoToProp) {
		goToGroup(sGroup, sGoToProp, null, null);
	}

	public void goToGroup(String sGroup, String sGoToProp, String sAnimationIn, String sAnimationOut) {
		runOnUiThread(new EditViewHyperGoToGroupRunnable(this, sGroup, sGoToProp, sAnimationIn, sAnimationOut));
	}

	/**
	 * Shows the group (tab) sGroup, with optional enter and exit animations, and focuses
	 * sGoToProp when given. Must run on the UI thread.
	 */
	public void doGoToGroupInternal(String sGroup, String sGoToProp, String sAnimationIn, String sAnimationOut) throws Exception {
		if (TextUtils.isEmpty(sGroup) || vTabContent == null)
			return;
		final View vNewGroup = vTabContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
		if (vNewGroup == null) {
			// A drawer group is opened instead.
			if (!TextUtils.isEmpty(sGroup))
				openDrawerGroup(sGroup);
			return;
		}
		final View vOldGroup = TextUtils.isEmpty(sCurrentGroup) ? null : vTabContent.findViewWithTag(Utils.getTagFormat("##GROUP##", sCurrentGroup));
		if (vOldGroup != null && vOldGroup != vNewGroup) {
			if (!TextUtils.isEmpty(sAnimationOut)) {
				final Animation animation = TransitionManager.createAnimation(this, sAnimationOut, 300);
				if (animation != null)
					vOldGroup.startAnimation(animation);
			}
			vOldGroup.setVisibility(View.GONE);
		}
		vNewGroup.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(sAnimationIn)) {
			final Animation animation = TransitionManager.createAnimation(this, sAnimationIn, 300);
			if (animation != null)
				vNewGroup.startAnimation(animation);
		}
		sCurrentGroup = sGroup;
		sLastGroupSelected = sGroup;
		// The dispatcher builds the controls of the shown group only.
		if (getDispatcher() != null)
			getDispatcher().setCurrentGroup(sGroup);

		final EditTabHeaderItem vTab = vTabsContainer.findViewWithTag(sGroup);
		updateTabsState(vTab);
		setTabSelected(vTab);
		setTabNewSelected(null);
		if (vTab != null) {
			final String sOnFocus = vTab.getOnFocus();
			if (!TextUtils.isEmpty(sOnFocus))
				executeNode(sOnFocus);
			vTabsScroll.requestChildFocus(vTabsContainer, vTab);
		}
		if (!TextUtils.isEmpty(sGoToProp))
			setControlFocus(sGoToProp);
	}

	private void updateTabsState(EditTabHeaderItem vSelected) {
		for (int i = 0; i < vTabsContainer.getChildCount(); i++) {
			final View vChild = vTabsContainer.getChildAt(i);
			if (!(vChild instanceof EditTabHeaderItem))
				continue;
			final EditTabHeaderItem vTab = (EditTabHeaderItem) vChild;
			final boolean bSelected = vTab == vSelected;
			vTab.setAlpha(bSelected ? 1f : 0.6f);
			vTab.setTextColor(bSelected ? vTab.getForecolorEnabled() : vTab.getForecolorDisable());
			vTab.setBackgroundColor(bSelected ? vTab.getBackgroundColorEnabled() : vTab.getBackgroundColorDisable());
		}
	}

	/**
	 * Runs the "onlostfocus" node of the tab being left.
	 */
	public void doLostTabFocus() {
		final EditTabHeaderItem vTab = getTabSelected();
		if (vTab == null)
			return;
		final EditTabHeaderItem vNew = getTabNewSelected();
		if (vNew != null && vNew.getIndex() == vTab.getIndex())
			return;
		final String sOnLostFocus = vTab.getOnLostFocus();
		if (!TextUtils.isEmpty(sOnLostFocus))
			executeNode(sOnLostFocus);
	}

	private void executeNode(String sNode) {
		final IXoneObject dataObject = getDataObject();
		if (dataObject == null)
			return;
		EditViewExecuteNode.getThread(this, dataObject, getHandler(), sNode, 0, false, null, null).start();
	}

	public int getTabHeight() {
		if (vTabsScroll == null || vTabsScroll.getVisibility() != View.VISIBLE)
			return 0;
		return vTabsScroll.getHeight();
	}

	@Override
	public void ShowTabById(String strIdGroup, String strGroupLabel, int nBreadcrumbLevel, String strTitleFrame, int nBreadCrumbSection) throws Exception {
		goToGroup(strIdGroup, null);
	}

	@Override
	public void showTabContent(boolean shouldShow, String controlName, int id, String name, int show) throws Exception {
		final EditTabHeaderItem vTab = getTabSelected();
		if (vTab != null)
			goToGroup((String) vTab.getTag(), controlName);
	}

	@Override
	public void showTabContent(boolean shouldShow, String controlName, int id, String name, int show, String collectionName) throws Exception {
		final EditTabHeaderItem vTab = getTabSelected();
		if (vTab == null)
			return;
		// The sixth argument is the tag of the control to bring into view.
		doGoToGroupInternal((String) vTab.getTag(), null, null, null);
		if (!TextUtils.isEmpty(collectionName)) {
			final View vControl = vTabContent.findViewWithTag(collectionName);
			if (vControl != null)
				vControl.requestFocus();
		}
	}

	@Override
	public int getFixedGroupsHeight() {
		return 0;
	}

	@Override
	public int getFixedGroupsWidth() {
		return 0;
	}

	//endregion

	//region Refresh and relayout

	@Override
	public void Refresh(HashSet<String> lstFields) {
		Refresh(false, lstFields);
	}

	@Override
	public void Refresh(boolean bDoCustomNode, HashSet<String> lstFields) {
		runOnUiThread(new EditViewHyperRefreshRunnable(this, bDoCustomNode, lstFields));
	}

	/**
	 * Refreshes every group (all fields, or only lstFields). With bDoCustomNode the window's
	 * refresh node runs first.
	 */
	public void doRefreshInternal(boolean bDoCustomNode, HashSet<String> lstFields) {
		if (!bIsViewCreated || isDestroyedCompat())
			return;
		try {
			setIsRefreshing(true);
			if (bDoCustomNode && getOnRefreshNode() != null) {
				final String sNodeName = getOnRefreshNode().getAttrValue("name");
				if (!TextUtils.isEmpty(sNodeName))
					getDataObject().ExecuteNode(sNodeName);
			}
			refreshGroups(vTabContent, lstFields);
			refreshGroups(vDrawerLayout, lstFields);
		} catch (Exception e) {
			handleError(e);
		} finally {
			setIsRefreshing(false);
		}
	}

	private void refreshGroups(ViewGroup vParent, HashSet<String> lstFields) throws Exception {
		if (vParent == null)
			return;
		for (int i = 0; i < vParent.getChildCount(); i++) {
			final View vChild = vParent.getChildAt(i);
			if (!(vChild instanceof EditGroupView))
				continue;
			final EditGroupView vGroup = (EditGroupView) vChild;
			final EditContentPager vPager = vGroup.getContentPager();
			if (vPager == null)
				continue;
			vPager.refreshContentView(this, vGroup.getDataLayout(), vGroup.getWidth(), vGroup.getHeight(), true, lstFields, nZoomX, nZoomY);
		}
	}

	@Override
	public void refreshValueInternal(LinkedHashSet<String> fields) throws Exception {
		doRefreshInternal(false, fields == null ? null : new HashSet<>(fields));
	}

	@Override
	public int relayout() {
		runOnUiThread(new EditViewHyperDoRelayoutRunnable(this));
		return 0;
	}

	/**
	 * Builds the whole view again (layout, tabs and groups), keeping the current group.
	 */
	public void doRelayoutInternal() {
		if (isDestroyedCompat() || getDataObject() == null)
			return;
		try {
			// The collection's layout is built again (attributes may have changed) and copied.
			final XoneViewLayoutV2 viewLayout = getDataObject().getOwnerCollection().getViewLayout();
			if (viewLayout != null)
				viewLayout.rebuild();
			createEditView();
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void setIsRefreshing(boolean value) {
		bIsRefreshing = value;
	}

	@Override
	public boolean isRefreshing() {
		return bIsRefreshing;
	}

	@Override
	public void setRefreshChildren(boolean force) {
		bRefreshChildren = force;
	}

	@Override
	public void setScrollSelected(int childIndex, int additionalValue) {
		nScrollXSelected = childIndex;
		nScrollYSelected = additionalValue;
	}

	/**
	 * Asks the list shown by property sProp to redraw its rows.
	 */
	public void refreshContentListAdapters(String sProp) throws Exception {
		final ICollectionListView vList = findCollectionListView(sProp);
		if (vList != null)
			vList.updateFooterState(2);
	}

	public void updateContentFooter(String sProp, int nState) throws Exception {
		final ICollectionListView vList = findCollectionListView(sProp);
		if (vList != null)
			vList.updateFooterState(nState);
	}

	private ICollectionListView findCollectionListView(String sProp) {
		if (TextUtils.isEmpty(sProp))
			return null;
		final View vRoot = findViewById(android.R.id.content);
		return findCollectionListView(vRoot, sProp);
	}

	private static ICollectionListView findCollectionListView(View vView, String sProp) {
		if (vView == null)
			return null;
		if (vView instanceof ICollectionListView && sProp.equals(vView.getTag()))
			return (ICollectionListView) vView;
		if (vView instanceof ViewGroup) {
			final ViewGroup vGroup = (ViewGroup) vView;
			for (int i = 0; i < vGroup.getChildCount(); i++) {
				final ICollectionListView vFound = findCollectionListView(vGroup.getChildAt(i), sProp);
				if (vFound != null)
					return vFound;
			}
		}
		return null;
	}

	@Override
	public boolean setControlFocus(String frameInfo) {
		if (TextUtils.isEmpty(frameInfo))
			return false;
		try {
			final View vControl = findControlByName(frameInfo);
			if (vControl == null)
				return false;
			final View vEditable = vControl.findViewById(R.id.edittext);
			return (vEditable != null ? vEditable : vControl).requestFocus();
		} catch (Exception e) {
			handleError(e);
			return false;
		}
	}

	//endregion

	//region Other objects and windows

	@Override
	public void editCustomObject(IXoneObject dataObject) {
		editCustomObject(dataObject, REQUEST_EDIT_CHILD);
	}

	@Override
	public void editCustomObject(IXoneObject dataObject, int nRequestCode) {
		if (dataObject == null)
			return;
		try {
			final IXoneCollection collection = dataObject.getOwnerCollection();
			if (collection == null)
				return;
			final Intent intent = getTargetEditView(collection);
			intent.putExtra("collname", collection.getName());
			intent.putExtra("saveandquit", true);
			final int nIndex = collection.ObjectIndex(dataObject);
			intent.putExtra("index", nIndex);
			if (nIndex == -1) {
				final int nHashCode = dataObject.hashCode();
				intent.putExtra("orphanObjectHashCode", nHashCode);
				xoneApp.get().pushObject(dataObject, nHashCode);
			}
			if (collection.getOwnerObject() != null) {
				final Integer nParentId = xoneApp.get().getRandomNumberGenerator().nextInt();
				intent.putExtra("pushobject", true);
				intent.putExtra("parentID", nParentId);
				xoneApp.get().pushObject(dataObject, nParentId);
			}
			addAnimations(intent, collection);
			startActivityForResult(intent, nRequestCode);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void startReplicator() {
		Utils.startReplicator(getApplicationContext(), "EditViewHyper", null, null);
	}

	@Override
	public void HandleErrors(int nError, CharSequence sTitle, CharSequence sMessage) {
		if (!TextUtils.isEmpty(sMessage)) {
			final String sErrorMessage = sMessage.toString();
			if ("##EXIT##".equals(sErrorMessage)) {
				finishEditViewActivity(11);
				return;
			}
			if ("##EXITAPP##".equals(sErrorMessage)) {
				xoneApp.closeAllActivities(true, true);
				return;
			}
		}
		showInfoMessageDialog(nError, sTitle, sMessage);
	}

	/**
	 * Saves and/or closes the window as asked by the flags of EditViewExecuteNode, running the
	 * window's extra node first when there is one.
	 */
	public void doExtExecute(int nFlags) {
		final IXoneObject dataObject = getDataObject();
		if (dataObject == null)
			return;
		final IXmlNode extNode = getExtExecuteNode();
		final String sExtNode = extNode == null ? null : extNode.getAttrValue("name");
		if (!TextUtils.isEmpty(sExtNode)) {
			EditViewExecuteNode.getRunnable(this, dataObject, getHandler(), sExtNode, nFlags, false, null, null).run();
			return;
		}
		try {
			if ((nFlags & (EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE | EditViewExecuteNode.EXECUTENODE_SAVE_AFTER)) > 0)
				dataObject.Save();
			if ((nFlags & (EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_BEFORE | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER)) > 0)
				finishEditViewActivity(RESULT_OK);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Runs the "ondrop" node of the frame a view was dropped on.
	 */
	public void executeDragNode(String sPropName, String sFrameName) {
		final IXoneObject dataObject = getDataObject();
		if (dataObject == null)
			return;
		try {
			String sNode = dataObject.NodePropertyValue("frame", sFrameName, "ondrop");
			if (TextUtils.isEmpty(sNode))
				sNode = "ondrop";
			if (dataObject.GetNode(sNode) == null)
				return;
			EditViewExecuteNode.getThread(this, dataObject, getHandler(), sNode, 0, false, new Object[]{sPropName, sFrameName}, null).start();
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * The first CoordinatorLayout of the window (snackbars attach to it), or null.
	 */
	public View findCoordinatorLayout() {
		return findCoordinatorLayout(findViewById(android.R.id.content));
	}

	private static View findCoordinatorLayout(View vView) {
		if (vView instanceof androidx.coordinatorlayout.widget.CoordinatorLayout)
			return vView;
		if (vView instanceof ViewGroup) {
			final ViewGroup vGroup = (ViewGroup) vView;
			for (int i = 0; i < vGroup.getChildCount(); i++) {
				final View vFound = findCoordinatorLayout(vGroup.getChildAt(i));
				if (vFound != null)
					return vFound;
			}
		}
		return null;
	}

	public View.OnDragListener getOnDragListener() {
		if (onDragListener == null)
			onDragListener = new OnDragListenerCompatibility(this);
		return onDragListener;
	}

	/**
	 * No Obsara barcode reader is attached to the edit view by this runtime, so reader messages
	 * are ignored.
	 */
	public IHardware getObsaraManager() {
		return obsaraManager;
	}

	/**
	 * Reader state icon: 0 connected, anything else disconnected.
	 */
	public void showObsaraIcon(int nState, int nUnused) {
		if (vObsaraIcon == null)
			return;
		vObsaraIcon.setVisibility(View.VISIBLE);
		vObsaraIcon.setAlpha(nState == 0 ? 1f : 0.3f);
	}

	@Override
	public Handler getHandler() {
		return editHandler != null ? editHandler : super.getHandler();
	}

	/**
	 * The XoneBaseActivity handler, for the messages this window does not handle itself.
	 */
	public Handler getSuperHandler() {
		return super.getHandler();
	}

	@Override
	public void finishEditViewActivity() {
		finishEditViewActivity(getResultCode());
	}

	@Override
	public void finishEditViewActivity(int nResultCode) {
		setResultCode(nResultCode);
		if (Utils.isUiThread()) {
			setResult(nResultCode);
			finish();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setResult(nResultCode);
					finish();
				}
			});
		}
	}

	//endregion

	//region Lifecycle

	@Override
	public boolean isPaused() {
		return !isVisible();
	}

	@Override
	public boolean isLandscape() {
		return this instanceof EditViewHyperLandscape;
	}

	@Override
	public boolean isPortrait() {
		return this instanceof EditViewHyperPortrait;
	}

	@Override
	protected void onResume() {
		super.onResume();
		xoneApp.get().setLastEditView(this);
		if (bIsViewCreated)
			updateUsableScreenSizeAsync(new EditViewHyperOnResumeCallback(this, getResources().getConfiguration()));
	}

	/**
	 * After coming back to the window: the "onresumeedit" script event.
	 */
	public void doAfterOnResume(Configuration configuration) {
		final EventHolderList callbacks = getEventCallback("onresumeedit");
		if (callbacks == null)
			return;
		new EventCallbackAsyncTask(this, getDataObject(), getHandler(), callbacks, null, null, null)
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (bIsViewCreated)
			relayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child window may have changed this object's contents.
		if (requestCode == REQUEST_EDIT_CHILD && bIsViewCreated)
			Refresh(false, null);
		// A row picked from a linked field's list: its mapfld value goes into the field it links to.
		if (requestCode == Utils.ACTIVITY_MAPCOLL && resultCode == RESULT_OK && data != null && getDataObject() != null) {
			try {
				final String sLinkedTo = getDataObject().FieldPropertyValue(getPropSelected(), "linkedto");
				UpdateDataObjectValue(getDataObject(), sLinkedTo, new Object[]{data.getStringExtra("mapfld")});
			} catch (Exception e) {
				handleError(e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (getAppData() == null) {
			super.onBackPressed();
			return;
		}
		if (vDrawerLayout != null && (vDrawerLayout.isDrawerOpen(GravityCompat.START) || vDrawerLayout.isDrawerOpen(GravityCompat.END))) {
			vDrawerLayout.closeDrawers();
			return;
		}
		if (!updateLastFocusedView())
			return;
		final EventHolderList callbacks = getDataObject() == null ? null : getEventCallback("onback");
		if (callbacks != null) {
			new EventCallbackAsyncTask(this, getDataObject(), getHandler(), callbacks, null, null, null)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			return;
		}
		if (bSaveAndQuit && bBeforeEditOk) {
			// Saves the object and closes the window.
			getHandler().sendEmptyMessage(Utils.DOEXTEXECUTE_START);
			return;
		}
		finishEditViewActivity(RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		removeGroupViews();
		final xoneApp app = xoneApp.get();
		if (app != null && app.getLastEditView() == this)
			app.setLastEditView(null);
		super.onDestroy();
	}

	//endregion
}
