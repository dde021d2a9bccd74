/*
 * Wraps an Android WebView in a FrameLayout as a data-bound control whose content comes from one
 * field of a data object. createView or Refresh stores the layout geometry and the data object.
 * doCreate then reads the field's properties (size, link handling, credentials, encoding, zoom,
 * error image), builds a progress bar and an ExtendedWebView, and posts this object so run() can
 * configure WebSettings, attach the clients and do the first load on the UI thread. The
 * script-callable methods forward navigation, zoom, capture, favicon and print requests to the
 * inner web view. Most of them check Utils.isUiThread, then either call directly or post or wait
 * through runOnUiThreadAndWait. sValue holds the field content that reload passes to loadInternal,
 * and mapPrintJobs tracks print jobs by name.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.asynctasks.BackgroundViewLoadTask;
import com.pelvera.android.framework.listeners.WebViewDownloadListener;
import com.pelvera.android.framework.webclients.XOneWebChromeClient;
import com.pelvera.android.framework.webclients.XOneWebClient;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.mozilla.javascript.Function;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneWebView extends FrameLayout implements IXoneView , View.OnTouchListener , View.OnKeyListener , IDisposable , Runnable
{
	/**
	 * Owning content container. It supplies the UI handler in createView and receives this view
	 * through addViewToContentList once run() has finished setup.
	 */
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	/**
	 * Lock flag for the inner web view. Refresh first resets it from its argument, then doCreate
	 * and doRefresh can only turn it from false to true, using bExternalEnabled and the property's
	 * disabled state.
	 */
	private boolean bDisableEdit;

	/**
	 * Parent container and screen sizes, used as references when the width, height and padding
	 * property strings are resolved into pixels.
	 */
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	/**
	 * Zoom factors applied through Utils.getZoom to the resolved width and height before they go
	 * into the layout params.
	 */
	private int nZoomX;
	private int nZoomY;
	/**
	 * Written by setExternalEnabled. createView resets it to true, and when it is false, doCreate
	 * and doRefresh lock the web view.
	 */
	private boolean bExternalEnabled;
	private XOneWebChromeClient webChromeClient;
	
	/**
	 * While true, reload() returns at once, so both doRefresh and script reload calls skip
	 * loading; load() still loads because it calls loadInternal directly.
	 */
	private boolean bReloadLocked;
	
	/**
	 * Raw field value shown by the control. loadInternal loads it as a URL when URLUtil accepts it
	 * and renders it as HTML otherwise.
	 */
	String sValue;
	private String sPropName;
	/**
	 * Set only at the very end of doCreate. A hidden layout returns from doCreate early and leaves
	 * it false, so the next Refresh runs the full createView path again instead of doRefresh.
	 */
	private boolean bIsCreated;
	private ProgressBar vProgressBar;
	/**
	 * Inner web view, built in doCreate. Nearly every script method dereferences it, so they must
	 * be called after creation.
	 */
	ExtendedWebView vExtendedWebView;
	XOneWebClient webClient;	
	private boolean bHandleLinks = true;
	private String sLinkHandlerCallbackNode;
	/**
	 * Extensions for link handling, parsed by SafeToStringArray from the semicolon-separated
	 * handle-links-ext property, or null when the property is missing.
	 */
	private String[] sHandleLinksExtensions = null;
	private Handler handler;
	private String sErrorImage;
	/**
	 * Only when true does onKey consume the Back key to step back through the page history.
	 */
	private boolean bEnableBackKey = false;
	private boolean bZoomControls = true;	

	/**
	 * Charset that loadInternal passes to loadDataWithBaseURL for non-URL content. It is read from
	 * the encoding property, with "UTF-8" given as the SafeToString fallback.
	 */
	String sEncoding;
	private String sWebViewUsername;
	private String sWebViewPassword;
	/**
	 * Initial scale for setInitialScale in run(), parsed from the zoom property with 1 as the
	 * fallback when the value is not a number.
	 */
	private int nZoom;
    /**
     * Print jobs keyed by job name. The map is created lazily by addPrintJobInternal, and adding a
     * job under an existing name replaces the earlier entry.
     */
    private HashMap<String, Object> mapPrintJobs;
		
	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}
	
	public XOneWebView(Context context) {
		super(context);
	}
	
	public XOneWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public XOneWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public XOneWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Replacing the page with about:blank ends the current page's content while the view is
		// off the window.
		if (this.vExtendedWebView != null)
		    this.vExtendedWebView.loadUrl("about:blank");
		    
		super.onDetachedFromWindow();
	}
	
	/**
	 * Drops only references to strings and the data object. The web view and its clients are left
	 * in place, and the method always returns true.
	 */
	@Override
	public boolean dispose()
	{		
	    sHandleLinksExtensions = null;	    
	    sLinkHandlerCallbackNode = null;		
		sWebViewUsername = null;
		sWebViewPassword = null;
		dataObject = null;
        sPropName = null;
		sValue = null;		
 	    return true;
	}

	@Override
	public boolean isCreated() {
		return this.bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
		bExternalEnabled = bEnabled;
	    // Takes effect on the web view at once. doCreate and doRefresh apply it again through
	    // bDisableEdit.
	    vExtendedWebView.setLocked(!bEnabled);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    // Check if the key event was the Back key and if there's history
	    if(bEnableBackKey && ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) && (((WebView)v).canGoBack())) {
	        ((WebView)v).goBack();
	        return true;            
	    }
	    
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return false;		
	}
	
	@Override
	public void createView(Context mContext,
			IXoneAndroidApp xoneApp,
			IEditBaseContent Parent,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean bFlag1,
			Boolean bFlag2,
			Boolean bFlag3,
			Boolean bDisableEdit,
			IXoneCSSBaseObject CSSItem,
			int nParentContainerWidth,
			int nParentContainerHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nColumns,
			List<FrameBitmapData> vFrameBitmaps,
			int nZoomX,
			int nZoomY) throws Exception {
		
		// Cleared first, so if doCreate throws partway through, the view stays marked as not
		// created and a later Refresh tries creation again.
		this.bIsCreated = false;
		this.vParent = Parent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bDisableEdit;
		this.nParentWidth = nParentContainerWidth;
		this.nParentHeight = nParentContainerHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		// Reset on every creation, so an earlier setExternalEnabled(false) does not carry over
		// into this doCreate.
		this.bExternalEnabled = true;
		// Requires the layout's prop data, and on the next line the parent's UI handler; both are
		// dereferenced without a check.
		this.sPropName = dataLayout.getPropData().getPropName();
		this.handler = Parent.getUiHandler();
		
		this.doCreate();
	}
	
	@Override
	public void Refresh(Context mContext,
			IXoneAndroidApp xoneApp,
			IEditBaseContent Parent,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean bHideEmptyItem,
			IXoneCSSBaseObject CSSItem,
			int nParentContainerWidth,
			int nParentContainerHeight,
			int nScreenWidth,
			int nScreenHeight,
			int nColumns,
			List<FrameBitmapData> vFrameBitmaps,
			int nZoomX,
			int nZoomY) throws Exception {
		
		// On the first call, or after a creation that stopped at a hidden layout, this delegates
		// to createView and passes bHideEmptyItem in the bDisableEdit position. Later calls copy
		// the new context and only run doRefresh.
		if(!this.isCreated())
			this.createView(
					mContext,
					xoneApp,
					Parent,
					dataObject,
					dataLayout,
					false,
					false,
					false,
					bHideEmptyItem,
					CSSItem,
					nParentContainerWidth,
					nParentContainerHeight,
					nScreenWidth,
					nScreenHeight,
					nColumns,
					vFrameBitmaps,
					nZoomX,
					nZoomY);
		else
			{
				this.vParent = Parent;
				this.dataObject = dataObject;
				this.dataLayout = dataLayout;
				// bHideEmptyItem is used as the disable-edit flag here, the same way as on the
				// createView path above.
				this.bDisableEdit = bHideEmptyItem;
				this.nParentWidth = nParentContainerWidth;
				this.nParentHeight = nParentContainerHeight;
				this.nScreenWidth = nScreenWidth;
				this.nScreenHeight = nScreenHeight;
				this.nZoomX = nZoomX;
				this.nZoomY = nZoomY;
				
				this.doRefresh();
			}
	}	
	
	@ScriptAllowed
	public void lockReload ()
	{
	    this.bReloadLocked = true;
	}

	@ScriptAllowed
	public void unlockReload ()
	{
	    this.bReloadLocked = false;
	}

	@ScriptAllowed
	public void load (Object ... params)
	{
	    // Exactly one argument is required and it must not be null. The value is loaded without
	    // being stored in the sValue field (the local name shadows it), so a later reload goes
	    // back to the field's content.
	    Utils.CheckNullParameters ("Load", params);
        Utils.CheckIncorrectParamCount ("Load", params,  1);
		
		String sValue = StringUtils.SafeToString (params[0],  null);
		this.loadInternal (sValue);
	}
	
	@ScriptAllowed
	public void reload ()
	{
	    if (this.bReloadLocked)
	        return;
	    
		this.loadInternal (this.sValue);
	}
	
	@ScriptAllowed
	public void clearNavigationHistory ()
	{
	    // This is the pattern for void actions: on the UI thread the call is made at once;
	    // otherwise it is posted to this view and the method returns before it has run.
	    if (Utils.isUiThread ())
	        this.vExtendedWebView.clearHistory ();
	    else
	        this.post (new Runnable ()
        {
            
            @Override
            public void run ()
            {
                XOneWebView.this.vExtendedWebView.clearHistory ();                
            }
        });
	}	

	@ScriptAllowed
	public void clearCache ()
	{
	    if (Utils.isUiThread ())
	        this.vExtendedWebView.clearCache (true);
	    else
	        this.post (new Runnable ()
	        {
	            
	            @Override
	            public void run ()
	            {
	                XOneWebView.this.vExtendedWebView.clearCache (true);                
	            }
	        });

	}	

	@ScriptAllowed
	public void canGoBackOrForward (Object ... params)
	{
	    Utils.CheckIncorrectParamCount ("CanGoBackOrForward", params,  1);
	    
	    // A step count that cannot be parsed falls back to 1 through SafeToInt.
	    final int nSteps = NumberUtils.SafeToInt (params[0],  1);
	    
	    if (Utils.isUiThread ())
	        this.vExtendedWebView.canGoBackOrForward (nSteps);
	    else
	        this.post (new Runnable ()
	        {
	            
	            @Override
	            public void run ()
	            {
	                XOneWebView.this.vExtendedWebView.canGoBackOrForward (nSteps);                
	            }
	        });
	}	

	@ScriptAllowed
	public boolean canGoBack ()
	{
	    // This is the pattern for queries: off the UI thread, the query runs through
	    // runOnUiThreadAndWait with this view, and the value stored with setResult is what gets
	    // returned.
	    if (Utils.isUiThread ())
	        return this.vExtendedWebView.canGoBack ();
	    else
	        return Utils.runOnUiThreadAndWait (new RunnableWithException<Boolean> ()
        {

            @Override
            public void run ()
            {
                this.setResult (XOneWebView.this.vExtendedWebView.canGoBack ());
            }
        },  this)
            .booleanValue ();
	}	

	@ScriptAllowed
	public boolean canGoForward ()
	{
        if (Utils.isUiThread ())
            return this.vExtendedWebView.canGoForward ();
        else
            return Utils.runOnUiThreadAndWait (new RunnableWithException<Boolean> ()
            {

                @Override
                public void run ()
                {
                    this.setResult (XOneWebView.this.vExtendedWebView.canGoForward ());
                }
            },  this)
                .booleanValue ();
	}	

	@ScriptAllowed
	public void goBack (Object ... params)
	{
        Utils.CheckIncorrectParamRange ("GoBack", params,  0,  1);

        // The optional step count defaults to 1 and is negated because goBackOrForward takes
        // negative counts for going back; goBack(3) becomes goBackOrForward(-3).
        final int nSteps = Utils.SafeGetInteger (params,  0,  1) * -1;

        if (Utils.isUiThread ())
            this.vExtendedWebView.goBackOrForward (nSteps);
        else
            this.post (new Runnable ()
            {
                
                @Override
                public void run ()
                {
                    XOneWebView.this.vExtendedWebView.goBackOrForward (nSteps);                
                }
            }); 
	}	

	@ScriptAllowed
	public void goForward (Object ... params)
	{
        Utils.CheckIncorrectParamRange ("GoForward", params,  0,  1);
        
        // A positive count moves forward, so goForward() moves one page and goForward(2) moves
        // two.
        final int nSteps = Utils.SafeGetInteger (params,  0,  1);

        if (Utils.isUiThread ())
            this.vExtendedWebView.goBackOrForward (nSteps);
        else
            this.post (new Runnable ()
            {
                
                @Override
                public void run ()
                {
                    XOneWebView.this.vExtendedWebView.goBackOrForward (nSteps);                
                }
            }); 
	}	

	@ScriptAllowed
	public void zoomIn ()
	{
        if (Utils.isUiThread ())
            this.vExtendedWebView.zoomIn ();
        else
            this.post (new Runnable ()
            {
                
                @Override
                public void run ()
                {
                    XOneWebView.this.vExtendedWebView.zoomIn ();                
                }
            }); 
	}	

	@ScriptAllowed
	public void zoomOut ()
	{
        if (Utils.isUiThread ())
            this.vExtendedWebView.zoomOut ();
        else
            this.post (new Runnable ()
            {
                
                @Override
                public void run ()
                {
                    XOneWebView.this.vExtendedWebView.zoomOut ();                
                }
            }); 
	}

	@SuppressWarnings("deprecation")
	@ScriptAllowed
	public void saveCapture (Object ... params) throws IOException
	{
        // Accepts zero or one argument, which is the target file name. An empty or missing name
        // becomes a random UUID followed by ".png".
        Utils.CheckIncorrectParamRange ("SaveCapture", params,  0,  1);
        
        FileOutputStream fos = null;
        String sFileName = null;
        String sSafeArg = Utils.SafeGetString (params,  0,  null);
        
        if (TextUtils.isEmpty (sSafeArg))
            sFileName = UUID.randomUUID ().toString () + ".png";
        else
            sFileName = sSafeArg;
        
        xoneApp app = xoneApp.get ();
        // The name is resolved against the app name and execution path, and an empty result aborts
        // with an IOException before anything is captured.
        String sRealFileName = Utils.getAbsolutePath (app.getAppName (), app.getExecutionPath (),  sFileName,  1);
        
        if (TextUtils.isEmpty (sRealFileName))
            throw new IOException ("SaveCapture" + "(): Cannot obtain capture file path");   
        
        File fFile = new File (sRealFileName);
        Picture vPicture = null;
        
        // capturePicture is a WebView call, so it runs on the UI thread, and from other threads it
        // goes through CapturePictureRunnable.
        if (Utils.isUiThread ())
            vPicture = this.vExtendedWebView.capturePicture ();
        else
            vPicture = Utils.runOnUiThreadAndWait (new CapturePictureRunnable (this.vExtendedWebView),  XOneWebView.this);
        
        if (vPicture == null)
            throw new IOException ("SaveCapture" + "(): Cannot obtain WebView capture");
        
        // The bitmap takes the picture's full content size. A width or height of 0 makes
        // Bitmap.createBitmap throw IllegalArgumentException before any file is opened.
        int nWidth = vPicture.getWidth ();
        int nHeight = vPicture.getHeight ();
        Bitmap bmp = null;
        
        try
        {
            bmp = Bitmap.createBitmap (nWidth,  nHeight,  Bitmap.Config.ARGB_8888);
            Canvas vCanvas = new Canvas (bmp);
            vPicture.draw (vCanvas);

            fos = new FileOutputStream (fFile);
            
            // The PNG compression into the stream also runs on the UI thread when the caller is on
            // another thread.
            if (Utils.isUiThread ())
                bmp.compress (Bitmap.CompressFormat.PNG, 100,  fos);
            else
                Utils.runOnUiThreadAndWait (new SaveBitmapRunnable (bmp,  fos), this);
        }
        finally
        {
            // Runs whether or not the capture succeeded: the stream is closed and the full-page
            // bitmap is recycled so its memory is released.
            Utils.closeSafely (fos);
            Utils.recycleBitmapSafely (bmp);
        }
	}	

	@ScriptAllowed
	public void stopLoading ()
	{
        if (Utils.isUiThread ())
            this.vExtendedWebView.stopLoading ();
        else
            this.post (new Runnable ()
            {
                
                @Override
                public void run ()
                {
                    XOneWebView.this.vExtendedWebView.stopLoading ();                
                }
            }); 
	}	

	@ScriptAllowed
	public boolean pageUp (Object ... params)
	{
        Utils.CheckIncorrectParamRange ("PageUp", params,  0,  1);
        
        // The optional flag defaults to false and is passed as pageUp's top argument: true jumps
        // to the top of the page, false scrolls up by about half a page.
        final boolean bBottom = Utils.SafeGetBoolean (params,  0,  false);

        if (Utils.isUiThread ())
            return this.vExtendedWebView.pageUp (bBottom);
        else
            return Utils.runOnUiThreadAndWait (new RunnableWithException<Boolean> ()
            {
                
                @Override
                public void run ()
                {
                    this.setResult (XOneWebView.this.vExtendedWebView.pageUp (bBottom));                
                }
            }).booleanValue ();
	}	

	@ScriptAllowed
	public boolean pageDown (Object ... params)
	{
        Utils.CheckIncorrectParamRange ("PageDown", params,  0,  1);
        
        // The optional flag defaults to false and is passed as pageDown's bottom argument: true
        // jumps to the end of the page, false scrolls down by about half a page.
        final boolean bTop = Utils.SafeGetBoolean (params,  0,  false);

        if (Utils.isUiThread ())
            return this.vExtendedWebView.pageDown (bTop);
        else
            return Utils.runOnUiThreadAndWait (new RunnableWithException<Boolean> ()
            {
                
                @Override
                public void run ()
                {
                    this.setResult (XOneWebView.this.vExtendedWebView.pageDown (bTop));                
                }
            }).booleanValue ();
	}

	@ScriptAllowed
	public String getUrl ()
	{
        if (Utils.isUiThread ())
            return this.vExtendedWebView.getUrl ();
        else
            return Utils.runOnUiThreadAndWait (new RunnableWithException<String> ()
            {
                
                @Override
                public void run ()
                {
                    this.setResult (XOneWebView.this.vExtendedWebView.getUrl ());                
                }
            });
	}

	@ScriptAllowed
	public String getTitle ()
	{
        if (Utils.isUiThread ())
            return this.vExtendedWebView.getTitle ();
        else
            return Utils.runOnUiThreadAndWait (new RunnableWithException<String> ()
            {
                
                @Override
                public void run ()
                {
                    this.setResult (XOneWebView.this.vExtendedWebView.getTitle ());                
                }
            });
	}
	
	@ScriptAllowed
	public String getFavicon (Object ... params) throws IOException
	{
        // File naming works as in saveCapture: a random UUID plus ".png" when no name is given,
        // resolved against the app's execution path.
        Utils.CheckIncorrectParamRange ("SaveCapture", params,  0,  1);
        
        FileOutputStream fos = null;
        String sFileName = null;
        String sSafeArg = Utils.SafeGetString (params,  0,  null);
        
        if (TextUtils.isEmpty (sSafeArg))
            sFileName = UUID.randomUUID ().toString () + ".png";
        else
            sFileName = sSafeArg;
        
        xoneApp app = xoneApp.get ();
        String sRealFileName = Utils.getAbsolutePath (app.getAppName (), app.getExecutionPath (),  sFileName,  1);
        
        if (TextUtils.isEmpty (sRealFileName))
            throw new IOException ("SaveCapture" + "(): Cannot obtain favicon file path");   
        
        try
        {
            Bitmap bmp = null;
            
            // The favicon bitmap comes from the web view, so it is not recycled here.
            if (Utils.isUiThread ())
                bmp = this.vExtendedWebView.getFavicon ();
            else
            {
                bmp = Utils.runOnUiThreadAndWait (new RunnableWithException<Bitmap> ()
                {
                    
                    @Override
                    public void run ()
                    {
                        this.setResult (XOneWebView.this.vExtendedWebView.getFavicon ());                
                    }
                });
            }
            
            // Without a favicon for the current page, nothing is written and the method returns
            // null. Otherwise it returns the absolute path of the PNG that was written.
            if (bmp != null)
            {
                File fFile = new File (sRealFileName);
                fos = new FileOutputStream (fFile);
                Utils.runOnUiThreadAndWait (new SaveBitmapRunnable (bmp, fos), this);
                
                return fFile.getAbsolutePath ();
            }
            else
                return null;
        }
        finally
        {
            Utils.closeSafely (fos);
        }
	}

	@ScriptAllowed
	public int getProgress ()
	{
        // Returns the web view's load progress as a percentage, 0 to 100.
        if (Utils.isUiThread ())
            return this.vExtendedWebView.getProgress ();
        else
            return Utils.runOnUiThreadAndWait (new GetProgressRunnable (XOneWebView.this.vExtendedWebView),  this)
                    .intValue ();
	}
	
	@SuppressLint("NewApi")
	@ScriptAllowed
	public void setOnClientCertificateRequest (Object ... params)
	{
        Utils.CheckIncorrectParamCount ("SetOnClientCertificateRequest", params, 1);
        
        // The single argument must be a script Function; any other type fails the cast with
        // ClassCastException before the null check.
        final Function jsOnClientCertificateRequest = (Function) params[0];
        
        if (jsOnClientCertificateRequest == null)
            throw new IllegalArgumentException ("SetOnClientCertificateRequest" + "(): onClientCertificateRequest callback argument cannot be null");
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw new UnsupportedOperationException ("SetOnClientCertificateRequest" + "(): Not implemented on API levels below 21 (Android 5.0)");
        
        // Captures the script's global "self" object now, on the calling thread, so the callback
        // is later bound to the object that registered it.
        final IXoneObject selfObject = this.getSelfObject ();
            
        // The callback is installed only in the completion Runnable of clearClientCertPreferences.
        // A certificate choice stored before this call is therefore cleared before the new handler
        // takes effect.
        android.webkit.WebView.clearClientCertPreferences (new Runnable ()
        {
            
            @Override
            public void run ()
            {
                XOneWebView.this.webClient.setOnClientCertificateRequest (selfObject, jsOnClientCertificateRequest);                
            }
        });
	}
	
	@SuppressLint("NewApi")
	@ScriptAllowed
	public void clearClientCertificates ()
	{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw new UnsupportedOperationException ("ClearClientCertificates" + "(): Not implemented on API levels below 21 (Android 5.0)");
        
        // Passing null means no completion callback is needed; the stored client-certificate
        // choices are simply cleared.
        if (Utils.isUiThread ())
            android.webkit.WebView.clearClientCertPreferences (null);
        else
            this.post (new Runnable ()
            {
                
                @Override
                public void run ()
                {
                    android.webkit.WebView.clearClientCertPreferences (null);                
                }
            });
	}
	
	@SuppressLint("NewApi")
	@ScriptAllowed
	public String addPrintJob (Object ... params)
	{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw new UnsupportedOperationException ("AddPrintJob" + "(): Not implemented on API levels below 21 (Android 5.0 Lollipop)");
        
        // The optional job name defaults to a random five-letter string. That name is returned so
        // scripts can pass it to getPrintJobStatus and restartPrintJob.
        String sJobName = Utils.SafeGetValue (params,  0,  "");
        
        if (TextUtils.isEmpty (sJobName))
            sJobName = Utils.getRandomAlphabeticString (5);
        
        // The print job is created on the UI thread, and from other threads this waits for
        // AddPrintJobRunnable to finish before returning the name.
        if (Utils.isUiThread ())
            this.addPrintJobInternal (sJobName);
        else
            Utils.runOnUiThreadAndWait (new AddPrintJobRunnable (this, sJobName), XOneWebView.this); 

        return sJobName;
	}
	
	@SuppressLint("NewApi")
	@ScriptAllowed
	public String getPrintJobStatus (Object ... params)
	{
        Utils.CheckNullParameters ("GetPrintJobStatus", params);
        Utils.CheckIncorrectParamCount ("GetPrintJobStatus", params,  1);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw new UnsupportedOperationException ("GetPrintJobStatus" + "(): Not implemented on API levels below 21 (Android 5.0 Lollipop)");
        
        String sJobName = StringUtils.SafeToString (params[0], ""); 
        
        if (TextUtils.isEmpty (sJobName))
            throw new IllegalArgumentException ("GetPrintJobStatus" + "(): Job name argument cannot be empty");
        
        // No jobs at all and an unknown name both give "not_found". A known job reports the live
        // state read from PrintJob.getInfo at call time.
        if (this.mapPrintJobs != null && this.mapPrintJobs.size () > 0)
        {
            PrintJob vPrintJob = (PrintJob) this.mapPrintJobs.get (sJobName);
            
            if (vPrintJob == null)
                return "not_found";
            
            switch (vPrintJob.getInfo ().getState ())
            {
                case PrintJobInfo.STATE_CREATED:
                    return "created";
                case PrintJobInfo.STATE_QUEUED:
                    return "queued";
                case PrintJobInfo.STATE_STARTED:
                    return "started";
                case PrintJobInfo.STATE_BLOCKED:
                    return "blocked";
                case PrintJobInfo.STATE_COMPLETED:
                    return "completed";
                case PrintJobInfo.STATE_FAILED:
                    return "failed";
                case PrintJobInfo.STATE_CANCELED:
                    return "cancelled";
                default:
                    return "unknown";
            }
        }
        else
            return "not_found";
	}
	
	@SuppressLint("NewApi")
	@ScriptAllowed
	public void restartPrintJob (Object ... params)
	{
        Utils.CheckNullParameters ("RestartPrintJob", params);
        Utils.CheckIncorrectParamCount ("RestartPrintJob", params,  1);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw new UnsupportedOperationException ("RestartPrintJob" + "(): Not implemented on API levels below 21 (Android 5.0 Lollipop)");
        
        String sJobName = StringUtils.SafeToString (params[0], ""); 
        
        if (TextUtils.isEmpty (sJobName))
            throw new IllegalArgumentException ("RestartPrintJob" + "(): Job name argument cannot be empty");
        
        // Names that are not in the map are ignored without an error.
        if (this.mapPrintJobs != null && this.mapPrintJobs.size () > 0)
        {
            PrintJob vPrintJob = (PrintJob) this.mapPrintJobs.get (sJobName);
            
            if (vPrintJob != null)
                vPrintJob.restart ();
        }
	}
	
	@SuppressLint("NewApi")
	void addPrintJobInternal (String sJobName)
	{	
            // The system PrintManager prints the document adapter built from the web view's
            // current page, using default print attributes; the returned job is kept under its
            // name.
            PrintManager manager = (PrintManager)this.getContext().getSystemService (Context.PRINT_SERVICE);
            PrintJob vPrintJob = manager.print (sJobName, 
                    this.vExtendedWebView.createPrintDocumentAdapter (sJobName),
                    new PrintAttributes.Builder ().build ()
                    );

            if (this.mapPrintJobs == null)
                this.mapPrintJobs = new HashMap<> ();
            
            this.mapPrintJobs.put (sJobName, vPrintJob);                
	}
	
	private IXoneObject getSelfObject ()
	{
	    Object vScriptable;
	    IXoneObject self;
	    
	    // Looks up "self" in the global script scope and returns null when it is missing or is not
	    // an IXoneObject.
	    vScriptable = XOneJavascript.getGlobalScope ().get ("self");
	    self = (vScriptable instanceof IXoneObject ? (IXoneObject)vScriptable : null);
        
	    return self; 
	}
	
	private void doCreate() throws Exception {
        // A transparent background lets the container behind the control show through wherever the
        // web page does not cover it.
        this.setBackgroundColor(Color.TRANSPARENT);
		
		// A hidden layout stops here before any child view is built, so vExtendedWebView stays
		// null and bIsCreated stays false.
		if(this.dataLayout.isHidden())
		{
			this.setVisibility(View.GONE);
			return;
		}
		
		// The disable flag is built in order: the explicit flag, then the external enable state,
		// and only if it is still false, the property's disabled check.
		if(!bDisableEdit)
			bDisableEdit = !this.bExternalEnabled;
		
        if(!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

		ControlsUtils.applyPaddingToView (
                this,
                this.dataObject,
                this.sPropName,
                this.nParentWidth,
                this.nParentHeight,
                this.nScreenWidth,
                this.nScreenHeight,
                this.nZoomX,
                this.nZoomY);
				
		// The width and height property strings are resolved against the app's base size, the
		// parent size and the screen size. A negative result becomes WRAP_CONTENT further down.
		int nWidth = Utils.getDimensionFromString (this.getContext(),
				dataObject.FieldPropertyValue(sPropName, "width"),
				this.getApp().getBaseWidth(),
				nParentWidth,
				nScreenWidth);
		
		int nHeight = Utils.getDimensionFromString (this.getContext(),
				dataObject.FieldPropertyValue(sPropName, "height"),
				this.getApp().getBaseHeight(),
				nParentHeight,
				nScreenHeight);		
		
		sValue = dataObject.GetRawStringField (sPropName);
		
		bHandleLinks = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "handle-links"), true);
		sHandleLinksExtensions = SafeToStringArray (dataObject.FieldPropertyValue(sPropName, "handle-links-ext")); 
		sLinkHandlerCallbackNode = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "link-handler-callback-node"));
		// Boolean.parseBoolean accepts only "true" in any letter case, so a missing property
		// leaves Back-key navigation off. The other flags use ParseBoolValue with their own
		// defaults.
		bEnableBackKey = Boolean.parseBoolean (dataObject.FieldPropertyValue(sPropName, "enable-back-key"));
		boolean bUnescapeCharacters = StringUtils.ParseBoolValue (dataObject.FieldPropertyValue(sPropName, "unescape-characters"), false);
		bZoomControls = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue (sPropName, "zoom-controls"), true);
		
        sWebViewUsername = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "webview-username"));
        sWebViewPassword = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "webview-password"));
        sEncoding = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "encoding"), "UTF-8");
        
		boolean bScalesToFit = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "scales-to-fit"),false);
		// SafeFieldPropertyValue returns null on any exception, so a failing zoom lookup still
		// falls back to 1.
		nZoom = NumberUtils.SafeToInt (this.SafeFieldPropertyValue ("zoom"), 1);
		
		sErrorImage = dataObject.FieldPropertyValue (this.sPropName,  "image-error");
		
		// An error image is loaded in the background only when the image-error property is set.
		// Honeycomb and later use the shared background loader executor.
		if(!TextUtils.isEmpty (sErrorImage))
		{
		    BackgroundViewLoadTask task = new BackgroundViewLoadTask (this.dataObject, this, this.sPropName,  "image-error", false, false, false, false,  "cache/media");
    		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
    		    task.executeOnExecutor (XOneExecutor.getBackgroundViewLoaderExecutor (), new Void[0]);
            }
            else
            {
                task.execute (new Void[0]);
            }		    
		}

        // The parent must already have assigned layout params; they are modified in place and set
        // back on the view.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        
        if(nWidth >= 0)
            lp.width = Utils.getZoom (nWidth, this.nZoomX);
        else
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        if(nHeight >= 0)
            lp.height = Utils.getZoom (nHeight, this.nZoomY);
        else
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        this.setLayoutParams(lp);
		// Tagging the view with the property name ties it to its field.
		this.setTag (sPropName);
		
		// The progress bar is added before the web view, and FrameLayout draws later children on
		// top.
		this.vProgressBar = new ProgressBar (this.getContext());
		
		int nHorizontalMargin = (int) Utils.toPixels (this.getContext(), 4.0f);
		FrameLayout.LayoutParams lpProgressBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		        nHorizontalMargin);
		lpProgressBar.gravity = Gravity.TOP | Gravity.START;
		lpProgressBar.setMargins (nHorizontalMargin, 0, nHorizontalMargin, 0);
		this.addView (this.vProgressBar);
		
		this.vExtendedWebView = new ExtendedWebView (this.getContext()); 
		// Every web view setting that depends on a property is applied before the view is added;
		// WebSettings themselves are configured later in run().
		this.vExtendedWebView.setScaleToFit(bScalesToFit);
		this.vExtendedWebView.setUnescapeCharacters (bUnescapeCharacters);
		this.vExtendedWebView.setLocked(bDisableEdit);
		this.vExtendedWebView.setOnKeyListener(this);
		this.vExtendedWebView.setDownloadListener(new WebViewDownloadListener(this.getContext()));
		
		FrameLayout.LayoutParams lpWebView = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lpWebView.gravity = Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		lpWebView.setMargins(0, 0, 0, 0);		            
		// Both clients are created here but only attached to the web view in run().
		webClient = new XOneWebClient (this);
		webChromeClient = new XOneWebChromeClient (this);	
		
		this.addView(this.vExtendedWebView);
		// Posting through the web view defers run() to the UI thread's queue, so WebSettings, the
		// clients and the first load are applied after this method returns.
		this.vExtendedWebView.post (this);
		
        this.bIsCreated = true;
	}
	
    /**
     * On refresh, the lock, padding, size, content and credentials are re-read, while link
     * handling, encoding and zoom keep the values from creation. The final reload is skipped while
     * lockReload is active.
     */
    private void doRefresh() throws Exception {
        
        if (this.dataLayout.isHidden ())
        {
            this.setVisibility(View.GONE);
            // A hidden control also drops its page by loading about:blank, which URLUtil treats as
            // a valid URL, so it goes through loadUrl.
            loadInternal ("about:blank");
            return;
        }
        else
            this.setVisibility(View.VISIBLE);
       
        if (!this.bDisableEdit)
            this.bDisableEdit = !this.bExternalEnabled;
        
        if (!this.bDisableEdit)
            this.bDisableEdit = ControlsUtils.isPropertyDisabled (this.dataObject, this.dataLayout, this.sPropName);
        
        this.vExtendedWebView.setLocked (this.bDisableEdit);
        
        ControlsUtils.applyPaddingToView (
                this,
                this.dataObject,
                this.sPropName,
                this.nParentWidth,
                this.nParentHeight,
                this.nScreenWidth,
                this.nScreenHeight,
                this.nZoomX,
                this.nZoomY);
        
        sErrorImage = dataObject.FieldPropertyValue (this.sPropName,  "image-error");
        
        int nWidth = Utils.getDimensionFromString(this.getContext(),
                dataObject.FieldPropertyValue (sPropName, "width"),
                this.getApp().getBaseWidth(),
                nParentWidth,
                nScreenWidth);

        int nHeight = Utils.getDimensionFromString (this.getContext(),
                this.dataObject.FieldPropertyValue (sPropName, "height"),
                this.getApp().getBaseHeight(),
                this.nParentHeight,
                this.nScreenHeight);
        
        sValue = dataObject.GetRawStringField (sPropName);
        sWebViewUsername = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "webview-username"));
        sWebViewPassword = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "webview-password"));

        ViewGroup.LayoutParams lp = this.getLayoutParams();
        
        if(nWidth >= 0)
            lp.width = Utils.getZoom (nWidth, this.nZoomX);
        else
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        if(nHeight >= 0)
            lp.height = Utils.getZoom (nHeight, this.nZoomY);
        else
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        this.setLayoutParams(lp);
        this.reload ();                
    }	

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Asks the parent not to intercept, so scrolling containers above do not take gestures
        // from the page; the default interception result is still returned.
        this.getParent ()
            .requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);        
    }
    
    private IXoneAndroidApp getApp()
    {
        return xoneApp.get();
    }
	
	public String getLinkHandlerCallbackNode () { return this.sLinkHandlerCallbackNode; }
	
	public boolean getHandleLinks ()
	{
	    return this.bHandleLinks;
	}
	
	public String[] getHandleLinkExtensions ()
	{
	    return this.sHandleLinksExtensions;
	}
	
    public IXoneObject getDataObject ()
    {
        return this.dataObject;
    }
    
    public String getUserName ()
    {
        return this.sWebViewUsername;
    }    
    
    public String getPassword ()
    {
        return this.sWebViewPassword;
    }
    
    public void setUserName (String sUserName)
    {
        this.sWebViewUsername = sUserName;
    }
    
    public void setPassword (String sPassword)
    {
        this.sWebViewPassword = sPassword;
    }
    
    public String getErrorImage () { return this.sErrorImage; }

	/**
	 * Splits on ";". For example, "pdf;doc" gives {"pdf","doc"}, null gives null, and ";;" gives
	 * null because split drops trailing empty strings and leaves length 0. An empty string gives
	 * {""}, which has length 1.
	 */
	private static String[] SafeToStringArray (String o)
	{
	    String[] sRetValue = null;
	    
	    if(o == null)
	        return null;
	    
        sRetValue = o.split(";");
        
        if (sRetValue.length == 0)
            sRetValue = null; 
        
	    return sRetValue;
	}
	
	/**
	 * Any exception from the property lookup is swallowed and returned as null, so callers must
	 * handle null instead of a failure.
	 */
	public String SafeFieldPropertyValue (String sProperty)
	{
	    try
        {
	        return dataObject.FieldPropertyValue (this.sPropName, sProperty); 
        }
        catch (Exception e)
        {            
        }
	    
	    return null;
	}
	
	public String getPropName () { return this.sPropName; } 
	public ExtendedWebView getInnerWebView () { return this.vExtendedWebView; }
	public ProgressBar getProgressBar () { return this.vProgressBar; }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Touches on the inner web view keep the parent from intercepting, and returning false
		// lets the web view still handle the event itself.
		if(v == vExtendedWebView)
		{
			this.getParent().requestDisallowInterceptTouchEvent(true);
			return false;
		}
		
		final int action = event.getAction ();
	    // For any other view, a press or release gives it focus if it does not already have it;
	    // the event is never consumed.
	    if ( (action == MotionEvent.ACTION_DOWN) ||
	            (action == MotionEvent.ACTION_UP)
	        ) {
	        if (!v.hasFocus()) {
	        	v.requestFocus();
	        }
	    }
	    
	    return false;
	}


    public Handler getUiHandler ()
    {
        return this.handler;
    }

    @Override
    public void run ()
    {
        try
        {
            // Runs once on the UI thread after doCreate posts it. It enables JavaScript,
            // geolocation (with its database under the app's files directory), wide viewport with
            // overview mode and DOM storage.
            WebSettings settings = this.vExtendedWebView.getSettings(); 
            settings.setBuiltInZoomControls(this.bZoomControls);            
            settings.setJavaScriptEnabled (true);
            settings.setGeolocationEnabled (true);
            settings.setGeolocationDatabasePath (this.getContext ().getFilesDir ().getPath ());
            settings.setJavaScriptCanOpenWindowsAutomatically (true);
            settings.setUseWideViewPort (true);
            settings.setLayoutAlgorithm (WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setLoadWithOverviewMode (true);

            // From API 17, media may start playing without a user gesture.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                settings.setMediaPlaybackRequiresUserGesture (false);
            
            // setInitialScale takes a percentage, so the zoom property is read as a scale in
            // percent.
            this.vExtendedWebView.setInitialScale (this.nZoom);            
            
            settings.setDefaultZoom (WebSettings.ZoomDensity.MEDIUM);
            settings.setDomStorageEnabled (true);
            
            this.vExtendedWebView.setWebViewClient (this.webClient);
            this.vExtendedWebView.setWebChromeClient (this.webChromeClient);
            this.vExtendedWebView.setEnabled(true);
            this.vExtendedWebView.setFocusableInTouchMode(true);
            this.vExtendedWebView.setHorizontalScrollBarEnabled(true);
            this.vExtendedWebView.setVerticalScrollBarEnabled(true);
            this.vExtendedWebView.setOnTouchListener(this); 
            this.setVisibility(View.VISIBLE);
            // First load of the field content. It is skipped if lockReload was called before this
            // Runnable ran.
            this.reload ();
            // The view is registered with its parent only after setup has succeeded; if anything
            // above throws, registration is skipped and handleError reports the failure.
            this.vParent.addViewToContentList (this);
            
            this.setClickable(true);
            
            this.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    // A click reloads the field value through a Uri round trip, or shows an empty
                    // HTML page when the value is empty.
                    if(!TextUtils.isEmpty(sValue))
                    	XOneWebView.this.vExtendedWebView.loadUrl (Uri.parse(sValue).toString());
                    else
                    	XOneWebView.this.vExtendedWebView.loadData("", "text/html", "utf-8");
                    
                    XOneWebView.this.vExtendedWebView.setVisibility(View.VISIBLE);
				}
			});
        }
        catch (Exception e)
        {
            this.handleError (e);
        }
    }
    
    private void handleError (Throwable e)
    {
        // Errors go to the hosting activity when it implements IXoneActivity and are otherwise
        // printed; null is ignored.
        if (e == null)
            return;
        
        Context vContext = this.getContext ();
        
        if (vContext instanceof IXoneActivity)
            ((IXoneActivity)vContext).handleError (e);
        else
            e.printStackTrace ();
    }
    
    private void loadInternal (final String sValue)
    {
        // URLUtil.isValidUrl decides how content is loaded. For example, "about:blank" goes to
        // loadUrl, while "<p>Hi</p>" is rendered as HTML with no base URL, the text/html type and
        // sEncoding. A null value is not a valid URL and takes the HTML branch.
        if (Utils.isUiThread ())
        {
            if(URLUtil.isValidUrl (sValue))
                this.vExtendedWebView.loadUrl (sValue);
            else
                this.vExtendedWebView.loadDataWithBaseURL (null, sValue, "text/html", XOneWebView.this.sEncoding, null);            
        }
        else
        {
            // Posted to this view off the UI thread, so the load happens after the method has
            // returned.
            this.post (new Runnable ()
            {
                
                @Override
                public void run ()
                {
        			if(URLUtil.isValidUrl (sValue))
        				XOneWebView.this.vExtendedWebView.loadUrl (sValue);
        			else
        				XOneWebView.this.vExtendedWebView.loadDataWithBaseURL (null, sValue, "text/html", XOneWebView.this.sEncoding, null);
                }
            });            
        }
    }
    
    static class GetProgressRunnable extends RunnableWithException<Integer>
    {
        /**
         * The weak reference keeps a pending request from holding the web view alive. If the view
         * has been collected, no result is set.
         */
        private final WeakReference<WebView> weakReferenceWebView;
        
        public GetProgressRunnable (WebView vWebView)
        {
            this.weakReferenceWebView = new WeakReference<> (vWebView);            
        }

        @Override
        public void run ()
        {
            WebView vWebView = this.weakReferenceWebView.get ();
            
            if (vWebView == null)
                return;
            
            this.setResult (vWebView.getProgress ());
        }
    }
    
    static class CapturePictureRunnable extends RunnableWithException<Picture>
    {
        /**
         * Holds the web view strongly, because the capture needs it to exist when run() executes.
         */
        private final WebView vWebView;
        
        public CapturePictureRunnable (WebView vWebView)
        {
            this.vWebView = vWebView;            
        }

        @Override
        public void run ()
        {
            this.setResult (this.vWebView.capturePicture ());
        }
    }
    
    static class SaveBitmapRunnable extends RunnableWithException<Void>
    {
        private final Bitmap bitmap;
        private final FileOutputStream fos;
        
        public SaveBitmapRunnable (Bitmap bitmap, FileOutputStream fos)
        {
            this.bitmap = bitmap;
            this.fos = fos;
        }

        @Override
        public void run ()
        {
            // Writes the bitmap as PNG at quality 100, and PNG compression is lossless. The stream
            // is closed by the caller.
            this.bitmap.compress (Bitmap.CompressFormat.PNG, 100,  fos);
        }
    }
    
    static class AddPrintJobRunnable extends RunnableWithException<Void>
    {
        /**
         * Weak reference to the control. If it has been collected before run(), no print job is
         * created.
         */
        private final WeakReference<XOneWebView> weakReferenceWebView;
        private final String sJobName;
        
        public AddPrintJobRunnable (XOneWebView vWebView, String sJobName)
        {
            this.weakReferenceWebView = new WeakReference<> (vWebView);
            this.sJobName = sJobName;
        }

        @Override
        public void run ()
        {
            XOneWebView vWebView = this.weakReferenceWebView.get ();
            
            if (vWebView == null)
                return;
            
            vWebView.addPrintJobInternal (this.sJobName);
        }
    }
		
}
