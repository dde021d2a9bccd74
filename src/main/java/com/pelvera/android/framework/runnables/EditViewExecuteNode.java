/*
 * Runs one named script node of a data object for an edit view, wraps the run in the activity's
 * script dialogs, and uses the bit flags in nSave to save the object or close the edit view before
 * or after the node. Callers build it through getRunnable, or through getThread to get it wrapped
 * in an EditViewExecuteNodeThread. run resolves and finds the node, executes it with or without
 * params, then either opens the object the app pops or applies errors and flags, and finally
 * refreshes the parent view. The activity is held weakly, so every UI call checks it for null, and
 * bExit, shared by run and handleError, decides whether that final refresh happens.
 */
package com.pelvera.android.framework.runnables;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.threads.EditViewExecuteNodeThread;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import xone.utils.StringUtils;

/**
 * Runnable that executes a node of a data object from an edit view
 */
public class EditViewExecuteNode implements Runnable {

	/**
	 * Weak so a queued or running task does not keep the activity reachable; read through
	 * getActivity, which may return null at any point.
	 */
	private final WeakReference<IXoneActivity> weakReferenceActivity;
	private final IXoneObject dataObject;
	private final Handler handler;
	private final String sNodeName;
	/**
	 * Set to true by every path that finishes the edit view or hands off to exit or login
	 * handling; when true, the refresh at the end of run is skipped.
	 */
	private boolean bExit;
	/**
	 * Bit mask built from the EXECUTENODE_* flags below.
	 */
	private final int nSave;
	/**
	 * When true the refresh is posted to handler as a message instead of being done through the
	 * activity's Refresh calls.
	 */
	private final boolean bCustomRefresh;
	/**
	 * Field names given to the activity's Refresh; if the first element iterated parses as an
	 * integer, the set is not treated as a field list.
	 */
	private final HashSet<String> sRefreshFields;

	// Bit flags combined in nSave
	public static int EXECUTENODE_SAVE_BEFORE = 1;
	public static int EXECUTENODE_SAVE_AFTER = 2;
	public static int EXECUTENODE_QUIT_AFTER = 16;
	public static int EXECUTENODE_QUIT_BEFORE = 8;

	/**
	 * Each flag is a distinct power of two, so they can be OR-ed: nSave = 65 (1 | 64) saves first,
	 * runs the node, then closes the edit view. The QUIT_EDITVIEW flags also finish the activity,
	 * while plain QUIT flags only stop run.
	 */
	public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
	public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;

	/**
	 * When non-null, the node is looked up by its full name and executed with these arguments
	 * instead of being executed by name.
	 */
	private final Object[] params;
	
	/**
	 * EditViewExecuteNode's private constructor
	 */
	private EditViewExecuteNode(IXoneActivity activity,
							IXoneObject dataObject,
							Handler handler,
							String sNodeName,
							int nSave,
							boolean bCustomRefresh,
							Object[] params,
							HashSet<String> sRefreshFields) {

		this.weakReferenceActivity = new WeakReference<>(activity);
		this.dataObject = dataObject;
		this.handler = handler;
		this.sNodeName = sNodeName;
		this.bExit = false;
		this.nSave = nSave;
		this.bCustomRefresh = bCustomRefresh;
		this.params = params;
		this.sRefreshFields = sRefreshFields;
	}

	/**
	 * Builds the runnable through getRunnable and wraps it in an EditViewExecuteNodeThread.
	 */
	public static EditViewExecuteNodeThread getThread(IXoneActivity activity,
							IXoneObject dataObject,
							Handler handler,
							String sNodeName,
							int nSave,
							boolean bCustomRefresh,
							Object[] params,
							HashSet<String> sRefreshFields) {
		
		EditViewExecuteNode runnable = getRunnable(activity, dataObject, handler, sNodeName, nSave, bCustomRefresh, params, sRefreshFields);
		return new EditViewExecuteNodeThread(runnable);
	}
	
	
	public static EditViewExecuteNode getRunnable(IXoneActivity activity,
			IXoneObject dataObject,
			Handler handler,
			String sNodeName,
			int nSave,
			boolean bCustomRefresh,
			Object[] params,
			HashSet<String> sRefreshFields) {
		
		return new EditViewExecuteNode(activity, dataObject, handler, sNodeName, nSave, bCustomRefresh, params, sRefreshFields);
	}

