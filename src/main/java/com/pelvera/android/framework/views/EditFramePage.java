/*
 * Builds one frame of a data-driven form as a FrameLayout whose look, size and children come from
 * an XoneDataLayout and the node properties of an IXoneObject. initEditFrame must run first: it
 * stores the data object, available and screen sizes and zoom, builds the CSS, applies background
 * and border, and sets layout params. createView then fills an inner vertical LinearLayout,
 * optionally wrapped in a horizontal or vertical scroll view, with controls and nested
 * EditFramePage children. refreshView and refreshThisView later re-read properties, rebuild the
 * CSS, refresh child frames and controls, and create the view lazily if needed. Touch, click and
 * scroll events reach script callbacks through EventCallbackAsyncTask, and the script-callable
 * methods scroll, restyle or show and hide the frame.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.absclass.DispatcherStruc;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.EditFramePageBackgroundLoadTask;
import com.pelvera.android.framework.behaviors.MoveBehavior;
import com.pelvera.android.framework.behaviors.PatchedSwipeDismissBehavior;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.listeners.LoseFocusClickListener;
import com.pelvera.android.framework.listeners.OnViewDismissListener;
import com.pelvera.android.framework.runnables.ApplyFormatRunnable;
import com.pelvera.android.framework.runnables.SetModalViewRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.runnables.SetVisibilityRunnable;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnScroll;
import com.pelvera.android.script.events.EventsManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IEditFramePage;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IScrollViewListener;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.interfaces.IXoneViewDispatcher;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

/**
 * This class represents a "frame" element.
 * It wraps controls and adopts the layout of frame pages.
 *
 * It is a subclass of FrameLayout.
 */
