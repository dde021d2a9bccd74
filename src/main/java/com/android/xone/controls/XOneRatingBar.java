/*
 * Shows a star rating bound to one property of a data object, as a LinearLayout that holds an
 * AppCompatRatingBar. init builds the inner bar, sizes the outer layout and loads the stored
 * value. Refresh and refreshXOneProperty reload state later. getAttributes reads the property's
 * field attributes into fields, and applyAttributes pushes them onto the bar, so the bar must
 * exist before either runs. User changes flow back through onRatingChanged, which writes the
 * rating offset by the minimum. refreshValue goes the other way, adding the absolute minimum to
 * the stored value. Star visuals come either from two image files turned into tiled layers, or
 * from colour filters on the default layers.
 */
package com.android.xone.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.graphics.drawable.WrappedDrawable;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneRatingBar extends LinearLayout implements IXoneView, RatingBar.OnRatingBarChangeListener {
	private static final String PROP_ATTR_SET_STARS_COLOR = "set-stars-color";
	private static final String PROP_ATTR_UNSET_STARS_COLOR = "unset-stars-color";
	private static final String PROP_ATTR_STEP_SIZE = "step-size";
	private static final String PROP_ATTR_IMG_SET_STARS = "img-set-stars";
	private static final String PROP_ATTR_IMG_UNSET_STARS = "img-unset-stars";

	private IXoneObject dataObject;
	private AppCompatRatingBar vRatingBar;
	private XoneDataLayout dataLayout;
    private String sProp;

	/**
	 * Offset added to the rating before it is stored; read from "min" with default 0.
	 */
	private int nMin;
	/**
	 * Read from "max" with default 5, and used directly as the star count rather than as an upper
	 * value after the min offset.
	 */
	private int nMax;
	private int nBackgroundColor;
	private float nStepSize;
	private int nSetStarsColor;
	private int nUnsetStarsColor;
	private String sSetStarsImage;
	private String sUnsetStarsImage;
	
	private boolean bDisableVisible;
	private boolean bDisableEdit;
	
	private int nZoomX;
	private int nZoomY;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;

	/**
	 * Set only by createView after its first init, so later createView calls skip rebuilding; init
	 * resets it to false.
	 */
	private boolean bIsCreated;

	public XOneRatingBar(Context context) {
		super(context);
	}

	public XOneRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XOneRatingBar(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Disabled if the caller asks or the property itself is disabled. Unlike createView, this
	 * marks the view as "##ITEM##" plus the property name and leaves bIsCreated false.
	 */
	public XOneRatingBar(Context context, IXoneObject dataObject, PropData propData, boolean bDisableEdit,
						 int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight)
			throws Exception {
		this(context);
		
        this.dataObject = dataObject;
        this.sProp = propData.getPropName();
        this.bDisableEdit = bDisableEdit;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        this.bDisableEdit = bDisableEdit || ControlsUtils.isPropertyDisabled(dataObject, sProp);
        
        setTag("##ITEM##"+sProp);

        init();
	}
	
    /**
     * Stores the binding and sizes, then builds the inner bar only on the first call. Here
     * bDisableEdit is taken as passed, not combined with the property's own disabled state.
     */
    @Override
	public void createView(Context context, IXoneAndroidApp app,
						   IEditBaseContent content, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bDisableLabelOtomationSource,
						   Boolean bDisableLabelStyle,
						   Boolean bNoUseExternalStyle,
						   Boolean bDisableEdit,
                           IXoneCSSBaseObject parent, int nParentWidth, int nParentHeight,
                           int nScreenWidth, int nScreenHeight, int nLevel,
						   List<FrameBitmapData> aBitmaps, int nZoomX, int nZoomY) throws Exception {
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.sProp = dataLayout.getPropData().getPropName();
        this.bDisableEdit = bDisableEdit;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        setTag(this.sProp);
        
        if (!isCreated()) {
        	init();
        	this.bIsCreated = true;
        }
	}

    /**
     * Before creation this only delegates to createView. Afterwards, hidden and disabled come from
     * the layout rather than from the "disablevisible" formula. Attributes are reapplied before
     * the value, so the star count and step are in place when the progress is set.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent content,
    		IXoneObject dataObject, XoneDataLayout dataLayout,
    		Boolean bNoUseExternalStyle,
            IXoneCSSBaseObject parent, int nParentWidth, int nParentHeight,
            int nScreenWidth, int nScreenHeight, int nLevel,
			List<FrameBitmapData> aBitmaps, int nZoomX, int nZoomY) throws Exception {
    	if (!isCreated())
    		createView(getContext(), app, content, dataObject, dataLayout,
    				false, false, false, bNoUseExternalStyle,
    				parent, nParentWidth, nParentHeight,
    				nScreenWidth, nScreenHeight, nLevel,
    				aBitmaps, nZoomX, nZoomY);
    	else {
            this.dataObject = dataObject;
            this.dataLayout = dataLayout;
            this.sProp = dataLayout.getPropData().getPropName();

            bDisableVisible = this.dataLayout.isHidden();
            this.bDisableEdit = this.dataLayout.isDisabled();
            
            if (bDisableVisible)
    			setVisibility(View.GONE);
    		else {
    			getAttributes();
    			applyAttributes();
    			setVisibility(View.VISIBLE);
    	        refreshValue();
    	        refreshDisableEdit();
    		}
    	}
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
    	return null;
    }

    @Override
    public boolean isCreated() {
    	return this.bIsCreated;
    }
    
    @Override
	public void setExternalEnabled(boolean bEnabled) {
	}

	/**
	 * bFromUser is ignored, so changes made through setProgress are written back too. Example:
	 * rating 3.5 with min 1 stores 4.5. Any failure from put goes to handleError instead of
	 * escaping the listener.
	 */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float fValue, boolean bFromUser) {
        try {
        	float nFinalValue = fValue + nMin;
        	
			dataObject.put(sProp, nFinalValue);
		} catch (Exception e) {
			handleError(e);
		}
	}
	
	/**
	 * Order matters: the bar is created before getAttributes and applyAttributes touch it. Padding
	 * and layout params are applied after visibility is set, and the value is loaded last.
	 */
	private void init() throws Exception {
		this.bIsCreated = false;
		
        IXoneAndroidApp app = getApp();
        
        bDisableVisible =
        		FormulaUtils.evalFormula(this.dataObject,
        				dataObject.FieldPropertyValue(sProp,
        				"disablevisible"));
        
        int nDefaultWidth  = app.getBaseWidth();
        int nDefaultHeight = app.getBaseHeight();
        
        // Width and height fall back to the app's base size and are resolved against the parent
        // and screen sizes; the final argument is WRAP_CONTENT.
        int nW = Utils.getDimensionFromString(getContext(),
        		dataObject.FieldPropertyValue(sProp, "width"),
        		nDefaultWidth,
        		nParentWidth,
        		nScreenWidth,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        int nH = Utils.getDimensionFromString(getContext(),
        		dataObject.FieldPropertyValue(sProp, "height"),
        		nDefaultHeight,
        		nParentHeight,
        		nScreenHeight,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // A themed context is needed because AppCompat widgets read their styling from the theme.
        vRatingBar = new AppCompatRatingBar(UiUtils.getNewThemedContext(getContext()));
        
        getAttributes();
        applyAttributes();

        if (bDisableVisible)
			setVisibility(View.GONE);
		else {
			setVisibility(View.VISIBLE);
			invalidate();
		}
        
        vRatingBar.setOnRatingBarChangeListener(this);
        
        ControlsUtils.applyPaddingToView(this, dataObject, sProp,
                this.nParentWidth, this.nParentHeight,
                this.nScreenWidth, this.nScreenHeight,
                this.nZoomX, this.nZoomY);
		
		// The outer layout takes the resolved size while the inner bar wraps its content, so the
		// stars keep their natural size inside it.
		LayoutParams layoutOneParams = new LayoutParams(nW, nH);
        
		setLayoutParams(layoutOneParams);

		LayoutParams layoutParams = new LayoutParams(
		                LayoutParams.WRAP_CONTENT,
		                LayoutParams.WRAP_CONTENT);

		addView(vRatingBar, layoutParams);
        
        refreshValue();
	}
	
	/**
	 * Unlike Refresh, this does not reread or reapply attributes. bDisableEdit is ORed with its
	 * old value, so this path can turn editing off but never back on.
	 */
	public void refreshXOneProperty(IXoneObject dataObject, PropData propData)
			throws Exception {
		this.dataObject = dataObject;
        this.sProp = propData.getPropName();
        
        bDisableVisible = FormulaUtils.evalFormula(this.dataObject, dataObject.FieldPropertyValue(sProp, "disablevisible"));
        if (bDisableVisible)
			setVisibility(View.GONE);
		else {
			bDisableEdit = (bDisableEdit) || ControlsUtils.isPropertyDisabled(this.dataObject, sProp);

			setVisibility(View.VISIBLE);
	        refreshValue();
	        refreshDisableEdit();
		}
	}
	
	/**
	 * Every attribute has a fallback: min 0, max 5, transparent background, step 1.0, yellow set
	 * stars, gray unset stars and no images. Values that are missing or fail to parse take these
	 * defaults.
	 */
	@SuppressWarnings("deprecation")
	private void getAttributes() throws Exception {
        nMin =
        	NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "min"), 0);
        nMax =
        	NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "max"), 5);

        nBackgroundColor = StringUtils.SafeToColor
        		(dataObject.FieldPropertyValue(sProp, "bgcolor"), Color.TRANSPARENT);

        nStepSize = NumberUtils.SafeToFloat
        	(dataObject.FieldPropertyValue(sProp, PROP_ATTR_STEP_SIZE), 1.0F);
        
        nSetStarsColor = StringUtils.SafeToColor
    		(dataObject.FieldPropertyValue(sProp, PROP_ATTR_SET_STARS_COLOR), Color.YELLOW);
        nUnsetStarsColor = StringUtils.SafeToColor
    		(dataObject.FieldPropertyValue(sProp, PROP_ATTR_UNSET_STARS_COLOR), Color.GRAY);
        
        sSetStarsImage = StringUtils.SafeToString
            	(dataObject.FieldPropertyValue(sProp, PROP_ATTR_IMG_SET_STARS), "");
        sUnsetStarsImage = StringUtils.SafeToString
            	(dataObject.FieldPropertyValue(sProp, PROP_ATTR_IMG_UNSET_STARS), "");
    }

	/**
	 * Images are used only when both are given; with just one, the colour path applies.
	 */
	private boolean hasIcons() {
		return !TextUtils.isEmpty(sSetStarsImage) && !TextUtils.isEmpty(sUnsetStarsImage);
	}
	
    /**
     * Also reapplies the enabled state, so every path that reapplies attributes refreshes it. An
     * IllegalArgumentException from applyStarsIcons is unchecked and leaves through init or
     * Refresh.
     */
    private void applyAttributes() {
    	vRatingBar.setNumStars(nMax);
    	setBackgroundColor(nBackgroundColor);

    	if (hasIcons())
    		applyStarsIcons();
    	else
            applyStarsColor();

    	vRatingBar.setStepSize(nStepSize);
        
        refreshDisableEdit();
    }

    /**
     * Assumes the progress drawable is a LayerDrawable. Layer 0 is tinted with the unset colour
     * and layer 2 with the set colour, while layer 1 is left as it is. SRC_ATOP paints the colour
     * only where the layer is already drawn, which keeps the star outline.
     */
    private void applyStarsColor() {
    	LayerDrawable stars = (LayerDrawable)vRatingBar.getProgressDrawable();
    	Drawable stars1 = stars.getDrawable(0);
    	Drawable stars2 = stars.getDrawable(2);
    	
    	stars1.setColorFilter(nUnsetStarsColor, PorterDuff.Mode.SRC_ATOP);
    	stars2.setColorFilter(nSetStarsColor, PorterDuff.Mode.SRC_ATOP);
    }

	/**
	 * Both files must exist, or an IllegalArgumentException names the missing one. Each image is
	 * decoded at 48dp square; on a density of 2.0 that is 96 by 96 pixels.
	 */
	private void applyStarsIcons() {
		IXoneAndroidApp app = getApp();

		File oStarImage =
				Utils.getFile(app.getAppName(),
						app.getExecutionPath(),
						sSetStarsImage, false, 2);
		File oEmptyStarImage =
				Utils.getFile(app.getAppName(),
						app.getExecutionPath(),
						sUnsetStarsImage, false, 2);

		if (!FileUtils.existFile(oStarImage))
			throw new IllegalArgumentException("Cannot get img-set-stars icon");

		if (!FileUtils.existFile(oEmptyStarImage))
			throw new IllegalArgumentException("Cannot get img-unset-stars icon");

		int nDefaultSize = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getDisplayMetrics());

		Bitmap oStarBitmap = PicturesUtils
				.getPicture(oStarImage, nDefaultSize, nDefaultSize, false);
		Bitmap oEmptyStarBitmap = PicturesUtils
				.getPicture(oEmptyStarImage, nDefaultSize, nDefaultSize, false);

		Drawable oStarDrawable = new BitmapDrawable(getResources(), oStarBitmap);
		Drawable oEmptyStarDrawable = new BitmapDrawable(getResources(), oEmptyStarBitmap);

		replaceLayerDrawable(oStarDrawable, oEmptyStarDrawable);

	}

	/**
	 * The filled star replaces the progress layer in a clipped form, so it reveals only up to the
	 * current level. The empty star replaces secondaryProgress unclipped, so it spans the whole
	 * width underneath; the background layer is kept.
	 */
	private void replaceLayerDrawable(Drawable oStarDrawable, Drawable oEmptyStarDrawable) {
		LayerDrawable oStars = (LayerDrawable)vRatingBar.getProgressDrawable();

		Drawable oProgressDrawable = tileify(oStarDrawable, true);
		Drawable oEmptyDrawable = tileify(oEmptyStarDrawable, false);

		oStars.setDrawableByLayerId(android.R.id.progress, oProgressDrawable);
		oStars.setDrawableByLayerId(android.R.id.secondaryProgress, oEmptyDrawable);
	}

	/**
	 * Recurses through wrappers and layers until it reaches bitmaps. Other drawable types are
	 * returned unchanged.
	 */
	private static Drawable tileify(Drawable drawable, boolean clip) {
		if (drawable instanceof WrappedDrawable) {
			final  WrappedDrawable wrapper = (WrappedDrawable)drawable;
			final Drawable wrapped = wrapper.getWrappedDrawable();
			// A wrapper is updated in place and returned as the same object.
			if (wrapped != null)
				wrapper.setWrappedDrawable(tileify(wrapped, clip));
		}
		else if (drawable instanceof LayerDrawable) {
			// A new LayerDrawable is built from tiled children, and the ids are copied onto it so
			// that setDrawableByLayerId can still find the progress layers. Children are clipped
			// only when their id is progress or secondaryProgress.
			LayerDrawable background = (LayerDrawable) drawable;
			final int N = background.getNumberOfLayers();
			Drawable[] outDrawables = new Drawable[N];
			for (int i = 0; i < N; i ++) {
				int id = background.getId(i);
				outDrawables[i] = tileify(background.getDrawable(i),
						(id == android.R.id.progress ||
								id == android.R.id.secondaryProgress)
						);
			}
			LayerDrawable newBg = new LayerDrawable(outDrawables);
			for (int i = 0; i < N; i ++) {
				newBg.setId(i, background.getId(i));
			}
			return newBg;
		}
		else if (drawable instanceof BitmapDrawable) {
			final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
			Drawable shapeDrawable = new ShapeDrawable(getDrawableShape());
			// REPEAT across and CLAMP down makes one bitmap repeat once per star along the width
			// while keeping a single row. The bitmap's colour filter is copied onto the new paint.
			BitmapShader bitmapShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
			((ShapeDrawable) shapeDrawable).getPaint().setShader(bitmapShader);
			((ShapeDrawable) shapeDrawable).getPaint().setColorFilter(((BitmapDrawable) drawable).getPaint().getColorFilter());
			// The ClipDrawable reveals from the left in proportion to its level, which is how a
			// partial rating shows part of a star.
			return (clip ? new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL) : shapeDrawable);
		}

		return drawable;
	}

	private static Shape getDrawableShape() {
		// Eight radii give the x and y radius for each of the four corners, all 5 pixels. The null
		// inset means the shape is solid.
		final float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		return new RoundRectShape(roundedCorners, null, null);
	}

    /**
     * Example: a stored 3 with min 2 gives progress 5. The call is skipped when the bar already
     * shows that progress.
     */
    private void refreshValue() throws Exception{
        int nValue = NumberUtils.SafeToInt(dataObject.GetRawStringField(sProp));

        nValue = nValue + Math.abs(nMin);

        if (vRatingBar.getProgress() != nValue)
        	vRatingBar.setProgress(nValue);
    }

    private void refreshDisableEdit() {
        vRatingBar.setEnabled(!bDisableEdit);
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Throws ClassCastException if the application object does not implement IXoneAndroidApp.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp)getApplicationContext();
    }

    private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

    /**
     * A null error is ignored. An activity that implements IXoneActivity handles the error itself;
     * in other contexts only the stack trace is printed.
     */
    private void handleError(Throwable e) {
        if (e == null)
            return;

        Context ctx = getContext();

        if (ctx instanceof IXoneActivity)
            ((IXoneActivity)ctx).handleError(e);
        else
            e.printStackTrace();
    }
}
