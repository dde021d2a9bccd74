/*
 * Runs a collection action and then refreshes or closes the calling edit view. The nSave bit flags
 * decide whether to save or quit before the action. The action runs once no script is executing.
 * An object left behind by the script opens a custom edit view; otherwise errors are handled and
 * the flags decide whether to save or quit after. The parent view is refreshed unless an exit or
 * an early return happened.
 */
package com.pelvera.android.framework.runnables;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import xone.utils.StringUtils;

public class EditExecuteCollAction implements Runnable 
{
	/**
	 * These are bit flags combined in nSaveParameters and tested with &; for example, 65 = 1 | 64
	 * saves before the action and finishes the edit view after it.
	 */
	public static int EXECUTENODE_SAVE_BEFORE = 1;
	public static int EXECUTENODE_SAVE_AFTER = 2;
	public static int EXECUTENODE_QUIT_AFTER = 16;
	public static int EXECUTENODE_QUIT_BEFORE = 8;
	public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;
	public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
	
	private final WeakReference<IXoneActivity> weakReferenceParent;
	private final IXoneCollection dataCollection;
	private final Handler handler;
	private final String sNodeName;
	/**
	 * Set when the activity is being finished or the app is exiting, so that run skips the final
	 * refresh.
	 */
	private boolean bExit;
	private final int nSave;
	private final boolean bCustomRefresh;
	private final Object[] params;
	private final boolean bIsUiEvent; // Si el action es generado por un evento de la ui, pasamos el nodename_path para que lo evalue
	
	public EditExecuteCollAction(IXoneActivity parent, 
								 IXoneCollection col, 
								 Handler callBackHandler, 
								 String nodeNamePath,
								 int nSaveParameters,
								 boolean bCustomRefresh,
								 Object[] paramsList)
	{
		weakReferenceParent = new WeakReference<>(parent);
		dataCollection = col;
		handler = callBackHandler;
		sNodeName = nodeNamePath;
		bExit = false;
		nSave = nSaveParameters;
		this.bCustomRefresh = bCustomRefresh;
		bIsUiEvent = false;
		params = paramsList;
	}

	private IXoneActivity getActivity () {
		return weakReferenceParent.get();
	}

	private IXoneAndroidApp getApp () {
		return xoneApp.get();
	}

	/**
	 * Takes the argument of an executenode(...) call, matching the keyword without regard to case
	 * and reading from the first '(' after it to the last ')'. For example, "ExecuteNode(save)"
	 * gives "save". If there is no '(' past index 10, the ')' does not come after it, or the
	 * content is empty, the input is returned unchanged.
	 */
	private String getNodeName (String nodeName) {
		int nNodeNameStart = nodeName.toLowerCase().indexOf("executenode");
		if (nNodeNameStart < 0)
			return nodeName;

		int nNodeNameStartPar = nodeName.indexOf("(", nNodeNameStart);
		int nNodeNameEndPar = nodeName.lastIndexOf(")");
		if (nNodeNameStartPar <= 10 || nNodeNameStartPar >= nNodeNameEndPar)
			return nodeName;

		String ret = nodeName.substring(nNodeNameStartPar+1, nNodeNameEndPar);
		if (StringUtils.IsEmptyString(ret))
			return nodeName;

		return ret;
	}
	
	/**
	 * Refreshes the activity for the fields in the node's refresh-prop attribute, then always
	 * sends message 2008 with arg2 3.
	 */
	private void refreshParentView ()
	{
		String nodeNamePath = getNodeName(sNodeName);
		
		if(!TextUtils.isEmpty(nodeNamePath))
		{
			IXmlNode node = dataCollection.GetNode(nodeNamePath);
			
			if(node != null)
			{
				String sRefreshFields = node.getAttrValue("refresh-prop");
				HashSet<String> refreshFields = Utils.getRefreshFields (sRefreshFields, false);
				
				if(refreshFields != null 
				   && refreshFields.size() > 0)
				{
					//Si el TAG del primer campo es un numero, entonces lo ignoramos. 						
					try
					{
						// Only the element that the HashSet iterator yields first is tested, so
						// with several fields the deciding one is unspecified; the activity is
						// refreshed only if that element is not an integer.
						Integer.parseInt(refreshFields.iterator().next());
					}						
					catch (NumberFormatException nfe)
					{
						IXoneActivity activity = getActivity();
						if (activity != null)
							activity.Refresh(true, refreshFields);
					}
				}
			}
		}

		Message refreshMessage = handler.obtainMessage(2008);
		refreshMessage.what = 2008;
		refreshMessage.arg2 = 3;

		handler.sendMessage(refreshMessage);
	}

	private void refreshParentViewCustom ()
	{
		Message refreshMessage = handler.obtainMessage(2015);
		refreshMessage.what = 2015;
		refreshMessage.arg2 = 3;
		handler.sendMessage(refreshMessage);
	}