@ScriptAllowed
public class EditFramePage extends FrameLayout implements IEditFramePage, IXoneViewContainer, IControlFinder,
        IScrollViewListener.OnScrollChangedListener, View.OnClickListener {

    /**
     * Data object whose frame and field properties drive this frame; it is set by initEditFrame,
     * and onClick and hasOnClickEvent return early while it is null.
     */
    IXoneObject dataObject;

    /**
     * Index of dataObject in its owner collection, set at the end of initEditFrame only when the
     * object has an owner collection.
     */
    private Object objectId;

    /**
     * Read from the "zoom-allowed" frame property (default false); when true, a double tap in
     * onTouchEvent asks the parent content to show this frame full screen.
     */
    private boolean bZoomAllowed;

    /**
     * Vertical LinearLayout built by createView that holds every control and nested frame; it
     * stays null until then, which setModalView and refreshView test to tell whether the frame has
     * been built.
     */
    private LinearLayout vMainView;

    /**
     * Set at the start of createView, so a second createView call refreshes the frame instead of
     * adding a second set of children.
     */
    private boolean bIsCreated;

    /**
     * Parsed from "drag-enable" in createView; when true, each ACTION_DOWN starts a drag of this
     * frame.
     */
    private boolean bAllowDrag;

    /**
     * Value of "drop-target"; it becomes the ClipData label of a drag, and when non-empty it also
     * makes the frame clickable and attaches the activity's drag listener.
     */
    private String sDropTarget;

    /**
     * From "drag-opaque"; it adds DRAG_FLAG_OPAQUE to the drag, but only on API N and later.
     */
    private boolean bDragOpaque;

    /**
     * From "drag-area"; it only enables drag listening in createView and is reported by
     * isDragArea.
     */
    private boolean bDragArea;

    /**
     * Image whose pixel alpha isTouchInTransparentArea tests; it is assigned only through
     * setBitmapMask.
     */
    private Bitmap bitmapMask;

    /**
     * Scroll view that wraps vMainView when the layout is scrollable; it is null otherwise, so the
     * scroll methods do nothing.
     */
    ViewGroup vScrollContainer;

    /**
     * Layout node for this frame; its prop name is the frame name used for every property and
     * event lookup, and its ordered children drive createView.
     */
    private XoneDataLayout dataLayout;

    /**
     * Owning content; it supplies the activity, UI handler and dispatcher, and it handles
     * full-screen display and show and hide animation.
     */
    private IEditBaseContent vParent;

    /**
     * CSS for this frame, rebuilt by initEditFrame and refreshThisView; for group frames the
     * align, width and height are then overwritten from the collection's group properties.
     */
    private XoneCSSFrame cssFrame;

    /**
     * Whether an ancestor is hidden; it combines with each child's own hidden flag so that
     * children under a hidden frame are not built.
     */
    private boolean bParentIsHidden;

    /**
     * From "ignore-touch-on-transparent-area"; isTouchInTransparentArea always answers false while
     * it is off.
     */
    private boolean bIgnoreTouch;

    /**
     * Resolved, zoomed width of this frame; it is passed to nested frames and controls as their
     * available width.
     */
    private int nRealWidth;

    private int nRealHeight;

    /**
     * Screen width used when dimension strings are resolved; it has package access, unlike the
     * other sizes.
     */
    int nScreenWidth;

    private int nScreenHeight;

    /**
     * Zoom factors passed to Utils.getZoom for vertical and horizontal sizes and margins;
     * refreshThisView replaces them.
     */
    private int nZoomY;

    private int nZoomX;

    /**
     * Copy of the last ACTION_DOWN, passed to the onclick script event; it is null if no down
     * event has reached onTouchEvent.
     */
    private MotionEvent lastDownEvent;

    /**
     * Explicit layout height in pixels, or 0 when the layout params height is negative
     * (MATCH_PARENT or WRAP_CONTENT).
     */
    private int nOriginalHeight;

    /**
     * Estimated frame height. It starts at nOriginalHeight and adds the predicted heights of
     * visible child frames, so with no explicit height and children predicting 120 and 80 it ends
     * at 200.
     */
    private int nPredictedHeight;

    /**
     * Raw "modal" property and its parsed value; isModalFrame needs both a non-empty string and a
     * true value.
     */
    private String sModal;

    private boolean bModal;

    /**
     * Time of the last ACTION_DOWN while zoom is allowed; -1 means no first tap is pending.
     */
    private long nLastTouchTime;

    /**
     * Level passed to initEditFrame as nLevel; nested frames receive 2 when it is above 1 and 1
     * otherwise, and refresh uses it to pick strict or tolerant control refresh.
     */
    private int nFactor;

    /**
     * Available width and height given to initEditFrame; they are kept as the reference sizes for
     * margins, padding, elevation and refresh-time size recomputation.
     */
    private int nMaxWidth;

    private int nMaxHeight;

    /**
     * Set once applyFormatToFrame has run for a visible frame; refreshView reapplies the format
     * when the frame becomes visible only while this is still false.
     */
    private boolean bHasApplyFormat;

    /**
     * From "blend-bgcolor-with-image", read in createView and exposed through getBlendColor.
     */
    private boolean bBlendColor;

    /**
     * Background images to reload at a fixed size in performBitmapQuality; initEditFrame resets it
     * to null, and entries are added only while it is non-null.
     */
    private List<FrameBitmapData> lstBitmaps;

    /**
     * Mirrors the listener last passed to setOnClickListener, because View offers no public
     * getter; createView reads it to pass a LoseFocusClickListener down to children.
     */
    private View.OnClickListener onClickListener;
    /**
     * The constructors only call the superclass; the frame holds no layout or data until
     * initEditFrame runs.
     */
    public EditFramePage(Context context) {
        super(context);
    }


    public EditFramePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditFramePage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditFramePage(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void onScrollChanged(ViewGroup vContainer, int l, int t, int oldl, int oldt) {

        // dataLayout and dataObject must already be set, since this is only registered as a
        // listener from createView.
        String sFrameName = this.dataLayout.getPropData().getPropName();

        // Nothing happens unless the data object has an "onscroll" callback for this frame name.
        final EventHolderList vCallBack = this.dataObject.getEventCallback("onscroll", sFrameName);
        if (vCallBack != null) {
            // The scroll metrics are taken from the first child, so an empty container has nothing
            // to report.
            if (vContainer.getChildCount() == 0)
                return;

            View vChild = vContainer.getChildAt(0);

            List<CXoneNameValuePair> vParams = new ArrayList<>();
            final EventOnScroll onScroll = new EventOnScroll(this.dataObject.getOwnerApp(),
                    this.dataObject,
                    sFrameName);
            // dx and dy are the distances left before the end of the content. For example, with a
            // child 1000 high, a container 400 high and scrollY 250, dy = 1000 - 400 - 250 = 350,
            // which reaches 0 at the bottom.
            onScroll.dx = vChild.getWidth() - vContainer.getWidth() - vContainer.getScrollX();
            onScroll.dy = vChild.getHeight() - vContainer.getHeight() - vContainer.getScrollY() ;
            onScroll.width = vChild.getWidth();
            onScroll.height = vChild.getHeight();
            onScroll.scrollX = vContainer.getScrollX();
            onScroll.scrollY = vContainer.getScrollY();

            // The event object is passed to the script under the name "e".
            vParams.add(new CXoneNameValuePair("e", onScroll));
            EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask(this.vParent.getXoneActivity(),
                    this.dataObject,
                    this.vParent.getUiHandler(),
                    vCallBack,
                    vParams.toArray(),
                    null,
                    null);
            // On HONEYCOMB and later the serial executor is named explicitly, so callbacks from
            // successive scroll steps run one after another in submission order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                eventCallbackAsyncTask.executeOnExecutor (AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            else
                eventCallbackAsyncTask.execute(new Void[0]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        try
        {
            // All drag and double-tap handling reacts to ACTION_DOWN only; the event is still
            // passed to super so clicks keep working.
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                // MotionEvent.obtain makes a copy because the framework reuses the original event
                // object once dispatch ends; onClick later hands this copy to the script.
                this.lastDownEvent = MotionEvent.obtain(ev);
                if (this.bAllowDrag)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        int nFlags = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.bDragOpaque)
                            nFlags = View.DRAG_FLAG_OPAQUE;
                        // The drag carries the frame's tag as plain text, normally "##FRAME##"
                        // plus the frame name, under the drop-target label, with this view as
                        // local state for the drag listener.
                        startDrag(ClipData.newPlainText(sDropTarget, this.getTag() instanceof String ? (String)this.getTag() : String.valueOf(this.getTag())),
                                new View.DragShadowBuilder(this),
                                this,
                                nFlags);
                        // The frame is removed from layout while it is dragged, so only the drag
                        // shadow is seen moving.
                        setVisibility(View.GONE);
                    }
                }

                if (bZoomAllowed)
                {
                    // Double tap shows the frame in full screen
                    long nCurrentTime = System.currentTimeMillis();
                    // A second down within 250 ms counts as a double tap. For example, downs at
                    // 1000 and 1180 ms give 180 < 250 and open full screen; the reset to -1 makes
                    // a third tap start a new pair, and with -1 as the previous time the gap is
                    // always large.
                    if (nCurrentTime - nLastTouchTime < 250)
                    {
                        nLastTouchTime = -1;
                        if (this.vParent != null)
                        {
                            this.vParent.showFrameInFullScreen(getContext(),
                                    this,
                                    this.dataLayout.getPropData().getPropName());
                        }
                    }
                    else
                        nLastTouchTime = nCurrentTime;
                }
            }
        }
        catch (Exception ex)
        {
            // Errors go to the activity's handler instead of breaking touch dispatch.
            handleError (ex);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks before initEditFrame, or on a frame without data, are ignored.
        if (this.dataObject == null)
            return;

        if (this.dataLayout == null)
            return;

        String sFrameName = this.dataLayout.getPropData().getPropName();

        // The callback is looked up again on every click rather than cached, so the current event
        // holder is used.
        final EventHolderList vCallBack = this.dataObject.getEventCallback("onclick", sFrameName);
        if (vCallBack != null)
        {
            List<CXoneNameValuePair> vParams = new ArrayList<>();
            // The click event carries the last down event, which gives the script the touch
            // position; it is null if the click did not come from a touch.
            final EventOnClick onClick= new EventOnClick(this.dataObject.getOwnerApp(),
                    this.dataObject,
                    sFrameName,
                    this.lastDownEvent);

            vParams.add(new CXoneNameValuePair("e", onClick));
            // The task uses the activity's own handler here, while onScrollChanged takes the
            // handler from vParent.
            EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask(getActivity(),
                    this.dataObject,
                    getActivity().getHandler(),
                    vCallBack,
                    vParams.toArray(),
                    null,
                    null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                eventCallbackAsyncTask.executeOnExecutor (AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            else
                eventCallbackAsyncTask.execute(new Void[0]);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener)
    {
        // The listener is stored after super.setOnClickListener, which also makes the view
        // clickable.
        super.setOnClickListener(listener);
        this.onClickListener = listener;
    }

    @Override
    public String getName() {
        // Valid only after initEditFrame, because dataLayout is null before that.
        return dataLayout.getPropData().getPropName();
    }

    @Override
    public Object getObjectId() {
        return objectId;
    }

    @Override
    public void setObjectId(Object objectId) {
        this.objectId = objectId;
    }

    @Override
    public void initEditFrame(
            XoneDataLayout dataLayout, IEditBaseContent vParent, IXoneObject dataObject, boolean bParentIsHidden, int nWidth, int nHeight, int nScreenWidth, int nScreenHeight, int nLevel, int nZoomX, int nZoomY)
            throws LayoutException {
        // Each frame gets a fresh id from the app so views can be told apart in the hierarchy.
        this.setId(getApp().getId());
        this.dataObject = dataObject;
        this.bParentIsHidden = bParentIsHidden;
        nMaxWidth = nWidth;
        nMaxHeight = nHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.dataLayout = dataLayout;
        this.vParent = vParent;
        // Clearing the double-tap clock means a reused frame does not take its first tap as the
        // second half of an old pair.
        nLastTouchTime = -1;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        lstBitmaps = null;
        nFactor = nLevel;

        try {
            // The "##FRAME##" prefix keeps a frame's tag apart from a control tagged with the same
            // name; findControlByName and refreshView search by this prefixed tag.
            setTag("##FRAME##" + dataLayout.getPropData().getPropName());

            // The plain background is cleared first, so a frame with no colour or image ends up
            // transparent.
            setBackgroundColor(0);

            String sFrameName = dataLayout.getPropData().getPropName();
            cssFrame = new XoneCSSFrame(dataObject, dataLayout.getPropData().getPropName(), 1);

            // Group properties must overwrite the CSS before applyFormatToFrame and the size code
            // below read it.
            if (dataLayout.isGroup()) {
                getGroupNodeValues();
            }

            //add drawable to this frame
            boolean bHidden = dataLayout.isHidden();

            bZoomAllowed = StringUtils.ParseBoolValue(
                    dataObject.NodePropertyValue("frame",
                            sFrameName,
                            "zoom-allowed"), false);

            // Formatting runs before the size is worked out; it relies on nMaxWidth, nScreenWidth
            // and nZoomX, which are already set above.
            applyFormatToFrame(bHidden);

            // A group frame fills the available width. Under an EditViewHyper activity and outside
            // any EditFixedGroup ancestor, the tab height is taken off: for example, nHeight 1800
            // with a 150 tab height gives 1650.
            if (dataLayout.isGroup()) {
                nRealWidth = nWidth;
                if (isEditViewTheParent() && isNotFromFixedGroup()) {
                    EditViewHyper activity = getActivity();
                    nRealHeight = nHeight - activity.getTabHeight();
                } else {
                    nRealHeight = nHeight;
                } }
            else {
                // Other frames resolve their CSS width through Utils.getDimensionFromString. The
                // fallback string is "-1" when the width is exactly "100%" and "-2" otherwise,
                // matching the values of MATCH_PARENT and WRAP_CONTENT.
                nRealWidth = Utils.getDimensionFromString(
                        getContext(),
                        XoneCSS.getStringValueFromMultiplesValues(
                                cssFrame.width,
                                String.valueOf("100%".equals(cssFrame.width) ? -1 : -2)),
                        getApp().getBaseWidth(),
                        nWidth,
                        nScreenWidth
                );

                nRealHeight = Utils.getDimensionFromString(
                        getContext(),
                        XoneCSS.getStringValueFromMultiplesValues(
                                cssFrame.height,
                                String.valueOf("100%".equals(cssFrame.height) ? -1 : -2)),
                        getApp().getBaseHeight(),
                        nHeight,
                        nScreenHeight
                );

            }

            // Zoom is applied after resolution, so both group and non-group sizes are scaled.
            nRealWidth = Utils.getZoom(nRealWidth, nZoomX);
            nRealHeight = Utils.getZoom(nRealHeight, nZoomY);
            // A bitmap background is recorded with its size so performBitmapQuality can reload it
            // later; this happens only when a list is present.
            if ((this.getBackground() instanceof BitmapDrawable) && this.lstBitmaps != null) {
                lstBitmaps.add(new FrameBitmapData(this,
                        sFrameName,
                        getApp().getExecutionPath(),
                        cssFrame.imageBackground,
                        Utils.getZoom(nRealWidth, nZoomX),
                        Utils.getZoom(nRealHeight, nZoomY)));

            }

            // Layout params depend on nRealWidth and nRealHeight, so they are built only after
            // those are final.
            ViewGroup.MarginLayoutParams params = getFrameLayoutParams();
            setLayoutParams(params);

            // Only a concrete pixel height counts as the original height; 0 tells createView to
            // predict the height from its child frames.
            if (params.height >= 0)
                nOriginalHeight = params.height;
            else
                nOriginalHeight = 0;

            // The frame's events are registered for this object and collection before the onclick
            // lookup below.
            EventsManager.addEvents(getApp(),
                    this.dataObject,
                    this.dataObject.getOwnerCollection(),
                    "frame",
                    sFrameName);

            // Only frames with an onclick script become clickable through this class; others keep
            // their default touch behaviour.
            if (hasOnClickEvent())
                setOnClickListener(this);

            IXoneCollection vCollection = dataObject.getOwnerCollection();
            if (vCollection != null)
                this.setObjectId(vCollection.ObjectIndex (dataObject));
        }
        catch (Exception ex)
        {
            // Any failure during setup is rethrown as a LayoutException that carries the layout
            // node and the data object.
            throw LayoutException.newInstance(dataLayout, dataObject, ex);
        }
    }

    public View.OnClickListener getOnClickListener()
    {
        return onClickListener;
    }

    public XoneCSSFrame getCssFrame(){
        return cssFrame;
    }

    public boolean getBlendColor(){
        return bBlendColor;
    }

    /**
     * Group frames take align, scroll, width and height from the owner collection's group
     * properties instead of node properties. Nothing changes when the prop data or the collection
     * is missing, and the scroll value is written back into dataLayout, where createView reads it.
     */
    private void getGroupNodeValues() throws Exception {
        XonePropData PropData = dataLayout.getPropData();
        IXoneCollection objColl = dataObject.getOwnerCollection();
        if (PropData != null && objColl != null) {
            String sFrameName = PropData.getPropName();
            cssFrame.Align = objColl.GroupPropertyValue(sFrameName, "align");
            boolean bScrollable = StringUtils.ParseBoolValue(objColl.GroupPropertyValue(sFrameName, "scroll"), false);
            dataLayout.setScrollable(bScrollable);
            cssFrame.width = objColl.GroupPropertyValue(sFrameName, "width");
            cssFrame.height = objColl.GroupPropertyValue(sFrameName, "height");
        }
    }

    private boolean hasOnClickEvent()
    {
        // Returns false when no data is bound, so initEditFrame does not register a click listener
        // in that case.
        if (this.dataObject == null)
            return false;

        if (this.dataLayout == null)
            return false;

        String sFrameName = this.dataLayout.getPropData().getPropName();

        final EventHolderList vCallBack = this.dataObject.getEventCallback("onclick", sFrameName);
        return vCallBack != null;
    }

    public void setModalView (boolean bModal)
    {
        // Frames not yet built by createView cannot be modal, so the call does nothing.
        if (this.vMainView == null)
            return;

        // Stops ancestors from taking over touches that should reach this frame's controls.
        getParent().requestDisallowInterceptTouchEvent(true);
        this.vMainView.setEnabled(true);
        // The nearest EditFramePage or EditGroupView ancestor defines the area affected. A modal
        // frame disables every other view in that ancestor, and a non-modal call enables them
        // again.
        ViewGroup viewGroup = findParent(this);
        if(viewGroup != null){
            propagateModalView(this, viewGroup, !bModal);
        }
    }
    public void propagateModalView(ViewParent vParentFrame, ViewGroup viewGroupParent, boolean bEnabled) {
        // Walks the subtree depth-first and skips the branch that is the modal frame itself, so
        // its own controls stay enabled. IXoneView children get the external enabled flag,
        // XOneScrollView children get scrolling turned on or off, and every child gets setEnabled.
        int numberOfChildren = viewGroupParent.getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            View vChild = viewGroupParent.getChildAt(i);
            if(vChild.equals(vParentFrame)){
                continue;
            }
            if(vChild instanceof IXoneView){
                ((IXoneView) vChild).setExternalEnabled(bEnabled);
            }

            if(vChild instanceof XOneScrollView){
                XOneScrollView vXOneScrollView = (XOneScrollView) vChild;
                vXOneScrollView.setScrollingEnabled(bEnabled);
            }
            vChild.setEnabled(bEnabled);

            if (vChild instanceof ViewGroup) {
                ViewGroup vGroup = (ViewGroup) vChild;
                propagateModalView(vParentFrame, vGroup, bEnabled);
            }
        }
    }

    private ViewGroup findParent(ViewParent vNext){
        // Climbs the parent chain and stops at the first EditFramePage or EditGroupView; it
        // returns null when the chain runs out first.
        ViewParent vParent = vNext.getParent();
        if( vParent instanceof EditFramePage){
            return (ViewGroup)vParent;
        } else {
            if( vParent instanceof com.pelvera.android.framework.views.EditGroupView){
                return (ViewGroup)vParent;
            } else {
                if (vParent != null) {
                    return findParent(vParent);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Applies the background, border and elevation to the frame
     */
    public void applyFormatToFrame(boolean bHidden) throws IOException {
        // Before a CSS exists there is nothing to apply, so the call does nothing.
        if (this.cssFrame == null)
            return;

        // The first child is vMainView or the scroll container once createView has run.
        ControlsUtils.applyGravityToView(this.getChildAt(0), this.cssFrame.Align);

        // Forecolor 0 is treated as unset and replaced by black for border and stroke drawing.
        int nForecolor = this.cssFrame.nForecolor != 0 ? this.cssFrame.nForecolor : Color.BLACK;

        int [] arrColors = null;
        // Background colours may list several values; they become the gradient colours below, and
        // arrColors stays null when no colour is set.
        if (!TextUtils.isEmpty(this.cssFrame.sBGColor))
        {
            Vector<Integer> vColors = UtilsColors.getColorsFromString(getApp().getStringCompanyColor(), this.cssFrame.sBGColor);
            arrColors = new int [vColors.size()];
            for (int nIndex = 0; nIndex < vColors.size(); nIndex++)
                arrColors[nIndex] = vColors.get(nIndex);
        }
        // Hidden frames get no background and bHasApplyFormat stays false, so refreshView formats
        // them when they are first shown.
        if (!bHidden)
        {
            // An existing local file is loaded directly, while an http or https address is fetched
            // by a background task into the "cache/media" folder; any other image path leaves the
            // background unchanged.
            if (!StringUtils.IsEmptyString(cssFrame.imageBackground))
            {
                //Background image
                String sImagePath = EditFramePageBackgroundLoadTask.getImagePath(getCssFrame());
                File vFile = new File(sImagePath);
                if (vFile.exists() && vFile.isFile()) {
                    EditFramePageBackgroundLoadTask.loadImagePicture(this, vFile.getAbsolutePath());
                }else if (isUrl(sImagePath)){
                    EditFramePageBackgroundLoadTask task = new EditFramePageBackgroundLoadTask(this, "cache/media");
                    task.execute(true);
                }
            }
            else
            {
                // Without a border, the colours become a top-to-bottom gradient rectangle with a
                // zero-width stroke and the CSS corner radius.
                if (!this.cssFrame.bDrawBorder)
                {
                    setBackgroundColor (0);
                    GradientDrawable gd = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            arrColors);

                    XoneBaseActivity.applyCornerRadius(gd, cssFrame);

                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setStroke(0, nForecolor);
                    setBackgroundDrawable(gd);
                }
                else
                {
                    // With all four sides bordered, the same gradient gets a stroke of borderWidth
                    // in the forecolor.
                    if (this.cssFrame.bBorderLeft && this.cssFrame.bBorderTop && this.cssFrame.bBorderRight && this.cssFrame.bBorderBottom)
                    {
                        setBackgroundColor (0);
                        GradientDrawable gd = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                arrColors);

                        XoneBaseActivity.applyCornerRadius(gd, cssFrame);

                        gd.setShape(GradientDrawable.RECTANGLE);
                        gd.setStroke(this.cssFrame.borderWidth, nForecolor);
                        setBackgroundDrawable(gd);
                    }
                    else {
                        // With only some sides bordered, a ShapeDrawableBorder draws the chosen
                        // sides over the first background colour, which falls back to black when
                        // no colour was given.
                        setBackgroundColor (0);
                        if (arrColors == null)
                            arrColors = new int [] { Color.BLACK };
                        setBackgroundDrawable(
                                new ShapeDrawableBorder(
                                        new RectShape(),
                                        nForecolor,
                                        arrColors[0],
                                        XoneCSS.getIntFromBool(this.cssFrame.bBorderLeft),
                                        XoneCSS.getIntFromBool(this.cssFrame.bBorderTop),
                                        XoneCSS.getIntFromBool(this.cssFrame.bBorderRight),
                                        (int)Utils.toPixels(getContext(), XoneCSS.getIntFromBool(this.cssFrame.bBorderBottom))));
                    }
                }

                // Elevation exists only from LOLLIPOP on; it is resolved against the base width,
                // nMaxWidth and the screen width, then zoomed with nZoomX. It is applied only in
                // the branch without a background image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(cssFrame.elevation) && cssFrame.elevation.length() > 0 ){
                    int nElevation =Utils.getZoom(
                            Utils.getDimensionFromString(
                                    getContext(),
                                    cssFrame.elevation,
                                    getApp().getBaseWidth(),
                                    nMaxWidth,
                                    nScreenWidth
                            ),
                            nZoomX
                    );
                    this.setElevation(nElevation);
                }
            }

            // Marks that formatting has been applied to a visible frame, which refreshView checks
            // before formatting again.
            bHasApplyFormat = true;
        }
    }

    private boolean isUrl(String uri){
        // Empty strings and strings that java.net.URL rejects give false; any protocol starting
        // with "http" gives true, which covers both http and https.
        if (TextUtils.isEmpty(uri))
            return false;

        try {
            URL url = new URL(uri);
            String sProtocol = url.getProtocol();
            return sProtocol.startsWith("http");
        } catch (MalformedURLException e){
            return false;
        }
    }

    private void applyPaddingInsideToFrame(View vChild, IXoneObject dataobject, String sPropName) throws Exception {
        // Padding is resolved against the available size given at init, not against the frame's
        // resolved size.
        int nWidth = nMaxWidth;
        int nHeight = nMaxHeight;

        String sLeftPadding = dataobject.NodePropertyValue("frame", sPropName, "lpadding");
        String sTopPadding = dataobject.NodePropertyValue("frame", sPropName, "tpadding");
        String sRightPadding = dataobject.NodePropertyValue("frame", sPropName, "rpadding");
        String sBottomPadding = dataobject.NodePropertyValue("frame", sPropName, "bpadding");

        // Left and right paddings use the base width, available width, screen width and nZoomX;
        // top and bottom use the height counterparts and nZoomY.
        vChild.setPadding(
                Utils.getZoom(Utils.getMarginFromString(
                        getContext(),
                        sLeftPadding,
                        getApp().getBaseWidth(),
                        nWidth,
                        nScreenWidth)
                    , nZoomX
                ),
                Utils.getZoom(Utils.getMarginFromString(
                        getContext(),
                        sTopPadding,
                        getApp().getBaseHeight(), nHeight, nScreenHeight), nZoomY
                ),
                Utils.getZoom(Utils.getMarginFromString(
                        getContext(),
                        sRightPadding,
                        getApp().getBaseWidth(), nWidth, nScreenWidth), nZoomX
                ),
                Utils.getZoom(Utils.getMarginFromString(
                        getContext(),
                        sBottomPadding,
                        getApp().getBaseHeight(), nHeight, nScreenHeight), nZoomY
                )
        );
    }

    /**
     * Creates the layout parameters for this view.
     * It depends on the parent!
     */
    private ViewGroup.MarginLayoutParams getFrameLayoutParams(){

        // The four margins are resolved like the padding: left and right against widths with
        // nZoomX, top and bottom against heights with nZoomY.
        int nML = Utils.getZoom(
                Utils.getMarginFromString(
                        getContext(),
                        this.cssFrame.lMargin,
                        getApp().getBaseWidth(),
                        nMaxWidth,
                        nScreenWidth
                ),
                nZoomX
        );

        int nMT = Utils.getZoom(
                Utils.getMarginFromString(
                        getContext(),
                        this.cssFrame.tMargin,
                        getApp().getBaseHeight(),
                        nMaxHeight,
                        nScreenHeight
                ),
                nZoomY
        );

        int nMR = Utils.getZoom(
                Utils.getMarginFromString(
                        getContext(),
                        this.cssFrame.rMargin,
                        getApp().getBaseWidth(),
                        nMaxWidth,
                        nScreenWidth
                ),
                nZoomX
        );

        int nMB = Utils.getZoom(
                Utils.getMarginFromString(
                        getContext(),
                        this.cssFrame.bMargin,
                        getApp().getBaseHeight(),
                        nMaxHeight,
                        nScreenHeight
                ),
                nZoomY
        );

        ViewGroup.MarginLayoutParams lpFrame;
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        // Existing margin params are reused so the params type chosen by the parent container is
        // kept; only width, height and margins change.
        if (lp instanceof ViewGroup.MarginLayoutParams)
        {
            lpFrame = (ViewGroup.MarginLayoutParams) lp;
            // An empty CSS width or "-2" gives WRAP_CONTENT. Any other value uses nRealWidth,
            // unless that resolved to WRAP_CONTENT, in which case the current width is kept.
            // Height follows the same rules.
            if (TextUtils.isEmpty(this.cssFrame.width))
                lpFrame.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
            {
                if (this.cssFrame.width.compareTo("-2") == 0)
                    lpFrame.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                else if (nRealWidth != ViewGroup.LayoutParams.WRAP_CONTENT)
                    lpFrame.width = nRealWidth;
            }

            if (TextUtils.isEmpty(this.cssFrame.height))
                lpFrame.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
            {
                if (this.cssFrame.height.compareTo("-2") == 0)
                    lpFrame.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                else if (nRealHeight != ViewGroup.LayoutParams.WRAP_CONTENT)
                    lpFrame.height = nRealHeight;
            }
        }
        else
            lpFrame = new LinearLayout.LayoutParams (nRealWidth, nRealHeight);

        lpFrame.setMargins(nML, nMT, nMR, nMB);
        return lpFrame;
    }

    /**
     * Create layout parameters for floating views.
     */
    private FrameLayout.LayoutParams getFloatFrameLayoutParams(XoneCSSFrame cssFrame, int nLeft, int nTop){
        // Floating frames compute size like a non-group frame in initEditFrame, but use the
        // available size given at init and always create new FrameLayout params.
        int nWidth = nMaxWidth;
        int nHeight = nMaxHeight;
        int nRealWidth = Utils.getDimensionFromString(
                getContext(),
                XoneCSS.getStringValueFromMultiplesValues(cssFrame.width,
                        String.valueOf("100%".equals(cssFrame.width) ? -1 : -2)),
                getApp().getBaseWidth(),
                nWidth,
                nScreenWidth
        );

        int nRealHeight = Utils.getDimensionFromString(
                getContext(),
                XoneCSS.getStringValueFromMultiplesValues(cssFrame.height,
                        String.valueOf("100%".equals(cssFrame.height) ? -1 : -2)),
                getApp().getBaseHeight(),
                nHeight,
                nScreenHeight
        );

        int nRealZoomWidth = Utils.getZoom(nRealWidth, nZoomX);
        int nRealZoomHeight = Utils.getZoom(nRealHeight, nZoomY);

        FrameLayout.LayoutParams lpFrame = new FrameLayout.LayoutParams(nRealZoomWidth, nRealZoomHeight);

        // The left margin adds nLeft less nZoomX / 100 / 2 in integer arithmetic: with nZoomX 100
        // the correction is 0 (100 / 100 = 1, 1 / 2 = 0), and with 400 it is 2. The top margin
        // does the same with nZoomY.
        int nML = Utils.getZoom(Utils.getMarginFromString(
                getContext(),
                cssFrame.lMargin,
                getApp().getBaseWidth(),
                nWidth,
                nScreenWidth)
                , nZoomX) + (nLeft - nZoomX / 100 / 2);

        int nMT = Utils.getZoom(Utils.getMarginFromString(
                getContext(),
                cssFrame.tMargin,
                getApp().getBaseHeight(), nHeight, nScreenHeight), nZoomY) + (nTop - nZoomY / 100 / 2);

        int nMR = Utils.getZoom(Utils.getMarginFromString(
                getContext(),
                cssFrame.rMargin,
                getApp().getBaseWidth(), nWidth, nScreenWidth), nZoomX);

        int nMB = Utils.getZoom(Utils.getMarginFromString(
                getContext(),
                cssFrame.bMargin,
                getApp().getBaseHeight(), nHeight, nScreenHeight), nZoomY);

        lpFrame.setMargins(nML, nMT, nMR, nMB);
        return lpFrame;
    }

    private void addFloatView(EditFramePage vFrame, String sLeft, String sTop, int nWidth, int nHeight){
        // Positions a nested frame at the given left and top inside this frame, resolved against
        // this frame's size.
        XoneCSSFrame cssFrame = vFrame.getCssFrame();
        int nLeft = Utils.getDimensionFromString(
                getContext(),
                sLeft,
                getApp().getBaseWidth(),
                nWidth,
                nScreenWidth);

        int nTop = Utils.getDimensionFromString(
                getContext(),
                sTop,
                getApp().getBaseHeight(),
                nHeight,
                nScreenHeight);

        ViewGroup.MarginLayoutParams lpFrame = getFloatFrameLayoutParams(cssFrame, nLeft, nTop);
        ((FrameLayout.LayoutParams) lpFrame).gravity = Gravity.START | Gravity.TOP;

        // zorder is used as a child index only when it lies in [0, childCount). With 3 children,
        // zorder 1 inserts at index 1, while -1 or 5 appends the frame on top.
        if (cssFrame.zorder >= 0 && cssFrame.zorder < getChildCount()){
            addView(vFrame, cssFrame.zorder, lpFrame);
        } else {
            addView(vFrame, lpFrame);
        }

    }

    private void relayoutFloatView(XoneCSSFrame cssFrame, String sLeft, String sTop, int nWidth, int nHeight){
        // Used on refresh: it recomputes only the floating frame's margins, with the same formula
        // as getFloatFrameLayoutParams, on the params it already has; its size is not recomputed
        // here.
        int nLeft = Utils.getDimensionFromString(
                getContext(),
                sLeft,
                getApp().getBaseWidth(),
                nWidth,
                nScreenWidth);

        int nTop = Utils.getDimensionFromString(
                getContext(),
                sTop,
                getApp().getBaseHeight(),
                nHeight,
                nScreenHeight);

        int nML = Utils.getZoom(Utils.getMarginFromString(
                getContext(),
                cssFrame.lMargin,
                getApp().getBaseWidth(),
                nWidth,
                nScreenWidth)
                , nZoomX) + (nLeft - nZoomX / 100 / 2);

        int nMT = Utils.getZoom(Utils.getMarginFromString(
                getContext(),
                cssFrame.tMargin,
                getApp().getBaseHeight(), nHeight, nScreenHeight), nZoomY) + (nTop - nZoomY / 100 / 2);

        int nMR = Utils.getZoom(Utils.getMarginFromString(
                getContext(),
                cssFrame.rMargin,
                getApp().getBaseWidth(), nWidth, nScreenWidth), nZoomX);

        int nMB = Utils.getZoom(Utils.getMarginFromString(
                getContext(),
                cssFrame.bMargin,
                getApp().getBaseHeight(), nHeight, nScreenHeight), nZoomY);

        ViewGroup.MarginLayoutParams lpFrame = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        lpFrame.setMargins(nML, nMT, nMR, nMB);
    }

    public void performBitmapQuality() throws IOException {
        // Nothing to do until a bitmap list has been supplied.
        if (this.lstBitmaps == null)
            return;
        FrameBitmapData vDataChild;
        int nSize = lstBitmaps.size();
        // The size is read once before the loop, and the loop stops early if the list is set to
        // null while running. Entries with no data or no frame view are skipped.
        for (int i = 0; i < nSize; i++){
            if (this.lstBitmaps == null)
                break;
            vDataChild = lstBitmaps.get(i);
            if (vDataChild != null) {
                if (vDataChild.frameView != null){
                    // Each recorded image is reloaded at its recorded width and height and set as
                    // that frame's background.
                    Drawable vDrawable = DrawUtils.loadExternalFixedDrawableFile(
                            getContext(),
                            vDataChild.executionPath,
                            Utils.getResourcesPath(null, vDataChild.executionPath, vDataChild.imageBackground),
                            0,
                            vDataChild.width,
                            vDataChild.height,
                            1);

                    vDataChild.frameView.setBackgroundDrawable(vDrawable);
                }
            }
        }
    }
    /**
     * Builds the frame's contents from dataLayout's ordered children. It reads the drag, blend and
     * touch properties, places controls and nested frames, predicts the height, and schedules
     * modal handling. initEditFrame must have run; a second call refreshes the frame instead.
     */
    @Override
    public void createView() throws Exception {

        // If the view is already created, it is refreshed instead.
        if (isCreated()) {
            refreshView(nFactor, null, nZoomX, nZoomY);
            return;
        }
        // Set before building, so any nested call for this frame refreshes instead of building
        // twice.
        bIsCreated = true;
        View vControl;
        String sFrameName = this.dataLayout.getPropData().getPropName();

        // Create a LinearLayout that will contain all controls.
        vMainView = new LinearLayout(getContext());
        vMainView.setPadding(0, 0, 0, 0);
        vMainView.setOrientation(LinearLayout.VERTICAL);

        // A LoseFocusClickListener is passed to the main view and to nested frames with the click
        // sound muted, so taps on empty areas also reach it.
        View.OnClickListener loseClickListener = getOnClickListener();
        boolean isOnClickListener = loseClickListener instanceof LoseFocusClickListener;
        if (isOnClickListener) {
            vMainView.setOnClickListener(loseClickListener);
            vMainView.setSoundEffectsEnabled(false);
        }

        FrameLayout.LayoutParams lpContainer;
        lpContainer = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Scrollable frames put vMainView inside a horizontal scroll view when "orientation" is
        // "horizontal", and otherwise inside a vertical one that fills its viewport; this frame
        // receives its scroll changes.
        if (dataLayout.isScrollable () )
        {
            String sOrientation = dataObject.NodePropertyValue("frame", sFrameName, "orientation");
            if (sOrientation.equals("horizontal"))
                vScrollContainer = new XOneHorizontalScrollView(getContext());
            else
            {
                vScrollContainer = new XOneScrollView(getContext());
                ((XOneScrollView)vScrollContainer).setFillViewport(true);
            }
            ((IScrollViewListener) vScrollContainer).setOnScrollChangedListener(this);
            vScrollContainer.setBackgroundColor(Color.TRANSPARENT);
            vScrollContainer.setFadingEdgeLength(0);
            vScrollContainer.setPadding(0, 0, 0, 0);
            addView (vScrollContainer);
            vScrollContainer.addView(vMainView, lpContainer);
        }
        else
            addView(vMainView, lpContainer);

        if (cssFrame != null )
            ControlsUtils.applyGravityToView(vMainView, cssFrame.Align);

        // Frame padding goes on the inner layout, so the background drawn on this frame still
        // covers the padding.
        applyPaddingInsideToFrame(vMainView, dataObject, sFrameName);

        // vLastContainer is where the next child goes, and bHasToAddNewContainer says whether a
        // horizontal child must open a new row.
        ViewGroup vLastContainer = vMainView;
        boolean bHasToAddNewContainer = true;

        // The prediction restarts on each build; child frame heights are added below.
        nPredictedHeight = nOriginalHeight;

        bIgnoreTouch = StringUtils.ParseBoolValue(
                this.dataObject.NodePropertyValue("frame", sFrameName,"ignore-touch-on-transparent-area"),
                false);

        bBlendColor = StringUtils.ParseBoolValue(
                dataObject.NodePropertyValue("frame", sFrameName,"blend-bgcolor-with-image"), false);

        bAllowDrag = StringUtils.ParseBoolValue(
                dataObject.NodePropertyValue("frame", sFrameName, "drag-enable"),
                false);

        bDragArea = StringUtils.ParseBoolValue(
                dataObject.NodePropertyValue("frame", sFrameName, "drag-area"),
                false);
        sDropTarget = StringUtils.SafeToString(
                dataObject.NodePropertyValue("frame", sFrameName, "drop-target"));
        bDragOpaque = StringUtils.ParseBoolValue(
                dataObject.NodePropertyValue("frame", sFrameName, "drag-opaque"),
                false);

        // Any drag or drop setting makes the frame clickable and, under an EditViewHyper activity,
        // connects the activity's drag listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (bAllowDrag || bDragArea || !TextUtils.isEmpty(sDropTarget))) {
            setClickable(true);
            IXoneActivity activity = vParent.getXoneActivity();
            if (activity instanceof EditViewHyper)
                setOnDragListener(((EditViewHyper)activity).getOnDragListener());
        }

        if ( this.dataLayout != null )
        {
            // Keeps the main layout so the target can return to it after a horizontal run.
            ViewGroup vGroupGraph = vLastContainer;
            for (String sLayoutField: this.dataLayout.getOrderedKeys ())
            {
                XoneDataLayout dataChild = this.dataLayout.get(sLayoutField);
                XonePropData propData = dataChild.getPropData();
                // A child is disabled when it is hidden itself or sits under a hidden ancestor.
                final boolean bDisabled = dataChild.isHidden() || this.bParentIsHidden;

                // A run of horizontal children shares one horizontal row inside vMainView. The
                // first non-horizontal child after a run is still added to that row before the
                // target returns to vMainView: children A(h), B(h), C, D(h) give row [A, B, C] and
                // then row [D].
                if (dataChild.isHorizontalLayout())
                {
                    // Consecutive horizontal items share one horizontal container
                    if (bHasToAddNewContainer)
                    {
                        ViewGroup vNewContainer = new LinearLayout(getContext());
                        ((LinearLayout)vNewContainer).setOrientation(LinearLayout.HORIZONTAL);
                        ControlsUtils.applyGravityToView(vNewContainer, cssFrame.Align);
                        vNewContainer.setPadding(0, 0, 0, 0);
                        vMainView.addView(vNewContainer,
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT)
                        );
                        vLastContainer = vNewContainer;
                        bHasToAddNewContainer = false;
                    }
                }

                // A container child becomes a nested EditFramePage whose available size is this
                // frame's resolved size; it is built only when it is not disabled.
                if (dataChild.isContainer()) {
                    EditFramePage frameContainer = new EditFramePage(getContext());

                    if (isOnClickListener) {
                        frameContainer.setOnClickListener(loseClickListener);
                        frameContainer.setSoundEffectsEnabled(false);
                    }
                    frameContainer.initEditFrame(dataChild, this.vParent, this.dataObject,
                            this.dataLayout.isHidden() || this.bParentIsHidden, nRealWidth, nRealHeight, nScreenWidth, nScreenHeight, this.nFactor > 1 ? 2 : 1, nZoomX, nZoomY);
                    if (!bDisabled)
                        frameContainer.createView();
                    String sKey = dataChild.getPropData().getPropName();

                    // A floating child frame is placed by absolute left and top inside this frame
                    // (both default to "0") instead of in the flow.
                    boolean bFloat = StringUtils.ParseBoolValue(
                            this.dataObject.NodePropertyValue("frame", sKey, "floating"), false);

                    if (bFloat){
                        String sCageLeft = XoneCSS.getStringValueFromMultiplesValues(this.dataObject.NodePropertyValue("frame", sKey, "left"), "0");
                        String sCageTop = XoneCSS.getStringValueFromMultiplesValues(this.dataObject.NodePropertyValue("frame", sKey, "top"), "0");
                        addFloatView(frameContainer, sCageLeft, sCageTop, nRealWidth, nRealHeight);
                    } else {
                        vLastContainer.addView(frameContainer);
                    }

                    if (bDisabled)
                        frameContainer.setVisibility(View.GONE);
                    else
                    {
                        frameContainer.setVisibility(View.VISIBLE);
                        // Only visible child frames placed directly in vMainView add to the
                        // prediction, and only when this frame has no explicit height.
                        if (vLastContainer==vMainView && nOriginalHeight == 0)
                            nPredictedHeight += frameContainer.getPredictedHeight();
                    }
                }
                else
                {

                    try
                    {
                        // The factory picks the control class for the property; a failure is
                        // reported and that property is skipped.
                        vControl = XoneViewFactory.getViewInstance(getContext(), this.dataObject, propData.getPropName());
                    }
                    catch (Exception e)
                    {
                        XoneBaseActivity activity = getActivity();
                        if (activity != null)
                            activity.handleError(LayoutException.newInstance (dataChild, this.dataObject, e));
                        else
                            e.printStackTrace();
                        vControl = null;
                    }

                    if (vControl != null)
                    {
                        // The property name is the tag that refreshView and findControlByName use
                        // to find the control again.
                        vControl.setTag(propData.getPropName());

                        //Aggregate controls to this frame
                        vLastContainer.addView(vControl, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                        );

                        // Controls are created only when neither this frame nor the child is
                        // hidden. A visible control under a hidden frame or ancestor stays added
                        // without createView, and its visibility is left as it is.
                        if (!this.dataLayout.isHidden() && !bDisabled)
                        {
                            // A visible control makes sure the frame itself is shown.
                            if (getVisibility() != View.VISIBLE)
                                setVisibility(View.VISIBLE);

                            // When a dispatcher exists and "show-async" (default true) is on, the
                            // control's creation is queued as a DispatcherStruc; otherwise it is
                            // created here and now.
                            final IXoneViewDispatcher dispatcher = this.vParent == null ? null : this.vParent.getXoneActivity().getDispatcher();
                            if (dispatcher != null
                                    && true == StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(propData.getPropName(), "show-async" ), true))
                            {
                                int nControlWidth = nRealWidth;
                                int nControlHeight = nRealHeight;

                                dispatcher.AddAction (new DispatcherStruc(vControl, getContext(), getApp(), this.dataObject.FieldPropertyValue(propData.getPropName(), "group"), this.vParent, this.dataObject, dataChild,
                                        true, true, false, false, nControlWidth, nControlHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY, nFactor,lstBitmaps));
                            }
                            else
                            {
                                try
                                {
                                    String sKey = dataChild.getPropData().getPropName();
                                    final boolean isFloating = StringUtils.ParseBoolValue(
                                            this.dataObject.FieldPropertyValue(sKey, "floating"), false);
                                    // A floating control is sized against the screen rather than
                                    // this frame.
                                    int viewWidth = isFloating ? nScreenWidth : nRealWidth;
                                    int viewHeight = isFloating ? nScreenHeight : nRealHeight;

                                    ((IXoneView)vControl).createView(
                                            getContext(),
                                            getApp(),
                                            this.vParent,
                                            this.dataObject,
                                            dataChild,
                                            true,
                                            true,
                                            false,
                                            false,
                                            null,
                                            viewWidth,
                                            viewHeight,
                                            nScreenWidth,
                                            nScreenHeight,
                                            nFactor,
                                            lstBitmaps,
                                            nZoomX,
                                            nZoomY
                                    );
                                    // Floating controls are then moved out of the frame into the
                                    // enclosing group view.
                                    if (isFloating) {
                                        addFloatingProperty(vControl, sKey, viewWidth, viewHeight);
                                    }
                                    // Only controls still without an id get one from the app.
                                    if (vControl.getId() == 0) {
                                        vControl.setId(getApp().getId());
                                    }
                                }
                                catch (Exception e)
                                {
                                    XoneBaseActivity activity = getActivity();
                                    if (activity != null)
                                    {
                                        if (e instanceof LayoutException)
                                            activity.handleError(e);
                                        else
                                            activity.handleError(LayoutException.newInstance(dataChild, this.dataObject, e));
                                    }
                                    else
                                        e.printStackTrace();

                                    // A control that failed during creation is removed from its
                                    // parent, so a half-built view is not shown.
                                    ViewParent vParent = vControl.getParent();
                                    if (vParent instanceof ViewGroup)
                                        ((ViewGroup)vParent).removeView(vControl);
                                }
                            }
                        }
                        else if (dataChild.isHidden())
                            vControl.setVisibility(View.GONE);
                    }
                }
                // A non-horizontal child ends any horizontal run, so the next horizontal child
                // opens a new row.
                if (!dataChild.isHorizontalLayout())
                {
                    vLastContainer = vGroupGraph;
                    bHasToAddNewContainer = true;
                }
            }

            // The modal setting is read after all children exist, because setModalView walks the
            // finished hierarchy.
            this.sModal = this.dataObject.NodePropertyValue(
                            "frame",
                            this.dataLayout.getPropData().getPropName(),
                            "modal");

            this.bModal = StringUtils.ParseBoolValue(this.sModal, false);

            // Modal handling is posted so it runs after the frame is attached; a hidden frame
            // posts false, which enables the surrounding views again.
            if( isModalFrame() ){
                if( dataLayout.isHidden() || this.bParentIsHidden ){
                    post ( new SetModalViewRunnable(this, false));
                } else {
                    post ( new SetModalViewRunnable(this, true));
                }
            }
        }
    }

    /**
     * Moves a floating control from the frame into the nearest EditGroupView or EditFixedGroup
     * ancestor, offset by its resolved left and top. If no such ancestor exists yet, it retries
     * once in a post and reports a LayoutException when still none is found. CoordinatorLayout
     * params also get the configured behavior.
     */
    private void addFloatingProperty( final View vProperty,
                                      final String sPropName,
                                      final int nParentWidth,
                                      final int nParentHeight ) throws Exception {

        ((ViewGroup) vProperty.getParent()).removeView(vProperty);

        // Top and left are resolved against the parent size passed in, which is the screen size
        // when called from createView.
        final int nTop = Utils.getDimensionFromString(
                getContext(),
                this.dataObject.FieldPropertyValue(sPropName, "top"),
                getApp().getBaseHeight(),
                nParentHeight,
                nScreenHeight
        );

        final int nLeft = Utils.getDimensionFromString(
                getContext(),
                this.dataObject.FieldPropertyValue(sPropName, "left"),
                getApp().getBaseWidth(),
                nParentWidth,
                nScreenWidth
        );

        final ViewGroup vGroupParent = findParentEditGroupView();
        if (vGroupParent == null){
            // Not attached yet, retry once the view hierarchy is laid out
            this.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewGroup vGroupParent = findParentEditGroupView();
                        if (vGroupParent == null){
                            throw LayoutException.newInstance("Cannot find parent group view");
                        }
                        vGroupParent.addView(vProperty);
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vProperty.getLayoutParams();
                        if (lp instanceof CoordinatorLayout.LayoutParams) {
                            CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) lp;
                            applyBehavior(cp, vProperty, dataObject, sPropName, nParentWidth, nScreenWidth );
                        }
                        lp.setMargins(nLeft, nTop, 0, 0);
                    } catch (Exception ex)
                    {
                        handleError(ex);
                    }


                }
            });

        } else {
            vGroupParent.addView(vProperty);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vProperty.getLayoutParams();
            if (lp instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) lp;
                applyBehavior(cp, vProperty, dataObject, sPropName, nParentWidth, nScreenWidth );
            }
            lp.setMargins(nLeft, nTop, 0, 0);
        }
        // The control is flagged as floating right away, even when attaching it is deferred to the
        // posted retry.
        if (vProperty instanceof IFloatingView){
            IFloatingView vFloatingView = ((IFloatingView)vProperty);
            vFloatingView.setFloating(true);
        }
    }

    /**
     * Reads "behavior" from the frame or field properties: "move" sets a MoveBehavior toward
     * "behavior-target", "swipe-dismiss" sets a swipe-dismiss behavior whose listener runs
     * "ondismiss" when that is non-empty, and "bottom-sheet" sets a bottom sheet. An empty value
     * does nothing, and any other value throws IllegalArgumentException.
     */
    public static void applyBehavior (CoordinatorLayout.LayoutParams cp, View vProperty, IXoneObject dataObject, String sPropName, int nWidth, int nHeight) throws Exception {
        String vBehavior = GetFieldOrFramePropertyValue(
                vProperty,
                dataObject,
                sPropName,
                "behavior"
        );
        if (!TextUtils.isEmpty(vBehavior)) {
            if (vBehavior.compareTo("move") == 0) {
                String vMoveTarget = GetFieldOrFramePropertyValue(
                        vProperty,
                        dataObject,
                        sPropName,
                        "behavior-target"
                );
                cp.setBehavior(new MoveBehavior(vMoveTarget));
            } else if (vBehavior.compareTo("swipe-dismiss") == 0) {
                PatchedSwipeDismissBehavior swipeDismissBehavior = new PatchedSwipeDismissBehavior(vProperty);
                cp.setBehavior(swipeDismissBehavior);

                String vBehaviorDismissAction = GetFieldOrFramePropertyValue(
                        vProperty,
                        dataObject,
                        sPropName,
                        "ondismiss"
                );

                if (!TextUtils.isEmpty(vBehaviorDismissAction)) {
                    OnViewDismissListener dismissListener = new OnViewDismissListener(vBehaviorDismissAction);
                    swipeDismissBehavior.setListener(dismissListener);
                }
            } else if (vBehavior.compareTo("bottom-sheet") == 0) {
                applyBottomSheetBehavior(cp, vProperty, dataObject, sPropName, nWidth, nHeight);
            } else {
                throw new IllegalArgumentException("Unknown behavior " + vBehavior);
            }
        }
    }

    /**
     * Sets a BottomSheetBehavior with defaults for missing properties: peek height "400p",
     * hideable true and initial state "hidden". The peek is resolved against the base width and
     * the sizes passed in.
     */
    private static void applyBottomSheetBehavior(CoordinatorLayout.LayoutParams cp, View vProperty, IXoneObject dataObject, String sPropName, int nWidth, int nHeight) throws Exception {
        BottomSheetBehavior behavior = new BottomSheetBehavior();
        cp.setBehavior(behavior);
        String sPeek = GetFieldOrFramePropertyValue(
                vProperty,
                dataObject,
                sPropName,
                "peek-height"
        );
        if (TextUtils.isEmpty(sPeek)) {
            sPeek = "400p";
        }
        int nPeek = Utils.getDimensionFromString(
                vProperty.getContext(),
                sPeek,
                getApp().getBaseWidth(),
                nWidth,
                nHeight
        );
        String sHideable = GetFieldOrFramePropertyValue(
                vProperty,
                dataObject,
                sPropName,
                "hideable"
        );
        boolean bHideable = StringUtils.ParseBoolValue(sHideable, true);

        String sBehaviorState = GetFieldOrFramePropertyValue(
                vProperty,
                dataObject,
                sPropName,
                "initial-state"
        );
        if (TextUtils.isEmpty(sBehaviorState)) {
            sBehaviorState = "hidden";
        }
        int nBehavioState = XoneBaseActivity.resolveBottomSheetState(sBehaviorState);
        if (nBehavioState == BottomSheetBehavior.STATE_COLLAPSED) {
            // Force a state change so that setState() below is not ignored
            Field vField = WrapReflection.SafeGetField(BottomSheetBehavior.class, "mState");
            // The field write happens only when the reflection lookup finds the field; otherwise
            // the state is set without it.
            if (vField != null) {
                WrapReflection.SafeInvokeSetField(behavior, vField, -666);
            }
        }
        // Peek height and hideable are set before the state, so the requested initial state is
        // applied with the final settings.
        behavior.setPeekHeight(nPeek);
        behavior.setHideable(bHideable);
        behavior.setState(nBehavioState);
    }


    /**
     * Frames read node properties of type "frame", while any other view reads field properties, so
     * one property name works for both kinds of floating view.
     */
    public static String GetFieldOrFramePropertyValue(View vProperty, IXoneObject dataObject, String sPropName, String sPropertyName) throws Exception {
        String vBehavior;
        if (vProperty instanceof EditFramePage){
            vBehavior = dataObject.NodePropertyValue("frame", sPropName, sPropertyName);
        } else {
            vBehavior = dataObject.FieldPropertyValue(sPropName, sPropertyName);
        }
        return vBehavior;
    }


    /**
     * The search starts at this frame, which is neither group type, so in practice it returns the
     * nearest EditGroupView or EditFixedGroup ancestor, or null.
     */
    ViewGroup findParentEditGroupView(){
        return findParentEditGroupView(this);
    }

    private ViewGroup findParentEditGroupView(ViewParent p){
        if (p == null)
            return null;

        if (p instanceof EditGroupView)
            return (ViewGroup)p;

        if (p instanceof EditFixedGroup)
            return (ViewGroup) p;

        return findParentEditGroupView(p.getParent());
    }

    /**
     * A null or empty change set means everything changed; otherwise only listed names refresh.
     * With {"name"}, "name" gives true and "address" false.
     */
    private static boolean checkifFieldRefresh(String sKey, HashSet<String> hFieldChanges){
        if (hFieldChanges == null || hFieldChanges.size() == 0)
            return true;
        return hFieldChanges.contains(sKey);
    }

    /**
     * Applies the CSS properties again to this particular container frame.
     */
    public void refreshThisView (final String sFrameName, int nZoomX, int nZoomY) throws Exception {

        // Rebuilds this frame's CSS, format, padding, size and layout params from the current
        // properties; it also creates the frame when not yet built and visible, updates modal
        // state and asks the parent to animate.
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // The CSS is rebuilt from the data object so changed properties take effect; group
        // overrides are applied again afterwards.
        cssFrame = new XoneCSSFrame(dataObject, dataLayout.getPropData().getPropName(), 1);

        if (dataLayout.isGroup())
            getGroupNodeValues();

        //add drawable to this frame
        boolean bHidden = dataLayout.isHidden();
        applyFormatToFrame (bHidden);

        if ( this.cssFrame != null )
            ControlsUtils.applyGravityToView(this.vMainView, this.cssFrame.Align);

        if (this.vMainView != null)
            applyPaddingInsideToFrame(this.vMainView, dataObject, sFrameName);

        // Size is recomputed with the same rules as initEditFrame, using the stored available size
        // nMaxWidth and nMaxHeight.
        if (dataLayout.isGroup()){
            nRealWidth = nMaxWidth;
            if (isEditViewTheParent() && isNotFromFixedGroup()) {
                EditViewHyper activity = getActivity();
                nRealHeight = nMaxHeight - activity.getTabHeight();
            } else {
                nRealHeight = nMaxHeight;
            }
        } else {
            nRealWidth = Utils.getDimensionFromString(
                    getContext(),
                    XoneCSS.getStringValueFromMultiplesValues(
                            this.cssFrame.width,
                            String.valueOf("100%".equals(this.cssFrame.width) ? -1 : -2)),
                    getApp().getBaseWidth(),
                    nMaxWidth,
                    nScreenWidth
            );

            nRealHeight = Utils.getDimensionFromString(
                    getContext(),
                    XoneCSS.getStringValueFromMultiplesValues(
                            this.cssFrame.height,
                            String.valueOf("100%".equals(this.cssFrame.height) ? -1 : -2)),
                    getApp().getBaseHeight(),
                    nMaxHeight,
                    nScreenHeight
            );
        }

        // A floating frame only has its margins moved, while a flowed frame gets fresh layout
        // params.
        boolean bFloat = StringUtils.ParseBoolValue(
                this.dataObject.NodePropertyValue("frame", sFrameName, "floating"), false);
        if (bFloat) {
            String sCageLeft = XoneCSS.getStringValueFromMultiplesValues(this.dataObject.NodePropertyValue("frame", sFrameName, "left"), "0");
            String sCageTop = XoneCSS.getStringValueFromMultiplesValues(this.dataObject.NodePropertyValue("frame", sFrameName, "top"), "0");
            relayoutFloatView(cssFrame, sCageLeft, sCageTop , nMaxWidth, nMaxHeight);
        } else {
            ViewGroup.MarginLayoutParams params = getFrameLayoutParams();
            setLayoutParams(params);
        }
        // A frame skipped earlier because it was hidden is built the first time it is visible
        // during a refresh.
        if ( !isCreated() )
        {
            if (!bHidden)
            {
                createView();
                setVisibility(View.VISIBLE);
                invalidate();
            }
        }

        // A visible modal frame disables its surroundings again, and a hidden one enables them.
        if ( isModalFrame() ){
            setModalView( bHidden == false );
        }

        if (this.vParent == null)
            return;

        // The parent is told the hidden state and current visibility so it can animate showing or
        // hiding.
        this.vParent.animateFrame(getContext(), this, dataObject, sFrameName, bHidden, getVisibility());

    }

    public void refreshView(
            int nFactor,
            final HashSet<String> hFieldsChanged,
            int nZoomX,
            int nZoomY)
            throws Exception {

        // Keeps the parent-hidden state from the last build or refresh.
        refreshView(nFactor, hFieldsChanged, nZoomX, nZoomY, bParentIsHidden);

    }

    public void refreshView(
            int nFactor,
            final HashSet<String> hFieldsChanged,
            int nZoomX,
            int nZoomY, boolean isParentHidden)
            throws Exception {

        // Refreshes this frame and its children. The frame itself is refreshed when no change set
        // is given or it contains the frame name; child controls refresh when named in the set or
        // when the frame refreshed; child frames always refresh recursively.
        final String sFrameName = this.dataLayout.getPropData().getPropName();
        boolean isHidden = this.dataLayout.isHidden();
        bParentIsHidden = isParentHidden;



        // The modal setting is re-read each time so a script change to "modal" is picked up.
        sModal = dataObject.NodePropertyValue("frame", sFrameName, "modal" );
        bModal = StringUtils.ParseBoolValue(sModal, false);

        if (!isHidden && !isParentHidden)
        {

            // A frame that is about to become visible is formatted once, if it never was, and then
            // animated in.
            if (getVisibility() != View.VISIBLE)
            {
                if (!bHasApplyFormat)
                    this.applyFormatToFrame(false);

                if (this.vParent != null)
                    this.vParent.animateFrame(getContext(), this, dataObject, sFrameName, false, getVisibility());
            }

            // A frame never built is built now; its children are new, so the per-child refresh
            // below is skipped.
            if (this.vMainView == null)
            {
                applyFormatToFrame(this.dataLayout.isHidden());

                createView();

                if (this.vParent != null)
                    this.vParent.animateFrame(getContext(), this, dataObject, sFrameName, false, getVisibility());

                if ( isModalFrame())
                    setModalView( true);

                return;
            }
            else{
                if (isModalFrame()) {
                    setModalView(true);
                }
            }

            // True when no change set is given or the set names this frame.
            boolean bFieldOnFrame = checkifFieldRefresh(sFrameName, hFieldsChanged);

            if (bFieldOnFrame)
            {
                this.refreshThisView(sFrameName, nZoomX, nZoomY);
            }
            else if (!this.isCreated() && !this.dataLayout.isHidden()){
                createView();
                return;
            }

            if (this.dataLayout.isHidden())
                return;

            View vChild;
            int nControlWidth;
            int nControlHeight;
            // Child frame heights add to the prediction only outside horizontal runs. A horizontal
            // child clears the flag before its own check, and the flag comes back only after the
            // next non-horizontal child. So children X(h) and then Y both go uncounted, matching
            // createView, which puts Y in X's row.
            boolean bLayoutWithChildFrames = true;
            nPredictedHeight = nOriginalHeight;

            XoneDataLayout vLayout = this.dataLayout;
            if (vLayout == null)
                return;

            for (XoneDataLayout dataChild : vLayout.values())
            {				if (dataChild.isHorizontalLayout() && bLayoutWithChildFrames)
                bLayoutWithChildFrames = false;

                if (dataChild.isContainer()) {
                    // Child frames are found by their "##FRAME##" tag. In this branch
                    // bParentIsHidden is always false, since it was just set from isParentHidden,
                    // which is false here, so each child decides from its own hidden flag.
                    View parent = findViewWithTag("##FRAME##" + dataChild.getPropData().getPropName());

                    if ( parent instanceof EditFramePage ) {
                        EditFramePage viewContainer = (EditFramePage)parent;
                        viewContainer.refreshView(nFactor, hFieldsChanged, nZoomX, nZoomY, bParentIsHidden);
                        if (bLayoutWithChildFrames)
                            nPredictedHeight += viewContainer.getPredictedHeight();
                    } else if ( parent instanceof ContentFramePage) {
                        // A ContentFramePage child gets this frame's resolved and available sizes
                        // and modal flag.
                        nControlWidth = nRealWidth;
                        nControlHeight = nRealHeight;
                        ContentFramePage viewContainer = (ContentFramePage)parent;
                        viewContainer.refreshView(
                                dataObject,
                                nControlWidth,
                                nControlHeight,
                                nMaxWidth,
                                nMaxHeight,
                                false,
                                nFactor,
                                isModalView(),
                                nZoomX,
                                nZoomY,
                                hFieldsChanged
                        );
                        if (bLayoutWithChildFrames)
                            nPredictedHeight += viewContainer.getPredictedHeight();
                    }
                } else if (checkifFieldRefresh(dataChild.getPropData().getPropName(), hFieldsChanged) || bFieldOnFrame) {
                    nControlWidth = nRealWidth;
                    nControlHeight = nRealHeight;
                    vChild = findViewWithTag(dataChild.getPropData().getPropName());

                    if (vChild instanceof IXoneView)
                    {
                        // At factor 1 a refresh failure propagates to the caller. At other factors
                        // the refresh runs with factor 1, and errors are printed and swallowed so
                        // one control cannot stop the rest.
                        if (nFactor == 1)
                            ((IXoneView)vChild).Refresh (getContext(), getApp(), this.vParent, this.dataObject, dataChild, false, null, nControlWidth, nControlHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
                        else
                        {
                            try
                            {
                                ((IXoneView)vChild).Refresh(getContext(), getApp(), this.vParent, this.dataObject, dataChild, false, null, nControlWidth, nControlHeight, nScreenWidth, nScreenHeight, 1, lstBitmaps, nZoomX, nZoomY);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (!dataChild.isHorizontalLayout())
                    bLayoutWithChildFrames=true;
            }
        }
        else
        {
            // Hidden frames are animated out, and a built modal frame enables its surroundings
            // again.
            if (this.vParent != null)
                this.vParent.animateFrame(getContext(), this, dataObject, sFrameName, true, getVisibility());

            if ( isCreated() && isModalFrame() ){
                setModalView(false);
            }
        }
    }

    private boolean isModalFrame() {
        // Both a non-empty "modal" string and a true parsed value are needed.
        if (TextUtils.isEmpty(sModal))
            return false;

        return isModalView();
    }

    private boolean isModalView(){
        return bModal;
    }

    /**
     * Returns the predicted height in pixels of this container.
     * @return the predicted height in pixels
     */
    public int getPredictedHeight() {
        return nPredictedHeight;
    }

    public boolean isDragArea()
    {
        return this.bDragArea;
    }

    public String getDropTarget()
    {
        return this.sDropTarget;
    }

    /**
     * The mask must already be at the view's pixel scale, since touch coordinates index it
     * directly.
     */
    public void setBitmapMask(Bitmap colorMask64) {
        this.bitmapMask = colorMask64;
    }
    /**
     * Check to see if touch happened in a transparent area of the mask image
     */
    public boolean isTouchInTransparentArea(MotionEvent event)
    {
        // Only ACTION_DOWN events strictly inside the mask, one pixel in from each edge, are
        // tested, and a pixel with alpha 0 means transparent. With a 100x50 mask, x = 99.5 is
        // rejected because x must be below 99.
        if (!bIgnoreTouch)
            return false;

        if (this.bitmapMask == null)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN
                && event.getX() > 0.0f && event.getX() < this.bitmapMask.getWidth() - 1
                && event.getY() > 0.0f && event.getY() < this.bitmapMask.getHeight() - 1)
        {
            int nPixel = this.bitmapMask.getPixel((int)event.getX(), (int)event.getY());
            return Color.alpha(nPixel) == 0;
        }

        return false;
    }

    /**
     * The resolved and zoomed size from the last init or refresh.
     */
    public int getRealWidth() {
        return nRealWidth;
    }

    public int getRealHeight() {
        return nRealHeight;
    }

    private boolean isEditViewTheParent() {
        // Also true when the activity is reached through a ContextThemeWrapper, since getActivity
        // unwraps one level.
        Activity activity = getActivity();
        return activity instanceof EditViewHyper;
    }

    private boolean isNotFromFixedGroup() {
        boolean fromFixedGroup = isFromFixedGroup(this);
        return !fromFixedGroup;
    }

    private boolean isFromFixedGroup(ViewParent parent) {
        // Walks the parent chain up to the root and answers true at the first EditFixedGroup.
        if (parent == null)
            return false;

        if (parent instanceof EditFixedGroup)
            return true;

        return isFromFixedGroup(parent.getParent());
    }

    private boolean isCreated() {
        return bIsCreated;
    }

    public <T extends XoneBaseActivity> T getActivity () {
        // Accepts an Activity context or the direct base context of a ContextThemeWrapper; any
        // other context throws UnsupportedOperationException. The cast to the caller's type is
        // unchecked.
        Context context = getContext();
        if ( context instanceof Activity)
            return (T)context;

        if ( context instanceof ContextThemeWrapper)
            return (T)((ContextThemeWrapper)context).getBaseContext();

        throw new UnsupportedOperationException("Cannot get base activity");
    }

    private static IXoneAndroidApp getApp(){
        // The application context of the xoneApp instance, used for ids, base sizes, execution
        // path and company colours.
        return (IXoneAndroidApp) xoneApp.get().getApplicationContext();
    }

    public void handleError(Throwable e){
        // Throws UnsupportedOperationException when no activity can be found from the context.
        getActivity().handleError(e);
    }

    @Override
    public <T extends View> T findControlByName(String sCtrName) {
        // Frames are tried first with the prefixed tag, then controls with the bare name;
        // findViewWithTag searches this view and all its descendants.
        View vCtr = findViewWithTag("##FRAME##" + sCtrName);
        if (vCtr != null)
            return (T)vCtr;
        else
            return (T)findViewWithTag(sCtrName);
    }

    @ScriptAllowed
    public void scrollToTop(Object ... arrArguments) {

        // Frames without a scroll container ignore the call, and the script arguments are not
        // used.
        if (this.vScrollContainer == null)
            return;

        // Posted so the scroll runs on the UI thread after pending layout, when the content size
        // is known.
        post (new Runnable() {

            @Override
            public void run() {

                try
                {
                    if (vScrollContainer == null)
                        return;

                    // A horizontal container scrolls fully left, and a vertical one fully up.
                    if (vScrollContainer instanceof XOneHorizontalScrollView)
                        ((XOneHorizontalScrollView)vScrollContainer).fullScroll(View.FOCUS_LEFT);
                    else if (vScrollContainer instanceof XOneScrollView)
                        ((XOneScrollView)vScrollContainer).fullScroll(View.FOCUS_UP);
                }
                catch (Exception ex)
                {
                    handleError(ex);
                }
            }
        });
    }

    @ScriptAllowed
    public void scrollToBottom(Object ... arrArguments) {

        // Same pattern as scrollToTop, scrolling fully right or fully down instead.
        if (this.vScrollContainer == null)
            return;

        post (new Runnable() {

            @Override
            public void run() {

                try
                {
                    if (vScrollContainer == null)
                        return;

                    if (vScrollContainer instanceof XOneHorizontalScrollView)
                        ((XOneHorizontalScrollView)vScrollContainer).fullScroll(View.FOCUS_RIGHT);
                    else if (vScrollContainer instanceof XOneScrollView)
                        ((XOneScrollView)vScrollContainer).fullScroll(View.FOCUS_DOWN);
                }
                catch (Exception ex)
                {
                    handleError(ex);
                }
            }
        });
    }

    @ScriptAllowed
    public void scrollBy (Object ... arrArguments)
    {
        // Exactly one argument, the distance, is required; the checks run before any scroll
        // container test.
        Utils.CheckNullParameters ("ScrollBy", arrArguments);
        Utils.CheckIncorrectParamCount("ScrollBy", arrArguments, 1);

        String sDimension = StringUtils.SafeToString(arrArguments[0], "0");

        if (this.vScrollContainer == null)
            return;

        // Horizontal containers resolve the distance against the frame's width and scroll by x;
        // vertical ones resolve it against the height and scroll by y. The call is not posted,
        // unlike scrollToTop.
        if (this.vScrollContainer instanceof XOneHorizontalScrollView)
        {
            int nWidth = Utils.getDimensionFromString(
                    getContext(),
                    sDimension,
                    getApp().getBaseWidth(),
                    nRealWidth,
                    nScreenWidth);
            ((XOneHorizontalScrollView) this.vScrollContainer).smoothScrollBy(nWidth, 0);
        }
        else if (this.vScrollContainer instanceof XOneScrollView)
        {
            int nHeight = Utils.getDimensionFromString(
                    getContext(),
                    sDimension,
                    getApp().getBaseHeight(),
                    nRealHeight,
                    nScreenHeight);
            ((XOneScrollView) this.vScrollContainer).smoothScrollBy(0, nHeight);
        }
    }

    @ScriptAllowed
    public void setBackground(Object... arrArguments) throws InterruptedException, IOException {

        // Exactly one argument is required; it is either a colour or an image path.
        Utils.CheckNullParameters("SetBackground", arrArguments);
        Utils.CheckIncorrectParamCount("SetBackground", arrArguments, 1);

        String sBackground = StringUtils.SafeToString(arrArguments[0]);

        // A value whose parsed colour is non-zero becomes the background colour and clears the
        // image. A value that parses to 0, including one the parser rejects and maps to the
        // default 0, is treated as an image path and clears the colour.
        int nColor = StringUtils.SafeToColor(sBackground, 0);

        if (this.cssFrame == null)
            return;

        if (nColor != 0)
        {
            this.cssFrame.sBGColor = sBackground;
            this.cssFrame.imageBackground = null;
        }
        else
        {
            this.cssFrame.sBGColor = null;
            this.cssFrame.imageBackground = sBackground;
        }

        boolean bIsHidden =
                dataLayout.isHidden();

        // Views must be changed on the UI thread, so calls from other threads post an
        // ApplyFormatRunnable instead.
        if (Utils.isUiThread())
            applyFormatToFrame(bIsHidden);
        else
            post(new ApplyFormatRunnable(this, bIsHidden));
    }

    @ScriptAllowed
    public void setVisible(Object ... arrArguments) {

        Utils.CheckNullParameters("SetVisible", arrArguments);
        Utils.CheckIncorrectParamCount("SetVisible", arrArguments, 1);

        // An empty argument leaves visibility unchanged.
        String sVisibility = StringUtils.SafeToString(arrArguments[0], null);

        if (TextUtils.isEmpty(sVisibility))
            return;

        // Any value parsed as true, with true as the default, shows the frame; otherwise it
        // becomes GONE, never INVISIBLE, so it gives up its space. Off the UI thread the change is
        // posted.
        int nVisibility = StringUtils.ParseBoolValue(sVisibility, true) ? View.VISIBLE : View.GONE;
        if (Utils.isUiThread())
            setVisibility(nVisibility);
        else
            post(new SetVisibilityRunnable(this, nVisibility));
    }

}
