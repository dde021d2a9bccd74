/*
 * Routes touch, focus and check events from the editable widgets inside list rows to the row's
 * data object and the hosting activity. Each handler first finds the row: getRowId walks up from
 * the widget to the nearest IXoneView container, and getXoneRowObject looks that id up in the
 * named child collection of the parent object. The handler then reads the property name from a
 * view tag and records the selection on baseActivity (property, selected view, scroll position).
 * After that it writes the value, opens a dialog or picker, or runs the field's script. Button
 * handlers first commit the previously focused field through updateLastFocusedView, then act only
 * if that commit succeeded.
 */
package com.pelvera.android.framework.hypermedia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.views.EditContentPager;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

@SuppressWarnings("deprecation")

public class EditInRowEvents {
	
	/**
	 * Activity that owns the list; every selection, dialog, value write and activity launch goes
	 * through it.
	 */
	public XoneBaseActivity baseActivity;
	public Handler handler;
	
	/**
	 * Both collaborators are stored as given; no null check is made here.
	 */
	public EditInRowEvents(XoneBaseActivity base, Handler h)
	{
		baseActivity = base;
		handler = h;
	}

	/**
	 * A String id is looked up by key, and any other id is cast to int and looked up by position;
	 * a non-Integer, non-String id therefore fails with ClassCastException. A missing child
	 * collection throws, while a missing row returns whatever coll.get returns, which callers must
	 * check.
	 */
	public static IXoneObject getXoneRowObject(IXoneObject upperLevelDataObject, String collName, Object rowId) throws Exception {
		IXoneCollection coll = upperLevelDataObject.Contents(collName);
		if(coll == null)
			throw new NullPointerException("Cannot get data collection");
		
		return rowId instanceof String ? coll.get((String) rowId) : coll.get((int)rowId);	 
	}

    /**
     * Only reached with a non-empty number; the new-task flag is added before starting the call
     * activity.
     */
    void makePhoneCall(CharSequence phoneNumber) {
        if(TextUtils.isEmpty(phoneNumber))
            return;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(intent);
    }