	private boolean checkAppDataErrorExist () {
		IXoneAndroidApp app = getApp();
		boolean bRet = false;
		try
		{
			bRet = app.appData() != null && app.appData().getError() != null;
		}
		catch (Exception e)
		{
			bRet = false;
		}
		return bRet;
	}

	/**
	 * A description containing ##EXIT## or ##END## finishes the edit view, ##EXITAPP## marks the
	 * app to exit and finishes with code 14, ##LOGIN_START## goes to the login macro, and other
	 * text is shown as a message; the error is then cleared. With no error, or an empty
	 * description, e is shown instead, and e may be null.
	 */
	private void handleErrors (Exception e) {
		IXoneAndroidApp app = getApp();
		IXoneApp appData = xoneApp.getAppData();
		if (appData == null)
			return;
				
		IXoneError error = appData.getError();
		if (error != null)
		{
			String sError = error.getDescription();
			if(!StringUtils.IsEmptyString(sError))
			{
				IXoneActivity activity = getActivity();
				if (activity == null)
					return;

				if(sError.contains("##EXIT##") 
						|| sError.contains("##END##")) {
					bExit = true;
					activity.finishEditViewActivity(activity.getResultCode());
				}
				else if (sError.contains("##EXITAPP##")) {
					bExit = true;
					app.setExitApp(true);
					activity.finishEditViewActivity(14);
				}
				else if (sError.contains("##LOGIN_START##")) {
					bExit = true;
					MacroTools.handleLoginStartMacro(dataCollection, sError, activity);
				}
				else {
					// No cerramos la actividad, mostramos el error.
					bExit = false;
					ErrorsJobs.ErrorMessage(handler, "", null, app.appData());						
				}
				app.appData().getError().Clear();
			}
			else {
				ErrorsJobs.ErrorMessage(handler, "", e, app.appData());
			}
		}
		else {
			ErrorsJobs.ErrorMessage(handler, "", e, app.appData());
		}
	}

	/**
	 * Checks every 50 ms until no script is running, then saves the whole collection; it does
	 * nothing when there is no app data.
	 */
	private void saveObject () throws Exception {
		IXoneApp appData = xoneApp.getAppData();
		if (appData == null)
			return;
		
		while (appData.IsScriptExecute())
			Thread.sleep(50);

		dataCollection.SaveAll();
	}
	
	@Override
	public void run() 
	{
		IXoneActivity activity = getActivity();
		if (activity == null)
			return;
		
		IXoneAndroidApp app = getApp();
		if (xoneApp.getAppData() == null)
			return;
		
		if (dataCollection == null)
			return;
		
		boolean bRefresh = true;
		
		String nodeNamePath = getNodeName(sNodeName);		
		if(!TextUtils.isEmpty(nodeNamePath))
		{
			IXmlNode node = dataCollection.GetNode(nodeNamePath);
			if(node != null)
			{
				StringUtils.ParseBoolValue(node.getAttrValue("show-wait-dialog"), true);
				bRefresh = StringUtils.ParseBoolValue(node.getAttrValue("refresh"), true);
			}
		}

		try
		{
			if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0)
				saveObject ();

			// A quit before the action returns from inside the try, so neither the action nor the
			// final refresh runs.
			if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
				bExit = true;
				activity.finishEditViewActivity(activity.getResultCode());
				return;
			}
			else if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0)
				return;

			if (TextUtils.isEmpty(nodeNamePath))
				return;

			while (app.appData().IsScriptExecute())
				Thread.sleep(50);

			if (!bIsUiEvent) {
				if (params != null) {
					dataCollection.ExecuteCollAction(nodeNamePath, null, params);
				}
				else
					dataCollection.ExecuteCollAction(nodeNamePath, null);
			}
			else
				dataCollection.ExecuteCollAction(sNodeName, null);
			
			// When PopValue yields an object, it is opened as a custom edit view, and this return
			// also skips the save and the refresh.
			IXoneObject editObject = (IXoneObject) dataCollection.getOwnerApp().PopValue();
			if (editObject != null)
			{
				activity.editCustomObject(editObject);
				return;
			}
			else 
			{
				if (dataCollection.getOwnerApp().getError() != null) 
					handleErrors (null);

				if ((nSave & EXECUTENODE_SAVE_AFTER) > 0)
					saveObject ();

				if ((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
					bExit = true;
					activity.finishEditViewActivity(activity.getResultCode());
					return;
				}
				else if ((nSave & EXECUTENODE_QUIT_AFTER) > 0)
					return;
			}
		}
		catch (Exception e) {
			// Error number -666 turns off the refresh unless the node name is exactly
			// selecteditem.
			if (checkAppDataErrorExist())
				if (app.appData().getError().getNumber() == -666 && !sNodeName.equals("selecteditem")) {
					bRefresh = false;
				}

			handleErrors(e);
		}

		// A custom refresh sends message 2015, and any other refresh goes through
		// refreshParentView.
		if (!bExit && bRefresh) {
			if (bCustomRefresh)
				refreshParentViewCustom();
			else
				refreshParentView();
		}
	}
}
