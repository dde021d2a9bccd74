/*
 * Shows a field's value as a drop-down list filled from a mapping collection, with an optional
 * label beside it, and writes the chosen item back to the data object. createView stores the
 * layout, sizing and style inputs and builds the label, the themed spinner and its backgrounds.
 * Refresh builds the view on its first call and otherwise re-reads styles, sizes and the enabled
 * state. The list comes either from a linked collection named by the field's linkedto, mapcol and
 * mapfld attributes, or from a comma-separated mapcol-values list copied into a generated
 * in-memory collection. A BackgroundContentThread loads rows into a XoneSpinnerAdapter;
 * updateFooterState(0) detaches the adapter before a load, and updateFooterState(1) reattaches it
 * and restores the selection from the field value, after which onItemSelected writes each new
 * choice back.
 */
package com.pelvera.android.framework.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.view.GravityCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneSpinnerAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.inputfilters.AllLowerCase;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneCollectionNotFoundException;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Serves as both the container of label and spinner and the spinner's own item-selected listener;
 * many of the list and content interface methods it implements are empty or return fixed values,
 * so only the selection, paging and footer hooks carry real behaviour.
 */
public class XOneSpinner extends LinearLayout implements IXoneView, IViewAssignable, NestedScrollingChild,
        IXoneViewInfo, IFloatingView, ICollectionListView, IEditBaseContent, AdapterView.OnItemSelectedListener {

    /**
     * bIsInContentsMode is true when the parent is a collection list; it turns off nested
     * scrolling in onTouchEvent and keeps lock handling from changing the spinner's enabled state.
     */
    private boolean bIsCreated, bStart, bEnd, bLast, bDisableEdit, bExternalEnabled, bIsInContentsMode, bIsLocked, bFloating, bLoadAsync,
            bFloatingTooltip, bShowCounter, bShowPasswordVisibilityToggle;
    /**
     * nElementsWidth adds up the width taken by the label, so the spinner gets nWidth minus this
     * amount; for example a 300 px control with a 100 px label leaves 200 px for the spinner.
     */
    private int nWidth, nHeight, nElementsWidth, nZoomX, nZoomY;
    private int nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor;
    private IXoneObject dataObject;
    private XoneDataLayout spinnerDataLayout, dropDownDataLayout;
    private SpinnerWrapper vSpinnerText;
    private XOneLabelOnly vLabel;
    private IXoneCollection dataCollection;
    private IXoneCSSBaseObject cssItem;
    private XoneCSSTextBox cssObj;
    private XoneSpinnerAdapter listAdapter;
    private List<FrameBitmapData> lstBitmaps;
    /**
     * Holds the task that is currently loading rows; startProgressThread cancels it before
     * starting a new one, and getMoreRecords waits on it before paging.
     */
    private BackgroundContentThread backDataThread;
    private IEditBaseContent vParent;
    private int nLastIndexObjectView;
    /**
     * Handles nested scrolling on API levels below Lollipop, where the View base class does not
     * provide it.
     */
    private final NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);
    private XoneViewInfo info;
    private String sProp;
    private ArrayList<PropData>  lstPropData;
    /**
     * Number of rows loaded per block; the collection's records-limit attribute replaces it, and
     * 50 is used when that attribute is missing or cannot be read.
     */
    private int nMaxRecordsBlock = 50;
    /**
     * Adapter position that matches the field's current value, or -1 when no row matches;
     * getSelectedItemFromLinked sets it and updateFooterState reads it.
     */
    private int currentSelectedItem;

    public XOneSpinner(Context context) {
        super(context);
    }

    public XOneSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XOneSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout spinnerDataLayout,
                           Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit, IXoneCSSBaseObject cssItem,
                           int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
                           int nZoomX, int nZoomY) throws Exception {

        this.vParent = vParent;
        this.dataObject = dataObject;
        this.spinnerDataLayout = spinnerDataLayout;

        this.bStart = bStart;
        this.bEnd = bEnd;
        this.bLast = bLast;
        this.bDisableEdit = bDisableEdit;
        this.cssItem = cssItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        // Starts with no selection; the first adapter attach after loading finds the matching row.
        this.currentSelectedItem = -1;

        // bIsCreated is set only after doCreateView returns, so if building throws, the flag stays
        // false and the next Refresh tries to create the view again.
        doCreateView();
        bIsCreated = true;
    }

    @Override
    public void handleError(Throwable e) {
        // Sends the error to the hosting activity when the context chain leads to one, and prints
        // the stack trace otherwise.
        final XoneBaseActivity activity = getActivity();
        if (null != activity) {
            activity.handleError(e);
        } else e.printStackTrace();
    }

    @Override
    public void setFloating(boolean bFloating) {
        this.bFloating = bFloating;
    }

    @Override
    public boolean isFloating() {
        return bFloating;
    }

    @Override
    public void refreshContentView(Context context, XoneDataLayout frameLayout, int nParentWidth, int nParentHeight, boolean isDisabled, HashSet<String> lst, int nZoomX, int nZoomY) {
        //do nothing
    }

    @Override
    public void refreshContentView(Context context, List<PropData> frameLayout, IXoneObject dataObject, int nParentWidth, int nParentHeight, HashSet<String> lst, int nZoomX, int nZoomY) {
        //do nothing
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout spinnerDataLayout, Boolean bDisableEdit,
                        IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                        int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {

        // The first Refresh on a view that was never built takes the create path, with start, end
        // and last all false, and skips the refresh steps.
        if (!bIsCreated) {
            createView(getContext(), app, vParent, dataObject, spinnerDataLayout, false, false, false, bDisableEdit, cssItem,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps,
                    nZoomX, nZoomY);

            return;
        }

        // bStart, bEnd and bLast are not updated here; they keep the values from the first
        // createView.
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.spinnerDataLayout = spinnerDataLayout;

        this.bDisableEdit = bDisableEdit;
        this.cssItem = cssItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // Reads the stored fields set above, so they have to be assigned before this call.
        doRefresh();
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        this.bExternalEnabled = bEnabled;
    }

    @Override
    public void onClick(View v) {
        //do nothing
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // do nothing
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // do nothing
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public void setCurrentDateTimeValue(String prop, String newDate, boolean bIsEnd) {
        //do nothing
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Inside a collection list the spinner does not start nested scrolls, so touch events
        // reach the base class unchanged.
        if (!bIsInContentsMode) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    stopNestedScroll();
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // The argument is ignored and nested scrolling is always turned on, through the base View
        // on Lollipop and later and through mChildHelper on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.setNestedScrollingEnabled(true);
        else
            mChildHelper.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return super.startNestedScroll(axes);
        else
            return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.stopNestedScroll();
        else
            mChildHelper.stopNestedScroll();
    }

    @Override
    public XoneViewInfo getXoneViewInfo() {
        // Built once, on the first call, from sProp and dataObject; later changes to either field
        // do not change the cached info.
        if (info == null)
            info = new XoneViewInfo("prop", sProp, dataObject);

        return info;
    }

    @Override
    public void showFrameInFullScreen(Context context, View viewToShow, String idFrame) {
        //do nothing
    }

    @Override
    public void addViewToContentList(View v) {
        //do nothing
    }

    @Override
    public void getMoreRecords() {
        // Waits up to one second for the previous block to finish; a timeout or failure of that
        // wait throws, goes to handleError, and no new block is started.
        try {
            if (null != backDataThread)
                backDataThread.get(1000, TimeUnit.MILLISECONDS);

            // Appends the next block of nMaxRecordsBlock rows to the existing adapter; unlike
            // startProgressThread it passes false as the fifth argument and uses spinnerDataLayout
            // instead of the drop-down layout.
            backDataThread = new BackgroundContentThread(this, dataCollection, spinnerDataLayout, listAdapter, false, null, nMaxRecordsBlock);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                backDataThread.execute(true);

        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void refreshItem(int index) {
        //do nothing
    }

    @Override
    public void refreshCurrentItem() {
        //do nothing
    }

    @Override
    public void refreshValue(IXoneObject xoneObject, String prop) {
        //do nothing
    }

    @Override
    public void refreshListAdapter() {
        //do nothing
    }

    @Override
    public int getLastIndexObjectView() {
        return nLastIndexObjectView;
    }

    @Override
    public List<PropData> getListPropData() {
        return lstPropData;
    }

    @Override
    public void setLastIndexObjectView(int nLastIndexObjectView) {
        this.nLastIndexObjectView = nLastIndexObjectView;
    }

    @Override
    public void refreshFooter(int visibility) {
        //do nothing
    }

    @Override
    public void setIsListViewRefreshing(boolean isRefreshing) {
        //do nothing
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return false;
    }

    @Override
    public void setRecordsEof(boolean bIsEof) {
        //do nothing
    }

    @Override
    public void goToOriginalUrl() {
        // do nothing
    }

    @Override
    public void setCurrentViewDataValue(Object[] value, boolean update) {
        //do nothing
    }

    @Override
    public void cleanAll() {
        //do nothing
    }

    @Override
    public void setCurrentViewDataValue(String propData, Object[] values, boolean update) {
        //do nothing
    }

    @Override
    public String getCellImgBK() {
        return null;
    }

    @Override
    public String getSelectedProperty() {
        return null;
    }

    @Override
    public IXoneObject getSelectedObject() {
        return null;
    }

    @Override
    public void cleanAll(boolean b, boolean bInvoked) {
        //do nothing
    }

    @Override
    public void cleanWebViews(boolean force, boolean onlyInvisibleWebViews) {
        //do nothing
    }

    @Override
    public void cleanWebViews(boolean force) {
        //do nothing
    }

    @Override
    public <T extends View> T getFooterView() {
        return null;
    }

    @Override
    public void updateFooterState(int visibility) {

        // Visibility 1 reattaches the filled adapter and restores the selection; visibility 0
        // detaches it while a new load runs, on API levels above 17 only; other values do nothing.
        if (visibility == 1) {

            vSpinnerText.setAdapter(listAdapter);
            // Resets the view's selected state; this is View.setSelected, not a list position,
            // which is set below.
            vSpinnerText.setSelected(false);

            // A field without a valid linkedto or linkedfield throws here; the error is only
            // printed, and currentSelectedItem keeps its previous value.
            try {
                getSelectedItemFromLinked();
            } catch (Exception eIgnore) {
                eIgnore.printStackTrace();
            }

            // When the field value matches a row, that row is selected in both the spinner and the
            // adapter; otherwise position getCount() is requested, one past the last row, which
            // onItemSelected ignores because of its bounds check.
            if(currentSelectedItem >= 0) {
                vSpinnerText.setSelection(currentSelectedItem, true);
                listAdapter.setSelectedItem(currentSelectedItem);
            } else {
                vSpinnerText.setSelection(listAdapter.getCount(), true);
            }

            // The listener is attached only after the selection has been restored.
            vSpinnerText.setOnItemSelectedListener(this);

        } else if (visibility == 0 && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            vSpinnerText.setAdapter(null);
        }
    }

    @Override
    public int getXOneWidth() {
        return 0;
    }

    @Override
    public int getXOneHeight() {
        return 0;
    }

    @Override
    public <T extends Activity> T getParentActivity() {
        // Uses the same context walk as getActivity, so the result is whatever that walk finds,
        // cast to the caller's type.
        return (T) this.<XoneBaseActivity>getActivity();
    }

    @Override
    public IXoneActivity getXoneActivity() {
        // Assumes vParent was set by createView or Refresh; before that this throws a
        // NullPointerException.
        return vParent.getXoneActivity();
    }

    @Override
    public boolean isAutoSave() {
        return false;
    }

    @Override
    public void doResultMapColl(Intent data) {
       //do nothing
    }

    @Override
    public Handler getUiHandler() {
        return null;
    }

    @Override
    public void createView(final Handler handler, String does, XoneDataLayout spinnerDataLayout, IXoneObject source, int nSourceIdx, int viewSize, int nScreenWidth, boolean bIsMax, int nZoomX, int nZoomY) {
        // do nothing
    }

    @Override
    public boolean getRecordsEof() {
        return true;
    }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        //do nothing
    }

    @Override
    public void animateProperty(Context ctx, View view, IXoneObject xoneObject, String prop, boolean bVisible,int visibility) {
        //do nothing
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public void setSelectedView(View selectedView) {
        //do nothing
    }

    @Override
    public void setSelectedView(View selectedView, boolean isFilterdable) {
        //do nothing
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public int getScreenWidth() {
        return 0;
    }

    @Override
    public int getScreenHeight() {
        return 0;
    }

    @Override
    public void animateFrame(Context ctx, View view, IXoneObject xoneObject, String frame, boolean bVisible, int visibility) {
        //do nothing
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Positions at or beyond the row count are ignored, which covers the getCount()
            // position that updateFooterState sets when nothing matches.
            if(position>=listAdapter.getCount())
                return;

            // Writes the chosen row back to the data object, then clears focus so the spinner does
            // not keep it after the choice.
            setMapValueFromAdapter(listAdapter, dataObject, sProp, position);
            vSpinnerText.clearFocus();
        } catch (Exception ex) {
            ErrorsJobs.ErrorMessage(this.getActivity().getHandler(), "", ex, dataObject.getOwnerApp());
        }
    }

    private void addAdapter() throws Exception {
        // Reuses the existing list when there is one, though the getListNodes call below replaces
        // it anyway.
        if (lstPropData == null)
            lstPropData = new ArrayList<>();
        else
            lstPropData.clear();

        // The mapping collection must have a view layout; without one, adapter setup stops with a
        // NullPointerException that names the collection.
        XoneViewLayoutV2 viewLayout = dataCollection.getViewLayout();
        if (null == viewLayout)
            throw new NullPointerException("View layout data not found for collection " + dataCollection.getName());

        // Works on a clone so that the lookups below do not touch the collection's shared layout.
        viewLayout = viewLayout.clone(4);
        List<String> mstrOrder = viewLayout.getRootLayout().getOrderedKeys();

        // Only the first visible entry of the root layout is used, so a layout without any visible
        // property cannot feed the list.
        if (mstrOrder.size() == 0)
            throw new IllegalArgumentException("Error, content " + sProp + " does not have visible properties");

        XoneDataLayout currentSpinnerDataLayout = viewLayout.getRootLayout().get(mstrOrder.get(0));
        // Rows are drawn with the first frame inside that entry; a plain property with no frame is
        // drawn with the entry itself.
        dropDownDataLayout = XoneViewLayoutV2.findFirstFrameLayout(currentSpinnerDataLayout);

        if (!dropDownDataLayout.isContainer()) {
            //A content has no frame, so use original data layout
            dropDownDataLayout = currentSpinnerDataLayout;
        }

        lstPropData = CollectionViewUtils.getListNodes(dataCollection, 8);

        // The adapter takes the field's linked column from getLinkedField, which is "title" for
        // mapcol-values lists, so rows and the stored value can be compared; -1 and the trailing
        // arguments are passed unchanged.
        listAdapter = new XoneSpinnerAdapter(getContext(), xoneApp.get(), dataObject, spinnerDataLayout,
                sProp, getLinkedField(dataObject, sProp), dataCollection, dropDownDataLayout, this, -1,
                nWidth, nHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps,
                nZoomX, nZoomY, 0, false);

        // Loads the collection data into the adapter in the background
        startProgressThread();
    }

    private void refreshAdapter() throws Exception {
        // The mapping collection is looked up again on every refresh, because a changed filter
        // attribute may have cleared it or replaced its filter.
        dataCollection = getMapCollection(dataObject, sProp);

        // A spinner created while disabled has no adapter yet, so it is built here.
        if (listAdapter == null) {
            // Reached when the spinner was first built while disabled, since only the enabled
            // create path builds an adapter; the block size is read here for the same reason.
            nMaxRecordsBlock = Utils.getIntegerValue(dataCollection.CollPropertyValue("records-limit"), 50);
            addAdapter();
            return;
        }

        // With an existing adapter, only the rows are reloaded.
        startProgressThread();
    }

    private void doCreateView() throws Exception {
        // Starts as externally enabled; setExternalEnabled can change this later, and doRefresh
        // reads the new value.
        bExternalEnabled = true;
        setOrientation(HORIZONTAL);
        setPadding(0, 0, 0, 0);

        // Must run before the spinner is built, because the lock handling further down depends on
        // it.
        bIsInContentsMode = vParent instanceof ICollectionListView;
        sProp = spinnerDataLayout.getPropData().getPropName();
        // The field is locked when editing was disabled by the caller or its locked attribute is
        // true; other disabling reasons checked below do not count toward this flag.
        bIsLocked = bDisableEdit | StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false);

        // The displayed size defaults to 14, comes from fieldsize, and is then replaced by size
        // when that attribute is set, so size wins when both exist.
        int nDisplayedItems = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "fieldsize"), 14);
        nDisplayedItems = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "size"), nDisplayedItems);
        // labelwidth defaults to 10, so a label is built unless the attribute sets it to zero or
        // below or floating-tooltip is on.
        int nLabelSize = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);
        boolean bFixedText = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "fixed-text"), false);
        boolean bUpperCase = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "upper"));
        boolean bLowerCase = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "lower"));

        bFloatingTooltip = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "floating-tooltip"), false);
        bShowCounter = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-counter"), false);
        bShowPasswordVisibilityToggle = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-password-visibility-toggle"), false);

        boolean bIsHidden = ControlsUtils.isPropertyVisible(dataObject, spinnerDataLayout, sProp);

        // Editing is disabled when the caller disabled it, when the view has been externally
        // disabled, or when the data layout marks the property disabled, checked in that order.
        if (!bDisableEdit)
            bDisableEdit = !bExternalEnabled;

        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, spinnerDataLayout, sProp);

        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                nZoomX, nZoomY);

        // load-async decides later whether row loading runs on the shared thread pool or on the
        // serial executor.
        bLoadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "load-async"));

        // The caller's style is used when given; it must be a XoneCSSTextBox or this cast throws.
        if (null != cssItem)
            cssObj = (XoneCSSTextBox) cssItem;

        // For list items the caller's style is used as given; otherwise its evaluated values are
        // refreshed from the object, or a new text-box style is built from the property data when
        // no style was passed.
        if (!(dataObject instanceof IListItem)) {
            if (cssObj != null)
                XoneCSS.fillEvaluatedProps(dataObject, cssObj, sProp);

            else
                cssObj  = new XoneCSSTextBox(dataObject, spinnerDataLayout.getPropData(), 1);
        }

        if (nLabelSize > 0 && !bFloatingTooltip) {
            vLabel = new XOneLabelOnly(getContext());
            vLabel.setEmbedded(true);
            final LinearLayout.LayoutParams lpL = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // The label follows the style's LabelAlign when set, and otherwise sits at the start,
            // centred vertically.
            if (!TextUtils.isEmpty(cssObj.LabelAlign))
                ControlsUtils.applyGravityToLayout(lpL, cssObj.LabelAlign, Gravity.NO_GRAVITY);
            else
                lpL.gravity = GravityCompat.START | Gravity.CENTER_VERTICAL;

            vLabel.setId(R.id.labelview);
            addView(vLabel, lpL);
            vLabel.createView(getContext(), xoneApp.get(), vParent, dataObject, spinnerDataLayout, bStart, bEnd, bLast, bDisableEdit, cssObj, nParentWidth,
                    nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

            final int nLayoutPadding = 0;
            // Adds the label's width to nElementsWidth, using the layout width when it is fixed
            // and the measured width otherwise; a wrap-content label that is not yet measured adds
            // nothing.
            if (vLabel.getLayoutParams().width > 0)
                nElementsWidth += vLabel.getLayoutParams().width;
            else if (vLabel.getWidth() > 0)
                nElementsWidth += vLabel.getWidth();
            vLabel.setPadding(nLayoutPadding, nLayoutPadding, nLayoutPadding, nLayoutPadding);
        }

        // popup-mode picks between drop-down and dialog presentation, with the drop-down as
        // default.
        instanceNewSpinner(NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "popup-mode"),
                Spinner.MODE_DROPDOWN));

        vSpinnerText.setPadding(0, 0, 0, 0);
        // A missing style width or height falls back to "-2", the platform's WRAP_CONTENT value,
        // so the control wraps its content unless a size is styled.
        nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(cssObj.sWidth, "-2"), xoneApp.get().getBaseWidth(),
                nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(cssObj.sHeight, "-2"), xoneApp.get().getBaseHeight(),
                nParentHeight, nScreenHeight);

        // A fixed height is copied to the label so that both parts line up.
        if (nHeight > 0 && vLabel != null)
            vLabel.setHeight(nHeight);

        // The spinner fills the container's height only when a height was resolved; a negative,
        // wrap-style height keeps it wrapping.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                nHeight < 0 ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT);
        lp.gravity = GravityCompat.START | Gravity.CENTER_VERTICAL;

        // With label-position "right" the spinner is inserted first, so the label already added
        // ends up on its right.
        if ("right".equals(dataObject.FieldPropertyValue(sProp, "label-position")))
            addView(vSpinnerText, 0, lp);
        else
            addView(vSpinnerText, lp);

        applyTextViewFilters(bUpperCase, bLowerCase, bFixedText, nDisplayedItems);
        setTag(sProp);

        // The zoom factors apply to the container's own size, while the spinner below is sized
        // from the unzoomed values.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (null == layoutParams)
            layoutParams  = new ViewGroup.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        else {
            layoutParams.width = Utils.getZoom(nWidth, nZoomX);
            layoutParams.height = Utils.getZoom(nHeight, nZoomY);
        }

        setLayoutParams(layoutParams);

        if (cssObj.fixedLines)
            setNestedScrollingEnabled(true);

        // refreshValue has an empty body in this class, so this call leaves the view unchanged.
        refreshValue(dataObject, sProp);

        vSpinnerText.setTag(sProp);
        vSpinnerText.setId(R.id.edittext);

        // List items are styled from their pre-evaluated attributes; other objects get the V3
        // style pass, the container background and a popup background.
        if (dataObject instanceof IListItem) {
            XoneCSS.applyFormatToSpinner(getContext(), vSpinnerText, cssObj, ((IListItem)dataObject).getEvaluatedAttrs(), !bDisableEdit, false,
                    xoneApp.get().isEmsCompatibilityMode(), getScaleFontSize(dataObject));

        } else {
            XoneCSS.applyFormatToSpinnerV3(vSpinnerText, cssObj);
            applyBackground();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final String popupBgColor = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp,"","popup-bgcolor");
                // The popup colour comes from popup-bgcolor, then from the enabled background
                // colour, then white.
                final int nColorBg = StringUtils.SafeToColor(popupBgColor, StringUtils.SafeToColor(cssObj.sTextBGColorEnable, Color.WHITE));
                final float[] radius = {this.cssObj.nCornerRadius , this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius};
                final GradientDrawable popupdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {nColorBg,nColorBg});
                // The popup border uses the label text colour unless a border colour is styled,
                // and has the same corner radius as the field.
                int nTextFontStrokeColor = StringUtils.SafeToColor(cssObj.sLabelForecolor);

                if (!TextUtils.isEmpty(cssObj.BorderColor))
                    nTextFontStrokeColor = StringUtils.SafeToColor(cssObj.BorderColor, Color.BLACK);

                popupdrawable.setStroke(this.cssObj.BorderWidth, nTextFontStrokeColor);
                popupdrawable.setCornerRadii(radius);

                vSpinnerText.setPopupBackgroundDrawable(popupdrawable);
            }
        }

        ViewGroup.LayoutParams layoutParamsTextView = vSpinnerText.getLayoutParams();
        
        // Only fixed sizes are applied to the spinner; wrap or match values stay as set when it
        // was added.
        if(nWidth > 0) {
            layoutParamsTextView.width = (nWidth - nElementsWidth);
        }
        
        if(nHeight > 0) {
            layoutParamsTextView.height = nHeight;
        }

        vSpinnerText.setLayoutParams(layoutParamsTextView);

        final String popupVerticalOffset = dataObject.FieldPropertyValue(sProp, "popup-vertical-offset");
        // Without a fixed height the popup is shifted down by the font size, so the list opens
        // below the text rather than over it.
        final int nDefaultHeight = (nHeight<0 ? NumberUtils.SafeToInt(Double.valueOf(XoneCSS.getFontSize(getContext(), cssObj.nTextFontSize))) : nHeight);

        vSpinnerText.setDropDownVerticalOffset(NumberUtils.SafeToInt(popupVerticalOffset, nDefaultHeight));
        vSpinnerText.setEnabled(!bDisableEdit);

        // Only an editable spinner resolves its mapping collection and builds its adapter; a
        // disabled one shows no list until a later refresh enables it.
        if (!bDisableEdit) {
            dataCollection = getMapCollection(dataObject, sProp);
            final String sRecordsLimit = dataCollection.CollPropertyValue("records-limit");
            nMaxRecordsBlock = Utils.getIntegerValue(sRecordsLimit, 50);
            addAdapter();

            // The spinner responds to taps but never takes focus, so it does not pull the keyboard
            // or focus away from other fields.
            vSpinnerText.setClickable(true);
            vSpinnerText.setFocusable(false);
            vSpinnerText.setFocusableInTouchMode(false);

        } else {
            vSpinnerText.setFocusable(false);
            vSpinnerText.setFocusableInTouchMode(false);

            // Outside collection lists a locked field also stays disabled and loses its scroll
            // bar; inside lists the earlier setEnabled call stays in effect.
            if (!(vParent instanceof ICollectionListView)) {
                vSpinnerText.setEnabled(!bIsLocked);
                vSpinnerText.setVerticalScrollBarEnabled(!bIsLocked);
            }
        }

        // Inner padding is applied only when at least one side is styled, so the zero padding set
        // earlier stays otherwise.
        if (!TextUtils.isEmpty(cssObj.lPadding) || !TextUtils.isEmpty(cssObj.tPadding) || !TextUtils.isEmpty(cssObj.rPadding) || !TextUtils.isEmpty(cssObj.bPadding))
            ControlsUtils.setInsidePadding(xoneApp.get(), getContext(), vSpinnerText, cssObj.lPadding, cssObj.tPadding, cssObj.rPadding, cssObj.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

        // Lets the parent show or hide the whole control according to the property's visibility
        // rule.
        vParent.animateProperty(getContext(), this, dataObject, sProp, bIsHidden, this.getVisibility());
    }

    private void applyBackground() {
        // The background is chosen in this order: a background image, then a rounded bordered
        // shape when a corner radius is set and the text border is on, then a plain background
        // colour, and finally the platform's drop-down drawable.
        final boolean bTextBorder = cssObj.bTextBorder;
        final int nBorderWidth = cssObj.BorderWidth;

        int nTextFontColor = Color.BLACK;
        final String sTextForecolorEnable = cssObj.sTextForecolorEnable;
        final String sTextForecolorDisable = cssObj.sTextForecolorDisable;
        final String sColorIfEnable = cssObj.sTextBGColorEnable;
        final String sColorIfDisable = cssObj.sTextBGColorDisable;

        // The text colour follows the enabled or disabled state and defaults to black; it also
        // serves as the border colour unless one is styled.
        if (bDisableEdit) {
            if (!TextUtils.isEmpty(sTextForecolorDisable))
                nTextFontColor = StringUtils.SafeToColor(sTextForecolorDisable, Color.BLACK);

        } else if (!TextUtils.isEmpty(sTextForecolorEnable))
            nTextFontColor = StringUtils.SafeToColor(sTextForecolorEnable, Color.BLACK);

        int nTextFontStrokeColor = nTextFontColor;

        if (!TextUtils.isEmpty(cssObj.BorderColor))
            nTextFontStrokeColor = StringUtils.SafeToColor(cssObj.BorderColor, Color.BLACK);

        Integer nColorBg = null;

        // The background colour stays null when the style for the current state has none, which
        // leads to the platform drop-down drawable at the end.
        if (bDisableEdit) {
            if (!TextUtils.isEmpty(sColorIfDisable))
                nColorBg = StringUtils.SafeToColor(sColorIfDisable, null);

        } else if (!TextUtils.isEmpty(sColorIfEnable))
            nColorBg = StringUtils.SafeToColor(sColorIfEnable, null);

        if (!TextUtils.isEmpty(cssObj.sBackgroundImage)) {
            // The image path is resolved against the app's execution path and stored back into the
            // style, so later calls work with the resolved path.
            cssObj.sBackgroundImage = Utils.getAbsolutePath(null, xoneApp.get().getExecutionPath(),
                    cssObj.sBackgroundImage, false, 2);

            setBackgroundDrawable(BitmapDrawable.createFromPath(cssObj.sBackgroundImage));

        } else if (cssObj.nCornerRadius != -1 && bTextBorder) {
            final float[] radius = {this.cssObj.nCornerRadius , this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius};
            // A rounded border without a background colour gets a white fill.
            final int[] colors = nColorBg != null ? new int[] {nColorBg, nColorBg} : new int[] {Color.WHITE, Color.WHITE};
            final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            drawable.setStroke(nBorderWidth, nTextFontStrokeColor);
            drawable.setCornerRadii(radius);
            setBackgroundDrawable(drawable);
        }  else if (nColorBg != null){
            // Clears any earlier drawable before the plain colour is set, so a previous shape or
            // image does not remain.
            setBackgroundDrawable(null);
            setBackgroundColor(nColorBg);
        } else
            setBackgroundResource(android.R.drawable.btn_dropdown);
    }

    /**
     * Font scaling follows the owner collection's scale-fontsize attribute and falls back to the
     * app setting when that attribute is missing or the object has no collection; a null object
     * never scales.
     */
    private static boolean getScaleFontSize(IXoneObject intance) throws Exception {
        if(intance==null)
            return false;

        final IXoneAndroidApp app = intance.getOwnerApp().getAndroidApp();
        final IXoneCollection collData = intance.getOwnerCollection();

        if(collData==null)
            return app.isScaleFontsize();

        return StringUtils.ParseBoolValue(collData.CollPropertyValue("scale-fontsize"), app.isScaleFontsize());
    }

    private void instanceNewSpinner(int nPopupMode) {
        final boolean bNeedsTextInputLayout = needsTextInputLayout();
        final Context newContxt = getNewThemedContext();

        // Both branches build the same spinner; a locked field also starts disabled when a
        // floating tooltip, counter or password toggle is requested, and gets start and
        // centre-vertical gravity on Honeycomb and later.
        if (!bIsLocked)
            vSpinnerText = new SpinnerWrapper(newContxt, nPopupMode);
        else {
            vSpinnerText = new SpinnerWrapper(newContxt, nPopupMode);

            if (bNeedsTextInputLayout)
                vSpinnerText.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                vSpinnerText.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
        }
    }

    private Context getNewThemedContext() {
        // The spinner is built on the light device-default theme from API 14 onward, so its popup
        // does not take the activity theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault_Light);

        return getContext();
    }

    private void doRefresh() throws Exception {
        // bLocked is local here; unlike doCreateView, a property disabled by the data layout also
        // counts as locked.
        boolean bLocked = bDisableEdit | StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false);
        boolean bIsHidden = ControlsUtils.isPropertyVisible(dataObject, spinnerDataLayout, sProp);

        if (!bDisableEdit)
            bDisableEdit = !bExternalEnabled;

        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, spinnerDataLayout, sProp);

            if (bDisableEdit)
                bLocked = true;
        }

        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                nZoomX, nZoomY);

        // As at creation, a caller style must be a XoneCSSTextBox; while the app is hot-swapping
        // code the style is always rebuilt from the property data.
        if (null != cssItem)
            cssObj = (XoneCSSTextBox) cssItem;

        if (!(dataObject instanceof IListItem)) {
            if (getApp().isHotswappingCode())
                cssObj = new XoneCSSTextBox(dataObject, spinnerDataLayout.getPropData(), 1);

            else if (cssObj != null)
                XoneCSS.fillEvaluatedProps(dataObject, cssObj, sProp);

            else
                cssObj  = new XoneCSSTextBox(dataObject, spinnerDataLayout.getPropData(), 1);
        }


        // The label is refreshed with the original cssItem, not the rebuilt cssObj.
        if (vLabel != null)
            vLabel.Refresh(getContext(), xoneApp.get(), vParent, dataObject, spinnerDataLayout, bDisableEdit, cssItem, nParentWidth,
                    nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

        refreshValue(dataObject, sProp);
        // Sizes are recomputed before the spinner's layout params are changed below, which read
        // nWidth and nHeight.
        refreshSize();

        if (dataObject instanceof IListItem) {
            XoneCSS.applyFormatToSpinner(getContext(), vSpinnerText, cssObj, ((IListItem)dataObject).getEvaluatedAttrs(),
                    !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(), getScaleFontSize(dataObject));

        } else {
            XoneCSS.applyFormatToSpinnerV3(vSpinnerText, cssObj);
            applyBackground();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final String popupBgColor = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp,"","popup-bgcolor");
                final int nColorBg = StringUtils.SafeToColor(popupBgColor, StringUtils.SafeToColor(cssObj.sTextBGColorEnable, Color.WHITE));
                final float[] radius = {this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius, this.cssObj.nCornerRadius};
                final GradientDrawable popupdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {nColorBg,nColorBg});
                int nTextFontStrokeColor = StringUtils.SafeToColor(cssObj.sLabelForecolor);

                if (!TextUtils.isEmpty(cssObj.BorderColor))
                    nTextFontStrokeColor = StringUtils.SafeToColor(cssObj.BorderColor, Color.BLACK);

                popupdrawable.setStroke(this.cssObj.BorderWidth, nTextFontStrokeColor);
                popupdrawable.setCornerRadii(radius);

                vSpinnerText.setPopupBackgroundDrawable(popupdrawable);
            }
        }

        ViewGroup.LayoutParams layoutParamsSpinner = vSpinnerText.getLayoutParams();
        
        if(nWidth > 0) {
            layoutParamsSpinner.width = (nWidth - nElementsWidth);
        }
        
        if(nHeight > 0) {
            layoutParamsSpinner.height = nHeight;
        }

        vSpinnerText.setLayoutParams(layoutParamsSpinner);
        // Enabling runs before the adapter refresh, so a field that has just become editable gets
        // its list loaded here.
        vSpinnerText.setEnabled(!bDisableEdit);

        if (!bDisableEdit) {
            refreshAdapter();
            vSpinnerText.setClickable(true);
            vSpinnerText.setFocusable(false);
            vSpinnerText.setFocusableInTouchMode(false);
        } else {
            vSpinnerText.setFocusable(false);
            vSpinnerText.setFocusableInTouchMode(false);

            // Locking changes the enabled state only outside collection lists, as at creation.
            if (!(vParent instanceof ICollectionListView)) {
                vSpinnerText.setEnabled(!bLocked);
                vSpinnerText.setVerticalScrollBarEnabled(!bLocked);
            }
        }

        if (!TextUtils.isEmpty(cssObj.lPadding) || !TextUtils.isEmpty(cssObj.tPadding) || !TextUtils.isEmpty(cssObj.rPadding) || !TextUtils.isEmpty(cssObj.bPadding))
            ControlsUtils.setInsidePadding(xoneApp.get(), getContext(), vSpinnerText, cssObj.lPadding, cssObj.tPadding, cssObj.rPadding, cssObj.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

        // vParent is checked here, unlike at creation, and the parent is only told about
        // visibility when it exists.
        if (null != vParent)
            vParent.animateProperty(getContext(), this, dataObject, sProp, bIsHidden, this.getVisibility());
    }

    private void refreshSize() {
        nWidth = Utils.getDimensionFromString( getContext(), StringUtils.getString(cssObj.sWidth, "-2"), xoneApp.get().getBaseWidth(),
                nParentWidth, nScreenWidth );
        nHeight = Utils.getDimensionFromString( getContext(), StringUtils.getString( cssObj.sHeight, "-2" ), xoneApp.get().getBaseHeight(),
                nParentHeight, nScreenHeight );

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Layout params are replaced only when the zoomed size changed, which avoids a new layout
        // request on every refresh.
        if (null != layoutParams) {
            final int nW = Utils.getZoom(nWidth, nZoomX);
            final int nH = Utils.getZoom(nHeight,  nZoomY);

            if (layoutParams.width != nW || layoutParams.height != nH) {
                layoutParams.width = nW;
                layoutParams.height  = nH;
                setLayoutParams(layoutParams);
            }
        }

        if (nHeight > 0 && null != vLabel)
            vLabel.setHeight(nHeight);
    }

    private boolean needsTextInputLayout() {
        // Any of these three features needs a text-input style layout, which instanceNewSpinner
        // reads for locked fields.
        return bFloatingTooltip || bShowCounter || bShowPasswordVisibilityToggle;
    }

    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T getActivity() {
        Context c = getContext();

        if(c instanceof XoneBaseActivity)
            return (T) c;

        // Walks the chain of base contexts until an Activity is found; if the chain ends without
        // one, the last context is cast and returned.
        while(c instanceof ContextWrapper) {

            if(c instanceof Activity)
                return (T)c;

            c = ((ContextWrapper)c).getBaseContext();
        }
        return (T)c;
    }

    private IXoneAndroidApp getApp() {
        // Assumes the application object implements IXoneAndroidApp; otherwise this cast throws.
        return ((IXoneAndroidApp) getContext().getApplicationContext());
    }

    private void startProgressThread() throws Exception {
        // The adapter is detached first so the spinner does not read it while its rows are being
        // replaced.
        updateFooterState(0);

        // Cancels the previous load and, when it was running, waits half a second on this thread
        // to let it stop before a new one starts.
        if (backDataThread != null) {
            if (backDataThread.cancel(true))
                Thread.sleep(500);
        }

        final String sMapFld = getMapFld(dataObject, sProp);

        // A mapfld other than "ID" is passed as an extra column to load, so
        // getSelectedItemFromLinked and setMapValueFromAdapter can read it from each row.
        if (!TextUtils.isEmpty(sMapFld) && !TextUtils.equals(sMapFld, "ID"))
            backDataThread = new BackgroundContentThread(this, dataCollection, dropDownDataLayout, listAdapter, true, "", nMaxRecordsBlock, new String[]{sMapFld});

        else
            backDataThread = new BackgroundContentThread(this, dataCollection, dropDownDataLayout, listAdapter, true, "", nMaxRecordsBlock);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On Honeycomb and later, load-async runs loads side by side on the thread pool;
            // otherwise loads queue on the serial executor.
            if (bLoadAsync)
                backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            backDataThread.execute(true);
    }

    private void getSelectedItemFromLinked() throws Exception {
        if(dataObject==null)
            throw new IllegalArgumentException("Empty data object");

        if(TextUtils.isEmpty(sProp))
            throw new IllegalArgumentException("Empty field name for object " + dataObject.toString());

        // An empty field value means no selection, and the method returns before any attribute is
        // checked.
        final String sLinkedFldValue = StringUtils.SafeToString(dataObject.get(sProp));

        if(TextUtils.isEmpty(sLinkedFldValue)) {
            currentSelectedItem = -1;
            return;
        }

        final String sLinkedTo = dataObject.FieldPropertyValue(sProp, "linkedto");

        if(TextUtils.isEmpty(sLinkedTo))
            throw new IllegalArgumentException("Empty linkedto attribute for field " + sProp + " in object " + dataObject.toString());

        String sMapCol;
        String sMapFld;

        sMapCol = dataObject.FieldPropertyValue(sLinkedTo, "mapcol-values");

        // In mapcol-values mode the field stores the row's text, so rows are matched on "title";
        // otherwise they are matched on linkedfield.
        if (!TextUtils.isEmpty(sMapCol))
            sMapFld = "title";
        else {
            sMapFld = dataObject.FieldPropertyValue(sProp, "linkedfield");

            if(TextUtils.isEmpty(sMapFld))
                throw new IllegalArgumentException("Empty linkedfield attribute for field " + sProp + " in object " + dataObject.toString());
        }

        // Linear search that returns the first matching row; for example, with rows Red, Green and
        // Blue and a stored value of Green, currentSelectedItem becomes 1.
        for(int i = 0; i < listAdapter.getCount(); i++) {
            // Each adapter item is cast to ListItemCachedV3, so this expects the rows that the
            // background loader produces.
            final ListItemCachedV3 item = (ListItemCachedV3) listAdapter.getItem(i);
            final String sValue = StringUtils.SafeToString(item.get(sMapFld));

            if(TextUtils.equals(sValue, sLinkedFldValue)) {
                currentSelectedItem = i;
                return;
            }
        }

        currentSelectedItem = -1;
    }

    private void applyTextViewFilters(boolean bUpperCase, boolean bLowerCase, boolean bFixedText, int iEdittextFieldLength) {
        ArrayList<InputFilter> arrFilters = null;

        if (bUpperCase) {
            arrFilters = new ArrayList<>();
            arrFilters.add(new InputFilter.AllCaps());
        } else if (bLowerCase) {
            arrFilters = new ArrayList<>();
            arrFilters.add(new AllLowerCase());
        }

        if (bFixedText) {
            if(null == arrFilters)
                arrFilters = new ArrayList<>();

            arrFilters.add(new InputFilter.LengthFilter(iEdittextFieldLength));
        }
    }

    private IXoneCollection getMapCollectionFromValues(IXoneObject intance, String sLinkedTo, String sFilter) throws Exception {
        // Splits the mapcol-values text on commas and trims each piece; for example " Red, Green
        // ,Blue" becomes Red, Green and Blue, and an empty text gives one empty entry.
        sFilter = sFilter == null ? "" : sFilter;
        final String []arrFilters = sFilter.trim().split(",");

        for (int i = 0; i < arrFilters.length; i++) {
            if (arrFilters[i] == null)
                arrFilters[i] = "";

            arrFilters[i] = arrFilters[i].trim();
        }

        final XoneApplication appData = (XoneApplication) intance.getOwnerApp();

        if (null == appData)
            throw new NullPointerException("appData == null");

        // The generated collection is named after the linkedto field and the owner collection's
        // hash code, so for example linkedto COLOR and hash 12345 give COLOR_12345, and each owner
        // collection gets its own list.
        final String collectionName = sLinkedTo + "_" + StringUtils.SafeToString(intance.getOwnerCollection().hashCode());
        XoneDataCollection collData;

        // An existing collection is reused; a missing one is created from the template.
        try {
            collData = appData.GetCollection(collectionName);
        } catch (XoneCollectionNotFoundException e) {
            collData = createSpinnerCollection(appData, collectionName);
        }

        // The collection is refilled on every call, so edits to mapcol-values show up on the next
        // refresh.
        loadSpinnerCollectionData(collData, arrFilters);

        return collData;
    }

    private void loadSpinnerCollectionData(XoneDataCollection collData, String[] arrFilters) throws Exception {
        // Unlocks the collection before clearing and adding, and locks it again once every value
        // has been added as an object with a MAP_TEXT property.
        collData.Unlock();
        collData.Clear();

        for (String sTemplateDescr : arrFilters) {
            final XoneDataObject xoneObject = collData.CreateObject();
            xoneObject.put("MAP_TEXT", sTemplateDescr);
            collData.AddItem(xoneObject);
        }

        collData.Lock();
    }

    private XoneDataCollection createSpinnerCollection(XoneApplication appData, String collectionName) throws Exception {
        // Replaces the name placeholder, parses the XML and adds the result to the app
        // configuration as a coll node, so that GetCollection can then find the new collection by
        // name.
        final String sAuxTemplateData = getCollectionTemplate().replace("##SPINNER_TEMPLATE_COLL_NAME##", collectionName);

        final XmlDocument document = XmlDocument.getInstance();
        // UTF-8 bytes are produced either way; StandardCharsets is used only on KitKat and later.
        final byte[] txtdata = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? sAuxTemplateData.getBytes(StandardCharsets.UTF_8) : sAuxTemplateData.getBytes("UTF-8");
        final ByteArrayInputStream stream = new ByteArrayInputStream(txtdata);

        try {
            document.Deserialize(null, null, stream, false);
        } finally {
            // The stream is closed even when parsing throws.
            Utils.closeSafely(stream);
        }

        final XmlNode	root	= document.getRootNode();
        appData.GetConfigurationNode().addChild(root, "coll", null, null);

        return appData.GetCollection(collectionName);
    }

    private IXoneCollection getMapCollection(IXoneObject intance, String prop) throws Exception {
        IXoneCollection result;

        // A null object, an empty property name or a missing linkedto attribute stops the lookup
        // with an IllegalArgumentException.
        if(intance==null)
            throw new IllegalArgumentException("Empty data object");

        if(TextUtils.isEmpty(prop))
            throw new IllegalArgumentException("Empty field name for object " + intance.toString());

        String sMapCol, sMapFld, sFilter;
        final String sLinkedTo = intance.FieldPropertyValue(prop, "linkedto");

        if(TextUtils.isEmpty(sLinkedTo))
            throw new IllegalArgumentException("Empty linkedto attribute for field " + prop + " in object " + intance.toString());


        sMapCol = intance.FieldPropertyValue(sLinkedTo, "mapcol-values");

        // A mapcol-values list on the linkedto field takes priority, and then linkedfield, mapcol
        // and mapfld are not required.
        if (!TextUtils.isEmpty(sMapCol)) {
            result = getMapCollectionFromValues(intance, sLinkedTo, sMapCol);
            return result;
        }

        // For a linked collection, linkedfield, mapcol and mapfld must all be set; the first one
        // missing throws an IllegalArgumentException naming it.
        sMapFld = intance.FieldPropertyValue(prop, "linkedfield");

        if(TextUtils.isEmpty(sMapFld))
            throw new IllegalArgumentException("Empty linkedfield attribute for field " + prop + " in object " + intance.toString());

        sMapCol = intance.FieldPropertyValue(sLinkedTo, "mapcol");

        if(TextUtils.isEmpty(sMapCol))
            throw new IllegalArgumentException("Empty mapcol attribute for field " + prop + " in object " + intance.toString());

        sMapFld = intance.FieldPropertyValue(sLinkedTo, "mapfld");

        if(TextUtils.isEmpty(sMapFld))
            throw new IllegalArgumentException("Empty mapfld attribute for field " + prop + " in object " + intance.toString());

        // The filter attribute is read with false as third argument, then turned into SQL with the
        // object's own values.
        sFilter = intance.FieldPropertyValue(sLinkedTo, "filter", false);
        result = intance.getOwnerCollection().getOwnerApp().GetCollection(sMapCol);

        if(result==null)
            throw new NullPointerException("Cannot find collection " + sMapCol);

        if(!StringUtils.IsEmptyString(sFilter)) {
            final String sPreparedFilter = intance.PrepareSqlString(sFilter);
            final String sCollFilter = result.getFilter();

            // The collection is cleared only when the prepared filter differs from its current
            // one, so an unchanged filter keeps its loaded rows; an empty filter removes any
            // filter.
            if(!(StringUtils.StringsAreEqual(sCollFilter, sPreparedFilter))) {
                result.setFilter(intance.PrepareSqlString(sFilter));
                result.Clear();
            }

        } else
            result.setFilter(null);

        return result;
    }

    private String getMapFld(IXoneObject intance, String prop) throws Exception {
        // Returns the linked collection's mapfld only when linkedfield, linkedto, mapcol and
        // mapfld are all set; any gap gives null, and startProgressThread then loads no extra
        // column.
        if(intance==null || StringUtils.IsEmptyString(prop))
            return null;

        final String linked = intance.FieldPropertyValue(prop, "linkedfield");
        final String mapto = intance.FieldPropertyValue(prop, "linkedto");

        if(StringUtils.IsEmptyString(linked) || StringUtils.IsEmptyString(mapto))
            return null;

        final String mapcol = intance.FieldPropertyValue(mapto, "mapcol");
        final String mapfld = intance.FieldPropertyValue(mapto, "mapfld");

        if(StringUtils.IsEmptyString(mapcol) || StringUtils.IsEmptyString(mapfld))
            return null;

        return mapfld;
    }

    private String getLinkedField(IXoneObject intance, String prop) throws Exception {
        if(intance==null || StringUtils.IsEmptyString(prop))
            return null;

        final String linked = intance.FieldPropertyValue(prop, "linkedfield");

        final String mapto = intance.FieldPropertyValue(prop, "linkedto");

        // Without linkedfield but with linkedto, the result is "title" for a mapcol-values list
        // and an empty string otherwise; in every other case the linkedfield value is returned as
        // is.
        if(StringUtils.IsEmptyString(linked) && !StringUtils.IsEmptyString(mapto)) {
            final String sMapValues = intance.FieldPropertyValue(mapto, "mapcol-values");

            if (!TextUtils.isEmpty(sMapValues))
                return "title";

            return "";
        }

        return linked;
    }

    private void setMapValueFromAdapter(BaseAdapter adapter, IXoneObject intance, String prop, int nPos) {
        try {
            if(adapter==null || intance==null || StringUtils.IsEmptyString(prop))
                return;

            final String linked = intance.FieldPropertyValue(prop, "linkedfield");
            final String mapto = intance.FieldPropertyValue(prop, "linkedto");

            // Nothing is written when the field has no linkedto attribute.
            if(StringUtils.IsEmptyString(mapto))
                return;

            final String sMapValues = intance.FieldPropertyValue(mapto, "mapcol-values");
            String mapcol;
            String mapfld;
            Object value = null;

            // In mapcol-values mode the row's title is written to the field itself; rows that are
            // not Maps are ignored.
            if (!TextUtils.isEmpty(sMapValues)) {
                final Object mapObject = adapter.getItem(nPos);

                if (mapObject instanceof Map) {
                    final Map mapValue = (Map) mapObject;
                    getActivity().UpdateDataObjectValue(intance, prop, new Object[]{mapValue.get("title")}, false, new String[]{prop});
                }

                return;
            }

            if(StringUtils.IsEmptyString(linked))
                return;

            // In linked mode the value goes to the linkedto field, with the original property
            // passed as the one that changed; it is the Map's id or, for cached rows, the row ID
            // when mapfld is "ID" and that column otherwise.
            mapcol = intance.FieldPropertyValue(mapto, "mapcol");
            mapfld = intance.FieldPropertyValue(mapto, "mapfld");

            if(!StringUtils.IsEmptyString(mapcol) && !StringUtils.IsEmptyString(mapfld)) {
                final Object mapObject =	adapter.getItem(nPos);

                if(mapObject instanceof Map) {
                    final Map		mapValue	= (Map)mapObject;
                    value	= mapValue.get("id");
                } else if(mapObject instanceof ListItemCachedV3) {
                    final ListItemCachedV3	item	= (ListItemCachedV3)mapObject;

                    if (TextUtils.equals(mapfld, "ID"))
                        value = item.getID();
                    else
                        value = item.get(mapfld);
                }

                // When the row is neither a Map nor a ListItemCachedV3, value stays null and null
                // is written.
                getActivity().UpdateDataObjectValue(intance, mapto, new Object[]{value}, false, new String[]{prop});
            }
        } catch (Exception ex) {
            // Errors are reported through the activity's handler instead of being thrown to the
            // selection callback.
            ErrorsJobs.ErrorMessage(this.getActivity().getHandler(), "", ex, dataObject.getOwnerApp());
        }
    }

    private String getCollectionTemplate() {
        final StringBuilder sAuxTemplate = new StringBuilder();

        // Defines a collection with a single text property MAP_TEXT, which
        // loadSpinnerCollectionData fills with one object per value; the placeholder name is
        // replaced by createSpinnerCollection.
        sAuxTemplate.append("<coll name=\"##SPINNER_TEMPLATE_COLL_NAME##\" notab=\"true\" special=\"true\">\n");
        sAuxTemplate.append("    <group name=\"General\" id=\"1\">\n");
        sAuxTemplate.append("        <frame name=\"todo\" width=\"100%\" align=\"center\">");
        sAuxTemplate.append("            <prop name=\"MAP_TEXT\" type=\"T\" width=\"80%\" padding=\"55p\" visible=\"7\" labelwidth=\"0\" bgcolor=\"#FFFFFFFF\" title=\"\"/>\n");
        sAuxTemplate.append("        </frame>");
        sAuxTemplate.append("    </group>\n");
        sAuxTemplate.append("</coll>");

        return sAuxTemplate.toString();
    }

}
