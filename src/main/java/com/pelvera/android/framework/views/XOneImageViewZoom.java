/*
 * An image view bound to one property of a data object, whose image, size, padding and options
 * come from that property's attributes. createView stores the container, object, layout, sizes and
 * window zoom in fields and builds the view. Refresh overwrites the same fields and redraws, or
 * runs createView first if creation has not finished. Each picture load tries a local file
 * synchronously and otherwise hands off to an ImageLoadAsyncTask that uses the "cache/media"
 * folder. Refresh work that touches layout is run on the UI thread, directly or by posting a
 * runnable.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ImageLoadAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import xone.utils.StringUtils;

public class XOneImageViewZoom extends com.pelvera.android.framework.views.TouchImageView implements IXoneView, IViewAssignable
{
    /**
     * Set only after createView's internal build returns, so an exception during creation leaves
     * it false and the next Refresh tries full creation again.
     */
    private boolean bIsCreated = false;
    /**
     * Property name from the layout's prop data; it is the key for every attribute lookup and is
     * also stored as the view tag.
     */
    private String sProp;

    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    /**
     * Holds the thmDensity value; it is used when loading files and is passed to the async loader.
     */
    private int nFactor;

    /**
     * Parsed from the "width" and "height" attributes; a negative value makes the layout use
     * WRAP_CONTENT.
     */
    private int nWidth;
    private int nHeight;
    private int nZoomX;
    private int nZoomY;

    private static final String PROP_ATTR_ZOOM_ON_DOUBLE_TAP = "zoom-on-double-tap";

    /**
     * Holds the result of ControlsUtils.isPropertyVisible; when true, no picture is drawn and the
     * background is cleared instead.
     */
    private boolean bDisableVisible;
    private boolean bUseCache;
    /**
     * These options are read only during creation, so Refresh keeps the values from the first
     * build even if the attributes change.
     */
    private boolean bKeepAspectRatio;
    private boolean bAbortOnError;

    private String sErrorImage;

    private IEditBaseContent vParent;

    public XOneImageViewZoom(Context context) {
        super (context);
    }

    public XOneImageViewZoom (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public XOneImageViewZoom (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    /**
     * Of the arguments, only the container, data object, layout, sizes, density and window zoom
     * are stored; the others are not used here. These fields must be set before
     * doCreateViewInternal, which reads all of them.
     */
    public void createView (Context context, IXoneAndroidApp appObject, IEditBaseContent container, IXoneObject dataObj, XoneDataLayout data, Boolean bForceCreate, Boolean bForceJustify, Boolean bForceFormat, Boolean bIgnoresVisibility, IXoneCSSBaseObject item, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int thmDensity, List<FrameBitmapData> listWndZoom, int nWndZoomX, int nWndZoomY) throws Exception {
        this.vParent = container;

        this.dataObject = dataObj;
        this.dataLayout = data;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;

        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = thmDensity;

        this.nZoomX = nWndZoomX;
        this.nZoomY = nWndZoomY;

        this.doCreateViewInternal ();

        bIsCreated = true;
    }

    /**
     * If the view is already created, only the same stored fields are replaced and
     * doRefreshInternal runs. Option flags and the double-tap setting are not read again.
     */
    public void Refresh (Context context, IXoneAndroidApp appObject, IEditBaseContent container, IXoneObject dataObj, XoneDataLayout data, Boolean bIgnoresVisibility, IXoneCSSBaseObject item, int nParentWidth, int nParentHeight,  int nScreenWidth, int nScreenHeight, int thmDensity, List<FrameBitmapData> listWndZoom, int nWndZoomX, int nWndZoomY) throws Exception {
        if (!isCreated()) {
            this.createView(getContext (), appObject, container, dataObj, data, false/*bForceCreate*/, false/*bForceJustify*/, false/*bForceFormat*/, bIgnoresVisibility, item, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, thmDensity, listWndZoom, nWndZoomX, nWndZoomY);
            return;
        }

        this.vParent = container;

        this.dataObject = dataObj;
        this.dataLayout = data;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;

        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = thmDensity;

        this.nZoomX = nWndZoomX;
        this.nZoomY = nWndZoomY;

        doRefreshInternal ();
    }

    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean newEnable) {

    }

	/**
	 * Takes the absolute path of the "path" attribute. If no file exists there, it tries the app's
	 * files folder. It loads the file synchronously when possible, and otherwise starts the async
	 * loader.
	 */
	public void refreshValue (IXoneObject _dataObject, String sProp) throws Exception {
        if (_dataObject == null)
            return;

        String sDrawableFileName = FrameworkUtils.getAbsolutePath(_dataObject.getOwnerApp().getApplicationName(), _dataObject.getOwnerApp().getAppPath(), _dataObject, sProp, _dataObject.FieldPropertyValue(sProp, "path"));
        if (!TextUtils.isEmpty (sDrawableFileName)) {
            File fExists = new File(sDrawableFileName);
            if (!fExists.exists()) {
                String sFileNameReference = _dataObject.FieldPropertyValue(sProp, "path");
                if (TextUtils.isEmpty(sFileNameReference))
                    sFileNameReference = _dataObject.GetRawStringField(sProp);

                // Example: for the reference "img/a.png" this tries appPath + "/files/img/a.png"
                // and keeps it only if that file exists. The reference is the raw field value when
                // "path" is empty.
                String sFileName = _dataObject.getOwnerApp().getAppPath() + "/files/" + sFileNameReference;
                File f = new File(sFileName);
                if (f.exists ())
                    sDrawableFileName = sFileName;
            }
        }

        if (!StringUtils.IsEmptyString(sDrawableFileName)) {
            File f = new File(sDrawableFileName);
            if (f.exists() && f.isFile()) {
                // Uses the current layout-param size, which is already zoom-adjusted, and a factor
                // of 1 rather than nFactor, unlike drawImagePicture.
                if (loadImagePicture(f.getAbsolutePath(), getLayoutParams().width, getLayoutParams().height, 1))
                    return;
            }
        }

        // Runs when there is no path, the file is missing, or the drawable failed to load.
        ImageLoadAsyncTask task = new ImageLoadAsyncTask (_dataObject, sProp, this, "cache/media", nScreenWidth, nScreenHeight, nFactor, bUseCache, bKeepAspectRatio, bAbortOnError, sErrorImage);
        task.execute();
    }

    /**
     * The order matters: sProp must be read before the other attribute lookups, and the layout
     * params are sized before the picture is drawn.
     */
    private void doCreateViewInternal () throws Exception{

        /* Base style for all image views */
        this.setBackgroundResource(0);
        this.setBackgroundColor(0);
        this.setAdjustViewBounds (false);

        // The prop name comes from the layout, not from the data object.
        sProp = dataLayout.getPropData ().getPropName();

        bDisableVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);

        ControlsUtils.applyPaddingToView (this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        nWidth = Utils.getDimensionFromString(getContext (), dataObject.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext (), dataObject.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

        // Defaults when an attribute is missing: no double-tap zoom, cache on, no aspect-ratio
        // lock, no abort on error, and an empty error image.
        boolean bZoomOnDoubleTap = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, PROP_ATTR_ZOOM_ON_DOUBLE_TAP), false);
        bUseCache = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "use-cache"), true);
        bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "keep-aspect-ratio"), false);
        bAbortOnError = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "abort-on-error"), false);
        sErrorImage = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "error-image"), "");

        // The view may not have layout params yet, in which case sizing is skipped and only the
        // picture size below uses nWidth and nHeight.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            if (nWidth >= 0) {
                lp.width = Utils.getZoom(nWidth, nZoomX);
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (nHeight >= 0) {
                lp.height = Utils.getZoom(nHeight, nZoomY);
            } else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            setLayoutParams(lp);
        }
        this.setTag(sProp);

        if (bDisableVisible)
            this.setBackgroundResource(0);
        else {
            Point point = new Point (nWidth, nHeight);
            // With the aspect ratio kept, only the larger side is passed and the other becomes 0.
            // Example: 300x200 gives (300, 0), 200x300 gives (0, 300), and equal sides pick the
            // width.
            if (bKeepAspectRatio) {
                if (nWidth >= nHeight)
                    point = new Point(nWidth, 0);
                else
                    point = new Point(0, nHeight);
            }

            drawImagePicture(Utils.getZoom(point.x, nZoomX), Utils.getZoom(point.y, nZoomY));
        }

        // Applied after the picture is requested, whether it loaded synchronously or is still
        // loading in the background.
        setDoubleTapToZoom(bZoomOnDoubleTap);

        // vParent is used here without a null check, so createView needs a non-null container,
        // unlike doUiUpdate, which checks.
        vParent.animateProperty(getContext (), this, dataObject, sProp, bDisableVisible, this.getVisibility());
    }

    /**
     * Resolves the file through Utils.getResourcesPath with the app name and execution path. A
     * null drawable returns false so the caller can fall back to the async loader.
     */
    private boolean loadImagePicture(String sDrawableFileName, int nWidth, int nHeight, int nFactor) throws IOException {
        IXoneAndroidApp app = xoneApp.get();
        Drawable d = DrawUtils.loadExternalFixedDrawableFile (getContext (), app.getExecutionPath(), Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), sDrawableFileName), 0, nWidth, nHeight, nFactor);

        if (d == null)
            return false;

        this.setImageDrawable (d);

        return true;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    private IXoneObject getDataObject() {
        return this.dataObject;
    }

    /**
     * The image comes from the property's value or its path attribute. An http or https URL is
     * mapped to its local path under "cache/media", so an image already in that folder is loaded
     * synchronously.
     */
    private void drawImagePicture(int nWidth, int nHeight) throws Exception {

        final IXoneObject obj = getDataObject ();
        if (obj == null)
            return;

        String sDrawableFileName = FrameworkUtils.getImageFromValueOrPathAttribute(xoneApp.get(), obj, sProp);
        if (sDrawableFileName.startsWith ("http://") || sDrawableFileName.startsWith ("https://")) {
            sDrawableFileName = ImageLoadAsyncTask.getImagePath (sDrawableFileName, "cache/media");

        }
        if (!StringUtils.IsEmptyString(sDrawableFileName)) {
            File f = new File(sDrawableFileName);
            if (f.exists() && f.isFile()) {
                if (loadImagePicture(f.getAbsolutePath(), nWidth, nHeight, nFactor))
                    return;
            }
        }

        // Used when the value is empty, the cached or local file is missing, or the drawable did
        // not load.
        ImageLoadAsyncTask task = new ImageLoadAsyncTask (obj, sProp, this, "cache/media", nScreenWidth, nScreenHeight, nFactor, bUseCache, bKeepAspectRatio, bAbortOnError, sErrorImage);
        task.execute();
    }

    /**
     * Recomputes visibility, padding and size on the calling thread. Layout changes and drawing
     * are then done in doUiUpdate on the UI thread.
     */
    private void doRefreshInternal () throws Exception {

        bDisableVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);

        ControlsUtils.applyPaddingToView (this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        nWidth = Utils.getDimensionFromString(getContext (), dataObject.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext (), dataObject.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

        if (Utils.isUiThread()) {
            doUiUpdate();
        }
        else {
            post (new DoUiUpdateRunnable(this));
        }
    }

    /**
     * A static nested class holding the view explicitly. Because Runnable.run cannot throw checked
     * exceptions, errors from doUiUpdate are routed to handleError.
     */
    static class DoUiUpdateRunnable implements Runnable {
        private final XOneImageViewZoom vImageViewZoom;

        public DoUiUpdateRunnable (XOneImageViewZoom vImageViewZoom) {
            this.vImageViewZoom = vImageViewZoom;
        }

        @Override
        public void run() {
            try {
                this.vImageViewZoom.doUiUpdate();
            }
            catch (Exception ex) {
                this.vImageViewZoom.handleError(ex);
            }
        }
    }

    /**
     * Repeats the creation-time sizing and drawing with the refreshed fields. It differs in using
     * ControlsUtils.removeBitmapBackground when bDisableVisible is true and in tolerating a null
     * container.
     */
    void doUiUpdate () throws Exception {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            if (nWidth >= 0) {
                lp.width = Utils.getZoom(nWidth, nZoomX);
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (nHeight >= 0) {
                lp.height = Utils.getZoom(nHeight, nZoomY);
            } else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            setLayoutParams (lp);
        }

        if (bDisableVisible)
            ControlsUtils.removeBitmapBackground(this);
        else {
            // The same aspect-ratio rule as at creation: the larger side is kept and the other is
            // passed as 0.
            Point point = new Point (nWidth, nHeight);
            if (bKeepAspectRatio) {
                if (nWidth >= nHeight)
                    point = new Point(nWidth, 0);
                else
                    point = new Point(0, nHeight);
            }

            drawImagePicture(Utils.getZoom(point.x, nZoomX), Utils.getZoom(point.y, nZoomY));
        }

        if (vParent!=null) {
            vParent.animateProperty(getContext(), this, dataObject, sProp, bDisableVisible, this.getVisibility());
        }
    }

    /**
     * Reports the error to the hosting activity when there is one, and otherwise only prints the
     * stack trace.
     */
    void handleError (Throwable throwable) {
        IXoneActivity parent = getActivity ();
        if (parent != null) {
            parent.handleError(throwable);
        }
        else {
            throwable.printStackTrace();
        }
    }

    /**
     * Casts the view's context to the activity type, so error reporting expects the view to be
     * created with an XoneBaseActivity as its context.
     */
    private  <T extends XoneBaseActivity> T getActivity(){
        return (T) getContext();
    }

}
