/*
 * Shows an image bound to one property of a data object and reloads it when that object or its
 * layout changes. createView stores the context values, reads the property's attributes, sizes the
 * view and draws the first picture through doCreateView; Refresh calls createView until bIsCreated
 * is set, and after that it goes through doRefresh and doUiUpdate. A picture is taken straight
 * from a local file when one exists; otherwise an ImageLoadAsyncTask using the "cache/media"
 * folder is started. Script calls can replace or clear the picture through setImage and
 * clearImage, and work is moved to the UI thread with post when the caller is on another thread.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ImageLoadAsyncTask;
import com.pelvera.android.framework.runnables.ExecuteAsyncTaskRunnable;
import com.pelvera.android.framework.runnables.SetImageDrawableRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.svgparser.SvgDrawable;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import xone.utils.StringUtils;

@ScriptAllowed
public class XOneImageView extends AppCompatImageView implements IXoneView, IViewAssignable, IXoneViewInfo
{	
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private int nFactor;
	private int nZoomX;
	private int nZoomY;
	/**
	 * Name of the bound property, taken from the layout in createView; Refresh keeps it and does
	 * not read it again.
	 */
	private String sProp;
	/**
	 * Set from ControlsUtils.isPropertyVisible; when true, no picture is drawn and the background
	 * is cleared instead.
	 */
	private boolean bDisableVisible;
	/**
	 * Set only at the very end of doCreateView, so if creation throws partway, the next Refresh
	 * calls createView again.
	 */
	private boolean bIsCreated;
	private boolean bUseCache;
	private boolean bKeepAspectRatio;
	private boolean bAbortOnError;
	private boolean bAnalyzeExifMetadata;
	/**
	 * Unzoomed size from the "width" and "height" attributes; a negative value makes the layout
	 * use WRAP_CONTENT.
	 */
	private int nWidth;
	private int nHeight;
	private String sErrorImage;
	/**
	 * Created lazily by getXoneViewInfo and then reused, so it holds the sProp and dataObject
	 * values from its first call.
	 */
	private XoneViewInfo info;
	
	public XOneImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}

	public XOneImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	public XOneImageView(Context context) 
	{
		super(context);
		init();
	}

	@Override
	public void createView(Context context, IXoneAndroidApp ownerapp,
			IEditBaseContent vParent, IXoneObject dataObject,
			XoneDataLayout dataLayout, Boolean bDisableMenus,
			Boolean bForceInvisible, Boolean bInsideGenericForm,
			Boolean bInsideGridTemplate, IXoneCSSBaseObject cssItem,
			int nParentWidth, int nParentHeight, 
			int nScreenWidth, int nScreenHeight, int nFactor,
			List<FrameBitmapData> vFrameSources,
			int nZoomX, int nZoomY) throws Exception 
	{
		// Resource 0 removes any background resource before the transparent colour is applied.
		this.setBackgroundResource(0);
		
		setBackgroundColor(Color.TRANSPARENT);
		setAdjustViewBounds(false);
        // Auxiliar assignations

        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        
        sProp = dataLayout.getPropData().getPropName();
        // The property name must be read before this check and before doCreateView, because both
        // use sProp.
        bDisableVisible = ControlsUtils.isPropertyVisible(this.dataObject, this.dataLayout, sProp);

        doCreateView();
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp ownerapp,
			IEditBaseContent vParent, IXoneObject dataObject,
			XoneDataLayout dataLayout, Boolean bForceInvisible,
			IXoneCSSBaseObject cssItem,
			int nParentWidth, int nParentHeight, 
			int nScreenWidth, int nScreenHeight, int nFactor,
			List<FrameBitmapData> vFrameSources,
			int nZoomX, int nZoomY) throws Exception 
	{
		// Before the first successful creation there are no attributes or layout values to
		// refresh, so the whole creation path runs and returns.
		if(!bIsCreated)
		{
			// No Created, now we create
			createView(getContext(), ownerapp, vParent, dataObject, dataLayout, false, false, false, bForceInvisible, cssItem,
						nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, vFrameSources, nZoomX, nZoomY);
			return;
		}
        
        // Auxiliar assignations
        
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        // Visibility is checked again with the new object and layout, while sProp keeps its value
        // from creation.
        bDisableVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);
        
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        
        doRefresh();		
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
		
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
        return null;
	}
	
	@Override
    public boolean isCreated() 
	{
        return bIsCreated;
    }

	@Override
	public void refreshValue(final IXoneObject dataObject, final String sProp) throws Exception 
	{
		// Views may only be changed on the UI thread; from any other thread the work is posted,
		// and its exceptions go to handleError because nothing can catch them there.
		if(Utils.isUiThread())
			refreshValueInternal(dataObject, sProp);
		else
		{
			post(new Runnable() {
				
				@Override
				public void run() {
					
					try
					{
						refreshValueInternal(dataObject, sProp);
					}
					catch (Exception e) 
					{
						handleError(e);
					}					
				}
			});
		}
	}
	
	/**
	 * Tries the "path" attribute first and then a file under the app's "/files/" folder; if a
	 * regular file is found it is shown at once, and otherwise the asynchronous loader resolves
	 * the value.
	 */
	void refreshValueInternal(IXoneObject dataObject, String sProp) throws Exception
	{		
		String sNewPath = null;
		if(dataObject != null)
		{
			sNewPath = FrameworkUtils.getAbsolutePath(dataObject.getOwnerApp().getApplicationName(),
													  dataObject.getOwnerApp().getAppPath(),
													  dataObject,
													  sProp,
													  dataObject.FieldPropertyValue(sProp, "path"));
			
			// When the resolved absolute path does not exist, the file name is taken from the
			// "path" attribute or, if that is empty, from the raw field value, and looked up under
			// appPath + "/files/".
			if(!TextUtils.isEmpty(sNewPath))
			{
				File fNew = new File(sNewPath);
				if(!fNew.exists())
				{
					//Fallback a /files/
					String sFilesPath = null;
					String sFile = dataObject.FieldPropertyValue(sProp, "path");
					if(TextUtils.isEmpty(sFile))
						sFile = dataObject.GetRawStringField(sProp);

					sFilesPath = dataObject.getOwnerApp().getAppPath() + "/files/" + sFile;

					fNew = new File(sFilesPath);
					if(fNew.exists())
						sNewPath = sFilesPath;
				}
			}
		}

        if(!StringUtils.IsEmptyString(sNewPath))
        {
            File f = new File(sNewPath);
            if(f.exists() && f.isFile())
            {
                // Trying to refresh the picture with the new
            	// value.
    			if(loadImagePicture(f.getAbsolutePath(), getLayoutParams().width, getLayoutParams().height))
    			{
    				// loadImagePicture always returns true, so once a regular file exists the
    				// asynchronous load is skipped.
    				return;
    			}
            }
        }

		ImageLoadAsyncTask imageTask = new ImageLoadAsyncTask(dataObject, sProp, this,
                                         "cache/media", nScreenWidth,
                                         nScreenHeight, nFactor, bUseCache, bKeepAspectRatio, bAbortOnError, sErrorImage);

		// An AsyncTask has to be started from the UI thread, so from other threads the start is
		// posted through ExecuteAsyncTaskRunnable.
		if(Utils.isUiThread())
		{
			imageTask.execute();
		}
		else
		{
			post(new ExecuteAsyncTaskRunnable(imageTask));
		}
	}
	
	public XoneViewInfo getXoneViewInfo()
	{
		if(info == null)
			info = new XoneViewInfo("prop", sProp, dataObject);
		
		return info;
	}

	private void init()
    {
		// Each instance gets the same fixed id, R.id.editimagebutton.
		setId(R.id.editimagebutton);        
    }
	
	private void doCreateView() throws Exception
	{
		///////////////////////////////////
		// Begin Load interface
		
		// Interface Load
		ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        // Attribute defaults: EXIF analysis, keep-aspect-ratio and abort-on-error are off unless
        // set, error-image is empty and use-cache is on; doRefresh reads width and height again
        // but none of these.
        bAnalyzeExifMetadata = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "analyze-exif-metadata"), false);
        bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "keep-aspect-ratio"), false);
        bAbortOnError = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "abort-on-error"), false);
        sErrorImage = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "error-image"), "");
		nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
		bUseCache = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "use-cache"), true);
		
		ViewGroup.LayoutParams vLayoutParams = getLayoutParams();
		int nW = nWidth;
		
		// Size is applied only when the view already has layout params. For example, width "100"
		// with nZoomX gives Utils.getZoom(100, nZoomX), while a negative width gives WRAP_CONTENT.
		if(vLayoutParams != null)
		{
			if(nW >= 0)
				vLayoutParams.width = Utils.getZoom(nW, nZoomX);
			else
				vLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	
			int nH = nHeight;
			if(nH >= 0)	
				vLayoutParams.height = Utils.getZoom(nH, nZoomY);
			else
				vLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	
			setLayoutParams(vLayoutParams);
			
		}
        // The property name is stored as the view tag.
        setTag(sProp);		
        		
		// Drawing Image
		if(bDisableVisible)
		{
			setBackgroundResource(0);
		}
    	else
			drawImagePicture();
		
		// Assign Callbacks
		if(dataObject.getEventCallback("onclick", sProp) != null)
			this.setOnClickListener(vParent);

		if(dataObject.getEventCallback("onlongclick", sProp) != null)
			this.setOnLongClickListener(vParent);

        if (vParent != null)
            vParent.animateProperty(getContext(), this, dataObject, sProp, bDisableVisible, getVisibility());
		// End Load interface
        
        bIsCreated = true;
	}

	/**
	 * Always returns true. A null or empty path gives a null drawable, which removes the current
	 * picture.
	 */
	private boolean loadImagePicture(String sPath, int nW, int nH) throws IOException
	{
		Drawable imageDrawable = getImageDrawable(sPath, nW, nH);
		// An SvgDrawable makes the view use a software layer, so the SVG is drawn without hardware
		// acceleration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			if (imageDrawable instanceof SvgDrawable) 
			{
				setLayerType(LAYER_TYPE_SOFTWARE, null);
			}            
		}
		setImageDrawable(imageDrawable);
		return true;
	}
	
	private Drawable getImageDrawable(String sPath, int nW, int nH) throws IOException
	{
		if(TextUtils.isEmpty(sPath))
			return null;

		IXoneAndroidApp app = xoneApp.get();
		
		// With EXIF analysis on, a "rotated_" copy is written next to the file. If rotation was
		// needed, the original is deleted and the rotated copy is copied over it, so the file on
		// disk is changed for good and the "rotated_" copy stays next to it.
		if(bAnalyzeExifMetadata && !TextUtils.isEmpty(sPath))
		{
			File original = new File(sPath);
			File rotated = new File(original.getParentFile(), "rotated_" + original.getName());
			boolean rot = XOnePhotoView.analyzeExifMetadataAndRotate(original, rotated);
			if(rot)
			{
				if (!original.delete())
					throw new IOException("Cannot delete file " + original.getAbsolutePath());
				Utils.copyFile(rotated, original);
			}
		}

		// With keep-aspect-ratio on, the height limit is passed as 0, so only the width nW limits
		// the loaded drawable.
		if(bKeepAspectRatio)
		{
			return DrawUtils.loadExternalFixedDrawableFile(getContext(), app.getExecutionPath(), Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), sPath), 0, nW, 0, nFactor);
		}
		else
		{
			return DrawUtils.loadExternalFixedDrawableFile(getContext(), app.getExecutionPath(), Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), sPath), 0, nW, nH, nFactor);
		}
	}
	
	private void drawImagePicture() throws Exception
	{
        ///////////////////////////////////
        // Begin Draw picture in image
		int nW = Utils.getZoom(nWidth, nZoomX);
		int nH = Utils.getZoom(nHeight, nZoomY);
		
        IXoneAndroidApp app = xoneApp.get();
        if(dataObject == null)
        	return;

        String sPath = FrameworkUtils.getImageFromValueOrPathAttribute(app, dataObject, sProp);
        // Remote URLs are mapped to their expected file in the "cache/media" folder; the checks
        // below decide whether that file is already there.
        if (sPath.startsWith("http://") || sPath.startsWith("https://"))
        {
            sPath = ImageLoadAsyncTask.getImagePath(sPath, "cache/media");
    	}
        if (TextUtils.isEmpty(sPath))
        {
			// When no path can be resolved, the raw value may itself be a Uri, which is shown
			// directly, or text naming a file to search for in the app directories.
			Object objValue = dataObject.GetPropertyValue(sProp);
			if (objValue instanceof Uri)
			{
				setImageURI((Uri)objValue);
				return;
			}
			else if (objValue instanceof CharSequence)
			{
				File f = Utils.getFileFromAllDirectoriesSafe(app.getAppName(), app.getExecutionPath(), objValue.toString());
				if (f != null)
				{
					sPath = f.getAbsolutePath();
				}
			}
		}

    	// An empty path clears the picture and starts no asynchronous load.
    	if(TextUtils.isEmpty(sPath))
    	{
    		loadImagePicture(null, nW, nH);
    		return;
    	}
    	else
    	{
	    	File f = new File(sPath);
	    	if(f.exists() && f.isFile())
	    	{
	    		// A zero-byte file is only logged; the method returns without drawing or
	    		// reloading, so the previous picture stays.
	    		if (f.length() <= 0)
				{
					Utils.DebugLog("XOneAndroidFramework", "Attempting to load image file " + f.getAbsolutePath() + " but it has a size of 0 bytes");
	    			return;
				}
	    		else
	    		{
	    			// La ruta existe, es fichero
	    			// Aparentemente existe y es un fichero normal
	    			if(loadImagePicture(f.getAbsolutePath(), nW, nH))
	    			{
	    				return;
	    			}					    		
					// Error repintando el contenido, recargamos.
	    		}
	    	}
    	}
    	
    	// Reached when the path points to a missing file or to something that is not a regular
    	// file; the task runs right away, so this method must be called on the UI thread.
    	ImageLoadAsyncTask imageTask = new ImageLoadAsyncTask(dataObject, sProp, this,
                                    "cache/media", nScreenWidth,
                                    nScreenHeight, nFactor, bUseCache, bKeepAspectRatio, bAbortOnError, sErrorImage);
    	                    
		imageTask.execute();
        // End Draw picture in image
	}

	/**
	 * Recomputes padding and size from the current attributes on the calling thread, then runs the
	 * layout and drawing changes on the UI thread.
	 */
	private void doRefresh() throws Exception
	{
		IXoneAndroidApp app = xoneApp.get();

		ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"), app.getBaseHeight(), nParentHeight, nScreenHeight);
        
        if(Utils.isUiThread())
        {
            doUiUpdate();
        }
        else
        {
        	post(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						doUiUpdate();
					}
					catch(Exception e)
					{
						handleError(e);
					}					
				}
			});
        }
	}
	
	/**
	 * Unlike doCreateView, this reads the layout params without a null check, so it depends on the
	 * view already being attached with params.
	 */
	void doUiUpdate() throws Exception
	{
        ViewGroup.LayoutParams vLayoutParams = getLayoutParams();
        int nW = nWidth;
        if(nW >= 0)
        	vLayoutParams.width = Utils.getZoom(nW, nZoomX);
        else
        	vLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        int nH = nHeight;
        if(nH >= 0)	
        	vLayoutParams.height = Utils.getZoom(nH, nZoomY);
        else
        	vLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		setLayoutParams(vLayoutParams);	        

		// When the flag is set, the bitmap background is removed in place of drawing; any failure
		// is passed to the caller.
		if(bDisableVisible)
		{
			try
			{
				ControlsUtils.removeBitmapBackground(this);
			}
			catch(Exception e)
			{
				throw e;
			}
		}
    	else
			drawImagePicture();
		
    	// The parent gets the same animation call as at creation, with the current visibility.
    	if (vParent != null)
            vParent.animateProperty(getContext(), this, dataObject, sProp, bDisableVisible, getVisibility());
	}
    
    /**
     * The context is cast to the caller's chosen subtype without a check; if the context is not of
     * that type, a ClassCastException is thrown.
     */
    public <T extends XoneBaseActivity> T getActivity()
    {
    	return (T) this.getContext();
    }
    
    /**
     * Errors go to the hosting activity when there is one; otherwise only the stack trace is
     * printed.
     */
    public void handleError(Throwable error)
    {
    	IXoneActivity activity = getActivity();
    	if(activity != null)
    	{
    		activity.handleError(error);
    	}
    	else
    	{
    		error.printStackTrace();
    	}
    }
    
    /**
     * Takes exactly one non-null parameter, the file name, which Utils.getFile resolves against
     * the app's execution path. Off the UI thread the drawable is loaded on the calling thread and
     * only the final set is posted.
     */
    @ScriptAllowed
    public void setImage(Object... params) throws IOException
    {
    	Utils.CheckNullParameters("SetImage", params);
        Utils.CheckIncorrectParamCount("SetImage", params, 1);
        String fileRes = StringUtils.SafeToString(params[0], "");
        
        xoneApp app = xoneApp.get();
        File file = Utils.getFile(app.getAppName(), app.getExecutionPath(), fileRes, false, 1);
        if (Utils.isUiThread())
        {
        	if (!loadImagePicture(file.getAbsolutePath(), Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY)))
        		throw new IOException("Cannot load image file " + file.getAbsolutePath());
        }
        else
        {
        	Drawable image = getImageDrawable(file.getAbsolutePath(), Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        	post(new SetImageDrawableRunnable(this, image));
        }
    }

    /**
     * On the UI thread both the background and the image drawable are cleared; from other threads
     * the work is posted as a SetImageDrawableRunnable holding a null drawable.
     */
    @ScriptAllowed
    public void clearImage()
    {
        if (Utils.isUiThread())
        {
            // setBackground exists only from Jelly Bean on, so older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                setBackground(null);
            else
                setBackgroundDrawable(null);
            setImageDrawable(null);
        }
        else
            post(new SetImageDrawableRunnable(this, null));
    }
}
