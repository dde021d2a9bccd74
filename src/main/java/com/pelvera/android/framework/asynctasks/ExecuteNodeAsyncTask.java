/*
 * Runs one named script node of a data object on a background thread, optionally saving or
 * quitting before or after it, then asks the screen to refresh. The constructor strips an
 * ExecuteNode(...) wrapper from the call text, looks up the node, shows its loading dialogs and
 * reads its refresh attributes. doInBackground reads the bit flags in nSave and runs the node.
 * Afterwards it either opens an object the script left on the app's stack, routes script errors
 * through the marker handling, or posts a refresh message to the handler. onPostExecute and
 * onCancelled both end in doFinishingTouch, which refreshes listed fields, hides the dialogs,
 * re-enables the button and disposes the task. The bExit flag is shared by the run and the error
 * handlers, so that an exit suppresses the refresh.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.callbacks.OnBeforeEditCallback;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.XoneApplication;
import xone.utils.StringUtils;

public class ExecuteNodeAsyncTask
  extends AsyncTask<Void, Void, Exception>
  implements IDisposable
{

	 
	/**
	 * Optional listener, told from onPostExecute whether the run returned an exception; it is not
	 * called on cancellation.
	 */
	public interface OnFinishedCallback
	{
		void onSuccess();
		void onFailure(Exception e);
	}
	
		
	private final static String TAG = "ExecuteNodeAsyncTask";

	// @formatter:off
	private final static int
			EXECUTENODE_SAVE_BEFORE = 0x01,
			EXECUTENODE_SAVE_AFTER = 0x02,
			EXECUTENODE_QUIT_BEFORE = 0x08;
	
	private final static int EXECUTENODE_QUIT_AFTER = 0x10;
	// @formatter:on

	private final static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 0x20;
	private final static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 0x40;	

	/**
	 * Held weakly so a running task does not keep a closed screen alive; every use goes through
	 * getActivity and tolerates null.
	 */
	private final WeakReference<IXoneActivity> activityWeakReference;

	private IXoneObject dataObject;
	private Handler handler;
	private String sNodeWithParams;
	private String sNodeName;
	/**
	 * Set when an exit path is taken, by the quit-edit-view flags or by the error handlers, and
	 * checked before the refresh message is sent.
	 */
	private boolean bExit;
	private WeakReference<Button> buttonWeakReference;	
	private final boolean bRefresh;
	/**
	 * Field names parsed from the node's refresh-prop attribute; when non-empty they are refreshed
	 * on the activity at the end, in addition to any handler message.
	 */
	private final HashSet<String> sRefreshFields;
	private final int nSave;
	private final boolean bCustomRefresh;
	private Object[] params;
	private final LoadingDialogStatus loadingDialogStatus;
    private final OnFinishedCallback onFinishedCallback;

    
    public ExecuteNodeAsyncTask(IXoneActivity activity, IXoneObject dataObject, Handler handler, String sNodeWithParams) {
    	
    	this(activity, dataObject, handler, sNodeWithParams, 0, false, null, null);
	}

	/**
	 * The button reference is stored after the delegated constructor has validated the node and
	 * shown the dialogs; doFinishingTouch makes the button clickable again.
	 */
	public ExecuteNodeAsyncTask(IXoneActivity activity, IXoneObject dataObject, Handler handler, String sNodeWithParams, Button btnButton) {
    	
    	this(activity, dataObject, handler, sNodeWithParams, 0, false, null, null);
    	buttonWeakReference = new WeakReference<Button>(btnButton);
    }

    public ExecuteNodeAsyncTask(IXoneActivity activity, IXoneObject dataObject, Handler handler, String sNodeWithParams, Object[] txParams) {
    	
    	this(activity, dataObject, handler, sNodeWithParams, 0, false, txParams, null);
    }
    
    public ExecuteNodeAsyncTask(IXoneActivity activity, IXoneObject dataObject, Handler handler, String sNodeWithParams, int nSave, Object[] txParams) {
    	
    	this(activity, dataObject, handler, sNodeWithParams, nSave, false, txParams, null);
    }
    
    
    public ExecuteNodeAsyncTask(IXoneActivity activity, IXoneObject dataObject, Handler handler, String sNodeWithParams, int nSave, boolean bCustomRefresh, Object[] txParams) {
    	this(activity, dataObject, handler, sNodeWithParams, nSave, bCustomRefresh, txParams, null);
    }
    
    /**
     * Throws when the text is empty after unwrapping, when no node name can be taken from it, or
     * when the data object has no node of that name; the loading dialogs are shown only after
     * these checks pass.
     */
    public ExecuteNodeAsyncTask(IXoneActivity activity, IXoneObject dataObject, Handler handler, String sNodeWithParams, int nSave, boolean bCustomRefresh, Object[] txParams, OnFinishedCallback onFinishedCallBack) {
		super();

		activityWeakReference = new WeakReference<IXoneActivity>(activity);
		this.dataObject = dataObject;
		this.handler = handler;
		this.sNodeWithParams	= removeExecuteNode(sNodeWithParams);
		this.bExit 		= false;
		this.nSave 		= nSave;
		this.bCustomRefresh = bCustomRefresh;
		this.params 	= getParams(txParams);
		this.onFinishedCallback = onFinishedCallBack;
		
		if(TextUtils.isEmpty(this.sNodeWithParams))
			throw new IllegalArgumentException("ExecuteNode error, method not found");			
		
		this.sNodeName = getOnlyNodeName(this.sNodeWithParams);
		
		if(TextUtils.isEmpty(this.sNodeName))
			throw new IllegalArgumentException("ExecuteNode error, node name not found");
		
		IXmlNode node = dataObject.GetNode(sNodeName);		
		if (node==null) 
			throw new NullPointerException("ExecuteNode error, node "+ sNodeName +" not found");
		
		loadingDialogStatus = new LoadingDialogStatus(node);
		// Shown here on the calling thread and hidden again in doFinishingTouch.
		activity.showScriptDialogs(loadingDialogStatus);
		
		// True and false are passed as the defaults for refresh and refresh-children.
		bRefresh = StringUtils.ParseBoolValue(node.getAttrValue("refresh"), true);
		final boolean bRefreshChildren = StringUtils.ParseBoolValue(node.getAttrValue("refresh-children"), false);
		
		sRefreshFields = Utils.getRefreshFields(node.getAttrValue("refresh-prop"), false);		
		if ((sRefreshFields != null) && (sRefreshFields.size() > 0))
			activity.setRefreshChildren(bRefreshChildren);		
	}	
	
	
    /**
     * Returns null for null input so doInBackground takes the string-call path; otherwise copies
     * the array, turning each List into a Vector and passing other values through unchanged.
     */
    private Object[] getParams(Object[] txParams)
	{
		if (txParams == null) return null;
	
		ArrayList<Object> txListParams = new ArrayList<Object>();
		for (Object param : txParams) 
		{
			if (param instanceof List<?>) 
			{
				List<String> list = (List<String>) param;
				txListParams.add(new Vector<String>(list));
			} 
			else          
				txListParams.add(param);
		}
		
		return txListParams.toArray();
	}

    @Override
    protected void onPreExecute() 
    {
    	super.onPreExecute();
    	
		// Registers the task in the application's running-thread list; dispose removes it again.
		final XoneApplication appData = (XoneApplication)xoneApp.getAppData();
		if(appData != null)
			appData.addToRunningThreads(this);
    }
    
    @Override
	protected Exception doInBackground(Void... p) 
    {
    	// Names the worker thread after the node so the running node shows in the thread's name.
    	if(!TextUtils.isEmpty(sNodeName))
			Thread.currentThread().setName(TAG +"::"+ sNodeName);
		else
			Thread.currentThread().setName(TAG);
		
    	if(xoneApp.getAppData() == null)
			return null;
		
		if(dataObject == null)		
			return null;
		
		try
		{
			if((nSave & EXECUTENODE_SAVE_BEFORE) > 0)
				saveObject();
			
			// Quitting the edit view before running returns straight away, so the node is never
			// executed; a save flagged before still happens first.
			if((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0)
			{
                bExit = true;
				final IXoneActivity activity = getActivity();
                
				if (activity != null)
				    activity.finishEditViewActivity(activity.getResultCode());
				
				return null;
			}
			
            if((nSave & EXECUTENODE_QUIT_BEFORE) > 0)
                 return null;		


			if(TextUtils.isEmpty(sNodeWithParams))
				return null;			

			// Marks the app busy for the run; the finally block clears it for every return from
			// within the try.
			final IXoneApp iApp = xoneApp.getAppData();
			if (iApp != null)
				iApp.setisbusy(true);
			
			// With parameters the node object is looked up and called with the array; without them
			// the whole call text, which may still carry arguments in parentheses, is handed to
			// ExecuteNode.
			if(params!=null) 			
			{
				IXmlNode node = dataObject.GetNode(sNodeName);
				dataObject.ExecuteNode(node, params);
			} 
			else			
				dataObject.ExecuteNode(sNodeWithParams);			

			// A script may leave an object on the owner app's value stack; it is popped and opened
			// for editing, and the task returns before error handling, the after-save and the
			// refresh.
			if (dataObject.getOwnerApp().checkStackValueClass(IXoneObject.class))
			{
				final IXoneObject scriptXoneObject = (IXoneObject)dataObject.getOwnerApp().PopValue();
				if(scriptXoneObject != null)
				{
					final IXoneActivity activity = getActivity();
					if (activity != null)
						if (dataObject.getOwnerApp().getPushExit())
                        {
                            activity.editCustomObject(scriptXoneObject, 1);
                            dataObject.getOwnerApp().setPushExit(false);
                            activity.finishEditViewActivity(activity.getResultCode());
                            
                            return null;
                        }
						else
							activity.editCustomObject(scriptXoneObject);
					
					return null;
				}
			}

			// Script errors reported through the app rather than thrown go through the marker
			// handling, which can set bExit and so suppress the refresh below.
			if(dataObject.getOwnerApp().ContainsError())
			{
				final IXoneError error = dataObject.getOwnerApp().getError();
                if(error != null)
                    handleAppDataError(error.getDescription(), error, null);
			}			
			
			if((nSave & EXECUTENODE_SAVE_AFTER) > 0)			
				saveObject();

			if((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0)
			{
                bExit = true;
				final IXoneActivity activity = getActivity();
				if (activity != null)
				    activity.finishEditViewActivity(activity.getResultCode());
                
				return null;
			}
			
            if((nSave & EXECUTENODE_QUIT_AFTER) > 0)
                 return null;		
			
			/*
			 * Si estoy saliendo, no refresco.
			 */
			if(!bExit && bRefresh)
			{
				// hasMessages skips sending while the handler still holds an unprocessed 2015 or
				// 2008, so repeated runs collapse into one pending refresh of each code.
				if(bCustomRefresh)
				{
					if(!handler.hasMessages(2015)) 
					{
						final Message msg1 = handler.obtainMessage(2015);
						msg1.what = 2015;
						msg1.arg2 = 2;
						handler.sendMessage(msg1);							
					}
				}						
				else
				{
					if(!handler.hasMessages(2008)) 
					{
						final Message msg1 = handler.obtainMessage(2008);
						msg1.what = 2008;
						msg1.arg2 = 2;
						handler.sendMessage(msg1);		
					}
				}
			}
		} 
		catch (final InterruptedException ie) 
		{
			Utils.DebugLog("XOneAndroidFramework", "ExecuteNodeAsyncTask interrupted before completion. The app was probably killed or closed normally.");
		}
		catch (final Exception e) 
		{
			// The exception is handled here on the worker thread and also returned so
			// onPostExecute can pass it to onFailure.
			handleError(e);
			return e;
		} 
		finally
		{
			final IXoneApp iApp = xoneApp.getAppData();			
			if(iApp != null)
				iApp.setisbusy(false);
		}
		
		return null;
	}

	/**
	 * Returns null when there is no app or the app holds no error, so callers need only one null
	 * check.
	 */
	private IXoneError SafeGetAppDataError() 
	{
		final IXoneApp iApp = xoneApp.getAppData();
		
		if (iApp == null)
			return null;
		
		if (!iApp.ContainsError())
			return null;
			
		return iApp.getError();
	}
	    
	@Override
    protected void onPostExecute(Exception e)
	{
		doFinishingTouch();
				        
        if(onFinishedCallback == null)        
            return;
        
        if(e == null)
            onFinishedCallback.onSuccess();
        else
            onFinishedCallback.onFailure(e);                
	}
	
	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
		
		doFinishingTouch();
	}
	
	/**
	 * Shared ending for normal completion and cancellation; dispose runs last because it drops the
	 * button reference read just before it.
	 */
	private void doFinishingTouch()
	{
		refreshParentActivity();
        final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        
		if (activity != null)
    		activity.hideScriptDialogs(loadingDialogStatus);
		
		final Button btnButton = getButton();
		
		if (btnButton != null)
			btnButton.setClickable(true);

		dispose();
	}
	
	
	private Button getButton() 
	{
		if(buttonWeakReference != null)
			return buttonWeakReference.get();
		
		return null;
	}

	/**
	 * Refreshes only the fields named in refresh-prop; a null or empty set leaves the activity
	 * untouched.
	 */
	private void refreshParentActivity()
	{
        final IXoneActivity activity = getActivity();

        if ((activity != null) && (sRefreshFields != null))
		{
			if (sRefreshFields.size() == 0)
				return;
            			
			activity.Refresh(true, sRefreshFields);
		}
	}
	
	/**
	 * Worked example: "ExecuteNode(save(1))" loses its first eleven characters, the word's length,
	 * giving "(save(1))", and the text between the first '(' and last ')' gives "save(1)". The
	 * search ignores case, and text not containing the word is only trimmed.
	 */
	private static String removeExecuteNode(String sNodeWithParams)
	{
		String sNode = sNodeWithParams.trim();
		final String sNodeLower = sNode.toLowerCase();		
		final int nIndexExecuteNode = sNodeLower.indexOf("executenode");
		
		if (nIndexExecuteNode != -1)
		{
			sNode = sNode.substring("executenode".length());
			final String sNodeLowerCopy = sNode.toLowerCase();			
			final int nIndexPrefixBrace = sNodeLowerCopy.indexOf('(');
			if (nIndexPrefixBrace != -1)
			{
				int nIndexSuffixBrace = sNodeLowerCopy.lastIndexOf(')');
				if (nIndexSuffixBrace != -1)
					sNode = sNode.substring(nIndexPrefixBrace+1, nIndexSuffixBrace);
			}
		}
		
		return sNode;
	}
	
	/**
	 * Cuts at the first '(' only when it is past index 0, so "save(1)" gives "save" while "(x)" is
	 * returned whole.
	 */
	private static String getOnlyNodeName(String sNodeWithParams)
	{
		String sNode = sNodeWithParams.trim();
		
		final int nIndexParentesis = sNode.indexOf('(');
		if (nIndexParentesis > 0)
			sNode = sNode.substring(0, nIndexParentesis);
		
		return sNode;		
	}
	
	/**
	 * After saving, resets the object's NEW variable to 0; does nothing when no app data exists.
	 */
	private void saveObject() throws Exception
	{
		if(xoneApp.getAppData() == null)
			return;

        dataObject.Save();
		dataObject.setVariables("NEW", 0);
	}
	
	/**
	 * A XoneFailWithMessageException supplies its own message, otherwise the app error's
	 * description is used; when the marker handling returns false, the activity shows the
	 * exception.
	 */
	private void handleError(Exception e) 
	{
		if(xoneApp.getAppData() == null)
			return;

		IXoneError error = SafeGetAppDataError(); 
	
		if (e instanceof XoneFailWithMessageException)
		{
			if (!handleAppDataError(e.getMessage(), error, e))
				activityHandleError(e);
		}
		else if (error != null)		
		{
			if (!handleAppDataError(error.getDescription(), error, null))
				activityHandleError(e);
		}
		else		
			activityHandleError(e);
	}

	/**
	 * With an OnBeforeEditCallback listener, the error dialog's button also finishes the edit
	 * view; with no activity, the stack trace is printed.
	 */
	private void activityHandleError(final Exception e)
    {
        final IXoneActivity activity = getActivity();
        if(activity != null)
        {
            if(onFinishedCallback instanceof OnBeforeEditCallback)
            {
                activity.handleError(e, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.finishEditViewActivity();
                    }
                });                
            }
            else
            {
                activity.handleError(e);
            }
        }            
        else
        {
            e.printStackTrace();
        }        
    }	

	/**
	 * Returns true when the message or error was consumed here. Markers are checked in this order
	 * and the first match wins: ##EXIT## or ##END##, then ##EXITAPP##, then ##LOGIN_START##.
	 * ##STARTREPLICA## alongside either exit marker also starts the replicator, and each consumed
	 * marker branch clears the app error.
	 */
	private boolean handleAppDataError(String sError, IXoneError error, Exception exception)
	{
		if (sError == null) sError = "";
		
		final IXoneActivity activity = getActivity();
		if(sError.contains("##EXIT##") || sError.contains("##END##"))
		{
			if (sError.contains("##STARTREPLICA##") && (activity != null))
				activity.startReplicator();
			
			bExit = true;
			
			if (activity != null)
			{
				// Request codes 511 and 502 make the exit quit the whole app through the main
				// entry; any other code only finishes this edit view with its result code.
				final int requestCode = activity.getIntent().getIntExtra("requestCode", -1);
                
                if ((requestCode == 511) || (requestCode == 502))
			    {
			        xoneApp.get().setExitApp(true);
                
	                final IMainEntry iMain = xoneApp.get().getMainEntry();
	                if (iMain != null) 
	                   iMain.quitApp();			        
			    }
			    else                    
                    activity.finishEditViewActivity(activity.getResultCode());
			}
			
			if (error != null)
				error.Clear();
			
			return true;
		}
		else if(sError.contains("##EXITAPP##"))
		{
			if (sError.contains("##STARTREPLICA##") && (activity != null))
				activity.startReplicator();

			bExit = true;
			
			xoneApp.get().setExitApp(true);
			
			if (activity != null)
			    activity.finishEditViewActivity(14);
			
			if (error != null)
				error.Clear();
			
			return true;			
		}
		else if (sError.contains("##LOGIN_START##")) 
		{
			bExit = true;
			
			MacroTools.handleLoginStartMacro(dataObject, sError, activity);
			
			if (error != null)
				error.Clear();
			
			return true;
			
		} 
		else if (exception instanceof XoneFailWithMessageException)
			return handleFailWithMessageException(activity, error, exception);
		else if (error != null)
		{
			// The listed error numbers are shown as fail-with-message errors and end the run; -666
			// counts as handled but leaves bExit false, so the refresh still happens.
			final int errNumber = error.getNumber();
			final String errMessage = error.getDescription();
			
			switch (errNumber)
			{
				case -11888:
				case -11822:
				case -11811:
				case -8100:					
					return handleFailWithMessageException(activity, error, new XoneFailWithMessageException(errNumber, errMessage));										
				case -666:
					bExit = false;
					
					return true;				
			}
		}
		
		// Unhandled: bExit is reset and false returned so handleError falls back to
		// activityHandleError.
		bExit = false;

		return false;
	}

	/**
	 * Shows the exception on the activity if there is one, clears the error and marks the task as
	 * exiting so no refresh follows.
	 */
	private boolean handleFailWithMessageException(IXoneActivity activity, IXoneError error, Exception exception) {
		if (activity != null)
			activity.handleError(exception);
		
		if (error != null)
			error.Clear();
		
		bExit = true;
		
		return true;
	}
	
	public IXoneActivity getActivity()
	{
		if(activityWeakReference != null)
			return activityWeakReference.get();
		
		return null;
	}
	
	/**
	 * Unregisters the task and drops the references it holds; the weak activity reference and the
	 * refresh set stay, and a failure along the way is printed and reported as false.
	 */
	@Override
	public boolean dispose() 
	{
		try
		{
			final XoneApplication appData = (XoneApplication) xoneApp.getAppData();
			if(appData != null)
				appData.removeFromRunningThreads(this);	
			
			sNodeWithParams = null;
			sNodeName = null;
			dataObject = null;
			handler = null;
			params = null;
			buttonWeakReference = null;

			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
	}
}
