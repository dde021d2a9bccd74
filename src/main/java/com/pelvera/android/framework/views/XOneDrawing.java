/*
 * A drawing pad built on GestureOverlayView that collects the user's strokes and saves them as an
 * image file, recording the file name in a property of the bound data object. createView or
 * Refresh hand over the form's data object and layout through setData. Then create (first time) or
 * refresh reads the properties in getAttributes and applies them in applyAttributes.
 * onGestureEnded appends each finished gesture's strokes to allGestures. saveDrawing renders
 * either a screenshot of the view or those strokes to a bitmap, writes it and resets the strokes,
 * while clearDrawing drops them along with the property value.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.listeners.OnOvershootAnimationDone;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDrawingControl;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneDrawing extends GestureOverlayView 
		implements GestureOverlayView.OnGestureListener, 
					GestureOverlayView.OnGesturePerformedListener,
					IXoneView,
					IDrawingControl {

	//Propiedades necesarias
	private static final String PROP_ATTR_FILE_WIDTH = "file-width";
	/**
	 * Property attribute names read in getAttributes; when they are missing or unparsable, the
	 * defaults are 640x480 file size, black stroke, width 10 and no applied format.
	 */
	private static final String PROP_ATTR_FILE_HEIGHT = "file-height";
	private static final String PROP_ATTR_FILE_STROKE_COLOR = "stroke-color";
	private static final String PROP_ATTR_FILE_STROKE_WIDTH = "stroke-width";
	private static final String PROP_ATTR_APPLY_FORMAT_TO_FILE = "apply-format-to-file";
	
	//Atributos XML
	private int nTopMargin;
	/**
	 * Margins and size in pixels, resolved by Utils from the property strings against base, parent
	 * and screen dimensions.
	 */
	private int nLeftMargin;
	private int nRightMargin;
	private int nBottomMargin;
	private int nWidth;
	private int nHeight;
	private int nBgColor;
	/**
	 * Background image; set to null when the resolved path is not an existing regular file.
	 */
	private File fImage;
	/**
	 * Starts as the caller's flag from setData and may then be turned on by the property's own
	 * disabled state.
	 */
	private boolean bDisableEdit;
	private int nFileWidth;
	private int nFileHeight;
	private int nStrokeColor;
	private int nStrokeWidth;
	private boolean bApplyFormatToFile;
	
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private LinearLayout.LayoutParams layoutParams;
	/**
	 * Lets Refresh choose between create and refresh; it stays false if create throws, so the next
	 * Refresh retries create.
	 */
	private boolean bIsCreated;
	private String sProp;
	private int nParentHeight;
	private int nParentWidth;
	private int nScreenWidth;
	private int nScreenHeight;
	/**
	 * Reflective handle to GestureOverlayView's init, looked up on first use and reused
	 * afterwards.
	 */
	private Method methodInit;

	private Gesture currentGesture;
	/**
	 * Strokes accumulated since the last successful save or clear; null means there is nothing to
	 * save.
	 */
	private Gesture allGestures;
	/**
	 * Set after a successful save so that the next gesture start wipes the previous drawing.
	 */
	private boolean bHasBeenSaved;

	final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
	private final OvershootInterpolator sOvershooter = new OvershootInterpolator();
	/**
	 * Raised after the save zoom-out starts and exposed through getDoOvershoot together with
	 * getOvershooter.
	 */
	private boolean bDoOvershoot = false;

	
	public XOneDrawing(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public XOneDrawing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XOneDrawing(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneDrawing(Context context) {
		super(context);
		
	}
	
	/**
	 * On touch down, asks the parents not to intercept, so that a scrolling container cannot steal
	 * the stroke; the request is released on up or cancel, and the event always goes on to the
	 * overlay.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	 	switch (event.getAction()) {
	 		case MotionEvent.ACTION_DOWN:
	 			requestDisallowInterceptTouchEvent(true); 			
	 		break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				requestDisallowInterceptTouchEvent(false);
	     }
		 
		
		return super.onTouchEvent(event);
	}
	
	@Override    
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		// Once a drawing has been saved, clear(false) removes it at once, without a fade, so the
		// new stroke starts on an empty surface.
		currentGesture = null;
		if (bHasBeenSaved) { //Empezamos de nuevo
			// do not fade out      
			clear(false);  
			bHasBeenSaved = false;
		}  
	}  
	
	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {}  
	
	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		// Copies every stroke of the overlay's current gesture into allGestures, creating that
		// gesture on first use.
		currentGesture = overlay.getGesture();
		if (allGestures == null) allGestures = new Gesture();
		 
		//Acumulamos los gestos hechos en allGestures
		for(GestureStroke sGesture : currentGesture.getStrokes()) {    		
			allGestures.addStroke(sGesture);
		}
	}
	
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
	}  
	
	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {}

	@Override
	public void createView(Context context,
			IXoneAndroidApp parent, 
			IEditBaseContent libdata, 
			IXoneObject formdata,
			XoneDataLayout dataLayout, 
			Boolean isOnlyChild,
			Boolean readOnly,
			Boolean newrecord,
			Boolean disableEdit,
			IXoneCSSBaseObject item,
			int parentWidth, int parentHeight, 
			int nScreenWidth, int nScreenHeight,
			int MyTopMargin,
			List<FrameBitmapData> listContainerImagesData,
			int bottomMargin, 
			int topMargin) throws Exception {
		
		// A hidden layout returns before create, so isCreated stays false and a later Refresh
		// builds the view.
		if(dataLayout.isHidden()) {
			return;
		}
		
		setData(formdata, 
				dataLayout, 
				disableEdit,
				parentWidth, parentHeight, 
				nScreenWidth, nScreenHeight);
		
		create();
	}

	@Override
	public void Refresh(Context context,
		IXoneAndroidApp parent, 
		IEditBaseContent libdata, 
		IXoneObject formdata,
		XoneDataLayout dataLayout, 
		Boolean disableEdit,
		IXoneCSSBaseObject item,
		int parentWidth, int parentHeight, 
		int nScreenWidth, int nScreenHeight,
		int MyTopMargin, 
		List<FrameBitmapData> listContainerImagesData,
		int bottomMargin, 
		int topMargin) throws Exception {
		
		// Visibility is updated before the early return, so a view hidden after creation becomes
		// GONE.
		refreshVisibility(dataLayout.isHidden());
		if(dataLayout.isHidden()) {
			return;
		}
		
		setData(formdata, 
				dataLayout, 
				disableEdit,
				parentWidth, parentHeight, 
				nScreenWidth, nScreenHeight);
	
		if(!bIsCreated) {
			create();
		} else {
			refresh();
		}
	}
	
	@Override
	public boolean isCreated() {
		return bIsCreated;
	}
	
	
	/**
	 * Reads every attribute of the bound property. A missing or invalid bgcolor falls back to
	 * transparent, and the img value is only resolved, and app data only required, when it is
	 * non-empty.
	 */
	private void getAttributes() throws Exception {
		Context context = getContext();
		sProp = dataLayout.getPropData().getPropName();
		String dimens = null;

		dimens = dataObject.FieldPropertyValue(sProp, "img");
		try {
			nBgColor = Color.parseColor(dataObject.FieldPropertyValue(sProp, "bgcolor"));
		} catch(Exception e) {
			nBgColor = Color.TRANSPARENT;
		}
	
		xoneApp application = xoneApp.get();
		IXoneApp itfApp = xoneApp.getAppData();
		if(!TextUtils.isEmpty(dimens)) {
			//Necesito una carpeta en la que existan las imágenes.
			if (null==itfApp)
				throw new NullPointerException("appData == null");
				
			fImage = Utils.getFile(itfApp.getApplicationName(), itfApp.getAppPath(), dimens, false, 2);
				
			if (!fImage.exists() || !fImage.isFile())
				fImage = null;
		}

		// Only tightens the flag: the property check can disable editing but never re-enables what
		// the caller disabled.
		if (!bDisableEdit)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

		// The raw tmargin string is kept in dimens so that an empty value can force the default
		// top margin below.
		dimens = dataObject.FieldPropertyValue(sProp, "tmargin");
		
		nLeftMargin = Utils.getMarginFromString(
				getContext(), 
				dataObject.FieldPropertyValue(sProp, "lmargin"),
				application.getBaseWidth(), nParentWidth, nScreenWidth);
		
		nTopMargin = Utils.getMarginFromString(
				getContext(), 
				dimens,
				application.getBaseHeight(), 
				nParentHeight, 
				nScreenHeight);
	
		nRightMargin = Utils.getMarginFromString(
				getContext(), dataObject.FieldPropertyValue(sProp, "rmargin"),
				application.getBaseWidth(), nParentWidth, nScreenWidth);
		
		nBottomMargin = Utils.getMarginFromString(
				getContext(), dataObject.FieldPropertyValue(sProp, "bmargin"),
				application.getBaseHeight(), nParentHeight, nScreenHeight);	
		
		// Overrides the computed top margin with 2dp; for example, at a density of 2.0 this gives
		// 4 pixels.
		if (TextUtils.isEmpty(dimens))
			nTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
		
		nWidth = Utils.getDimensionFromString(
				getContext(), 
				dataObject.FieldPropertyValue(sProp, "width"),
				application.getBaseWidth(), 
				nParentWidth, 
				nScreenWidth);
			
		nHeight = Utils.getDimensionFromString(
				getContext(), dataObject.FieldPropertyValue(sProp, "height"),
				application.getBaseHeight(), nParentHeight, nScreenHeight);

		nFileWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_WIDTH), 640);
		nFileHeight = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_HEIGHT), 480);
		try {
			nStrokeColor = Color.parseColor(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_COLOR));
		} catch (Exception e) {
			nStrokeColor = Color.BLACK;
		}
		nStrokeWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_WIDTH), 10);
		// parseBoolean enables this only for "true" in any case; a missing value leaves it false.
		bApplyFormatToFile =  Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, PROP_ATTR_APPLY_FORMAT_TO_FILE));
	}
	
	private void create() throws Exception {
		// Cleared first so that an exception part way through leaves the view marked as not
		// created.
		bIsCreated = false;
		getAttributes();
		setTag(sProp);

		// layoutParams is created only here and reused by applyAttributes on every later refresh.
		layoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);
		
		addOnGestureListener(this);
		addOnGesturePerformedListener(this);	        
		
		applyAttributes();
		refreshDisableEdit();
		refreshVisibility(dataLayout.isHidden());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)  {          
			// The animator listener receives this view.
			animate().setListener(new OnOvershootAnimationDone(this));      
		}  
		
		bIsCreated = true;
	}

	private void setData(IXoneObject dataObject, 
			XoneDataLayout dataLayout, 
			boolean bDisableEdit,
			int parentWidth, int parentHeight,
			int nScreenWidth, int nScreenHeight) {

		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bDisableEdit;
		this.nParentWidth = parentWidth;
		this.nParentHeight = parentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
	}	
	
	/**
	 * Re-reads and re-applies the attributes without adding the gesture listeners again.
	 */
	private void refresh() throws Exception {
		getAttributes();
		applyAttributes();
		refreshDisableEdit();
	}
	
	private void refreshDisableEdit() {
		setEnabled(!bDisableEdit); //Lo invertimos
	}

	private void refreshVisibility(boolean hidden) {
		if(hidden) {
			setVisibility(View.GONE);
			return;
		} else {
			setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Needs layoutParams from create. The stroke colour is set before init is invoked by
	 * reflection, and any failure there is only printed so that the rest of the styling still
	 * applies.
	 */
	private void applyAttributes() {

		layoutParams.width = nWidth;
		layoutParams.height = nHeight;
		
		layoutParams.setMargins(nLeftMargin, nTopMargin, 
				nRightMargin, nBottomMargin);

		try {
			setGestureColor(nStrokeColor);
			setUncertainGestureColor(nStrokeColor);

			if (methodInit==null)
				methodInit = WrapReflection.SafeGetMethod(GestureOverlayView.class, "init");

			WrapReflection.SafeInvoke(this, methodInit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		setBackgroundColor(nBgColor);
		// An existing image file replaces the plain background colour.
		if (fImage!=null)
			setBackgroundDrawable(Drawable.createFromPath(fImage.getAbsolutePath()));

		setLayoutParams(layoutParams);

		setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
		setEventsInterceptionEnabled(false);
		// A fade offset of 3,600,000 ms, one hour, keeps finished strokes on screen instead of
		// letting them fade.
		setFadeOffset(60*60*1000);
		setGestureStrokeWidth(nStrokeWidth);
	}

	@Override
	@ScriptAllowed
	public boolean saveDrawing(Object... args) throws Exception {
		if (null == allGestures) return false;

		String sFilename = StringUtils.SafeToString(Utils.SafeGetParameter(args, 0, null), null);
		if (TextUtils.isEmpty(sFilename))
			sFilename = "drawing_" + UUID.randomUUID().toString() + ".png";

		Bitmap bm = null;
		Bitmap bmOut = null;
		FileOutputStream fileOutPutStream = null;
		File f = null;

		try {
			// With apply-format-to-file the visible view, background included, is captured;
			// otherwise only the strokes are rendered.
			if (bApplyFormatToFile) {
				bmOut = Utils.takeScreenshotFromView(this);
					
			} else {
				// With the defaults this draws the strokes in black on a 640x480 bitmap with an 8
				// pixel inset, then composites them onto white so PNG and JPEG outputs have an
				// opaque background.
				bm = allGestures.toBitmap(nFileWidth, nFileHeight, 8, Color.BLACK);			
				bmOut = Bitmap.createBitmap(nFileWidth, nFileHeight, bm.getConfig());
					
				Canvas can = new Canvas(bmOut);
				can.drawColor(Color.WHITE);
				can.drawBitmap(bm, 0, 0, null);
			}

			IXoneApp itfApp = xoneApp.getAppData();
			if (null==itfApp)
				throw new NullPointerException("appData == null");

			f = Utils.getFile(itfApp.getApplicationName(), itfApp.getAppPath(), sFilename, false, 1);
			createMissingParentFolders(f);
			fileOutPutStream = new FileOutputStream(f);

			Bitmap.CompressFormat bmcf = Bitmap.CompressFormat.PNG;
			// The extension is matched on the lowercased path, so "SIGN.JPG" gives JPEG; unknown
			// extensions, and .webp below API 14, stay PNG.
			String sAbsolutePath = f.getAbsolutePath().toLowerCase();
			if (sAbsolutePath.endsWith(".png"))
				bmcf = Bitmap.CompressFormat.PNG;
			else if (sAbsolutePath.endsWith(".jpg") || sAbsolutePath.endsWith(".jpe") || sAbsolutePath.endsWith(".jpeg"))
				bmcf = Bitmap.CompressFormat.JPEG;
			else if (sAbsolutePath.endsWith(".webp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				bmcf = Bitmap.CompressFormat.WEBP;

			bmOut.compress(bmcf, 100, fileOutPutStream);
		} catch (Exception e) {
			// Rethrown after the finally block recycles both bitmaps and closes the stream.
			throw e;
		} finally {
			PicturesUtils.recycleBitmapSafely(bm, bmOut);
			bm = bmOut = null;
			Utils.closeSafely(fileOutPutStream);
		}

		// A missing or empty file returns false with allGestures kept, so the same strokes can be
		// saved again.
		if (!f.exists() || !f.isFile() || f.length()==0)
			return false;

		allGestures = null;
		// Stores the relative name passed to Utils.getFile, not the absolute path.
		dataObject.SetPropertyValue(sProp, sFilename);
		bHasBeenSaved = true; 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {          
			// do the Zoom out
			post(new Runnable() {
				@Override
				public void run() {
					// Shrinks the view to 70% with deceleration as save feedback, then raises the
					// overshoot flag.
					animate()          
						.setInterpolator(sDecelerator) 
						.scaleX(000.70f)          
						.scaleY(000.70f);     
					setDoOvershoot(true);
				}
			});
		} 			
		return true;
	}
	

	@Override
	@ScriptAllowed
	public void clearDrawing() throws Exception {
		allGestures = null;
		// Posted to the UI thread; the fade offset drops to 100 ms so clear(true) fades quickly,
		// then returns to one hour for new strokes.
		post(new Runnable() {
			public void run() {
				setFadeOffset(100);
				clear(true);
				setFadeOffset(60*60*1000);
			}
		});
		dataObject.SetPropertyValue(sProp, null);
		bHasBeenSaved = false;
	}
	
    /**
     * Does nothing for a null target, a path without a parent or an existing parent; if mkdirs
     * fails it throws an IOException naming the target.
     */
    private static void createMissingParentFolders(File target) throws IOException {
		if (null==target) return;

    	File parent = target.getParentFile();
    	if (null==parent) return;
    	if (parent.exists()) return;

		if (!parent.mkdirs())
			throw new IOException("Cannot create missing parent folders for file " + target.getAbsolutePath());
    }


	public OvershootInterpolator getOvershooter() {    
		return sOvershooter;  
	}

	public boolean getDoOvershoot() {    
		return bDoOvershoot;  
	}

	public void setDoOvershoot(boolean bAnimate) {    
		this.bDoOvershoot = bAnimate;
	}

	/**
	 * No CSS item is kept by this control, so callers get null.
	 */
	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {}


}