	@Override
	public void run() {
		// Without app data nothing can run, so the task ends silently before any dialog is shown.
		if (getAppData() == null)
			return;
		
		if(dataObject==null)
			return;
		
		// Unwraps an "executenode(...)" form to its inner name; other names pass through
		// unchanged.
		String nodename = getNodeName(sNodeName);
		if (TextUtils.isEmpty(nodename))
			return;

		// The lookup uses the name cut at its first '(', so "save(1)" finds node "save".
		IXmlNode oNodeToExecute = dataObject.GetNode(getOnlyNodeName(nodename));
		if (oNodeToExecute == null)
			return;

		LoadingDialogStatus loadingDialogStatus = new LoadingDialogStatus(oNodeToExecute);
		// Read before execution; ParseBoolValue is given true as the default for this attribute.
		boolean bRefresh = StringUtils.ParseBoolValue(oNodeToExecute.getAttrValue("refresh"), true);

		IXoneActivity activity=getActivity();

		if (activity!=null) {
			// Shown before the try so the finally always hides it, including on each early return
			// inside the try.
			activity.showScriptDialogs(loadingDialogStatus);
		}

		try {
			// Every flag is positive, so a masked value above zero means the bit is set.
			if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0 ){
				saveObject();
			}

			// The node is never executed here; a SAVE_BEFORE save has already run.
			if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0){
				bExit = true;
				if (activity!=null)
					activity.finishEditViewActivity(activity.getResultCode());
				return;				
			}

