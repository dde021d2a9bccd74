/*
 * Hosts a signature field. createView stores the data object, layout and size inputs, then init
 * works out the disabled state, padding and zoomed size. init also starts a background load of the
 * image stored in the property and builds a sign/clear button container in the top-end corner. The
 * buttons stay visible while the field's raw value is empty; otherwise a touch fades them in, and
 * a delayed task on the parent's UI handler fades them out. Script calls to setImage and
 * clearImage rewrite the property and post a reload runnable. createView must run before any touch
 * arrives, because vButtons is only assigned in init.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.BackgroundViewLoadTask;
import com.pelvera.android.framework.runnables.LoadSignViewImageRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.util.List;

import xone.utils.StringUtils;

@ScriptAllowed
public class XOneSignView extends FrameLayout implements IXoneView, View.OnTouchListener
{
    /**
     * Size and zoom inputs kept from createView so that init can compute padding, dimensions and
     * button sizes from them.
     */
    private int nParentWidth, nParentHeight,
            nZoomX, nZoomY,
            nScreenWidth, nScreenHeight;
    private String sPropName;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    /**
     * bDisableEdit starts as the caller's flag and init may switch it on; bExternalEnabled is
     * reset to true on every createView.
     */
    private boolean bDisableEdit, bIsCreated, bAbortOnError, bExternalEnabled;
    private IEditBaseContent vParent;
    /**
     * Null until init runs; onTouch dereferences it without a check.
     */
    ViewGroup vButtons;

    public XOneSignView(Context context) {
        super(context);
    }

    public XOneSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneSignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XOneSignView(Context context, AttributeSet attrs,
                         int defStyle, int animID) {
        super(context, attrs, defStyle, animID);
    }

    @Override
    public void createView(Context context,
                           IXoneAndroidApp app,
                           IEditBaseContent layout,
                           IXoneObject objData,
                           XoneDataLayout dataLayout,
                           Boolean bArray,
                           Boolean bPivot,
                           Boolean bPivotNewRow,
                           Boolean bDisabled,
                           IXoneCSSBaseObject css,
                           int nParentWidth,
                           int nParentHeight,
                           int nScreenWidth,
                           int nScreenHeight,
                           int nLayoutAreaHeight,
                           List<FrameBitmapData> listBitmaps,
                           int nZoomX,
                           int nZoomY) throws Exception
    {
        // Stays false until init completes, so isCreated reports false during a rebuild and after
        // an exception thrown by init.
        bIsCreated = false;
        bExternalEnabled = true;

        vParent = layout;
        dataObject = objData;
        this.dataLayout = dataLayout;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        // Key for every FieldPropertyValue lookup in init and for the property writes in setImage
        // and clearImage; it also becomes the view tag.
        sPropName = this.dataLayout.getPropData().getPropName();
        bDisableEdit = bDisabled;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        init();

    }

    @Override
    public void Refresh(final Context context,
                        IXoneAndroidApp app,
                        IEditBaseContent layout,
                        IXoneObject objData,
                        XoneDataLayout dataLayout,
                        Boolean bDisabled,
                        IXoneCSSBaseObject css,
                        int nParentWidth,
                        int nParentHeight,
                        int nScreenWidth,
                        int nScreenHeight,
                        int nLayoutAreaHeight,
                        List<FrameBitmapData> listBitmaps,
                        int nZoomX,
                        int nZoomY) throws Exception
    {
        // Refresh simply rebuilds; the array and pivot flags are passed as false and createView
        // does not read them.
        createView(context, app, layout, objData, dataLayout, false, false, false, bDisabled, css, nParentWidth,
                nParentHeight, nScreenWidth, nScreenHeight, nLayoutAreaHeight, listBitmaps, nZoomX, nZoomY);
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean b) {
        bExternalEnabled = b;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fade-in and the delayed hide are only scheduled when the container is hidden, so touches
        // while it is visible queue no extra hide tasks.
        if (vButtons.getVisibility() == View.GONE)
        {
            vButtons.setAnimation(TransitionManager.createAnimation(getContext(), "##ALPHA_IN##", 300));
            vButtons.setVisibility(View.VISIBLE);

            // Without a parent UI handler the buttons, once shown by a touch, stay visible.
            if (vParent != null && vParent.getUiHandler() != null) {

                vParent.getUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vButtons.setAnimation(TransitionManager.createAnimation(getContext(), "##ALPHA_OUT##", 1000));
                        vButtons.setVisibility(View.GONE);
                    }

                }, 2000);
            }
        }

        // Returning false leaves the touch unconsumed, so the view's normal touch handling still
        // runs.
        return false;
    }

    private void init() throws Exception
    {
        // The result is used as the gone flag further down: when true, the view is hidden and its
        // background dropped.
        boolean bGone = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sPropName);

        // Editing is disabled if the caller asked for it, else if the external flag is off, else
        // if the property's disabled rule says so; each later check runs only while still enabled.
        if (!bDisableEdit)
            bDisableEdit = !bExternalEnabled;

        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

        ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth,
                nScreenHeight, nZoomX, nZoomY);

        final int nCalculatedWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"),
                xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);

        final int nCalculatedHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"),
                xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

        bAbortOnError = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "abort-on-error"), false);

        // Mutates the layout params already assigned to this view; a negative computed size falls
        // back to WRAP_CONTENT instead of being zoomed.
        ViewGroup.LayoutParams lp = getLayoutParams();

        if (nCalculatedWidth >= 0)
            lp.width = Utils.getZoom(nCalculatedWidth, nZoomX);
        else
        {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (nCalculatedHeight >= 0)
            lp.height = Utils.getZoom(nCalculatedHeight, nZoomY);
        else
        {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(lp);

        setTag(sPropName);

       // The image load is started before the button container is added, so both proceed
       // independently.
       loadBackgroundImage();

        createButtonsContainer();

        // An empty raw value means nothing is stored yet, so the buttons are shown permanently;
        // with a value they stay hidden until a touch.
        if (TextUtils.isEmpty(dataObject.GetRawStringField(sPropName)))
            vButtons.setVisibility(View.VISIBLE);
        else
            vButtons.setVisibility(View.GONE);

        setOnTouchListener(this);

        // Besides hiding the view, the background drawable is cleared.
        if (bGone)
        {
            setVisibility(View.GONE);
            setBackgroundDrawable(null);
        }
        else
        {
            setVisibility(View.VISIBLE);
        }

        bIsCreated = true;
    }

    private void createButtonsContainer() throws Exception
    {
        // Looking the container up by id first means a rebuild through Refresh reuses the existing
        // buttons instead of stacking new ones; they keep the disabled state from when they were
        // first made.
        vButtons = (ViewGroup)findViewById(R.id.signbuttonsframe);

        if (vButtons == null)
        {
            vButtons = new LinearLayout(getContext());
            vButtons.setId(R.id.signbuttonsframe);
            FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The container sits in the top-end corner, with a margin of 5 converted to pixels on
            // each side.
            flParams.gravity = Gravity.END | Gravity.TOP;

            final int nPadding =  (int) (Utils.toPixels(getContext(), 5));
            flParams.setMargins(nPadding, nPadding, nPadding, nPadding);
            addView(vButtons, flParams);

            // Both buttons take their size from the img-width and img-height properties; img-sign
            // and img-delete select each button's image, and the drawables given are passed
            // alongside.
            ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName,
                    R.id.signbuttonshut, R.drawable.signbutton, "img-width", "img-height", "img-sign", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

            ControlsUtils.createCustomButton(vButtons, getContext(), dataObject, vParent, sPropName,
                    R.id.signbuttonclear, R.drawable.cancel, "img-width", "img-height", "img-delete", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

        }
    }

    public void loadBackgroundImage() throws Exception
    {
        // The task gets this view, the property name, the abort-on-error flag and a cache/media
        // directory; on Honeycomb and later it runs on the shared background-view executor, on
        // older versions through plain execute.
        BackgroundViewLoadTask task = new BackgroundViewLoadTask(dataObject, this,
                dataLayout.getPropData().getPropName(), null, true, false, false, bAbortOnError, "cache/media");

        // Load background threaded
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(XOneExecutor.getBackgroundViewLoaderExecutor());
        else
            task.execute();
    }

    @ScriptAllowed
    public void setImage(Object...objects) throws Exception
    {
        // Exactly one non-null argument is required: the file name.
        Utils.CheckNullParameters("SetImage", objects);
        Utils.CheckIncorrectParamCount("SetImage", objects, 1);

        // A null-safe conversion to a string, defaulting to empty.
        final String sFileName = StringUtils.SafeToString(objects[0], "");

        xoneApp app = xoneApp.get();
        // The file is resolved against the app name and execution path before the data object is
        // checked, so resolution happens even when no object is bound.
        final File file = Utils.getFile(app.getAppName(), app.getExecutionPath(), sFileName, false, 1);

        if (dataObject == null) return;

        // Carico
        dataObject.SetPropertyValue(sPropName, file.getAbsolutePath());

        // The reload runs through post, so it executes on the UI thread after the current message,
        // once the property is already updated.
        post(new LoadSignViewImageRunnable(this));
    }

    @ScriptAllowed
    public void clearImage() throws Exception
    {
        if (dataObject == null) return;

        // Storing null empties the field; the reload runnable then refreshes the view from that
        // state.
        dataObject.SetPropertyValue(sPropName, null);
        post(new LoadSignViewImageRunnable(this));
    }

    public void handleError(final Throwable e)
    {
        final Context context = getContext();

        // Errors go to the context when it implements IErrorHandler; otherwise only the stack
        // trace is printed.
        if ((context != null) && (context instanceof IErrorHandler))
        {
            ((IErrorHandler)context).handleError(e);
        }
        else
        {
            e.printStackTrace();
        }
    }
}
