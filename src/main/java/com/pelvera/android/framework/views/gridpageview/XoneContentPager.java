/*
 * A ViewPager-based grid shows the records of a collection as pages of cells. The collection is
 * named by the "contents" property of a field on the owning object. createView reads sizes and
 * field properties and picks a cell layout from the collection's view layout. It then builds paged
 * or non-paged content. Each build or refresh stops the old ViewDispatcherTask, starts a new one
 * that shares mapBitmaps, attaches a fresh PageContainerAdapterWithLayout, and starts a
 * BackgroundContentThread that loads records in blocks. Refresh resizes and then rebuilds or hides
 * the grid. Item clicks run a "selecteditem" node, open the record for editing, or set a
 * row-selected flag. Many interface methods simply forward to the parent edit content.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneContentPager extends PageContainer implements
        IXoneView,
        View.OnClickListener,
        ICollectionListView,
        OnItemClickListener,
        IEditBaseContent,
        ViewPager.OnPageChangeListener {

    /**
     * Parsed from the field's "autosave" property, default false; isAutoSave reports it.
     */
    private boolean bAutoSave;
    /**
     * Width and height resolved from the field's "width" and "height" properties; a result of zero
     * or less falls back to the screen size passed in.
     */
    private int nMaxWidth;
    private int nMaxHeight;
    private String sPropName;
    private Handler handler;
    private IXoneObject dataObject;
    /**
     * Owning edit content. createView must set it before any of the forwarding methods, click
     * handling or error reporting can work.
     */
    private IEditBaseContent vParentEdit;
    /**
     * Collection name read from the field's "contents" property; each lookup of the collection
     * goes through it.
     */
    private String sContentsName;
    private IXoneCollection dataCollection;
    private PageContainerAdapterWithLayout adapter;
    /**
     * The refresh flag, end-of-records flag and last index are stored here only through the
     * ICollectionListView setters and are read back by the getters.
     */
    private boolean bIsListViewRefreshing;
    private boolean bRecordsEof;
    private int nLastIndexObjectView;
    /**
     * Dispatcher task that is replaced on each build or refresh; the old one always gets
     * LongStopCycle before a new one is created.
     */
    private ViewDispatcherTask viewDispatcher;
    private boolean bIsPageEnabled;
    /**
     * Current record loader; startProgressThread and getMoreRecords replace it, and
     * stopProgressThread cancels it.
     */
    private BackgroundContentThread backDataThread;
    /**
     * Cell layout chosen in createView and handed to the adapter and to every
     * BackgroundContentThread.
     */
    private XoneDataLayout contentLayout;
    /**
     * Record block size for each load. It starts at 48 and is recomputed as columns × rows × 4 by
     * the create methods.
     */
    private int nMaxRecordsBlock;
    private int nColumns;
    private int nRows;
    private int nParentWidth;
    private int nParentHeight;
    private int nZoomX;
    private int nZoomY;
    /**
     * Pending retry posted on handler by stopProgressThread while a load is still executing; it is
     * removed before a new one is posted.
     */
    private Runnable startProgressRunnable;
    private int nScreenWidth;
    private int nScreenHeight;
    public String sCellImageBackground;
    /**
     * Bit 1 is set when createView gets bCreateHint false, bit 2 when "allow-view" is true;
     * onItemClick opens the record for editing if either bit is set.
     */
    private int nMaskEdit;
    /**
     * False until a create method finishes; Refresh uses it to choose between a refresh and a
     * first build.
     */
    private boolean bIsCreated;
    /**
     * Bitmaps grouped by integer key. The same map is given to each ViewDispatcherTask, and
     * cleanBitmapData recycles and empties it.
     */
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> mapBitmaps = new ConcurrentHashMap<>();
    private IXoneCSSBaseObject cssItem;

    /**
     * Builds an empty pager; createView must run before it shows or loads anything.
     */
    public XoneContentPager(Context context) {
        super(context);
    }

    public XoneContentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isCreated() {
        return this.bIsCreated;
    }

    /**
     * The interface methods from here through createView(Handler, ...) have empty bodies or return
     * null or 0, so callers get no state from them.
     */
    @Override
    public void onFocusChange(View view, boolean b) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public List<PropData> getListPropData() {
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
    public String getSelectedProperty() {
        return null;
    }

    @Override
    public void setSelectedView(View vView, boolean bRecursive) {

    }

    @Override
    public void setCurrentViewDataValue(String sColDataValue, Object[] sColDataValues, boolean bRefreshAfterSet) {

    }

    @Override
    public void setCurrentViewDataValue(Object[] sColDataValues, boolean bRefreshAfterSet) {

    }

    @Override
    public void refreshCurrentItem() {

    }

    @Override
    public void refreshContentView(Context context, XoneDataLayout layout, int nRowMax,
                                   int nColMax, boolean bNotInScreen, HashSet<String> properties, int nParentWorkWidth, int nParentWorkHeight) {

    }

    @Override
    public void refreshContentView(Context context, List<PropData> list, IXoneObject xoneObject, int nParentWidth, int nParentHeight, HashSet<String> properties, int nParentWorkWidth, int nParentWorkHeight) {

    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public void createView(Handler handler, String propertyName, XoneDataLayout xoneDataLayout, IXoneObject object, int nRowMax, int nColMax, int type, boolean bAutoApply, int nScreenWidth, int nScreenHeight) {

    }

    @Override
    public <T extends View> T getFooterView() {
        return null;
    }

    /**
     * Click handling has three outcomes: a selecteditem node runs; otherwise the record is edited
     * if nMaskEdit allows it; otherwise the row-selected flag is updated.
     */
    @Override
    public void onItemClick(View itemView, int nItemIndex) {
        try {
            // Stops the dispatcher's cycle before handling the click; onPageSelected and an idle
            // scroll state start it again.
            this.viewDispatcher.LongStopCycle();

            this.setSelectedView(this.getSelectedView());

            final Object itemId = itemView.getTag();

            // executeSelectedItem returns true when it found and ran a selecteditem node, and in
            // that case the edit and row-select paths are skipped.
            final boolean bContinue = !this.executeSelectedItem(nItemIndex, itemId);
            if(bContinue) {
                // For example, nMaskEdit 3 or 2 opens the editor, while 0 falls through to
                // checkIfRowSelectedAttribute.
                if((this.nMaskEdit & 1) > 0 ||
                        (this.nMaskEdit & 2) > 0) {
                    final IXoneCollection coll = this.dataObject.Contents(this.sContentsName);
                    if (coll == null) {
                        Utils.DebugLog("XoneContentPager", "Content " + this.sContentsName + " not found.");
                        return;
                    }
                    IXoneObject modalObject = null;
                    // Record lookup: a null tag or an empty string uses the list index, a
                    // non-empty String uses it as the record id, and any other tag is cast to
                    // Integer. A tag of another type throws, and the exception reaches
                    // handleError.
                    if (itemId == null || (itemId instanceof String && TextUtils.isEmpty((String) itemId))) {
                        modalObject = coll.get(nItemIndex);
                    } else if (itemId instanceof String) {
                        modalObject = coll.get((String) itemId);
                    } else {
                        modalObject = coll.get((Integer) itemId);
                    }

                    if (modalObject == null) {
                        Utils.DebugLog("XoneContentPager", "Object with id: " + itemId + " not found.");
                        return;
                    }

                    // Hands the found record to the activity's editor.
                    this.vParentEdit.getXoneActivity().editCustomObject(modalObject);
                }
                else
                    checkIfRowSelectedAttribute(nItemIndex, itemId);
            }
        } catch (Exception ex) {
            // Any failure during the click, including lookup casts, goes to the activity's error
            // handler.
            this.handleError(ex);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        // No-op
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
        return this.nLastIndexObjectView;
    }

    @Override
    public void setIsListViewRefreshing(boolean bIsListViewRefreshing) {
        this.bIsListViewRefreshing = bIsListViewRefreshing;
    }

    @Override
    public void setLastIndexObjectView(int nIndexObjectView) {
        this.nLastIndexObjectView = nIndexObjectView;
    }

    @Override
    public void setRecordsEof(boolean bRecordsEof) {
        this.bRecordsEof = bRecordsEof;
    }

    @Override
    public void refreshItem(final int nItemIndex) {
        // No-op
    }

    /**
     * Does nothing until a create method has set adapter; an exception from the notify is only
     * printed.
     */
    @Override
    public void refreshListAdapter() {
        try {
            if(this.adapter != null)
                this.adapter.notifyDataSetChanged();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Both footer calls ignore nState and just tell the adapter its data changed.
     */
    @Override
    public void refreshFooter(int nState) {
        refreshListAdapter();
    }

    @Override
    public void updateFooterState(final int nState) {
        refreshListAdapter();
    }

    @SuppressWarnings("unchecked")
    @Override
    public  <T extends Activity> T getParentActivity() {
        // Unchecked cast of the parent edit content to the caller's Activity type; it holds only
        // when vParentEdit really is that kind of Activity.
        return (T) this.vParentEdit;
    }

    /**
     * Ignores vView and marks this pager, and its property name, as the selected view on the
     * activity.
     */
    @Override
    public void setSelectedView(View vView) {
        this.vParentEdit.getXoneActivity().setSelectedView(this);
        this.vParentEdit.getXoneActivity().setPropSelected(this.sPropName);
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Returns the owning object that holds the field, not a record from the collection.
     */
    @Override
    public IXoneObject getSelectedObject() {
        return this.dataObject;
    }

    @Override
    public void createView(
            Context context,
            final IXoneAndroidApp app,
            final IEditBaseContent parentEdit,
            final IXoneObject dataObject,
            final XoneDataLayout viewLayout,
            Boolean bAutoApplyProperties,
            Boolean bSkipVisible,
            Boolean bDisableAlpha,
            Boolean bCreateHint,
            IXoneCSSBaseObject cssItem,
            int nScreenXOffset,
            int nScreenYOffset,
            int nScreenWidth,
            int nScreenHeight,
            int nDefaultBoderSize,
            List<FrameBitmapData> frameBitmapData,
            int nZoomX,
            int nZoomY
    ) throws Exception {
        // Stays false on every early return below (no collection, hidden), so a later Refresh does
        // a first build instead of a refresh.
        this.bIsCreated = false;
        this.setBackgroundColor(Color.TRANSPARENT);

        this.vParentEdit = parentEdit;
        // Registers this pager with the parent's content list before anything else can fail.
        this.vParentEdit.addViewToContentList(this);

        // A CSS object is kept only if it is an XoneCSSContent. If none is set by then, including
        // on a first call with another type, one is built from the object and the field's prop
        // data.
        if(cssItem instanceof XoneCSSContent)
            this.cssItem = cssItem;

        if (this.cssItem == null)
            this.cssItem = new XoneCSSContent(dataObject, viewLayout.getPropData());

        this.sPropName = viewLayout.getPropData().getPropName();
        this.dataObject = dataObject;

        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // Both sizes are worked out by Utils.getDimensionFromString from the property text, the
        // app's base size, the screen offset and the screen size.
        this.nMaxWidth = Utils.getDimensionFromString(
                context,
                dataObject.FieldPropertyValue(this.sPropName, "width"),
                app.getBaseWidth(),
                nScreenXOffset,
                nScreenWidth);
        this.nMaxHeight = Utils.getDimensionFromString(
                context,
                dataObject.FieldPropertyValue(this.sPropName, "height"),
                app.getBaseHeight(),
                nScreenYOffset,
                nScreenHeight);
        if (this.nMaxWidth <= 0)
            this.nMaxWidth = nScreenWidth;

        if (this.nMaxHeight <= 0)
            this.nMaxHeight = nScreenHeight;

        // The parent size is fixed to the resolved maximum; the adapter and the padding step use
        // it.
        this.nParentWidth = this.nMaxWidth;
        this.nParentHeight = this.nMaxHeight;

        this.handler = this.vParentEdit.getUiHandler();
        this.sContentsName = getContentName(this.dataObject, this.sPropName);
        this.dataCollection = this.dataObject.Contents(this.sContentsName);
        // Without a collection the view is left as it is and bIsCreated stays false.
        if (this.dataCollection == null)
            return;

        // A collection without a view layout is an error here, unlike a missing collection.
        final XoneViewLayoutV2 layoutV2 = this.dataCollection.getViewLayout();
        if(layoutV2 == null)
            throw new NullPointerException("View layout data not found for collection " + this.dataCollection.getName());

        final XoneViewLayoutV2 cloned = layoutV2.clone(4);
        // Takes the root layout entry keyed "1" from the cloned layout. If its first frame layout
        // is a container, that frame becomes the cell layout; otherwise the whole entry does.
        final XoneDataLayout tmpContentLayout = cloned.getRootLayout().get("1");
        final XoneDataLayout firstFrame = XoneViewLayoutV2.findFirstFrameLayout(tmpContentLayout);

        this.contentLayout = firstFrame.isContainer() ? firstFrame : tmpContentLayout;

        this.sCellImageBackground  = this.dataCollection.CollPropertyValue("cell-imgbk");
        // Default block size, used until a create method recomputes it.
        this.nMaxRecordsBlock = 48;
        boolean bIsHidden = viewLayout.isHidden();

        // Recycles any bitmaps left from an earlier build before a new dispatcher starts to use
        // the map.
        this.cleanBitmapData();

        // Paging is on unless "paging-enabled" parses false; this picks createPagerContent or
        // createNotPagerContent, and Refresh keeps using the same choice.
        this.bIsPageEnabled = StringUtils.ParseBoolValue(
                this.dataObject.FieldPropertyValue(this.sPropName, "paging-enabled"), true);

        // For example, bCreateHint false with "allow-view" true gives 1 | 2 = 3; bCreateHint true
        // with "allow-view" missing gives 0.
        this.nMaskEdit = ((!bCreateHint ? 1 : 0)) |
                (StringUtils.ParseBoolValue(
                        this.dataObject.FieldPropertyValue(this.sPropName, "allow-view"), false
                ) ? 2 : 0);

        this.bAutoSave = StringUtils.ParseBoolValue(
                this.dataObject.FieldPropertyValue(this.sPropName, "autosave"), false);

        // A hidden field is only collapsed; no adapter, dispatcher or loader is created.
        if (bIsHidden) {
            this.setVisibility(View.GONE);
            return;
        }

        if (this.bIsPageEnabled)
            this.createPagerContent(this.dataObject, this.sPropName);
        else
            this.createNotPagerContent(this.dataObject, this.sPropName);

        this.setVisibility(View.VISIBLE);
    }

    @Override
    public void Refresh(
            Context context,
            final IXoneAndroidApp app,
            final IEditBaseContent parentEdit,
            final IXoneObject dataObject,
            final XoneDataLayout viewLayout,
            Boolean bSkipVisible,
            IXoneCSSBaseObject cssItem,
            int nScreenXOffset,
            int nScreenYOffset,
            int nScreenWidth,
            int nScreenHeight,
            int nDefaultBoderSize,
            List<FrameBitmapData> frameBitmapData,
            int nZoomX,
            int nZoomY) {
        try {
            // Repeats the sizing of createView so a resize or rotation is applied before
            // rebuilding.
            this.nScreenWidth = nScreenWidth;
            this.nScreenHeight = nScreenHeight;
            this.nZoomX = nZoomX;
            this.nZoomY = nZoomY;

            this.nMaxWidth = Utils.getDimensionFromString(
                    context,
                    dataObject.FieldPropertyValue(this.sPropName, "width"),
                    app.getBaseWidth(),
                    nScreenXOffset,
                    nScreenWidth);
            this.nMaxHeight = Utils.getDimensionFromString(
                    context,
                    dataObject.FieldPropertyValue(this.sPropName, "height"),
                    app.getBaseHeight(),
                    nScreenYOffset,
                    nScreenHeight);

            if (this.nMaxWidth <= 0)
                this.nMaxWidth = nScreenWidth;

            if (this.nMaxHeight <= 0)
                this.nMaxHeight = nScreenHeight;

            this.nParentWidth = this.nMaxWidth;
            this.nParentHeight = this.nMaxHeight;

            this.handler = parentEdit.getUiHandler();
            this.vParentEdit = parentEdit;
            this.sContentsName = getContentName(dataObject, this.sPropName);
            String sCondition = dataObject.FieldPropertyValue(this.sPropName, "disablevisible");
            // The result of isPropertyVisible for the "disablevisible" condition is stored as
            // bIsHidden; when it is true the content is torn down and the view collapsed.
            boolean bIsHidden = ControlsUtils.isPropertyVisible(dataObject, viewLayout, sCondition);

            // The current dispatcher stops before either branch so it does not keep working on
            // views that are about to be removed.
            if (this.viewDispatcher != null)
                this.viewDispatcher.LongStopCycle();

            if (!bIsHidden) {
                // A built pager is refreshed with the dataObject argument, while a first build
                // uses the object stored by createView.
                if (this.bIsCreated) {
                    if (this.bIsPageEnabled)
                        this.refreshPagerContent(dataObject, this.sPropName);
                    else
                        this.refreshNotPagerContent(dataObject, this.sPropName);
                } else {

                    if (this.bIsPageEnabled)
                        this.createPagerContent(this.dataObject, this.sPropName);
                    else
                        this.createNotPagerContent(this.dataObject, this.sPropName);
                }
                this.setVisibility(View.VISIBLE);
            } else {
                // Hiding drops the adapter reference, recycles all cached bitmaps and removes the
                // page views; the next visible Refresh then takes the refresh path again because
                // bIsCreated stays true.
                if (this.adapter != null)
                    this.adapter = null;

                this.cleanBitmapData();
                this.removeAllViews();

                this.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Refresh failures are only printed and are not passed to handleError.
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Tells the dispatcher which page is now current and restarts its cycle, then refreshes
        // the adapter through updateFooterState.
        this.viewDispatcher.setCurrentPage(position);
        if (this.viewDispatcher != null) {
            this.viewDispatcher.StartCycle();
        }

        this.updateFooterState(1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The dispatcher pauses while the pager is dragged or settling and restarts once scrolling
        // is idle.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            if (this.viewDispatcher != null)
                this.viewDispatcher.StopCycle();
        } else {
            if (this.viewDispatcher != null)
                this.viewDispatcher.StartCycle();
        }
    }

    @Override
    public void onClick(View view) {
        //No-OP
    }

    @Override
    public void goToOriginalUrl() {

    }

    @Override
    public String getFilter() {
        return "";
    }

    @Override
    public void doResultMapColl(Intent data) {

    }

    @Override
    public String getCellImgBK() {
        return this.sCellImageBackground;
    }

    @Override
    public void getMoreRecords() {
        try {
            // Waits up to 1000 ms for the previous load. On a timeout or failure, get throws,
            // handleError receives the exception, and no new load starts.
            if(this.backDataThread != null)
                this.backDataThread.get(1000, TimeUnit.MILLISECONDS);

            // Loads the next block with false and no refresh index, where startProgressThread
            // passes true and an index; nMaxRecordsBlock gives the block size.
            this.backDataThread = new BackgroundContentThread(
                    this,
                    this.dataObject.Contents(this.sContentsName),
                    this.contentLayout,
                    this.adapter,
                    false,
                    null,
                    this.nMaxRecordsBlock);
            // API 11 and later run loads in parallel on the thread pool executor; older versions
            // use execute.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                this.backDataThread.execute(true);
            }
        }catch (Exception ex) {
            this.handleError(ex);
        }
    }

    @Override
    public void handleError(Throwable throwable) {

        // Errors go to the activity when there is one, otherwise they are only printed.
        final IXoneActivity activity = this.getXoneActivity();
        if(activity != null)
            activity.handleError(throwable);
        else
            throwable.printStackTrace();
    }

    @Override
    public boolean isAutoSave() {
        return this.bAutoSave;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the dispatcher when the view leaves the window so its cycle does not keep running
        // for a detached pager.
        super.onDetachedFromWindow();

        if(this.viewDispatcher != null) {
            this.viewDispatcher.LongStopCycle();
        }
    }

    @Override
    public void setCurrentDateTimeValue(String sProperty, String sDateTime, boolean bRefreshAfterSet) {

    }

    /**
     * From here through getWebView, each method forwards straight to the parent edit content, so
     * each one needs vParentEdit from createView.
     */
    @Override
    public Handler getUiHandler() {
        return this.vParentEdit.getUiHandler();
    }

    @Override
    public int getScreenWidth() {
        return this.vParentEdit.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return this.vParentEdit.getScreenHeight();
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return this.vParentEdit.getXoneActivity();
    }

    @Override
    public void showFrameInFullScreen(Context context, final View vFrame, final String sPlayList) {
        // No-op
    }
    @Override
    public void animateProperty(
            Context context,
            final View vTargetView,
            final IXoneObject dataObject,
            final String sCheckProperty,
            final boolean bAnimateOut,
            final int nDuration) {
        this.vParentEdit.animateProperty(context, vTargetView, dataObject, sCheckProperty, bAnimateOut, nDuration);
    }

    @Override
    public void animateFrame(
            Context context,
            View vRoundFrameLayout,
            IXoneObject dataObject,
            String sPropertyName,
            boolean bToLeftOrAnimateOut,
            int nDuration) {
        this.vParentEdit.animateFrame(context, vRoundFrameLayout, dataObject, sPropertyName, bToLeftOrAnimateOut, nDuration);
    }

    @Override
    public void addViewToContentList(View view) {
        this.vParentEdit.addViewToContentList(view);
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return this.vParentEdit.getWebViewVideoPlayers();
    }

    @Override
    public void cleanAll() throws Exception {
        this.vParentEdit.cleanAll();
    }

    @Override
    public void cleanAll(boolean bForceLoadUriBlank, boolean bClearWebViewList) throws Exception {
        this.vParentEdit.cleanAll(bForceLoadUriBlank, bClearWebViewList);
    }

    @Override
    public void cleanWebViews(boolean bClearWebViewList) throws Exception {
        this.vParentEdit.cleanWebViews(bClearWebViewList);
    }

    @Override
    public void cleanWebViews(boolean bForceLoadUriBlank, boolean bClearWebViewList) throws Exception {
        this.vParentEdit.cleanWebViews(bForceLoadUriBlank, bClearWebViewList);
    }

    @Override
    public WebView getWebView() {
        return this.vParentEdit.getWebView();
    }

    /**
     * Static and synchronized, so it locks on the class. It recycles each bitmap that is not yet
     * recycled; an error on one bitmap is printed and the loop goes on. Afterwards the list is
     * emptied, and a null list is ignored.
     */
    private static synchronized void cleanBitmapList(final CopyOnWriteArrayList<Bitmap> bitmaps) {
        if (bitmaps == null)
            return;

        for (Bitmap bmp : bitmaps) {
            try {
                if (bmp.isRecycled())
                    continue;

                bmp.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        bitmaps.clear();
    }

    private synchronized void cleanBitmapData() {
        // keySet() is called through AbstractMap so the older Android signature is used
        for (final Integer idx : ((AbstractMap<Integer, CopyOnWriteArrayList<Bitmap>>) this.mapBitmaps).keySet())
            XoneContentPager.cleanBitmapList(this.mapBitmaps.get(idx));

        // Clearing after recycling leaves the map that the dispatcher shares empty rather than
        // full of recycled bitmaps.
        this.mapBitmaps.clear();
    }

    /**
     * Resolves the clicked record the same way as onItemClick, then may turn a row-selected field
     * into a single-choice flag across the collection.
     */
    private void checkIfRowSelectedAttribute(final int nItemIndex, final Object itemId) {
        try {
            final IXoneCollection coll = this.dataObject.Contents(this.sContentsName);
            if (coll == null)
                return;

            IXoneObject modelItem = null;
            if (itemId == null || (itemId instanceof String && TextUtils.isEmpty((String) itemId)))
                modelItem = coll.get(nItemIndex);
            else if (itemId instanceof String)
                modelItem = coll.get((String) itemId);
            else
                modelItem = coll.get((Integer) itemId);

            if (modelItem == null)
                return;

            // Looks up a prop node by its "row-selected" attribute. Its "name" attribute gives the
            // field that stores the flag.
            final IXmlNode rowSelectNode = coll.getProperties().SelectSingleNode(
                    "prop",
                    "row-selected",
                    true);
            if (rowSelectNode != null) {
                final String sNodeName = rowSelectNode.getAttrValue("name");
                final String sProperty = coll.FieldPropertyValue(sNodeName, "row-selected");
                // Only applies when that field's row-selected property parses true; otherwise
                // nothing is written, but the adapter is still refreshed.
                if (StringUtils.ParseBoolValue(sProperty, false)) {

                    // Example with 5 records and a click on index 2: records 0, 1, 3 and 4 get 0L,
                    // and the clicked record gets 1L. Records are skipped by index even when the
                    // clicked one was found by id.
                    for (int i = 0, n = coll.getCount(); i < n; i++) {
                        if (i != nItemIndex)
                            coll.get(i).put(sNodeName, 0L);
                    }

                    modelItem.put(sNodeName, 1L);
                }
            }

            // Runs whether or not a flag was written, so the cells redraw with the current values.
            this.refreshListAdapter();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns false when there is no selecteditem node, collection or record, which lets
     * onItemClick continue. Otherwise it starts the node and returns true at once, without waiting
     * for the node to finish.
     */
    private boolean executeSelectedItem(final int nItemIndex, final Object itemId) throws Exception {
        final IXmlNode selectedItemNode = XoneContentBase.getSelectedItemNode(this.dataObject, this.sContentsName);
        if (selectedItemNode == null)
            return false;

        final IXoneCollection coll = this.dataObject.Contents(this.sContentsName);
        if (coll == null)
            return false;

        // Same lookup rule as onItemClick: a null or empty id uses the index, a String uses the
        // id, and any other tag is cast to Integer.
        IXoneObject modelItem = null;
        if (itemId == null)
            modelItem = coll.get(nItemIndex);
        else if (itemId instanceof String) {
            final String sId = (String) itemId;

            if (TextUtils.isEmpty(sId)) {
                if ((sId.compareTo("") == 0)) {
                    modelItem = coll.get(nItemIndex);
                } else
                    modelItem = coll.get(nItemIndex);
            } else
                modelItem = coll.get(sId);
        } else
            modelItem = coll.get((Integer) itemId);

        if (modelItem == null)
            return false;

        // Runs the "selecteditem" node for the record on the serial executor, so it runs in order
        // with other tasks on that executor.
        final ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(
                this.vParentEdit.getXoneActivity(),
                modelItem,
                this.handler,
                "selecteditem",
                0,
                null);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeNodeAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            executeNodeAsyncTask.execute(true);

        // Reads the node's "refresh-owner" list. If the first element the set yields parses as an
        // integer, no refresh happens; otherwise the activity refreshes those fields, for example
        // "name,price".
        final String sLocalRefreshOwner = selectedItemNode.getAttrValue("refresh-owner");
        final HashSet<String> setRefreshOwner = Utils.getRefreshFields(sLocalRefreshOwner, false);
        if (setRefreshOwner != null && setRefreshOwner.size() > 0) {

            try {
                Integer.parseInt(setRefreshOwner.iterator().next());
            } catch (NumberFormatException exc) {
                this.vParentEdit.getXoneActivity().Refresh(true, setRefreshOwner);
            }
        }

        return true;
    }

    /**
     * Assumes the application context implements IXoneAndroidApp.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) this.getContext().getApplicationContext();
    }

    /**
     * Yields null when either the object or the property name is null, so createView and Refresh
     * then find no collection.
     */
    private static String getContentName(final IXoneObject obj, final String propName) throws Exception {
        return obj != null && propName != null ?
                obj.FieldPropertyValue(propName, "contents") : null;
    }

    /**
     * "orientation" wins over "grid-layout", and "vertical" is the default. Only the exact text
     * "horizontal" gives HORIZONTAL, so "Horizontal" lays out vertically.
     */
    private static int getOrientation(final IXoneObject curObj, final String propName) throws Exception {
        String sOrientation = curObj.FieldPropertyValue(propName, "orientation");
        if (TextUtils.isEmpty(sOrientation))
            sOrientation = curObj.FieldPropertyValue(propName, "grid-layout");

        if (TextUtils.isEmpty(sOrientation))
            sOrientation = "vertical";

        return "horizontal".equals(sOrientation) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
    }

    private void createNotPagerContent(final IXoneObject curObj, final String propName) throws Exception {
        final IXoneAndroidApp androidApp = this.getApp();

        // Forces non-paged mode, so later Refresh calls take the refreshNotPagerContent branch.
        this.bIsPageEnabled = false;

        try {
            // Both default to 1. If reading throws, the error is printed and the previous values
            // are kept.
            this.nColumns = NumberUtils.SafeToInt(curObj.FieldPropertyValue(propName, "columns"), 1);
            this.nRows = NumberUtils.SafeToInt(curObj.FieldPropertyValue(propName, "rows"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: 3 columns and 2 rows give a block of 3 × 2 × 4 = 24 records per load.
        this.nMaxRecordsBlock = this.nColumns * (nRows) * 4;

        this.removeAllViews();

        // The old dispatcher is stopped before the new one is created; both share mapBitmaps.
        if (this.viewDispatcher != null)
            this.viewDispatcher.LongStopCycle();

        this.viewDispatcher = new ViewDispatcherTask(androidApp, this.mapBitmaps, 2, this.nColumns, this.nScreenWidth, this.nScreenHeight);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.viewDispatcher.executeOnExecutor(XOneExecutor.getViewDispatcherExecutor());
        else
            this.viewDispatcher.execute();

        this.setOffscreenPageLimit(1); // Reduce memory

        this.setOrientation(XoneContentPager.getOrientation(curObj, propName));
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOnPageChangeListener(this);

        // The adapter gets the new dispatcher, the collection, the cell layout, this pager as
        // owner, the grid shape and all sizes, so it must be rebuilt whenever any of these change.
        this.adapter = new PageContainerAdapterWithLayout(this.getContext(),
                this.viewDispatcher,
                this.dataCollection,
                this.contentLayout,
                this,
                -1,
                this.nRows,
                this.nColumns,
                this.nParentWidth,
                this.nParentHeight,
                this.nScreenWidth, this.nScreenHeight,
                this.nZoomX,
                this.nZoomY);

        this.adapter.setOnItemClickListener(this);

        this.setAdapter(this.adapter);

        // "autocreatefill", default true, starts the first load with no refresh index; when it is
        // false the footer is hidden and nothing loads.
        String sRefreshIndex = this.dataCollection.CollPropertyValue("autocreatefill");
        if (StringUtils.ParseBoolValue(sRefreshIndex, true)) {
            this.startProgressThread(null);
        } else {
            this.getFooterView().setVisibility(View.GONE);
            Log.d("XoneUI", "autocreatefill=false");
        }

        // Padding from the field's properties is applied only here, in the non-paged build.
        ControlsUtils.applyPaddingToView(this,
                curObj,
                this.sPropName,
                this.nParentWidth,
                this.nParentHeight,
                this.nScreenWidth,
                this.nScreenHeight,
                this.nZoomX,
                this.nZoomY);
        this.bIsCreated = true;
    }

    /**
     * Paged build. It uses the same steps as createNotPagerContent but reads the grid shape from
     * more properties and applies no padding.
     */
    private void createPagerContent(final IXoneObject curObj, final String propName) throws Exception {
        final IXoneAndroidApp androidApp = this.getApp();

        String sRefreshIndex = null;
        // Column fallback order is "gallery-columns", then "page-columns", then "columns", with
        // sRefreshIndex reused as a holder. For example, an empty gallery value and page value "4"
        // give 4; if all are empty, SafeToInt gets its default of 1.
        final String sNumColumns =
                !TextUtils.isEmpty(sRefreshIndex = curObj.FieldPropertyValue(propName, "gallery-columns")) ?
                        sRefreshIndex :
                        !TextUtils.isEmpty(sRefreshIndex = curObj.FieldPropertyValue(propName, "page-columns")) ?
                                sRefreshIndex :
                                (sRefreshIndex = curObj.FieldPropertyValue(propName, "columns"));
        this.nColumns = NumberUtils.SafeToInt(sNumColumns, 1);

        // Rows follow the same order: "gallery-rows", "page-rows", then "rows".
        final String sNumRows =
                !TextUtils.isEmpty(sRefreshIndex = curObj.FieldPropertyValue(propName, "gallery-rows")) ?
                        sRefreshIndex :
                        !TextUtils.isEmpty(sRefreshIndex = curObj.FieldPropertyValue(propName, "page-rows")) ?
                                sRefreshIndex : curObj.FieldPropertyValue(propName, "rows");

        this.nRows = NumberUtils.SafeToInt(sNumRows, 1);

        this.nMaxRecordsBlock = this.nColumns * (this.nRows) * 4;

        this.removeAllViews();

        if (this.viewDispatcher != null)
            this.viewDispatcher.LongStopCycle();

        this.viewDispatcher = new ViewDispatcherTask(androidApp, this.mapBitmaps, 2, this.nColumns, this.nScreenWidth, this.nScreenHeight);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.viewDispatcher.executeOnExecutor(XOneExecutor.getViewDispatcherExecutor());
        else
            this.viewDispatcher.execute();

        this.setOffscreenPageLimit(1); // Reduce memory
        this.setOrientation(XoneContentPager.getOrientation(curObj, propName));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(params);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOnPageChangeListener(this);

        this.adapter = new PageContainerAdapterWithLayout(this.getContext(),
                this.viewDispatcher,
                this.dataCollection,
                this.contentLayout,
                this,
                -1,
                this.nRows,
                this.nColumns,
                this.nParentWidth,
                this.nParentHeight,
                this.nScreenWidth,
                this.nScreenHeight,
                this.nZoomX,
                this.nZoomY);
        this.adapter.setOnItemClickListener(this);

        this.setAdapter(this.adapter);

        // Same autocreatefill rule as the non-paged build: load by default, otherwise hide the
        // footer.
        String sRefreshOnEnter = this.dataCollection.CollPropertyValue("autocreatefill");
        if (StringUtils.ParseBoolValue(sRefreshOnEnter, true))
            this.startProgressThread(null);
        else {
            this.getFooterView().setVisibility(View.GONE);
            Log.d("XoneUI", "autocreatefill=false");
        }

        this.bIsCreated = true;
    }

    /**
     * Rebuilds a paged grid from "page-columns" and "page-rows" only, each defaulting to 1.
     * nMaxRecordsBlock keeps the value from the first build.
     */
    private void refreshPagerContent(final IXoneObject curObj, final String propName) throws Exception {
        final IXoneAndroidApp androidApp = this.getApp();

        if (this.adapter != null) {
            this.adapter = null;
        }

        try {
            this.nColumns = NumberUtils.SafeToInt(curObj.FieldPropertyValue(propName, "page-columns"), 1);
            this.nRows = NumberUtils.SafeToInt(curObj.FieldPropertyValue(propName, "page-rows"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recycles cached bitmaps and drops the old page views before the new dispatcher and
        // adapter start.
        this.cleanBitmapData();
        this.removeAllViews();

        if (this.viewDispatcher != null)
            this.viewDispatcher.LongStopCycle();

        this.viewDispatcher = new ViewDispatcherTask(androidApp, this.mapBitmaps, 2, this.nColumns, this.nScreenWidth, this.nScreenHeight);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.viewDispatcher.executeOnExecutor(XOneExecutor.getViewDispatcherExecutor());
        else
            this.viewDispatcher.execute();

        this.setOffscreenPageLimit(1); // Reduce memory
        this.setOrientation(XoneContentPager.getOrientation(curObj, propName));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(params);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOnPageChangeListener(this);

        this.adapter = new PageContainerAdapterWithLayout(this.getContext(),
                this.viewDispatcher,
                this.dataCollection,
                this.contentLayout,
                this, -1,
                this.nRows,
                this.nColumns,
                this.nParentWidth,
                this.nParentHeight,
                this.nScreenWidth,
                this.nScreenHeight,
                this.nZoomX,
                this.nZoomY);
        this.adapter.setOnItemClickListener(this);

        this.setAdapter(this.adapter);

        // Reloads from the collection's "refreshindex" variable instead of checking
        // autocreatefill, so a refresh always starts a load.
        String sRefreshIndex = StringUtils.SafeToString(this.dataCollection.getVariables("refreshindex"));
        this.startProgressThread(sRefreshIndex);

    }


    /**
     * Rebuilds a non-paged grid from "columns" and "rows", each defaulting to 1. As in the paged
     * refresh, the block size and padding are left as they were.
     */
    private void refreshNotPagerContent(final IXoneObject curObj, final String propName) throws Exception {
        final IXoneAndroidApp androidApp = this.getApp();

        if (this.adapter != null) {
            this.adapter = null;
        }

        try {
            this.nColumns = NumberUtils.SafeToInt(curObj.FieldPropertyValue(propName, "columns"), 1);
            this.nRows = NumberUtils.SafeToInt(curObj.FieldPropertyValue(propName, "rows"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.cleanBitmapData();
        this.removeAllViews();

        if (this.viewDispatcher != null)
            this.viewDispatcher.LongStopCycle();

        this.viewDispatcher = new ViewDispatcherTask(androidApp, this.mapBitmaps, 2, this.nColumns, this.nScreenWidth, this.nScreenHeight);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.viewDispatcher.executeOnExecutor(XOneExecutor.getViewDispatcherExecutor());
        else
            this.viewDispatcher.execute();

        this.setOffscreenPageLimit(1); // Reduce memory
        this.setOrientation(XoneContentPager.getOrientation(curObj, propName));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(params);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOnPageChangeListener(this);

        this.adapter = new PageContainerAdapterWithLayout(this.getContext(),
                this.viewDispatcher,
                this.dataCollection,
                this.contentLayout,
                this, -1,
                this.nRows,
                this.nColumns,
                this.nParentWidth,
                this.nParentHeight,
                this.nScreenWidth,
                this.nScreenHeight,
                this.nZoomX,
                this.nZoomY);
        this.adapter.setOnItemClickListener(this);

        this.setAdapter(this.adapter);

        final String sRefreshIndex = StringUtils.SafeToString(this.dataCollection.getVariables("refreshindex"));
        this.startProgressThread(sRefreshIndex);
    }

    /**
     * Starts a fresh load only when stopProgressThread reports that no earlier load is executing.
     * Otherwise it returns, and the retry posted by stopProgressThread calls this method again
     * later.
     */
    void startProgressThread(final String sRefreshIndex) throws Exception {
        if (!this.stopProgressThread(sRefreshIndex))
            return;

        // State 0 only refreshes the adapter before loading starts.
        this.updateFooterState(0);

        // The true flag and the refresh index are what set this load apart from getMoreRecords.
        this.backDataThread = new BackgroundContentThread(this,
                this.dataObject.Contents(this.sContentsName),
                this.contentLayout,
                this.adapter,
                true,
                sRefreshIndex, this.nMaxRecordsBlock);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            this.backDataThread.execute(true);

    }

    /**
     * Returns true when the caller may start a new load now. It returns false after cancelling an
     * executing load and posting a retry of startProgressThread with the same index to handler.
     */
    public boolean stopProgressThread(final String sRefreshIndex) {

        // If the thread is running, stop it and schedule a restart
        if (this.backDataThread != null) {
            boolean bIsExecuting = this.backDataThread.isExecuting();
            if (bIsExecuting) {
                // cancel(false) does not interrupt the worker, so the load keeps running until it
                // checks for cancellation, and each posted retry repeats this check until it ends.
                this.backDataThread.cancel(false);

                // When a retry was already pending it is replaced, and the calling thread sleeps
                // 100 ms first; when none was pending there is no sleep.
                if (this.startProgressRunnable != null) {
                    try {
                        this.handler.removeCallbacks(this.startProgressRunnable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                this.startProgressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XoneContentPager.this.startProgressThread(sRefreshIndex);
                        } catch (Exception e) {
                            XoneContentPager.this.handleError(e);
                        }
                    }
                };

                this.handler.post(this.startProgressRunnable);

                return false;
            } else {
                // No load is executing, so any pending retry is dropped; the caller starts the
                // load directly.
                if (this.startProgressRunnable != null) {
                    try {
                        this.handler.removeCallbacks(this.startProgressRunnable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                this.startProgressRunnable = null;

                // A task whose status is still RUNNING gets 100 ms on the calling thread and is
                // then cancelled before the new load is created.
                if (AsyncTask.Status.RUNNING.equals(this.backDataThread.getStatus())) {

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.backDataThread.cancel(false);
                }
            }
        }

        return true;
    }
}
