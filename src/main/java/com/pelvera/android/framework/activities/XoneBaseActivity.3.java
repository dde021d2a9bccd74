package com.pelvera.android.framework.activities;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.data.ValueCallbackWrapper;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.features.XoneBarcodeManager;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.runnables.UpdateDataObjectValueRunnable;
import com.pelvera.android.framework.runnables.UpdateDataObjectValueRunnableV3;
import com.pelvera.android.framework.threads.UpdateDataObjectValueThread;
import com.pelvera.android.framework.threads.UpdateDataObjectValueThreadV3;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import org.mozilla.javascript.Function;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Base activity for framework screens: hosts error and script dialogs, the camera, barcode and
 * permission hooks, and the routines that write field values into data objects and refresh the
 * views that depend on them.
 */
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, IErrorHandler, IControlFinder, View.OnClickListener, IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {

	private int nMaxScreenWidth;
	private int nMaxScreenHeight;
	private int nResultCode;
	AlertDialog vErrorDialog;
	LoadingScreenDialog vLoadingScreen;
	private ProgressDialog vProgressDialog;
	private View vSelected;

	@Override
	public void handleError(CharSequence sMessage, DialogInterface.OnClickListener onClickListener) {
		// A dialog cannot be shown on the window of a destroyed activity, so late errors are only
		// logged.
		if (isDestroyedCompat()) {
			Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}
		// Dialogs must be built and shown on the UI thread. Calls from other threads are posted
		// there, so vErrorDialog is assigned only after this method has returned.
		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialogBuilder(this, null, sMessage, onClickListener).create();
			vErrorDialog.show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder vBuilder = XoneBaseActivity.getErrorDialogBuilder(XoneBaseActivity.this, null, sMessage, onClickListener);
					XoneBaseActivity.this.vErrorDialog = vBuilder.create();
					XoneBaseActivity.this.vErrorDialog.show();
				}
			});
		}
	}

	@Override
	public boolean isVisible() {
		return bIsActivityVisible;
	}

	@Override
	public int getMaxScreenWidth() {
		return nMaxScreenWidth;
	}

	@Override
	public int getMaxScreenHeight() {
		return nMaxScreenHeight;
	}

	@Override
	public boolean isDestroyedCompat() {
		// isDestroyed() exists only from API 17. Below that this always returns false, so the
		// destroyed checks never block anything there.
		if (Build.VERSION.SDK_INT >= 17) {
			return isDestroyed();
		}
		return false;
	}

	@Override
	public final void setResultCodeAndData(int nResultCode, Intent data) {
		setResultCode(nResultCode);
		setResult(nResultCode, data);
	}

	@Override
	public final void setResultCode(int nResultCode) {
		this.nResultCode = nResultCode;
	}

	@Override
	public final int getResultCode() {
		return nResultCode;
	}

	//region Permissions Manager
	@Override
	public void addOnPermissionsGrantedListener(PermissionsRequestTask vTask) {
		// A task that is already registered, as judged by equals(), is not added again.
		if (lstPermissionsRequestTasks.contains(vTask))
			return;
		lstPermissionsRequestTasks.add(vTask);
	}
	//endregion

	@Override
	public Typeface getDefaultTypeface() {
		return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
	}

	private boolean bHasDropOnTargetNode = false;

	public void setHasDropOnTargetNode(boolean bHasDropOnTargetNode) {
		this.bHasDropOnTargetNode = bHasDropOnTargetNode;
	}

	public boolean hasDropOnTargetNode() {
		return this.bHasDropOnTargetNode;
	}

	private boolean bIsActivityVisible = false;

	public final View getSelectedView() {
		return vSelected;
	}

	@Override
	public void showScriptDialogs(LoadingDialogStatus vStatus) {
		// The progress dialog is created once and reused; each later show only resets it. When
		// both flags are set, the progress dialog wins and no wait dialog appears.
		if (vStatus.isShowProgressDialog()) {
			if (vProgressDialog == null) {
				vProgressDialog = ScriptProgressDialog.getNew(this, vStatus.getProgressTheme());
				setProgressDialog(vProgressDialog);
			}
			resetProgressDialog(vProgressDialog);
		} else if (vStatus.isShowWaitDialog()) {
			// With no loading screen attached, a wait-dialog request shows nothing.
			if (vLoadingScreen != null)
				showLoadingScreen(vStatus.getWaitDialogText());
		}
	}

	@Override
	public void hideScriptDialogs(LoadingDialogStatus vStatus) {
		// Mirrors the precedence in showScriptDialogs, so the same status must be passed in to
		// hide what was shown.
		if (vStatus.isShowProgressDialog()) {
			SafeDismissDialog(vProgressDialog);
		} else if (vStatus.isShowWaitDialog()) {
			hideLoadingScreen();
		}
	}

	protected View vLastEditText = null;
	private ValueCallbackWrapper webViewFileCallback = null;

	public void setLastEditText(View v) {
		vLastEditText = v;
	}

	public ValueCallbackWrapper getWebViewFileCallback() {
		return webViewFileCallback;
	}

	public void setWebViewFileCallback(ValueCallback valueCallback, Class<?> openClass){
		webViewFileCallback = new ValueCallbackWrapper(valueCallback, openClass);
	}

	public View getLastEditText() {
		return vLastEditText;
	}

	private ViewDispatcher viewDispatcher;
	private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
	private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<>();

	public void createDispatcher() {
		// Stops the running dispatcher thread before replacing it, so only one dispatcher serves
		// the handler at a time.
		if (viewDispatcher != null)
			viewDispatcher.CancelThread();
		viewDispatcher = new ViewDispatcher(handler);
		viewDispatcher.start();
	}

	private XoneDialogFragment vCustomMessageBox = null;

	public void showCustomMessageBox(IXoneObject vIXoneProperties, CharSequence sMessage, CharSequence sTitle, CharSequence sText) throws Exception {
		if (getAppData() == null) return;

		FragmentManager fm = getSupportFragmentManager();
		if (vIXoneProperties != null) {
			vCustomMessageBox = new XoneDialogFragment(getHandler(), vIXoneProperties);
		} else {
			if (!TextUtils.isEmpty(sMessage))
				vCustomMessageBox = new XoneDialogFragment(getHandler(), sMessage);
		}
		if (vCustomMessageBox == null) return;

		// Arguments are attached only when there is a title or text; empty values are left out
		// rather than stored as empty keys.
		if (!TextUtils.isEmpty(sTitle) || !TextUtils.isEmpty(sText)) {
			Bundle args = new Bundle();
			if (!TextUtils.isEmpty(sTitle)) {
				args.putCharSequence("msgbox-title", sTitle);
			}
			if (!TextUtils.isEmpty(sText)) {
				args.putCharSequence("msgbox-text", sText);
			}
			vCustomMessageBox.setArguments(args);
		}
		try {
			// Show the dialog.
			vCustomMessageBox.show(fm, "fragment_custom_dialog");
		}
		catch (IllegalStateException ex) {
			// onSaveInstanceState() was called already for the fragment manager somewhere up the call stack.
			// We just need to create the fragment differently so it doesn't get lost if possible.
			String exMessage = Utils.getThrowableMessage(ex);
			// The fallback depends on the exception's message text. Any other
			// IllegalStateException, or a different wording, propagates to the caller.
			if (exMessage.contains("Can not perform this action after onSaveInstanceState")) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(vCustomMessageBox, "fragment_custom_dialog");
				ft.commitAllowingStateLoss();
				return;
			}
			throw ex;
		}
	}

	//region Barcode Scanner

	public String sCurrentBarcodeTarget;

	public void startScanner(String sSymbology, String sTarget) throws Exception {
		// The target is stored before the scan starts so the scan result can later be routed to
		// that field.
		sCurrentBarcodeTarget = sTarget;
		XoneBarcodeManager.doScan(this, sSymbology);
	}

	//endregion

	//region Camera Selected OnSuccess, OnCancel and SelfObject

	private Function jsCameraOnSuccess = null;
	private Function jsCameraOnCancelled = null;
	private IXoneObject cameraSelfObject = null;
	private int nFileMaxSize;
	private int nFileMaxWidth;
	private int nFileMaxHeight;
	private int nFileCompressQuality;

	public void setCameraOnSuccess(Function js) {
		jsCameraOnSuccess = js;
	}

	public void setCameraOnCancelled(Function js) {
		jsCameraOnCancelled = js;
	}

	public void setCameraSelfObject(IXoneObject vSelfObject) {
		cameraSelfObject = vSelfObject;
	}

	public void setCameraFileMaxSize(int nFileMaxSize)
	{
		this.nFileMaxSize = nFileMaxSize;
	}

	public void setCameraFileMaxWidth(int nFileMaxWidth)
	{
		this.nFileMaxWidth = nFileMaxWidth;
	}

	public void setCameraFileMaxHeight(int nFileMaxHeight)
	{
		this.nFileMaxHeight = nFileMaxHeight;
	}

	public void setCameraFileCompressQuality(int nFileCompressQuality)
	{
		this.nFileCompressQuality = nFileCompressQuality;
	}

	public Function getCameraOnSuccess() {
		return jsCameraOnSuccess;
	}

	public Function getCameraOnCancelled() {
		return jsCameraOnCancelled;
	}

	public IXoneObject getCameraSelfObject() {
		return cameraSelfObject;
	}

	public int getFileMaxSize() {
		return nFileMaxSize;
	}

	public int getFileMaxWidth() {
		return nFileMaxWidth;
	}

	public int getFileMaxHeight() {
		return nFileMaxHeight;
	}

	public int getFileCompressQuality() {
		return nFileCompressQuality;
	}

	//endregion

	public boolean updateLastFocusedView() {
		try {
			updateLastFocusedViewWithException();
			return true;
		} catch (Exception e) {
			// On failure the result comes from ErrorMessage instead of being a fixed false.
			return ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
		}
	}

	public void updateLastFocusedViewWithException() throws Exception {
		View view = getSelectedView();
		String sPropSelected = getPropSelected();

		// Only the framework's edittext view is read. Its current text is written to the field
		// named by getPropSelected() on the current data object.
		if (view != null && view.getId() == R.id.edittext) {
			EditText editText = (EditText) view;
			String sText = editText.getText().toString();
			FrameworkUtils.setDataObjectValue(this,getDataObject(), sPropSelected, sText);
		}
	}

	//region Runnables Refresh and setCurrentViewDataValue

	public synchronized void setCurrentViewDataValue(IXoneObject vDestinationDataObject, String sDestinationFieldName, Object[] sDestinationFieldValue, boolean bDoRefresh) {
		View vActiveView = getSelectedView();
		// A list view applies the value itself; in that case the field name and the data object
		// are not used.
		if (vActiveView instanceof ICollectionListView) {
			((ICollectionListView) vActiveView).setCurrentViewDataValue(sDestinationFieldValue, bDoRefresh);
		} else {
			UpdateDataObjectValue(vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh);
		}
	}

	public synchronized void UpdateDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final String sDestinationFieldValue, final boolean bDoRefresh) {
		// Wraps the single string in a one-element array for the array overload.
		UpdateDataObjectValue(vDestinationDataObject, sDestinationFieldName, new String[]{sDestinationFieldValue}, bDoRefresh);
	}

	public synchronized void UpdateDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue) {
		UpdateDataObjectValue(vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, false);
	}

	public synchronized void UpdateDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh) {
		// synchronized covers only starting the thread. The write happens later on that thread,
		// and separate calls carry no ordering guarantee between them.
		UpdateDataObjectValueRunnable vUpdateDataObjectRunnable = new UpdateDataObjectValueRunnable(this, vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh, null);
		new UpdateDataObjectValueThread(vUpdateDataObjectRunnable).start();
	}

	public synchronized void UpdateDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh, final String[] sFieldsToRefresh) {
		UpdateDataObjectValueRunnable vUpdateDataObjectRunnable = new UpdateDataObjectValueRunnable(this, vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh, sFieldsToRefresh);
		new UpdateDataObjectValueThread(vUpdateDataObjectRunnable).start();
	}

	/**
	 * Runs the same update as UpdateDataObjectValue, but on the calling thread, and returns only
	 * after it has finished.
	 */
	public synchronized void UpdateSyncDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh) {
		(new UpdateDataObjectValueRunnable(this, vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh, null)).run();
	}


	/**
	 * Updates a field of the target data object in a background thread.
	 *
	 * @param vDestinationDataObject IXoneObject the Target Data Object
	 * @param sDestinationFieldName  String the Name of the Field we must update
	 * @param sDestinationFieldValue Object[] the Values to Set
	 * @param bDoRefresh             boolean Indicates if we must do a refresh with this field after update
	 * @param bDirectTableUpdate     boolean If true, no refresh is done after update
	 */
	public synchronized void UpdateDataObjectValueV3(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh, boolean bDirectTableUpdate) {
		UpdateDataObjectValueRunnableV3 vUpdateDataObjectRunnable = new UpdateDataObjectValueRunnableV3(this, vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh, bDirectTableUpdate);
		new UpdateDataObjectValueThreadV3(vUpdateDataObjectRunnable).start();
	}

	public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject vDestinationDataObject, String sDestinationFieldName) throws Exception {
		doAnalyzeOnChangeAndRefreshIfNeeded(vDestinationDataObject, sDestinationFieldName, null);
	}

	public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject vDestinationDataObject, String sDestinationFieldName, String[] sFieldsToRefresh) throws Exception {
		if ((vDestinationDataObject == null) || (TextUtils.isEmpty(sDestinationFieldName)))
			return;

		String sOnChangeScript = vDestinationDataObject.FieldPropertyValue(sDestinationFieldName, "onchange");
		String sMapCol = vDestinationDataObject.FieldPropertyValue(sDestinationFieldName, "mapcol");
		String sMapFld = vDestinationDataObject.FieldPropertyValue(sDestinationFieldName, "mapfld");

		boolean sMapCol_Empty = TextUtils.isEmpty(sMapCol);
		boolean sMapFld_Empty = TextUtils.isEmpty(sMapFld);
		// A mapped field with no onchange script refreshes the props linked to it instead of
		// itself. sFieldsToRefresh holds names to skip and must be sorted, because
		// Arrays.binarySearch gives undefined results on unsorted input.
		if (!sMapCol_Empty && !sMapFld_Empty && TextUtils.isEmpty(sOnChangeScript)) {
			IXmlNodeList vNodes = vDestinationDataObject.getOwnerCollection().GetNodeList("prop", "linkedto", sDestinationFieldName);
			if (vNodes != null && vNodes.count() > 0) {
				HashSet<String> hFieldsToRefresh = new HashSet<>(vNodes.count());
				for (int i = 0; i < vNodes.count(); i++) {
					String sPropName = vNodes.get(i).getAttrValue("name");
					if (sFieldsToRefresh == null || Arrays.binarySearch(sFieldsToRefresh, sPropName) < 0)
						hFieldsToRefresh.add(sPropName);
				}

				if (!hFieldsToRefresh.isEmpty())
					Refresh(true, hFieldsToRefresh);

				// Returns even when every linked prop was skipped, so the field itself is not
				// refreshed in that case.
				return;
			}
		}

		// With no script, only the changed field is refreshed.
		if (TextUtils.isEmpty(sOnChangeScript)) {
			HashSet<String> hFieldsToRefresh = new HashSet<>(1);
			hFieldsToRefresh.add(sDestinationFieldName);
			Refresh(true, hFieldsToRefresh);
		} else {
			// Tokens are handled in order. Executenode tokens are queued, and the first token
			// containing "refresh" ends the loop. For
			// "executenode(a);refresh(b,c);executenode(d)", a is queued, b and c are refreshed and
			// d never runs.
			String[] vTokens = sOnChangeScript.split(";");
			for (String vToken : vTokens) {
				if (TextUtils.isEmpty(sOnChangeScript)) continue;
				if (vToken.toLowerCase(Locale.US).contains("refresh")) {
					// A "(" after the first character means a field list follows; a bare "refresh"
					// refreshes everything.
					if (vToken.indexOf('(') > 0) {
						Refresh(true, Utils.getRefreshFields(vToken, true));
					} else {
						Refresh(null);
					}
					return;
				} else if (vToken.toLowerCase(Locale.US).contains("executenode")) {
					if (StringUtils.IsEmptyString(vToken)) continue;
					ExecuteNodeAsyncTask vAsyncTask = new ExecuteNodeAsyncTask(this, vDestinationDataObject, handler,
							vToken, 0, false, null, null);
					// The serial executor makes queued nodes run one after another in script
					// order. Before API 11 there is no executeOnExecutor, and plain execute() is
					// used.
					if (Build.VERSION.SDK_INT >= 11)
						vAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					else
						vAsyncTask.execute();
				}
			}
		}
	}
	
	/**
	 * Updates a field of the target data object in the calling thread.
	 *
	 * @param vDestinationDataObject IXoneObject the Target Data Object
	 * @param sDestinationFieldName  String the Name of the Field we must update
	 * @param sDestinationFieldValue Object[] the Values to Set
	 * @param bDoRefresh             boolean Indicates if we must do a refresh with this field after update
	 * @param bDirectTableUpdate     boolean If true, no refresh is done after update
	 * @throws Exception
	 */
	public synchronized void UpdateSyncDataObjecValueV3(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh, boolean bDirectTableUpdate) throws Exception {
		// When the value is not applied, no refresh or onchange handling follows.
		if(!FrameworkUtils.setDataObjectValue(this,vDestinationDataObject, sDestinationFieldName,sDestinationFieldValue)) return;
		
		if (bDirectTableUpdate) return;
		
		if(bDoRefresh) {
			Refresh(null);
		} else {
			doAnalyzeOnChangeAndRefreshIfNeeded(vDestinationDataObject, sDestinationFieldName);
		}
	}

	//endregion

	//region getMapColData

	private ArrayList<HashMap<String, Object>> getMapCollFromValues(String values) {
		ArrayList<HashMap<String, Object>> aMapFromValues = new ArrayList<>();
		// The ids are positions. "a,b,c" gives {a,0}, {b,1}, {c,2}. split drops trailing empty
		// entries, so "a,b," yields two items.
		String[] sValues = values.split(",");

		for (int i = 0; i < sValues.length; i++) {
			HashMap<String, Object> hmRawData = new HashMap<>();
			hmRawData.put("title", sValues[i]);
			hmRawData.put("id", i);

			aMapFromValues.add(hmRawData);
		}

		return aMapFromValues;
	}

	protected void getMapCollDataFromStartBrowse(IXoneCollection vColl, ArrayList<String> aFields, ArrayList<HashMap<String, Object>> aMapCollData, String sSeparator, String sMapFieldName, int nRecordsLimit) throws Exception {
		vColl.StartBrowse();
		int nRows = 0;
		try {
			// Stops at the end of the collection or after nRecordsLimit rows, whichever comes
			// first. EndBrowse runs even if reading a row throws.
			while (vColl.getCurrentItem() != null && nRows < nRecordsLimit) {
				IXoneObject vItem = vColl.getCurrentItem();
				StringBuilder sbTitle = new StringBuilder();
				for (int i = 0; i < aFields.size(); i++) {
					if (sbTitle.length() > 0) {
						// The separator goes only between values. "##CARRETURN##" or an empty
						// separator gives a newline; anything else is used literally. For example,
						// NAME "Ann" and CITY "Paris" with ", " give "Ann, Paris".
						if (TextUtils.equals(sSeparator, "##CARRETURN##")) {
							sbTitle.append("\n");
						} else if (!TextUtils.isEmpty(sSeparator)) {
							sbTitle.append(sSeparator);
						} else {
							sbTitle.append("\n");
						}
					}
					sbTitle.append(vItem.GetRawStringField(aFields.get(i)));
				}

				Object value = vItem.get(sMapFieldName);
				HashMap<String, Object> hmRawData = new HashMap<>();
				hmRawData.put("title", sbTitle.toString());
				hmRawData.put("id", value);
				aMapCollData.add(hmRawData);
				vColl.MoveNext();
				nRows++;
			}
		} finally {
			vColl.EndBrowse();
		}
	}

	protected void getMapCollDataFromLoadAll(IXoneCollection vColl, ArrayList<String> aFields, ArrayList<HashMap<String, Object>> aMapCollData, String sSeparator, String sMapFieldName) throws Exception {
		// Loads the whole collection when it is not already full. No record limit applies on this
		// path.
		if (!vColl.getFull()) //Si no es full cargamos toda la coleccion
			vColl.LoadAll();

		for (int i = 0; i < vColl.getCount(); i++) {
			IXoneObject vItem = vColl.get(i);
			StringBuilder sbTitle = new StringBuilder();
			for (int j = 0; j < aFields.size(); j++) {
				if (sbTitle.length() > 0) {
					if (TextUtils.equals(sSeparator, "##CARRETURN##")) {
						sbTitle.append("\n");
					} else if (!TextUtils.isEmpty(sSeparator)) {
						sbTitle.append(sSeparator);
					} else {
						sbTitle.append("\n");
					}
				}
				sbTitle.append(vItem.GetRawStringField(aFields.get(j)));
			}

			Object value = vItem.get(sMapFieldName);
			HashMap<String, Object> hmRawData = new HashMap<>();
			hmRawData.put("title", sbTitle.toString());
			hmRawData.put("id", value);
			aMapCollData.add(hmRawData);
		}
	}

	/**
	 * Builds the option list for a linked field. Some attributes are read from the field named by
	 * linkedto (mapcol-values, mapcol, mapfld, filter); the others come from the target field
	 * itself. Each required attribute that is missing throws with the field and object named.
	 */
	private ArrayList<HashMap<String, Object>> getMapColData(IXoneObject vIXoneProperties, String sTargetName) throws Exception {
		if (vIXoneProperties == null)
			throw new IllegalArgumentException("Empty data object");

		if (TextUtils.isEmpty(sTargetName))
			throw new IllegalArgumentException("Empty field name for object " + vIXoneProperties.toString());

		String sTargetNameLinkedToValue = vIXoneProperties.FieldPropertyValue(sTargetName, "linkedto");
		if (TextUtils.isEmpty(sTargetNameLinkedToValue))
			throw new IllegalArgumentException("Empty linkedto attribute for field " + sTargetName + " in object " + vIXoneProperties.toString());

		String sMapColValues = vIXoneProperties.FieldPropertyValue(sTargetNameLinkedToValue, "mapcol-values");
		// Fixed mapcol-values skip the collection entirely, so linkedfield is not required in that
		// case.
		if (!TextUtils.isEmpty(sMapColValues))
			return getMapCollFromValues(sMapColValues);

		String sLinkedField = vIXoneProperties.FieldPropertyValue(sTargetName, "linkedfield");
		if (TextUtils.isEmpty(sLinkedField))
			throw new IllegalArgumentException("Empty linkedfield attribute for field " + sTargetName + " in object " + vIXoneProperties.toString());

		String sMapCol = vIXoneProperties.FieldPropertyValue(sTargetNameLinkedToValue, "mapcol");
		if (TextUtils.isEmpty(sMapCol))
			throw new IllegalArgumentException("Empty mapcol attribute for field " + sTargetName + " in object " + vIXoneProperties.toString());

		String sMapFieldName = vIXoneProperties.FieldPropertyValue(sTargetNameLinkedToValue, "mapfld");
		if (TextUtils.isEmpty(sMapFieldName))
			throw new IllegalArgumentException("Empty mapfld attribute for field " + sTargetName + " in object " + vIXoneProperties.toString());

		String sFilter = vIXoneProperties.FieldPropertyValue(sTargetNameLinkedToValue, "filter", false);
		IXoneCollection vColl = vIXoneProperties.getOwnerCollection().getOwnerApp().GetCollection(sMapCol);
		if (vColl == null)
			throw new NullPointerException("Cannot find collection " + sMapCol);

		if (!StringUtils.IsEmptyString(sFilter)) {
			String sFilterPrepared = vIXoneProperties.PrepareSqlString(sFilter);
			// The filter is reset and the collection cleared only when the prepared filter
			// changed, so stale rows from another filter are not reused.
			if (!StringUtils.StringsAreEqual(vColl.getFilter(), sFilterPrepared)) {
				vColl.setFilter(vIXoneProperties.PrepareSqlString(sFilter));
				vColl.Clear();
			}
		} else {
			// Without a filter, the old filter is dropped but loaded rows are kept.
			vColl.setFilter(null);
		}

		ArrayList<String> aFields = new ArrayList<>();
		// Props whose visible attribute is "15" make up the title. When there are none,
		// linkedfield alone is used.
		IXmlNodeList rlNodes = vColl.GetNodeList("prop", "visible", "15");
		if (rlNodes == null) {
			aFields.add(sLinkedField);
		} else if (rlNodes.count() == 0) {
			aFields.add(sLinkedField);
		} else {
			for (int i = 0; i < rlNodes.count(); i++) {
				String sPropName = rlNodes.get(i).getAttrValue("name");
				aFields.add(sPropName);
			}
		}

		ArrayList<HashMap<String, Object>> aMapCollData = new ArrayList<>();
		boolean bShowInLineCleaner = StringUtils.ParseBoolValue(vIXoneProperties.FieldPropertyValue(sTargetName, "showinline-cleaner"), false);
		// The cleaner entry always comes first, with an empty title and id 0.
		if (bShowInLineCleaner) {
			HashMap<String, Object> hmRawData = new HashMap<>();
			hmRawData.put("title", "");
			hmRawData.put("id", 0);
			aMapCollData.add(hmRawData);
		}
		String sSeparator = vIXoneProperties.FieldPropertyValue(sTargetName, "showinline-prop-separator");

		boolean bLoadAll = StringUtils.ParseBoolValue(vColl.CollPropertyValue("loadall"), false);
		if (bLoadAll) {
			getMapCollDataFromLoadAll(vColl, aFields, aMapCollData, sSeparator, sMapFieldName);
		} else {
			// Falls back to 1000 rows when records-limit gives no number.
			int nRecordsLimit = NumberUtils.SafeToInt(vIXoneProperties.FieldPropertyValue(sTargetName, "records-limit"), 1000);
			getMapCollDataFromStartBrowse(vColl, aFields, aMapCollData, sSeparator, sMapFieldName, nRecordsLimit);
		}

		// Only the working lists are cleared; the returned data is a separate list and is not
		// affected.
		aFields.clear();
		if (rlNodes != null)
			rlNodes.clear();
		return aMapCollData;
	}

	//endregion
}
