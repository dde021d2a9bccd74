/*
 * Runs a data object's "selecteditem" node off the UI thread for a map screen and routes the
 * outcome back to the activity. onPreExecute reads the node's refresh settings on the UI thread.
 * doInBackground then executes the node and either opens an object the node pushed or passes any
 * application error to handleErrors, whose exit and login markers set bExit. Unless an exit was
 * requested or refresh was turned off, the task ends by posting message 2008 to the handler. The
 * activity is held weakly and read again at each use, because it can go away while the task runs.
 */
package com.pelvera.android.openstreetmap.threads;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;

import xone.utils.StringUtils;

public class OpenStreetExecuteSelectedItemNodeAsyncTask extends AsyncTask<Void,Void,Void> {
    private final IXoneAndroidApp app;
    private final WeakReference<IXoneActivity> activityWeakReference;
    private final IXoneObject dataObject;
    private final Handler handler;
    /**
     * Starts as true; only the node's refresh attribute or an application error numbered -666
     * turns it off.
     */
    private boolean bRefresh = true;
    /**
     * Set by handleErrors when an error description asks to exit, end or start a login; it
     * suppresses the final handler message.
     */
    private boolean bExit;
    private  static final String TAG = "ExecuteSelectedItemNodeAsyncTask";
    public OpenStreetExecuteSelectedItemNodeAsyncTask(IXoneAndroidApp app, WeakReference<IXoneActivity> activityWeakReference, IXoneObject dataObject, Handler handler) {
        this.app = app;
        this.activityWeakReference = activityWeakReference;
        this.dataObject = dataObject;
        this.handler = handler;
        bExit = false;
    }

    @Override
    protected void onPreExecute() {

        IXmlNode selectedItemNode = dataObject.GetNode("selecteditem");

        if (selectedItemNode == null)
            return;

        String srefresh = selectedItemNode.getAttrValue("refresh");
        // When the attribute is missing, the true fallback keeps refresh on.
        bRefresh = StringUtils.ParseBoolValue(srefresh,true);

        String sFields = selectedItemNode.getAttrValue("refresh-prop");

        // Fields listed in refresh-prop are refreshed before the node runs; nothing is refreshed
        // if the list parses empty or the activity is gone.
        HashSet<String> sTokens = Utils.getRefreshFields(sFields, false);
        if (sTokens != null && sTokens.size() > 0) {
            if (getXOneActivity() == null) return;

            getXOneActivity().Refresh(true, sTokens);
        }
    }
    @Override
    protected Void doInBackground(final Void... params) {

        // Names the worker thread after TAG so it can be told apart in thread dumps.
        Thread.currentThread().setName(TAG);

        if (app.appData() == null || dataObject == null)
            return null;

        try {
            dataObject.ExecuteNode("selecteditem");
            // A value popped from the owner app after the node runs is taken as an object to open
            // for editing.
            IXoneObject push = (IXoneObject)dataObject.getOwnerApp().PopValue();
            if (push != null) {
                // With the push-exit flag set, the object is opened with mode 1 and the flag is
                // cleared so it does not carry into a later run. This screen is then finished with
                // its current result code.
                if(dataObject.getOwnerApp().getPushExit()) {
                    if (getXOneActivity() != null)
                        getXOneActivity().editCustomObject(push, 1);

                    dataObject.getOwnerApp().setPushExit(false);
                    if (getXOneActivity() != null)
                        getXOneActivity().finishEditViewActivity(getXOneActivity().getResultCode());
                } else {
                    if (getXOneActivity() == null) return null;

                    getXOneActivity().editCustomObject(push);
                }
                // A pushed object ends the task here, so no refresh message is sent in that case.
                return null;
            }

           // The node can fail without throwing by leaving an error on the owner app; this path
           // passes no exception.
           if(dataObject.getOwnerApp().getError() != null)
               handleErrors(null);

        } catch(Exception ex) {

            // An application error numbered -666 turns off the trailing refresh, but the error is
            // still handled.
            if (isAppDataError() && app.appData().getError() != null && app.appData().getError().getNumber() == -666 ) {
                bRefresh = false;
            }

            handleErrors(ex);
        }

        // The hasMessages check keeps a second 2008 message from being queued while one is still
        // pending.
        if (!bExit && bRefresh && handler != null && !handler.hasMessages(2008)) {
            Message msg = handler.obtainMessage(2008);
            msg.what = 2008;
            handler.sendMessage(msg);
        }

        return null;
    }

