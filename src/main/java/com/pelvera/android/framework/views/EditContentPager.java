/*
 * Hosts the paged edit form for one group of a data object. createView installs an
 * EditContentAdapter, and the pager then acts as the shared click, long-click, touch, focus and
 * checked-change listener for the widgets on its pages. Most widget actions commit the text of the
 * last focused edit box through an UpdateFieldAsyncTask callback. They then start a camera,
 * signature, file browser, collection list or phone call activity, whose results return to the
 * base activity under fixed request codes. Page changes refresh the new page at once and the
 * previous page on a later handler pass, then reset embedded video web views. initEditContentPager
 * must run before createView, because createView hands the screen size stored there to the
 * adapter.
 */
package com.pelvera.android.framework.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.adapters.EditContentAdapter;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.callbacks.EditComboButtonCallback;
import com.pelvera.android.framework.runnables.PlayVideoRunnable;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

public class EditContentPager extends EditPageContainer implements IEditBaseContent {

    /**
     * Screen size stored by initEditContentPager. createView passes it to the adapter and
     * refreshItem passes it to refreshed widgets, so it stays zero if that init call is skipped.
     */
    private int nScreenHeight;
    private int nScreenWidth;
    /**
     * Zoom factors set by createView. Above 100 on either axis, onInterceptTouchEvent stops the
     * pager from taking touches, so zoomed content receives the gesture instead of the pager.
     */
    private int nZoomX;
    private int nZoomY;
    /**
     * Set through setIsMoving. While it is true, refreshSelectedPages ignores page selections
     * entirely, including the bookkeeping of the last and previous page.
     */
    private boolean bIsMoving;
    private String sGroup;
    private XoneDataLayout dataLayout;
    /**
     * Object whose fields the widgets edit. Click and focus handlers read field properties from it
     * and write values back through the base activity.
     */
    IXoneObject dataObject;
    private Handler handler;
    /**
     * Views registered through addViewToContentList. isContentTouch hit-tests against them to
     * decide whether a touch belongs to content rather than to paging.
     */
    private ArrayList<View> lstContentViews;
    /**
     * Web views that play embedded videos, created on first request by getWebViewVideoPlayers. A
     * copy-on-write list lets cleanWebViews iterate while PlayVideoRunnable instances, which
     * receive the same list, may change it.
     */
    private CopyOnWriteArrayList<WebView> lstWebViewVideos;
    /**
     * Page indices kept by refreshSelectedPages: the last selected page and the one selected
     * before it. RefreshSelectedPagesRunnable refreshes the earlier one on a later pass.
     */
    private int nLastPageSelected;
    private int nOldPageSelected;
    /**
     * Copy of the most recent ACTION_DOWN event. It is passed to click and long-click script
     * events so they can see where the press started.
     */
    private MotionEvent lastDownEvent;

    public EditContentPager(Context context) {
        super(context);
    }

    public EditContentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager has no web view of its own, so interface callers get null here.
     */
    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public void goToOriginalUrl() {
    }

    /**
     * Stores the layout, object, group, handler and zoom, sets the background, then installs the
     * adapter. A group imgbk value takes precedence over bgcolor. For bgcolor, SafeToColor gets
     * transparent as the fallback colour when the parent is an EditDrawerGroupView, and white
     * otherwise. The adapter reads the screen size fields, which are set only by
     * initEditContentPager.
     */
    @Override
    public void createView(Handler handler, String sGroup,
            XoneDataLayout dataLayout, IXoneObject dataObject, int nMode,
            int nWidth, int nHeight, boolean bAttachRows, int nZoomX, int nZoomY) throws Exception {

        this.dataLayout = dataLayout;
        this.dataObject = dataObject;
        this.sGroup = sGroup;
        this.handler = handler;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        final String sImgBackGround = dataObject.getOwnerCollection().GroupPropertyValue(sGroup, "imgbk");

        if(!StringUtils.IsEmptyString(sImgBackGround)) {
            applyBackground(sImgBackGround);
        } else {

            final String sBackGroundColor = dataObject.getOwnerCollection().GroupPropertyValue(sGroup, "bgcolor");
            final int nDefaultColor;
            if(getParent() instanceof EditDrawerGroupView) {
                nDefaultColor = Color.TRANSPARENT;
            } else {
                nDefaultColor = Color.WHITE;
            }
            setBackgroundColor(StringUtils.SafeToColor(sBackGroundColor, nDefaultColor));
        }

        final PagerAdapter pagerAdapter =
            new EditContentAdapter(getBaseActivity(), this.dataObject, this.dataLayout, nWidth, nHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        this.setAdapter(pagerAdapter);
    }

    @Override
    public void animateProperty(Context ctx, View view, IXoneObject dataObject, final String sProp, boolean bIsTableField, int nCurrentRow) {
        getBaseActivity().AnimateProp(ctx, view, dataObject, sProp, bIsTableField, nCurrentRow);
    }

    @Override
    public void animateFrame(Context ctx, View view, IXoneObject dataObject, final String sProp, boolean bIsTableField, int nCurrentRow) {
        getBaseActivity().AnimateFrame(ctx, view, dataObject, sProp, bIsTableField, nCurrentRow);
    }

    /**
     * The list is created on the first add. Duplicates are not checked, so adding a view twice
     * only makes it hit-tested twice, which does not change isContentTouch's boolean result.
     */
    @Override
    public void addViewToContentList(View v) {
        if(lstContentViews == null) {
            lstContentViews = new ArrayList<View>();
        }
        lstContentViews.add(v);
    }

    /**
     * Only records the down event. MotionEvent.obtain takes a copy because the framework reuses
     * the event it passes in after dispatch. Returning false leaves the touch unconsumed, so click
     * and long-click listeners still fire.
     */
    @Override
    public boolean onTouch(final View vClicked, final MotionEvent event) {

        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastDownEvent = MotionEvent.obtain(event);
        }

        return false;
    }

