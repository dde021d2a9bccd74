/*
 * Shows the child collection named by a content property of a data object as a RecyclerView list
 * or grid. Rows load in pages through a BackgroundContentThread, and a footer shows the loading,
 * no-data and end-of-data states. createView runs init once to build the layout manager, adapter,
 * touch helpers and CSS. Later Refresh calls reuse the instance and restart loading through
 * startProgressThread. Row taps, long presses, swipes and drags go either to script event
 * callbacks registered on the property or to collection nodes run as async tasks. Script-callable
 * methods at the end remove, select and scroll items, posting adapter changes to the UI thread.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.listeners.OnRecyclerViewItemDismissListener;
import com.pelvera.android.framework.listeners.OnRecyclerViewItemRemoveListener;
import com.pelvera.android.framework.recyclerview.ItemDivider;
import com.pelvera.android.framework.recyclerview.ReorderItemsHelperCallback;
import com.pelvera.android.framework.recyclerview.SwipeToDismissHelperCallback;
import com.pelvera.android.framework.runnables.RecyclerNotifyDataSetChangedRunnable;
import com.pelvera.android.framework.runnables.StartProgressRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnContentItemClick;
import com.pelvera.android.script.events.EventOnDismissItemClick;
import com.pelvera.android.script.events.EventOnReorderItem;
import com.pelvera.android.threading.RunnableWithException;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.NativeObject;

import xone.runtime.core.CXoneNameValuePair;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The view plays several roles at once. It is the list control, the click listener for its own row
 * widgets, a nested collection view that parent screens can query for the selected object, and a
 * child IEditBaseContent that forwards most container calls to vParent. Nested scrolling is driven
 * by hand below Lollipop through nestedScrollingChildHelper.
 */
