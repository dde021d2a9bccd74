/*
 * Runs one script node of a data object off the UI thread and then asks the screen to refresh.
 * onPreExecute resolves the node name, which may come wrapped as executenode(name), and reads the
 * node's refresh settings. doInBackground waits for any running script, marks the app busy and
 * executes the node, then opens an object the script pushed, reports its error, or posts message
 * 2008 to the handler. The nSave bit mask adds saving and closing steps before or after the node.
 * bExit and bRefresh carry decisions between these steps and handleErrors.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.utils.StringUtils;

public class ExecuteNodeAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

    private static final String TAG = "GridPageViewExecuteNodeAsyncTask";

    private final IXoneActivity activity;
    private final IXoneObject dataObject;
    private final Handler handler;
    private final String sNodeName;

    private String sOnlyNodeName;

    /**
     * Bit mask of the flags below, which can be combined; e.g. 1|64 = 65 saves before the node and
     * closes the edit view after it, since 65&1 and 65&64 are set while 65&32 and 65&8 are not.
     */
    private final int nSave;
    private static final int EXECUTENODE_SAVE_BEFORE = 1;
    private static final int EXECUTENODE_SAVE_AFTER = 2;
    private static final int EXECUTENODE_QUIT_BEFORE = 8;
    private static final int EXECUTENODE_QUIT_AFTER = 16;
    private static final int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
    private static final int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;

    /**
     * Arguments handed to ExecuteNode together with the node; when null the node is run by name
     * alone.
     */
    private final Object[] params;
    /**
     * Decides whether the refresh message goes out at the end; onPreExecute sets it from the
     * node's refresh attribute and the catch block can clear it.
     */
    private boolean bRefresh = true;
    /**
     * Set when the run closes the edit view or the app, which keeps the final refresh message from
     * being posted.
     */
    private boolean bExit;
    private final boolean bIsUiEvent;

    public ExecuteNodeAsyncTask(final IXoneActivity activity,
                                final IXoneObject dataObject,
                                final Handler handler,
                                final String sNodeName,
                                final int nSave,
                                final Object[] params) {

        this.activity = activity;
        this.dataObject = dataObject;
        this.handler = handler;
        this.sNodeName = sNodeName;

        bExit = false;
        this.nSave = nSave;
        this.bIsUiEvent = false;

        // Each List argument is replaced by a new Vector holding its elements, so the node gets
        // its own list instance rather than the caller's; other arguments go in unchanged.
        if (params != null) {
            List<Object> lstParams = new ArrayList<>();
            for (Object param : params) {
                if (param instanceof List) {
                    lstParams.add(new Vector<>((List) param));
                    continue;
                }

                lstParams.add(param);
            }

            this.params = lstParams.toArray();
        } else
            this.params = null;
    }

    /**
     * Runs on the UI thread before doInBackground, so sOnlyNodeName is set by the time the
     * background step reads it.
     */
    @Override
    protected void onPreExecute() {
        bRefresh = true;

        sOnlyNodeName = getNodeName(sNodeName);
        if (TextUtils.isEmpty(sOnlyNodeName))
            return;

        // The lookup uses the name without any '(...)' suffix, e.g. 'save(1)' is looked up as
        // 'save'.
        IXmlNode nodeCurrent = dataObject.GetNode(getOnlyNodeName(sOnlyNodeName));
        if (nodeCurrent == null)
            return;

        // true is passed as the fallback value, so refreshing stays on unless the attribute turns
        // it off.
        bRefresh = StringUtils.ParseBoolValue(nodeCurrent.getAttrValue("refresh"),
                                              true);

        // Fields listed in refresh-prop are refreshed at once, before the node runs, separately
        // from the full refresh message sent later.
        HashSet<String> hFields = Utils.getRefreshFields(nodeCurrent.getAttrValue("refresh-prop"), false);
        if ((hFields != null) && (hFields.size() > 0))
            activity.Refresh(true, hFields);
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {

        // Names the worker thread after the resolved node, or a generic name when none was
        // resolved.
        if (!TextUtils.isEmpty(sOnlyNodeName))
            Thread.currentThread().setName("GridPageViewExecuteNodeAsyncTask::" +
                                           sOnlyNodeName);
        else
            Thread.currentThread().setName("GridPageViewExecuteNodeAsyncTask");

        IXoneApp appData = xoneApp.getAppData();
        if ((appData == null) || (dataObject == null))
            return false;

        try {
            Thread.sleep(100);
            // The before-steps run in a fixed order: save, then close the edit view, then plain
            // quit, so a mask with SAVE_BEFORE and a QUIT flag still saves first.
            if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0)
                saveObject();

            if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
                bExit = true;
                activity.finishEditViewActivity(activity.getResultCode());
                return false;
            }

            if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0)
                return false;

            if (TextUtils.isEmpty(sOnlyNodeName))
                return false;

            // Waits in 50 ms steps while another script is executing before starting this node.
            while (appData.IsScriptExecute())
                Thread.sleep(50);

            // The finally block clears busy again; it also runs on the early returns above, where
            // busy was never set here.
            appData.setisbusy(true);

            if (!bIsUiEvent) {
                if (this.params != null)
                    dataObject.ExecuteNode(dataObject.GetNode(getOnlyNodeName(sOnlyNodeName)),
                                           this.params);
                else
                    dataObject.ExecuteNode(sOnlyNodeName);
            }
            else
                dataObject.ExecuteNode(getUiEvent(sNodeName),
                                       this.params);

            // An object the node left on the owner app's value stack is opened for editing instead
            // of refreshing; with push-exit set it is opened with the extra argument 1, the flag
            // is reset and the current edit view closes. This path returns before the after-save
            // and quit steps.
            IXoneObject xoPush = (IXoneObject) dataObject.getOwnerApp().PopValue();
            if (xoPush != null) {
                if (dataObject.getOwnerApp().getPushExit()) {
                    activity.editCustomObject(xoPush, 1);
                    dataObject.getOwnerApp().setPushExit(false);
                    activity.finishEditViewActivity(activity.getResultCode());
                }else {
                    activity.editCustomObject(xoPush);
                }
                return true;
            }

            // A script error that did not throw is handled here too, with no exception to report.
            if (dataObject.getOwnerApp().getError() != null)
                handleErrors(null);

            if ((nSave & EXECUTENODE_SAVE_AFTER) > 0)
                saveObject();

            if ((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
                bExit = true;
                activity.finishEditViewActivity(activity.getResultCode());
                return false;
            }

            if ((nSave & EXECUTENODE_QUIT_AFTER) > 0)
                return false;

            // Posted only when no message 2008 is already queued, so repeated runs do not stack
            // refresh messages.
            if ((!bExit) && (bRefresh) && (!handler.hasMessages(2008))) {
                Message message = handler.obtainMessage(2008);
                message.what = 2008;
                message.arg2 = 12;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            // An app error numbered -666 clears bRefresh unless the raw node name is selecteditem;
            // the error is then handled like any other.
            if (isAppDataError()){
                IXoneError error = appData.getError();
                if ((error != null) &&
                    (error.getNumber() == -666) &&
                    (!sNodeName.equals("selecteditem")))
                        bRefresh = false;
            }

            handleErrors(e);
        } finally {
            appData.setisbusy(false);
        }

        // Reached after a normal run and also after an exception was caught and handled.
        return true;
    }

    /**
     * True only when app data exists and holds an error; an exception while reading the error
     * counts as no error.
     */
    private boolean isAppDataError() {
        boolean bResult = false;
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return bResult;

        try {
            if (appData.getError() != null)
                bResult = true;
        }catch(Exception e) {}

        return bResult;
    }

    /**
     * Pulls the name out of an executenode(...) call, finding the keyword case-insensitively; e.g.
     * 'ExecuteNode(onsave)' has '(' at 11 and ')' at 18, giving 'onsave'. The input comes back
     * unchanged when the keyword is absent, '(' is missing or at index 10 or lower, ')' is missing
     * or before '(', or the parentheses are empty.
     */
    private String getNodeName(String nodeName) {
        final String sFunctionName = "executenode";
        int nIndex = nodeName.toLowerCase().indexOf(sFunctionName);
        if (nIndex < 0)
            return nodeName;

        int nStartParenthesisIndex = nodeName.indexOf("(", nIndex);
        int nEndParenthesisIndex = nodeName.indexOf(")", nStartParenthesisIndex);
        if ((nStartParenthesisIndex <= 10) || (nStartParenthesisIndex >= nEndParenthesisIndex))
            return nodeName;

        String sName = nodeName.substring(nStartParenthesisIndex + 1, nEndParenthesisIndex);
        if (!StringUtils.IsEmptyString(sName))
            return sName;

        return nodeName;
    }

    /**
     * Cuts at the first '(', e.g. 'save(1)' gives 'save'; a name with no '(' or starting with it
     * is returned whole, and a null name comes back as null after the stack trace.
     */
    private static String getOnlyNodeName(String nodename) {
        try {
            int nIndex = nodename.indexOf('(');
            return (nIndex > 0) ? nodename.substring(0, nIndex) : nodename;
        }catch (Exception e) {
            e.printStackTrace();
        }

        return nodename;
    }

    /**
     * Waits for running scripts, saves, then resets the object's NEW variable to 0; a failing Save
     * throws into doInBackground's catch block.
     */
    private void saveObject() throws Exception {

        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return;

        while (appData.IsScriptExecute())
            Thread.sleep(50);

        dataObject.Save();
        dataObject.setVariables("NEW", 0);
    }

    /**
     * Looks up ui, then events, then the event whose name attribute matches, returning null as
     * soon as any level is missing.
     */
    private IXmlNode getUiEvent(String sEventName) {
        IXmlNode xnUI = dataObject.GetNode("ui");
        if (xnUI == null)
            return null;

        IXmlNode xnEvents = xnUI.SelectSingleNode("events");
        if (xnEvents == null)
            return null;


        return xnEvents.SelectSingleNode("event", "name", sEventName);
    }

    /**
     * Handles the app's pending error; with no error, or one with an empty description, it only
     * reports the exception e, and does nothing when e is null.
     */
    private void handleErrors(final Exception e) {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null) {
            if (e != null)
                e.printStackTrace();

            return;
        }

        IXoneError error = appData.getError();
        if (error == null) {
            if (e != null)
                ErrorsJobs.ErrorMessage(handler, "", e, appData);

            return;
        }

        String sError = error.getDescription();
        if (StringUtils.IsEmptyString(sError)) {
            if (e != null)
                ErrorsJobs.ErrorMessage(handler, "", e, appData);

            return;
        }

        // The description text picks the outcome: ##EXIT## or ##END## closes the edit view with
        // the activity's result code, ##EXITAPP## flags the whole app to exit and closes with code
        // 14, ##LOGIN_START## goes to the login macro handler, and anything else is shown as an
        // error message. ##STARTREPLICA## next to an exit marker also starts the replicator.
        boolean bMacro = ((sError.contains("##EXIT##")) || (sError.contains("##END##")));

        if (!bMacro) {
            if ((sError.contains("##EXITAPP##"))) {
                if (sError.contains("##STARTREPLICA##")) {
                    activity.startReplicator();
                }

                bExit = true;
                xoneApp.get().setExitApp(true);
                activity.finishEditViewActivity(14);
            } else if (sError.contains("##LOGIN_START##")) {
                bExit = true;
                MacroTools.handleLoginStartMacro(dataObject, sError, activity);
            } else {
                // Leaving bExit false after a plain error still lets the final refresh message be
                // posted.
                bExit = false;
                ErrorsJobs.ErrorMessage(handler, "", null, appData);
            }
        } else {
            if (sError.contains("##STARTREPLICA##")) {
                activity.startReplicator();
            }

            bExit = true;
            activity.finishEditViewActivity(activity.getResultCode());
        }

        // The error is cleared only once a description was found, so the next run does not see it
        // again.
        appData.getError().Clear();
    }
}
