/*
 * Shows and edits one date and/or time property of a data object as a horizontal row made of an
 * optional label, a date text view, a time text view and picker buttons. createView stores the
 * layout inputs and runs init, which builds the children once. Later Refresh calls go through
 * refreshInternal, which re-applies visibility, edit state, CSS, the value and the size. Values
 * are first formatted into the sDate and sTime buffers and then copied into the text views. Picker
 * callbacks write the chosen value back through the activity, and a script-started chronometer
 * runs on a single-thread executor that is shut down when the view is detached.
 */
package com.pelvera.android.framework.views;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.callables.ChronometerCallable;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog_2_3;
import com.pelvera.android.framework.threads.ChronometerThreadFactory;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.runnables.SetTextRunnable;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ChronometerView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneDateTime extends LinearLayout implements IXoneView, IViewAssignable, View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, ChronometerView{
	/**
	 * Container this view was created in; refreshSize uses its type to choose the kind of layout
	 * params to build.
	 */
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	/**
	 * Name of the property shown here; it is the key for every FieldPropertyValue and get call and
	 * is also set as the view tag.
	 */
	String sProp;
	
	private int nParentWidth;
	private int nParentHeight;

	private int nScreenWidth;
	private int nScreenHeight;

	private int nFactor;
	private List<FrameBitmapData> lstBitmaps;
	
	/**
	 * Starts each createView or Refresh as isGrid and can only be switched on by
	 * refreshDisableEdit; it hides the buttons, disables the text views and changes text weights.
	 */
	private boolean bDisableEdit;
	/**
	 * Read only in refreshDisableEdit; init resets it to true, so a setExternalEnabled call made
	 * before createView has no effect.
	 */
	private boolean bExternalEnabled;
	
	private int nWidth;
	/**
	 * Filled by refreshSize, which runs at the end of init, so the text views created earlier in
	 * init see the default 0 and get MATCH_PARENT height.
	 */
	private int nHeight;
	
    TextView vEditDateText;
    TextView vEditTimeText;

    private int nZoomX;
    private int nZoomY;
	
	private XoneCSSTextBox cssItem;

    /**
     * Formatted display strings; setDate and setTime always clear them before appending, and the
     * text views are then filled from them.
     */
    private StringBuilder sDate = new StringBuilder();
    private StringBuilder sTime = new StringBuilder();
    private boolean bFromEditView;
    /**
     * Set by init from the nearest enclosing frame; together with bDisableEdit it marks read-only
     * content, where no buttons are added and the time text gets a leading space.
     */
    private boolean bFromContent;
    private boolean bFloatingTooltip;
    
    private XOneLabelOnly vEditDateLabel;
    /**
     * Set only after init completes, so if init throws, the next Refresh calls createView again.
     */
    private boolean bIsCreated;

	/**
	 * Created lazily by startChronometer and set back to null by stopChronometer.
	 */
	private ExecutorService executorChronometer;
	
    public XOneDateTime(Context context)
    {
        super(context);
    }

    public XOneDateTime(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneDateTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XOneDateTime(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent baseContent, IXoneObject dataObject, XoneDataLayout dataLayout,
			Boolean isTitleEnabled, Boolean isBottomEnabled, Boolean isOuterBorderEnabled, Boolean isGrid, IXoneCSSBaseObject cssItemBase,
			int nParentWidth, int nParentHeight, int nScreenWidth,
			int nScreenHeight, int nFactor,
			List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
	    // isGrid is stored as the initial disable flag; refreshDisableEdit may turn it on later
	    // but never off.
	    vParent = baseContent;
	    this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = isGrid;

        if (cssItemBase instanceof XoneCSSTextBox)
            this.cssItem = (XoneCSSTextBox)cssItemBase;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        // sProp must be set before init, because init reads every field property through it.
        this.sProp = this.dataLayout.getPropData().getPropName();

        init();
        bIsCreated = true;
    }
	
	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent baseContent, IXoneObject dataObject, XoneDataLayout dataLayout,
			Boolean isGrid, IXoneCSSBaseObject cssItemBase, int nParentWidth, int nParentHeight, int nScreenWidth,
			int nScreenHeight, int nFactor,
			List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
		// The first Refresh on a view that was never created builds it instead, with title, bottom
		// and outer border all off.
		if (!isCreated()) {
			createView(getContext(), app, baseContent, dataObject, dataLayout, false, false, false, isGrid, cssItemBase, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
			return;
		}

		// The same fields as in createView are overwritten, so the disable flag is reset to isGrid
		// before refreshInternal evaluates it again.
		vParent = baseContent;
	    this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = isGrid;
        
        if (cssItemBase instanceof XoneCSSTextBox)
            this.cssItem = (XoneCSSTextBox)cssItemBase;
        
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.sProp = this.dataLayout.getPropData().getPropName();
        refreshInternal();
	}	
	
	@Override
	public boolean isCreated() {
		return bIsCreated;
	}
	
	@Override
	public void setExternalEnabled(boolean bEnabled){
		this.bExternalEnabled = bEnabled;
	}

	@Override
	public void refreshValue(final IXoneObject dataObject, final String sProp) throws Exception {
        // A type starting with "T" plus the mask "Hh#:#Mm" means time only, a type starting with
        // "D" shows a date, and time is shown for time only or a type of exactly "DT". For
        // example, "DT" shows both, "D" shows the date only, and "T" with another mask updates
        // neither text view.
        final String fieldType = dataObject.FieldPropertyValue(sProp, "type");
        final boolean bIsTimeOnly = (fieldType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", dataObject.FieldPropertyValue(sProp, "mask")));
        final boolean bWithDate = fieldType.startsWith("D");
        final boolean bWithTime = bIsTimeOnly || fieldType.equals("DT");
        final Object oValue = dataObject.get(sProp);
		
		// A missing value clears both buffers, so the text views below are set to empty.
		if (oValue == null) {
			setDate(null);
			setTime(null);
		}
		else if (oValue instanceof Date) {
			if (bIsTimeOnly)
				updateOnlyTime(dataObject, sProp, (Date)oValue);
			else
				updateDateTime(dataObject, sProp, (fieldType.equals("DT")), (Date)oValue);
		}
		else if (oValue instanceof GregorianCalendar) {
			// A GregorianCalendar is handled as its Date through getTime.
			if (bIsTimeOnly)
				updateOnlyTime(dataObject, sProp, ((GregorianCalendar)oValue).getTime());
			else
				updateDateTime(dataObject, sProp, (fieldType.equals("DT")), ((GregorianCalendar)oValue).getTime());
		}
		else if (oValue instanceof CharSequence) {
			final String sStringValue = oValue.toString();
			
			if (TextUtils.isEmpty(sStringValue)) {
				setDate(null);
				setTime(null);				
			}
			else if (bIsTimeOnly) {
				// A time-only string is parsed as "HH:mm" and converted from UTC only when the utc
				// property is true; otherwise it is shown exactly as stored.
				if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "utc"), false)) {
					updateOnlyTime(dataObject, sProp, new SimpleDateFormat("HH:mm").parse(sStringValue));
				} else {
					setTime(sStringValue);
				}
			}						
			else 
			{
				// Parse using the format detected from the string value
				Date parsedDate = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sStringValue)).parse(sStringValue);
				updateDateTime(dataObject, sProp, (fieldType.equals("DT")), parsedDate);
			}
		}
		
        // The assignment inside the condition also caches the date text view in the field.
        if (bWithDate && ((vEditDateText = getEditDateText()) != null)){
        	final String sStringValue = sDate.length() == 0 ? "" : sDate.toString();
        	
        	// Text views may only be changed on the UI thread, so calls from other threads post a
        	// SetTextRunnable instead.
        	if (Utils.isUiThread())
        		vEditDateText.setText(sStringValue);
        	else
        		vEditDateText.post(new SetTextRunnable(vEditDateText, sStringValue));
        }

        if (bWithTime && ((vEditTimeText = getEditTimeText()) != null)){
        	String sStringValue = sTime.length() == 0 ? "" : sTime.toString();
        	// In read-only content the date and time texts sit side by side, so the time gets a
        	// leading space.
        	if (bWithDate && isFromNotEditableContent())
        		sStringValue = " " + sStringValue;
        	
        	if (Utils.isUiThread())
	        	vEditTimeText.setText(sStringValue);
        	else
        		vEditTimeText.post(new SetTextRunnable(vEditTimeText, sStringValue));
        }
	}
	
	/**
	 * The utc property defaults to false when it is missing or unparseable.
	 */
	private void updateDateTime(IXoneObject dataObject, String sProp, boolean bWithTime, Date oTempValue) throws Exception {
		if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "utc"), false)) {
			Utils.fromUtcToLocalDate(oTempValue);
		}
			
		// The date part is formatted with the device locale, and the time part uses the device's
		// time format from DateFormat.getTimeFormat.
		setDate(Utils.toDeviceLocaleDate(getContext(), oTempValue));

		if (bWithTime)
			setTime(android.text.format.DateFormat.getTimeFormat(getContext()).format(oTempValue));
		else
			setTime(null);
	}
	
	private void updateOnlyTime(IXoneObject dataObject, String sProp, Date oTempValue) throws Exception {
		if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "utc"), false)) {
			Utils.fromUtcToLocalDate(oTempValue);
		}
	
		// Only the time buffer is written; the date buffer keeps what it held.
		setTime(android.text.format.DateFormat.getTimeFormat(getContext()).format(oTempValue));
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons follow the same flow: update() first saves the text of the activity's
		// currently selected EditText into its selected property, then onSuccessfulUpdate makes
		// this property and text view the selection, clears focus and opens the picker.
		final int nViewId = v.getId();

		if (nViewId == R.id.editdatebutton) {
				final UpdateFieldAsyncTask.Callback onDateCallback = new UpdateFieldAsyncTask.Callback() {
					@Override
					public void update() throws Exception {
						final XoneBaseActivity activity = getActivity();
						final View selectedView = activity.getSelectedView();

						if (selectedView != null) {
							final int id = selectedView.getId();

							if (id == R.id.edittext) {
								final String newData = ((EditText)selectedView).getText().toString();
								// Commits a pending edit from another field before the picker
								// takes the selection away from it.
								activity.UpdateSyncDataObjecValueV3(activity.getDataObject(), activity.getPropSelected(), new Object[] { newData }, false, false);
							}
						}
					}

					@Override
					public void onSuccessfulUpdate() throws Exception {
						final XoneBaseActivity activity = getActivity();
						activity.setPropSelected(sProp);
						activity.setSelectedView(vEditDateText);
						EditContentPager.loseFocus(XOneDateTime.this.getRootView());
						createDateDialog().show();
					}

					@Override
					public void onError(Exception e) {
						((IXoneActivity) getContext()).handleError(e);
					}
				};

				new UpdateFieldAsyncTask(onDateCallback).run();
		} else if (nViewId == R.id.edittimebutton) {
				final UpdateFieldAsyncTask.Callback onTimeCallback = new UpdateFieldAsyncTask.Callback() {
					@Override
					public void update() throws Exception {
						final XoneBaseActivity activity = getActivity();
						final View selectedView = activity.getSelectedView();

						if (selectedView != null) {
							final int id = selectedView.getId();

							if (id == R.id.edittext) {
								final String newData = ((EditText)selectedView).getText().toString();
								activity.UpdateSyncDataObjecValueV3(activity.getDataObject(), activity.getPropSelected(), new Object[] { newData }, false, false);
							}
						}
					}

					@Override
					public void onSuccessfulUpdate() throws Exception {
						final XoneBaseActivity activity = getActivity();

						// The time path stops without opening a dialog when no property name is
						// set.
						if (StringUtils.IsEmptyString(sProp))
							return;

						activity.setPropSelected(sProp);
						activity.setSelectedView(vEditTimeText);

						EditContentPager.loseFocus(XOneDateTime.this.getRootView());
						createTimeDialog().show();
					}

					// The time path checks for a missing activity before reporting the error, and
					// prints the stack trace when there is none.
					@Override
					public void onError(Exception e) {
						final XoneBaseActivity activity = getActivity();

						if (activity != null)
							activity.handleError(e);
						else
							e.printStackTrace();
					}
				};

				new UpdateFieldAsyncTask(onTimeCallback).run();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		try {
			Calendar cal = Calendar.getInstance();
			// DatePicker months are zero-based, as Calendar.set expects, and the time of day stays
			// at the current clock time.
			cal.set(year, monthOfYear, dayOfMonth);
			StringBuilder sb = new StringBuilder(Utils.toDeviceLocaleDate(getContext(), cal));
			
			// The time text currently shown, or "" when there is none, is sent with the date so a
			// date-time field keeps its time part.
			final String sTimeSet = getTimeSet();
            getBaseActivity().setCurrentViewDataValue(dataObject, sProp, new String[] { sb.toString(), sTimeSet }, false);
            // Row items are cached copies, so the same value is also written to the real object
            // behind the row.
            if (dataObject instanceof ListItemCachedV3)
            	handleEditInRowContentOnValueSet((ListItemCachedV3) dataObject, sb.toString(), sTimeSet);
			
			// When the field has an onchange property the text is not set here.
			if (StringUtils.IsEmptyString(dataObject.FieldPropertyValue(sProp, "onchange")))
				vEditDateText.setText(sb.toString());
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(getActivity().getHandler(), "", e, xoneApp.getAppData());
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		try {
			// The hour and minute are passed through XoneBaseActivity.fixTimerInterval with the
			// time-interval property, which defaults to 1 when missing or not a number.
			Point p = XoneBaseActivity.fixTimerInterval(hourOfDay, minute, NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "time-interval"), 1));
            StringBuilder sb = new StringBuilder();
            // Each part is left-padded to two digits; for example, a point of (9, 5) becomes
            // "09:05".
            sb.append(Utils.ceroLeftPaddingString(String.valueOf(p.x), 2));
            sb.append(":");
            sb.append(Utils.ceroLeftPaddingString(String.valueOf(p.y), 2));
            
            // This local shadows the sDate field, so the date buffer is not changed here.
            String sDate = null;
            boolean bIsTimeOnly = (dataObject.FieldPropertyValue(sProp, "type").startsWith("T") && 
    		 		   StringUtils.StringsAreEqual("Hh#:#Mm", dataObject.FieldPropertyValue(sProp, "mask")));
            
            if (bIsTimeOnly) {
            	getBaseActivity().setCurrentViewDataValue(dataObject, sProp, new String[] { sb.toString() }, false);
                if (dataObject instanceof ListItemCachedV3)
                	handleEditInRowContentOnValueSet((ListItemCachedV3) dataObject, sb.toString());
            }
            else {
	            // For date-time fields the new time is combined with the date text currently
	            // shown.
	            CharSequence oTempDate = vEditDateText.getText();
	            
	            // With utc on, the shown date and new time are parsed together in the device
	            // locale, converted to UTC and formatted back with toDeviceLocaleDate, and that is
	            // sent as a single value.
	            if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "utc"), false)) {
	            	final Date oTempDateObject = Utils.getDateFromLocale(getContext(), String.format("%s %s", oTempDate, sb));
	            	Utils.fromLocalToUtcDate(oTempDateObject);
	            	sDate = Utils.toDeviceLocaleDate(getContext(), oTempDateObject);
	            	oTempDate = sDate;
	            	
	            	getBaseActivity().setCurrentViewDataValue(dataObject, sProp, new String[] { oTempDate.toString() }, false);
	            }
	            else
	            	getBaseActivity().setCurrentViewDataValue(dataObject, sProp, new String[] { oTempDate.toString(), sb.toString() }, false);
	            
	            if (dataObject instanceof ListItemCachedV3)
	            	handleEditInRowContentOnValueSet((ListItemCachedV3) dataObject, oTempDate.toString(), sb.toString());
            }

			if (StringUtils.IsEmptyString(dataObject.FieldPropertyValue(sProp, "onchange")))
				vEditTimeText.setText(sb.toString());
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(getActivity().getHandler(), "", e, xoneApp.getAppData());
		}

	}
	
	@Override
	protected void onDetachedFromWindow(){
		// Shuts down the chronometer executor so its thread does not keep running once the view
		// leaves the window.
		stopChronometer();
		super.onDetachedFromWindow();
	}
	
	private void init() throws Exception {
		// Resets the external flag to enabled on every build.
		this.bExternalEnabled = true;
		final xoneApp app = xoneApp.get();
		boolean bIsDateEnabled = false;
		
		setOrientation(LinearLayout.HORIZONTAL);
		setWeightSum(1.0f);
		// The view is tagged with the property name; the inner text views get the same tag later.
		setTag(sProp);

		// Inside an EditFramePage the view counts as edit view, inside a ContentFramePage as
		// content, and with neither both flags keep their values.
		ViewParent parent = findParentFrame(getParent());

		if (parent instanceof EditFramePage) {
			bFromEditView = true;
			bFromContent = false;
		} else {
			if (parent instanceof ContentFramePage) {
				bFromEditView = false;
				bFromContent = true;
			}
		}
		
		String fieldType = dataObject.FieldPropertyValue(sProp, "type");

		boolean bIsTimeOnly = (fieldType.startsWith("T") && 
		 	   				   StringUtils.StringsAreEqual("Hh#:#Mm", dataObject.FieldPropertyValue(sProp, "mask")));

		// labelwidth defaults to 10; above 0 the label is created or refreshed and shown, and at 0
		// or below an existing label is hidden.
		int nLabelSize = Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);
		// A true result here hides the whole row at the end of init.
		boolean bIsHidden = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);

		// The disable flag must be final before the children are built, since it decides buttons,
		// weights and formatting.
		refreshDisableEdit();
		ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		// cssItem is read for inner padding further down, so it is evaluated before the text views
		// are created.
		refreshCssItem();

		bFloatingTooltip = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "floating-tooltip"), false);
		
        vEditDateLabel = getEditDateLabel();
        
        if (nLabelSize > 0 && (vEditDateLabel == null)) {
        	// The label gets a fixed id so getEditDateLabel finds it again by findViewById on a
        	// later build.
        	vEditDateLabel = new XOneLabelOnly(getContext());        	
        	vEditDateLabel.setEmbedded(true);
        	vEditDateLabel.setId(R.id.editdatelabel);
        	
            LinearLayout.LayoutParams lLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	lLayout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        	addView(vEditDateLabel, lLayout);        	
        	vEditDateLabel.createView(getContext(), app, vParent, dataObject, dataLayout, 
        							  false, false, false, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
        	vEditDateLabel.setTag(null);        	
        }
        else
        	if (nLabelSize > 0) {
        		vEditDateLabel.setVisibility(View.VISIBLE);
        		vEditDateLabel.Refresh(getContext(), app, vParent, dataObject, dataLayout, 
        							   bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
        	}
        	else
        		if (vEditDateLabel != null)
        			vEditDateLabel.setVisibility(View.GONE);
        
		if (fieldType.startsWith("D")) {
			bIsDateEnabled = true;
		}
		
		boolean bWithTime = bIsTimeOnly || fieldType.equals("DT");

		// Unlike refreshValue, a null or empty value leaves the buffers untouched here.
		Object oValue = dataObject.get(sProp);

		if (oValue != null) {
			if (oValue instanceof Date) {
				if (bIsTimeOnly) {
					updateOnlyTime(dataObject, sProp, (Date)oValue);
				} else
					updateDateTime(dataObject, sProp, (fieldType.equals("DT")), (Date)oValue);
			}
			else if (oValue instanceof GregorianCalendar) {
				if (bIsTimeOnly) {
					updateOnlyTime(dataObject, sProp, ((GregorianCalendar)oValue).getTime());
				} else
					updateDateTime(dataObject, sProp, (fieldType.equals("DT")), ((GregorianCalendar)oValue).getTime());
			}
			else if (oValue instanceof CharSequence) {
				final String sStringValue = oValue.toString();
				
				if (!TextUtils.isEmpty(sStringValue)) {
					if (bIsTimeOnly) {
						// A time-only field never shows a date, so the date buffer is cleared.
						setDate(null);
	
						if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "utc"), false)) {
							Date oTempValue = new SimpleDateFormat("HH:mm").parse(sStringValue);
							updateOnlyTime(dataObject, sProp, oTempValue);
						}
						else {
							setTime(sStringValue);
						}
					}
					else {
						// Parse using the format detected from the string value
						Date parsedDate = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sStringValue)).parse(sStringValue);
						
						updateDateTime(dataObject, sProp, (fieldType.equals("DT")), parsedDate);
					}
				}
			}
		}	
		
        if (bIsDateEnabled) {
        	// The date text is large, with weight 1, only when no time is shown next to it.
        	createDateTextView(sProp, sDate.length() == 0 ? "" : sDate.toString(), !bWithTime, bDisableEdit);

        	// In read-only content no picker button is added.
        	if (!isFromNotEditableContent())
        		ControlsUtils.createCustomButton(this, getContext(), dataObject, this, sProp, R.id.editdatebutton, R.drawable.editdateselector, "img-date-width", "img-date-height", "img-date", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        	
        	// Inner padding is applied only when at least one side padding is set in the CSS.
        	if (!TextUtils.isEmpty(cssItem.lPadding) || !TextUtils.isEmpty(cssItem.tPadding) || 
        		!TextUtils.isEmpty(cssItem.rPadding) || !TextUtils.isEmpty(cssItem.bPadding))				
        		ControlsUtils.setInsidePadding(app, getContext(), vEditDateText, cssItem.lPadding, cssItem.tPadding, cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }

        if (bWithTime) {
        	String sStringValue = sTime.length() == 0 ? "" : sTime.toString();        
        	if (bIsDateEnabled && isFromNotEditableContent())
        		sStringValue = " " + sStringValue;
        	
        	// The time text is large only when no date is shown before it.
        	createTimeTextView(sProp, sStringValue, !bIsDateEnabled, bDisableEdit);
        	
        	if (!isFromNotEditableContent())
        		ControlsUtils.createCustomButton(this, getContext(), dataObject, this, sProp, R.id.edittimebutton, R.drawable.edittimeselector, "img-time-width", "img-time-height", "img-time", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        	
        	if (!TextUtils.isEmpty(cssItem.lPadding) || !TextUtils.isEmpty(cssItem.tPadding) || 
        		!TextUtils.isEmpty(cssItem.rPadding) || !TextUtils.isEmpty(cssItem.bPadding))				
        		ControlsUtils.setInsidePadding(app, getContext(), vEditTimeText, cssItem.lPadding, cssItem.tPadding, cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }

		// Runs last because the fallback width measures the text views and the label that were
		// just added.
		refreshSize();
        
        if (bIsHidden)
        	setVisibility(View.GONE);
        else
        	setVisibility(View.VISIBLE);
	}

	/**
	 * Reuses the text view found by id if it exists, so the layout params, weight and wrapper are
	 * set only when it is first created.
	 */
	private void createDateTextView(String sProp, String sValue, boolean bLargeText, boolean bDisableEdit) throws Exception {
		vEditDateText = getEditDateText();
		
		if (vEditDateText == null) {
			// With a floating tooltip a disabled AppCompatEditText is used and wrapped in a
			// TextInputLayout; clicks still go through the buttons.
			if (bFloatingTooltip) {
				vEditDateText = new AppCompatEditText(getContext());
				vEditDateText.setEnabled(false);
			} else {
				vEditDateText = new TextView(getContext());
			}

			vEditDateText.setId(R.id.editdatetext);
            LinearLayout.LayoutParams lLayout;

			int iHeight = nHeight >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

			lLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, iHeight);
            lLayout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            
            // The weights share the row's weightSum of 1. In read-only content a date next to a
            // time gets 0 and wraps, while elsewhere date and time take 0.5 each; a lone date gets
            // 1.
            if (isFromNotEditableContent()) 
            	if (bLargeText)
			    	lLayout.weight = 1;
				 else
					 lLayout.weight = 0;
            else
            	if (bLargeText)
            		lLayout.weight = 1;
            	else
            		lLayout.weight = 0.5f;
			
            if (bFloatingTooltip)
				addView(getFloatingTooltipView(vEditDateText), lLayout);
            else
            	addView(vEditDateText, lLayout);
		}
	
	    vEditDateText.setTag(sProp);

        if (TextUtils.isEmpty(sValue))
        	vEditDateText.setText("");
        else
        	vEditDateText.setText(sValue);
        
        XoneCSS.applyFormatToDateTimeFieldV3(getContext(), this, vEditDateText, cssItem, !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
	}
	
	/**
	 * The collection's scale-fontsize property overrides the app default; a null object gives
	 * false and a missing collection gives the app setting.
	 */
	private static boolean getScaleFontSize(IXoneObject oData) throws Exception {
		if (oData == null)
			return false;
		
		final IXoneAndroidApp OwnerApp = oData.getOwnerApp().getAndroidApp();
		final IXoneCollection oOwnerCollection = oData.getOwnerCollection();		
		
		if (oOwnerCollection == null)
			return OwnerApp.isScaleFontsize();
		
		return StringUtils.ParseBoolValue(oOwnerCollection.CollPropertyValue("scale-fontsize"), OwnerApp.isScaleFontsize());
	}

	private void createTimeTextView(String sProp, String sValue, boolean bLargeText, boolean bDisableEdit) throws Exception {
		vEditTimeText = getEditTimeText();
		
		if (vEditTimeText == null) {
			if (bFloatingTooltip) {
				vEditTimeText = new AppCompatEditText(getContext());
				vEditTimeText.setEnabled(false);
			} else {
				vEditTimeText = new TextView(getContext());
			}

			vEditTimeText.setId(R.id.edittimetext);
            LinearLayout.LayoutParams lLayout;

			int iHeight = nHeight >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

			lLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, iHeight);
			lLayout.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

			// In read-only content the time always takes weight 1, so it fills what a weight-0
			// date leaves.
			if (isFromNotEditableContent())
				lLayout.weight = 1;
			else if (bLargeText)
				lLayout.weight = 1;
			else
				lLayout.weight = 0.5f;

			if (bFloatingTooltip)
				addView(getFloatingTooltipView(vEditTimeText), lLayout);
            else
            	addView(vEditTimeText, lLayout);
		}

	    vEditTimeText.setTag(sProp);
        // Unlike the date view, the value is set as passed, including the leading space added for
        // read-only content.
        vEditTimeText.setText(sValue);
        
        XoneCSS.applyFormatToDateTimeFieldV3(getContext(), this, vEditTimeText, cssItem, !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
	}
	
	private void refreshInternal() throws Exception {
		final xoneApp app = xoneApp.get();
				
        // A hidden property only changes visibility and returns before CSS, value, size and
        // buttons are refreshed.
        if (ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp)) {
        	setVisibility(View.GONE);
        	return;
        }
        else
        	setVisibility(View.VISIBLE);

        refreshDisableEdit();
		refreshCssItem();
		
		if (vEditDateText != null)
			XoneCSS.applyFormatToDateTimeFieldV3(getContext(), this, vEditDateText, cssItem, !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
	
		if (vEditTimeText != null)
			XoneCSS.applyFormatToDateTimeFieldV3(getContext(), this, vEditTimeText, cssItem, !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
		
		// The value is refreshed after the CSS is applied, so the formatting is in place when the
		// text is set.
		refreshValue(dataObject, sProp);
	
		if (vEditDateLabel != null)
			vEditDateLabel.Refresh(getContext(), app, vParent, dataObject, dataLayout, 
								   bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
		
		refreshSize();
		refreshButtons();
		refreshTextViewStates();
	}

	private void refreshCssItem() throws Exception {
		// Outside list rows, hot swapping rebuilds the CSS from the property data every time;
		// otherwise the evaluated properties are filled into the existing object, which is created
		// if missing. List rows only re-evaluate an existing object and never create one.
		if (!(dataObject instanceof IListItem)) {
			if (getApp().isHotswappingCode()) {
				cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
			} else {
				if (cssItem != null)
					XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
				else
					cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
			}
		} else {
			if (cssItem != null)
				XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
		}
	}

	/**
	 * When editing is disabled the buttons are removed from the layout with GONE rather than
	 * disabled.
	 */
	private void refreshButtons(){
		ImageButton editDate = (ImageButton) findViewById(R.id.editdatebutton);

		if (editDate != null) {
			if (bDisableEdit) {
				editDate.setVisibility(View.GONE);
			}
            else {
				editDate.setVisibility(View.VISIBLE);
			}            
		}
		
		ImageButton editTime = (ImageButton) findViewById(R.id.edittimebutton);
		
		if (editTime != null) {
			if (bDisableEdit) {
				editTime.setVisibility(View.GONE);
			}
            else {
				editTime.setVisibility(View.VISIBLE);
			}   
		}
	}

	private void refreshTextViewStates() {
		TextView editDateText = getEditDateText();
		TextView editTimeText = getEditTimeText();

		if (editDateText != null)
			editDateText.setEnabled(!bDisableEdit);
		if (editTimeText != null)
			editTimeText.setEnabled(!bDisableEdit);
	}

	/**
	 * The flag is turned on by the earliest true source in this order: isGrid, then external
	 * disable, then the property's disabled state.
	 */
	private void refreshDisableEdit() throws Exception {
		if (!bDisableEdit)
        	bDisableEdit = !bExternalEnabled;
        
        if (!bDisableEdit)
        	bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
	}

	@SuppressWarnings("WeakerAccess")
	private void refreshSize() throws Exception {
		// A missing width or height is passed as "-2", a negative size that leads to the fallback
		// below.
		nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-2"), getApp().getBaseWidth(),	nParentWidth, nScreenWidth);
		nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "-2"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
		
		// A negative width falls back to fieldsize ems, 14 by default, measured on the time text
		// view if it exists and otherwise on the date view, plus the label's layout width.
		if (nWidth < 0) {
			int nFieldSize = Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "fieldsize"), 14);
			
			if (nFieldSize != 0) {
				TextView abstractEdit = vEditDateText != null ? vEditDateText : null;
				abstractEdit = vEditTimeText != null ? vEditTimeText : abstractEdit;
				
				nWidth = XoneCSS.getEmsWidth(abstractEdit, nFieldSize);
				
				if (vEditDateLabel != null)
					nWidth += vEditDateLabel.getLayoutParams().width;
			}
		}
	
		// Both sizes are scaled by the zoom factors before they are applied.
		int iWidth = Utils.getZoom(nWidth, nZoomX);
		int iHeight = Utils.getZoom(nHeight, nZoomY);
		
		ViewGroup.LayoutParams lLayout = getLayoutParams();
		// When params are created here, their type follows the container: RelativeLayout params
		// for XOneContentNormalView and LinearLayout params otherwise.
		if (lLayout == null)
        {
			if (vParent instanceof XOneContentNormalView) {
				lLayout = new RelativeLayout.LayoutParams(iWidth, iHeight);
			} else {
				lLayout = new LinearLayout.LayoutParams(iWidth, iHeight);
			}
        }
		else {
			lLayout.width = iWidth;
			lLayout.height = iHeight;
		}

		setLayoutParams(lLayout);
	}
	
	/**
	 * Returns the cached label or looks it up by id; the result is null if init has not added one
	 * yet.
	 */
	private XOneLabelOnly getEditDateLabel() {
		if (vEditDateLabel != null)
			return vEditDateLabel;
		
		vEditDateLabel = (XOneLabelOnly)findViewById(R.id.editdatelabel);		
		return vEditDateLabel;
	}
	
	private TextView getEditDateText() {
		if (vEditDateText != null)
			return vEditDateText;
		
		vEditDateText = (TextView)findViewById(R.id.editdatetext);
		return vEditDateText;
	}
	
	private TextView getEditTimeText() {
		if (vEditTimeText != null)
			return vEditTimeText;
		
		vEditTimeText = (TextView)findViewById(R.id.edittimetext);
		return vEditTimeText;
	}
	
	/**
	 * Wraps the text view so it fills the TextInputLayout, and gives the text view a transparent
	 * background. The caller adds the wrapper, not the text view, to this row.
	 */
	private static TextInputLayout getFloatingTooltipView(TextView vText) {
		if (vText == null)
			throw new NullPointerException("vText cannot be null");

		final TextInputLayout vTextInputLayout = new TextInputLayout(vText.getContext());
		vTextInputLayout.addView(vText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		vTextInputLayout.setHintAnimationEnabled(true);
		vTextInputLayout.setCounterEnabled(false);
		vTextInputLayout.setPasswordVisibilityToggleEnabled(false);
		vText.setBackgroundColor(Color.TRANSPARENT);

		return vTextInputLayout;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IXoneActivity> T getActivity() {
		// The context is cast unchecked, so a context of another type fails with
		// ClassCastException where the result is used.
		return (T) getContext();
	}

	private XoneBaseActivity getBaseActivity() {
		return (XoneBaseActivity) getActivity();
	}

	private IXoneAndroidApp getApp() {
		return (IXoneAndroidApp) getContext().getApplicationContext();
	}
	
    DatePickerDialog createDateDialog() throws Exception {
        // Opens on the stored value, or on today when the property is empty.
        Calendar c = getCalendarValue();

        if (c == null)
        	c = Calendar.getInstance();
        
        final int nDatePickerTheme = XoneBaseActivity.resolveDatePickerDialogTheme(dataObject, sProp);
        
        // The themed constructor is used only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	return new DatePickerDialog(getContext(), nDatePickerTheme, XOneDateTime.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        else
        	return new DatePickerDialog(getContext(), XOneDateTime.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));        	
    }

	TimePickerDialog createTimeDialog() throws Exception {
        // time-interval defaults to 1 and time-mode to 0 when missing or not numbers.
        final int nTimeInterval = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "time-interval"), 1);
        final int nTimeMode = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "time-mode"), 0);
        
        final CharSequence oCurrentVal = vEditTimeText.getText();
        int nHour;
        int nMin;
        
        // The start time is read from the time text view, trimmed to drop the read-only leading
        // space, or taken from the current clock when the text is empty.
        if (!TextUtils.isEmpty(oCurrentVal)) {
			final String sCurVal = oCurrentVal.toString().trim();
			
	        nHour = Utils.getTimePartFromDateString(sCurVal, 0);
	        nMin = Utils.getTimePartFromDateString(sCurVal, 1);
        }
        else {
        	final Calendar c = Calendar.getInstance();
            nHour = c.get(Calendar.HOUR_OF_DAY);
            nMin = c.get(Calendar.MINUTE);
        }

        final int nTimePickerTheme = XoneBaseActivity.resolveTimePickerDialogTheme(nTimeMode);
        
        // An interval of 1 or less uses the platform dialog and a larger one uses
        // XoneTimePickerDialog; both are always in 24-hour mode.
        if (nTimeInterval <= 1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	return new TimePickerDialog(getContext(), nTimePickerTheme, XOneDateTime.this, nHour, nMin, true);
            else
            	return new TimePickerDialog(getContext(), XOneDateTime.this, nHour, nMin, true);
        else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	return new XoneTimePickerDialog(getContext(), nTimePickerTheme, XOneDateTime.this, nHour, nMin, true, nTimeInterval);
            else
            	return new XoneTimePickerDialog_2_3(getContext(), XOneDateTime.this, nHour, nMin, true, nTimeInterval);
    }

	/**
	 * Looks up the row's real object by its id in the owner collection and writes the same values
	 * there, returning without a write when there is no real object or no collection.
	 */
	private void handleEditInRowContentOnValueSet(ListItemCachedV3 oListItem, String... sValues) throws Exception {
		final IXoneObject oRealDataObject = oListItem.getRealDataObject();
		
		if (oRealDataObject == null)
			return;
		
		final IXoneCollection oOwnerCollection = oRealDataObject.getOwnerCollection();
		
		if (oOwnerCollection == null)
			return;

		final String sOID = oListItem.getsID();
		final IXoneObject oRealValue = oOwnerCollection.get(sOID);

        getBaseActivity().setCurrentViewDataValue(oRealValue, sProp, sValues, false);
	}

	/**
	 * The buffer is always cleared, so null or empty input leaves it empty.
	 */
	private void setTime(CharSequence sValue) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			sTime.setLength(0);
		else
			sTime = new StringBuilder();
		
		if (!TextUtils.isEmpty(sValue))
			sTime.append(sValue);
	}

	private void setDate(CharSequence sValue) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			sDate.setLength(0);
		else
			sDate = new StringBuilder();

		if (!TextUtils.isEmpty(sValue))
			sDate.append(sValue);
	}
	
	/**
	 * Walks up the parent chain and returns the nearest EditFramePage or ContentFramePage, or null
	 * at the top.
	 */
	private ViewParent findParentFrame(ViewParent vParent) {
		if (vParent == null)
			return null;

		if (vParent instanceof EditFramePage)
			return vParent;
		else
			if (vParent instanceof ContentFramePage)
				return vParent;
			
		return findParentFrame(vParent.getParent());
	}
	
	private boolean isFromEditView() {
		return bFromEditView;
	}

	private boolean isFromContent() {
		return bFromContent;
	}

	private boolean isFromEditableContent() {
		return bFromContent && !bDisableEdit;
	}	
	
	private boolean isFromNotEditableContent() {
		return bFromContent && bDisableEdit;
	}
	
	/**
	 * Returns null when the object, property or value is missing or empty. A stored Calendar is
	 * returned as the same object, a Date is wrapped in a new Calendar, a string is parsed with
	 * the detected format, and any other type gives null.
	 */
	private Calendar getCalendarValue() throws Exception {
		if (dataObject == null)
			return null;
		
		if (TextUtils.isEmpty(sProp))
			return null;
		
		Object oValue = dataObject.get(sProp);
		
		if (oValue == null)
			return null;
		
		Object oFinalValue = null;
		
		if (oValue instanceof Calendar)
			oFinalValue = oValue;
		else if (oValue instanceof Date) {
			final Calendar oDateTime = Calendar.getInstance();
			oDateTime.setTime((Date) oValue);
			oFinalValue = oDateTime;
		}
		else if (oValue instanceof CharSequence) {
			final String sValue = oValue.toString();
			
			if (TextUtils.isEmpty(sValue))
				return null;
			
			final Calendar oDateTime = Calendar.getInstance();
			// Parse using the format detected from the string value
        	final Date oInternalDateTime = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sValue)).parse(sValue);
			
			if (oInternalDateTime != null)
				oDateTime.setTime(oInternalDateTime);
			else
				throw new NullPointerException("Cannot obtain date object instance from value " + sValue);
			
			oFinalValue = oDateTime;
		}
		
		return (Calendar)oFinalValue;
	}
	
	/**
	 * Returns "" when there is no time view or its text is empty.
	 */
	private String getTimeSet() {
		final TextView timeView = vEditTimeText;
        final CharSequence oCS =  timeView != null ? timeView.getText() : null;
        return (TextUtils.isEmpty(oCS) ? "" : oCS).toString();
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	@Override
	public String getPropName() {
		return sProp;
	}

	@Override
	public ExecutorService getChronometerExecutor() {
		return executorChronometer;
	}

	@Override
	public TextView getRealTextView() {
		// For this view the chronometer interface is served by the time text view.
		return vEditTimeText;
	}
	
	@ScriptAllowed
	public void startChronometer(Object... args){
		String sMethod = "StartChronometer";

		// Accepts zero or one argument, an optional script object with "fromDate" and
		// "dateFormat", where the format defaults to "mm:ss".
		Utils.CheckIncorrectParamRange(sMethod, args, 0, 1);

		final NativeObject oProps = Utils.SafeGetParameter(args, 0, null);
		final NativeObject oParam = oProps != null ? oProps : new NativeObject();
		final Scriptable iStartDate = RhinoUtils.SafeGetObject(oParam, "fromDate", null);
		final String sDateFormat = RhinoUtils.SafeGetObject(oParam, "dateFormat", "mm:ss");
		Calendar oCalendar;

		if (iStartDate != null) {
			oCalendar = TypeConverter.toJavaCalendar(iStartDate);
		} else {
			// Without fromDate the start is today's calendar after ObjUtils.ZeroCalendarTime.
			oCalendar = Calendar.getInstance();
			ObjUtils.ZeroCalendarTime(oCalendar);
		}

		if (TextUtils.isEmpty(sDateFormat))
			throw new IllegalArgumentException(sMethod + "(): Empty date format");

		final SimpleDateFormat oTimerFormat = new SimpleDateFormat(sDateFormat);

		// The executor is reused while it is alive and rebuilt after stopChronometer. With a
		// single thread, tasks from repeated calls run one after another.
		if (executorChronometer == null || executorChronometer.isShutdown())
			executorChronometer = Executors.newSingleThreadExecutor(new ChronometerThreadFactory());

		executorChronometer.submit(new ChronometerCallable(this, oCalendar, oTimerFormat));
	}

	@ScriptAllowed
	public void stopChronometer(){
		if (executorChronometer == null)
			return;

		try {
			// shutdownNow interrupts a running task, and the field is cleared so the next start
			// creates a fresh executor; a second stop returns at once.
			executorChronometer.shutdownNow();
		} catch (Exception e) {
			e.printStackTrace();
		}

		executorChronometer = null;
	}
}