    /**
     * Calls at once when CALL_PHONE is already granted; otherwise registers a one-shot listener
     * with request code 8004 that dials the same number once the user grants it. Denial does
     * nothing.
     */
    private void checkPermissionAndMakePhoneCall(final CharSequence sNumber) {
        if(TextUtils.isEmpty(sNumber))
            return;

        if(PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CALL_PHONE)) {
            makePhoneCall(sNumber);
        } else {
            PermissionsRequestTask poListener = new PermissionsRequestTask(false, 8004, baseActivity.getString(R.string.you_must_enable_permissions_to_use_this_app),
                    Manifest.permission.CALL_PHONE) {
                @Override
                public void onPermissionsGranted(List<String> listPermissionsGranted) {
                    makePhoneCall(sNumber);
                }

                @Override
                public void onPermissionsDenied(List<String> listPermissionsDenied) {
                }
            };
            baseActivity.addOnPermissionsGrantedListener(poListener);
            PermissionManager.askPermissions(baseActivity, poListener);
        }

    }

    /**
     * Builds the list filter from the text the user typed, as a SQL fragment. The placeholder is
     * filled only when the typed value is non-empty and differs from the row's stored value of
     * sMapFld; otherwise it is filled with "". Example: filter "name like '%##VAL##%'", stored
     * "Ann", typed "O'Brien" gives "name like '%O''Brien%'".
     */
    private String applyFilterValues(IXoneObject dataObject, String sFilter, String sMapFld, CharSequence sValue, String linkedField) {
        try {
            String sResultFilter = null;
            if (!TextUtils.isEmpty(sFilter)) {
                if (!TextUtils.equals(dataObject.GetRawStringField(sMapFld), sValue) && !TextUtils.isEmpty(sValue)) {
                    // Quotes are doubled so the typed value cannot break out of the SQL literal
                    sResultFilter = sFilter.replace("##VAL##", sValue.toString().replace("'", "''"));
                }
                else
                    sResultFilter = sFilter.replace("##VAL##", "");
            } else {
                // With no configured filter, a plain substring match on linkedField is built, and
                // null is returned when the text is empty or unchanged, so no filter is sent.
                if (!TextUtils.equals(dataObject.GetRawStringField(sMapFld), sValue) && !TextUtils.isEmpty(sValue))
                    sResultFilter = (linkedField + " like '%" + sValue.toString().replace("'", "''") + "%'");
            }

            return sResultFilter;
        }
        catch (Exception ex){
            // Any failure is logged and turns into a null filter, so the picker opens unfiltered
            // rather than the click failing.
            ex.printStackTrace();
        }

        return null;
    }

	/**
	 * Clearing focus fires the focus-loss callback of whichever field holds it, which is how a
	 * pending in-row edit gets committed before a button acts.
	 */
	public static void loseFocus(View v) {
		View root = v.getRootView();
		if(root == null)
			return;

		View focusedView = root.findFocus();
		if(focusedView == null)
			return;

		focusedView.clearFocus();
	}

	/**
	 * Focus gain records the field as selected and applies the focused style. Focus loss applies
	 * the normal style and writes the typed text back to the row in the background. Events during
	 * a refresh are ignored so rebinding views cannot write stale text into the data.
	 */
	public void onFocusChange(Context context, final IXoneObject upperLevelDataObject, ICollectionListView vParentContent, final IXoneListAdapter adapter, String collName,
			View view, int nScrollX, int nScrollY, boolean hasFocus) throws Exception {
		if(baseActivity.isRefreshing())
			return;

		// Both lookups throw when the row id or collection cannot be found; only a null row is
		// tolerated.
		final Object rowId = getRowId(view);
		final IXoneObject dataObject = getXoneRowObject(upperLevelDataObject, collName, rowId);
		if(dataObject==null)
		{
			Utils.DebugLog("XOnePerformanceTests", "No data object in EditInRowEvents.onFocusChange()" );
			return;
		}
		if (view.getId() == R.id.edittext) {
			// The property name comes from the view hierarchy, because plain and material text
			// fields keep their tag at different levels.
			final String sProp = getXoneViewPropName(view);
			XoneCSSTextBox formatter = new XoneCSSTextBox(dataObject, sProp, 1);
			if (hasFocus) {
				// With clear-on-edit set, the field starts empty. The listener is detached while
				// the text is cleared and then re-attached, which assumes vParentContent
				// implements View.OnFocusChangeListener.
				if(Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "clear-on-edit"))) {
					EditText et = (EditText) view;
					et.setOnFocusChangeListener(null);
					et.setText("");
					et.setOnFocusChangeListener((View.OnFocusChangeListener) vParentContent);
				}
				baseActivity.setPropSelected(sProp);
				// A plain text field takes no selected view; the selection is carried by the
				// property name and the scroll position.
				baseActivity.setSelectedView(null);
				
				baseActivity.setScrollSelected(nScrollX, nScrollY);
				XoneCSS.applyFormatFocusToTextBox(context, (EditText) view,
						formatter, true);
			} else {
				EditText et = (EditText) view;
				// The text is read now, on the UI thread, so the background update writes exactly
				// what was shown when focus left.
				final String sValue = et.getText().toString();
				XoneCSS.applyFormatFocusToTextBox(context, et, formatter, false);
				
				UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
						
					@Override
					public void update() throws Exception {
						// The row object is updated first, then the adapter's cached copy for the
						// same row and property, so the list shows the new value without
						// reloading; the object is saved only when the list is in auto-save mode.
						baseActivity.UpdateDataObjectValue(dataObject, sProp, new String[]{sValue}, false);
						adapter.updateListItemCachedItemValue(rowId, sProp, sValue);
						
						if(vParentContent.isAutoSave())
							dataObject.Save();
					}
						
					@Override
					public void onSuccessfulUpdate() {
					}
										
					@Override
					public void onError(Exception e) {
						baseActivity.handleError(e);							
					}
				};
				new UpdateFieldAsyncTask(callback).runSerial();
			}
		} // editmapcolltext
		else if (view.getId() == R.id.editmapcolltext) {
			// Unlike the plain text case, the property name here is the text view's own tag.
			final String sProp = (String) view.getTag();
			XoneCSSTextBox formatter = new XoneCSSTextBox(dataObject, sProp, 1);
			if (hasFocus) {
				baseActivity.setPropSelected(sProp);
				baseActivity.setSelectedView(null);
				
				baseActivity.setScrollSelected(nScrollX, nScrollY);
				XoneCSS.applyFormatFocusToTextBox(context, (EditText) view,
						formatter, true);
			} else {
				XoneCSS.applyFormatFocusToTextBox(context, (EditText) view,
						formatter, false);
			}
		}
	}

	/**
	 * Resolves the row from the clicked view and delegates; throws if no row id can be found.
	 */
	public void onClick(IXoneObject upperLevelDataObject, ICollectionListView vParentContent, String collName, View view,
			int nScrollX, int nScrollY) throws Exception {
		final IXoneObject dataObject = getXoneRowObject(upperLevelDataObject, collName, getRowId(view));
		onClickWithRealDataObject(dataObject, vParentContent, view, nScrollX, nScrollY);
	}
	
	/**
	 * Dispatches on the clicked view's id. Most branches read the property from a parent's tag,
	 * record the selection, then act; a click on any other XOneButton falls through to the
	 * view-button handler at the end.
	 */
	public void onClickWithRealDataObject(IXoneObject dataObject, ICollectionListView vParentContent, View view,
			int nScrollX, int nScrollY) throws Exception {
		
		if(view.getId() == R.id.editslidebutton)
        {
			// The slide button sits two levels below its XOneContentSlider, so the grandparent is
			// cast directly.
			XOneContentSlider slider = (XOneContentSlider) view.getParent().getParent();
			slider.changeView();
            
        } else if (view.getId() == R.id.editundo) {
			
			View container = Utils.getViewFirstID(view, R.id.edittext);
			if(container == null)
				return;

			final String sProp = (String) container.getTag();
			if(StringUtils.IsEmptyString(sProp))
				return;

			// The value from before editing is preferred; with none recorded, the current raw
			// value is restored. The cursor is placed after the restored text.
			String sOldValue = dataObject.getOldItem(sProp) != null ? String.valueOf(dataObject.getOldItem(sProp)) : dataObject.GetRawStringField(sProp);
			
			if (sOldValue != null) {
				((EditText) container).setText(sOldValue);
				((EditText) container).setSelection(sOldValue.length());
			}
			else {
				((EditText) container).setText(null);
			}

			// After the field is reset, the same value is written back to the data object, and the
			// field is refocused so editing can go on.
			baseActivity.UpdateDataObjecValue(dataObject, sProp,
					sOldValue);

            container.requestFocus();
		} // editdelete
		else if (view.getId() == R.id.editdelete) {

            // Delete empties the field and swaps itself for the undo button: undo is made visible
            // and clickable, and this button is hidden with GONE.
            View container = Utils.getViewFirstID(view, R.id.edittext);
            if(container == null)
                return;

            final String sProp = (String) container.getTag();
            if(StringUtils.IsEmptyString(sProp))
                return;

			((EditText) container).setText(null);
			
			ImageButton editundo = (ImageButton) Utils.getViewFirstID(view, R.id.editundo);
			if(editundo != null) {
				editundo.setBackgroundResource(R.drawable.undo_icon);
				editundo.setVisibility(View.VISIBLE);
				editundo.setClickable(true);
			}

			view.setVisibility(View.GONE);

			container.requestFocus();
			// Focus is requested before the soft keyboard is shown, because showSoftInput acts on
			// the view that has focus.
			InputMethodManager imm = Utils.getInputMethodManager(xoneApp.get());
			imm.showSoftInput(container, InputMethodManager.SHOW_IMPLICIT);
		}// edittime
		else if (view.getId() == R.id.edittimebutton) {
			// Dialog ids are 2001 for time and 2000 for date; the id passed with each says which
			// text field becomes selected.
			editDateTimeButtonClick(view, vParentContent, nScrollX, nScrollY, R.id.edittimetext, 2001);
		} // editdate
		else if (view.getId() == R.id.editdatebutton) {
			editDateTimeButtonClick(view, vParentContent, nScrollX, nScrollY, R.id.editdatetext, 2000);
		} // editview
		else if (view.getId() == R.id.editviewbutton) {
			editViewButtonClick(view, dataObject, nScrollX, nScrollY);
		} // editphotoshut
		else if (view.getId() == R.id.editphotoshut) {
			// Stops when committing the previously focused field fails, so no new selection is
			// made over an unsaved edit.
			if (!baseActivity.updateLastFocusedView())
				return;
			// Photo and signature buttons sit two levels below the view whose tag names the
			// property.
			final String sProp = (String) ((View) view.getParent().getParent())
					.getTag();

			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(null);
		} // editphotoclear
		else if (view.getId() == R.id.editphotoclear) {
			if (!baseActivity.updateLastFocusedView())
				return;
			final String sProp = (String) ((View) view.getParent().getParent())
					.getTag();
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(null);
			// The field is cleared by writing a single null value, and the list is then refreshed.
			// The signature clear below writes null without a refresh.
			if (!TextUtils.isEmpty(sProp)) {
				baseActivity.UpdateDataObjectValue(dataObject, sProp,
						new Object[] { null });
				baseActivity.Refresh(true, null);
			}

		} else if (view.getId()== R.id.editphotoatt) {
			if (!baseActivity.updateLastFocusedView())
				return;
			// The attach button carries the property in its own tag.
			final String sProp = (String) view.getTag();
		
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(null);

		// signbuttonshut
		} else if (view.getId() == R.id.signbuttonshut) {
			if (!baseActivity.updateLastFocusedView())
				return;

			final String sProp = (String) ((View) view.getParent().getParent())
					.getTag();

			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(null);
		} // signbuttonclear
		else if (view.getId() == R.id.signbuttonclear) {
			if (!baseActivity.updateLastFocusedView())
				return;

			final String sProp = (String) ((View) view.getParent().getParent())
					.getTag();
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(null);
			if (!TextUtils.isEmpty(sProp)) {
				baseActivity.UpdateDataObjectValue(dataObject, sProp,
						new Object[] { null });
			}
		}// editvideoimg: nothing to do
		else if (view.getId() == R.id.editvideoimg) {

		 // editattviewbutton
		} else if (view.getId() == R.id.editattviewbutton) {
			if (!baseActivity.updateLastFocusedView())
				return;

			// Attachment branches select the attachment text view found near the clicked view and
			// read the property from the direct parent's tag.
			final View edit = Utils.getViewFirstID(view, R.id.editatttext);
			if(edit == null)
				return;
			
			final String sProp = (String) ((View) view.getParent()).getTag();
			
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(edit);

			// editattcancel 
		} else if (view.getId() == R.id.editattcancel) {
			if (!baseActivity.updateLastFocusedView())
				return;

			final View edit = Utils.getViewFirstID(view, R.id.editatttext);
			if(edit == null)
				return;

			final String sProp = (String) ((View) view.getParent()).getTag();
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(edit);
			if (!TextUtils.isEmpty(sProp)) {
				baseActivity.UpdateDataObjectValue(dataObject, sProp,
						new Object[] { null });
				((TextView)edit).setText(null);
				// After clearing, the cancel button is hidden; it is searched for from the text
				// view rather than from the clicked view.
				ImageView cancelButton = (ImageView) Utils
						.getViewFirstID(edit, R.id.editattcancel);
				if (cancelButton != null)
					cancelButton.setVisibility(View.GONE);
			}
		} // editatttext
		else if (view.getId() == R.id.editatttext) {
			if (!baseActivity.updateLastFocusedView())
				return;

			final View edit = Utils.getViewFirstID(view, R.id.editatttext);
			if(edit == null)
				return;

			final String sProp = (String) ((View) view.getParent()).getTag();
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(edit);

		}// editcombobutton
		else if (view.getId() == R.id.editcombobutton) {
			editComboButtonClick(view, vParentContent, nScrollX, nScrollY);
		}
		// editmapcolldelete
		else if (view.getId() == R.id.editmapcolldelete) {
			if (!baseActivity.updateLastFocusedView())
				return;

			// Linked-field branches follow two levels of field properties: the shown field's
			// "linkedto" names the column that holds the link, and that column's "mapcol" (source
			// collection) and "mapfld" (key field) must both be set. Otherwise the click only
			// records the selection.
			final EditText textview = (EditText) Utils.getViewFirstID(view, R.id.editmapcolltext);
			if(textview == null)
				return;

			final String sProp = (String) ((ViewGroup) view.getParent()).getTag();
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(textview);
			baseActivity.setScrollSelected(nScrollX, nScrollY);

			String sMapCol = dataObject.FieldPropertyValue(sProp,
					"linkedfield");
			String nomencolumn = dataObject.FieldPropertyValue(sProp,
					"linkedto");
			if (StringUtils.IsEmptyString(sMapCol)
					|| StringUtils.IsEmptyString(nomencolumn))
				return;

			String sMapFld = dataObject.FieldPropertyValue(nomencolumn,
					"mapcol");
			String nomenfield = dataObject.FieldPropertyValue(nomencolumn,
					"mapfld");

			if (StringUtils.IsEmptyString(sMapFld)
					|| StringUtils.IsEmptyString(nomenfield))
				return;
			
			// The linked column's type defaults to "T". A type starting with "N" is cleared to 0,
			// and any other type to the empty string.
			String nomenType = dataObject.FieldPropertyValue(nomencolumn,
					"type");
			if(TextUtils.isEmpty(nomenType))
				nomenType = "T";
			
			if(nomenType.startsWith("N"))
				baseActivity.UpdateDataObjectValue(dataObject,
					nomencolumn, new Object[] { 0 }, true);
			else
				baseActivity.UpdateDataObjectValue(dataObject,
					nomencolumn, new String[] { "" }, true);
		}
		// editmapcollundo
		else if (view.getId() == R.id.editmapcollundo) {
			if (!baseActivity.updateLastFocusedView())
				return;

			final View textview = Utils.getViewFirstID(view, R.id.editmapcolltext);
			if(textview == null)
				return;

			final String sProp = (String) ((ViewGroup) view.getParent()).getTag();
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(textview);
			baseActivity.setScrollSelected(nScrollX, nScrollY);

			String sMapCol = dataObject.FieldPropertyValue(sProp,
					"linkedfield");
			String nomencolumn = dataObject.FieldPropertyValue(sProp,
					"linkedto");
			if (StringUtils.IsEmptyString(sMapCol)
					|| StringUtils.IsEmptyString(nomencolumn))
				return;

			String sMapFld = dataObject.FieldPropertyValue(nomencolumn,
					"mapcol");
			String nomenfield = dataObject.FieldPropertyValue(nomencolumn,
					"mapfld");

			if (StringUtils.IsEmptyString(sMapFld)
					|| StringUtils.IsEmptyString(nomenfield))
				return;
			
			// Undo restores the value the link column had before editing; with no old value
			// recorded, the current value is written back unchanged.
			Object undoValue = dataObject.getOldItem(nomencolumn) != null ? dataObject.getOldItem(nomencolumn) : dataObject.get(nomencolumn);

			baseActivity.UpdateDataObjectValue(dataObject,
					nomencolumn, new Object[] { undoValue }, true);
		} 
		// editmapcollbutton
		else if (view.getId() == R.id.editmapcollbutton) {
			if (!baseActivity.updateLastFocusedView())
				return;

			final TextView textview = (TextView) Utils.getViewFirstID(view, R.id.editmapcolltext);
			if(textview == null)
				return;

			final String sProp = (String) ((ViewGroup) view.getParent()).getTag();
			baseActivity.setPropSelected(sProp);
			baseActivity.setSelectedView(textview);
			baseActivity.setScrollSelected(nScrollX, nScrollY);

			String sMapCol = dataObject.FieldPropertyValue(sProp,
					"linkedfield");
			String nomencolumn = dataObject.FieldPropertyValue(sProp,
					"linkedto");
			if (StringUtils.IsEmptyString(sMapCol)
					|| StringUtils.IsEmptyString(nomencolumn))
				return;

			String sMapFld = dataObject.FieldPropertyValue(nomencolumn,
					"mapcol");
			String nomenfield = dataObject.FieldPropertyValue(nomencolumn,
					"mapfld");
			// The filter is read with the extra false argument, as is linkfilter below.
			String nomenfilter = dataObject.FieldPropertyValue(nomencolumn,
					"filter",false);

			if (StringUtils.IsEmptyString(sMapFld)
					|| StringUtils.IsEmptyString(nomenfield))
				return;

			IXoneApp appData = xoneApp.getAppData();
			
			if (appData == null)
				throw new NullPointerException("Error, appData is null");

			// Opening the picker needs both the app data and the source collection; either missing
			// throws instead of opening an empty list.
			IXoneCollection xeCol = appData.GetCollection(sMapFld);

			if (xeCol == null)
				throw new NullPointerException("Collection " + sMapFld
						+ " doesn't exist");
			
			String linkfilter = dataObject.FieldPropertyValue(nomencolumn,
					"linkfilter",false);

			if(!StringUtils.IsEmptyString(nomenfilter))
				nomenfilter = dataObject.PrepareSqlString(nomenfilter);
			
			// The collection's "nomenmask" wins, with "mask" as fallback. The value is parsed with
			// Integer.valueOf, so a non-numeric mask throws NumberFormatException here.
			String mask = xeCol
					.CollPropertyValue("nomenmask");

			if (TextUtils.isEmpty(mask))
				mask = xeCol
						.CollPropertyValue("mask");
			
			Intent i = new Intent(baseActivity, MainListCollectionActivity.class);

			i.setAction(Intent.ACTION_MAIN);
			i.putExtra("collname", sMapFld);
			i.putExtra("isMapCollListExtended", true);

			if (!TextUtils.isEmpty(mask))
				i.putExtra(
						"mask",
						Integer.valueOf(mask));

			// The text now shown in the field drives the filter. When it matches the row's stored
			// value of sProp, the placeholder is emptied and no substring match is added.
			CharSequence value = Utils.getValueFromView(textview);

			String sResultFilter = applyFilterValues(dataObject, nomenfilter, sProp, value, sMapCol);
			linkfilter = applyFilterValues(dataObject, linkfilter, sProp, value, sMapCol);

            // Filters are sent only when non-empty, after a second pass through PrepareSqlString
            // now that the typed value has been put in; nomenfilter was also prepared before the
            // substitution.
            if(!TextUtils.isEmpty(sResultFilter))
                i.putExtra("filter", dataObject.PrepareSqlString(sResultFilter));
            if(!TextUtils.isEmpty(linkfilter))
                i.putExtra("linkfilter", dataObject.PrepareSqlString(linkfilter));
			
			i.putExtra("mapfld",nomenfield);

			// The picked item comes back through the activity's result handling under request code
			// 506, with "mapfld" telling it which field to take.
			baseActivity.startActivityForResult(i, 506);
		}// edit_text_phone
		else if(view.getId() == R.id.edit_text_phone || view.getId() == R.id.editmapcoltel || view.getId() == R.id.editcombotel) {
            if (!baseActivity.updateLastFocusedView())
                return;

            // Each phone button pairs with a different text field: plain text, linked field or
            // combo. A blank value makes no call.
            View editText = null;
            if(view.getId() == R.id.edit_text_phone) {
                editText = Utils.getViewFirstID(view, R.id.edittext);
            } else if(view.getId() == R.id.editmapcoltel) {
                editText = Utils.getViewFirstID(view, R.id.editmapcolltext);
            } else if(view.getId() == R.id.editcombotel) {
                editText = Utils.getViewFirstID(view, R.id.editcombotext);
            }

            CharSequence sNumber = Utils.getValueFromView(editText);
            if(!TextUtils.isEmpty(sNumber))
                checkPermissionAndMakePhoneCall(sNumber);
        } else if(view instanceof XOneButton) {
			editViewButtonClick(view, dataObject, nScrollX, nScrollY);
		}
	}
	
	/**
	 * Runs a view button's action. The button is made unclickable so repeated taps cannot queue
	 * the action twice. The pending edit is committed in update(), and only after that succeeds is
	 * the button selected and its script or method run.
	 */
	private void editViewButtonClick(final View view, final IXoneObject dataObject, final int nScrollX, final int nScrollY) {
		final XOneButton vButton = (XOneButton) view;
		final String sProp = (String) vButton.getTag();		
		// Clearing focus first lets a text field that is still being edited fire its own
		// focus-loss write before this button acts.
		loseFocus(vButton);
		vButton.setClickable(false);

		UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
			@Override
			public void update() throws Exception {
				baseActivity.updateLastFocusedViewWithException();
			}

			@Override
			public void onSuccessfulUpdate() throws Exception {
				// A button with no property has nothing to run, so it is made clickable again and
				// nothing else happens.
				if(StringUtils.IsEmptyString(sProp)) {
					vButton.setClickable(true);
					return;
				}

				if(dataObject == null)
				{
					Utils.DebugLog("XOneAndroidFramework", "EditInRowEvents onClick(): Empty data object");
					return;
				}

				// Soft-input settings for the property are applied to the view that is still
				// selected before selection moves to this button.
				if(baseActivity.getSelectedView() != null) {
					EditContentPager.applySoftInputAttribute(baseActivity.getSelectedView(), dataObject, sProp);
				}
				baseActivity.setPropSelected(sProp);
				baseActivity.setSelectedView(vButton);
				baseActivity.setScrollSelected(nScrollX, nScrollY);

				SoundManager.playSoundSimple(vButton.getSound());

				// An onclick script takes precedence: it runs with an EventOnClick bound as "e",
				// and the "method" property is then ignored.
				EventHolderList events = dataObject.getEventCallback("onclick", sProp);
				if(events != null) 
				{
					List<CXoneNameValuePair> evs = new ArrayList<>();
					EventOnClick eventOnclick = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp);
					evs.add(new CXoneNameValuePair("e", eventOnclick));
					
					EventCallbackAsyncTask task = new EventCallbackAsyncTask(
							baseActivity,
							dataObject,	
							baseActivity.getHandler(), events,						
							evs.toArray(), vButton, null);

					// From Honeycomb on, the serial executor is named so the tasks run one after
					// another; earlier releases use execute().
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					}
					else
						task.execute();

					return;
				}

				String sMethod = dataObject.FieldPropertyValue(sProp, "method");
				if(StringUtils.IsEmptyString(sMethod)) {
					vButton.setClickable(true);
					return;
				}

				sMethod = sMethod.trim();
				// Only methods starting with "executenode" are handled here. The arguments lie
				// between the first '(' and the last ')'. "executenode" is 11 characters, so '('
				// must be at index 11 or later. Example: "executenode(a,b)" has '(' at 11 and ')'
				// at 15, giving params "a,b"; empty params run nothing.
				if(sMethod.toLowerCase(Locale.US).startsWith("executenode")) {
					// The result code is set before the arguments are checked, so it is set even
					// when nothing is run.
					baseActivity.setResultCode(10);
					final int nFirstLB = sMethod.indexOf('(');
					final int nLastRB = sMethod.lastIndexOf(')');
					if(nFirstLB>10 && nFirstLB<nLastRB) {
						String params = sMethod.substring(nFirstLB+1, nLastRB);
						if(StringUtils.IsEmptyString(params))
							return;

						ExecuteNodeAsyncTask execNodeAT =
								new ExecuteNodeAsyncTask(baseActivity,
										dataObject,
										baseActivity.getHandler(),
										params, vButton);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							execNodeAT.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						}
						else
							execNodeAT.execute();
					}
				}			
			}

			@Override
			public void onError(Exception e) {
				// A failed commit re-enables the button and reports the error through the
				// activity's handler.
				vButton.setClickable(true);
				ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
			}		
		};

		UpdateFieldAsyncTask task= new UpdateFieldAsyncTask(callback);
		task.run();
	}
	
	/**
	 * Commits the previously focused field, then selects the combo's text view and opens dialog
	 * 2002; if the commit throws, the error is reported and no dialog opens.
	 */
	private void editComboButtonClick(final View view, final ICollectionListView vParentContent, final int nScrollX, final int nScrollY) {
        UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
			@Override
			public void update() throws Exception {
				baseActivity.updateLastFocusedViewWithException();
			}

			@Override
			public void onSuccessfulUpdate() {
				View cbEditText = Utils.getViewFirstID(view, R.id.editcombotext);
				if(cbEditText == null)
					return;

				vParentContent.setSelectedView(cbEditText, false);
				baseActivity.setScrollSelected(nScrollX, nScrollY);
				baseActivity.showDialog(2002);
			}

			@Override
			public void onError(Exception e) {
				ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());				
			}
		};
		UpdateFieldAsyncTask task = new UpdateFieldAsyncTask(callback);
		task.run();
	}
	
	/**
	 * Same sequence as the combo button, with the text view id and dialog id given by the caller:
	 * the date and time pickers differ only in these two values.
	 */
	private void editDateTimeButtonClick(final View view, final ICollectionListView vParentContent, final int nScrollX, final int nScrollY, final int nId, final int nDialogId) {

        UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
			@Override
			public void update() throws Exception {
				baseActivity
				.updateLastFocusedViewWithException();
			}

			@Override
			public void onSuccessfulUpdate() {
				// When no matching text view is found near the button, the dialog is not shown.
				View editText = Utils.getViewFirstID(view, nId);
				if(editText==null)
					return;

				vParentContent.setSelectedView(editText, false);

				baseActivity.setScrollSelected(nScrollX, nScrollY);

				baseActivity.showDialog(nDialogId);
			}

			@Override
			public void onError(Exception e) {

				ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
				
			}		
		};
		
		UpdateFieldAsyncTask task = new UpdateFieldAsyncTask(callback);
		task.run();

	}
	
	/**
	 * Ignored during refresh so rebinding a checkbox's state does not write back. Otherwise the
	 * button becomes the list's selected view, and the new boolean is written through whatever
	 * view the activity then reports as selected.
	 */
	public void onCheckedChanged(
			CompoundButton buttonView,
			boolean isChecked,
			ICollectionListView vParentContent) {
		if(baseActivity.isRefreshing())
			return;
		
		vParentContent.setSelectedView(buttonView, false);
		if (baseActivity.getSelectedView() instanceof ICollectionListView)
			((ICollectionListView) baseActivity.getSelectedView()).setCurrentViewDataValue(
					new Object[] { isChecked }, true);
	}

	/**
	 * Walks up the parents until an IXoneView is found and asks the activity for that container's
	 * object id. It throws when the root is reached with no such view, or when the id is null or
	 * blank. A text id is trimmed, so " 42 " becomes "42"; other ids are returned as they are.
	 */
	public static Object getRowId(View view) {
		Object o = null;
		if(view instanceof IXoneView)
			o = XoneBaseActivity.findViewContainerObjectId(view);
		else if(view.getParent() instanceof View)
			o = getRowId((View)view.getParent());
		else throw new NullPointerException("Object ID in content not found");
		
		if(o == null)
			throw new NullPointerException("Object ID in content not found");
		
		if(o instanceof CharSequence)
		{
			String s = o.toString().trim();
			if(TextUtils.isEmpty(s))
				throw new NullPointerException("EditInRowEvents getRowId(): Cannot find row id");
			
			return s;
		}
		
		return o;
	}
	
	/**
	 * A material text input sits deeper in its layout, so its property comes from the nearest
	 * IXoneView ancestor's tag; for other views it comes from the direct parent's tag.
	 */
	private String getXoneViewPropName(View view) {
		if(view instanceof TextInputEditText)
			return (String) getXoneView(view).getTag();

		return (String) ((View) view.getParent()).getTag();
	}

	/**
	 * Unlike getXoneViewInternal, a missing container is an error here, so callers always receive
	 * a view.
	 */
	private View getXoneView(View view) {
		View internal = getXoneViewInternal(view);
		if(internal == null)
			throw new NullPointerException("Cannot obtain view container");

		return internal;
	}

	/**
	 * Returns the view itself when it is an IXoneView, else recurses on its parent. It returns
	 * null once a parent is not a View, such as the view root.
	 */
	private View getXoneViewInternal(View view) {
		if(view == null)
			return null;

		if(view instanceof IXoneView)
			return view;

		ViewParent p = view.getParent();
		if(p instanceof View)
			return getXoneViewInternal((View) view.getParent());

		return null;
	}
	
}