    public IXoneActivity getXOneActivity(){
        if (activityWeakReference == null) return  null;

        return activityWeakReference.get();
    }

    /**
     * Any exception while reading app data counts as no error.
     */
    private boolean isAppDataError() {
        try {
            return  (app.appData() != null &&
                    app.appData().getError() != null);
        } catch (Exception ignored) {
        }
        return false;
    }

    private void handleErrors(Exception ex) {

        if ((app.appData() == null))
            return;

        // Nothing happens unless the app data holds an error, so an exception with no recorded
        // error is not shown.
        if (!(app.appData().getError() != null))
            return;

        String szErrorDescription = "";

        IXoneError error = app.appData().getError();

        if (error!=null)
            szErrorDescription = error.getDescription();

        if (!StringUtils.IsEmptyString(szErrorDescription))
        {
            // ##EXIT## or ##END## close this screen; if ##STARTREPLICA## is also present, the
            // replicator starts first.
            if (szErrorDescription.contains("##EXIT##") || szErrorDescription.contains("##END##"))
            {
                if (szErrorDescription.contains("##STARTREPLICA##") && getXOneActivity() != null) {
                    getXOneActivity().startReplicator();
                }

                bExit = true;
                if (getXOneActivity() != null) {
                    int requestCode = getXOneActivity().getIntent().getIntExtra("requestCode", -1);

                    // For request codes 511 or 502 the whole app quits instead of only this screen
                    // finishing.
                    if (requestCode == 511 || requestCode == 502) {
                        app.setExitApp(true);
                        invokeQuitApp();
                    }
                    else {
                        getXOneActivity().finishEditViewActivity(getXOneActivity().getResultCode());
                    }
                }
            }
            else if (szErrorDescription.contains("##EXITAPP##")) {
                if (szErrorDescription.contains("##STARTREPLICA##") && getXOneActivity() != null) {
                    getXOneActivity().startReplicator();
                }
                bExit = true;
                app.setExitApp(true);
                invokeQuitApp();
            }
            else if (szErrorDescription.contains("##LOGIN_START##")){
                bExit = true;
                MacroTools.handleLoginStartMacro(dataObject,szErrorDescription,getXOneActivity());
            }
            else {
                // Any other description is shown as an error message and leaves the refresh
                // enabled.
                bExit = false;
                if (handler!=null) {
                    ErrorsJobs.ErrorMessage(handler, "", null, app.appData());
                }
            }

            // After a non-empty description has been handled, the error is cleared so it is not
            // handled twice; with an empty description it stays in place.
            IXoneError error1 = app.appData().getError();

            if (error1!=null)
                error1.Clear();
        }
        else {
            // With an empty description, only a thrown exception is shown.
            if (handler!=null) {
                if (ex != null)
                    ErrorsJobs.ErrorMessage(handler, "", ex, app.appData());
            }
        }
    }

    private void invokeQuitApp(){
        try {
            IMainEntry mainEntry = app.getMainEntry();
            if (mainEntry == null) return;

            // Looks up quitApp declared on the main entry's concrete class; getDeclaredMethod does
            // not find inherited methods, and any failure is only printed.
            Method quitAppMethod = mainEntry.getClass().getDeclaredMethod("quitApp");
            quitAppMethod.invoke(mainEntry);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
