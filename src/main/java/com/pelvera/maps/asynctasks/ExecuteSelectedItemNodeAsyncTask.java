/*
 * Runs an object's selecteditem node in the background and acts on the result. onPreExecute reads
 * the node's refresh and refresh-prop attributes on the UI thread and refreshes the listed
 * properties at once. doInBackground then executes the node, opens an edit view for any object
 * popped from the owner app, and sends errors through handleError. At the end it posts message
 * 2008 to the handler when a refresh is still wanted. handleError sets bExit from marker strings
 * in the error description, and once bExit is set that final message is not sent.
 */
package com.pelvera.maps.asynctasks;

import android.content.Intent;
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
import java.util.HashSet;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * Ejecuta el nodo <selecteditem /> del objeto y gestiona el resultado de la ejecución.
 */
public class ExecuteSelectedItemNodeAsyncTask extends AsyncTask<Void, Void, Void> {

    private IXoneAndroidApp app;
    private WeakReference<IXoneActivity> activityWeakReference;
    private IXoneObject dataObject;
    private Handler handler;
    /**
     * True when the refresh attribute is missing. It stays false when the node itself is missing,
     * because onPreExecute returns before setting it.
     */
    private boolean bRefresh;
    /**
     * Set by handleError when the error asks to leave the view or the app.
     */
    private Boolean bExit;

    private static final String TAG = "ExecuteSelectedItemNodeAsyncTask";

    public ExecuteSelectedItemNodeAsyncTask(IXoneAndroidApp app, WeakReference<IXoneActivity> activityWeakReference, IXoneObject dataObject, Handler handler) {

        this.app = app;
        this.activityWeakReference = activityWeakReference;
        this.dataObject = dataObject;
        this.handler = handler;
        this.bExit = false;
    }

    @Override
    protected void onPreExecute() {

        IXmlNode eventNode = dataObject.GetNode("selecteditem");

        if (eventNode == null)
            return;

        bRefresh = StringUtils.ParseBoolValue(eventNode.getAttrValue("refresh"), true);

        String sProperties = eventNode.getAttrValue("refresh-prop");

        HashSet<String> properties = Utils.getRefreshFields(sProperties, false);

        // The immediate refresh is skipped when no properties are listed or the activity is gone.
        if (properties == null || properties.size() <= 0 || getXOneActivity() == null)
            return;

        getXOneActivity().Refresh(true, properties);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Thread.currentThread().setName(TAG);

        if (app.appData() == null || dataObject == null)
            return null;

        try {

            dataObject.ExecuteNode("selecteditem");

            // Acciones post ejecución => Muestra vista de edición.
            XoneDataObject object = (XoneDataObject) dataObject.getOwnerApp().PopValue();

            if (object != null) {

                // With push-exit set, the object is edited with the extra argument 1, the flag is
                // reset, and the current edit view is finished with its result code.
                if (dataObject.getOwnerApp().getPushExit()) {

                    if (getXOneActivity() != null)
                        getXOneActivity().editCustomObject(object, 1);

                    dataObject.getOwnerApp().setPushExit(false);

                    if (getXOneActivity() != null)
                        getXOneActivity().finishEditViewActivity(getXOneActivity().getResultCode());
                } else {

                    if (getXOneActivity() != null)
                        getXOneActivity().editCustomObject(object);
                }

                return null;
            }

            // An error recorded on the app without an exception is still handled, with no
            // exception to report.
            if (dataObject.getOwnerApp().getError() != null)
                handleError(null);
            // Fin Acciones post ejecución => Muestra vista de edición.
        } catch (Exception e) {

            if (isAppDataError()) {

                IXoneError error = app.appData().getError();

                // Error number -666 turns off the refresh message for this run.
                if (error != null && error.getNumber() == -666)
                    bRefresh = false;
            }

            handleError(e);
        }

        // The hasMessages check keeps more than one message 2008 from being queued at a time.
        if (!bExit && bRefresh && handler != null && !handler.hasMessages(2008)) {

            Message message = handler.obtainMessage(2008);

            message.what = 2008;

            handler.sendMessage(message);
        }

        return null;
    }

    private IXoneActivity getXOneActivity() {

        if (activityWeakReference == null)
            return null;

        return activityWeakReference.get();
    }

    /**
     * Any exception thrown while reading the app data is swallowed, and false is returned.
     */
    private boolean isAppDataError() {

        try {

            return (app.appData() != null && app.appData().getError() != null);
        } catch(Exception ignored) {
        }

        return false;
    }

    /**
     * Checks the error description for markers in this order: ##END## or ##EXIT## close the view
     * or the app, ##EXITAPP## quits, ##LOGIN_START## hands over to MacroTools, and anything else
     * is shown as an error message. The error is cleared after any non-empty description. When the
     * description is empty, only a caught exception is reported.
     */
    private void handleError(Exception e) {

        if (app.appData() == null)
            return;

        IXoneError error = app.appData().getError();

        if (error == null)
            return;

        String sError = error.getDescription();

        if (!StringUtils.IsEmptyString(sError)) {

            if (sError.contains("##END##") || sError.contains("##EXIT##")) {

                // Replica de datos requerida
                if (sError.contains("##STARTREPLICA##") && getXOneActivity() != null)
                    getXOneActivity().startReplicator();

                bExit = true;

                // Según el código de petición, salir de la aplicación o cerrar la vista de edición
                if (getXOneActivity() != null) {

                    Intent intent = getXOneActivity().getIntent();

                    int requestCode = intent.getIntExtra("requestCode", -1);

                    // Request codes 511 and 502 make an exit quit the whole app; any other code
                    // only finishes the edit view.
                    if (requestCode == 511 || requestCode == 502) {

                        app.setExitApp(true);
                        invokeQuitApp();
                    } else {

                        getXOneActivity().finishEditViewActivity(getXOneActivity().getResultCode());
                    }
                }
            } else if (sError.contains("##EXITAPP##")) {

                if (sError.contains("##STARTREPLICA##") && getXOneActivity() != null) // Replica de datos requerida
                    getXOneActivity().startReplicator();

                bExit = true;

                app.setExitApp(true);
                invokeQuitApp();
            } else if (sError.contains("##LOGIN_START##")) {

                bExit = true;
                MacroTools.handleLoginStartMacro(dataObject, sError, getXOneActivity());
            } else {

                bExit = false;

                if (handler != null) {

                    ErrorsJobs.ErrorMessage(handler, "", null, app.appData());
                }
            }

            error.Clear();
        } else {

            if (handler != null && e != null)
                ErrorsJobs.ErrorMessage(handler, "", e, app.appData());
        }
    }

    private void invokeQuitApp() {

        IMainEntry mainEntry = app.getMainEntry();

        if (mainEntry == null)
            return;

        mainEntry.quitApp();
    }
}
