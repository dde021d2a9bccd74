/*
 * Builds an attachment field control as a LinearLayout that holds an optional label, a text view
 * showing the field's raw string underlined, an attach button and a cancel button. createView
 * stores its arguments in fields and runs init, which builds or reuses the child views by id and
 * sizes the control. Refresh then either runs createView (when not yet created) or only updates
 * text, label, size, visibility, disabled state and buttons. refreshValue swaps the text alone and
 * posts the change when called off the UI thread.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.utils.StringUtils;

public class XOneAttachment extends LinearLayout implements IXoneView, IViewAssignable {
	/**
	 * Parent content; it is set as the click listener of the text view and passed to the label and
	 * both buttons.
	 */
	private IEditBaseContent vParent;
	
	private TextView vAttachText;
	private ImageButton vAttachButton;
	private ImageButton vCancelButton;
	private XOneLabelOnly vLabel;
	
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	/**
	 * Set to true by init and changed only by setExternalEnabled; refreshDisableEdit treats false
	 * as disabled.
	 */
	private boolean bExternalEnabled;
	/**
	 * Disabled state; createView and Refresh seed it from the caller, then init or
	 * refreshDisableEdit can only turn it from false to true.
	 */
	private boolean bDisableEdit;
	
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	

	/**
	 * Passed on only to the label's createView and Refresh.
	 */
	private int nFactor;
	private List<FrameBitmapData> lstBitmaps;
	private int nZoomX;
	private int nZoomY;
	
	/**
	 * Set only after init returns, so if init throws, the next Refresh calls createView again
	 * instead of refreshing half-built views.
	 */
	private boolean bIsCreated;

	/**
	 * Name of the bound property, taken from dataLayout in init; also used as this view's tag and
	 * as the field read for the text.
	 */
	private String sProp;
	
	/**
	 * Captures the view and text when built, so a post from a worker thread applies that exact
	 * value later on the UI thread.
	 */
	private static class SetTextRunnable implements Runnable{
		
		private final TextView vText;
		private final CharSequence sText;

		public SetTextRunnable(TextView vText, CharSequence sText){
			this.vText = vText;
			this.sText = sText;
		}
		
		public void run() {
			vText.setText(sText);
		}
	};
	
	

	public XOneAttachment(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public XOneAttachment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XOneAttachment(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneAttachment(Context context) {
		super(context);
	}

	/**
	 * Reuses a text view found by its id so a repeated init does not add a second one. Its weight
	 * of 1 lets it take the horizontal space left by the label and buttons. Its height fills the
	 * parent when nHeight is zero or more and wraps otherwise; for example, 40 gives FILL_PARENT
	 * and -2 gives WRAP_CONTENT.
	 */
	private void initAttachTextView(IXoneObject dataObject, IXoneCSSBaseObject cssItem, boolean bDisableEdit, int nHeight) throws Exception
	{
		String sAword = dataObject.GetRawStringField(sProp);
		
		vAttachText = (TextView) findViewById(R.id.editatttext);
		if(vAttachText == null)
		{
			vAttachText = new TextView(getContext());
			vAttachText.setPadding(0, 0, 0, 0);
			vAttachText.setId(R.id.editatttext);

			int w = LinearLayout.LayoutParams.WRAP_CONTENT;
			int h = (nHeight >= 0 ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w,h);
			layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			layoutParams.weight = 1;
			// Enabled state and layout are only set when the view is created; a reused view keeps
			// what it had.
			vAttachText.setEnabled(!bDisableEdit);
			vAttachText.setFocusableInTouchMode(true);
			addView(vAttachText,layoutParams);
		}
		
		
		// An empty or null value clears the text, which init later checks to hide the cancel
		// button; any other value is underlined along its whole length.
		if (TextUtils.isEmpty(sAword)) {
			vAttachText.setText("");
		} else {
			SpannableString content = new SpannableString(sAword);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			vAttachText.setText(content);
		}

		vAttachText.setGravity(Gravity.START);
		
		// Style is applied only for XoneCSSTextBox items; this passes the field dataObject for
		// font scaling, not the parameter.
		if (cssItem instanceof XoneCSSTextBox)
			XoneCSS.applyFormatToTextBoxV3(getContext(), this,vAttachText, (XoneCSSTextBox)cssItem,!bDisableEdit, getScaleFontSize(this.dataObject),xoneApp.get().getExecutionPath());

		vAttachText.setOnClickListener(this.vParent);
		vAttachText.setFocusableInTouchMode(true);
	}
	
	
	/**
	 * Decides font scaling in order: false with no object, the app setting with no owner
	 * collection, otherwise the collection's scale-fontsize property parsed with the app setting
	 * as fallback.
	 */
	private static boolean getScaleFontSize(IXoneObject dataObject) throws Exception
	{
		if(dataObject==null) return false;
		IXoneAndroidApp owner = dataObject.getOwnerApp().getAndroidApp();
		
		
		IXoneCollection dataCol = dataObject.getOwnerCollection();
		
		if(dataCol==null) return owner.isScaleFontsize();
		return StringUtils.ParseBoolValue(dataCol.CollPropertyValue("scale-fontsize"), owner.isScaleFontsize());
	}



	/**
	 * Unlike Refresh, a null cssItem keeps the style already held. The three bInit flags other
	 * than bInitDisabled are not used here.
	 */
	public void createView(Context context, IXoneAndroidApp owner, IEditBaseContent root, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bInitVertical, Boolean bInitBold, Boolean bInitItalic, Boolean bInitDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
		
		this.vParent = root;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bInitDisabled;
		
		if (cssItem!=null)
			this.cssItem = cssItem;
		
		this.nParentWidth = nParentWidth;
		this.nParentHeight  = nParentHeight;
		
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight  = nScreenHeight;
		
		this.nFactor  = nFactor;
		this.lstBitmaps = lstBitmaps;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		
		init();
		
		bIsCreated = true;
	}

	private IXoneCSSBaseObject cssItem;
	
	/**
	 * Requires dataLayout and dataObject to be set, so it runs only through createView.
	 */
	private void init() throws Exception {
		
		xoneApp m_oXOneApp = xoneApp.get();
		
		// Reset on every init, so at creation only the initial flag and the property decide the
		// disabled state.
		bExternalEnabled = true; 	
		
		sProp = dataLayout.getPropData().getPropName();
		this.setTag(sProp);
		
		String sLabelW = dataObject.FieldPropertyValue(sProp, "labelwidth");
		// Label width falls back to 10 when Utils.getIntegerValue cannot use the property value.
		int nLabelWidth = Utils.getIntegerValue(sLabelW,10);
		// The result is stored as invisibility: true later hides the whole control.
		boolean bIsInvisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);
		
		// Each step only moves false to true, so an early disable is never undone by a later
		// check.
		if (!bDisableEdit) bDisableEdit = !bExternalEnabled;

		if (!bDisableEdit)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject,dataLayout, sProp);
		
		ControlsUtils.applyPaddingToView(this,dataObject, sProp, this.nParentWidth, this.nParentHeight,this.nScreenWidth, this.nScreenHeight, nZoomX, nZoomY);

				
		// List items skip style preparation. Otherwise an existing text box style has its
		// evaluated properties filled, and a missing one is built.
		if (!(dataObject instanceof IListItem))
		{
			if(xoneApp.get().isHotswappingCode())			
				cssItem =  new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);		
			else {			
				if (this.cssItem instanceof XoneCSSTextBox)
					XoneCSS.fillEvaluatedProps(dataObject, (XoneCSSTextBox)this.cssItem, sProp);
				else if (this.cssItem==null)
					this.cssItem =  new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
			}
		}
		
		vLabel = (XOneLabelOnly) findViewById(R.id.editattlabel);
		// Width above 0 with no label builds one; width 0 or less hides an existing label; width
		// above 0 with a label shows and refreshes it. For example, labelwidth 0 with a label
		// already present sets it GONE.
		if (nLabelWidth <= 0 || vLabel == null)
		{
			if ( nLabelWidth > 0)	
			{
				vLabel = new XOneLabelOnly(getContext());		
				vLabel.setEmbedded(true);
				vLabel.setId(R.id.editattlabel);	
	
				int w = LayoutParams.WRAP_CONTENT;
				int h = LayoutParams.WRAP_CONTENT;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
				layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
				addView(vLabel, layoutParams);			

				vLabel.createView(getContext(), m_oXOneApp, vParent, dataObject, dataLayout, false, false, false, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,nFactor, lstBitmaps, nZoomX, nZoomY);
				// Clears the tag that createView may set on the label, so only this control
				// carries sProp as a tag.
				vLabel.setTag(null);
			}
			else if (vLabel != null)
				vLabel.setVisibility(View.GONE);
		}
		else{
			vLabel.setVisibility(View.VISIBLE);
			vLabel.Refresh(getContext(), m_oXOneApp, vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,nFactor, lstBitmaps, nZoomX, nZoomY);
		}
		String strWidth = dataObject.FieldPropertyValue(sProp, "width");
		// StringUtils.getString is given -2 as the fallback when width is not set; height does the
		// same below.
		strWidth = StringUtils.getString(strWidth,"-2");
		int nWidth = Utils.getDimensionFromString(getContext(), strWidth,m_oXOneApp.getBaseWidth(), nParentWidth, nScreenWidth);

		String strHeight = dataObject.FieldPropertyValue(sProp, "height");

		strHeight = StringUtils.getString(strHeight,"-2");
		int  nHeight = Utils.getDimensionFromString(getContext(), strHeight,m_oXOneApp.getBaseHeight(), nParentHeight, nScreenHeight);

		// Needs nHeight first, since the text view's height mode depends on its sign.
		initAttachTextView(dataObject,cssItem, bDisableEdit,nHeight);

		vAttachButton = ControlsUtils.createCustomButton(this, getContext(),dataObject, vParent, sProp,R.id.editattviewbutton,R.drawable.attachment,"img-att-width","img-att-height", "img-att",bDisableEdit, nParentWidth, nParentHeight,nScreenWidth, nScreenHeight);
		vCancelButton = ControlsUtils.createCustomButton(this, getContext(),dataObject, vParent, sProp,R.id.editattcancel,R.drawable.cancel,"img-width","img-height", "img-delete",bDisableEdit, nParentWidth, nParentHeight,nScreenWidth, nScreenHeight);
		
		// The cancel button is shown only when there is text to remove.
		if (vAttachText.getText() == null || TextUtils.isEmpty(vAttachText.getText().toString()))
			vCancelButton.setVisibility(View.GONE);

		if (this.cssItem instanceof XoneCSSTextBox)
			applyPaddingAttributes((XoneCSSTextBox)cssItem);
		
		if (bIsInvisible)
		{
			this.setVisibility(View.GONE);
		}
		else
		{
			this.setVisibility(View.VISIBLE);

			// Size is applied only when visible, scaled by the zoom factors through Utils.getZoom,
			// reusing existing layout params when present.
			ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new LinearLayout.LayoutParams(
						Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
			} else {
				layoutParams.width = Utils.getZoom(nWidth, nZoomX);
				layoutParams.height = Utils.getZoom(nHeight, nZoomY);
			}
				this.setLayoutParams(layoutParams);
		}

	}

	
	/**
	 * Calls setInsidePadding only when at least one side is set, then passes all four sides, empty
	 * ones included.
	 */
	private void applyPaddingAttributes(XoneCSSTextBox cssItem) {
		if (!TextUtils.isEmpty(cssItem.lPadding) || !TextUtils.isEmpty(cssItem.tPadding) || !TextUtils.isEmpty(cssItem.rPadding) || !TextUtils.isEmpty(cssItem.bPadding))
			ControlsUtils.setInsidePadding(xoneApp.get(), getContext(), vAttachText, cssItem.lPadding, cssItem.tPadding, cssItem.rPadding, cssItem.bPadding,nParentWidth, nParentHeight,nScreenWidth, nScreenHeight);
	}

	/**
	 * Stores every argument, including a null cssItem, before choosing between full creation and
	 * an in-place refresh.
	 */
	public void Refresh(Context context, IXoneAndroidApp owner, IEditBaseContent root, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bInitDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY)
			throws Exception {
		
		this.vParent = root;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bInitDisabled;
		this.cssItem = cssItem;
		
		this.nParentWidth = nParentWidth;
		this.nParentHeight  = nParentHeight;
		
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight  = nScreenHeight;
		
		this.nFactor  = nFactor;
		this.lstBitmaps = lstBitmaps;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		
		if (!isCreated()){
			createView(getContext(), owner, root, dataObject, dataLayout, false, false, false, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
		}else {
			doRefreshInternal();	
		}
	}
	
	/**
	 * Label refresh gets bDisableEdit as passed to Refresh, because refreshDisableEdit runs after
	 * it. The text is set as plain raw text, with no underline span.
	 */
	private void doRefreshInternal() throws Exception{
		if (vAttachText != null) {
			
			String sAword = dataObject.GetRawStringField(sProp);
			vAttachText.setText(sAword);
			refreshSize(dataObject, nParentWidth, nParentHeight,nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		}
		if (vLabel !=null)
			vLabel.Refresh(getContext(), xoneApp.get(), vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,nFactor, lstBitmaps, nZoomX, nZoomY);


		// COMPROBAMOS SI SE TIENE QUE MOSTRAR EL CAMPO O NO //
		boolean isInVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);

		if(isInVisible){
			this.setVisibility(View.GONE);
		}else{
			this.setVisibility(View.VISIBLE);
		}

		// Must run before refreshButtons, which reads the recomputed bDisableEdit.
		refreshDisableEdit(bDisableEdit);
		refreshButtons();
	}

	/**
	 * Same disable chain as init, but uses the current bExternalEnabled, so
	 * setExternalEnabled(false) disables the control from the next refresh on.
	 */
	private void refreshDisableEdit(boolean bInitDisabled)throws Exception {
		bDisableEdit = bInitDisabled;
		if (!bDisableEdit)  bDisableEdit = !bExternalEnabled;
		if (!bDisableEdit) bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);		
	}


	/**
	 * When disabled, both buttons are hidden. When enabled, attach is shown, and cancel is shown
	 * only if the text is non-empty.
	 */
	private void refreshButtons() {
		if (vAttachButton !=null){
			if (bDisableEdit)
				vAttachButton.setVisibility(View.GONE);
			else
				vAttachButton.setVisibility(View.VISIBLE);
		}
		
		if (vCancelButton != null)
			if (bDisableEdit)
				vCancelButton.setVisibility(View.GONE);
			else if (vAttachText.getText() == null || TextUtils.isEmpty(vAttachText.getText().toString()))
					vCancelButton.setVisibility(View.GONE);
			else
				vCancelButton.setVisibility(View.VISIBLE);	
		
	}
	
	/**
	 * Repeats init's size calculation, but applies the layout params whether the control is
	 * visible or not.
	 */
	private void refreshSize(IXoneObject dataObject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nZoomX, int nZoomY) throws Exception {
		String strWidth = dataObject.FieldPropertyValue(sProp, "width");
		strWidth = StringUtils.getString(strWidth,"-2");
		int nWidth = Utils.getDimensionFromString(getContext(), strWidth,xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);

		String strHeight = dataObject.FieldPropertyValue(sProp, "height");

		strHeight = StringUtils.getString(strHeight,"-2");
		int nHeight = Utils.getDimensionFromString(getContext(), strHeight,xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams(Utils.getZoom(nWidth,
					nZoomX), Utils.getZoom(nHeight, nZoomY));
		} else {
			layoutParams.width = Utils.getZoom(nWidth, nZoomX);
			layoutParams.height = Utils.getZoom(nHeight, nZoomY);
		}
		
		this.setLayoutParams(layoutParams);
				
	}


	public boolean isCreated() {
		return bIsCreated;
	}

	/**
	 * Returns null for the interface even though a style is held in cssItem.
	 */
	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
		this.bExternalEnabled = bEnabled;
	}

	/**
	 * Reads the given field rather than sProp and does nothing before the text view exists. Button
	 * visibility is not updated here.
	 */
	@Override
	public void refreshValue(IXoneObject dataObject, String sField) throws Exception {
		
		if(vAttachText != null){
			String sAword = dataObject.GetRawStringField(sField);
			
			// On the UI thread the text is set directly; otherwise it is posted to this view's
			// queue.
			if (Utils.isUiThread())
				vAttachText.setText(sAword);
			else{
				post(new SetTextRunnable(vAttachText, sAword));
			}
		}
	}
}