			// A return inside the try still runs the finally but skips the refresh after it, as
			// every return in this block does.
			if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0){
				return;				
			}

			if(getAppData()==null)
				return;

			if (TextUtils.isEmpty(nodename))
				return;

			if(dataObject==null)
				return;

			// With params the node is fetched by the full name, parentheses included, and the
			// arguments go to that node object.
			if (params != null){
				dataObject.ExecuteNode(dataObject.GetNode(nodename), params);
			}
			else{
				dataObject.ExecuteNode(nodename);
			}

			// After execution the app's value stack is popped; a non-null object means the script
			// asked for another object to be opened.
			IXoneObject inextobject = (IXoneObject) dataObject.getOwnerApp().PopValue();

			if(inextobject!=null)
			{
				// The push-exit flag is cleared before use so it does not carry over to a later
				// push; the new object is opened in mode 1 and this edit view is then finished.
				if(dataObject.getOwnerApp().getPushExit())
				{
					dataObject.getOwnerApp().setPushExit(false);
					if (activity!=null)
					{
						activity.editCustomObject(inextobject, 1);
						activity.finishEditViewActivity(activity.getResultCode());
					}
					return;
				}
				else
				{
					// Without push-exit the new object is opened and this view stays; both
					// branches return, so SAVE_AFTER, the QUIT flags and the refresh are skipped.
					if (activity!=null)
						activity.editCustomObject(inextobject);
					return;
				}
			} else { //Proceed with normal mechanism
				if(dataObject==null)
					return;

				// A script can record an app error without throwing; it is handled here with no
				// exception, and handleError may set bExit.
				if(dataObject.getOwnerApp().getError()!=null)
					handleError(null);

				if ((nSave & EXECUTENODE_SAVE_AFTER) > 0 ){
					saveObject();
				}

				if ((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0){				
					bExit = true;
					if (activity!=null)
						activity.finishEditViewActivity(activity.getResultCode());
					return;					
				}

				if ((nSave & EXECUTENODE_QUIT_AFTER) > 0) {
					return;
				}
			}

		} catch (InterruptedException e) {
			// Log but do not process
			Utils.DebugLog("XOneAndroidFramework", "EditViewExecuteNode interrupted before completion. The app was probably killed or closed normally.");
			// Interruption skips both the error handling and the refresh; the finally still hides
			// the dialogs.
			return;
		} catch (Exception e) {
            IXoneError oError = getAppDataError();
            // An app error numbered -666 turns the refresh off, unless the node name is exactly
            // "selecteditem".
            if (oError != null && oError.getNumber() == -666 && !sNodeName.equals("selecteditem")){
                bRefresh = false;
            }
			handleError(e);
		} finally {
			if (activity!=null) {
				activity.hideScriptDialogs(loadingDialogStatus);
			}
        }

		// Reached only after the normal path falls through or after the generic catch, because
		// every other return leaves earlier.
		if (!this.bExit && bRefresh)
		{
			if (this.bCustomRefresh)
			{
				refreshParentViewCustom();
			}
			else
			{
				refreshParentView();
			}
		}
	}

	private IXoneAndroidApp getApp() {
		return xoneApp.get();
	}

	private IXoneApp getAppData() {
		return xoneApp.getAppData();
	}

	/**
	 * Expects a non-null name. It finds "executenode" in any letter case and returns the text
	 * between the first '(' after it and the last ')' in the string. For example,
	 * "ExecuteNode(save)" has the keyword at 0, '(' at 11 and ')' at 16, giving "save".
	 * "ExecuteNode()" gives the input back unchanged, and so does any name without the keyword.
	 */
	private String getNodeName(String sCompletename) {
		final String sSearchKey = "executenode";
		int npostokeystart = sCompletename.toLowerCase().indexOf(sSearchKey);
		if(npostokeystart>=0)
		{
			int npostokeyopen = sCompletename.indexOf("(", npostokeystart);
			int npostokeyclose = sCompletename.lastIndexOf(")");
			if(npostokeyopen>10&&npostokeyopen<npostokeyclose)
			{
				String sBack = sCompletename.substring(npostokeyopen +1, npostokeyclose);
				if(StringUtils.IsEmptyString(sBack))
					return sCompletename;
				else
					return sBack;
			}
		}
		return sCompletename;
	}

	/**
	 * Returns the text before the first '(', so "save(1,2)" becomes "save". A '(' at index 0, an
	 * empty name or a null name leaves the input unchanged.
	 */
	private String getOnlyNodeName(String sNodeName2Process)  {
		
		try {
			if(TextUtils.isEmpty(sNodeName2Process))
				return sNodeName2Process;

			int nPosFirstOpenBracket = sNodeName2Process.indexOf('(');
			String sReturn = sNodeName2Process;
			if(nPosFirstOpenBracket>0)
				sReturn = sNodeName2Process.substring(0, nPosFirstOpenBracket);

			return sReturn;
		} catch(Exception ex) {
			ex.printStackTrace();
			return sNodeName2Process;
		}
	}
	
	/**
	 * Field refresh is tried first, and prop refresh only when no fields were refreshed. Owner
	 * refresh is always tried, and the full refresh runs only when none of the three happened.
	 */
	private void refreshParentView() {
		boolean bNoFieldRefresh = false;
		boolean bNoPropRefresh = false;
		boolean bNoOwnerRefresh = false;

		String sNodeName2Exec = getNodeName(sNodeName);
		if (TextUtils.isEmpty(sNodeName2Exec))
			return;

		// Unlike getOnlyNodeName, this cuts at a '(' found at any index, including 0.
		int nPosParenthesis = sNodeName2Exec.indexOf("(");
		String sActualNodeName = sNodeName2Exec;
		if (nPosParenthesis != -1){
			sActualNodeName = sNodeName2Exec.substring(0,nPosParenthesis);
		}

		IXmlNode oNode2Exec = dataObject.GetNode(sActualNodeName);
		if (oNode2Exec == null)
			return;

		bNoFieldRefresh = refreshFields(this.sRefreshFields);
		if (!bNoFieldRefresh){
			bNoPropRefresh = refreshProps(oNode2Exec);
		}
		bNoOwnerRefresh = refreshOwner(oNode2Exec);

		refreshGlobal(oNode2Exec, bNoFieldRefresh, bNoPropRefresh,bNoOwnerRefresh);
	}

	/**
	 * Only the first element of the HashSet's unordered iteration is tested. {"2"} returns false
	 * and refreshes nothing, while {"NAME"} calls Refresh(true, {"NAME"}) and returns true, even
	 * when the activity is already gone.
	 */
	private boolean refreshFields(HashSet<String> saFields){
		boolean bNoFieldRefresh = false;

		if ((saFields != null) && (saFields.size() > 0))
		{
			String sCandidateField = saFields.iterator().next();
			try {
				Integer.parseInt(sCandidateField);
				bNoFieldRefresh = false;
			} catch (NumberFormatException nfe) {
				IXoneActivity activity=getActivity();
				if (activity!=null)
					activity.Refresh(true, saFields);
				bNoFieldRefresh = true;
			}
		}

		return bNoFieldRefresh;
	}

	/**
	 * Uses the same first-element integer test as refreshFields, applied to the node's
	 * "refresh-owner" attribute as parsed by Utils.getRefreshFields.
	 */
	private boolean refreshOwner(IXmlNode oNode2Exec){
		boolean bNoRefreshOwner = false;

		String sRefreshOwner = oNode2Exec.getAttrValue("refresh-owner");
		HashSet<String> saRefreshProps = Utils.getRefreshFields(sRefreshOwner, false);

		if ((saRefreshProps != null) && (saRefreshProps.size() > 0)){
			String sCandidateField = saRefreshProps.iterator().next();
			try {
				Integer.parseInt(sCandidateField);
				bNoRefreshOwner = false;
			} catch (NumberFormatException nfe) {
				IXoneActivity activity=getActivity();
				if (activity!=null)
					activity.Refresh(true, saRefreshProps);
				bNoRefreshOwner = true;
			}
		}

		return bNoRefreshOwner;
	}

	private IXoneActivity getActivity() {
		return weakReferenceActivity.get();
	}
	
	/**
	 * Uses the same first-element integer test, applied to the node's "refresh-prop" attribute.
	 */
	private boolean refreshProps(IXmlNode oNode2Exec){
		boolean bNoPropRefresh = false;

		String sRefreshProp = oNode2Exec.getAttrValue("refresh-prop");
		HashSet<String> saRefreshProps = Utils.getRefreshFields(sRefreshProp, false);

		if ((saRefreshProps != null) && (saRefreshProps.size() > 0)){
			String sCandidateField = saRefreshProps.iterator().next();
			try {
				Integer.parseInt(sCandidateField);
				bNoPropRefresh = false;
			} catch (NumberFormatException nfe) {
				IXoneActivity activity=getActivity();
				if (activity!=null)
					activity.Refresh(true, saRefreshProps);
				bNoPropRefresh = true;
			}
		}
		return bNoPropRefresh;
	}
	
	private void refreshGlobal(IXmlNode oNode2Exec,
							boolean bNoFieldRefresh,
							boolean bNoPropRefresh,
							boolean bNoRefreshOwner){

		IXoneActivity activity=getActivity();
		if (activity==null)
			return;

		// A full refresh runs only when no targeted refresh ran and the node's "refresh" attribute
		// parses to true, with true as the default.
		if (!bNoFieldRefresh && !bNoPropRefresh && !bNoRefreshOwner){
			String sRefresh = oNode2Exec.getAttrValue("refresh");
			boolean bRefresh = StringUtils.ParseBoolValue(sRefresh, true);
			if (bRefresh)
				activity.Refresh(true, null);
		}
	}
	
	/**
	 * Passes the refresh to the handler's thread as message 2015 with arg2 set to 4, leaving its
	 * meaning to the receiver.
	 */
	private void refreshParentViewCustom() {
		// Call Handler
		Message msg = handler.obtainMessage(2015);
		msg.what = 2015;
		msg.arg2 = 4;
		handler.sendMessage(msg);
	}

	/**
	 * Static, so it reads the app-wide error and returns null when there is no app data.
	 */
	private static IXoneError getAppDataError() {
		IXoneApp appData = xoneApp.getAppData();
		if (appData == null)
			return null;
		
		return appData.getError();
	}

	private void handleError(Exception e) {
        // Check if there is an error in the IXoneApp object
        IXoneApp appData = getAppData();
        if (appData == null)
            return;

        IXoneActivity activity=getActivity();
        IXoneError error =  getAppDataError();
        if (error != null) {
            String sErrorDescription = error.getDescription();
            if (!StringUtils.IsEmptyString(sErrorDescription)) {
                // A description containing ##EXIT## or ##END## only finishes the edit view, even
                // if it also contains other markers, because those checks come first.
                if (!sErrorDescription.contains("##EXIT##") && !sErrorDescription.contains("##END##")) {
                    // Exit-app marks the app for exit and finishes the view with result code 14;
                    // the replicator starts first only if ##STARTREPLICA## is also present.
                    if (sErrorDescription.contains("##EXITAPP##")) {
                    	if (activity!=null && sErrorDescription.contains("##STARTREPLICA##"))
                    		activity.startReplicator();
                        bExit = true;
                        getApp().setExitApp(true);
                        if (activity!=null)
                        	activity.finishEditViewActivity(14);
                    } else  if (sErrorDescription.contains("##LOGIN_START##")) {
                        // Login start hands the description and this data object to MacroTools and
                        // suppresses the refresh.
                        bExit = true;
                        MacroTools.handleLoginStartMacro(dataObject, sErrorDescription, activity);
                    } else {
                        // Any other description is shown as a message built from the app data with
                        // no exception; bExit stays false, so the view still refreshes.
                        bExit = false;
                        ErrorsJobs.ErrorMessage(this.handler, "", null, appData);
                    }
                } else {
                    bExit = true;
                    if (activity!=null)
                    	activity.finishEditViewActivity(activity.getResultCode());
                }
                // The error is cleared only after a non-empty description was handled; with an
                // empty description it stays set.
                error.Clear();
            } else {
                // An empty description shows the exception instead; from the call in run's normal
                // path this exception is null.
                ErrorsJobs.ErrorMessage(this.handler,"",e,appData);
            }
        } else {
            ErrorsJobs.ErrorMessage(this.handler,"",e,appData);
        }
	}
	
	/**
	 * Skips the save when there is no app data; exceptions from Save reach run's generic catch.
	 */
	private void saveObject() throws Exception
	{
		if(getAppData()==null)
			return;

		dataObject.Save();
	}
}
