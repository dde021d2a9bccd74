/*
 * Android button bound to one property of a data object and styled from that property's
 * attributes. createView stores the caller's listener, data object, layout, sizes and zoom, then
 * doCreate either hides the button or builds an XoneCSSButtonV3 and applies label wrapping,
 * margins, sound, size, text format, text, background, enablement and listeners. Refresh repeats
 * creation until it has succeeded, and after that calls refresh to reapply the same steps. Those
 * steps all read the shared cssItem, sProp and layout params, so cssItem must be rebuilt before
 * refreshSize, refreshValue and applyBackgroundStyle run. When label wrap is on, the button sits
 * inside a tagged LinearLayout, and visibility and margins are then applied to that wrapper.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSButtonV3;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.runnables.PerformClickRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import xone.utils.StringUtils;

@ScriptAllowed
public class XOneButton extends AppCompatButton implements IXoneView, IViewAssignable, IFloatingView, IXoneViewInfo
{
    /**
     * Receives the click, long-click and touch listeners in doCreate, and is asked to animate the
     * property after each create or refresh.
     */
    private IEditBaseContent vParent;
    private IXoneObject dataObject;	
	/**
	 * Set only at the end of a successful doCreate; while false, Refresh routes through createView
	 * again.
	 */
	private boolean bIsCreated;
	private XoneDataLayout dataLayout;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	/**
	 * Zoom factors passed to Utils.getZoom for widths, heights and elevation; Refresh does not
	 * update them, so only createView changes them.
	 */
	private int nZoomX;
	private int nZoomY;
	private XoneCSSButtonV3 cssItem;
	/**
	 * Name of the bound property; used as the view tag and as the key for every attribute lookup
	 * on dataObject.
	 */
	private String sProp;
	private File fSound;
	/**
	 * Enable flag set from outside; refresh combines it into bDisableEdit, but doCreate resets it
	 * to true.
	 */
	private boolean bIsExternalEnabled;
	/**
	 * Final disabled state passed to setEnabled; it also picks the disabled image and turns off
	 * clicking and focus.
	 */
	private boolean bDisableEdit;
	/**
	 * Built lazily by getXoneViewInfo and kept afterwards.
	 */
	private XoneViewInfo info;
    /**
     * When true, applyMargins leaves the view's padding untouched.
     */
    private boolean bFloating;
    /**
     * Layout resource used as the background when no image and no bgcolor are configured.
     */
    private int nBackgroundResourceId;
    /**
     * Unpressed image drawable that loadBackgroundIcons uses as the base state.
     */
    private Drawable normalBackgroundDrawable;

	 public XOneButton(Context context, AttributeSet attrs,	int defStyle) {
	        super(context, attrs, defStyle);
	        // Every instance is given the same view id.
	        initFromConstructor();
	 }

	public XOneButton(Context context, AttributeSet attrs) {
	      super(context, attrs);
        initFromConstructor();
	}
	
	public XOneButton(Context context) {
        super(context);
		initFromConstructor();
	}

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // When the button is wrapped for label wrap, the wrapper must be hidden or shown as well,
        // or it would keep its space.
        if (isLabelWrapHackApplied()) {
            ((ViewGroup) getParent()).setVisibility(visibility);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the first touch is checked; the grandparent is the page only when the button sits
        // directly in the page's container.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && (getParent().getParent() instanceof EditFramePage)) {
            //checks if the touch is on a transparent area of the screen if there is a transparency of screen background
            if (((EditFramePage) (getParent().getParent())).isTouchInTransparentArea(ev))
                return false;
        }

        return super.onTouchEvent(ev);
    }

	@Override
	public void createView(Context context, IXoneAndroidApp oApp,
            IEditBaseContent vListener, IXoneObject dataObject,
            XoneDataLayout dataLayout, Boolean autoSize, Boolean noColor,
            Boolean inEditMode, Boolean disableEdit, IXoneCSSBaseObject css,
            int nParentWidth, int nParentHeight, int nScreenWidth,
            int nScreenHeight, int nAlign, List<FrameBitmapData> arrBitmaps,
            int nZoomX, int nZoomY) throws Exception {
		this.vParent = vListener;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = disableEdit;

        if (css instanceof XoneCSSButtonV3)
            this.cssItem = (XoneCSSButtonV3) css;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;		
		// dataLayout is dereferenced here, so callers must pass a non-null layout.
		this.sProp = this.dataLayout.getPropData().getPropName();

		doCreate();
	}
	
	@Override
	public void Refresh(Context context, IXoneAndroidApp oApp,
            IEditBaseContent vListener, IXoneObject dataObject,
            XoneDataLayout dataLayout, Boolean disableEdit,
            IXoneCSSBaseObject css, int nParentWidth,
            int nParentHeight, int nScreenWidth, int nScreenHeight,
            int nAlign, List<FrameBitmapData> arrBitmaps, int nZoomX,
            int nZoomY) throws Exception {
		this.vParent = vListener;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = disableEdit;

        if (css instanceof XoneCSSButtonV3)
            this.cssItem = (XoneCSSButtonV3) css;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		
		// A failed or hidden creation leaves bIsCreated false, so the full creation path is tried
		// again here.
		if (!bIsCreated)
			createView(getContext(), xoneApp.get(), vListener, dataObject, dataLayout, false, false, false, disableEdit, css, 
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nAlign, arrBitmaps, nZoomX, nZoomY);
		else
	        refresh();
	}
	
	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean isEnabled) {
		bIsExternalEnabled = isEnabled;
	}
	
	@Override
	public void refreshValue(IXoneObject dataObject, String sProp) throws Exception {
		// cssItem must already exist; a label width of 0 or less means the button shows no text.
		if (cssItem.nLabelWidth > 0) {
            String strText = dataObject.FieldPropertyValue(sProp, "title");

            // The title attribute wins, and caption is used only when the title is empty.
            if (TextUtils.isEmpty(strText))
                strText = dataObject.FieldPropertyValue(sProp, "caption");

            String strSpanned = dataObject.FieldPropertyValue(sProp, "text-spanned");
            // HTML text is rendered as spanned markup and always centred; plain text keeps the
            // gravity set earlier.
            if ("HTML".equals(strSpanned)) {
                setText(Html.fromHtml(strText));
                setGravity(Gravity.CENTER);
            } else {
                setText(strText);
            }
        }
		else
			setText(null);
	}

    @Override
    public void setFloating(boolean floating) {
        bFloating = floating;
    }

    @Override
    public boolean isFloating() {
        return bFloating;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public XoneViewInfo getXoneViewInfo() {
        // The info captures sProp and dataObject as they were on the first call; later rebinds do
        // not change it.
        if (null == info) {
            info = new XoneViewInfo("prop",
                    sProp,
                    dataObject);
        }

        return info;
    }

    /**
     * Performs the click on the button.
     *
     * @return this button
     */
    @ScriptAllowed
    public XOneButton click() {
        // performClick must run on the UI thread, so calls from other threads are posted to this
        // view's message queue; the method returns before that click runs.
        if (Utils.isUiThread())
            performClick();
        else {
            post(new PerformClickRunnable(this));
        }

        return this;
    }

    private void initFromConstructor() {
        setId(R.id.editviewbutton);
    }

	private void doCreate() throws Exception {
		// A true result from isPropertyVisible is treated as hidden: the button is removed from
		// layout and creation stops with bIsCreated still false.
		if (ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp)) {
			setVisibility(View.GONE);
			return;
		}

        TextView pBtn = this;
        // Theme minimum sizes are zeroed so a button given a small width or height is not enlarged
        // by its style.
        pBtn.setMinimumHeight(0);
        pBtn.setMinHeight(0);
        pBtn.setMinimumWidth(0);
        pBtn.setMinWidth(0);
        setGravity(Gravity.CENTER);

		this.setBackgroundDrawable(null);
		this.setBackgroundColor(Color.TRANSPARENT);

        // Without this the platform button style upper-cases the text on these API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAllCaps(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 exactly the state-list animator is kept; on later levels it is removed,
            // along with the zero elevation, so the default press shadow does not appear.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP)
                setStateListAnimator(null);

            setElevation(0.0f);
        }

		// On API 11 and later this replaces any id given earlier through setBackgroundResourceId;
		// set a different one after creation for it to apply on refresh.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            nBackgroundResourceId = R.drawable.buttontemplate_simple;

		// Creation always starts as externally enabled, so here only isPropertyDisabled can
		// disable the button.
		bIsExternalEnabled = true;
			
		int nAlignh = 1;
		cssItem = null;

		if ((dataObject != null) && (dataLayout != null)) {
			cssItem = new XoneCSSButtonV3(dataObject, dataLayout, nAlignh);		
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);		
			if (!bDisableEdit)
				bDisableEdit = !bIsExternalEnabled;

            // Wrapping must happen before applyMargins so that margins can go to the wrapper.
            if (cssItem.LabelWrap)
            {
                applyLabelWrapHack();
            }

			applyMargins();		
			refreshSoundFile();
			refreshSize();

            boolean bScale = getScaleFontSize(dataObject);
			// Font scaling depends on the collection or app setting found by getScaleFontSize.
			XoneCSS.applyFormatToButtonV3(this, cssItem, bScale);
		
			// The text is set before the background because applyBackgroundStyle may replace the
			// text colors with a state list.
			refreshValue(dataObject, sProp);
			applyBackgroundStyle();

			setEnabled(!bDisableEdit);
			setTag(sProp);

			setOnClickListener(vParent);
			setOnLongClickListener(vParent);
			setOnTouchListener(vParent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // The elevation string is resolved against the base, parent and screen widths and
                // zoomed on X; for example an elevation of 8 px adds 20 to the top margin and 8 +
                // 10 = 18 to the bottom margin, leaving room for the shadow.
                if (!TextUtils.isEmpty(cssItem.elevation) && cssItem.elevation.length() > 0) {
                    int nElevation = Utils.getDimensionFromString(getContext(), cssItem.elevation, getApp().getBaseWidth(), nParentWidth, nScreenWidth);
                    nElevation = Utils.getZoom(nElevation, nZoomX);
                    if (nElevation > 0) {
                        setElevation(nElevation);

                        ViewGroup.LayoutParams layoutParams = getLayoutParams();
                        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                            params.setMargins(params.leftMargin, params.topMargin + 20, params.rightMargin, params.bottomMargin + nElevation + 10);
                        }
                    }
                }
            }

			if (!bDisableEdit)
			{
				// Inside a collection list the button stays clickable but never takes focus.
				if (vParent instanceof ICollectionListView)					
				{
					setClickable(true);
					setFocusable(false);
					setFocusableInTouchMode(false);
				}
			}
			else
			{
				setClickable(false);
				setFocusable(false);
				setFocusableInTouchMode(false);
			}

            // The params were changed in place above; setting them again requests a new layout.
            setLayoutParams(getLayoutParams());
		
			if (vParent != null)
				vParent.animateProperty(getContext(), this, dataObject, sProp, false, getVisibility());
	
			bIsCreated = true; 
		}
	}

	private static Drawable getNormalBackgroundDrawable(String sImageFile, ViewGroup.LayoutParams params) throws IOException
	{
		// Uses the global app object, so this works without a view instance.
		IXoneAndroidApp oApp = getApp();
		Drawable oDrw = null;
		
		// An empty file name gives a null drawable; otherwise params must be non-null because its
		// width and height size the loaded image.
		if (!TextUtils.isEmpty(sImageFile))
		{			
			Context context = (Context) oApp;
			// The file name is turned into an absolute path under the app's execution path and
			// then swapped for its localized variant when the app uses translations.
			String sImg = LocalizationUtils.getLocaleFileName(context,
                    Utils.getAbsolutePath(context, oApp.getAppName(),
                            oApp.getExecutionPath(), sImageFile,
                            false, 2),
                    oApp.useTranslation());

			oDrw = oApp.loadExternalFixedDrawableFile(context,
                    sImg, 0, params.width, params.height);

			// A failed load is only logged, and only in debuggable builds; callers must handle a
			// null result.
			if (null == oDrw)
			{
				if (Utils.isDebuggable(context))
					Utils.DebugLogError("XOneAndroidFramework", "Cannot load image file " + sImg);
			}
		}
		
		return oDrw;
	}
	
	private void loadBackgroundIcons(XoneCSSButtonV3 css, String sNormalImage, ViewGroup.LayoutParams params) throws IOException
	{
		if (TextUtils.isEmpty(sNormalImage))
			return;
		
		String sImageSelected = css.sImageSelected;
		
		// With no distinct pressed image, the plain unpressed drawable is used for every state.
		if (TextUtils.isEmpty(sImageSelected) || sNormalImage.equals(sImageSelected))
		{
			setBackgroundDrawable(normalBackgroundDrawable);
			return;
		}
		
		Drawable oNormalOld = normalBackgroundDrawable;
		Context context = getApplicationContext();
        IXoneAndroidApp oApp = getApp();
		StateListDrawable oStateDraw = new StateListDrawable(); 
		// StateListDrawable picks the first matching entry, so the normal image applies whenever
		// the button is not pressed and the next entry covers the pressed state.
		oStateDraw.addState(new int[] { -android.R.attr.state_pressed }, oNormalOld);
		
		if (!TextUtils.isEmpty(sImageSelected))
		{			
			String sImageNew = LocalizationUtils.getLocaleFileName(context,
                    Utils.getAbsolutePath((Context) oApp, oApp.getAppName(),
                            oApp.getExecutionPath(), sImageSelected,
                            false, 2),
                    oApp.useTranslation());

			Drawable oNewDraw = oApp.loadExternalFixedDrawableFile(context,
                    sImageNew, 0, params.width, params.height);
			
			// If the pressed image fails to load, only the unpressed state is defined.
			if (oNewDraw != null)
				oStateDraw.addState(new int[] { android.R.attr.state_pressed }, oNewDraw);
		}
		else
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				Drawable drwLayout1 = normalBackgroundDrawable;
				
				if (drwLayout1 instanceof BitmapDrawable)
				{
					Bitmap bmSource = ((BitmapDrawable)drwLayout1).getBitmap();					
					int nWidth = bmSource.getWidth();
					int nHeight = bmSource.getHeight();
					Bitmap bmNew;
					boolean bPadding = true;
					
					if ((nWidth > Utils.toPixels(context, 8.0f))
							&& (nHeight > Utils.toPixels(context, 8.0f)))
						bmNew = Bitmap.createScaledBitmap(bmSource,  (int) (nWidth - Utils.toPixels(context, 8.0f)),  (int) (nHeight - Utils.toPixels(context, 8.0f)), true);
					else
					{
						bPadding = false;
						bmNew = Bitmap.createScaledBitmap(bmSource,  nWidth, nHeight, true);
					}
				
					BitmapDrawable shadow_left_drawable = new BitmapDrawable(Bitmap.createBitmap(nWidth, nHeight, bmSource.getConfig()));					
					Paint pBitmap = new Paint();
					pBitmap.setAlpha(60);
					Canvas mCanvas1 = new Canvas(shadow_left_drawable.getBitmap());											
					mCanvas1.drawColor(Color.GRAY);
					mCanvas1.drawARGB(0, 255, 255, 255);
					
					if (bPadding)
						mCanvas1.drawBitmap(bmNew, (int)Utils.toPixels(context, 4.0f), (int)Utils.toPixels(context, 4.0f), pBitmap);
					else
						mCanvas1.drawBitmap(bmNew, 0, 0, pBitmap);
					
					params.width = nWidth;
					params.height = nHeight;
					shadow_left_drawable.invalidateSelf();
					
					if (!bmSource.equals(bmNew))
						bmNew.recycle();
					
					oStateDraw.addState(new int[] { android.R.attr.state_pressed }, shadow_left_drawable);
				}
			}
		}
		
		setBackgroundDrawable(oStateDraw);
	}
	
	private void addRippleEffect()  
	{
		// Before API 21 the ripple attribute is not used and the background is left as is.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		
        // The theme's selectableItemBackground gives the platform ripple; the TypedArray is
        // recycled in finally even if reading fails.
        TypedArray outValue = getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
        try {
            Drawable selectableItemBackground = outValue.getDrawable(0);
    		Drawable background = getBackground();
    		
    		// The ripple is layered over an existing background so both show; with no background
    		// it becomes the only one.
    		if (background != null)
    		{
    	        Drawable[] layers = new Drawable[2];
    	        layers[0] = background;
    	        layers[1] = selectableItemBackground;
    	        LayerDrawable layered = new LayerDrawable(layers);
    	        setBackgroundDrawable(layered);
    		}
    		else
    			setBackgroundDrawable(selectableItemBackground);
        }
        finally {
            outValue.recycle();
        }
	}

    private static boolean getScaleFontSize(IXoneObject dataObject) throws Exception
    {
        // Without a data object, font scaling is off.
        if (dataObject == null)
            return false;

        IXoneAndroidApp oApp = dataObject.getOwnerApp().getAndroidApp();
        IXoneCollection oCol = dataObject.getOwnerCollection();

        // A collection's scale-fontsize attribute overrides the app-wide setting, which is also
        // the fallback when the attribute does not parse.
        if (oCol == null) {
            return oApp.isScaleFontsize();
        }
        else {
            String sColVal = oCol.CollPropertyValue("scale-fontsize");
            return StringUtils.ParseBoolValue(sColVal, oApp.isScaleFontsize());
        }
    }

    private void applyLabelWrapHack() {
        // Has no effect unless the button already has a ViewGroup parent, so it must run after the
        // button is attached.
        ViewParent parentView = getParent();
        if (parentView instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) parentView;
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // The original index and layout params are kept so the wrapper takes the button's
            // exact place and size in the parent.
            int index = parent.indexOfChild(this);
            parent.removeView(this);

            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.addView(this, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The tag marks the wrapper; isLabelWrapHackApplied recognises it by this prefix plus
            // the button's tag.
            linearLayout.setTag("##labelwrap-button-hack##" + sProp);

            parent.addView(linearLayout, index, layoutParams);
        }
    }

	private void refresh() throws Exception {
		if ((dataObject != null) && (dataLayout != null))
		{
			sProp = dataLayout.getPropData().getPropName();			

			// The CSS is rebuilt on every refresh so attribute changes since the last pass take
			// effect.
			cssItem = new XoneCSSButtonV3(dataObject, dataLayout, 1);			
			
			boolean bIsHidden = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);			

			// bDisableEdit starts from the caller's flag and can only be turned on here: by an
			// external disable, then by the property's disabled rule.
			if (!bDisableEdit)
				bDisableEdit = !bIsExternalEnabled;
			
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
						
			boolean bScale = getScaleFontSize(dataObject);
			XoneCSS.applyFormatToButtonV3(this, cssItem, bScale);
			
			applyMargins();
			refreshSoundFile();
			refreshSize();			
			refreshValue(dataObject, sProp);
			applyBackgroundStyle();

            android.view.ViewGroup.LayoutParams layoutParams = getLayoutParams();

			setEnabled(!bDisableEdit);

			// A hidden button loses its margins and padding so it takes no space; this only
			// happens when the params support margins.
			if (bIsHidden)
			{
				if (layoutParams instanceof ViewGroup.MarginLayoutParams)
				{
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams;
					lp.setMargins(0, 0, 0, 0);
					setPadding(0, 0, 0, 0);
				}
			}

			setLayoutParams(layoutParams);

			// Unlike doCreate, the hidden state is passed on so the parent can animate the
			// property in or out.
			vParent.animateProperty(getContext(), this, dataObject, sProp, bIsHidden, getVisibility());
		}
	}

	private void refreshSoundFile() throws Exception {
        String strSound = dataObject.FieldPropertyValue(sProp, "sound");
		// Without a sound attribute the sound is cleared; with one that cannot be resolved,
		// FileNotFoundException ends the create or refresh.
		if (!TextUtils.isEmpty(strSound))
		{
			String sSound = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), strSound, 1);
			
			if (TextUtils.isEmpty(sSound))
			{
				throw new FileNotFoundException("Cannot find sound file " + strSound);	
			}
			else
				fSound = new File(sSound);				
		}			
		else
			fSound = null;
	}

	private void refreshSize() throws Exception {
        IXoneAndroidApp oApp = getApp();
        android.view.ViewGroup.LayoutParams layoutParams = getLayoutParams();
        String strWidth = dataObject.FieldPropertyValue(sProp, "width");
        String strHeight = dataObject.FieldPropertyValue(sProp, "height");
        // -1 means no size given; getResolvedWidth and getResolvedHeight also return -1 for values
        // they cannot resolve.
        int nWidth = -1;
        int nHeight = -1;

        boolean bKeepAspect = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "keep-aspect-ratio"), false);
		if (!bKeepAspect)
		{
			nWidth = getResolvedWidth(strWidth);
			nHeight = getResolvedHeight(strHeight);
		}
		else
		{
			// Keeping the aspect ratio needs at least one of width or height.
			if (TextUtils.isEmpty(strWidth) && TextUtils.isEmpty(strHeight))
				throw new IllegalArgumentException("Attribute " + "keep-aspect-ratio" + " is set to true but no width or height attribute was defined");
			
			android.view.ViewGroup.LayoutParams lp = getLayoutParams();			
			Drawable oDrw = getNormalBackgroundDrawable(cssItem.sImage, lp);
		
			// Without a bitmap image the ratio cannot be read, so the given width and height are
			// used unchanged.
			if (!(oDrw instanceof BitmapDrawable))
			{
				nWidth = getResolvedWidth(strWidth);
				nHeight = getResolvedHeight(strHeight);
			}
			else
			{
				Bitmap oBmp = ((BitmapDrawable)oDrw).getBitmap();
				
				// A given width takes priority: the height is derived from the bitmap's
				// proportions, and the height attribute is used only when the width is missing.
				if (!TextUtils.isEmpty(strWidth))
				{
					nWidth = getResolvedWidth(strWidth);
					
					if (oBmp != null)
					{
						PicturesUtils.Size oSize = PicturesUtils.getProportionalSize(oBmp, nWidth, 0);					
						
						nWidth = oSize.getWidth();
						nHeight = oSize.getHeight();
					}
					else
						nHeight = getResolvedHeight(strHeight);
				}
				else
				{
					nHeight = getResolvedHeight(strHeight);
					
					if (oBmp != null)
					{
						PicturesUtils.Size oSize = PicturesUtils.getProportionalSize(oBmp, 0, nHeight);					
						
						nWidth = oSize.getWidth();
						nHeight = oSize.getHeight();						
					}
					else
						nWidth = getResolvedWidth(strWidth);					
				}
			}
		}

		if (nWidth >= 0)
			layoutParams.width = Utils.getZoom(nWidth, nZoomX);
		else
		{
			// With no width, the width comes from the label width in characters; for example an
			// "M" 10 px wide and a label width of 5 give (10 + 2) * 5 = 60 px before zoom, and
			// setEms(4).
			if (cssItem.nLabelWidth >= 0)
			{
				Rect oSize = Utils.getTextSize("M", Paint.Align.LEFT, getTextSize(), getTypeface());
				layoutParams.width = Utils.getZoom((oSize.width()+2)*cssItem.nLabelWidth, nZoomX);
				if (cssItem.nLabelWidth > 2)
					setEms(cssItem.nLabelWidth - 1);
				else
				    setEms(cssItem.nLabelWidth);
			}
		}

		if (nHeight >= 0)
			layoutParams.height = Utils.getZoom(nHeight, nZoomY);

		// width-to-text overrides any width computed above with WRAP_CONTENT.
		boolean bWidthToText = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(dataObject, sProp, "width-to-text", ""), false);
		if (bWidthToText)
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		// Inner padding is applied only when an explicit positive width or height was resolved.
		if ((nWidth > 0) || (nHeight > 0))
			ControlsUtils.setInsidePadding(oApp, getContext(), this, cssItem.lPadding, cssItem.tPadding, cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
	}

	private int getResolvedWidth(String strWidth) {
        // Widths resolve against the base width, parent width and screen width; heights do the
        // same with the height values.
        return Utils.getDimensionFromString(getResources(), strWidth, xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth, -1);
	}

	private int getResolvedHeight(String strHeight) {
        return Utils.getDimensionFromString(getResources(), strHeight, xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight, -1);
	}

	private void applyMargins() throws Exception {
        if (isFloating()) {
            return;
        }

        // When wrapped, the padding goes to the LinearLayout wrapper rather than the button.
        if (isLabelWrapHackApplied()) {
            ControlsUtils.applyPaddingToView((View) getParent(), dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        } else {
            ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        }
	}

	private void applyBackgroundStyle() throws Exception {
        android.view.ViewGroup.LayoutParams layoutParams = getLayoutParams();
        String sNormalImage = cssItem.sImage;

		if (cssItem.nLabelWidth > 0)
			applyTextColorsFromCss();
		
		String strImgDisabled = dataObject.FieldPropertyValue(sProp, "img-disabled");
        boolean bRippleEffect = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "ripple-effect"), true);
        // The disabled image is used only when img-disabled is set and the button is disabled; the
        // file comes from cssItem.sImageDisabled.
        if (!TextUtils.isEmpty(strImgDisabled) && bDisableEdit)
        {
			normalBackgroundDrawable = getNormalBackgroundDrawable(cssItem.sImageDisabled, layoutParams);
			loadBackgroundIcons(cssItem, cssItem.sImageDisabled, layoutParams);
        }
        else if (!TextUtils.isEmpty(sNormalImage))
        {
        	// The colour is cleared first so nothing shows through around an image that does not
        	// fill the button.
        	setBackgroundColor(Color.TRANSPARENT);
			normalBackgroundDrawable = getNormalBackgroundDrawable(sNormalImage, layoutParams);
			loadBackgroundIcons(cssItem, sNormalImage, layoutParams);					
        }
		else
        {
			String strBGColor = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor");
			String strPressedBGColor = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor-pressed");
			String strDisabledBGColor = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor-disabled");

            // With no bgcolor the background comes from nBackgroundResourceId.
            if (TextUtils.isEmpty(strBGColor)) {
                setClickable(true);
                setBackgroundResource(nBackgroundResourceId);
            }
			else
			{
				setClickable(true);
                int[] nColors = UtilsColors.getIntegerColors(strBGColor, 1);

                // A bgcolor that gives only a transparent colour removes the background entirely.
                if ((nColors.length == 1) && (nColors[0] == Color.TRANSPARENT))
					setBackgroundDrawable(null);
				else
				{											
					float[] nCorner = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };

					// Corner radii are used only without a background image and when a radius is
					// set; -1 means no radius, giving square corners.
					if (XoneCSS.doesNotHaveBackgroundImage(cssItem) && (cssItem.nCornerRadius != -1))
						nCorner = new float[] { cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, 
					                            cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, 
					                            cssItem.nCornerRadius, cssItem.nCornerRadius };

					int[] nColorsNormal = UtilsColors.getIntegerColors(strBGColor);

					// Pressed and disabled colours fall back to the normal colours when not set.
					int[] nColorsPressed = nColorsNormal;

					if (!TextUtils.isEmpty(strPressedBGColor))
						nColorsPressed = UtilsColors.getIntegerColors(strPressedBGColor);

					int[] nColorsDisabled = nColorsNormal;

					if (!TextUtils.isEmpty(strDisabledBGColor))
						nColorsDisabled = UtilsColors.getIntegerColors(strDisabledBGColor);

                    // The border colour falls back to the first bgcolor colour when it cannot be
                    // parsed.
                    Drawable drawable = DrawUtils.getMultipleStateColorV3(nColorsNormal, nColorsPressed,
                            nColorsDisabled, cssItem.BorderWidth, UtilsColors.getIntegerColor(cssItem.BorderColor, nColors[0]), nCorner, cssItem.nCornerRadius);

                    setBackgroundDrawable(drawable);
				}
			}
		}

		// The ripple is on unless ripple-effect is false, and it is added last so it layers over
		// whichever background was chosen above.
		if (bRippleEffect)
			addRippleEffect();
	}
	
	private void applyTextColorsFromCss()
	{
		// Missing or invalid colours fall back to black, and the disabled and pressed colours fall
		// back to the normal colour.
		int nDefaultColor = StringUtils.SafeToColor(cssItem.sForecolor, Color.BLACK); 
		int nDefaultColorDisabled = StringUtils.SafeToColor(cssItem.sForecolorDisabled, nDefaultColor); 
		int nDefaultColorPressed = StringUtils.SafeToColor(cssItem.sForecolorPressed, nDefaultColor); 
        // ColorStateList takes the first matching state, so pressed wins over enabled and any
        // disabled state gets the third colour.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed},
                new int[] { android.R.attr.state_enabled},
                new int[] {-android.R.attr.state_enabled},
        };

        int[] colors = new int[] {
                nDefaultColorPressed,
                nDefaultColor,
                nDefaultColorDisabled
        };

        setTextColor(new ColorStateList(states, colors));
	}

    /**
     * The check passes only when the parent LinearLayout's tag matches the button's own tag, which
     * doCreate sets to sProp after wrapping.
     */
    private boolean isLabelWrapHackApplied() {
        ViewParent parent = getParent();
        if (!(parent instanceof LinearLayout))
            return false;

        Object tag = ((ViewGroup) parent).getTag();
        if (tag == null)
            return false;

        return tag.equals("##labelwrap-button-hack##" + getTag());
    }

	public File getSound() {
		return fSound;
	}

	public String getPropName() {
		return sProp;
	}

	public IXoneObject getDataObject()
	{
		return dataObject;
	}

    public void setBackgroundResourceId(int nBackgroundResourceId) {
        this.nBackgroundResourceId = nBackgroundResourceId;
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    private static IXoneAndroidApp getApp() {
        return xoneApp.get();
    }
}
