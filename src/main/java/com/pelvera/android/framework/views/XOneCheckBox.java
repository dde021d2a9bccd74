/*
 * Binds one boolean data property to a compound button (a check box, radio button, switch or
 * toggle) inside a horizontal layout, with an optional embedded label. createView and Refresh copy
 * their sizing and data arguments into fields. doCreateView then builds or reuses the child views,
 * and later Refresh calls go through doRefreshView, which re-reads size, enabled state,
 * visibility, label and value. During creation the button's listener is detached while the initial
 * value loads. User changes arrive in onCheckedChanged, which keeps radio-group exclusivity across
 * the activity content, or across an open message box dialog, before forwarding to the parent
 * content. Label clicks toggle the button.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.runnables.SetCheckedRunnable;
import com.pelvera.android.framework.views.gridpageview.XoneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.ColorStateListBuilder;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.utils.LocalizationUtils;

import java.util.ArrayList;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneCheckBox extends LinearLayout implements IXoneView, IViewAssignable, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Receives every checked change that passes the radio-group rules; doCreateView only attaches
	 * the listener when this is non-null.
	 */
	private IEditBaseContent vParent;
	/**
	 * Set only at the end of doCreateView; Refresh uses it to choose between creating and
	 * refreshing, and doCreateView uses it to load the custom images only once.
	 */
	private boolean bIsCreated;
	/**
	 * Found by id R.id.editcheckbox among the children, or created by initCompoundButton; almost
	 * every method dereferences it after creation.
	 */
	private CompoundButton vCompoundButton;
	private XOneLabelOnly vLabel;
	/**
	 * Unzoomed sizes from the width and height properties; createCheckBoxButton also uses them as
	 * the reference size for img-width and img-height.
	 */
	private int nWidth;
	private int nHeight;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenHeight;
	private int nScreenWidth;
	private int nZoomX;
	private int nZoomY;
	private int nFactor;
	private List<FrameBitmapData> lstBitmaps;

	private XoneCSSTextBox cssObj;
	private IXoneCSSBaseObject cssItem;
	private XoneDataLayout dataLayout;
	private String sProp;
	private IXoneObject dataObject;
	/**
	 * Once true, refreshDisableEdit never turns it back to false; only a new argument to
	 * createView or Refresh can clear it.
	 */
	private boolean bDisableEdit;
	/**
	 * Reset to true at the start of doCreateView, so a value given to setExternalEnabled before
	 * creation is lost.
	 */
	private boolean bExternalEnabled;
	private boolean bStart;
	private boolean bEnd;
	private boolean bLast;
	/**
	 * Null when the radio-group property is absent; getRadioGroup turns that into an empty string
	 * for comparisons.
	 */
	private String sRadioGroup;
	/**
	 * When false, the last checked box of a group cannot be unchecked by the user.
	 */
	private boolean bAllowRadioGroupUncheck;

	/**
	 * Property names for custom button images; a custom drawable is built only when both
	 * img-checked and img-unchecked are set and load.
	 */
	private static final String IMG_CHECKED = "img-checked";
	private static final String IMG_UNCHECKED = "img-unchecked";
	private static final String IMG_CHECKED_DISABLED = "img-checked-disabled";
	private static final String IMG_UNCHECKED_DISABLED = "img-unchecked-disabled";

	public XOneCheckBox(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public XOneCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public XOneCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneCheckBox(final Context context) {
		super(context);
	}

	/**
	 * Stores all arguments and builds the views. The Boolean arguments are unboxed into primitive
	 * fields, so they must not be null. sProp is read from the layout inside doCreateView.
	 */
	@Override
	public void createView(final Context context, final IXoneAndroidApp app, final IEditBaseContent parent, final IXoneObject dataObj, final XoneDataLayout dataLayout,
						   final Boolean start, final Boolean end, final Boolean last, final Boolean disableEdit, final IXoneCSSBaseObject cssObject, final int nPWidth,
						   final int nPHeight, final int nSWidth, final int nSHeight, final int factor, final List<FrameBitmapData> bitmaps, final int zoomX, final int zoomY)
			throws Exception {
		vParent = parent;
		dataObject = dataObj;
		this.dataLayout = dataLayout;
		bDisableEdit = disableEdit;
		this.nParentWidth = nPWidth;
		this.nParentHeight = nPHeight;
		this.nScreenWidth = nSWidth;
		this.nScreenHeight = nSHeight;
		this.cssItem = cssObject;
		bStart = start;
		bEnd = end;
		bLast = last;
		this.nZoomX = zoomX;
		this.nZoomY = zoomY;
		this.nFactor = factor;
		this.lstBitmaps = bitmaps;

		doCreateView();
	}

	/**
	 * Unlike createView, this leaves bStart, bEnd and bLast as they were. sProp is re-read first
	 * so that doRefreshView works on the property of the new layout.
	 */
	@Override
	public void Refresh(final Context context, final IXoneAndroidApp app, final IEditBaseContent parent, final IXoneObject dataObj, final XoneDataLayout dataLayout, final Boolean disableEdit, final IXoneCSSBaseObject cssObject,
						final int nPWidth, final int nPHeight, final int nSWidth, final int nSHeight, final int factor, final List<FrameBitmapData> bitmaps, final int zoomX, final int zoomY) throws Exception {
		vParent = parent;
		dataObject = dataObj;
		this.dataLayout = dataLayout;
		bDisableEdit = disableEdit;
		this.nParentWidth = nPWidth;
		this.nParentHeight = nPHeight;
		this.nScreenWidth = nSWidth;
		this.nScreenHeight = nSHeight;
		this.cssItem = cssObject;
		this.nZoomX = zoomX;
		this.nZoomY = zoomY;
		this.nFactor = factor;
		this.lstBitmaps = bitmaps;

		sProp = dataLayout.getPropData().getPropName();
		if (!isCreated()) {
			doCreateView();
		} else {
			doRefreshView();
		}
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(final boolean bEnabled) {
		bExternalEnabled = bEnabled;
	}

	/**
	 * Returns the resolved CSS object built in doCreateView, not the cssObject argument, and is
	 * null before creation.
	 */
	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return cssObj;
	}

	@Override
	public void refreshValue(final IXoneObject dataObject, final String sProp) throws Exception {
		refreshValue(dataObject, sProp, false);
	}

	/**
	 * Only label clicks are handled; flipping the button here fires onCheckedChanged when the
	 * listener is attached, just as a direct tap would.
	 */
	public void onClick(final View v) {
		if (v == vLabel) {
			vCompoundButton.setChecked(!vCompoundButton.isChecked());
		}
	}

	/**
	 * Handles the radio-group rules before notifying the parent. Checking a box unchecks every
	 * other box of the same group. Each of those setChecked(false) calls re-enters this method on
	 * that box, which then sees this box already checked and forwards false to the parent.
	 * Unchecking the only checked box of a group that disallows unchecking re-checks it and
	 * returns early. That setChecked(true) call re-enters with true, so the parent ends up
	 * notified of true, not false.
	 */
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isChecked) {
			buttonView.requestFocusFromTouch();

			if (!TextUtils.isEmpty(sRadioGroup)) {
				ArrayList<XOneCheckBox> lstCheckBoxes;

				// The list includes this box, hence the identity skip.
				lstCheckBoxes = findAllRadioGroupCheckBoxes(sRadioGroup);
				for (XOneCheckBox chk : lstCheckBoxes) {
					if (chk == this)
						continue;

					chk.setChecked(false);
				}
			}
		} else {
			if (!TextUtils.isEmpty(sRadioGroup)) {
				if (!bAllowRadioGroupUncheck) {
					ArrayList<XOneCheckBox> lstCheckBoxes;
					boolean bOneChecked;

					// Stays true when no other check box of the group is checked
					bOneChecked = true;
					lstCheckBoxes = findAllRadioGroupCheckBoxes(sRadioGroup);
					for (XOneCheckBox chk : lstCheckBoxes) {
						if (chk == this)
							continue;

						if (chk.isChecked()) {
							bOneChecked = false;
							break;
						}
					}

					if (bOneChecked) {
						buttonView.setChecked(true);
						return;
					}
				}
			}
		}

		// vParent is not null-checked here; the listener is only attached in doCreateView when
		// vParent is non-null.
		vParent.onCheckedChanged(buttonView, isChecked);
	}

	/**
	 * Builds the whole control. sProp must be set before initCompoundButton, because that method
	 * and every later property lookup read it.
	 */
	private void doCreateView() throws Exception {
		final IXoneAndroidApp app;

		bExternalEnabled = true;
		app = getApp();

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.sProp = dataLayout.getPropData().getPropName();
		this.setTag(sProp);
		initCompoundButton();
		// Non-short-circuit OR, so the locked property is always read; either source makes the
		// control read-only.
		final boolean bReadOnly = bDisableEdit | StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false);
		final boolean bHideSet = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);
		ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		// While hot swapping code, a fresh CSS object is always built from the data. Otherwise a
		// passed XoneCSSTextBox is reused after its evaluated properties are refilled, and any
		// other CSS type falls back to a new one.
		if (app.isHotswappingCode()) {
			cssObj = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
		} else {
			if (cssItem instanceof XoneCSSTextBox)
				cssObj = (XoneCSSTextBox) cssItem;

			if (cssObj != null) {
				XoneCSS.fillEvaluatedProps(dataObject, cssObj, sProp);
			} else {
				cssObj = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
			}
		}

		/*
		 * Sizes: Inicializa propiedades de ancho y alto
		 */
		nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-2"), app.getBaseWidth(), nParentWidth, nScreenWidth);
		// The "-2" default is the numeric value of ViewGroup.LayoutParams.WRAP_CONTENT, written as
		// a string.
		nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "-2"), app.getBaseHeight(), nParentHeight, nScreenHeight);
		sRadioGroup = dataObject.FieldPropertyValue(sProp, "radio-group");
		bAllowRadioGroupUncheck = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "allow-radio-group-uncheck"), false);

		// Custom images are loaded only on first creation; a repeated createView keeps the
		// existing drawable.
		if (!bIsCreated) {
			/*
			 * Inicia los recursos de imagen
			 */
			createCheckBoxButton();
		}

		// The listener is detached so that loading the stored value does not report a change to
		// the parent. For example, stored value 1 on a fresh unchecked box sets it checked
		// silently. force-init-value defaults to true only for toggle buttons, which always gets
		// their state applied.
		vCompoundButton.setOnCheckedChangeListener(null);
		refreshValue(dataObject, sProp, StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "force-init-value"), vCompoundButton instanceof ToggleButton));
		// Read-only controls never get the listener back, so user or label toggles on them are not
		// forwarded.
		if (vParent != null && !bReadOnly) {
			vCompoundButton.setOnCheckedChangeListener(this);
		}

		// An existing label child is reused; a new one is created only when the label should show
		// and none exists.
		vLabel = (XOneLabelOnly) findView(R.id.editcheckboxlabel);

		boolean bVisibleLabel;
		bVisibleLabel = isLabelVisible();
		if (bVisibleLabel && vLabel == null) {
			vLabel = new XOneLabelOnly(getContext());
			vLabel.setEmbedded(true);
			vLabel.setId(R.id.editcheckboxlabel);
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			// Align right puts the label at index 0, before the button; otherwise it follows the
			// button.
			if ("right".equals(dataObject.FieldPropertyValue(sProp, "align"))) {
				addView(vLabel, 0, lp);
			} else {
				addView(vLabel, lp);
			}

			vLabel.createView(getContext(), app, vParent, dataObject, dataLayout, bStart, bEnd, bLast, bDisableEdit, cssObj, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor,
					lstBitmaps, nZoomX, nZoomY);
			vLabel.setTag(null);

			if (!bReadOnly) {
				vLabel.setOnClickListener(this);
			}
		} else if (bVisibleLabel) {
			vLabel.setVisibility(View.VISIBLE);
			vLabel.Refresh(getContext(), app, vParent, dataObject, dataLayout, bDisableEdit, cssObj, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
		} else if (vLabel != null) {
			vLabel.setVisibility(View.GONE);
		}

		/*
		 * Establece el ancho y el alto de la vista
		 */
		if (bHideSet) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams lParams = getLayoutParams();

			if (lParams == null) {
				lParams = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
			} else {
				lParams.width = Utils.getZoom(nWidth, nZoomX);
				lParams.height = Utils.getZoom(nHeight, nZoomY);
			}

			setLayoutParams(lParams);
		}

		// Inside lists, sliders, pagers and grids, the button is made non-focusable and disabled,
		// and both listeners are removed.
		if (isContentParent()) {
			vCompoundButton.setFocusable(false);
			vCompoundButton.setFocusableInTouchMode(false);
			vCompoundButton.setEnabled(false);
			vCompoundButton.setOnCheckedChangeListener(null);
			if (vLabel != null)
				vLabel.setOnClickListener(null);
		}

		refreshDisableEdit();
		// From here on, Refresh goes through doRefreshView.
		bIsCreated = true;
	}

	/**
	 * Re-reads everything except the button type, images, colours and radio-group settings, which
	 * stay as they were at creation. The value comes last, and because the listener stays attached
	 * here, a changed value reaches onCheckedChanged and the parent.
	 */
	private void doRefreshView() throws Exception {
		refreshSize();
		refreshDisableEdit();
		refreshVisibility();
		refreshLabel();
		refreshValue(dataObject, sProp);
	}

	/**
	 * Builds a state-list drawable from up to four images sized by img-width and img-height. A
	 * StateListDrawable uses the first state set that matches, and all four checked and enabled
	 * combinations are listed. The disabled images are used only when both load; otherwise the
	 * enabled ones are reused for the disabled states. The left padding uses the button's current
	 * width, which is 0 before layout, giving a padding of 10.
	 */
	private void createCheckBoxButton() throws Exception {
		String sImgChecked;
		String sImgUnchecked;
		String sImgCheckedDisabled;
		String sImgUncheckedDisabled;

		sImgChecked = dataObject.FieldPropertyValue(sProp, IMG_CHECKED);
		sImgUnchecked = dataObject.FieldPropertyValue(sProp, IMG_UNCHECKED);
		sImgCheckedDisabled = dataObject.FieldPropertyValue(sProp, IMG_CHECKED_DISABLED);
		sImgUncheckedDisabled = dataObject.FieldPropertyValue(sProp, IMG_UNCHECKED_DISABLED);

		if (!TextUtils.isEmpty(sImgChecked) && !TextUtils.isEmpty(sImgUnchecked)) {
			final IXoneAndroidApp app = getApp();
			Drawable chkChecked;
			Drawable chkUnchecked;
			Drawable chkCheckedDisabled;
			Drawable chkUncheckedDisabled;
			int nImgWidth;
			int nImgHeight;

			nImgWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "img-width"), app.getBaseWidth(), nWidth, nScreenWidth);
			nImgHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "img-height"), app.getBaseHeight(), nHeight, nScreenHeight);

			chkChecked = app.loadExternalFixedDrawableFile(getContext(), LocalizationUtils.getLocaleFileName(getContext(), Utils.getAbsolutePath((Context) app, app.getAppName(), app.getExecutionPath(),
					sImgChecked, false, 2), app.useTranslation()), 0, nImgWidth, nImgHeight);

			chkUnchecked = app.loadExternalFixedDrawableFile(getContext(), LocalizationUtils.getLocaleFileName(getContext(), Utils.getAbsolutePath((Context) app, app.getAppName(), app.getExecutionPath(),
					sImgUnchecked, false, 2), app.useTranslation()), 0, nImgWidth, nImgHeight);

			chkCheckedDisabled = app.loadExternalFixedDrawableFile(getContext(), LocalizationUtils.getLocaleFileName(getContext(), Utils.getAbsolutePath((Context) app, app.getAppName(), app
					.getExecutionPath(), sImgCheckedDisabled, false, 2), app.useTranslation()), 0, nImgWidth, nImgHeight);

			chkUncheckedDisabled = app.loadExternalFixedDrawableFile(getContext(), LocalizationUtils.getLocaleFileName(getContext(), Utils.getAbsolutePath((Context) app, app.getAppName(), app
					.getExecutionPath(), sImgUncheckedDisabled, false, 2), app.useTranslation()), 0, nImgWidth, nImgHeight);

			if (chkChecked != null && chkUnchecked != null) {
				StateListDrawable states;
				states = new StateListDrawable();

				states.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, chkChecked);
				states.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled}, chkUnchecked);

				if (chkCheckedDisabled != null && chkUncheckedDisabled != null) {
					states.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled}, chkCheckedDisabled);
					states.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled}, chkUncheckedDisabled);
				} else {
					states.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled}, chkChecked);
					states.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled}, chkUnchecked);
				}

				vCompoundButton.setButtonDrawable(states);
				vCompoundButton.setPadding(vCompoundButton.getWidth() + 10, vCompoundButton.getPaddingTop(), vCompoundButton.getPaddingRight(), vCompoundButton.getPaddingBottom());
			}
		}

		// The text is cleared whether or not images were applied, so the label child carries the
		// caption.
		vCompoundButton.setText(null);
	}

	/**
	 * Below API 14 the plain context is returned; otherwise the buttons get the DeviceDefault
	 * light theme.
	 */
	private Context getNewThemedContext() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return getContext();
		}

		return new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault_Light);
	}

	/**
	 * check-type selects the widget. "toggle" gives a ToggleButton with optional on and off texts,
	 * "radio" a radio button, and "switch" a SwitchCompat only on API 14 or newer. Any other
	 * value, including null, gives a check box. An existing child with the button id
	 * short-circuits all of this.
	 */
	private void initCompoundButton() throws Exception {
		String sCheckType;

		vCompoundButton = (CompoundButton) findView(R.id.editcheckbox);
		if (vCompoundButton != null) {
			return;
		}

		sCheckType = dataObject.FieldPropertyValue(sProp, "check-type");
		if ("toggle".equals(sCheckType)) {
			CharSequence cOn;
			CharSequence cOff;

			vCompoundButton = new ToggleButton(getNewThemedContext());
			cOn = dataObject.FieldPropertyValue(sProp, "check-on");
			cOff = dataObject.FieldPropertyValue(sProp, "check-off");

			if (!TextUtils.isEmpty(cOn))
				((ToggleButton) vCompoundButton).setTextOn(cOn);

			if (!TextUtils.isEmpty(cOff))
				((ToggleButton) vCompoundButton).setTextOff(cOff);

			vCompoundButton.setChecked(false);
		} else if ("radio".equals(sCheckType)) {
			vCompoundButton = new AppCompatRadioButton(getNewThemedContext());
		} else if ("switch".equals(sCheckType) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			vCompoundButton = new SwitchCompat(getNewThemedContext());
		} else {
			vCompoundButton = new AppCompatCheckBox(getNewThemedContext());
		}

		vCompoundButton.setId(R.id.editcheckbox);

		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		if ("toggle".equals(sCheckType)) {
			// The weight of 1 lets a toggle button take the width the label leaves.
			lp.weight = 1.0f;
		}

		// Tint colours are applied before the button is added to the layout.
		applyColors();

		addView(vCompoundButton, lp);
	}

	/**
	 * Adds a tint state only for each colour property that is set; with none set, the button keeps
	 * its theme tint.
	 */
	private void applyColors() throws Exception {
		String sChecked;
		String sUnchecked;
		String sCheckedDisabled;
		String sUncheckedDisabled;

		sChecked = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "check-color-checked"), null);
		sUnchecked = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "check-color-unchecked"), null);
		sCheckedDisabled = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "check-color-checked-disabled"), null);
		sUncheckedDisabled = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "check-color-unchecked-disabled"), null);

		ColorStateListBuilder stateList = new ColorStateListBuilder();
		if (!TextUtils.isEmpty(sChecked))
			stateList.addCheckedState(sChecked);

		if (!TextUtils.isEmpty(sUnchecked))
			stateList.addUncheckedState(sUnchecked);

		if (!TextUtils.isEmpty(sCheckedDisabled))
			stateList.addCheckedDisabledState(sCheckedDisabled);

		if (!TextUtils.isEmpty(sUncheckedDisabled))
			stateList.addUncheckedDisabledState(sUncheckedDisabled);

		if (!stateList.isEmpty())
			CompoundButtonCompat.setButtonTintList(vCompoundButton, stateList.build());
	}

	/**
	 * Unchecked cast; a view of another type fails with ClassCastException where the result is
	 * assigned.
	 */
	@SuppressWarnings("TypeParameterUnusedInFormals")
	private <T extends View> T findView(final int id) {
		return (T) findViewById(id);
	}

	/**
	 * Same size computation as in doCreateView, applied whether or not the control is hidden.
	 */
	private void refreshSize() throws Exception {
		final IXoneAndroidApp app = getApp();

		nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-2"), app.getBaseWidth(), nParentWidth, nScreenWidth);
		nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "-2"), app.getBaseHeight(), nParentHeight, nScreenHeight);

		ViewGroup.LayoutParams lParams = getLayoutParams();

		if (lParams == null) {
			lParams = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
		} else {
			lParams.width = Utils.getZoom(nWidth, nZoomX);
			lParams.height = Utils.getZoom(nHeight, nZoomY);
		}

		setLayoutParams(lParams);
	}

	/**
	 * Same mapping as in doCreateView: a true result from isPropertyVisible hides the control.
	 */
	private void refreshVisibility() throws InterruptedException {
		/*
		 * Establece la visibilidad de la vista
		 */
		if (ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp)) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Combines three sources in order: the argument, the external flag, then the disabled
	 * property. For example, with no disable-edit argument and setExternalEnabled(false), the flag
	 * becomes true and the property is not consulted. The result is applied to both the button and
	 * the label.
	 */
	private void refreshDisableEdit() throws Exception {
		if (!bDisableEdit)
			bDisableEdit = !bExternalEnabled;

		if (!bDisableEdit)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

		if (vCompoundButton != null) {
			vCompoundButton.setEnabled(!bDisableEdit);
			vCompoundButton.setClickable(!bDisableEdit);
		}

		if (vLabel != null) {
			vLabel.setEnabled(!bDisableEdit);
			vLabel.setClickable(!bDisableEdit);
		}
	}

	/**
	 * Only non-empty group names are searched for, so boxes without a group never match.
	 */
	private String getRadioGroup() {
		if (sRadioGroup == null)
			sRadioGroup = "";

		return sRadioGroup;
	}

	public void setChecked(final boolean checked) {
		vCompoundButton.setChecked(checked);
	}

	public boolean isChecked() {
		return vCompoundButton.isChecked();
	}

	/**
	 * Casts the view's context directly, so it must be the activity itself; radio-group lookup
	 * further requires a XoneBaseActivity.
	 */
	@SuppressWarnings("TypeParameterUnusedInFormals")
	private <T extends Activity> T getActivity() {
		Activity activity;

		activity = (Activity) getContext();
		return (T) activity;
	}

	/**
	 * Searches inside the message box dialog when this box lives there, otherwise across the whole
	 * activity content. It then keeps the boxes whose group equals the given name. An activity
	 * without a content view yields an empty list.
	 */
	private ArrayList<XOneCheckBox> findAllRadioGroupCheckBoxes(final String sRadioGroup) {
		XoneBaseActivity activity;
		ViewGroup vgContent;
		ArrayList<XOneCheckBox> lstCheckBoxes;

		activity = getActivity();

		vgContent = activity.findViewById(android.R.id.content);
		if (vgContent == null)
			return new ArrayList<>();

		if (isAddedToCustomMessageBox(activity))
			lstCheckBoxes = findAllCustomMessageBoxCheckBoxes(activity);
		else
			lstCheckBoxes = findAllCheckBoxes(vgContent);

		final ArrayList<XOneCheckBox> lstFinalCheckBoxes = new ArrayList<>();
		for (XOneCheckBox chk : lstCheckBoxes) {
			if (chk.getRadioGroup().compareTo(sRadioGroup) == 0) {
				lstFinalCheckBoxes.add(chk);
			}
		}

		return lstFinalCheckBoxes;
	}

	/**
	 * Finds the activity's message box fragment by its tag and checks whether this control sits
	 * somewhere in its view tree. Any missing step along the way yields false.
	 */
	private boolean isAddedToCustomMessageBox(final XoneBaseActivity activity) {
		if (activity == null)
			return false;

		final FragmentManager fm;
		String sTag;
		Fragment f;
		View vFrag;

		fm = activity.getSupportFragmentManager();
		final XoneDialogFragment xfMsgBox = activity.getMessageBox();
		if (xfMsgBox == null)
			return false;

		sTag = xfMsgBox.getTag();
		if (TextUtils.isEmpty(sTag))
			return false;

		f = fm.findFragmentByTag(sTag);
		if (f == null)
			return false;

		vFrag = f.getView();
		if (vFrag == null)
			return false;

		if (vFrag instanceof ViewGroup)
			return findCheckBoxOnViewGroup((ViewGroup) vFrag);

		return false;
	}

	/**
	 * Same fragment lookup as isAddedToCustomMessageBox, returning every check box in the dialog's
	 * view tree or an empty list.
	 */
	private ArrayList<XOneCheckBox> findAllCustomMessageBoxCheckBoxes(final XoneBaseActivity activity) {
		if (activity == null)
			return new ArrayList<>();

		final FragmentManager fm;
		String sTag;
		Fragment f;
		View vFrag;

		fm = activity.getSupportFragmentManager();
		final XoneDialogFragment xfMsgBox = activity.getMessageBox();
		if (xfMsgBox == null)
			return new ArrayList<>();

		sTag = xfMsgBox.getTag();
		if (TextUtils.isEmpty(sTag))
			return new ArrayList<>();

		f = fm.findFragmentByTag(sTag);
		if (f == null)
			return new ArrayList<>();

		vFrag = f.getView();
		if (vFrag == null)
			return new ArrayList<>();

		if (vFrag instanceof ViewGroup)
			return findAllCheckBoxes((ViewGroup) vFrag);

		return new ArrayList<>();
	}

	/**
	 * Depth-first search comparing each descendant by identity with this control.
	 */
	private boolean findCheckBoxOnViewGroup(final ViewGroup vgParent) {
		final int nChildCount = vgParent.getChildCount();
		View vChild;

		for (int i = 0; i < nChildCount; i++) {
			vChild = vgParent.getChildAt(i);
			if (vChild == this)
				return true;

			if (vChild instanceof ViewGroup) {
				if (findCheckBoxOnViewGroup((ViewGroup) vChild))
					return true;
			}
		}

		return false;
	}

	/**
	 * A found XOneCheckBox is added but not descended into, so check boxes nested inside another
	 * one are not collected.
	 */
	private ArrayList<XOneCheckBox> findAllCheckBoxes(final ViewGroup vgContent) {
		final ArrayList<XOneCheckBox> lstCheckBoxes = new ArrayList<>();
		final int nChildCount = vgContent.getChildCount();
		View vChild;

		for (int i = 0; i < nChildCount; i++) {
			vChild = vgContent.getChildAt(i);
			if (vChild instanceof XOneCheckBox) {
				lstCheckBoxes.add((XOneCheckBox) vChild);
			} else if (vChild instanceof ViewGroup) {
				lstCheckBoxes.addAll(findAllCheckBoxes((ViewGroup) vChild));
			}
		}

		return lstCheckBoxes;
	}

	/**
	 * labelwidth defaults to WRAP_CONTENT, so the label is hidden only by an explicit value of 0.
	 */
	private boolean isLabelVisible() throws Exception {
		final int nWidth;

		nWidth = Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "labelwidth"), ViewGroup.LayoutParams.WRAP_CONTENT);
		if (nWidth == 0)
			return false;
		else
			return true;
	}

	private boolean isContentParent() {
		// True when the control is shown inside a list, slider, pager or grid instead of an edit view
		if (vParent instanceof XOneContentNormalView)
			if (!((XOneContentNormalView) vParent).listAdapter.isEditInRow())
				return true;

		if (vParent instanceof XOneContentSlider)
			return true;

		if (vParent instanceof XoneContentPager)
			return true;

		if (vParent instanceof XOneGridView)
			return true;

		return false;
	}

	/**
	 * Refreshes an existing label but never creates one, so a label hidden at creation is not
	 * added later. Outside content parents, the click listener follows the current disabled flag.
	 */
	private void refreshLabel() throws Exception {
		if (vLabel != null) {
			vLabel.Refresh(getContext(), getApp(), vParent, dataObject, dataLayout, bDisableEdit, cssObj, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

			if (!isContentParent()) {
				if (bDisableEdit) {
					vLabel.setOnClickListener(null);
				} else {
					vLabel.setOnClickListener(this);
				}
			}
		}
	}

	/**
	 * Accessor for the global app object used for sizes, paths and image loading.
	 */
	private IXoneAndroidApp getApp() {
		return xoneApp.get();
	}

	/**
	 * Converts the stored property value to a boolean and touches the button only when it differs
	 * or force is set. Off the UI thread, the change is posted to the button instead of applied
	 * directly. A missing button is only logged.
	 */
	@SuppressWarnings("SameParameterValue")
	private void refreshValue(final IXoneObject dataObject, final String sProp, final boolean force) throws Exception {
		boolean bCheckValue;

		bCheckValue = NumberUtils.SafeToBool(dataObject.get(sProp));

		if (vCompoundButton == null) {
			Utils.DebugLog("XOneAndroidFramework", "XoneCheckBox: Error, cannot find checkbox view");
		} else if (vCompoundButton.isChecked() != bCheckValue || force) {
			if (Utils.isUiThread())
				vCompoundButton.setChecked(bCheckValue);
			else
				vCompoundButton.post(new SetCheckedRunnable(vCompoundButton, bCheckValue));
		}
	}
}