    /**
     * Dispatches on the clicked view's id. Many branches read the bound property name from the tag
     * of the clicked view's parent or grandparent, so they depend on the row layouts nesting their
     * buttons that way. Any exception, including a missing undo button, is printed and shown
     * through ErrorsJobs.
     */
    @Override
    public void onClick(final View vClicked) {
        try {
            final int nViewId = vClicked.getId();

            // The grandparent is cast directly. A slide button outside that nesting throws
            // ClassCastException, which the catch at the end reports.
            if(nViewId == R.id.editslidebutton) {

                ((XOneContentSlider)vClicked.getParent().getParent()).changeView();

            } else if(nViewId == R.id.editundo) {

                // Undo restores the value held before editing: the object's old item when one
                // exists, else the current raw field. The caret goes to the end, the restored text
                // is written back to the object, and the box regains focus. Example: old item
                // Madrid with the box showing Mad gives Madrid with the caret at 6.
                final View v = Utils.getViewFirstID(vClicked, R.id.edittext);

                if (v == null)
                    return;

                final String sPropName = (String)v.getTag();
                if (StringUtils.IsEmptyString(sPropName))
                    return;

                final String sItemBackup;
                if(dataObject.getOldItem(sPropName) != null) {
                    sItemBackup = String.valueOf(dataObject.getOldItem(sPropName));
                } else {
                    sItemBackup = dataObject.GetRawStringField(sPropName);
                }

                if(sItemBackup != null) {
                    ((EditText)v).setText(sItemBackup);
                    ((EditText)v).setSelection(sItemBackup.length());
                }
                else
                    ((EditText)v).setText(null);

                getBaseActivity().UpdateDataObjecValue(dataObject, sPropName, sItemBackup);

                v.requestFocus();

            } else if(nViewId == R.id.editdelete) {

                // Delete empties the box without writing to the object here. It swaps the delete
                // icon for the undo icon, focuses the box and asks for the soft keyboard. The
                // emptied value is saved when the box later loses focus in onFocusChange.
                final View vText = Utils.getViewFirstID(vClicked, R.id.edittext);
                if (vText == null)
                    return;

                String sPropName = (String) vText.getTag();

                if (StringUtils.IsEmptyString(sPropName)) {
                    return;
                }

                ((EditText) vText).setText(null);

                final ImageButton vUndo = (ImageButton) Utils.getViewFirstID(vClicked, R.id.editundo);
                // The exception is thrown rather than the step being skipped, so the outer catch
                // turns it into an error message.
                if (vUndo == null)
                    throw new NullPointerException("Cannot find undo button");

                vUndo.setBackgroundResource(R.drawable.undo_icon);
                vClicked.setVisibility(View.GONE);
                vUndo.setVisibility(View.VISIBLE);
                vUndo.setClickable(true);
                vText.requestFocus();

                InputMethodManager imm = getInputMethodManager();
                imm.showSoftInput(vText, InputMethodManager.SHOW_IMPLICIT);

            } else if (nViewId == R.id.editviewbutton) {

                doEditViewItemClick((Button)vClicked);

            } else if(nViewId == R.id.editphotoshut) {

                // The action stops when updateLastFocusedView returns false. The property name and
                // the row view are stored in the activity before the camera starts.
                // use-internal-camera counts as false when it is absent or when the activity has
                // no data object.
                final XoneBaseActivity baseActivity = getBaseActivity();

                if(!baseActivity.updateLastFocusedView())
                    return;

                final String sPropName = (String)((View)vClicked.getParent().getParent()).getTag();

                baseActivity.setPropSelected(sPropName);
                baseActivity.setSelectedView((View) vClicked.getParent().getParent());

                final boolean bUseInternalCamera;
                final IXoneObject xoneObject = baseActivity.getDataObject();
                if (xoneObject != null)
                    bUseInternalCamera = StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(sPropName, "use-internal-camera"), false);
                else
                    bUseInternalCamera = false;

                checkPermissionAndStartCamera(bUseInternalCamera);

            } else if(nViewId == R.id.editvideoshut) {

                // The internal-camera flag is read now and carried by the callback. The callback
                // commits the last focused text box, records the property and starts video
                // capture.
                final XoneBaseActivity baseActivity = getBaseActivity();
                final String sPropName = (String)((View)vClicked.getParent().getParent()).getTag();

                final boolean bUseInternalCamera;
                final IXoneObject xoneObject = baseActivity.getDataObject();
                if (xoneObject != null)
                    bUseInternalCamera = StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(sPropName, "use-internal-camera"), false);
                else
                    bUseInternalCamera = false;

                new UpdateFieldAsyncTask(new EditVideoContentPagerCallback(vClicked, bUseInternalCamera)).run();

            } else if(nViewId == R.id.editphotoclear) {

                // Clearing the photo uses the same commit-then-act callback pattern. The callback
                // nulls the field and refreshes the activity.
                new UpdateFieldAsyncTask(new EditPhotoContentPagerCallback(vClicked)).run();

            } else if(nViewId == R.id.editphotoatt) {

                // The property and a null selected view are stored before the empty-name check, so
                // an empty tag still resets the selection. The file browser is limited to the
                // listed picture patterns, with the pictures-only flag set.
                if(!getBaseActivity().updateLastFocusedView())
                    return;

                final String sPropName = (String)((View)vClicked.getParent().getParent()).getTag();

                getBaseActivity().setPropSelected(sPropName);
                getBaseActivity().setSelectedView(null);

                if (TextUtils.isEmpty(sPropName))
                    return;

                loadAttachmentIntent("*.jpg;*.png;*.bmp;*.gif", true);

            } else if(nViewId == R.id.signbuttonshut) {

                // The optional img-save and img-delete field properties are resolved to absolute
                // paths under the application's path. A file becomes null when its property is
                // empty or resolves to an empty path, and a null file is left out of the signature
                // intent. Both files are null when there is no property, object or app data.
                if(!getBaseActivity().updateLastFocusedView())
                    return;

                final String sProp = (String) ((View)vClicked.getParent().getParent()).getTag();

                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(null);

                final IXoneApp xoneApp = com.pelvera.android.framework.xoneApp.getAppData();

                final File fileSave;
                final File fileDelete;

                if(!TextUtils.isEmpty(sProp) && dataObject != null && xoneApp != null) {

                    final String sSavePath = dataObject.FieldPropertyValue(sProp, "img-save");
                    final String sDeletePath = dataObject.FieldPropertyValue(sProp, "img-delete");

                    if(!TextUtils.isEmpty(sSavePath)) {
                        final String sSavePathAbsolute = Utils.getAbsolutePath(xoneApp.getApplicationName(), xoneApp.getAppPath(), sSavePath, 2);
                        if(!TextUtils.isEmpty(sSavePathAbsolute)) {
                            fileSave = new File(sSavePathAbsolute);
                        } else {
                            fileSave = null;
                        }
                    } else {
                        fileSave = null;
                    }

                    if(!TextUtils.isEmpty(sDeletePath)) {
                        final String sDeletePathAbsolute = Utils.getAbsolutePath(xoneApp.getApplicationName(), xoneApp.getAppPath(), sDeletePath, 2);
                        if(!TextUtils.isEmpty(sDeletePathAbsolute)) {
                            fileDelete = new File(sDeletePathAbsolute);
                        } else {
                            fileDelete = null;
                        }
                    } else {
                        fileDelete = null;
                    }

                } else {
                    fileSave   = null;
                    fileDelete = null;
                }

                loadSignIntent(fileSave, fileDelete);

            } else if((nViewId == R.id.signbuttonclear)) {

                // Clearing a signature writes a single null value into the field. An empty tag
                // leaves the field alone but still updates the selection.
                if(!getBaseActivity().updateLastFocusedView())
                    return;

                final String sProp = (String) ((View)vClicked.getParent().getParent()).getTag();

                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(null);

                if(!TextUtils.isEmpty(sProp)) {
                    getBaseActivity().UpdateDataObjectValue(dataObject, sProp, new Object[] { null });
                }

            } else if(nViewId == R.id.editvideoimg) {

                // Playback is posted to the UI handler with a 50 ms delay, with the clicked view
                // as the container and the shared video list handed over. Nothing happens when
                // createView received no handler.
                if(handler != null) {

                    handler.postDelayed(
                        new PlayVideoRunnable(getBaseActivity(), dataObject, lstWebViewVideos, (ViewGroup)vClicked,
                            null, false, true, "", false),
                        50);
                }

            } else if(nViewId == R.id.editattviewbutton) {

                doEditAttView(vClicked);

            } else if(nViewId == R.id.editattcancel) {

                doEditAttCancel(vClicked);

            } else if(nViewId == R.id.editatttext) {

                // Tapping the attachment text opens the stored file in an external viewer through
                // viewAttachIntent. Here the tag is read from the direct parent, not the
                // grandparent.
                if(!getBaseActivity().updateLastFocusedView())
                    return;

                final View vText = Utils.getViewFirstID(vClicked, R.id.editatttext);
                if (vText ==  null)
                    return;

                final String sProp = (String) ((View)vClicked.getParent()).getTag();

                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(vText);

                if(!TextUtils.isEmpty(sProp)) {
                    viewAttachIntent(sProp);
                }

            } else if(nViewId == R.id.editcombobutton) {

                doEditComboButton(vClicked);

            } else if(nViewId == R.id.editmapcolldelete) {

                // Clearing a linked lookup resets the linked property, not the text box. It acts
                // only when linkedfield, linkedto, mapcol and mapfld are all set, writing 0 for a
                // type that starts with N and an empty string otherwise. An empty type is treated
                // as T. Example: type N gives 0, type T10 gives an empty string.
                if(!getBaseActivity().updateLastFocusedView())
                    return;

                final EditText vText = (EditText) Utils.getViewFirstID(vClicked, R.id.editmapcolltext);
                if (vText ==  null)
                    return;

                final String sProp = (String) ((ViewGroup)vClicked.getParent()).getTag();

                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(vText);
                getBaseActivity().setScrollSelected(getScrollX(), getScrollY());

                final String sLinkedColumn = dataObject.FieldPropertyValue(sProp, "linkedfield");
                final String sLinkedProp   = dataObject.FieldPropertyValue(sProp, "linkedto");

                if(!StringUtils.IsEmptyString(sLinkedColumn) && !StringUtils.IsEmptyString(sLinkedProp)) {

                    final String sMapCol = dataObject.FieldPropertyValue(sLinkedProp, "mapcol");
                    final String sMapFld = dataObject.FieldPropertyValue(sLinkedProp, "mapfld");

                    if (!StringUtils.IsEmptyString(sMapCol) && !StringUtils.IsEmptyString(sMapFld)) {

                        final String sType = dataObject.FieldPropertyValue(sLinkedProp, "type");
                        final String sFinalType = TextUtils.isEmpty(sType) ? "T" : sType;

                        if(sFinalType.startsWith("N")) {
                            getBaseActivity().UpdateDataObjectValue(dataObject, sLinkedProp, new Object[] { 0 }, true);
                        } else {
                            getBaseActivity().UpdateDataObjectValue(dataObject, sLinkedProp, new String[] { "" }, true);
                        }
                    }
                }

            } else if(nViewId == R.id.editmapcollundo) {

                // Undo for a linked lookup writes back the linked property's old item when one
                // exists, else its current value. It uses the same four-attribute condition as the
                // delete branch.
                if(!getBaseActivity().updateLastFocusedView())
                    return;

                final EditText vText = (EditText) Utils.getViewFirstID(vClicked, R.id.editmapcolltext);
                if (vText ==  null)
                    return;

                final String sProp = (String) ((ViewGroup)vClicked.getParent()).getTag();

                getBaseActivity().setPropSelected(sProp);
                getBaseActivity().setSelectedView(vText);
                getBaseActivity().setScrollSelected(getScrollX(), getScrollY());

                final String sLinkedColumn = dataObject.FieldPropertyValue(sProp, "linkedfield");
                final String sLinkedProp   = dataObject.FieldPropertyValue(sProp, "linkedto");

                if(!StringUtils.IsEmptyString(sLinkedColumn) && !StringUtils.IsEmptyString(sLinkedProp)) {

                    final String sMapCol = dataObject.FieldPropertyValue(sLinkedProp, "mapcol");
                    final String sMapFld = dataObject.FieldPropertyValue(sLinkedProp, "mapfld");

                    if (!StringUtils.IsEmptyString(sMapCol) && !StringUtils.IsEmptyString(sMapFld)) {

                        final Object oOldValue;
                        if (dataObject.getOldItem(sLinkedProp) != null) {
                            oOldValue = dataObject.getOldItem(sLinkedProp);
                        } else {
                            oOldValue = dataObject.get(sLinkedProp);
                        }

                        getBaseActivity().UpdateDataObjectValue(dataObject, sLinkedProp, new Object[] { oOldValue }, true);
                    }
                }

            } else if (nViewId == R.id.editmapcollbutton) {

                // Opening the lookup list runs EditMapCollContentPagerCallback. It commits the
                // focused text and then launches the collection list.
                new UpdateFieldAsyncTask(new EditMapCollContentPagerCallback(vClicked)).run();

            } else if(nViewId == R.id.edit_text_phone
                || nViewId == R.id.editmapcoltel
                || nViewId == R.id.editcombotel) {

                // Three phone button ids share one callback. The callback keeps the id so it can
                // find the matching plain, linked-lookup or combo text view whose value is
                // dialled.
                new UpdateFieldAsyncTask(new EditPhoneContentPagerCallback(nViewId, vClicked)).run();

            } else if ((nViewId == R.id.editimagebutton) || (nViewId == R.id.editphotoview)) {

                // Image buttons and photo views fire their onclick event, and without a handler
                // the click does nothing. On Honeycomb and later the serial executor runs these
                // event tasks one after another in submission order.
                final String sProp = (String)vClicked.getTag();

                final EventHolderList eClick = dataObject.getEventCallback("onclick", sProp);
                if(eClick != null) {

                    final List<CXoneNameValuePair> lstCallbackParams = new ArrayList<>();
                    final EventOnClick onClickEvent = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
                    lstCallbackParams.add( new CXoneNameValuePair("e", onClickEvent) );

                    final EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                        getBaseActivity(),
                        dataObject, getBaseActivity().getHandler(), eClick,
                        lstCallbackParams.toArray(), null, null);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
        }
    }

    /**
     * Edit view buttons run onlongpress and return true, consuming the long click; without a
     * handler they return false. Image buttons and photo views try onlongclick, then fall back to
     * onlongpress. They return false even when a handler ran, so the platform treats that long
     * press as unconsumed.
     */
    @Override
    public boolean onLongClick(final View v) {

        final int nViewId = v.getId();
        if(nViewId == R.id.editviewbutton) {

            final String sProp = (String)v.getTag();
            final EventHolderList holderList = dataObject.getEventCallback("onlongpress", sProp);
            if(holderList == null)
                return false;

            final List<CXoneNameValuePair> lstCallbackParams = new ArrayList<CXoneNameValuePair>();
            final EventOnClick onClickEvent = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
            lstCallbackParams.add(new CXoneNameValuePair("e", onClickEvent));

            final EventCallbackAsyncTask task = new EventCallbackAsyncTask(getBaseActivity(),
                dataObject, getBaseActivity().getHandler(), holderList,
                lstCallbackParams.toArray(), (Button)v, null);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                task.execute();
            }

            return true;

        } else if ((nViewId == R.id.editimagebutton) || (nViewId == R.id.editphotoview)) {

            final String sProp = (String)v.getTag();

            EventHolderList holderList = dataObject.getEventCallback("onlongclick", sProp);
            if(holderList == null)
                holderList = dataObject.getEventCallback("onlongpress", sProp);

            if(holderList != null) {

                final List<CXoneNameValuePair> lstCallbackParams = new ArrayList<CXoneNameValuePair>();
                final EventOnClick onLongClickEvent = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
                lstCallbackParams.add(new CXoneNameValuePair("e", onLongClickEvent));

                final EventCallbackAsyncTask task = new EventCallbackAsyncTask(getBaseActivity(),
                    dataObject, getBaseActivity().getHandler(), holderList,
                    lstCallbackParams.toArray(), null, null);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
       }

        return false;
    }

    /**
     * The pager competes for a gesture only when the touch misses every registered content view
     * and neither zoom exceeds 100. Otherwise it asks its ancestors not to intercept and returns
     * false, so the child keeps the gesture. Example: with nZoomX 150 the pager never intercepts,
     * wherever the touch lands.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {

        if(!isContentTouch(ev.getX(), ev.getY()) && nZoomX <= 100 && nZoomY <= 100) {
            return super.onInterceptTouchEvent(ev);
        }

        requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * Ignored while the activity is refreshing, so state set during a refresh is not written back.
     * Otherwise the update runs serially, the button is disabled until it finishes, and the scroll
     * position at change time is stored with the selection.
     */
    @Override
    public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {

        final XoneBaseActivity baseActivity = getBaseActivity();

        if (baseActivity.isRefreshing())
            return;

        final OnCheckedChangeCallback callback = new OnCheckedChangeCallback(baseActivity, v, dataObject, isChecked, getScrollX(), getScrollY());
        new UpdateFieldAsyncTask(callback).runSerial();
    }

    /**
     * Handles two kinds of text box. When a plain edit box gains focus, it is recorded as selected
     * and last edited and gets the focused style. When it loses focus, it gets the normal style
     * and its text is written back asynchronously. In both cases the onfocuschanged event runs
     * afterwards unless a refresh is in progress. Linked lookup text boxes only get selection and
     * styling.
     */
    @Override
    public void onFocusChange(final View v, final boolean b) {

        try {

            if (v.getId() == R.id.edittext) {

                final String sProp = (String) v.getTag();
                final XoneCSSTextBox editCss = new XoneCSSTextBox(dataObject, sProp, 1);

                if (b) {

                    // clear-on-edit empties the box each time it gains focus. Boolean.parseBoolean
                    // accepts only true, in any letter case, so a value such as 1 leaves clearing
                    // off. The listener is taken off while the text is cleared and put back
                    // afterwards.
                    if (Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "clear-on-edit"))) {

                        ((EditText) v).setOnFocusChangeListener(null);
                        ((EditText) v).setText("");
                        ((EditText) v).setOnFocusChangeListener(this);
                    }

                    getBaseActivity().setSelectedView(v);
                    getBaseActivity().setLastEditText(v);
                    getBaseActivity().setPropSelected(sProp);
                    getBaseActivity().setScrollSelected(getScrollX(), getScrollY());

                    XoneCSS.applyFormatFocusToTextBox(xoneApp.get(), (EditText)v, editCss, true);

                } else {

                    // The text is read before the unfocused style is applied. During a refresh the
                    // style still changes, but the value is not written back.
                    final String sText = ((EditText) v).getText().toString();
                    XoneCSS.applyFormatFocusToTextBox(xoneApp.get(), (EditText)v, editCss, false);

                    if (getBaseActivity().isRefreshing())
                        return;

                    final UnfocusedEditTextContentPagerCallback callback = new UnfocusedEditTextContentPagerCallback(sProp, sText);
                    final UpdateFieldAsyncTask updateFieldTask = new UpdateFieldAsyncTask(callback);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        updateFieldTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        updateFieldTask.execute();
                    }
                }

                // This check follows both the gain and loss paths, so focus events raised during a
                // refresh are not sent to scripts.
                if (getBaseActivity().isRefreshing())
                    return;

                final EventHolderList evtCallback = dataObject.getEventCallback("onfocuschanged", sProp);

                if (evtCallback != null) {

                    final List<CXoneNameValuePair> lstCallbackParams = new ArrayList<>();
                    final EventOnFocusChanged eventFocusChanged = new EventOnFocusChanged(dataObject.getOwnerApp(), dataObject, sProp, b);
                    lstCallbackParams.add(new CXoneNameValuePair("e", eventFocusChanged));

                    final EventCallbackAsyncTask task = new EventCallbackAsyncTask(getBaseActivity(),
                        dataObject, getBaseActivity().getHandler(), evtCallback, lstCallbackParams.toArray(), null, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }

            } else if (v.getId() == R.id.editmapcolltext) {

                final String sProp = (String) v.getTag();
                final XoneCSSTextBox editCss = new XoneCSSTextBox(dataObject, sProp, 1);

                if (b) {

                    getBaseActivity().setSelectedView(v);
                    getBaseActivity().setPropSelected(sProp);
                    getBaseActivity().setScrollSelected(getScrollX(), getScrollY());

                    XoneCSS.applyFormatFocusToTextBox(xoneApp.get(), (EditText) v, editCss, true);
                } else {
                    XoneCSS.applyFormatFocusToTextBox(xoneApp.get(), (EditText) v, editCss, false);
                }
            }

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * The default cleanup stops videos but keeps the web views in the list.
     */
    @Override
    public void cleanAll() {
        cleanAll(true, false);
    }

    /**
     * Blanks the video web views, then forgets the registered content views. Exceptions are only
     * printed, so cleanup does not throw them to the caller.
     */
    @Override
    public void cleanAll(final boolean bStopVideos, final boolean bRemoveVideosFromList) {
        try {
            cleanWebViews(bStopVideos, bRemoveVideosFromList);
            if (lstContentViews != null) {
                lstContentViews.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On detach, videos are not restarted and the list is emptied, so a detached pager no longer
     * holds its video web views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cleanAll(false, true);
    }

    @Override
    public void cleanWebViews(final boolean bStopVideos) throws Exception {
        cleanWebViews(bStopVideos, false);
    }

    /**
     * Each web view is blanked by loading empty HTML. When stopping, an autoplay view that is
     * still visible is restarted on its parent with a PlayVideoRunnable delayed by 50 ms, and a
     * non-autoplay view is hidden. The copy-on-write list is iterated over a snapshot, so changes
     * made meanwhile do not disturb the loop. The list is cleared last when requested.
     */
    @Override
    public void cleanWebViews(final boolean bStopVideos, final boolean bRemoveVideosFromList) throws Exception {

        if (lstWebViewVideos == null)
            return;

        for (final WebView currentWebView : lstWebViewVideos) {

            if (currentWebView == null)
                continue;

            currentWebView.loadData("", "text/html", "utf-8");

            if (!bStopVideos)
                continue;

            final String sProp = (String) currentWebView.getTag();
            final boolean bAutoPlay = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "autoplay"), false);

            if (bAutoPlay) {

                if(currentWebView.getVisibility() == View.VISIBLE) {

                    if (handler != null) {
                        handler.postDelayed(
                            new PlayVideoRunnable(getBaseActivity(), dataObject, lstWebViewVideos, (ViewGroup)currentWebView.getParent(), sProp,
                                false, true, "", false),
                            50
                        );
                    }
                }

            } else {
                currentWebView.setVisibility(View.GONE);
            }
        }

        if (bRemoveVideosFromList)
            lstWebViewVideos.clear();
    }

    /**
     * Only the layout-based overload below is supported. Calling this one throws
     * UnsupportedOperationException.
     */
    @Override
    public void refreshContentView(Context ctx, List<PropData> lstProps,
            IXoneObject obj, int nPageWidth, int nPageHeight,
            HashSet<String> lstGalleryProps, int nZoomX, int nZoomY) {

        throw new UnsupportedOperationException();
    }

    /**
     * Refreshes only the current page. instantiateItem on the current position yields the
     * adapter's page object. For an EditFramePage, a non-empty set of changed properties is
     * refreshed one by one through RefreshByProps, where bRefresh decides whether child layouts
     * are refreshed too. With no such set, the whole page is refreshed. Other page types are left
     * unchanged.
     */
    @Override
    public void refreshContentView(Context ctx, XoneDataLayout childrenLayouts,
        int nPageWidth, int nPageHeight, boolean bRefresh,
        HashSet<String> hsRefreshedProps, int nZoomX, int nZoomY) throws Exception {

        final PagerAdapter pgAdapter = getAdapter();

        if (pgAdapter != null) {

            final Object pgCurrentView = pgAdapter.instantiateItem(this, getCurrentItem());
            if (pgCurrentView instanceof EditFramePage) {

                if (hsRefreshedProps != null && hsRefreshedProps.size() > 0) {
                    RefreshByProps(bRefresh, hsRefreshedProps, nZoomX, nZoomY);
                } else {
                    ((EditFramePage) pgCurrentView).refreshView(1, null, nZoomX, nZoomY);
                }
            }
        }
    }

    @Override
    public int getScreenWidth() {
        return nScreenWidth;
    }

    @Override
    public int getScreenHeight() {
        return nScreenHeight;
    }

    /**
     * The list is created on first request. Web views registered here are the ones that
     * cleanWebViews later blanks, restarts or hides.
     */
    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        if(lstWebViewVideos == null)
            lstWebViewVideos = new CopyOnWriteArrayList<WebView>();

        return lstWebViewVideos;
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return getBaseActivity();
    }

    @Override
    public Handler getUiHandler() {
        return handler;
    }

    /**
     * Reports no horizontal scroll in either direction to any view that queries it.
     */
    @Override
    public boolean canScrollHorizontally(final int direction) {
        return false;
    }

    /**
     * Delegates to an EditGroupView parent. Under any other parent the call does nothing.
     */
    @Override
    public void showFrameInFullScreen(final Context ctx, final View vClicked, final String sFrameTitle) throws Exception {
        if(getParent() instanceof EditGroupView) {
            ((EditGroupView) getParent()).showFrameInFullScreen(this, vClicked, sFrameTitle);
        }
    }

    /**
     * Must run before createView, whose adapter reads the screen size stored here. It also clears
     * bIsMoving, makes the background transparent until createView sets one, and registers the
     * page listener. When the activity is an EditViewHyper on Honeycomb or later, it reuses that
     * activity's drag listener.
     */
    public void initEditContentPager(int nScreenWidth, int nScreenHeight) {
        bIsMoving = false;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.VERTICAL);
        setOnPageChangeListener(new EditContentPagerOnPageChangeListener(this));

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                && (getContext() instanceof EditViewHyper)) {

            setOnDragListener(getEditViewHyper().getOnDragListener());
        }
    }

    private EditViewHyper getEditViewHyper() {
        return (EditViewHyper) getBaseActivity();
    }

    /**
     * A static class that holds the pager explicitly and handles only page selection. For a new
     * frame page it updates the dispatcher's parent hash code, then refreshes pages and resets
     * video web views. Any exception goes to the pager's error handler.
     */
    static class EditContentPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private final EditContentPager vEditContentPager;

        public EditContentPagerOnPageChangeListener(final EditContentPager vEditContentPager) {
            this.vEditContentPager = vEditContentPager;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(final int nPageSelected) {

            try {

                final PagerAdapter pgAdapter = vEditContentPager.getAdapter();

                if (pgAdapter != null) {
                    // instantiateItem returns the adapter's object for that position. When it is
                    // an EditFramePage, the dispatcher's parent hash code is updated before the
                    // page refresh and the web view cleanup below.
                    final Object o = pgAdapter.instantiateItem(this.vEditContentPager, nPageSelected);

                    if (o instanceof EditFramePage) {

                        if (vEditContentPager.getBaseActivity().getDispatcher() != null)
                            vEditContentPager.getBaseActivity().getDispatcher().setCurrentParentHashCode(o.hashCode());
                    }
                }

                // cleanWebViews(true) restarts visible autoplay videos and hides the other video
                // views after the page switch.
                vEditContentPager.refreshSelectedPages(nPageSelected, vEditContentPager.getZoomX(), vEditContentPager.getZoomY());
                vEditContentPager.cleanWebViews(true);

            } catch (Exception e) {
                vEditContentPager.handleError(e);
            }
        }
    }

    /**
     * Gets the adapter's page object for the position. A frame page is refreshed with the same
     * arguments that refreshContentView uses for a whole-page refresh; other page types are left
     * alone.
     */
    void refreshEditFramePageByPosition(final int nPosition, final int nZoomX, final int nZoomY) throws Exception {

        final PagerAdapter pgAdapter = getAdapter();
        if (pgAdapter != null) {

            final Object o = pgAdapter.instantiateItem(this, nPosition);

            if (o instanceof EditFramePage) {
                ((EditFramePage) o).refreshView(1, null, nZoomX, nZoomY);
            }
        }
    }

    /**
     * Moves the last page into the old slot and stores the new page. It refreshes the new page at
     * once when the old index is not negative, then posts a refresh of the previous page to the UI
     * handler. Example: moving from page 1 to page 2 gives old 1 and last 2, so page 2 refreshes
     * now and page 1 on a later handler pass.
     */
    void refreshSelectedPages(final int nPageSelected, final int nZoomX, final int nZoomY) throws Exception {
        if (nPageSelected >= 0 && !bIsMoving) {

            nOldPageSelected = nLastPageSelected;
            this.nLastPageSelected = nPageSelected;

            if (nOldPageSelected >= 0) {
                refreshEditFramePageByPosition(this.nLastPageSelected, nZoomX, nZoomY);
            }

            handler.post(new RefreshSelectedPagesRunnable(nZoomX, nZoomY));
        }
    }

    /**
     * Reads getOldPageSelected when it runs, not when it is posted. A newer selection made before
     * it runs therefore changes which page it refreshes.
     */
    class RefreshSelectedPagesRunnable implements Runnable {

        private final int nZoomX;
        private final int nZoomY;

        public RefreshSelectedPagesRunnable(final int nZoomX, final int nZoomY) {
            this.nZoomX = nZoomX;
            this.nZoomY = nZoomY;
        }

        @Override
        public void run() {

            try {

                refreshEditFramePageByPosition(getOldPageSelected(), nZoomX, nZoomY);

            } catch (final Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Loads the image scaled to the pager's current width and height and sets it as the
     * background. A null drawable leaves the background unchanged, and exceptions are only
     * printed.
     */
    class ApplyBackgroundRunnable implements Runnable {

        private final IXoneAndroidApp app;
        private final String sBackgroundImage;

        public ApplyBackgroundRunnable(final IXoneAndroidApp app, final String sBackgroundImage) {
            this.app = app;
            this.sBackgroundImage = sBackgroundImage;
        }

        @Override
        public void run() {
            try {

                final int nWidth  = getWidth();
                final int nHeight = getHeight();

                final Drawable drawableBackground =
                    app.loadExternalFixedDrawableFile(sBackgroundImage, 0, nWidth, nHeight, false);
                if(drawableBackground != null) {
                    setBackgroundDrawable(drawableBackground);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the imgbk value against the app's resources path and posts the load. The size is
     * therefore read when the runnable runs on the UI thread, not inside createView.
     */
    private void applyBackground(final String sImgBackGround) {

        final IXoneAndroidApp app = xoneApp.get();
        final String sBackgroundImage = Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), sImgBackGround);

        post(new ApplyBackgroundRunnable(app, sBackgroundImage));
    }

    /**
     * Starts photo capture directly when the camera permission is held. Otherwise the request task
     * is registered with the activity and the permission is requested under code 8005. On grant
     * the same capture starts, and a denial is ignored.
     */
    private void checkPermissionAndStartCamera(final boolean bUseInternalCamera) throws IOException {

        final XoneBaseActivity baseActivity = getBaseActivity();

        if (PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CAMERA)) {

            XoneGlobalUI.startPhotoIntent(baseActivity, bUseInternalCamera, 0, -1, -1, 90, null, null, null);

        } else {

            final PermissionsRequestTask permissionChecker = new PermissionsRequestTask(
                false,
                8005,
                getContext().getString(R.string.you_must_enable_permissions_to_use_this_app),
                Manifest.permission.CAMERA) {

                @Override
                public void onPermissionsGranted(List<String> permissions) throws IOException {
                    XoneGlobalUI.startPhotoIntent(baseActivity, bUseInternalCamera, 0, -1, -1, 90, null, null, null);
                }

                @Override
                public void onPermissionsDenied(List<String> permissions) { }
            };

            baseActivity.addOnPermissionsGrantedListener(permissionChecker);
            PermissionManager.askPermissions(baseActivity, permissionChecker);
        }
    }

    /**
     * Empty numbers are ignored. Without the CALL_PHONE permission, a MakePhoneCallPermissionTask
     * carrying the number is registered and the permission is requested under code 8004. The call
     * is placed once the grant arrives, and a denial drops it.
     */
    void checkPermissionAndMakePhoneCall(final CharSequence sPhoneNumber) {

        if (TextUtils.isEmpty(sPhoneNumber))
            return;

        if (PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CALL_PHONE)) {

            makePhoneCall(sPhoneNumber);

        } else {

            final MakePhoneCallPermissionTask permissionChecker = new MakePhoneCallPermissionTask(sPhoneNumber);

            final XoneBaseActivity baseActivity = getBaseActivity();
            baseActivity.addOnPermissionsGrantedListener(permissionChecker);
            PermissionManager.askPermissions(baseActivity, permissionChecker);
        }
    }

    class MakePhoneCallPermissionTask extends PermissionsRequestTask {

        private final CharSequence sNumber;

        public MakePhoneCallPermissionTask(final CharSequence sNumber) {
            super(
                false,
                8004,
                EditContentPager.this.getContext().getString(R.string.you_must_enable_permissions_to_use_this_app),
                Manifest.permission.CALL_PHONE);
            this.sNumber = sNumber;
        }

        @Override
        public void onPermissionsGranted(final List<String> permissions) {
            makePhoneCall(sNumber);
        }

        @Override
        public void onPermissionsDenied(final List<String> permissions) { }
    }

    /**
     * Dials straight away with ACTION_CALL on a tel: URI built from the number, adding
     * FLAG_ACTIVITY_NEW_TASK. Afterwards the number is passed as a string to
     * xoneApp.setupOnCallNodes.
     */
    void makePhoneCall(final CharSequence sPhoneNumber) {

        if (TextUtils.isEmpty(sPhoneNumber))
            return;

        final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sPhoneNumber));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getBaseActivity().startActivity(callIntent);

        xoneApp.setupOnCallNodes(sPhoneNumber.toString());
    }

    /**
     * Apply values in column using filter attribute given in nomen widget
     * @return filter string
     */
    String applyFilterValues(final String sFilterTemplate, final String sPropName, final CharSequence sTextValue, final String sFilterColumnName) throws Exception {

        // With a template, ##VAL## is replaced by the typed text, or removed when the text is
        // empty or equals the stored raw field. Example: the template NAME like '%##VAL##%' with
        // the text O'Neil gives NAME like '%O''Neil%'. Without a template, differing non-empty
        // text gives column like '%text%', and otherwise null, which means no filter.
        final String sFinalFilter;

        if (!TextUtils.isEmpty(sFilterTemplate)) {

            if (TextUtils.equals(dataObject.GetRawStringField(sPropName), sTextValue) || TextUtils.isEmpty(sTextValue)) {
                sFinalFilter = sFilterTemplate.replace("##VAL##", "");
            } else {
                // Single quotes are doubled so the typed text cannot break out of the SQL literal
                sFinalFilter = sFilterTemplate.replace("##VAL##", sTextValue.toString().replace("'", "''"));
            }

        } else {

            if (!TextUtils.equals(dataObject.GetRawStringField(sPropName), sTextValue) && !TextUtils.isEmpty(sTextValue)) {

                sFinalFilter = sFilterColumnName + " like '%" + sTextValue.toString().replace("'", "''") + "%'";

            } else {

                sFinalFilter = null;
            }
        }

        return sFinalFilter;
    }

    /**
     * Shows the keyboard when show-softinput or autofocus is true; the non-short-circuit | reads
     * both attributes. Otherwise it hides the keyboard when hide-softinput is true, so showing
     * wins when both are set. Without an input method service it does nothing.
     */
    public static void applySoftInputAttribute(final View view, final IXoneObject dataObject, final String sProp) throws Exception {

        final InputMethodManager imageMgr = (InputMethodManager) xoneApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imageMgr == null)
            return;

        final boolean bShowKeyboard = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-softinput"), false)
                                    | StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "autofocus"), false);

        final boolean bHideKeyboard = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "hide-softinput"), false);

        if (bShowKeyboard) {

            imageMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

        } else if (bHideKeyboard) {

            final IBinder ibToken = view.getWindowToken();
            final int nFlags = 0;

            imageMgr.hideSoftInputFromWindow(ibToken, nFlags);
        }
    }

    /**
     * Hides the keyboard for the view's window. A null view or a missing input method service does
     * nothing.
     */
    public static void hideSoftInputInternal(final View view) {

        if (view == null)
            return;

        final InputMethodManager imageMgr = (InputMethodManager) xoneApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imageMgr == null)
            return;

        final IBinder ibToken = view.getWindowToken();
        final int nFlags = 0;

        imageMgr.hideSoftInputFromWindow(ibToken, nFlags);
    }

    /**
     * Clears focus from whichever view holds it in the given view's hierarchy. Being static and
     * synchronized, concurrent calls take turns on the class lock.
     */
    public static synchronized void loseFocus(final View view) {

        final View rootView = view.getRootView();
        if (rootView == null)
            return;

        final View focusedView = rootView.findFocus();
        if (focusedView == null)
            return;

        focusedView.clearFocus();
    }

    /**
     * Shared by the callbacks below: update() commits the text of the selected edit box to the
     * selected property, so a value typed without a focus change is not lost. onSuccessfulUpdate()
     * then performs the widget's action, which here opens the file browser for any file type.
     */
    class AttachContentPagerCallback extends UpdateFieldAsyncTask.Callback {

        private final View vClicked;

        public AttachContentPagerCallback(final View vClicked) {
            this.vClicked = vClicked;
        }

        @Override
        public void update() throws Exception {

            if (getBaseActivity().getSelectedView() != null
                && getBaseActivity().getSelectedView().getId() == R.id.edittext) {
                final String sValue = ((EditText) getBaseActivity().getSelectedView()).getText().toString();
                getBaseActivity().UpdateSyncDataObjecValueV3(
                    getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                    new Object[] {sValue}, false, false);
            }
        }

        @Override
        public void onSuccessfulUpdate() {

            // Here the tag is read from the clicked view's direct parent. An empty tag skips the
            // file browser.
            final View vText = Utils.getViewFirstID(vClicked, R.id.editatttext);
            if (vText == null)
                return;

            final String sProp = (String) ((View)vClicked.getParent()).getTag();

            getBaseActivity().setPropSelected(sProp);
            getBaseActivity().setSelectedView(vText);

            if (!TextUtils.isEmpty(sProp)) {
                loadAttachmentIntent("*.*", false);
            }
        }

        @Override
        public void onError(Exception e) {
            ((IXoneActivity)getContext()).handleError(e);
        }
    }

    /**
     * Clears the attachment. It sets the field to null, empties the text and hides the cancel icon
     * found from the text view. Focus is dropped from the pager's window even when the tag is
     * empty.
     */
    class AttachCancelContentPagerCallback extends UpdateFieldAsyncTask.Callback {

        private final View vClicked;

        public AttachCancelContentPagerCallback(final View vClicked) {
            this.vClicked = vClicked;
        }

        @Override
        public void update() throws Exception {

            if (getBaseActivity().getSelectedView() != null && getBaseActivity().getSelectedView().getId() == R.id.edittext) {
                final String sValue = ((EditText) getBaseActivity().getSelectedView()).getText().toString();
                getBaseActivity().UpdateSyncDataObjecValueV3(
                    getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                    new Object[] {sValue}, false, false);
            }
        }

        @Override
        public void onSuccessfulUpdate() {

            final View vText = Utils.getViewFirstID(vClicked, R.id.editatttext);
            if (vText == null)
                return;

            final String sProp = (String) ((View) vClicked.getParent()).getTag();

            getBaseActivity().setPropSelected(sProp);
            getBaseActivity().setSelectedView(vText);


            if (!TextUtils.isEmpty(sProp)) {

                getBaseActivity().UpdateDataObjectValue(dataObject, sProp, new Object[]{null});
                ((TextView) vText).setText(null);

                final ImageView imgCancel = (ImageView) Utils.getViewFirstID(vText, R.id.editattcancel);
                if (imgCancel != null)
                    imgCancel.setVisibility(View.GONE);
            }

            loseFocus(EditContentPager.this);
        }

        @Override
        public void onError(Exception e) {
            ((IXoneActivity) getContext()).handleError(e);
        }
    }

    private void doEditAttCancel(final View vClicked) {
        new UpdateFieldAsyncTask(new AttachCancelContentPagerCallback(vClicked)).run();
    }

    private void doEditAttView(final View vClicked) {
        new UpdateFieldAsyncTask(new AttachContentPagerCallback(vClicked)).run();
    }

    /**
     * Opens the lookup collection list. A missing linkedfield, linkedto, mapcol or mapfld
     * attribute, or an unknown collection, throws IllegalArgumentException, which reaches onError.
     * Missing app data returns without an error.
     */
    class EditMapCollContentPagerCallback extends UpdateFieldAsyncTask.Callback {

        private final View vClicked;

        public EditMapCollContentPagerCallback(final View vClicked) {
            this.vClicked = vClicked;
        }

        @Override
        public void update() throws Exception {

            final XoneBaseActivity baseActivity = getBaseActivity();
            final View vLastFocused = baseActivity.getSelectedView();
            if (vLastFocused != null && vLastFocused.getId() == R.id.edittext) {

                final String sValue = ((EditText)vLastFocused).getText().toString();
                baseActivity.UpdateSyncDataObjecValueV3(
                    baseActivity.getDataObject(), baseActivity.getPropSelected(), new Object[]{ sValue }, false, false);
            }
        }

        @Override
        public void onSuccessfulUpdate() throws Exception {

            final TextView editMapCollText = (TextView)Utils.getViewFirstID(vClicked, R.id.editmapcolltext);

            if(editMapCollText == null)
                return;

            final String sProp = (String)((ViewGroup)vClicked.getParent()).getTag();

            getBaseActivity().setPropSelected(sProp);
            getBaseActivity().setSelectedView(editMapCollText);
            getBaseActivity().setScrollSelected(getScrollX(), getScrollY());

            final String sLinkedColumn = dataObject.FieldPropertyValue(sProp, "linkedfield");
            final String sLinkedProp   = dataObject.FieldPropertyValue(sProp, "linkedto");

            if (TextUtils.isEmpty(sLinkedColumn))
                throw new IllegalArgumentException("Empty linkedfield attribute for property " + sProp);

            if (TextUtils.isEmpty(sLinkedProp))
                throw new IllegalArgumentException("Empty linkedto attribute for property " + sProp);

            final String sMapCol = dataObject.FieldPropertyValue(sLinkedProp, "mapcol");
            final String sMapFld = dataObject.FieldPropertyValue(sLinkedProp, "mapfld");
            final String sFilter = dataObject.FieldPropertyValue(sLinkedProp, "filter", false);

            if (TextUtils.isEmpty(sMapCol))
                throw new IllegalArgumentException("Empty mapcol attribute for property " + sLinkedProp);

            if (TextUtils.isEmpty(sMapFld))
                throw new IllegalArgumentException("Empty mapfld attribute for property " + sLinkedProp);

            final IXoneApp xoneApp = com.pelvera.android.framework.xoneApp.getAppData();
            if (xoneApp == null) return;

            final IXoneCollection localCollection = xoneApp.GetCollection(sMapCol);
            if (localCollection == null)
                throw new IllegalArgumentException("Collection " + sMapCol + " doesn't exist");

            String sLinkFilter = dataObject.FieldPropertyValue(sLinkedProp, "linkfilter", false);

            // The filter attribute is prepared as SQL before applyFilterValues fills its
            // placeholder. The link filter is prepared only after filling.
            final String sFinalFilter = !StringUtils.IsEmptyString(sFilter) ? dataObject.PrepareSqlString(sFilter) : sFilter;

            // nomenmask takes precedence over mask. The value is passed as an integer extra; a
            // non-numeric value is printed and left out.
            String finalMapCol = localCollection.CollPropertyValue("nomenmask");
            if (TextUtils.isEmpty(finalMapCol))
                finalMapCol = localCollection.CollPropertyValue("mask");

            final Intent intentLaunchCollection = XoneBaseActivity.getTargetMainListCollection(localCollection);

            intentLaunchCollection.setAction("android.intent.action.MAIN");
            intentLaunchCollection.putExtra("collname", sMapCol);
            intentLaunchCollection.putExtra("isMapCollListExtended", true);

            if(!TextUtils.isEmpty(finalMapCol)) {
                try {
                    intentLaunchCollection.putExtra("mask", Integer.valueOf(finalMapCol));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The typed text drives both filters. When it is empty or still equals the stored
            // field value, templates get an empty placeholder and the column fallback gives no
            // filter.
            final CharSequence sViewValue = Utils.getValueFromView(editMapCollText);
            final String sFinalLocalFilter = applyFilterValues(sFinalFilter, sProp, sViewValue, sLinkedColumn);
            final String sFinalLinkFilter = applyFilterValues(sLinkFilter, sProp, sViewValue, sLinkedColumn);

            if(!TextUtils.isEmpty(sFinalLocalFilter)) {
                intentLaunchCollection.putExtra("filter", dataObject.PrepareSqlString(sFinalLocalFilter));
            }

            if(!TextUtils.isEmpty(sFinalLinkFilter)) {
                intentLaunchCollection.putExtra("linkfilter", dataObject.PrepareSqlString(sFinalLinkFilter));
            }

            intentLaunchCollection.putExtra("mapfld", sMapFld);

            // The chosen row comes back to the base activity under request code 506. Focus is
            // dropped after the list is launched.
            getBaseActivity().startActivityForResult(intentLaunchCollection, 506);

            loseFocus(EditContentPager.this);
        }

        @Override
        public void onError(Exception e) {
            Context ctx = getContext();
            if (ctx instanceof IXoneActivity) {
                ((IXoneActivity) ctx).handleError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disables the button to block repeated taps while its action starts. It is enabled again here
     * only for an empty tag or an empty method. Soft-input attributes for this button's property
     * are applied to the previously selected view, then the button becomes the selection and
     * getSound() plays when it is an XOneButton. An onclick event takes precedence over a method
     * attribute.
     */
    private void doEditViewItemClick(final Button editViewButton) throws Exception {

        final String sPropName = (String) editViewButton.getTag();

        EditContentPager.loseFocus(editViewButton);
        editViewButton.setClickable(false);

        if (StringUtils.IsEmptyString(sPropName)) {
            editViewButton.setClickable(true);
            return;
        }

        if (getBaseActivity().getSelectedView() != null)
            EditContentPager.applySoftInputAttribute(getBaseActivity().getSelectedView(), dataObject, sPropName);

        getBaseActivity().setPropSelected(sPropName);
        getBaseActivity().setSelectedView(editViewButton);
        getBaseActivity().setScrollSelected(getScrollX(), getScrollY());

        if (editViewButton instanceof XOneButton) {

            SoundManager.playSoundSimple(((XOneButton) editViewButton).getSound());
        }

        // When execute-async is true the task runs on the thread pool, where it may overlap other
        // tasks. Otherwise tasks run serially in submission order.
        final boolean bExecuteAsync = StringUtils.ParseBoolValue(
            dataObject.FieldPropertyValue(sPropName, "execute-async"), false);
        final EventHolderList evtCallback = dataObject.getEventCallback("onclick", sPropName);

        if (evtCallback != null) {

            final List<CXoneNameValuePair> lstCallbackParams = new ArrayList<CXoneNameValuePair>();
            final EventOnClick eventClick = new EventOnClick(dataObject.getOwnerApp(), dataObject, sPropName, lastDownEvent);
            lstCallbackParams.add(new CXoneNameValuePair("e", eventClick));

            final EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                getBaseActivity(),
                dataObject, getBaseActivity().getHandler(), evtCallback,
                lstCallbackParams.toArray(), editViewButton, null);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (bExecuteAsync) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            } else {
                task.execute();
            }

        } else {

            // Only a method starting with executenode, in any letter case, is handled. Its
            // arguments are the text between the first ( and the last ). The check i > 10 requires
            // the ( to come after the 11-letter keyword. Example: executenode(save) gives i 11 and
            // j 16, so the arguments are save. Empty arguments start nothing.
            String sMethod = dataObject.FieldPropertyValue(sPropName, "method");
            if (sMethod == null) sMethod = "";

            if (!StringUtils.IsEmptyString(sMethod)) {

                sMethod = sMethod.trim();
                if (sMethod.toLowerCase(Locale.US).startsWith("executenode")) {

                    getBaseActivity().setResultCode(10);

                    final int i = sMethod.indexOf("(");
                    final int j = sMethod.lastIndexOf(")");

                    if ((i > 10) && (i < j)) {

                        final String sArgs = sMethod.substring(i + 1, j);
                        if (!StringUtils.IsEmptyString(sArgs)) {

                            final ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(
                                getBaseActivity(),
                                dataObject, getBaseActivity().getHandler(),
                                sArgs, editViewButton);

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                if (bExecuteAsync) {
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            } else {
                                task.execute();
                            }
                        }
                    }
                }

            } else {

                editViewButton.setClickable(true);
            }
        }
    }

    /**
     * Commits the focused edit box text, then records the tapped property with no selected view,
     * starts video capture and drops focus.
     */
    class EditVideoContentPagerCallback extends UpdateFieldAsyncTask.Callback {

        private final View vClicked;
        private final boolean bUseInternalCamera;

        public EditVideoContentPagerCallback(final View vClicked, final boolean bUseInternalCamera) {
            this.vClicked = vClicked;
            this.bUseInternalCamera = bUseInternalCamera;
        }

        @Override
        public void update() throws Exception {

            final XoneBaseActivity baseActivity = getBaseActivity();
            final View vLastFocused = baseActivity.getSelectedView();

            if (vLastFocused == null)
                return;

            if (vLastFocused.getId() == R.id.edittext) {

                final String sValue = ((EditText)vLastFocused).getText().toString();
                baseActivity.UpdateSyncDataObjecValueV3(
                    getBaseActivity().getDataObject(), baseActivity.getPropSelected(),
                        new Object[]{sValue}, false, false);
            }
        }

        @Override
        public void onSuccessfulUpdate() {

            final String sProp = (String)((View)vClicked.getParent().getParent()).getTag();

            final XoneBaseActivity baseActivity = getBaseActivity();
            baseActivity.setPropSelected(sProp);
            baseActivity.setSelectedView(null);

            loadVideoIntent(bUseInternalCamera);

            loseFocus(EditContentPager.this);
        }

        @Override
        public void onError(Exception e) {
            ((IXoneActivity) getContext()).handleError(e);
        }
    }

    /**
     * Creates a unique temp path named vd_ plus a random UUID and .3gp, creating the parent folder
     * if needed. The path is stored on the activity with setPhotoPath before capture starts. The
     * intent targets any video capture app, or CameraActivity when the internal camera is
     * requested, and the result returns under request code 504. A folder that cannot be created
     * throws IOException, which goes to handleError.
     */
    void loadVideoIntent(final boolean bUseInternalCamera) {

        try {

            final File tempDir = Utils.getTempFolder(getContext());
            final File storagePath = new File(tempDir, "vd_" + UUID.randomUUID().toString() + ".3gp");
            final File storagePathParent = storagePath.getParentFile();
            if (storagePathParent != null) {
                if (!storagePathParent.exists()) {
                    if (!storagePathParent.mkdirs()) {
                        throw new IOException("Cannot create parent folder " + storagePathParent.getAbsolutePath());
                    }
                }
            }

            final XoneBaseActivity dataGrid = getBaseActivity();
            dataGrid.setPhotoPath(storagePath);

            final Intent takeCameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
            if (bUseInternalCamera)
                takeCameraIntent.setClass(dataGrid, CameraActivity.class);
            dataGrid.startActivityForResult(takeCameraIntent, 504);

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Clears the photo. It commits pending text, then nulls the field and refreshes the whole
     * activity when the tag is non-empty. Focus is dropped in either case.
     */
    class EditPhotoContentPagerCallback extends UpdateFieldAsyncTask.Callback {

        private final View vClicked;

        public EditPhotoContentPagerCallback(final View vClicked) {
            this.vClicked = vClicked;
        }

        @Override
        public void update() throws Exception {

            final View vLastFocused = getBaseActivity().getSelectedView();
            if (vLastFocused != null && vLastFocused.getId() == R.id.edittext) {
                final String sValue = ((EditText) vLastFocused).getText().toString();
                getBaseActivity().UpdateSyncDataObjecValueV3(
                    getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                    new Object[] {sValue}, false, false);
            }
        }

        @Override
        public void onSuccessfulUpdate() {

            final String sProp = (String) ((View) vClicked.getParent().getParent()).getTag();

            getBaseActivity().setPropSelected(sProp);
            getBaseActivity().setSelectedView(null);

            if (!TextUtils.isEmpty(sProp)) {
                getBaseActivity().UpdateDataObjectValue(dataObject, sProp, new Object[]{null});
                getBaseActivity().Refresh(true, null);
            }

            loseFocus(EditContentPager.this);
        }

        @Override
        public void onError(Exception e) {
            ((IXoneActivity) getContext()).handleError(e);
        }
    }

    /**
     * Starts the signature activity with request code 505. Each target file is added as a
     * Serializable extra only when it is not null.
     */
    private void loadSignIntent(final File fileSave, final File fileDelete) {

        final Intent intentSign = new Intent(xoneApp.get(), XoneSignActivity.class);
        intentSign.setAction("android.intent.action.MAIN");

        if(fileSave != null) {
            intentSign.putExtra("img-save", fileSave);
        }

        if(fileDelete != null) {
            intentSign.putExtra("img-delete", fileDelete);
        }

        getBaseActivity().startActivityForResult(intentSign, 505);
    }

    /**
     * Picks the portrait or landscape file browser from the activity's orientation, or the generic
     * browser for other values. It passes the extension pattern and the pictures-only flag, and
     * the result returns under request code 512.
     */
    void loadAttachmentIntent(final String sExtension, final boolean bPicturesOnly) {

        final Intent intent = new Intent();

        final int nContextOrientation = getBaseActivity().getOrientation();
        if (nContextOrientation == Configuration.ORIENTATION_PORTRAIT) {
            intent.setClass(xoneApp.getContext(), XoneFileBrowserPortrait.class);
        } else if(nContextOrientation == Configuration.ORIENTATION_LANDSCAPE){
            intent.setClass(xoneApp.getContext(), XoneFileBrowserLandscape.class);
        } else {
            intent.setClass(xoneApp.getContext(), XoneFileBrowser.class);
        }

        intent.setAction("android.intent.action.MAIN");

        intent.putExtra("extensions",  sExtension);
        intent.putExtra("pictureonly", bPicturesOnly);

        getBaseActivity().startActivityForResult(intent, 512);
    }

    /**
     * Opens the stored attachment in an external viewer. An empty property, an empty value or a
     * missing file ends the call with no action. The MIME type comes from the file extension and
     * is null for unknown extensions. The intent is started from the app's main entry, and a
     * missing main entry throws.
     */
    private void viewAttachIntent(final String sProp) throws Exception {

        if (TextUtils.isEmpty(sProp))
            return;

        final String sImageUrl = dataObject.GetRawStringField(sProp);
        if (TextUtils.isEmpty(sImageUrl))
            return;

        final IXoneAndroidApp app = xoneApp.get();
        final File imageFile = new File(app.getFilesPath(sImageUrl));
        if (!imageFile.exists())
            return;

        final String sExtension = Utils.getFileExtension(imageFile.getAbsolutePath());
        final String sMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(imageFile), sMimeType);

        final IMainEntry mainEntry = app.getMainEntry();
        if (mainEntry == null)
            throw new NullPointerException("Cannot obtain mainEntryActivity");

        mainEntry.startActivity(intent);
    }

    /**
     * Combo button handling happens in EditComboButtonCallback, which receives this pager and the
     * clicked view.
     */
    private void doEditComboButton(final View vClicked) {
        final EditComboButtonCallback callback = new EditComboButtonCallback(this, vClicked);
        new UpdateFieldAsyncTask(callback).run();
    }

    /**
     * A view counts as visible only if it and every View ancestor are VISIBLE. The walk ends at
     * the first parent that is not a View, such as the window root.
     */
    private boolean getViewIsVisible(final View view) {

        if (view.getVisibility() != View.VISIBLE)
            return false;

        final ViewParent vParent = view.getParent();
        if (vParent instanceof View)
            return getViewIsVisible((View) vParent);

        return true;
    }

    /**
     * Returns true when the point lies inside the on-screen visible rectangle of a registered
     * content view that is fully visible. XOneContentNormalView instances are skipped, so touches
     * on them stay available to the pager. Exceptions are printed and count as a miss.
     */
    private boolean isContentTouch(final float fX, final float fY) {
        try {

            if (lstContentViews == null)
                return false;

            for (final View vContent : lstContentViews) {

                if (vContent instanceof XOneContentNormalView || !getViewIsVisible(vContent))
                    continue;

                final Rect rect = new Rect();
                vContent.getGlobalVisibleRect(rect);
                if (rect.contains((int) fX, (int) fY))
                    return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Static and holding the activity and button through weak references, so a pending update
     * keeps neither alive. init disables the button, and it is enabled again after success or
     * error. A collected or destroyed activity turns init and update into no-ops and makes onError
     * only print.
     */
    static final class OnCheckedChangeCallback extends UpdateFieldAsyncTask.Callback {

        private final WeakReference<XoneBaseActivity>   weakReferenceBaseActivity;
        private final WeakReference<CompoundButton>     weakReferenceCompoundButton;

        private final IXoneObject dataObject;
        private final boolean bIsChecked;
        private final int nScrollX;
        private final int nScrollY;

        public OnCheckedChangeCallback(final XoneBaseActivity baseActivity, final CompoundButton button, final IXoneObject dataObject, final boolean bIsChecked, final int nScrollX, final int nScrollY) {
            this.weakReferenceBaseActivity = new WeakReference<XoneBaseActivity>(baseActivity);
            this.weakReferenceCompoundButton = new WeakReference<CompoundButton>(button);
            this.dataObject = dataObject;
            this.bIsChecked = bIsChecked;
            this.nScrollX = nScrollX;
            this.nScrollY = nScrollY;
        }

        private XoneBaseActivity getBaseActivity() {
            final XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();

            if (baseActivity == null)
                return null;
            if (baseActivity.isDestroyedCompat())
                return null;

            return baseActivity;
        }

        private CompoundButton getCompoundButton() {
            return weakReferenceCompoundButton.get();
        }

        @Override
        public void init() {

            final XoneBaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null)
                return;

            final CompoundButton compoundButton = getCompoundButton();
            if (compoundButton == null)
                return;

            compoundButton.setEnabled(false);
        }

        @Override
        public void update() {

            final XoneBaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null)
                return;

            final CompoundButton compoundButton = getCompoundButton();
            if (compoundButton == null)
                return;

            if(!baseActivity.updateLastFocusedView())
                return;

            // The property name comes from the button's parent tag. The value written is the
            // checked state captured when the change happened, not the button's state when the
            // task runs.
            final String sProperty = (String)((View)compoundButton.getParent()).getTag();
            baseActivity.setPropSelected(sProperty);
            baseActivity.setSelectedView(compoundButton);
            baseActivity.setScrollSelected(nScrollX, nScrollY);

            baseActivity.UpdateSyncDataObjectValue(dataObject, sProperty, new Object[]{bIsChecked}, false);
        }

        @Override
        public void onSuccessfulUpdate() {

            final CompoundButton compoundButton = getCompoundButton();
            if (compoundButton == null)
                return;

            compoundButton.setEnabled(true);
        }

        @Override
        public void onError(final Exception e) {

            final XoneBaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                e.printStackTrace();
                return;
            }

            baseActivity.handleError(e);

            final CompoundButton compoundButton = getCompoundButton();
            if (compoundButton == null)
                return;

            compoundButton.setEnabled(true);
        }
    }

    /**
     * Saves the text captured at focus loss into its property. Because the value was captured
     * earlier, later typing does not change what is saved.
     */
    class UnfocusedEditTextContentPagerCallback extends UpdateFieldAsyncTask.Callback {

        private final String sProp;
        private final String sValue;

        public UnfocusedEditTextContentPagerCallback(final String sProp, final String sValue) {
            this.sProp = sProp;
            this.sValue = sValue;
        }

        @Override
        public void update() throws Exception {
            getBaseActivity().UpdateSyncDataObjecValueV3(dataObject, sProp, new String[] { sValue }, false, false);
        }

        @Override
        public void onSuccessfulUpdate() {
        }

        @Override
        public void onError(Exception e) {
            getBaseActivity().handleError(e);
        }
    }

    /**
     * Picks the text view that matches the tapped phone button id, reads its value and dials it
     * through the permission check. An empty value skips the call, and focus is dropped in both
     * cases.
     */
    class EditPhoneContentPagerCallback extends UpdateFieldAsyncTask.Callback {

        private final int nId;
        private final View vClicked;

        public EditPhoneContentPagerCallback(final int nId, final View vClicked) {
            this.nId = nId;
            this.vClicked = vClicked;
        }

        @Override
        public void update() throws Exception {

            final View vLastFocused = getBaseActivity().getSelectedView();
            if(vLastFocused != null && vLastFocused.getId() == R.id.edittext) {
                final String sValue = ((EditText)vLastFocused).getText().toString();
                getBaseActivity().UpdateSyncDataObjecValueV3(
                    getBaseActivity().getDataObject(), getBaseActivity().getPropSelected(),
                    new Object[]{sValue}, false, false);
            }
        }

        @Override
        public void onSuccessfulUpdate() {

            final View vText;
            if (nId == R.id.edit_text_phone) {
                vText = Utils.getViewFirstID(vClicked, R.id.edittext);
            } else if (nId == R.id.editmapcoltel) {
                vText = Utils.getViewFirstID(vClicked, R.id.editmapcolltext);
            } else {
                vText = Utils.getViewFirstID(vClicked, R.id.editcombotext);
            }

            final CharSequence sPhoneNumber = Utils.getValueFromView(vText);
            if(!TextUtils.isEmpty(sPhoneNumber))
                checkPermissionAndMakePhoneCall(sPhoneNumber);

            loseFocus(EditContentPager.this);
        }

        @Override
        public void onError(Exception e) {
            ((IXoneActivity)getContext()).handleError(e);
        }
    }

    /**
     * For each property, finds its layout under dataLayout. Properties whose layout is found and
     * is not the root are refreshed and then removed from the caller's set, so afterwards the set
     * holds only the properties this pager did not refresh. Example: for the set {A, B} with only
     * A found, A is refreshed and the set becomes {B}.
     */
    public void RefreshByProps(boolean ReFillAnyColl, HashSet<String> hsPropsToRefresh, int nZoomX, int nZoomY)
            throws Exception {

        if (hsPropsToRefresh != null && hsPropsToRefresh.size() > 0) {

            List<String> lstPropsRefresh = new ArrayList<String>();

            for (String sProp : hsPropsToRefresh) {

                final XoneDataLayout newXoneDataLayoutFound =
                    XoneViewLayoutV2.findLayoutWithCache(dataLayout, sProp);

                if (newXoneDataLayoutFound != null && (!dataLayout.equals(newXoneDataLayoutFound))) {

                    lstPropsRefresh.add(sProp);
                    refreshItem(ReFillAnyColl, newXoneDataLayoutFound, sProp, 1, nZoomX, nZoomY);
                }
            }
            hsPropsToRefresh.removeAll(lstPropsRefresh);
        }
    }

    /**
     * Finds the view by tag: container layouts are tagged ##FRAME## followed by the property name,
     * other layouts by the name alone. A frame page refreshes itself and, when bRefresh is set,
     * recurses into every child layout in key order. An IXoneView refreshes using its enclosing
     * frame's real size and the stored screen size. A tag with no matching view is ignored.
     */
    public void refreshItem(final boolean bRefresh, final XoneDataLayout xoneDataLayout, final String sProp,
        final int nContentIndex, final int nZoomX, final int nZoomY) throws Exception {

        final StringBuilder sbTag = new StringBuilder();
        if(xoneDataLayout.isContainer())
            sbTag.append("##FRAME##");

        final String sLastComputedTag =
            sbTag.append(xoneDataLayout.getPropData().getPropName()).toString();

        final View vChild = findViewWithTag(sLastComputedTag);

        if(vChild instanceof EditFramePage) {

            ((EditFramePage)vChild).refreshThisView(sProp, nZoomX, nZoomY);

            if (bRefresh) {

                for(final String sItemKey : xoneDataLayout.getOrderedKeys()) {

                    final XoneDataLayout xoneDataLayoutChild = XoneViewLayoutV2.findLayoutWithCache(xoneDataLayout, sItemKey);
                    refreshItem(true, xoneDataLayoutChild, sItemKey, nContentIndex, nZoomX, nZoomY);
                }
            }

        } else if(vChild instanceof IXoneView) {

            final EditFramePage parentFrame = findParentEditFramePage(vChild);
            final int realParentWidth = parentFrame.getRealWidth();
            final int realParentHeight = parentFrame.getRealHeight();

            ((IXoneView)vChild).Refresh(getContext(), xoneApp.get(), this,
                dataObject, xoneDataLayout, false, null, realParentWidth, realParentHeight, nScreenWidth, nScreenHeight, nContentIndex, null, nZoomX, nZoomY);
        }
    }

    /**
     * Walks up from the view's parent to the first EditFramePage. It returns null on reaching the
     * root view or when parents run out.
     */
    private EditFramePage findParentEditFramePage(final View vChild) {
        return findParentEditFramePageRecursive(vChild.getParent(), vChild.getRootView());
    }

    private EditFramePage findParentEditFramePageRecursive(final ViewParent vCurrent, final View vViewToStop) {

        if (vCurrent == null)
            return null;

        if (vCurrent == vViewToStop)
            return null;

        if (vCurrent instanceof EditFramePage) {
            return (EditFramePage) vCurrent;
        }

        final ViewParent vParent = vCurrent.getParent();
        return findParentEditFramePageRecursive(vParent, vViewToStop);
    }

    public String getGroup() {
        return sGroup;
    }

    public void setIsMoving(final boolean bIsMoving) {
        this.bIsMoving = bIsMoving;
    }

    public XoneDataLayout getXoneDataLayout() {
        return dataLayout;
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Casts the context to whatever activity type the caller expects. The cast is unchecked, so a
     * mismatched type fails with ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends XoneBaseActivity> T getBaseActivity() {
        return (T) getContext();
    }

    /**
     * Prints the exception when getXoneActivity gives null, and otherwise lets the activity handle
     * it.
     */
    void handleError(Exception e) {
        IXoneActivity xoneActivity = getXoneActivity();
        if (xoneActivity != null) {
            xoneActivity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    int getZoomX() {
        return nZoomX;
    }

    int getZoomY() {
        return nZoomY;
    }

    /**
     * Read by RefreshSelectedPagesRunnable at run time to pick the page it refreshes.
     */
    int getOldPageSelected() {
        return nOldPageSelected;
    }
}
