/*
 * Binds an integer field of a data object to a horizontal SeekBar or a VerticalSeekBar held inside
 * this LinearLayout. There are two ways to build it: the constructor that takes a data object and
 * property, or createView. Both store the data object, the property name and the size context,
 * then call init(), which reads attributes, builds and styles the bar and loads the field's value.
 * When the bar moves, the new value is shifted by the minimum and written back through a serial
 * UpdateFieldAsyncTask. Refresh and refreshXOneProperty rebind an existing slider to new data
 * without rebuilding the bar.
 */
package com.android.xone.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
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
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneSlider extends LinearLayout implements IXoneView, SeekBar.OnSeekBarChangeListener {
	/**
	 * These are the same keys that getAttributeValues reads as string literals for the progress
	 * and background layer colors.
	 */
	final public static String PROP_ATTR_BAR_COLOR = "bar-color";
	final public static String PROP_ATTR_TRACK_COLOR = "track-color";
	
	private SeekBar vSeekBar;
	private int nWidth;
	private int nHeight;
	private int nMin;
	private int nMax;
	private String sOrientation;
	private String sThumb;
	private String sBarColor;
	private String sTrackColor;
	/**
	 * dataObject and sProp together name the bound field, and every attribute lookup goes through
	 * FieldPropertyValue(sProp, key).
	 */
	private IXoneObject dataObject = null;
	private String sProp = null;
	/**
	 * When true, the bar is disabled and the color filters on its layers are cleared rather than
	 * set from the attributes.
	 */
	private boolean bDisableEdit;
	private boolean bDisableVisible;
	/**
	 * init() sets this to false, and it becomes true only once construction finishes; Refresh
	 * checks it to choose between a full createView and an in-place update.
	 */
	private boolean bIsCreated;
	/**
	 * The parent and screen sizes are kept so that width, height and margin strings can be
	 * resolved against them.
	 */
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	/**
	 * Only createView and Refresh set this field; the property-data constructor leaves it null.
	 */
	private XoneDataLayout dataLayout;

   /**
    * Constructor method
    *
    * @param ctx
    *           Application's context
    */
	public XOneSlider(Context ctx)
	{
	    super(ctx);
	}

   /**
    * Constructor method
    *
    * @param ctx
    *           Application's context
    * @param attrs
    *           Attributes
    */
	public XOneSlider(Context ctx, AttributeSet attrs)
	{
	    super(ctx, attrs);
	}

   /**
    * Constructor method
    *
    * @param ctx
    *           Application's context
    * @param attrs
    *           Attributes
    * @param defStyle
    *           Default Style
    */
	public XOneSlider(Context ctx, AttributeSet attrs, int defStyle)
	{
	    super(ctx, attrs, defStyle);
	}

   /**
    * Constructor method
    *
    * @param ctx
    *           Application's context
    * @param attrs
    *           Attributes
    * @param defStyleAttr
    *           Default Style attributes
    * @param defStyleRes
    *           Default Style Resources
    */
	public XOneSlider(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes)
   {
	    super(ctx, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * The disabled state combines the caller's mode with the property's own disabled rule, and
	 * visibility comes from the evaluated disablevisible formula. Any exception goes to the
	 * hosting activity, so a failed build leaves bIsCreated false.
	 */
	public XOneSlider(Context ctx, IXoneObject data, PropData propData, boolean mode, int parentWidth, int parentHeight, int screenWidth, int screenHeight)
	{
		super(ctx);
		
		try {
			
			dataObject = data;
			sProp = propData.getPropName();
			bDisableEdit = mode;
			nParentWidth = parentWidth;
			nParentHeight = parentHeight;
			nScreenWidth = screenWidth;
			nScreenHeight = screenHeight;
			bDisableVisible = FormulaUtils.evalFormula(dataObject, dataObject.FieldPropertyValue(sProp, "disablevisible"));
			bDisableEdit = bDisableEdit || ControlsUtils.isPropertyDisabled(dataObject, sProp);
			init();

            applyViewPadding();
			
			// This tag carries a "##ITEM##" prefix, while createView tags the view with the bare
			// property name.
			setTag("##ITEM##" + sProp);

			bIsCreated = true;
		} catch (Exception e) {
			handleError(e);
		}
	}
	
	/**
	 * Progress runs from 0 to max minus min, so adding min restores the field value; for example,
	 * with min 5 and max 15 the bar's max is 10, and a progress of 3 writes 8. fromTouch is not
	 * checked, so changes made in code through setProgress also queue a write.
	 */
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
		try {
			int setProgress = progress + getMin();

            final OnProgressChangedCallback callback = new OnProgressChangedCallback(this, dataObject, sProp, setProgress);
            // Each change becomes its own update task, queued to run serially, so the writes
            // happen in the order the changes occurred.
            new UpdateFieldAsyncTask(callback).runSerial();
		} catch (Exception e)
		{
			handleError(e);
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekbar) {
	}
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

    public void setExternalEnabled(boolean enable) {

    }

	/**
	 * This is the layout-driven path: hidden state comes from the data layout, and the disabled
	 * state comes from the mode argument alone. Margins are set as layout margins, which works
	 * only after init() has installed LinearLayout.LayoutParams.
	 */
	@Override
	public void createView(Context ctx, IXoneAndroidApp xoneApp,
			IEditBaseContent xoneForm, IXoneObject data,
			XoneDataLayout dataLayout, Boolean moveMode,
			Boolean forceNoRuntime, Boolean withinDesign, Boolean mode,
			IXoneCSSBaseObject cssForm, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int nFormGrid,
			List<FrameBitmapData> listFrameBitmap, int width, int height) throws Exception {

		dataObject = data;
		this.dataLayout = dataLayout;
		bDisableEdit = mode;
		nParentWidth = parentWidth;
		nParentHeight = parentHeight;
		nScreenWidth = screenWidth;
		nScreenHeight = screenHeight;
		sProp = this.dataLayout.getPropData().getPropName();
		bDisableVisible = this.dataLayout.isHidden();
		init();

        applyViewPaddingHypermedia();
		
		setTag(sProp);

		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp appData,
			IEditBaseContent parent, IXoneObject data,
			XoneDataLayout _dataLayout, Boolean mode,IXoneCSSBaseObject cssItem,
			int parentWidth, int parentHeight, int screenWidth,
			int screenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
			int nZoomX, int nZoomY) throws Exception {

		// A view that was never fully built is created here instead, with the zoom values passed
		// through as the width and height arguments.
		if (!isCreated()) {
			createView(getContext(), appData, parent, data, _dataLayout, false, false, false, mode, cssItem, parentWidth, parentHeight, screenWidth, screenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
			return;
		}

        try {

            dataObject = data;
            dataLayout = _dataLayout;
            sProp = dataLayout.getPropData().getPropName();

            bDisableVisible = dataLayout.isHidden();
           // A hidden slider is only set to GONE; its value, attributes and colors stay as they
           // were until it is refreshed while visible.
           if (bDisableVisible) {
                setVisibility(GONE);
            } else {
                bDisableEdit = dataLayout.isDisabled();
                setVisibility(VISIBLE);

                refreshValue();
                getAttributeValues();
                // The range and thumb are re-read and reapplied, and refreshDisableEdit runs last
                // so the colors match the final disabled state.
                applyAttributeValues();
                refreshDisableEdit();
            }
        } catch (Exception ex) {
            // Checked failures are rethrown unchecked rather than routed to the activity's error
            // handler.
            throw new RuntimeException(ex);
        }
    }

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	/**
	 * getAttributeValues must run first because the orientation decides which bar class to create;
	 * any value other than "horizontal" or "vertical" throws.
	 */
	@SuppressWarnings("deprecation")
	private void init() throws Exception
	{
		bIsCreated = false;
		getAttributeValues();

		if (TextUtils.equals(sOrientation, "horizontal")) {
            vSeekBar = new SeekBar(UiUtils.getNewThemedContext(getContext(), getApplication().getAppTheme()));
        } else if (TextUtils.equals(sOrientation, "vertical")) {
            vSeekBar = new VerticalSeekBar(UiUtils.getNewThemedContext(getContext(), getApplication().getAppTheme()));
        } else {
            throw new IllegalArgumentException("Invalid orientation " + sOrientation + " when creating slider " + sProp);
        }

		refreshSize();
		applyAttributeValues();
		refreshDisableEdit();

		if (bDisableVisible)
			this.setVisibility(View.GONE);
		else {
			this.setVisibility(View.VISIBLE);
			invalidate();
		}
		// Any negative size, including a resolved MATCH_PARENT (-1), becomes WRAP_CONTENT here.
		if (nWidth < 0)
			nWidth = LayoutParams.WRAP_CONTENT;
        if (nHeight < 0)
        	nHeight = LayoutParams.WRAP_CONTENT;
        this.setLayoutParams(new LayoutParams(nWidth, nHeight));

        // A minimum height is set only when the height resolved to real pixels, not to a
        // WRAP_CONTENT flag.
        if (nHeight > 0) {
			vSeekBar.setMinimumHeight(nHeight);
		}

        // The listener is attached before refreshValue, so loading the initial value fires
        // onProgressChanged whenever it moves the progress away from 0.
        vSeekBar.setOnSeekBarChangeListener(this);

        refreshValue();

        LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
        // The bar fills the whole layout, so the padding or margins set later decide the gap
        // around it.
        addView(vSeekBar, layoutParams);
	}
	
	/**
	 * Width and height strings are resolved against the app's base size, the parent and the
	 * screen, and fall back to WRAP_CONTENT.
	 */
	private void refreshSize() throws Exception
	{
		IXoneAndroidApp app = getApplication();

        nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"), app.getBaseWidth(), nParentWidth, nScreenWidth, LayoutParams.WRAP_CONTENT);
        nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"), app.getBaseHeight(), nParentHeight, nScreenHeight, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Rebinds from property formulas instead of a data layout; min, max, the thumb and the size
	 * are not re-read on this path.
	 */
	public void refreshXOneProperty(IXoneObject data, PropData propData) throws Exception
	{
		dataObject = data;
		sProp = propData.getPropName();
		bDisableVisible = FormulaUtils.evalFormula(dataObject, dataObject.FieldPropertyValue(sProp, "disablevisible"));
		if (bDisableVisible) {
			setVisibility(View.GONE);
		} else {
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, sProp);
			setVisibility(View.VISIBLE);
            refreshValue();
            refreshDisableEdit();
        }
	}
	
	/**
	 * The defaults are horizontal, 0 and 10; the thumb and color values can be null or empty, and
	 * later steps then skip them.
	 */
	private void getAttributeValues() throws Exception
	{
		sOrientation = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "orientation"), "horizontal");
		nMin = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "min"), 0);
        nMax = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "max"), 10);
        sThumb = dataObject.FieldPropertyValue(sProp, "img-thumb");

        sBarColor = dataObject.FieldPropertyValue(sProp, "bar-color");
        sTrackColor = dataObject.FieldPropertyValue(sProp, "track-color");
	}

	private void applyAttributeValues()
	{
		IXoneAndroidApp app = getApplication();

        // The seek bar runs from 0, so the range is shifted by the minimum
        vSeekBar.setMax(getMax() - getMin());

        String drawableFileName = Utils.getAbsolutePath(app.appData().getApplicationName(), app.appData().getAppPath(), sThumb, false, 2);
        // With no thumb path, the method returns here, and the bar keeps its themed thumb.
        if (TextUtils.isEmpty(drawableFileName)) return;

        File file = new File(drawableFileName);
        if(file.exists() && file.isFile()) {
            // This transparent 100x100 shape in the bottom layer gives the layered thumb an
            // intrinsic size of at least 100 by 100 pixels, whatever the image's size.
            ShapeDrawable shapeDrawable = new ShapeDrawable();
            shapeDrawable.getPaint().setColor(Color.TRANSPARENT);
            shapeDrawable.setIntrinsicWidth(100);
            shapeDrawable.setIntrinsicHeight(100);

            Drawable newMark = BitmapDrawable.createFromPath(drawableFileName);
            LayerDrawable layers = new LayerDrawable(new Drawable[]{shapeDrawable, newMark});
            vSeekBar.setThumb(layers);
        }
    }

	/**
	 * The two StateListDrawable methods are looked up by reflection once, when the class loads,
	 * and shared by every slider.
	 */
	private static final Method GET_STATE_DRAWABLE_INDEX = WrapReflection.SafeGetMethod(StateListDrawable.class, "getStateDrawableIndex", int[].class);
	private static final Method GET_STATE_DRAWABLE = WrapReflection.SafeGetMethod(StateListDrawable.class, "getStateDrawable", int.class);
	
	/**
	 * The progress drawable is either a state list, from which the child for the current enabled
	 * state is picked, or a LayerDrawable, whose background and progress layers are tinted. A
	 * nine-patch child only has its state cleared and gets no color.
	 */
	private void applyBarColor(){
		
		Drawable progressBarDrawable = vSeekBar.getProgressDrawable();
		
		// A state list holds one drawable per state; pick the one matching the enabled state
		if (progressBarDrawable instanceof StateListDrawable) {
			Object index;
					
			if (!bDisableEdit){
				index = WrapReflection.SafeInvoke(progressBarDrawable, GET_STATE_DRAWABLE_INDEX, new int[]{android.R.attr.state_enabled});
			}
			else {
				// A negated state attribute matches the "not enabled" state in a state list.
				index = WrapReflection.SafeInvoke(progressBarDrawable, GET_STATE_DRAWABLE_INDEX, new int[]{-android.R.attr.state_enabled});
			}

			progressBarDrawable  = (Drawable) WrapReflection.SafeInvoke(progressBarDrawable, GET_STATE_DRAWABLE, index);
			
			if (progressBarDrawable instanceof NinePatchDrawable) {
				progressBarDrawable.setState(null);
				return;
			}
		}

        // This also catches the case where the reflective lookup returned no drawable.
        if (progressBarDrawable == null) {
            Utils.DebugLog("XOneAndroidFramework", "Error, no drawable found for progress bar");
            return;
        }

        if (!(progressBarDrawable instanceof LayerDrawable)) {
            Utils.DebugLog("XOneAndroidFramework", "Error, unknown drawable class " + progressBarDrawable.getClass().getName());
            return;
        }

        LayerDrawable layerDrawable = (LayerDrawable) progressBarDrawable;

		Drawable backgroundDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
		Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);

		if (bDisableEdit) {
			safeSetColorFilter(backgroundDrawable);
			safeSetColorFilter(progressDrawable);

		} else {
			// The track color tints the background layer and the bar color tints the progress
			// layer; an empty color leaves that layer's current filter alone.
			safeSetColorFilter(backgroundDrawable, sTrackColor);
			safeSetColorFilter(progressDrawable, sBarColor);
		}
	}
	
	private static void safeSetColorFilter(Drawable drawable) {
		if (drawable == null) return;
		
        drawable.setColorFilter(null);
	}
	
	private static void safeSetColorFilter(Drawable drawable, String sColor) {
        if (TextUtils.isEmpty(sColor)) return;

        // Color.parseColor throws IllegalArgumentException when the string is not a recognized
        // color name or #RRGGBB/#AARRGGBB value.
        int nColor = Color.parseColor(sColor);

        safeSetColorFilter(drawable, nColor);
    }

	private static void safeSetColorFilter(Drawable drawable, int nColor) {
		if (drawable == null) return;
        // SRC_OVER composites the parsed color over the layer's own pixels.
        drawable.setColorFilter(nColor, PorterDuff.Mode.SRC_OVER);
	}
	
	private int getMin()
	{
		return nMin;
	}
	
	public int getMax()
	{
		return nMax;
	}

	private void refreshDisableEdit(){
		// Both steps read bDisableEdit, so callers must set it before calling this method.
		applyBarColor();
		vSeekBar.setEnabled(!bDisableEdit);
	}
	
	private void refreshValue() throws Exception
	{
		// The raw field string is parsed as an integer and shifted into bar units; for example, a
		// value of 8 with min 5 gives progress 3.
		int value = NumberUtils.SafeToInt(dataObject.GetRawStringField(sProp));
		vSeekBar.setProgress(value - getMin());
	}

	/**
	 * Used by the property-data constructor: the margins become inner padding, because this path
	 * sets no layout margins.
	 */
	private void applyViewPadding() throws Exception
    {
        IXoneAndroidApp app = getApplication();

        int lMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "lmargin"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int tMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "tmargin"), app.getBaseHeight(), nParentHeight, nScreenHeight);
        int rMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "rmargin"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int bMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "bmargin"), app.getBaseHeight(), nParentHeight, nScreenHeight);

        setPadding(lMargin, tMargin, rMargin, bMargin);
    }

    /**
     * The cast requires the LinearLayout.LayoutParams that init() installs, so this must run after
     * init().
     */
    private void applyViewPaddingHypermedia() throws Exception
    {
        IXoneAndroidApp app = getApplication();

        int lMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "lmargin"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int tMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "tmargin"), app.getBaseHeight(), nParentHeight, nScreenHeight);
        int rMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "rmargin"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int bMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "bmargin"), app.getBaseHeight(), nParentHeight, nScreenHeight);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.setMargins(lMargin, tMargin, rMargin, bMargin);
    }

    private IXoneAndroidApp getApplication()
    {
        // This cast requires the application object to implement IXoneAndroidApp.
        return (IXoneAndroidApp) (getContext().getApplicationContext());
    }

    private <T extends IXoneActivity> T getActivity()
    {
        // The view's context must be an activity implementing IXoneActivity; otherwise handleError
        // fails with a ClassCastException.
        return (T) (getContext());
    }

    void handleError(Throwable e)
    {
        this.<IXoneActivity>getActivity().handleError(e);
    }

    /**
     * The callback holds the slider only weakly, so a queued write does not keep a discarded view
     * alive, but it holds the data object strongly until the update runs.
     */
    static class OnProgressChangedCallback extends UpdateFieldAsyncTask.Callback {

        private final WeakReference<XOneSlider> weakReferenceSlider;
        private final IXoneObject dataObject;
        private final String sProp;
        private final int nProgress;

        public OnProgressChangedCallback(XOneSlider slider, IXoneObject dataObject, String sProp, int nProgress) {

            weakReferenceSlider = new WeakReference<XOneSlider>(slider);

            this.dataObject = dataObject;
            this.sProp = sProp;
            this.nProgress = nProgress;
        }

        @Override
        public void update() throws Exception
        {
            // The value stored is the already shifted progress, as an Integer.
            dataObject.put(sProp, nProgress);
        }

        @Override
        public void onSuccessfulUpdate() {
        }

        @Override
        public void onError(Exception ex)
        {
            handleError(ex);
        }

        private XOneSlider getSlider()
        {
            return weakReferenceSlider.get();
        }

        /**
         * When the slider has been collected, there is no activity to report to, so the stack
         * trace is printed instead.
         */
        private void handleError(Throwable ex)
        {
            final XOneSlider slider = getSlider();
            if (slider != null) {
                slider.handleError(ex);
            } else {
                ex.printStackTrace();
            }
        }
    }
}