@ScriptAllowed
public class XOneContentRecyclerView extends RecyclerView implements View.OnClickListener, ICollectionListView, IXoneView,
                                                                     IEditBaseContent, NestedScrollingChild {
    /**
     * Enclosing edit container. It supplies the UI handler at creation, and most IEditBaseContent
     * methods below just forward to it. Scroll offsets passed to the edit-in-row dispatcher are
     * read from it after casting it to View.
     */
    private IEditBaseContent vParent;
    /**
     * Owner object whose contents collection is listed. init and refresh replace a
     * ListItemCachedV3 wrapper with the real object fetched from its owner collection.
     */
    private IXoneObject dataObject;

    /**
     * Package-private so helpers in the same package can reach it. It stays null until init runs,
     * which is why the script-callable methods return early when it is null.
     */
    XOneRecyclerListAdapter listAdapter;
    /**
     * Handler taken from vParent.getUiHandler(). It receives the refresh messages built by
     * refreshListAdapter and refreshFooter, carries error messages, and runs the retry posted by
     * startProgressThread.
     */
    private Handler handler;
    /**
     * The single loading task currently tracked. getMoreRecords and startProgressThread wait for
     * it or cancel it before replacing it, and onDetachedFromWindow cancels it and clears the
     * reference.
     */
    private BackgroundContentThread backgroundContentThread;
    /**
     * Layout of the content property itself, as opposed to contentDataLayout, which describes one
     * row.
     */
    private XoneDataLayout dataLayout;

    private String sCellImageBackground;

    private String sMask;
    private String sPropName;

    /**
     * Macro names taken from the collection node's "macros" attribute, split on ';'. They are
     * evaluated against the collection before every full load in startProgressThread.
     */
    private String[] sMacros;

    /**
     * Handles clicks, focus changes and checkbox toggles on row widgets when edit-in-row is on. It
     * is created in init with the parent activity and the UI handler.
     */
    private EditInRowEvents editInRowDispatcher;

    private String sContentsName;

    private String sLoadingText;

    private String sNoDataText;
    private boolean bDisableEdit;
    private boolean bLoadAsync;
    private boolean bShowLoading;
    private boolean bShowNoData;
    private boolean bRecordsEof;
    private boolean bIsListViewRefreshing;
    private boolean bShowSelectedItem;
    private boolean bAutoSave;

    /**
     * Bit 0x1 is set when editing is allowed and bit 0x2 when the property's allow-view attribute
     * is true. onClick, isNotAllowingViewOrEdit and isDeleteRowAllowed test these bits.
     */
    private int nMaskEdit;

    /**
     * updateFooterState treats 0 as nothing loaded, which brings up the no-data footer. It is
     * written only through setLastIndexObjectView.
     */
    private int nLastIndexObjectView;

    /**
     * Numeric edit mask of the collection. It defaults to 0xFF when absent or not a number. Bit
     * value 4 enables swipe-to-delete through isDeleteRowAllowed.
     */
    private int nCollMask;

    /**
     * Adapter position to highlight and scroll to; -1 means none. Row clicks, refresh and the
     * selected-item variable of the collection update it.
     */
    private int nSelectedItem;
    /**
     * Page size handed to every BackgroundContentThread, read from the collection's records-limit
     * attribute with 20 as default.
     */
    private int nRecordsLimit;
    /**
     * Row widget or nested collection view that last took part in an edit. getSelectedObject and
     * getSelectedProperty resolve the target row and field from it, and init and refresh reset it
     * to null.
     */
    private View vSelected;
    /**
     * Row layout built by getContentCollectionDataLayout. The adapter and each loading task share
     * it to render one row.
     */
    private XoneDataLayout contentDataLayout;

    private int nParentHeight;
    private int nParentWidth;
    private int nScreenHeight;
    private int nScreenWidth;
    private int nZoomX;
    private int nZoomY;
    /**
     * Set only at the very end of init. Refresh uses it to choose between first creation and an
     * update.
     */
    private boolean bIsCreated;

    private IXoneCSSBaseObject cssItem;

    /**
     * Pending retry posted by startProgressThread while a load is still executing. It is removed
     * before a new one is posted, so at most one retry waits on the handler.
     */
    private Runnable startProgressRunnable;

    /**
     * Backs startNestedScroll, stopNestedScroll and setNestedScrollingEnabled below Lollipop,
     * where the platform view lacks nested scrolling.
     */
    private final NestedScrollingChildHelper nestedScrollingChildHelper = new NestedScrollingChildHelper(this);

    public XOneContentRecyclerView(Context context) {
        super(context);
    }

    public XOneContentRecyclerView(Context context,
                                   AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneContentRecyclerView(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the geometry, style and data context, then builds everything in init. The listed
     * optional parameters are ignored. Most other methods rely on the handler, adapter and
     * contents name set up here, so this, or Refresh on a fresh instance, must run first.
     */
    public void createView(Context context,
                           IXoneAndroidApp vApp,
                           IEditBaseContent vParent,
                           IXoneObject dataObject,
                           XoneDataLayout dataLayout,
                           Boolean bOptional1, // Not used
                           Boolean bOptional2, // Not used
                           Boolean bOptional3, // Not used
                           Boolean bDisable,
                           IXoneCSSBaseObject itemCss,
                           int nParentWidth, int nParentHeight,
                           int nScreenWidth, int nScreenHeight,
                           int nOptional4, // Not used
                           List<FrameBitmapData> mBitmapDataList, // Not used
                           int nZoomX, int nZoomY) throws Exception {
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bDisable;
        this.cssItem = itemCss;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        PropData propData = dataLayout.getPropData();
        this.sPropName = propData.getPropName();
        // The handler comes from the parent rather than from this view's own looper, so messages
        // sent here are processed by the parent's handling code.
        this.handler = vParent.getUiHandler();
        init();
    }

    /**
     * Loads the next page after the rows already shown. It blocks for up to one second waiting for
     * the previous task; AsyncTask.get throws TimeoutException to the caller if that task is still
     * running then.
     */
    public void getMoreRecords() throws Exception {
        if (backgroundContentThread != null) {
            backgroundContentThread.get(1000, TimeUnit.MILLISECONDS);
        }
        // The false flag and null refresh index mark this as an incremental load, unlike
        // startProgressThread, which passes true and an index for a full reload.
        backgroundContentThread = new BackgroundContentThread(this,
                                                              dataObject.Contents(getContentsName()),
                                                              contentDataLayout,
                                                              listAdapter,
                                                              false,
                                                              null,
                                                              nRecordsLimit);

        // With load-async the task goes to the shared thread pool and may overlap other
        // AsyncTasks. Otherwise it queues on the serial executor behind them. Before Honeycomb
        // plain execute is used with a true parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bLoadAsync)
                backgroundContentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                backgroundContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            backgroundContentThread.execute(true);
    }

    /**
     * The new-object and refresh buttons are handled by id first. The widget type then decides how
     * the edit-in-row click is dispatched, and every branch returns early when edit-in-row is off.
     * Any exception goes to handleError.
     */
    public void onClick(View view) {
        int vID = view.getId();
        try {
            if (vID == R.id.contentnewobjectbutton) {
                XoneBaseActivity activity = (XoneBaseActivity) getParentActivity();
                activity.updateLastFocusedView();

                // Creating a new row needs the edit bit. Without it the new-object button does
                // nothing beyond updating the last focused view.
                if ((getMaskEdit() & 0x1) > 0) {
                    // Registering this view and property as selected on the activity lets the
                    // activity route the result of the edit screen back to this content.
                    activity.setSelectedView(this);
                    activity.setPropSelected(sPropName);

                    IXoneCollection contents = SafeContents(dataObject, getContentsName());
                    if (contents == null)
                        throw new NullPointerException("Cannot obtain target collection");

                    // The edit screen is told which contents to use, which activity launched it,
                    // and to create a new object and close after saving. The result returns under
                    // request code 503.
                    Intent nEdit = XoneBaseActivity.getTargetEditView(contents);
                    nEdit.putExtra("contentName", getContentsName());
                    nEdit.putExtra("parentID", activity.getActivityID());
                    nEdit.putExtra("newobject", true);
                    nEdit.putExtra("saveandquit", true);

                    activity.startActivityForResult(nEdit, 503);
                }
            } else if (vID == R.id.contentrefresh) {
                // In edit-in-row mode the refresh button takes focus first, which removes focus
                // from any row editor before the list reloads.
                if (listAdapter.isEditInRow()) {
                    view.requestFocusFromTouch();
                }
                ((XoneBaseActivity) getContext()).updateLastFocusedViewWithException();
                // Reloads using the current edit mask and property mask; refresh(int, String)
                // restarts the loading task.
                refresh(getMaskEdit(), sMask);
            }

            // XOneButton is tested before IXoneView, so a button never reaches executeNode through
            // the IXoneView branch here. Its click goes to the edit-in-row dispatcher along with
            // the row position.
            if (view instanceof XOneButton) {
                if (!listAdapter.isEditInRow())
                    return;
                // Recording the row of the clicked widget as the adapter's real selection lets
                // refreshCurrentItem redraw it after the edit.
                nSelectedItem = getCurrentViewListPosition(view);
                listAdapter.setRealSelectedItem(nSelectedItem);
                if (editInRowDispatcher != null) {
                    editInRowDispatcher.onClick(getDataObject(), this, getContentsName(), view, ((View) vParent).getScrollX(), ((View) vParent).getScrollY());
                }
            } else if (view instanceof IXoneView) {
                if (!listAdapter.isEditInRow())
                    return;
                nSelectedItem = getCurrentViewListPosition(view);
                listAdapter.setRealSelectedItem(nSelectedItem);

                // The row's object id is read from the widget's container, and the widget tag is
                // used as the property name whose "method" attribute executeNode runs.
                Object vObjectID = XoneBaseActivity.findViewContainerObjectId(view);
                if (vObjectID != null) {
                    executeNode(vObjectID, (String) view.getTag(), view);
                }
            } else {
                if (!listAdapter.isEditInRow())
                    return;
                nSelectedItem = getCurrentViewListPosition(view);
                listAdapter.setRealSelectedItem(nSelectedItem);
                if (editInRowDispatcher != null) {
                    editInRowDispatcher.onClick(dataObject, this, getContentsName(), view, ((View) vParent).getScrollX(), ((View) vParent).getScrollY());
                }
            }
        } catch (Exception nUnused) {
            handleError(nUnused);
        }
    }

    /**
     * From Lollipop on this only returns the superclass result. Below it, the same result is
     * returned after nested scrolling is driven by hand and the activity is told which view and
     * property were touched on ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a context the activity casts below would fail, so the event is only passed to
        // the superclass.
        if (getContext() == null)
            return super.onTouchEvent(ev);

        int action = ev.getActionMasked();
        boolean nResult = super.onTouchEvent(ev);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return nResult;
        }

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;

            case MotionEvent.ACTION_UP:
                ((XoneBaseActivity) getContext()).setSelectedView(this);
                ((XoneBaseActivity) getContext()).setPropSelected(sPropName);
                break;

            // Nested scrolling starts only while the last adapter item is not yet visible, so the
            // outer scroller can take over once the end is reached. Only LinearLayoutManager,
            // including its grid subclass, is handled.
            case MotionEvent.ACTION_DOWN: {
                LayoutManager layoutMgr = getLayoutManager();

                //TODO: OJO, añadir soporte para StaggeredGridLayoutManager
                if (layoutMgr instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutMgr;

                    if (getAdapter() != null && getChildCount() >= 0) {
                        // For example, with 10 items and position 6 as the last visible one, 6 < 9
                        // starts a vertical nested scroll; with position 9 visible nothing starts.
                        if (llm.findLastVisibleItemPosition() < getAdapter().getItemCount() - 1) {
                            startNestedScroll(SCROLL_AXIS_VERTICAL);
                        }
                    }
                }
            }
            break;
        }

        return nResult;
    }

    /**
     * Errors are shown through the hosting XoneBaseActivity when there is one; otherwise only the
     * stack trace is printed.
     */
    public void handleError(Throwable ex) {
        XoneBaseActivity activity = (XoneBaseActivity) getParentActivity();
        if (activity != null) {
            activity.handleError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    public boolean isAutoSave() {
        return bAutoSave;
    }

    public boolean getIsListViewRefreshing() {
        return bIsListViewRefreshing;
    }

    public boolean getRecordsEof() {
        return bRecordsEof;
    }

    public int getLastIndexObjectView() {
        return nLastIndexObjectView;
    }

    public void setIsListViewRefreshing(boolean nArg) {
        bIsListViewRefreshing = nArg;
    }

    public void setLastIndexObjectView(int nArg) {
        nLastIndexObjectView = nArg;
    }

    public void setRecordsEof(boolean nArg) {
        bRecordsEof = nArg;
    }

    /**
     * Asks the parent's handler to redraw the list instead of touching views directly, so it can
     * be called from worker threads. arg1 404 tells this message apart from the footer message,
     * and the bundle carries the property name under "prop".
     */
    @Override
    public void refreshListAdapter() {
        Message msgRefreshList = handler.obtainMessage();
        msgRefreshList.arg1 = 404;
        Bundle bundle = new Bundle();
        bundle.putString("prop", sPropName);
        msgRefreshList.setData(bundle);
        handler.sendMessage(msgRefreshList);
    }

    /**
     * Same pattern as refreshListAdapter, but with arg1 405 and the requested footer state in
     * arg2. The handler is expected to end in updateFooterState.
     */
    @Override
    public void refreshFooter(int nArgState) {
        Message msgRefreshList = handler.obtainMessage();
        msgRefreshList.arg1 = 405;
        msgRefreshList.arg2 = nArgState;
        Bundle bundle = new Bundle();
        bundle.putString("prop", sPropName);
        msgRefreshList.setData(bundle);
        handler.sendMessage(msgRefreshList);
    }

    /**
     * State 0 starts progress: the list is disabled and a loading footer is shown. State 2 only
     * redraws. Any other value ends progress: the list is re-enabled, the footer is set to
     * no-data, end-of-data or more-to-load, and the list scrolls to the selected row. Each footer
     * step is skipped when getFooterView returns null.
     */
    @Override
    public void updateFooterState(int nState) {
        boolean bRefresh = false;

        switch (nState) {
            // Progress STARTS
            case 0: {
                // Disabling the view while a page loads blocks interaction with rows that are
                // about to be replaced.
                setEnabled(false);
                if (getFooterView() != null) {
                    getFooterView().setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = getFooterView().getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        getFooterView().setLayoutParams(layoutParams);
                    }

                    // The footer image and text are shown only when show-loading is true;
                    // otherwise both are hidden and the footer is empty.
                    ImageView imgFoot = (ImageView) getFooterView().findViewById(R.id.footerimg);
                    if (imgFoot != null) {
                        if (bShowLoading) {
                            imgFoot.setVisibility(View.VISIBLE);
                            final int kLoadingRotationDegree = 36;

                            // Despite its name, the constant sets a vertical slide from 36 pixels
                            // above to the resting place. It repeats forever with a period of 1000
                            // ms until the end-of-progress branch stops it.
                            Animation rotateAnim = new TranslateAnimation(0, 0, -1 * kLoadingRotationDegree, 0);
                            rotateAnim.setRepeatCount(Animation.INFINITE);
                            rotateAnim.setDuration(1000);
                            imgFoot.setAnimation(rotateAnim);
                        } else {
                            imgFoot.setVisibility(View.GONE);
                        }
                    }

                    TextView txtFoot = (TextView) getFooterView().findViewById(R.id.footertxt);
                    if (txtFoot != null) {
                        if (bShowLoading) {
                            txtFoot.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(sLoadingText)) {
                                txtFoot.setText(sLoadingText);
                            } else {
                                // A loading-text attribute on the property or collection replaces
                                // the default loading string resource.
                                txtFoot.setText(R.string.loading);
                            }
                        } else {
                            txtFoot.setVisibility(View.GONE);
                        }
                    }
                }
                bRefresh = true;
                break;
            }

            // Only refreshes the list
            case 2:
                bRefresh = true;
                break;

            // Progress ENDS
            default: {
                // This branch also covers states other than 0 and 2, so any unknown state value
                // ends progress.
                setEnabled(true);
                try {
                    // A last index of 0 means no row was loaded. The footer stays visible, its
                    // animation is stopped, and it shows the no-data text when show-no-data is
                    // true.
                    if (getLastIndexObjectView() == 0) {
                        if (getFooterView() != null) {
                            getFooterView().setVisibility(View.VISIBLE);
                            ImageView imgFoot = (ImageView) getFooterView().findViewById(R.id.footerimg);
                            if (imgFoot != null) {
                                // Setting the duration to 0 before detaching the animation stops
                                // the infinite slide started in state 0.
                                if (imgFoot.getAnimation() != null) {
                                    imgFoot.getAnimation().setDuration(0);
                                    imgFoot.setAnimation(null);
                                }
                                imgFoot.setVisibility(View.GONE);
                            }

                            TextView txtFoot = (TextView) getFooterView().findViewById(R.id.footertxt);
                            if (txtFoot != null) {
                                if (bShowNoData) {
                                    txtFoot.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(sNoDataText)) {
                                        txtFoot.setText(sNoDataText);
                                    } else {
                                        txtFoot.setText(R.string.nodata);
                                    }
                                } else {
                                    txtFoot.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        // At end of data the footer is hidden and its height shrunk to 5 pixels,
                        // so no loading row remains at the bottom of the list.
                        if (getRecordsEof()) { // EOF
                            if (getFooterView() != null) {
                                getFooterView().setVisibility(View.GONE);
                                ViewGroup.LayoutParams layoutParams = getFooterView().getLayoutParams();
                                if (layoutParams != null) {
                                    layoutParams.height = 5;
                                    getFooterView().setLayoutParams(layoutParams);
                                }

                                ImageView imgFoot = (ImageView) getFooterView().findViewById(R.id.footerimg);
                                if (imgFoot != null) {
                                    if (imgFoot.getAnimation() != null) {
                                        imgFoot.getAnimation().setDuration(0);
                                        imgFoot.setAnimation(null);
                                    }
                                }
                            }
                        } else { // EOF == false
                            // More records remain, so the footer returns to wrap-content height
                            // and stays visible.
                            if (getFooterView() != null) {
                                getFooterView().setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams layoutParams = getFooterView().getLayoutParams();
                                if (layoutParams != null) {
                                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    getFooterView().setLayoutParams(layoutParams);
                                }
                            }
                        }
                    }

                    // This branch redraws by itself, which is why bRefresh stays false here and
                    // the list is not notified twice.
                    notifyDataSetChanged();

                    // The list scrolls back to the highlighted row after each load, but only when
                    // show-selected-item is on and a row is selected (nSelectedItem not -1).
                    if (nSelectedItem >= 0 && bShowSelectedItem) {
                        LayoutManager layoutMgr = getLayoutManager();
                        if (layoutMgr != null) {
                            layoutMgr.scrollToPosition(nSelectedItem);
                        }
                    }
                } catch (Exception nUnused) {
                    nUnused.printStackTrace();
                }
                break;
            }
        }

        if (bRefresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * Forwards a collection-map result to the nested collection view last marked as selected, and
     * then redraws this list. Results without an "ID" extra, or with no nested view selected, are
     * ignored.
     */
    public void doResultMapColl(Intent data) {
        if (!TextUtils.isEmpty(data.getStringExtra("ID"))) {
            if (vSelected instanceof ICollectionListView) {
                try {
                    ((ICollectionListView) vSelected).doResultMapColl(data);
                    refreshListAdapter();
                } catch (Exception ex) {
                    ErrorsJobs.ErrorMessage(handler, "", ex, dataObject.getOwnerApp());
                }
            }
        }
    }

    /**
     * Unchecked cast of the context. The caller's assignment target fixes the type, and a
     * ClassCastException occurs there if the context is not that activity.
     */
    public <T extends Activity> T getParentActivity() {
        return (((T) getContext()));
    }

    public void setSelectedView(View v) {
        setSelectedView(v, true);
    }

    /**
     * Remembers the row widget being edited and registers this content and its property as
     * selected on the activity. Later value updates from pickers then reach
     * setCurrentViewDataValue or setCurrentDateTimeValue here.
     */
    public void setSelectedView(View v, boolean updateLastFocusedView) {
        XoneBaseActivity activity = (XoneBaseActivity) getParentActivity();

        vSelected = v;
        if (updateLastFocusedView) {
            activity.updateLastFocusedView();
        }

        activity.setSelectedView(this);
        activity.setPropSelected(sPropName);
    }

    /**
     * When a nested collection view is selected, the value goes to it and this list is redrawn.
     * Otherwise the value is written to the field of the selected row object through an
     * UpdateFieldAsyncTask, and only that row is redrawn when refresh is true.
     */
    public synchronized void setCurrentViewDataValue(final String prop, final Object[] value, final boolean refresh) {
        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).setCurrentViewDataValue(prop, value, refresh);
                refreshListAdapter();
            } catch (Exception ex) {
                ErrorsJobs.ErrorMessage(handler, "", ex, dataObject.getOwnerApp());
            }
        } else {
            UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {

                public void update() throws Exception {
                    XoneBaseActivity activity = (XoneBaseActivity) getParentActivity();

                    // getSelectedObject resolves the row from vSelected when the update runs, not
                    // when it is scheduled. A null row skips the write silently.
                    IXoneObject tgObject = getSelectedObject();
                    if (tgObject != null) {
                        activity.UpdateSyncDataObjecValueV3(tgObject, prop, value, false, true);
                    }
                }

                public void onSuccessfulUpdate() throws Exception {
                    if (refresh) {
                        refreshCurrentItem();
                    }
                }

                public void onError(Exception nUnused) {
                    ErrorsJobs.ErrorMessage(((XoneBaseActivity) getParentActivity()).getHandler(),
                                            "", nUnused, xoneApp.getAppData());
                }
            };

            new UpdateFieldAsyncTask(callback).run();
        }
    }

    /**
     * Uses the property taken from the selected widget's tag, or from its parent's tag, as the
     * field to write.
     */
    public synchronized void setCurrentViewDataValue(Object[] value, boolean refresh) {
        String sCurrentProp = getSelectedProperty();
        setCurrentViewDataValue(sCurrentProp, value, refresh);
    }

    /**
     * Writes a date and time pair to the selected row's field. When only one half is given, the
     * missing part is read from the widgets around the selected view or defaulted. A field whose
     * type starts with "T" and whose mask is "Hh#:#Mm" is written as a single time value.
     */
    public synchronized void setCurrentDateTimeValue(final String sDateFrom, final String sTimeFrom, final boolean refresh) {
        if (vSelected instanceof ICollectionListView) {
            ((ICollectionListView) vSelected).setCurrentDateTimeValue(sDateFrom, sTimeFrom, refresh);
            refreshListAdapter();
        } else {
            final String sProp = getSelectedProperty();
            // The selected view and property are captured now because vSelected may change before
            // the callback's update runs.
            final View selectedView = vSelected;
            final XoneBaseActivity activity = (XoneBaseActivity) vParent.getXoneActivity();

            UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
                public void update() throws Exception {
                    IXoneObject tgObject = getSelectedObject();
                    String sTime = sTimeFrom;
                    String sDate = sDateFrom;

                    if (tgObject != null && !TextUtils.isEmpty(sProp)) {
                        // With both halves supplied, they are written as they are, without looking
                        // at the field type.
                        if (!TextUtils.isEmpty(sDateFrom) && !TextUtils.isEmpty(sTimeFrom)) {
                            String[] vDateTimeValue = {sDate, sTime};
                            activity.UpdateDataObjectValueV3(tgObject, sProp, vDateTimeValue, false, true);
                        } else {

                            boolean isime = false;
                            if (tgObject.FieldPropertyValue(sProp, "type").startsWith("T")) {
                                if (StringUtils.StringsAreEqual("Hh#:#Mm", tgObject.FieldPropertyValue(sProp, "mask")))
                                    isime = true;
                            }

                            if (isime) {

                                String sTimeValue;
                                if (TextUtils.isEmpty(sTime)) {
                                    // The time comes from the edittimetext sibling inside the
                                    // selected view's parent LinearLayout. The update casts the
                                    // parent to LinearLayout and expects that sibling to exist.
                                    sTimeValue = String.valueOf(((TextView) ((LinearLayout) selectedView.getParent()).findViewById(R.id.edittimetext)).getText());
                                } else {
                                    sTimeValue = sTime;
                                }
                                String[] vDateTimeValue = {sTimeValue};
                                activity.UpdateDataObjectValueV3(tgObject, sProp, vDateTimeValue, false, true);

                            } else {
                                // With only a time given, the date shown in the editdatetext
                                // sibling fills the date half.
                                if (TextUtils.isEmpty(sDate) && !TextUtils.isEmpty(sTime)) {
                                    sDate = String.valueOf(((TextView) ((LinearLayout) selectedView.getParent()).findViewById(R.id.editdatetext)).getText());
                                }
                                // With only a date given, midnight "00:00:00" fills the time half.
                                // If both are empty, both stay empty and are still written.
                                if (!TextUtils.isEmpty(sDate) && TextUtils.isEmpty(sTime)) {
                                    sTime = "00:00:00";
                                }
                                String[] vDateTimeValue = {sDate, sTime};
                                activity.UpdateDataObjectValueV3(tgObject, sProp, vDateTimeValue, false, true);
                            }
                        }
                    }
                }

                public void onSuccessfulUpdate() throws Exception {
                    if (refresh) {
                        refreshCurrentItem();
                    }
                }

                public void onError(Exception nUnused) {
                    handleError(nUnused);
                }
            };

            new UpdateFieldAsyncTask(callback).run();
        }
    }

    /**
     * A nested collection view answers for itself. Otherwise the row object is looked up in this
     * contents collection by the row id EditInRowEvents finds for the selected widget. Returns
     * null when nothing is selected.
     */
    @Override
    public IXoneObject getSelectedObject() throws Exception {
        if (vSelected instanceof ICollectionListView) {
            return ((ICollectionListView) vSelected).getSelectedObject();
        }

        if (vSelected != null) {
            Object vRowId = EditInRowEvents.getRowId(vSelected);
            return EditInRowEvents.getXoneRowObject(dataObject, getContentsName(), vRowId);
        }

        return null;
    }

    /**
     * The property name is the selected widget's tag when it is an IXoneView, otherwise its
     * parent's tag. Errors from a nested view are reported and end in null.
     */
    @Override
    public String getSelectedProperty() {
        if (vSelected instanceof ICollectionListView) {
            try {
                return ((ICollectionListView) vSelected).getSelectedProperty();
            } catch (Exception ex) {
                ErrorsJobs.ErrorMessage(handler, "", ex, dataObject.getOwnerApp());
            }
        } else if (vSelected != null) {
            if (vSelected instanceof IXoneView) {
                return (String) vSelected.getTag();
            }

            return (String) ((View) vSelected.getParent()).getTag();
        }
        return null;
    }

    /**
     * Before creation this behaves like createView. After it, the new context values are stored
     * and the private refresh recomputes visibility, size, masks and style and restarts loading
     * without rebuilding the adapter.
     */
    public void Refresh(Context context,
                        IXoneAndroidApp vApp,
                        IEditBaseContent vParent,
                        IXoneObject dataObject,
                        XoneDataLayout dataLayout,
                        Boolean bDisable,
                        IXoneCSSBaseObject itemCss,
                        int nParentWidth, int nParentHeight,
                        int nScreenWidth, int nScreenHeight,
                        int i, List<FrameBitmapData> mBitmapDataList,
                        int nZoomX, int nZoomY) throws Exception {
        if (!bIsCreated) {
            createView(context, vApp, vParent, dataObject, dataLayout,
                       false, false, false, bDisable, itemCss,
                       nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                       i, mBitmapDataList, nZoomX, nZoomY);
            return;
        }

        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bDisable;
        this.cssItem = itemCss;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        refresh();
    }

    public List<PropData> getListPropData() {
        return null;
    }

    public int getXOneWidth() {
        return 0;
    }

    public int getXOneHeight() {
        return 0;
    }

    /**
     * Returns null, so every footer step in updateFooterState and init is skipped by its null
     * check.
     */
    @Override
    public <T extends View> T getFooterView() {
        return null;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public void addViewToContentList(View view) {

    }

    @Override
    public void createView(Handler handler, String sName, XoneDataLayout layout, IXoneObject dataObject,
                           int nOptional1, int nOptional2, int nOptional3, boolean bOptional,
                           int nOptional4, int nOptional5) {

    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public void showFrameInFullScreen(Context context, View view, String sName) {

    }

    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Lets outside code enable or disable the list; updateFooterState also toggles the enabled
     * state around each load.
     */
    public void setExternalEnabled(boolean bEnabled) {
        setEnabled(bEnabled);
    }

    public IXoneCSSBaseObject getCSSItem() {
        return cssItem;
    }

    public String getCellImgBK() {
        return sCellImageBackground;
    }

    /**
     * Focus changes are ignored while the activity is refreshing or when edit-in-row is off.
     * Otherwise the dispatcher gets the adapter and the parent's scroll offsets so it can handle
     * the row field that gained or lost focus.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            if (vParent.getXoneActivity().isRefreshing()) {
                return;
            }
            if (!listAdapter.isEditInRow())
                return;

            editInRowDispatcher.onFocusChange(getContext(), dataObject, this, listAdapter, getContentsName(), v, ((View) vParent).getScrollX(), ((View) vParent).getScrollY(), hasFocus);
        } catch (Exception nUnused) {
            handleError(nUnused);
        }
    }

    /**
     * Records the row of the toggled box as the adapter's selection before the dispatcher writes
     * the checked state, so refreshCurrentItem can redraw that row.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!listAdapter.isEditInRow())
            return;

        nSelectedItem = getCurrentViewListPosition(buttonView);
        listAdapter.setRealSelectedItem(nSelectedItem);
        if (editInRowDispatcher != null) {
            editInRowDispatcher.onCheckedChanged(buttonView, isChecked, this);
        }
    }

    /**
     * This view keeps no content pages of its own, so these container operations are passed
     * unchanged to vParent.
     */
    @Override
    public void refreshContentView(Context context,
                                   List<PropData> mPropList,
                                   IXoneObject dataObject,
                                   int nBaseWidth, int nBaseHeight,
                                   HashSet<String> mPageList,
                                   int nOptional1,
                                   int nOptional2) throws Exception {
        vParent.refreshContentView(context, mPropList, dataObject,
                                   nBaseWidth, nBaseHeight, mPageList,
                                   nOptional1, nOptional2);
    }

    @Override
    public void refreshContentView(Context context,
                                   XoneDataLayout layout,
                                   int nBaseWidth, int nBaseHeight,
                                   boolean refreshAll,
                                   HashSet<String> mPropList,
                                   int nOptional1,
                                   int nOptional2) throws Exception {
        vParent.refreshContentView(context, layout, nBaseWidth, nBaseHeight, refreshAll, mPropList, nOptional1, nOptional2);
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
    public void animateProperty(Context context,
                                View view,
                                IXoneObject dataObject,
                                String sPropName,
                                boolean bMobileAnim,
                                int nZoom) {
        vParent.animateProperty(context, view, dataObject, sPropName, bMobileAnim, nZoom);
    }

    @Override
    public void animateFrame(Context context,
                             View view,
                             IXoneObject dataObject,
                             String sPropName,
                             boolean bMobileAnim,
                             int nZoom) {
        vParent.animateFrame(context, view, dataObject, sPropName, bMobileAnim, nZoom);
    }

    @Override
    public void cleanAll(boolean disableWebViews, boolean destroyWebViews) {

    }

    @Override
    public void cleanAll() throws Exception {
        vParent.cleanAll();
    }

    @Override
    public void cleanWebViews(boolean bWebViewFixedPositionClean) throws Exception {
        vParent.cleanWebViews(bWebViewFixedPositionClean);
    }

    @Override
    public void cleanWebViews(boolean bWebViewFixedPositionClean,
                              boolean bUpdateLastFocusedView) throws Exception {
        vParent.cleanWebViews(bWebViewFixedPositionClean, bUpdateLastFocusedView);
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

    /**
     * Routes to the platform implementation from Lollipop on and to nestedScrollingChildHelper
     * before it, turning nested scrolling on in both cases.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
            } else {
                nestedScrollingChildHelper.setNestedScrollingEnabled(true);
            }
        } catch (Exception nUnused) {
            nUnused.printStackTrace();
        }
    }

    /**
     * Reports a nested fling as consumed once the last adapter item is visible, and otherwise
     * leaves it to the superclass. Non-linear layout managers and a missing adapter return false.
     */
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        LayoutManager layoutMgr = getLayoutManager();

        //TODO: OJO, añadir soporte para StaggeredGridLayoutManager
        if (layoutMgr instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutMgr;

            if (getAdapter() != null && getChildCount() >= 0) {
                // For example, with 10 items and position 9 visible the fling is consumed; with
                // position 7 last visible it goes to super.onNestedFling.
                if (llm.findLastVisibleItemPosition() == getAdapter().getItemCount() - 1) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    /**
     * Below Lollipop both starting and stopping nested scrolls go through the helper; from
     * Lollipop on the platform does it.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        } else {
            return nestedScrollingChildHelper.startNestedScroll(axes);
        }
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
        } else {
            nestedScrollingChildHelper.stopNestedScroll();
        }
    }

    /**
     * Redraws each previously selected row recorded by the adapter as a string position, then
     * clears that record, then redraws the current real selection. Old and new highlights
     * therefore both change without a full data-set notification.
     */
    public void refreshCurrentItem() throws Exception {
        if (listAdapter != null) {
            for (String elem : listAdapter.getOldSelectedItem()) {
                // Negative positions in the old-selection list are skipped; a non-numeric entry
                // would throw NumberFormatException.
                if (Integer.parseInt(elem) >= 0) {
                    refreshItem(Integer.parseInt(elem));
                }
            }
            listAdapter.clearSelectedItem_old();

            if (listAdapter.getRealSelectedItem() != -1) {
                refreshItem(listAdapter.getRealSelectedItem());
            }
        }
    }

    /**
     * Reloads one cached row from the contents collection by its object id and redraws the row
     * view if it is on screen. The id decides the lookup: a string, a long or another number. An
     * empty string or any other type throws NullPointerException.
     */
    @Override
    public void refreshItem(int position) throws Exception {
        IListItem itemAtIndex = listAdapter.getItem(position);
        if (itemAtIndex instanceof ListItemCachedV3) {
            ListItemCachedV3 listItemCached = (ListItemCachedV3) itemAtIndex;
            Object xoneObjectId = listItemCached.getID();

            IXoneObject itemObject = null;
            if (xoneObjectId instanceof CharSequence) {
                String objectId = xoneObjectId.toString();
                if (!TextUtils.isEmpty(objectId)) {
                    itemObject = dataObject.Contents(getContentsName()).get(objectId);
                } else {
                    throw new NullPointerException("refreshItem(): Error, cannot get object id");
                }
            } else if (xoneObjectId instanceof Long) {
                itemObject = dataObject.Contents(getContentsName()).get(((Long) xoneObjectId).longValue());
            } else if (xoneObjectId instanceof Number) {
                itemObject = dataObject.Contents(getContentsName()).get(((Number) xoneObjectId).intValue());
            } else {
                throw new NullPointerException("refreshItem(): Error, cannot get object");
            }

            listItemCached.refreshItemCache(itemObject);

            // Row views are tagged with the item's string id, or with its index when that id is
            // empty. Only a ContentFramePage found under that tag is redrawn, so rows scrolled off
            // screen are left to normal binding.
            Object sID = StringUtils.IsEmptyString(itemAtIndex.getsID()) ? Integer.valueOf(itemAtIndex.getIndex()) : itemAtIndex.getsID();
            View viewAtChild = Utils.getFirstChildByTag(this, sID);
            if (viewAtChild instanceof ContentFramePage) {
                listAdapter.refreshView(position, viewAtChild);
            }
        }
    }

    /**
     * Below Lollipop this always reports true, matching the helper that setNestedScrollingEnabled
     * turns on.
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.isNestedScrollingEnabled();
        } else {
            return true;
        }
    }

    /**
     * The loading task is cancelled with interruption and dropped once the view leaves the window,
     * so it does not keep loading for a detached list.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (backgroundContentThread != null) {
            backgroundContentThread.cancel(true);
            backgroundContentThread = null;
        }
    }

    /**
     * Builds the control in a fixed order. Layout manager and dividers come first, then the
     * contents name, size and masks, then row layout and adapter, then touch helpers and CSS, and
     * loading starts last. The adapter must exist before the touch helpers, which receive it.
     * bIsCreated is set only when every step succeeds.
     */
    private void init() throws Exception {
        XoneBaseActivity activity = (XoneBaseActivity) getParentActivity();

        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);

        // Enabled before anything else so the pre-Lollipop touch handling can use the helper from
        // the first event.
        setNestedScrollingEnabled(true);

        if (ControlsUtils.isPropertyVisible(dataObject, dataLayout, sPropName)) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        // Rows of an outer list may pass a cached item. It is swapped for the real object from its
        // owner collection by string, int or long id; other id types keep the cached item.
        if (dataObject instanceof ListItemCachedV3) {
            Object objId = ((ListItemCachedV3) dataObject).getID();
            if (objId instanceof String) {
                dataObject = dataObject.getOwnerCollection().get((String) objId);
            } else if (objId instanceof Integer) {
                dataObject = dataObject.getOwnerCollection().get(((Integer) objId).intValue());
            } else if (objId instanceof Long) {
                dataObject = dataObject.getOwnerCollection().get(((Long) objId).longValue());
            }
        }

        // A numeric gallery-columns turns the list into a grid with that many spans. A missing or
        // non-numeric value gives -1 and a plain vertical list with optional dividers.
        String sNumCols = dataObject.FieldPropertyValue(sPropName, "gallery-columns");
        int numCols = NumberUtils.SafeToInt(sNumCols, -1);
        if (numCols == -1) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            setLayoutManager(mLayoutManager);

            applyDividerAttributes();
        } else {
            int orientation = StaggeredGridLayoutManager.VERTICAL;

            String sOrientation = XoneBaseActivity.SafeFieldPropertyValue(dataObject, sPropName, "orientation", "vertical");
            if (sOrientation.compareTo("horizontal") == 0) {
                orientation = StaggeredGridLayoutManager.HORIZONTAL;
            }

            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), numCols, orientation, false);
            setLayoutManager(gridLayoutManager);
        }

        // The property's "contents" attribute names the child collection. Without it nothing can
        // be loaded, so setup stops with an exception.
        sContentsName = getContentsNameFromProperty();
        if (TextUtils.isEmpty(getContentsName())) {
            throw new IllegalArgumentException("Missing contents attribute for type Z property " + sPropName);
        }

        // Registers this view in the parent's content list.
        vParent.addViewToContentList(this);

        // Boolean.parseBoolean accepts only "true", ignoring case; anything else, including an
        // empty value, means serial loading.
        bLoadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "load-async"));
        vSelected = null;

        // An explicit disable passed by the caller wins; the property's own disabled rule is
        // consulted only when the caller left editing on.
        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);
        }

        ControlsUtils.applyPaddingToView(this, dataObject, sPropName,
                                         nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                                         nZoomX, nZoomY);

        // Width and height come from the property's width and height attributes, with "100%" when
        // none is given, resolved against the app base size, the parent and the screen.
        IXoneAndroidApp vApp = getApp();
        int nWidth = Utils.getDimensionFromString(getContext(),
                                                  XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "width"), "100%"),
                                                  vApp.getBaseWidth(),
                                                  nParentWidth,
                                                  nScreenWidth);

        int nHeight = Utils.getDimensionFromString(getContext(),
                                                   XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "height"), "100%"),
                                                   vApp.getBaseHeight(),
                                                   nParentHeight,
                                                   nScreenHeight);

        // Height is capped at the parent height; for example, a resolved 1200 with a parent of 800
        // becomes 800.
        if (nHeight > nParentHeight) {
            nHeight = nParentHeight;
        }

        // A width that resolves to zero or less falls back to 100% of the screen width.
        if (nWidth <= 0) {
            nWidth = Utils.getDimensionFromString(getContext(),
                                                  "100%",
                                                  vApp.getBaseWidth(),
                                                  nScreenWidth,
                                                  nScreenWidth);
        }

        // For example, editing allowed and allow-view true give 0x1 | 0x2 = 3; disabled with no
        // allow-view gives 0.
        int nMask = 0;
        if (!bDisableEdit) {
            nMask |= 0x1;
        }

        if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "allow-view"), false)) {
            nMask |= 0x2;
        }

        // Existing layout params are reused so a parent's params type is kept. Both sizes are
        // scaled by the zoom factors before use.
        ViewGroup.LayoutParams nLayoutParameters = getLayoutParams();
        if (nLayoutParameters == null) {
            nLayoutParameters = new ViewGroup.MarginLayoutParams(Utils.getZoom(nWidth, nZoomX),
                                                                 Utils.getZoom(nHeight, nZoomY));
        } else {
            nLayoutParameters.width = Utils.getZoom(nWidth, nZoomX);
            nLayoutParameters.height = Utils.getZoom(nHeight, nZoomY);
        }
        setLayoutParams(nLayoutParameters);

        // Tagging the view with its property name lets other code find this control by property.
        setTag(sPropName);

        sMacros = createMacrosArray(dataObject, sPropName);
        setMaskEdit(nMask);

        sMask = dataObject.FieldPropertyValue(sPropName, "mask");

        editInRowDispatcher = new EditInRowEvents(activity, handler);
        IXoneCollection xoneCollection = dataObject.Contents(getContentsName());

        // show-no-data and show-loading default to true, and their texts may be empty, in which
        // case the string resources are used. ValueUtils reads these from both the object and the
        // collection.
        bShowNoData = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(sPropName, "show-no-data", dataObject, xoneCollection), true);
        sNoDataText = ValueUtils.getMultiplePropertyValue(sPropName, "no-data-text", dataObject, xoneCollection);

        bShowLoading = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(sPropName, "show-loading", dataObject, xoneCollection), true);
        sLoadingText = ValueUtils.getMultiplePropertyValue(sPropName, "loading-text", dataObject, xoneCollection);

        sCellImageBackground = ValueUtils.getMultiplePropertyValue(sPropName, "cell-imgbk", dataObject, xoneCollection);

        String sAddedItemAnimation = dataObject.FieldPropertyValue(sPropName, "item-added-animation");

        // The property mask wins. Without it the collection's editmask is used, and with neither
        // the mask becomes 0xFF, so every bit, delete included, is allowed.
        if (TextUtils.isEmpty(sMask)) {
            String sCollMask = xoneCollection.CollPropertyValue("editmask");
            // default value set to 0xFF if no editmask is found
            if (StringUtils.IsEmptyString(sCollMask)) {
                nCollMask = 0xFF;
            } else {
                sMask = sCollMask;
                // A non-numeric collection editmask throws NumberFormatException here, unlike a
                // non-numeric property mask, which falls back to 0xFF below.
                nCollMask = Integer.parseInt(sCollMask);
            }

        } else {
            try {
                nCollMask = Integer.parseInt(sMask);
            } catch (NumberFormatException nUnused) {
                nCollMask = 0xFF; // default value set to 0xFF if the mask is not a number
            }
        }

        // A starting highlight is used only when the collection defines a selected-item node and
        // show-selected-item is not turned off. The start index defaults to 0, and in every other
        // case it is -1.
        bShowSelectedItem = StringUtils.ParseBoolValue(xoneCollection.CollPropertyValue("show-selected-item"), true);
        if (XoneContentBase.getSelectedItemNode(dataObject, getContentsName()) != null && bShowSelectedItem) {
            String sItem = xoneCollection.CollPropertyValue("selected-item-start-index");
            nSelectedItem = NumberUtils.SafeToInt(sItem, 0);
        } else {
            nSelectedItem = -1;
        }

        nRecordsLimit = Utils.getIntegerValue(xoneCollection.CollPropertyValue("records-limit"), 20);

        // Must be built before the adapter, which renders rows with it, and before the first
        // loading task, which receives it.
        contentDataLayout = getContentCollectionDataLayout(xoneCollection);

        // Edit-in-row can only be on when editing is allowed; a disabled property forces it off
        // whatever the edit-inrow attribute says.
        boolean bEditInRowDefault = false;
        if (this.bDisableEdit) {
            bEditInRowDefault = false;
        } else {
            bEditInRowDefault = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "edit-inrow"), false);
        }

        bAutoSave = StringUtils.ParseBoolValue(getDataObject().FieldPropertyValue(sPropName, "autosave"), false);

        listAdapter = new XOneRecyclerListAdapter(getContext(),
                                                  xoneCollection,
                                                  contentDataLayout,
                                                  this,
                                                  bEditInRowDefault,
                                                  nSelectedItem,
                                                  nWidth,
                                                  nHeight,
                                                  nScreenWidth,
                                                  nScreenHeight,
                                                  nZoomX,
                                                  nZoomY,
                                                  0,
                                                  false,
                                                  sAddedItemAnimation);

        setAdapter(listAdapter);

        // Swipe-to-dismiss is attached only to list layouts; grids get only the reorder feature.
        if (!isGridMode()) {
            addSwipeItemToDismissFeature();
        }

        addReorderItemsFeature();

        // A CSS item of another type is replaced by one built from the object and property,
        // because applyFormatToContent needs XoneCSSContent.
        if (!(this.cssItem instanceof XoneCSSContent)) {
            this.cssItem = new XoneCSSContent(dataObject, dataLayout.getPropData());
        }

        XoneCSS.applyFormatToContent(vApp.getAppName(), vApp.getExecutionPath(), this, (XoneCSSContent) this.cssItem);
        // autocreatefill defaults to true and starts the first full load at once. When it is off,
        // the list stays empty until a refresh.
        if (StringUtils.ParseBoolValue(xoneCollection.CollPropertyValue("autocreatefill"), true)) {
            startProgressThread(null);
        } else {
            View footer = getFooterView();
            if (footer != null) {
                footer.setVisibility(View.GONE);
            }
        }

        bIsCreated = true;
    }

    /**
     * Returns null when the object or property name is missing, which init then rejects as a
     * missing contents attribute.
     */
    private String getContentsNameFromProperty() throws Exception {
        if (dataObject != null && sPropName != null) {
            return dataObject.FieldPropertyValue(sPropName, "contents");
        }

        return null;
    }

    /**
     * Looks up the contents node named by the property in the owner collection and splits its
     * "macros" attribute on ';'. For example "A;B" gives {"A", "B"}. A missing attribute or any
     * exception gives null.
     */
    private static String[] createMacrosArray(IXoneObject vObject, String sPropName) {
        String[] sMacros = null;
        String sCollMacros;
        String sMacroContents;

        if (vObject == null || sPropName == null) {
            return null;
        }

        try {
            sMacroContents = vObject.FieldPropertyValue(sPropName, "contents");
            sCollMacros = vObject.getOwnerCollection().NodePropertyValue("contents", sMacroContents, "macros");

            if (!TextUtils.isEmpty(sCollMacros)) {
                sMacros = sCollMacros.split(";");
            }
        } catch (Exception ex) {
            sMacros = null;
        }
        return sMacros;
    }

    /**
     * Dividers apply only to linear lists and follow their orientation. A divider image wins over
     * a divider colour. No decoration is added when there is neither a drawable nor a
     * divider-height of 0 or more.
     */
    private void applyDividerAttributes() throws Exception {
        LayoutManager layoutMgr = getLayoutManager();

        if (!(layoutMgr instanceof LinearLayoutManager)) {
            return;
        }

        int height = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "divider-height"), -1);
        Drawable sizeProvider = getDividerBackgroundImage();

        if (sizeProvider == null) {
            sizeProvider = getDividerBackgroundColor();
        }

        // For example, divider-height 2 with no colour or image still adds a divider of that
        // height with the default drawable of ItemDivider.
        if (height <= -1 && sizeProvider == null) {
            return;
        }

        ItemDivider itemDecoration = new ItemDivider(getContext(),
                                                     ((LinearLayoutManager) layoutMgr).getOrientation(),
                                                     height);

        if (sizeProvider != null) {
            itemDecoration.setDrawable(sizeProvider);
        }

        addItemDecoration(itemDecoration);
    }

    /**
     * Resolves divider-background against the app's execution path and decodes it at full size.
     * Returns null when the attribute, the path or the bitmap is missing.
     */
    private Drawable getDividerBackgroundImage() throws Exception {
        String sImageRes = dataObject.FieldPropertyValue(sPropName, "divider-background");
        if (TextUtils.isEmpty(sImageRes)) {
            return null;
        }

        String sImagePath = Utils.getAbsolutePath(xoneApp.get().getAppName(),
                                                  xoneApp.get().getExecutionPath(),
                                                  sImageRes,
                                                  false,
                                                  2);

        if (TextUtils.isEmpty(sImagePath)) {
            return null;
        }

        Bitmap picBackground = PicturesUtils.getPicture(sImagePath, 0, 0, false);
        if (picBackground == null) {
            return null;
        }

        return new BitmapDrawable(getResources(), picBackground);
    }

    private Drawable getDividerBackgroundColor() throws Exception {
        String sColor = dataObject.FieldPropertyValue(sPropName, "divider-color");
        if (TextUtils.isEmpty(sColor)) {
            return null;
        }

        // A colour string that cannot be parsed gives a transparent divider rather than an error.
        return new ColorDrawable(StringUtils.SafeToColor(sColor, Color.TRANSPARENT));
    }

    /**
     * Takes a clone of the collection's view layout and uses its first ordered entry as the row
     * layout. When the first frame layout under it is a container, that frame is used instead.
     * Throws when the collection has no view layout or no visible properties.
     */
    private XoneDataLayout getContentCollectionDataLayout(IXoneCollection xoneCollection) {
        XoneViewLayoutV2 collectionLayout = xoneCollection.getViewLayout();
        if (collectionLayout != null) {
            // Cloning keeps the row layout separate from the collection's own layout object.
            XoneDataLayout root = collectionLayout.clone(4).getRootLayout();
            List keys = root.getOrderedKeys();

            if (keys.size() == 0) {
                throw new IllegalArgumentException("Error, content " + sPropName + " does not have visible properties");
            } else {
                XoneDataLayout frameCopy = root.get((String) keys.get(0));
                XoneDataLayout bestFrame = XoneViewLayoutV2.findFirstFrameLayout(frameCopy);

                if (bestFrame.isContainer()) {
                    return bestFrame;
                }

                return frameCopy;
            }
        } else {
            throw new NullPointerException("View layout data not found for collection " + xoneCollection.getName());
        }
    }

    /**
     * GridLayoutManager is checked before StaggeredGridLayoutManager, but both count as grid mode.
     */
    private boolean isGridMode() {
        LayoutManager layoutMgr = getLayoutManager();

        if (layoutMgr instanceof GridLayoutManager) {
            return true;
        } else if (layoutMgr instanceof StaggeredGridLayoutManager) {
            return true;
        }

        return false;
    }

    /**
     * Swipe-to-dismiss is added when an ondismissitem script callback exists or when deleting rows
     * is allowed. Rows swipe left or right and have no drag directions.
     */
    private void addSwipeItemToDismissFeature() {
        if (hasOnDismissItemEvent() || isDeleteRowAllowed()) {
            // Add Swipe to dismiss feature to recyclerview items
            ItemTouchHelper.Callback callback = new SwipeToDismissHelperCallback(this,
                                                                                 0,
                                                                                 (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT));
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(this);
        }
    }

    /**
     * Drag-to-reorder is added only when an onreorderitem callback is registered; the callback
     * works on the adapter directly.
     */
    private void addReorderItemsFeature() {
        if (hasOnReorderItemEvent()) {
            // Add Drag to reorder feature to recyclerview items
            ItemTouchHelper.Callback callback = new ReorderItemsHelperCallback(this, listAdapter, false);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(this);
        }
    }

    /**
     * True only when both the edit bit 0x1 and the view bit 0x2 are clear; for example, a mask of
     * 2 allows view and returns false.
     */
    public boolean isNotAllowingViewOrEdit() {
        return ((getMaskEdit() & 0x1) <= 0 && (getMaskEdit() & 0x2) <= 0);
    }

    public boolean hasOnDismissItemEvent() {
        return (dataObject.getEventCallback("ondismissitem", sPropName) != null);
    }

    public boolean hasOnReorderItemEvent() {
        return (dataObject.getEventCallback("onreorderitem", sPropName) != null);
    }

    /**
     * Needs edit or view permission and bit value 4 in the collection mask. For example, editmask
     * 3 gives 3 & 4 = 0, which forbids deletion, while the default 0xFF allows it.
     */
    private boolean isDeleteRowAllowed() {
        if (isNotAllowingViewOrEdit()) {
            return false;
        }

        return ((getCollMask() & 4) > 0);
    }

    public void setMaskEdit(int nMask) {
        nMaskEdit = nMask;
    }

    public int getMaskEdit() {
        return nMaskEdit;
    }

    public String getMask() {
        return sMask;
    }

    public String getContentsName() {
        return sContentsName;
    }

    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    /**
     * Starts a full reload, optionally from a refresh index. If a load is still executing, it is
     * cancelled without interruption and a StartProgressRunnable is posted to retry later instead
     * of starting now. Otherwise pending retries are dropped, macros are evaluated, the footer
     * enters the loading state and a new task starts.
     */
    public void startProgressThread(String refreshIndex) throws Exception {
        if (backgroundContentThread != null) {
            if (backgroundContentThread.isExecuting()) {
                backgroundContentThread.cancel(false);
                if (startProgressRunnable != null) {
                    handler.removeCallbacks(startProgressRunnable);
                    // The 100 ms sleep blocks the calling thread, which is usually the UI thread,
                    // before the retry is posted.
                    Thread.sleep(100);
                }
                startProgressRunnable = new StartProgressRunnable(this, refreshIndex);
                handler.post(startProgressRunnable);
                return;
            } else {
                if (startProgressRunnable != null) {
                    handler.removeCallbacks(startProgressRunnable);
                }
                startProgressRunnable = null;

                // A task the class no longer reports as executing but whose AsyncTask status is
                // still RUNNING gets 100 ms more and is then cancelled, so two loads are never
                // started side by side from here.
                if (AsyncTask.Status.RUNNING == backgroundContentThread.getStatus()) {
                    Thread.sleep(100);
                    backgroundContentThread.cancel(false);
                }
            }
        }
        // Macros are evaluated before the task is built, so the load reads the collection with
        // them applied.
        MacroUtils.evaluateMacros(dataObject,
                                  dataObject.Contents(getContentsName()),
                                  sMacros);
        // State 0 disables the list and shows the loading footer until the task reports the end
        // state through refreshFooter.
        updateFooterState(0);
        backgroundContentThread = new BackgroundContentThread(this,
                                                              dataObject.Contents(getContentsName()),
                                                              contentDataLayout,
                                                              listAdapter,
                                                              true,
                                                              refreshIndex,
                                                              nRecordsLimit);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bLoadAsync)
                backgroundContentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                backgroundContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            backgroundContentThread.execute(true);
    }

    /**
     * Applies a new edit mask and, when given, a property mask that must be numeric; a non-numeric
     * value throws NumberFormatException. It then picks up a selected item requested through the
     * collection's "selecteditem" variable and restarts the full load with the collection's
     * "refreshindex" variable.
     */
    public void refresh(int nMask, String sMask) throws Exception {
        setMaskEdit(nMask);
        if (!TextUtils.isEmpty(sMask)) {
            nCollMask = Integer.parseInt(sMask);
        }

        if (dataObject == null) {
            return;
        }

        IXoneCollection xoneCollection = dataObject.Contents(getContentsName());
        Object value = xoneCollection.getVariables("selecteditem");
        if (value != null) {
            if (value instanceof String) {
                try {
                    // A string that does not parse leaves the previous selection in place; the
                    // error is only printed.
                    nSelectedItem = Integer.parseInt((String) value);
                } catch (Exception nE) {
                    nE.printStackTrace();
                }
            } else {
                nSelectedItem = NumberUtils.SafeToInt(value);
            }
            // The variable is cleared after use so the same selection is not reapplied on the next
            // refresh.
            xoneCollection.setVariables("selecteditem", null);
            listAdapter.setSelectedItem(nSelectedItem);
        }
        startProgressThread(StringUtils.SafeToString(xoneCollection.getVariables("refreshindex")));
    }

    public int getCollMask() {
        return nCollMask;
    }

    /**
     * Runs the ondismissitem script callback for a swiped row. Returns false when no callback is
     * registered, so the caller can treat the swipe as unhandled.
     */
    public boolean executeOnDismissItem(XOneRecyclerViewHolder viewHolder, int direction) {
        boolean hasExecuted = false;
        EventHolderList onDismiss = dataObject.getEventCallback("ondismissitem", sPropName);

        if (onDismiss != null) {
            hasExecuted = runOnDismissItemEvent(viewHolder, onDismiss, direction);
        }

        return hasExecuted;
    }

    public boolean executeOnReorderItem(XOneRecyclerViewHolder viewHolder,
                                        int previousItemPosition,
                                        int currentItemPosition) {
        boolean hasExecuted = false;
        EventHolderList onReorder = dataObject.getEventCallback("onreorderitem", sPropName);

        if (onReorder != null) {
            hasExecuted = runOnReorderItemEvent(viewHolder, onReorder, previousItemPosition, currentItemPosition);
        }

        return hasExecuted;
    }


    /**
     * A script onselecteditem callback takes priority; without one, the collection's selected-item
     * node runs through executeSelectedItemNode.
     */
    public boolean executeSelectedItem(int itemIndex, Object xoneClientObjectId) {
        boolean hasExecuted = false;
        EventHolderList onSelectedItem = dataObject.getEventCallback("onselecteditem", sPropName);

        if (onSelectedItem != null) {
            hasExecuted = runOnContentClickEvent(itemIndex, xoneClientObjectId, onSelectedItem);
        } else {
            hasExecuted = executeSelectedItemNode(itemIndex, xoneClientObjectId);
        }

        return hasExecuted;
    }

    /**
     * Builds an EventOnContentItemClick for the row object and position, passes it to the script
     * as the named argument "e", and queues the callback on the serial executor. Returns true even
     * when the row object could not be found.
     */
    private boolean runOnContentClickEvent(int position,
                                           Object xoneClientObjectId,
                                           EventHolderList eventCallback) {
        XoneBaseActivity parentActivity = (XoneBaseActivity) getParentActivity();

        ArrayList<Object> vEventArgs = new ArrayList<>();
        IXoneObject collectionObject = getItemDataObject(position, xoneClientObjectId);

        EventOnContentItemClick vEvent = new EventOnContentItemClick(dataObject.getOwnerApp(),
                                                                     collectionObject,
                                                                     sPropName);
        vEvent.position = position;
        CXoneNameValuePair nameValuePair = new CXoneNameValuePair("e", vEvent);
        vEventArgs.add(nameValuePair);

        EventCallbackAsyncTask vEventCallbackV4 = new EventCallbackAsyncTask(parentActivity,
                                                                             vEvent.objItem,
                                                                             parentActivity.getHandler(),
                                                                             eventCallback,
                                                                             vEventArgs.toArray(),
                                                                             null,
                                                                             null);
        // The serial executor runs item events one at a time in the order they are queued, behind
        // any other serial AsyncTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            vEventCallbackV4.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            vEventCallbackV4.execute();
        return true;
    }

    /**
     * Runs the dismiss callback for a swiped row. Once the script finishes, the adapter either
     * restores the row or removes it, depending on whether the object is still in its collection,
     * and applies any added, removed or modified indexes the script returned.
     */
    private boolean runOnDismissItemEvent(XOneRecyclerViewHolder holder,
                                          EventHolderList evHolder,
                                          int direction) {
        XoneBaseActivity parentActivity = (XoneBaseActivity) getParentActivity();

        // Position and id are read before the task is queued, because the holder can be rebound to
        // another row before the callback finishes.
        final int itemPosition = holder.getAdapterPosition();
        final Object xoneClientObjectId = holder.getDataObjectId();

        ArrayList<Object> vEventArgs = new ArrayList<>();
        final IXoneObject itemDataObject = getItemDataObject(itemPosition, xoneClientObjectId);

        if (itemDataObject == null)
            throw new NullPointerException("Cannot obtain item at position " + itemPosition);

        EventOnDismissItemClick vEvent = new EventOnDismissItemClick(dataObject.getOwnerApp(),
                                                                     itemDataObject,
                                                                     sPropName);
        vEvent.position = itemPosition;

        // ItemTouchHelper direction flags are mapped to the strings the script sees; any other
        // value leaves direction unset. A left swipe, for example, gives "left".
        if (direction == ItemTouchHelper.UP) {
            vEvent.direction = "up";
        } else if (direction == ItemTouchHelper.DOWN) {
            vEvent.direction = "down";
        } else if (direction == ItemTouchHelper.LEFT) {
            vEvent.direction = "left";
        } else if (direction == ItemTouchHelper.RIGHT) {
            vEvent.direction = "right";
        }

        // The script receives the item's own collection so it can remove or change rows there.
        vEvent.dataCollection = itemDataObject.getOwnerCollection();

        CXoneNameValuePair nameValuePair = new CXoneNameValuePair("e", vEvent);
        vEventArgs.add(nameValuePair);

        EventCallbackAsyncTask vEventCallbackV4 = new EventCallbackAsyncTask(parentActivity,
                                                                             dataObject,
                                                                             parentActivity.getHandler(),
                                                                             evHolder,
                                                                             vEventArgs.toArray(),
                                                                             null,
                                                                             new EventCallbackAsyncTask.OnEventFinishedCallback() {
                                                                                 public void onEventFinished(ArrayList<Object> nEventResults) {
                                                                                     try {
                                                                                         ArrayList<IXoneObject> previousCollObjects = getDataCollectionObjects(itemDataObject);

                                                                                         // If the script left the object in the collection,
                                                                                         // the row is redrawn to undo the swipe on screen;
                                                                                         // otherwise the row is taken out of the adapter.
                                                                                         if (isSwipedItemStillPresent(xoneClientObjectId, previousCollObjects)) {
                                                                                             listAdapter.notifyItemChanged(itemPosition);
                                                                                         } else {
                                                                                             listAdapter.removeItem(itemPosition);
                                                                                         }

                                                                                         // A script may return a NativeObject with integer
                                                                                         // arrays under "added", "removed" and "modified".
                                                                                         // For example {added:[2]} inserts collection item 2
                                                                                         // at adapter position 2. Removals go by position
                                                                                         // only, and modifications reload from the
                                                                                         // collection.
                                                                                         for (Object result : nEventResults) {
                                                                                             if (result instanceof NativeObject) {
                                                                                                 NativeObject nativeObj = (NativeObject) result;

                                                                                                 int[] added = RhinoUtils.SafeGetIntArray(nativeObj, "added", null);
                                                                                                 int[] removed = RhinoUtils.SafeGetIntArray(nativeObj, "removed", null);
                                                                                                 int[] modified = RhinoUtils.SafeGetIntArray(nativeObj, "modified", null);

                                                                                                 if (added != null) {
                                                                                                     IXoneCollection xoneCollection = itemDataObject.getOwnerCollection();
                                                                                                     for (int addItem : added) {
                                                                                                         listAdapter.addItem(addItem, xoneCollection.get(addItem));
                                                                                                     }
                                                                                                 }

                                                                                                 if (removed != null) {
                                                                                                     for (int removedItem : removed) {
                                                                                                         listAdapter.removeItem(removedItem);
                                                                                                     }
                                                                                                 }

                                                                                                 if (modified != null) {
                                                                                                     IXoneCollection xoneCollection = itemDataObject.getOwnerCollection();
                                                                                                     for (int modifiedItem : modified) {
                                                                                                         listAdapter.modifyItem(modifiedItem, xoneCollection.get(modifiedItem));
                                                                                                     }
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                     } catch (Exception nUnused) {
                                                                                         handleError(nUnused);
                                                                                     }
                                                                                 }
                                                                             });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            vEventCallbackV4.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            vEventCallbackV4.execute();
        return true;
    }

    /**
     * Runs the onreorderitem callback with the old and new positions. After it finishes, the same
     * presence check and added, removed and modified handling as for dismiss are applied to the
     * adapter.
     */
    private boolean runOnReorderItemEvent(XOneRecyclerViewHolder holder,
                                          EventHolderList evHolder,
                                          int previousItemPosition,
                                          int currentItemPosition) {
        XoneBaseActivity parentActivity = (XoneBaseActivity) getParentActivity();

        final int itemPosition = holder.getAdapterPosition();
        final Object xoneClientObjectId = holder.getDataObjectId();

        ArrayList<Object> vEventArgs = new ArrayList<>();
        final IXoneObject itemDataObject = getItemDataObject(itemPosition, xoneClientObjectId);

        if (itemDataObject == null)
            throw new NullPointerException("Cannot obtain item at position " + itemPosition);

        EventOnReorderItem vEvent = new EventOnReorderItem(dataObject.getOwnerApp(),
                                                           itemDataObject,
                                                           sPropName);
        vEvent.previousPosition = previousItemPosition;
        vEvent.currentPosition = currentItemPosition;

        CXoneNameValuePair nameValuePair = new CXoneNameValuePair("e", vEvent);
        vEventArgs.add(nameValuePair);

        EventCallbackAsyncTask vEventCallbackV4 = new EventCallbackAsyncTask(parentActivity,
                                                                             dataObject,
                                                                             parentActivity.getHandler(),
                                                                             evHolder,
                                                                             vEventArgs.toArray(),
                                                                             null,
                                                                             new EventCallbackAsyncTask.OnEventFinishedCallback() {
                                                                                 public void onEventFinished(ArrayList<Object> nEventResults) {
                                                                                     try {
                                                                                         ArrayList<IXoneObject> previousCollObjects = getDataCollectionObjects(itemDataObject);

                                                                                         if (isSwipedItemStillPresent(xoneClientObjectId, previousCollObjects)) {
                                                                                             listAdapter.notifyItemChanged(itemPosition);
                                                                                         } else {
                                                                                             listAdapter.removeItem(itemPosition);
                                                                                         }

                                                                                         for (Object result : nEventResults) {
                                                                                             if (result instanceof NativeObject) {
                                                                                                 NativeObject nativeObj = (NativeObject) result;

                                                                                                 int[] added = RhinoUtils.SafeGetIntArray(nativeObj, "added", null);
                                                                                                 int[] removed = RhinoUtils.SafeGetIntArray(nativeObj, "removed", null);
                                                                                                 int[] modified = RhinoUtils.SafeGetIntArray(nativeObj, "modified", null);

                                                                                                 if (added != null) {
                                                                                                     IXoneCollection xoneCollection = itemDataObject.getOwnerCollection();
                                                                                                     for (int addItem : added) {
                                                                                                         listAdapter.addItem(addItem, xoneCollection.get(addItem));
                                                                                                     }
                                                                                                 }

                                                                                                 if (removed != null) {
                                                                                                     for (int removedItem : removed) {
                                                                                                         listAdapter.removeItem(removedItem);
                                                                                                     }
                                                                                                 }

                                                                                                 if (modified != null) {
                                                                                                     IXoneCollection xoneCollection = itemDataObject.getOwnerCollection();
                                                                                                     for (int modifiedItem : modified) {
                                                                                                         listAdapter.modifyItem(modifiedItem, xoneCollection.get(modifiedItem));
                                                                                                     }
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                     } catch (Exception nUnused) {
                                                                                         handleError(nUnused);
                                                                                     }
                                                                                 }
                                                                             });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            vEventCallbackV4.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            vEventCallbackV4.execute();
        return true;
    }

    /**
     * The client id is parsed as a long and compared with each object id; a non-numeric id throws
     * NumberFormatException, which the event callbacks pass to handleError.
     */
    boolean isSwipedItemStillPresent(Object xoneClientObjectId, ArrayList<IXoneObject> itemDataCollectionObjects) {
        for (IXoneObject collObject : itemDataCollectionObjects) {
            if (collObject.getId() == Long.parseLong(xoneClientObjectId.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every object of the item's owner collection into a list by index. A null item or
     * collection gives an empty list, which makes isSwipedItemStillPresent return false.
     */
    ArrayList<IXoneObject> getDataCollectionObjects(IXoneObject itemObject) {
        ArrayList<IXoneObject> dataObjects = new ArrayList<>();

        if (itemObject != null) {
            IXoneCollection collection = itemObject.getOwnerCollection();
            if (collection != null) {
                long collectionCount = collection.getCount();
                for (long i = 0; i < collectionCount; ++i) {
                    dataObjects.add(collection.get(i));
                }
            }
        }

        return dataObjects;
    }

    /**
     * Runs the collection's selected-item node for a tapped row. Returns false when there is no
     * such node or collection, and true once the tap is consumed, even when the row object cannot
     * be found.
     */
    private boolean executeSelectedItemNode(int itemIndex, Object xoneClientObjectId) {
        XoneBaseActivity parentActivity = (XoneBaseActivity) getParentActivity();

        if (XoneContentBase.getSelectedItemNode(dataObject, getContentsName()) == null) {
            return false;
        }

        IXoneObject colViewObject = null;

        IXoneCollection xoneCollection = SafeContents(dataObject, getContentsName());
        if (xoneCollection == null) {
            return false;
        }

        // A null or empty string id falls back to the row index, a non-empty string is looked up
        // by id, and any other id is cast to Integer.
        if (xoneClientObjectId == null) {
            colViewObject = xoneCollection.get(itemIndex);
        } else {
            if ((xoneClientObjectId instanceof String) && TextUtils.isEmpty((String) xoneClientObjectId)) {
                colViewObject = xoneCollection.get(itemIndex);
            } else if (xoneClientObjectId instanceof String) {
                colViewObject = SafeGet(xoneCollection, (String) xoneClientObjectId);
            } else {
                colViewObject = xoneCollection.get(((Integer) xoneClientObjectId).intValue());
            }
        }

        if (colViewObject == null) {
            return true;
        }

        // The highlight follows the tap only when show-selected-item is on; otherwise any
        // highlight is cleared.
        if (bShowSelectedItem) {
            nSelectedItem = itemIndex;
            listAdapter.setSelectedItem(nSelectedItem);
        } else {
            listAdapter.setSelectedItem(-1);
        }

        // The node named "selecteditem" runs on the row object, not on the owner, and is queued
        // serially behind other events.
        ExecuteNodeAsyncTask vExecute = new ExecuteNodeAsyncTask(parentActivity,
                                                                 colViewObject,
                                                                 handler,
                                                                 "selecteditem",
                                                                 0,
                                                                 false,
                                                                 null,
                                                                 null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            vExecute.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            vExecute.execute();
        }
        return true;
    }

    /**
     * A script onlongpressitem callback takes priority over the collection's long-press node; both
     * reuse the click event type.
     */
    public boolean executeLongPressItem(int itemIndex, Object xoneClientObjectId) {
        boolean hasExecuted = false;
        EventHolderList longPressItem = dataObject.getEventCallback("onlongpressitem", sPropName);

        if (longPressItem != null) {
            hasExecuted = runOnContentClickEvent(itemIndex, xoneClientObjectId, longPressItem);
        } else {
            hasExecuted = executeLongPressItemNode(itemIndex, xoneClientObjectId);
        }

        return hasExecuted;
    }

    private boolean executeLongPressItemNode(int itemIndex, Object xoneClientObjectId) {
        XoneBaseActivity parentActivity = (XoneBaseActivity) getParentActivity();

        if (XoneContentBase.getLongPressItemNode(dataObject, getContentsName()) == null) {
            return false;
        }

        IXoneObject colViewObject = getItemDataObject(itemIndex, xoneClientObjectId);

        // Unlike the selected-item path, a missing row object here returns false, so the long
        // press is reported as unhandled.
        if (colViewObject == null) {
            return false;
        }

        if (bShowSelectedItem) {
            nSelectedItem = itemIndex;
            listAdapter.setSelectedItem(nSelectedItem);
        } else {
            listAdapter.setSelectedItem(-1);
        }

        ExecuteNodeAsyncTask vExecute = new ExecuteNodeAsyncTask(parentActivity,
                                                                 colViewObject,
                                                                 handler,
                                                                 "longpressitem");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            vExecute.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            vExecute.execute();
        }

        return true;
    }

    /**
     * Shared row lookup. A null or empty string id falls back to the index, a string id is
     * resolved without throwing, and other ids are cast to Integer. Returns null when the
     * collection or object is missing.
     */
    private IXoneObject getItemDataObject(int itemIndex, Object xoneClientObjectId) {
        IXoneObject colViewObject = null;

        IXoneCollection xoneCollection = SafeContents(dataObject, getContentsName());
        if (xoneCollection == null) {
            return null;
        }

        if (xoneClientObjectId == null) {
            colViewObject = xoneCollection.get(itemIndex);
        } else {
            if ((xoneClientObjectId instanceof String) && TextUtils.isEmpty((String) xoneClientObjectId)) {
                colViewObject = xoneCollection.get(itemIndex);
            } else if (xoneClientObjectId instanceof String) {
                colViewObject = SafeGet(xoneCollection, (String) xoneClientObjectId);
            } else {
                colViewObject = xoneCollection.get(((Integer) xoneClientObjectId).intValue());
            }
        }

        return colViewObject;
    }

    /**
     * Updates the highlight for a chosen row. When the collection has a property flagged
     * row-selected, that field is set to 1 on the chosen object and 0 on every other row. The list
     * is then redrawn through the handler.
     */
    public void checkIfRowSelectedAttribute(int itemIndex, Object xoneClientObjectId) throws Exception {
        IXoneObject colViewObject = null;

        if (bShowSelectedItem) {
            nSelectedItem = itemIndex;
            listAdapter.setSelectedItem(nSelectedItem);
        } else {
            listAdapter.setSelectedItem(-1);
        }

        IXoneCollection xoneCollection = dataObject.Contents(getContentsName());
        if (xoneCollection == null) {
            return;
        }

        if (xoneClientObjectId == null) {
            colViewObject = xoneCollection.get(itemIndex);
        } else {
            if ((xoneClientObjectId instanceof String) && TextUtils.isEmpty((String) xoneClientObjectId)) {
                colViewObject = xoneCollection.get(itemIndex);
            } else if (xoneClientObjectId instanceof String) {
                // Unlike getItemDataObject, a failed string lookup here propagates its exception
                // to the caller.
                colViewObject = xoneCollection.get((String) xoneClientObjectId);
            } else {
                colViewObject = xoneCollection.get(((Integer) xoneClientObjectId).intValue());
            }
        }

        if (colViewObject == null) {
            return;
        }

        // Only the first property carrying a row-selected attribute is used as the flag field.
        IXmlNode rowSelectedNode = xoneCollection.getProperties().SelectSingleNode("prop", "row-selected", true);
        if (rowSelectedNode != null) {
            String vRowSelectedProp = rowSelectedNode.getAttrValue("name");
            String vRowSelected = xoneCollection.FieldPropertyValue(vRowSelectedProp, "row-selected");
            if (StringUtils.ParseBoolValue(vRowSelected, false)) {
                // The loop skips by index. For example, with 3 rows and itemIndex 1, rows 0 and 2
                // get 0 and the chosen object gets 1.
                for (int i = 0; i < xoneCollection.getCount(); i++) {
                    if (i != itemIndex) {
                        IXoneObject vIXoneObject = xoneCollection.get(i);
                        vIXoneObject.put(vRowSelectedProp, 0L);
                    }
                }

                colViewObject.put(vRowSelectedProp, 1L);
            }
        }
        refreshListAdapter();
    }

    /**
     * Turns lookup failures into null so click paths can simply return. The stack trace is still
     * printed.
     */
    private static IXoneCollection SafeContents(IXoneObject vObject, String sName) {
        try {
            return vObject.Contents(sName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lookup by string id with any failure mapped to null and nothing logged.
     */
    private static IXoneObject SafeGet(IXoneCollection coll, String index) {
        try {
            return coll.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the action named in the clicked field's "method" attribute for that row's object.
     * "executenode(x)" runs the collection node x after checking that it exists; "fireevent(x)"
     * runs x through the parent's activity and handler. Other methods, an empty property or a
     * missing row do nothing.
     */
    private void executeNode(Object vObjectID, String sProp, View v) {
        XoneBaseActivity parentActivity = (XoneBaseActivity) getParentActivity();
        IXoneObject colViewObject;
        IXoneCollection xoneCollection = SafeContents(dataObject, getContentsName());

        if (xoneCollection == null) {
            return;
        }

        if (vObjectID instanceof String) {
            colViewObject = SafeGet(xoneCollection, (String) vObjectID);
        } else {
            colViewObject = xoneCollection.get(((Integer) vObjectID).intValue());
        }

        if (colViewObject == null) {
            return;
        }

        try {
            if (StringUtils.IsEmptyString(sProp)) {
                return;
            }

            String vSource = colViewObject.FieldPropertyValue(sProp, "method");

            if (StringUtils.IsEmptyString(vSource)) {
                return;
            }

            vSource = vSource.trim();
            // Matching ignores case and surrounding spaces. For "executenode(save)" the bracket is
            // at 11 and the closing one at 16, giving the node name "save".
            if (vSource.toLowerCase(Locale.US).startsWith("executenode")) {
                int vStart = vSource.indexOf("(");
                int vEnd = vSource.lastIndexOf(")");

                // The opening bracket must come after the 11-character prefix and before the last
                // closing bracket; otherwise the method is ignored.
                if (vStart <= 10 || vStart >= vEnd) {
                    return;
                }

                vSource = vSource.substring(vStart + 1, vEnd);

                if (StringUtils.IsEmptyString(vSource)) {
                    return;
                }

                if (XoneContentBase.getItemNode(colViewObject, getContentsName(), vSource) == null) {
                    throw new IllegalArgumentException("Error, node " + vSource + " not found");
                }
                // A button is handed to the task along with the activity's own handler; other
                // widgets use this view's handler.
                if (v instanceof XOneButton) {
                    if (!StringUtils.IsEmptyString(vSource)) {
                        ExecuteNodeAsyncTask vExecute = new ExecuteNodeAsyncTask(parentActivity,
                                                                                 colViewObject,
                                                                                 parentActivity.getHandler(),
                                                                                 vSource,
                                                                                 (XOneButton) v);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            vExecute.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else
                            vExecute.execute();
                    }
                } else {
                    ExecuteNodeAsyncTask vExecute = new ExecuteNodeAsyncTask(parentActivity,
                                                                             colViewObject,
                                                                             handler,
                                                                             vSource);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        vExecute.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        vExecute.execute();
                    }
                }
            } else if (vSource.toLowerCase(Locale.US).startsWith("fireevent")) {
                // "fireevent" has 9 characters, so the bracket must be at index 9 or later; for
                // example "fireevent(onTap)" gives "onTap".
                int vStart = vSource.indexOf("(");
                int vEnd = vSource.lastIndexOf(")");

                if (vStart <= 8 || vStart >= vEnd) {
                    return;
                }

                vSource = vSource.substring(vStart + 1, vEnd);

                if (StringUtils.IsEmptyString(vSource)) {
                    return;
                }
                ExecuteNodeAsyncTask vExecute = new ExecuteNodeAsyncTask(vParent.getXoneActivity(),
                                                                         colViewObject,
                                                                         vParent.getUiHandler(),
                                                                         vSource);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    vExecute.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    vExecute.execute();
                }
            }
        } catch (Exception ex) {
            // Errors are reported against the row object's app, since the failure concerns that
            // row's action.
            ErrorsJobs.ErrorMessage(handler, "", ex, colViewObject.getOwnerApp());
        }
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Asks the user to confirm deleting the row. Both buttons get listeners that carry this view,
     * the adapter and the holder, with the remove listener on accept and the dismiss listener on
     * cancel.
     */
    public void removeItem(final XOneRecyclerViewHolder holder) {
        AlertDialog.Builder alert = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());

        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(R.string.delete);
        alert.setMessage(R.string.deletequestion);

        alert.setPositiveButton(R.string.aceptar, new OnRecyclerViewItemRemoveListener(this, listAdapter, holder));
        alert.setNegativeButton(R.string.cancel, new OnRecyclerViewItemDismissListener(this, listAdapter, holder));

        AlertDialog alertDialog = alert.create();
        alertDialog.setOwnerActivity(getParentActivity());
        alertDialog.show();
    }

    public XOneRecyclerListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Posting the notification puts it on the view's UI thread queue, so loading tasks and script
     * calls may call this from any thread.
     */
    public void notifyDataSetChanged() {
        RecyclerNotifyDataSetChangedRunnable notifyDataSetChanged = new RecyclerNotifyDataSetChangedRunnable((getListAdapter()));
        post(notifyDataSetChanged);
    }

    /**
     * Recomputes visibility, edit permission, padding, size, masks and CSS for an already created
     * view. It updates edit-in-row on the existing adapter and restarts loading through
     * refresh(int, String) before resizing. vSelected is cleared because the rows are about to be
     * reloaded.
     */
    private void refresh() throws Exception {
        if (ControlsUtils.isPropertyVisible(dataObject, dataLayout, sPropName)) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        if (dataObject instanceof ListItemCachedV3) {
            Object objId = ((ListItemCachedV3) dataObject).getID();
            if (objId instanceof String) {
                dataObject = dataObject.getOwnerCollection().get((String) objId);
            } else if (objId instanceof Integer) {
                dataObject = dataObject.getOwnerCollection().get(((Integer) objId).intValue());
            } else if (objId instanceof Long) {
                dataObject = dataObject.getOwnerCollection().get(((Long) objId).longValue());
            }
        }

        vSelected = null;

        int nWidth, nHeight;

        PropData propData = dataLayout.getPropData();
        String propName = propData.getPropName();

        if (!this.bDisableEdit) {
            this.bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, propName);
        }

        ControlsUtils.applyPaddingToView(this, dataObject, propName,
                                         this.nParentWidth, this.nParentHeight,
                                         this.nScreenWidth, this.nScreenHeight,
                                         this.nZoomX, this.nZoomY);

        IXoneAndroidApp vApp = getApp();
        nWidth = Utils.getDimensionFromString(getContext(),
                                              XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(propName, "width"), "100%"),
                                              vApp.getBaseWidth(),
                                              this.nParentWidth,
                                              this.nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(),
                                               XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(propName, "height"), "100%"),
                                               vApp.getBaseHeight(),
                                               this.nParentHeight,
                                               this.nScreenHeight);
        if (nHeight > this.nParentHeight) {
            nHeight = this.nParentHeight;
        }

        int nMask = 0;
        if (!bDisableEdit) {
            nMask |= 0x1;
        }

        if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(propName, "allow-view"), false)) {
            nMask |= 0x2;
        }


        XoneCSSContent xoneCSSItem = new XoneCSSContent(dataObject, propData);
        XoneCSS.applyFormatToContent(vApp.getAppName(), vApp.getExecutionPath(), this, xoneCSSItem);

        boolean bEditInRow = false;
        if (this.bDisableEdit) {
            bEditInRow = false;
        } else {
            bEditInRow = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "edit-inrow"), false);
        }

        listAdapter.setEditInRow(bEditInRow);
        // The property's own mask is passed, so a non-numeric mask throws here. The collection
        // editmask fallback used by init does not apply.
        refresh(nMask, dataObject.FieldPropertyValue(propName, "mask"));

        // Unlike init, there is no fallback to screen width here, so a width that resolves to zero
        // is applied as it is.
        ViewGroup.LayoutParams nLayoutParameters = getLayoutParams();
        if (nLayoutParameters == null) {
            nLayoutParameters = new ViewGroup.MarginLayoutParams(Utils.getZoom(nWidth, nZoomX),
                                                                 Utils.getZoom(nHeight, nZoomY));
        }
        nLayoutParameters.width = Utils.getZoom(nWidth, nZoomX);
        nLayoutParameters.height = Utils.getZoom(nHeight, nZoomY);
        setLayoutParams(nLayoutParameters);
    }

    /**
     * Climbs the parent chain from a row widget until it reaches a RecyclerView and returns that
     * row's adapter position. Returns -1 when no RecyclerView is above it. For example, a button
     * two layouts deep in row 4 gives 4.
     */
    public static int getCurrentViewListPosition(View view) {
        ViewParent viewParent = view.getParent();
        if (viewParent instanceof RecyclerView) {
            RecyclerView listView = (RecyclerView) viewParent;
            return listView.getChildAdapterPosition(view);
        } else if (viewParent instanceof View) {
            return getCurrentViewListPosition((View) viewParent);
        }

        return -1;
    }

    public IEditBaseContent getParentView() {
        return vParent;
    }

    //TODO: Eliminar método
    public void setSelectedItemInternal(int itemIndex) {
        this.nSelectedItem = itemIndex;
    }

    public String getPropName() {
        return sPropName;
    }

    /**
     * Script call that removes a row from the adapter only; the collection is left unchanged. It
     * accepts a data object, a position number, or a numeric string. Negative or unparseable
     * positions are ignored, and other types throw IllegalArgumentException.
     */
    @ScriptAllowed
    public void removeFromDataset(Object... params) {
        Utils.CheckNullParameters("RemoveFromDataset", params);
        Utils.CheckIncorrectParamCount("RemoveFromDataset", params, 1);

        Object nIndex = params[0];

        if (listAdapter == null) {
            return;
        }

        if (nIndex == null) {
            throw new NullPointerException("RemoveFromDataset" + "(): Argument cannot be null");
        }


        if (nIndex instanceof XoneDataObject) {
            final XoneDataObject dataObjectToRemove = (XoneDataObject) nIndex;

            Runnable runnable = new Runnable() {
                public void run() {
                    // removeItem returns the row's former position, or -1 when the object is not
                    // listed; ids are renumbered only when it was found.
                    int index = listAdapter.removeItem(dataObjectToRemove);

                    if (index != -1) {
                        listAdapter.fixObjectIds(index);
                    }
                }
            };
            post(runnable);
        } else if (nIndex instanceof Number || nIndex instanceof CharSequence) {
            int nPosition = NumberUtils.SafeToInt(nIndex, -1);
            if (nPosition < 0) {
                return;
            }

            final int finalPosition = nPosition;
            Runnable runnable = new Runnable() {
                public void run() {
                    listAdapter.removeItem(finalPosition);
                    listAdapter.fixObjectIds(finalPosition);
                }
            };
            post(runnable);
        } else {
            throw new IllegalArgumentException("RemoveFromDataset" + "(): Invalid argument of type " + nIndex.getClass().getSimpleName());
        }
    }

    /**
     * Script call that removes the object from the contents collection at once and then removes
     * its row from the adapter on the UI thread. Row ids after it are renumbered.
     */
    @ScriptAllowed
    public void removeItem(Object... params) throws Exception {
        Utils.CheckNullParameters("RemoveItem", params);
        Utils.CheckIncorrectParamCount("RemoveItem", params, 1);

        Object nIndex = params[0];

        if (listAdapter == null) {
            return;
        }

        if (nIndex == null) {
            throw new NullPointerException("RemoveItem" + "(): Argument cannot be null");
        }

        // The contents collection must be an XoneDataCollection, since removeItem and deleteItem
        // are called on that class.
        final XoneDataCollection collection = (XoneDataCollection) dataObject.Contents(getContentsName());

        if (nIndex instanceof XoneDataObject) {
            final XoneDataObject dataObjectToRemove = (XoneDataObject) nIndex;
            collection.removeItem(dataObjectToRemove);

            Runnable runnable = new Runnable() {
                public void run() {
                    int index = listAdapter.removeItem(dataObjectToRemove);

                    if (index != -1) {
                        listAdapter.fixObjectIds(index);
                    }
                }
            };
            post(runnable);
        } else if (nIndex instanceof Number || nIndex instanceof CharSequence) {
            int nPosition = NumberUtils.SafeToInt(nIndex, -1);
            if (nPosition < 0) {
                return;
            }

            // A number removes from the collection by index. A string is passed on as an id, while
            // the adapter still uses its numeric value as the position.
            if (nIndex instanceof Number) {
                collection.removeItem(((Number) nIndex).intValue());
            } else {
                collection.removeItem(nIndex.toString());
            }

            final int finalPosition = nPosition;
            Runnable runnable = new Runnable() {
                public void run() {
                    listAdapter.removeItem(finalPosition);
                    listAdapter.fixObjectIds(finalPosition);
                }
            };
            post(runnable);
        } else {
            throw new IllegalArgumentException("RemoveItem" + "(): Invalid argument of type " + nIndex.getClass().getSimpleName());
        }
    }

    /**
     * Same argument handling as removeItem, but the collection's deleteItem is called instead of
     * removeItem before the adapter row is removed.
     */
    @ScriptAllowed
    public void deleteItem(Object... params) throws Exception {
        Utils.CheckNullParameters("DeleteItem", params);
        Utils.CheckIncorrectParamCount("DeleteItem", params, 1);

        Object nIndex = params[0];

        if (listAdapter == null) {
            return;
        }

        if (nIndex == null) {
            throw new NullPointerException("DeleteItem" + "(): Argument cannot be null");
        }

        final XoneDataCollection collection = (XoneDataCollection) dataObject.Contents(getContentsName());

        if (nIndex instanceof XoneDataObject) {
            final XoneDataObject dataObjectToRemove = (XoneDataObject) nIndex;
            collection.deleteItem(dataObjectToRemove);

            Runnable runnable = new Runnable() {
                public void run() {
                    int index = listAdapter.removeItem(dataObjectToRemove);

                    if (index != -1) {
                        listAdapter.fixObjectIds(index);
                    }
                }
            };
            post(runnable);
        } else if (nIndex instanceof Number || nIndex instanceof CharSequence) {
            int nPosition = NumberUtils.SafeToInt(nIndex, -1);

            if (nPosition < 0) {
                return;
            }

            if (nIndex instanceof Number) {
                collection.deleteItem(((Number) nIndex).intValue());
            } else {
                collection.deleteItem(nIndex.toString());
            }

            final int finalPosition = nPosition;
            Runnable runnable = new Runnable() {
                public void run() {
                    listAdapter.removeItem(finalPosition);
                    listAdapter.fixObjectIds(finalPosition);
                }
            };
            post(runnable);
        } else {
            throw new IllegalArgumentException("DeleteItem" + "(): Invalid argument of type " + nIndex.getClass().getSimpleName());
        }
    }

    /**
     * Script call that moves the highlight to a position and redraws that row. Negative or
     * unparseable positions and positions past the item count return quietly. Off the UI thread,
     * the caller waits until the row has been redrawn.
     */
    @ScriptAllowed
    public void setSelectedItem(Object... params) throws Exception {
        Utils.CheckNullParameters("SetSelectedItem", params);
        Utils.CheckIncorrectParamCount("SetSelectedItem", params, 1);

        if (listAdapter == null) {
            return;
        }

        int nPosition = NumberUtils.SafeToInt(params[0], -1);

        if (nPosition < 0) {
            return;
        }

        if (nPosition > listAdapter.getItemCount()) {
            return;
        }

        // A position the adapter has no item for also returns without changing the selection.
        IListItem itemAtIndex = listAdapter.getItem(nPosition);

        if (itemAtIndex == null) {
            return;
        }

        listAdapter.setSelectedItem(nPosition);

        final int finalPosition = nPosition;
        if (Utils.isUiThread()) {
            refreshItem(nPosition);
        } else {
            Utils.runOnUiThreadAndWait(new RunnableWithException<Void>() {
                @Override
                public void run() throws Exception {
                    refreshItem(finalPosition);
                }
            }, this);
        }
    }

    /**
     * Clears the highlight and redraws the formerly selected row. It does nothing when no row is
     * selected or the adapter has no item there.
     */
    @ScriptAllowed
    public void clearSelectedItem() throws Exception {
        if (listAdapter == null) {
            return;
        }

        int nPosition = listAdapter.getRealSelectedItem();

        if (nPosition < 0) {
            return;
        }

        IListItem itemAtIndex = listAdapter.getItem(nPosition);

        if (itemAtIndex == null) {
            return;
        }

        listAdapter.setSelectedItem(-1);

        final int finalPosition = nPosition;
        if (Utils.isUiThread()) {
            refreshItem(nPosition);
        } else {
            Utils.runOnUiThreadAndWait(new RunnableWithException<Void>() {
                @Override
                public void run() throws Exception {
                    refreshItem(finalPosition);
                }
            });
        }
    }

    /**
     * Script call that smooth-scrolls to a position. Negative or unparseable positions and a
     * missing layout manager are ignored. Calls from other threads are posted to the view, and
     * their errors go to handleError.
     */
    @ScriptAllowed
    public void scrollTo(Object... params) {
        Utils.CheckIncorrectParamCount("ScrollTo", params, 1);

        int nPosition = NumberUtils.SafeToInt(params[0], -1);

        if (nPosition < 0) {
            return;
        }

        LayoutManager layoutMgr = getLayoutManager();

        if (layoutMgr == null) {
            return;
        }

        final LayoutManager finalLayoutManager = layoutMgr;
        final int finalPosition = nPosition;

        if (Utils.isUiThread()) {
            // A fresh RecyclerView.State is passed because the layout manager's
            // smoothScrollToPosition signature requires one.
            layoutMgr.smoothScrollToPosition(this, new State(), finalPosition);
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        finalLayoutManager.smoothScrollToPosition(XOneContentRecyclerView.this,
                                                                  new State(),
                                                                  finalPosition);
                    } catch (Exception nUnused) {
                        handleError(nUnused);
                    }
                }
            };

            post(runnable);
        }
    }
}
