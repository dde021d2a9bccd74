/*
 * Shows one fixed group of a data object's layout as an edit frame page, and turns user actions on
 * its child views into data-object updates and script events. createView must run first: it stores
 * the handler, group key, data object, layout, size limits and zoom in fields that every later
 * method reads, then builds the page and applies the group background. refreshContentView later
 * refreshes either only the views whose property names changed or the whole page. Click,
 * long-click, focus, checked and touch callbacks go through the hosting XoneBaseActivity, taken
 * from the view's context, which records the selected property, view and scroll before values are
 * written or event tasks start. Map-collection and combo buttons first save pending text through
 * UpdateFieldAsyncTask callbacks, then open a picker list or a dialog.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

public class EditFixedGroup
        extends EditFramePage
        implements IEditBaseContent, ViewPager.OnPageChangeListener
{
	/**
	 * Object whose fields this group edits. It is set only by createView and read by every
	 * listener and refresh path, so those paths assume createView has already run.
	 */
	private IXoneObject dataObject;
	/**
	 * Layout of this group. refreshByProps searches it for changed property names and skips a
	 * match that equals this layout itself.
	 */
	private XoneDataLayout dataLayout;
	/**
	 * Group key used to read the group-level properties imgbk and bgcolor from the data object's
	 * owner collection.
	 */
	private String sGroup;
	/**
	 * Copy of the latest ACTION_DOWN seen by onTouch, handed to onclick and onlongpress events. It
	 * stays null until the first touch reaches this listener.
	 */
	private MotionEvent lastDownEvent;
	/**
	 * Handler passed to createView. Focus and checked handlers report value-update errors through
	 * it, and getUiHandler returns it.
	 */
	private Handler handler;
	/**
	 * Parent size limits and zoom values kept from createView so createEditFramePage can pass them
	 * to initEditFrame.
	 */
	private int nMaxParentWidth;
	private int nMaxParentHeight;
    private int nZoomX;
    private int nZoomY;

	public EditFixedGroup(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}

	public EditFixedGroup(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public EditFixedGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditFixedGroup(Context context)
	{
		super(context);
	}

    /**
     * Left empty, so a request to show a frame full screen from this group has no effect.
     */
    @Override
    public void showFrameInFullScreen(Context ctx, View sender, String sFrameProp) {
    }

    @Override
	public void refreshContentView(Context context, List<PropData> xoneprops, IXoneObject dataObject, int nMaxParentWidth, int nMaxParentHeight, HashSet<String> sChangedProps, final int nZoomX, final int nZoomY) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void goToOriginalUrl() {}
	
	@Override
	public WebView getWebView() {
		return null;
	}
	
	@Override
	public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
		return null;
	}
	
	@Override
	public void cleanWebViews(boolean determinateVideoPlaying, boolean clearCurrent) {}
	
	@Override
	public void cleanWebViews(boolean determinateVideoPlaying) {}

	@Override
	public void cleanAll() {}
	
	@Override
	public void cleanAll(boolean cleanCurrent, boolean killThread) {}
	
	@Override
	public void addViewToContentList(View fGroup) {}

	public void createView(Handler handler,
                           String groupKey,
                           XoneDataLayout groupDataLayout,
                           IXoneObject dataObject,
                           int nIndexGroup,
                           int nMaxParentWidth,
                           int nMaxParentHeight,
                           boolean bReadOnly,
                           final int nZoomX,
                           final int nZoomY) throws Exception
	{
		this.handler = handler;
		this.sGroup					= groupKey;
		this.dataObject				= dataObject;
		this.dataLayout				= groupDataLayout;
		this.nMaxParentWidth 		= nMaxParentWidth;
		this.nMaxParentHeight		= nMaxParentHeight;
        this.nZoomX                 = nZoomX;
        this.nZoomY                 = nZoomY;

		createEditFramePage();
		refreshBackground();
	}
	
	private void createEditFramePage() throws Exception {
		// Passes the group's hidden flag and the activity's maximum screen size along with the
		// stored limits. The inherited no-argument createView then builds the child views.
		initEditFrame(dataLayout, this, dataObject, dataLayout.isHidden(),
					  nMaxParentWidth, nMaxParentHeight, getScreenWidth(), getScreenHeight(),
					  1,
                      nZoomX, nZoomY);
		createView();
	}
	
	private void refreshBackground() {
		// An image background wins. The colour is applied only when refreshBackgroundImage reports
		// that no image was set, for example when imgbk is empty or its file fails to load.
		if (refreshBackgroundImage()) return;
		refreshBackgroundColor();
	}
	
	/**
	 * Returns true only when a drawable was loaded and set. A lookup exception, an empty imgbk or
	 * a null drawable returns false, which lets the caller fall back to the colour.
	 */
	private boolean refreshBackgroundImage() {
		String imageName, imageNameWithNSpace;
		final IXoneCollection xoneCollection = dataObject.getOwnerCollection();
		
		try {
			imageName = xoneCollection.GroupPropertyValue(sGroup, "imgbk");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if (TextUtils.isEmpty(imageName)) return false;
		
		IXoneAndroidApp xoneApp = getApp();
		
		// The bare image name is resolved against the app name and execution path before it is
		// loaded.
		imageNameWithNSpace = Utils.getResourcesPath(xoneApp.getAppName(), xoneApp.getExecutionPath(), imageName);
		
		Drawable d = xoneApp.loadExternalResFile(imageNameWithNSpace, 0);
		if (d == null) return false;
		
		// setBackground exists from API 16. Older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackground(d);
		else
			setBackgroundDrawable(d);
		
		return true;
	}
	
	private void refreshBackgroundColor() {
		String bkColor;
		final IXoneCollection xoneCollection = dataObject.getOwnerCollection();
		
		try {
			// The value goes through Color.parseColor, which accepts forms such as "#FF0000"
			// (opaque red). An empty value leaves the current background untouched.
			bkColor = xoneCollection.GroupPropertyValue(sGroup, "bgcolor");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if (TextUtils.isEmpty(bkColor)) return;
		
		int bkColorInt = Color.parseColor(bkColor);
		setBackgroundColor(bkColorInt);
	}

	public void refreshContentView(final Context context,
								   final XoneDataLayout dataLayout,
								   final int nLayoutToRefresh,
								   final int nMaxParentWidth,
								   final boolean bFrameTypeRefresh,
								   final HashSet<String> sChangedProps,
                                   final int nZoomX,
                                   final int nZoomY) throws Exception
	{
		// A non-empty set of changed names refreshes only the matching views. A null or empty set
		// redraws the whole page. The background is reapplied in both cases, because group
		// properties may have changed.
		if (sChangedProps != null && sChangedProps.size() > 0)
			refreshByProps(sChangedProps, bFrameTypeRefresh, nZoomX, nZoomY);
		else
			refreshView(1, null, nZoomX, nZoomY);
		refreshBackground();
	}
	
	@Override
	public void onClick(final View view) {
		// Clicks are ignored when the context is not a live activity. Any exception from the
		// branches below goes to the activity's handleError.
		final XoneBaseActivity xoneActivity = getBaseActivity();

		if (xoneActivity == null)
			return;

        if (xoneActivity.isDestroyedCompat())
		    return;

		try {
			final int nViewId = view.getId();
			
			//------------------------------------------------------------//
			// Boton normal
			if (nViewId == R.id.editviewbutton) {
				final XOneButton button = ((XOneButton) view);
				final String sProp = (String) button.getTag();
				// Clearing focus first lets a focused edit text run its focus-loss handling before
				// the click is processed. Making the button unclickable blocks repeated taps while
				// the click is handled.
				loseFocus(button);
				button.setClickable(false);

				// When the activity cannot commit the last focused view, the button is made
				// clickable again and the click is dropped.
				if (!xoneActivity.updateLastFocusedView()) {
					button.setClickable(true);
					return;
				}
				
				if (!StringUtils.IsEmptyString(sProp)) {
					// Applies the soft-input setting for sProp to the previously selected view
					// before this button replaces it as the selection.
					final View oldView = xoneActivity.getSelectedView();
					if (oldView != null) {
						EditContentPager.applySoftInputAttribute(oldView,
														  dataObject,
														  sProp);
					}

					// The activity records the property, the view and the scroll position of this
					// group, so later code can locate the selection.
					xoneActivity.setPropSelected(sProp);
					xoneActivity.setSelectedView(button);
					xoneActivity.setScrollSelected(getScrollX(), getScrollY());


					SoundManager.playSoundSimple(button.getSound());
					// An onclick script event takes precedence. The method property is read only
					// when no event exists.
					final EventHolderList ev = dataObject.getEventCallback("onclick",sProp);
					if (ev != null) {
						List<CXoneNameValuePair> le = new ArrayList<CXoneNameValuePair>();
						// The event carries the last recorded down event, which is null if onTouch
						// has not seen an ACTION_DOWN.
						final EventOnClick e = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
						le.add(new CXoneNameValuePair("e", e));
						final EventCallbackAsyncTask a = new EventCallbackAsyncTask(xoneActivity,
																					dataObject,
																					xoneActivity.getHandler(),
																					ev,
																					le.toArray(),
																					button,
																					null);
						// From Honeycomb on, the serial executor is requested so event tasks run
						// one at a time in submission order. Older APIs use execute.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) a.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						else a.execute();
					}
					else {
						// Example: "ExecuteNode(save)" trimmed starts with "executenode" once
						// lower-cased. Its "(" is at index 11 and its last ")" at index 16, so the
						// node name is substring(12, 16) = "save". The result code is set to 10
						// before the name is checked.
						String sMethod = dataObject.FieldPropertyValue(sProp, "method");
						if (!StringUtils.IsEmptyString(sMethod)) {
							sMethod = sMethod.trim();
							if (sMethod.toLowerCase(Locale.US).startsWith("executenode")) {
								xoneActivity.setResultCode(10);
								int posParentesisOpen = sMethod.indexOf("(");
								int posParentesisClose = sMethod.lastIndexOf(")");

								// Index 11 is the first position after the eleven-character
								// prefix, so "(" must come after it. The ")" must follow the "(".
								if (posParentesisOpen > 10 && posParentesisOpen < posParentesisClose) {
									String sNodeName = sMethod.substring(posParentesisOpen + 1, posParentesisClose);
									
									if (!StringUtils.IsEmptyString(sNodeName)) {
										final ExecuteNodeAsyncTask a = new ExecuteNodeAsyncTask(xoneActivity, dataObject, xoneActivity.getHandler(), sNodeName, button);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) a.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
										else a.execute();
									}
								}
							}
						} else button.setClickable(true);
					}
				} else button.setClickable(true);
			}
			//------------------------------------------------------------//
			else if (nViewId == R.id.editcombobutton) {
				// Combo button: the callback first saves the selected edit text's pending value,
				// then opens the combo dialog.
				ComboButtonCallback comboButtonCallback = new ComboButtonCallback(this, view);
				UpdateFieldAsyncTask updateFieldTask = new UpdateFieldAsyncTask(comboButtonCallback);
				updateFieldTask.run();
			}
			//------------------------------------------------------------//
			else if (nViewId == R.id.editmapcolldelete) {
				// Map-collection clear: the linked field is reset only when the property has both
				// linkedfield and linkedto, and the linked field has both mapcol and mapfld.
				if (!getBaseActivity().updateLastFocusedView()) {
					return;
				}
				
				// The text box is found through getViewFirstID from the clicked view. The property
				// name comes from the tag of the button's parent.
				final EditText editInput = (EditText) Utils.getViewFirstID(view, R.id.editmapcolltext);
				if (editInput == null) return;
				final ViewGroup fFather = (ViewGroup) view.getParent();
				final String sProp = (String) fFather.getTag();

				getBaseActivity().setPropSelected(sProp);
				getBaseActivity().setSelectedView(editInput);
				getBaseActivity().setScrollSelected(getScrollX(), getScrollY());
				final String linkedFieldProp = dataObject.FieldPropertyValue(sProp, "linkedfield");
				final String linkedField = dataObject.FieldPropertyValue(sProp, "linkedto");
				
				if (!StringUtils.IsEmptyString(linkedFieldProp) &&
						!StringUtils.IsEmptyString(linkedField)) {
					String mapCol	= dataObject.FieldPropertyValue(linkedField, "mapcol");
					String mapFld	= dataObject.FieldPropertyValue(linkedField, "mapfld");
					
					if (!StringUtils.IsEmptyString(mapCol) &&
							!StringUtils.IsEmptyString(mapFld)) {
						String fieldType = dataObject.FieldPropertyValue(linkedField, "type");
						// A missing type is treated as "T". Types starting with "N" are reset to
						// 0; every other type is reset to an empty string.
						if (TextUtils.isEmpty(fieldType))
							fieldType = "T";
						
						if (fieldType.startsWith("N"))
							getBaseActivity().UpdateDataObjectValue(dataObject, linkedField, new Object[] { 0 }, true);
						else
							getBaseActivity().UpdateDataObjectValue(dataObject, linkedField, new String[] { "" }, true);
					}
				}
			} else if (nViewId == R.id.editmapcollundo) {
				// Map-collection undo follows the same selection and attribute checks as clear,
				// but writes back the stored value instead of a blank.
				if (!getBaseActivity().updateLastFocusedView()) {
					return;
				}
				
				final EditText editInput = (EditText) Utils.getViewFirstID(view, R.id.editmapcolltext);
				if (editInput == null) return;
				final ViewGroup fFather = (ViewGroup) view.getParent();
				final String sProp = (String) fFather.getTag();

				getBaseActivity().setPropSelected(sProp);
				getBaseActivity().setSelectedView(editInput);
				getBaseActivity().setScrollSelected(getScrollX(), getScrollY());
				
				final String linkedFieldProp = dataObject.FieldPropertyValue(sProp, "linkedfield");
				final String linkedField = dataObject.FieldPropertyValue(sProp, "linkedto");
				
				if (!StringUtils.IsEmptyString(linkedFieldProp) &&
						!StringUtils.IsEmptyString(linkedField)) {
					String mapCol	= dataObject.FieldPropertyValue(linkedField, "mapcol");
					String mapFld	= dataObject.FieldPropertyValue(linkedField, "mapfld");
					
					if (!StringUtils.IsEmptyString(mapCol) &&
							!StringUtils.IsEmptyString(mapFld)) {
						Object oldValue = null;

						// Uses the field's old item when one exists. Otherwise the current value
						// is written back unchanged.
						if (dataObject.getOldItem(linkedField) != null)
							oldValue = dataObject.getOldItem(linkedField);
						else
							oldValue = dataObject.get(linkedField);
						
						getBaseActivity().UpdateDataObjectValue(dataObject, linkedField,new Object[] { oldValue }, true);
					}
				}
			} else if (nViewId == R.id.editmapcollbutton) {
				// Map-collection picker: the callback saves pending text, then starts the list
				// activity for the mapped collection.
				UpdateFieldAsyncTask.Callback callback = new MapCollButtonCallback(this, view);
				UpdateFieldAsyncTask task = new UpdateFieldAsyncTask(callback);
				task.run();
			}
		} catch (Exception e) {
		    xoneActivity.handleError(e);
		}
	}
	
	@Override
	public boolean onLongClick(final View view) {
		// Only an editviewbutton whose property has an onlongpress event consumes the long press
		// by returning true. In every other case it returns false, so default long-click handling
		// continues.
		final int nViewId = view.getId();
		if (nViewId == R.id.editviewbutton) {
			final String sProp 						= (String) view.getTag();
			final IXoneActivity xoneActivity 		= getXoneActivity();
			final EventHolderList ev 				= dataObject.getEventCallback("onlongpress", sProp);
			if (ev == null) return false;
			final List<CXoneNameValuePair> le 		= new ArrayList<CXoneNameValuePair>();
			final EventOnClick e 					= new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent);
			le.add(new CXoneNameValuePair("e", e));
			final EventCallbackAsyncTask a 			= new EventCallbackAsyncTask(xoneActivity,
																				dataObject,
																				xoneActivity.getHandler(),
																				ev,
																				le.toArray(),
																				(Button) view, 
																				null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) a.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			else a.execute();

			return true;
		}
		return false;
	}
	
	@Override
	public void onFocusChange(final View view, final boolean hasFocus) {
		// Focus changes are ignored while the activity refreshes, so focus moves caused by a
		// refresh neither write values nor fire events.
		final XoneBaseActivity xoneActivity = getBaseActivity();

		if (xoneActivity == null) return;
		if (xoneActivity.isDestroyedCompat()) return;
		if (xoneActivity.isRefreshing()) return;
		
		try {
			final int nViewId = view.getId();
			if (nViewId == R.id.edittext) {
				final String sProp = (String) view.getTag();
				final XoneCSSTextBox oForeColor		= new XoneCSSTextBox(dataObject, sProp, 1);
				if (hasFocus) {
					// Boolean.parseBoolean enables clear-on-edit only for "true", in any letter
					// case. The listener is detached around setText and set back to this group
					// afterward.
					if (Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "clear-on-edit"))) {
						final EditText text = (EditText) view;
						text.setOnFocusChangeListener(null);
						text.setText("");
						text.setOnFocusChangeListener(this);
					}

					xoneActivity.setSelectedView(view);
					xoneActivity.setPropSelected(sProp);
					xoneActivity.setScrollSelected(getScrollX(), getScrollY());
					XoneCSS.applyFormatFocusToTextBox(xoneActivity, (EditText) view, oForeColor, true);

				} else {
					// On focus loss the typed text is written to the data object. A failed write
					// is shown through the stored handler instead of reaching handleError.
					final String sValue = ((EditText) view).getText().toString();
					XoneCSS.applyFormatFocusToTextBox(xoneActivity, (EditText) view, oForeColor, false);
					try {
						xoneActivity.UpdateDataObjecValue(dataObject, sProp, sValue);
					} catch (Exception ex) {
						ErrorsJobs.ErrorMessage(handler, "", ex, getAppData());
					}
				}
				// The onfocuschanged event fires both when focus is gained and when it is lost. On
				// loss it runs after the value write.
				final EventHolderList ev = dataObject.getEventCallback("onfocuschanged",sProp);
				if (ev != null) {
					List<CXoneNameValuePair> le = new ArrayList<CXoneNameValuePair>();
					final EventOnFocusChanged e = new EventOnFocusChanged(dataObject.getOwnerApp(), dataObject, sProp, hasFocus);
					le.add(new CXoneNameValuePair("e", e));
					final EventCallbackAsyncTask a = new EventCallbackAsyncTask(xoneActivity,
																				dataObject,
																				xoneActivity.getHandler(),
																				ev,
																				le.toArray(),
																				null,
																				null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) a.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					else a.execute();
				}
			} else if (view.getId() == R.id.editmapcolltext) {
				final String sProp = (String) view.getTag();
				final XoneCSSTextBox oForeColor = new XoneCSSTextBox(dataObject, sProp, 1);
				if (hasFocus) {
					xoneActivity.setSelectedView(view);
					xoneActivity.setPropSelected(sProp);
					xoneActivity.setScrollSelected(getScrollX(), getScrollY());
					XoneCSS.applyFormatFocusToTextBox(xoneActivity,
													  (EditText) view,
													  oForeColor, true);
				} else XoneCSS.applyFormatFocusToTextBox(xoneActivity, (EditText) view, oForeColor, false);
			}
		} catch (Exception e) {
		    xoneActivity.handleError(e);
		}
	}
	
	@Override
	public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
		final XoneBaseActivity xoneActivity = getBaseActivity();

		if (xoneActivity == null) return;
		if (xoneActivity.isDestroyedCompat()) return;
		// Check changes during a refresh or a running script are ignored, so changes made by code
		// do not write the value back again.
		if (xoneActivity.isRefreshing() || xoneActivity.isExecutingScript()) return;
		
		try {
			// The button is disabled during the update. The finally block enables it again on
			// every path, including the early return below.
			button.setEnabled(false);

			if (!xoneActivity.updateLastFocusedView()) {
				return;
			}

			final View fFather = (View) button.getParent();
			// The property name is stored on the parent's tag, not on the check button itself.
			final String sProp = (String) fFather.getTag();

			xoneActivity.setPropSelected(sProp);
			xoneActivity.setSelectedView(button);
			xoneActivity.setScrollSelected(getScrollX(), getScrollY());
			try {
				xoneActivity.UpdateDataObjectValue(dataObject, sProp,
						new Object[] { isChecked });
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(handler, "", ex, getAppData());
			}
		} catch (Exception e) {
		    xoneActivity.handleError(e);
		} finally {
			button.setEnabled(true);
		}
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// The down event is copied with obtain because the framework may reuse the event object
		// after dispatch. Returning false lets the touch continue to click handling.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			lastDownEvent = MotionEvent.obtain(event);
		return false;
	}
	
	/**
	 * update saves the selected edit text's value into the selected property. onSuccessfulUpdate
	 * then builds and starts the list activity for the linked field's map collection.
	 */
	private static class MapCollButtonCallback extends UpdateFieldAsyncTask.Callback {
		private final EditFixedGroup vEditFixedGroup;
		private final View view;
		
		public MapCollButtonCallback(EditFixedGroup frame, View v) {
			vEditFixedGroup = frame;
			view = v;
		}
		
		@Override
		public void update() throws Exception {
			final XoneBaseActivity xoneActivity = vEditFixedGroup.getBaseActivity();
			final View oldView = xoneActivity.getSelectedView();
			
			// Nothing is saved when no view is selected or the selected view is not an edittext.
			if (oldView == null) return;
			int oldViewId = oldView.getId();
			if (oldViewId == R.id.edittext) {
				final String sText = ((EditText) oldView).getText().toString();

                xoneActivity.UpdateSyncDataObjecValueV3(xoneActivity.getDataObject(),
                                                        xoneActivity.getPropSelected(),
							new Object[] { sText }, false, false);
			}
		}
		
		@Override
		public void onSuccessfulUpdate() throws Exception {
			final TextView editInput = (TextView) Utils.getViewFirstID(view, R.id.editmapcolltext);
			if (editInput == null) return;
			final ViewGroup fFather = (ViewGroup) view.getParent();
			final String sProp = (String) fFather.getTag();
			final XoneBaseActivity xoneActivity = vEditFixedGroup.getBaseActivity();

			xoneActivity.setPropSelected(sProp);
			xoneActivity.setSelectedView(editInput);
			xoneActivity.setScrollSelected(vEditFixedGroup.getScrollX(),
					vEditFixedGroup.getScrollY());
			final IXoneObject dataObject = vEditFixedGroup.getDataObject();
			final String linkedFieldProp = dataObject.FieldPropertyValue(
					sProp, "linkedfield");
			final String linkedField = dataObject.FieldPropertyValue(sProp,
					"linkedto");

			// Each required attribute is checked in turn, and the first missing one throws with
			// the property name in its message.
			if (TextUtils.isEmpty(linkedFieldProp)) {
				throw new IllegalArgumentException("Empty linkedfield attribute for property " + sProp);
			}
			
			if (TextUtils.isEmpty(linkedField)) {
				throw new IllegalArgumentException("Empty linkedto attribute for property " + sProp);
			}

			final String mapCol = dataObject.FieldPropertyValue(linkedField,
					"mapcol");
			final String mapFld = dataObject.FieldPropertyValue(linkedField,
					"mapfld");
			String strPreFilter = dataObject.FieldPropertyValue(linkedField,
					"filter", false);
			
			if (TextUtils.isEmpty(mapCol)) {
				throw new IllegalArgumentException("Empty mapcol attribute for property " + linkedField);
			}
			
			if (TextUtils.isEmpty(mapFld)) {
				throw new IllegalArgumentException("Empty mapfld attribute for property " + linkedField);
			}

			// When no app data is available, the method returns without opening the list.
			final IXoneApp appSel = xoneApp.getAppData();
			if (appSel == null) return;

			final IXoneCollection xoneColl = appSel.GetCollection(mapCol);
			if (xoneColl == null)
				throw new IllegalArgumentException("Collection " + mapCol + " doesn't exist");

			final String strPostFilter = dataObject.FieldPropertyValue(
					linkedField, "linkfilter", false);

			// A non-empty static filter is prepared here, before ##VAL## is replaced below.
			if (!StringUtils.IsEmptyString(strPreFilter)) {
				strPreFilter = dataObject.PrepareSqlString(strPreFilter);
			}

			// nomenmask is preferred and mask is the fallback. A value that is not an integer is
			// printed and left out of the intent.
			String sMask = xoneColl.CollPropertyValue("nomenmask");
			if (TextUtils.isEmpty(sMask)) sMask = xoneColl.CollPropertyValue("mask");

			Intent i = XoneBaseActivity.getTargetMainListCollection(xoneColl);

			i.setAction(Intent.ACTION_MAIN);
			i.putExtra("collname", mapCol);
			i.putExtra("isMapCollListExtended", true);
			if (!TextUtils.isEmpty(sMask)) {
				try {
					i.putExtra("mask", Integer.valueOf(sMask));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The text currently shown decides whether the filters include it, as
			// applyFilterValues describes.
			final CharSequence currentValue = Utils.getValueFromView(editInput);
			final String strFilterWithValues = applyFilterValues(strPreFilter, sProp, currentValue, linkedFieldProp);
			final String strPostFilterWithValues = applyFilterValues(strPostFilter, sProp, currentValue, linkedFieldProp);

			if (!TextUtils.isEmpty(strFilterWithValues))
				i.putExtra("filter", dataObject.PrepareSqlString(strFilterWithValues));
			if (!TextUtils.isEmpty(strPostFilterWithValues))
				i.putExtra("linkfilter", dataObject.PrepareSqlString(strPostFilterWithValues));
			
			i.putExtra("mapfld", mapFld);

			// Request code 506 identifies this picker when the activity receives the result. Focus
			// is cleared after the list has been launched.
			xoneActivity.startActivityForResult(i, 506);
			vEditFixedGroup.loseFocus(vEditFixedGroup);
		}
		
		@Override
		public void onError(Exception e) {
			Context ctx = vEditFixedGroup.getContext();
			if (ctx instanceof IXoneActivity)
				((IXoneActivity) ctx).handleError(e);
			else
				e.printStackTrace();
		}
		
		/**
		 * Example: with filter "NAME like '%##VAL##%'" and typed "O'Neil" that differs from the
		 * stored value, the result is "NAME like '%O''Neil%'". When the text is empty or equals
		 * the stored value, ##VAL## becomes an empty string. With no filter and linkedFieldProp
		 * "NAME", typed "ab" gives "NAME like '%ab%'". Unchanged text with no filter gives null,
		 * so the caller adds no extra.
		 */
		private String applyFilterValues(final String strFilter,
				final String sProp,
				final CharSequence currentValue,
				final String linkedFieldProp) throws Exception {
			
			final IXoneObject dataObject = vEditFixedGroup.getDataObject();
			String result;
			// Typed text goes into an SQL literal, so single quotes are doubled
			final String sSafeValue = currentValue == null ? null : currentValue.toString().replace("'", "''");
			
			if (!TextUtils.isEmpty(strFilter)) {
				if (!TextUtils.equals(dataObject.GetRawStringField(sProp), currentValue) &&
						!TextUtils.isEmpty(currentValue)) {
					result = strFilter.replace("##VAL##", sSafeValue);
				} else {
					result = strFilter.replace("##VAL##", "");
				}
			} else if (!TextUtils.equals(dataObject.GetRawStringField(sProp), currentValue) &&
					!TextUtils.isEmpty(currentValue)) {
				result = linkedFieldProp + " like '%" + sSafeValue + "%'";
			} else {
				result = null;
			}
			
			return result;
		}
	}
	
	/**
	 * Saves the selected edit text like MapCollButtonCallback, then selects the combo text box and
	 * shows dialog 2002. Errors are reported through ErrorsJobs with the activity's handler.
	 */
	private static class ComboButtonCallback extends UpdateFieldAsyncTask.Callback {
		private final EditFixedGroup vEditFixedGroup;
		private final View view;
		
		public ComboButtonCallback(EditFixedGroup frame, View v) {
			vEditFixedGroup = frame;
			view = v;
		}
		
		@Override
		public void update() throws Exception {
			final XoneBaseActivity xoneActivity = vEditFixedGroup.getBaseActivity();
			final View oldView = xoneActivity.getSelectedView();
			
			if (oldView == null) return;
			int oldViewId = oldView.getId();
			if (oldViewId == R.id.edittext) {
				final String sText = ((EditText) oldView).getText().toString();
				
				xoneActivity.UpdateSyncDataObjecValueV3(xoneActivity.getDataObject(),xoneActivity
								.getPropSelected(), new Object[] { sText }, false, false);
			}
		}
		
		@Override
		public void onSuccessfulUpdate() {
			// Nothing happens when the clicked view has no editcombotext view. The property name
			// comes from the parent's tag.
			final View editInput = Utils.getViewFirstID(view, R.id.editcombotext);
			if (editInput == null) return;
			final View fFather = (View) view.getParent();
			final String sProp = (String) fFather.getTag();
			final XoneBaseActivity xoneActivity = vEditFixedGroup.getBaseActivity();

			xoneActivity.setPropSelected(sProp);
			xoneActivity.setSelectedView(editInput);
			xoneActivity.setScrollSelected(vEditFixedGroup.getScrollX(), vEditFixedGroup.getScrollY());
			xoneActivity.showDialog(2002);
			vEditFixedGroup.loseFocus(vEditFixedGroup);
		}
		
		@Override
		public void onError(Exception e) {
			ErrorsJobs.ErrorMessage(vEditFixedGroup.getBaseActivity().getHandler(), "",
									e,
									xoneApp.getAppData());
		}
	}

	private void refreshByProps(HashSet<String> sChangedProps, boolean bFrameTypeRefresh, final int nZoomX, final int nZoomY) throws Exception {
		// Handled names are removed from the caller's set at the end, so the set keeps only names
		// this group did not find.
		if (sChangedProps == null) return;
		if (sChangedProps.size() <= 0) return;
		
		XoneDataLayout childLayout;
		String sPropName;
		
		ArrayList<String> propsToDelete = new ArrayList<String>();
		for (String sProp : sChangedProps) {
			// Empty names, names missing from the layout and the group's own layout are skipped.
			if (TextUtils.isEmpty(sProp)) continue;
			
			childLayout = XoneViewLayoutV2.findLayout(dataLayout, sProp);
			if (childLayout == null) continue;
			if (dataLayout.equals(childLayout)) continue;
			
			// Container views are tagged with "##FRAME##" before the property name. Other views
			// use the bare property name.
			if (childLayout.isContainer()) sPropName = "##FRAME##" + childLayout.getPropData().getPropName();
			else sPropName = childLayout.getPropData().getPropName();
			
			View view = findViewWithTag(sPropName);
			if (view == null) continue;
			// A name is marked handled once its view is found, before its type is checked.
			propsToDelete.add(childLayout.getPropData().getPropName());
			
			if (view instanceof EditFramePage) {
				// A nested frame is redrawn whole for frame-type refreshes. Otherwise only the
				// changed property inside it is refreshed.
				if (bFrameTypeRefresh) ((EditFramePage) view).refreshView(1, null, nZoomX, nZoomY);
				else ((EditFramePage) view).refreshThisView(sProp, nZoomX, nZoomY);
			} else if (view instanceof IXoneView) {
				// The size handed to Refresh comes from the nearest frame page (its real size),
				// from an EditGroupView (its measured size), or from the view's direct parent.
				final View fViewParent = findPropertyParent(view);
				int width, height;
				
				if (fViewParent instanceof EditFramePage) {
					final EditFramePage editFrameParent = (EditFramePage) fViewParent;
					width = editFrameParent.getRealWidth();
					height = editFrameParent.getRealHeight();
				}
				else if (fViewParent instanceof EditGroupView) {
					width = fViewParent.getWidth();
					height = fViewParent.getHeight();
				}
				else {
					width = ((ViewGroup) view.getParent()).getWidth();
					height = ((ViewGroup) view.getParent()).getHeight();
				}
				
				((IXoneView) view).Refresh(getContext(),
										   getApp(),
										   this,
										   dataObject,
										   childLayout,
										   false,
										   null,
										   width, height,
										   getScreenWidth(), getScreenHeight(),
										   1,
										   null,
                                           nZoomX, nZoomY);
			}
		}
		
		if (sChangedProps != null) {
			sChangedProps.removeAll(propsToDelete);
		}
	}

	/**
	 * Walks up the parent chain and returns the first view, starting with the view itself, that is
	 * the root view, an EditFramePage or an EditGroupView. The cast to T is unchecked.
	 */
	public <T extends View> T findPropertyParent(View view) {
		if (view == null) return null;
		if (view == view.getRootView()) return (T) view;
		if (view instanceof EditFramePage) return (T) view;
		if (view instanceof EditGroupView) return (T) view;
		
		return findPropertyParent((View) view.getParent());
	}

	/**
	 * Clears whatever view has focus anywhere in the window of the given view, not only inside it.
	 */
	public synchronized void loseFocus(final View view) {
		final View rView = view.getRootView();
		if (rView == null) return;
		final View f = rView.findFocus();
		if (f == null) return;
		f.clearFocus();
	}
	
	/**
	 * Page listener callbacks are left empty, so page changes do not affect this group.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Both sizes come from the hosting activity. The context must be a XoneBaseActivity, or the
	 * cast fails.
	 */
	public int getScreenWidth() {
		return getBaseActivity().getMaxScreenWidth();
	}
	
	public int getScreenHeight() {
		return getBaseActivity().getMaxScreenHeight();
	}
	
	public IXoneActivity getXoneActivity() {
		return (IXoneActivity) getContext();
	}
	
	@Override
	public void animateProperty(Context context,
								View view,
								IXoneObject xoneObject,
								String sProp,
								boolean bMain,
								int nMaxPages) {
		getBaseActivity().AnimateProp(context, view, xoneObject, sProp, bMain, nMaxPages);
	}
	
	@Override
	public void animateFrame(Context context,
							 View view,
							 IXoneObject xoneObject,
							 String sFrameProp,
							 boolean bMain,
							 int nMaxPages) {
		getBaseActivity().AnimateFrame(context, view, xoneObject, sFrameProp, bMain, nMaxPages);
	}
	
	XoneBaseActivity getBaseActivity() {
		return (XoneBaseActivity) getContext();
	}
	
	/**
	 * The app and its data come from the static xoneApp holders, not from this view's context.
	 */
	private static IXoneAndroidApp getApp() {
		return xoneApp.get();
	}
	
	private static IXoneApp getAppData() {
		return xoneApp.getAppData();
	}
	
	public Handler getUiHandler() {
		return handler;
	}
	
	IXoneObject getDataObject() {
		return dataObject;
	}
}
