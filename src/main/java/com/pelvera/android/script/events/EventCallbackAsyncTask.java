/*
 * Runs a list of script callbacks, JavaScript or VBScript, off the UI thread against one data
 * object and gathers each callback's return value for a finish listener. onPreExecute registers
 * the task in the app's running-thread list. doInBackground runs the callbacks, opens any data
 * object a script pushed, or else turns a pending app error into an exit, login or message, then
 * clears the busy flag and queues a refresh. onPostExecute and onCancelled re-enable the
 * triggering button and unregister the task. The activity and button are held weakly, so UI and
 * app work is skipped once the activity is gone.
 */
package com.pelvera.android.script.events;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Function;

import xone.runtime.core.CXoneNameValuePair;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class EventCallbackAsyncTask extends AsyncTask<Void, Void, Void>
        implements IDisposable {

    private static final String TAG = "EventCallbackAsyncTask";
    /**
     * Looked up once per class load; setThrowableDetails writes through it to replace an
     * exception's message in place, so a rethrown exception keeps its stack trace but carries
     * event and control context.
     */
    private static final Field fieldDetailMessage =
            WrapReflection.SafeGetField( Throwable.class, "detailMessage" );

    /**
     * Weak so a running task does not keep a closed activity or its button alive; once cleared,
     * getActivity, getApp and getAppData return null and the dependent work is skipped.
     */
    private final WeakReference<IXoneActivity> baseActivityWeakReference;
    private final WeakReference<Button> buttonWeakReference;
    private final IXoneObject dataObject;
    private final Object[] params;
    private final Handler handler;
    private final EventHolderList mapCallbacks;
    /**
     * Set by handleErrors when the error text carries an exit, end or login marker, and it
     * suppresses the refresh message at the end of doInBackground.
     */
    private boolean bExit;
    private boolean bRefresh = true;
    private final OnEventFinishedCallback onEventFinishedCallback;
    /**
     * One entry per callback that returned, in execution order; it is delivered only from
     * onPostExecute, so a cancelled task never hands it on.
     */
    private final ArrayList<Object> lstScriptResults;


    public EventCallbackAsyncTask( @NonNull IXoneActivity baseActivity,
                                   @NonNull IXoneObject dataObject,
                                   @NonNull Handler handler,
                                   @NonNull EventHolderList mapCallbacks,
                                   @Nullable Object[] params,
                                   @NonNull Button button,
                                   @NonNull OnEventFinishedCallback onEventFinishedCallback ) {
        baseActivityWeakReference = new WeakReference<>(baseActivity);
        buttonWeakReference = new WeakReference<>(button);

        // List rows are unwrapped so scripts run against the underlying data object rather than
        // the row wrapper.
        if (dataObject instanceof IListItem)
            this.dataObject = ( (IListItem)dataObject ).getRealDataObject();
        else
            this.dataObject = dataObject;

        this.handler = handler;
        this.mapCallbacks = mapCallbacks;
        this.bExit = false;
        this.onEventFinishedCallback = onEventFinishedCallback;

        // Each List argument is copied into a new Vector, so scripts see a snapshot: {"a", [1,2]}
        // becomes {"a", Vector[1,2]}. Null params stay null, which also turns off the
        // EventParamObject data injection in executeJavascriptCallbacks.
        if ( params != null ) {
            final ArrayList<Object> lst = new ArrayList<>();
            for ( final Object obj : params ) {
                if ( obj instanceof List ) {
                    final List lstTemp = ( ( List )obj );
                    lst.add( new Vector( lstTemp ) );
                } else {
                    lst.add( obj );
                }
            }
            this.params = lst.toArray();
        } else {
            this.params = null;
        }

        lstScriptResults = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before any background work; dispose removes the same entry later.
        final IXoneApp app = getAppData();
        if ( app != null )
            app.addToRunningThreads(this);

        this.bRefresh = true;
    }

    @Override
    protected Void doInBackground( final Void... unused ) {
        Thread.currentThread().setName( TAG );

        // Returns before the try block, so in this case the busy flag is not reset and no refresh
        // message is sent.
        if ( getAppData() == null || dataObject == null ) {
            return null;
        }

        if ( isCancelled() ) {
            return null;
        }

        try {
            final Utils.ScriptLanguage language = mapCallbacks.getLanguage();

            if ( language == Utils.ScriptLanguage.JAVASCRIPT)
                executeJavascriptCallbacks( mapCallbacks );
            else if ( language == Utils.ScriptLanguage.VBSCRIPT )
                executeVbscriptCallbacks( mapCallbacks );
            else
                throw new IllegalArgumentException(
                        EventCallbackAsyncTask.class.getSimpleName() +
                                "(): Unknown script language " + language.name() );

            if ( isCancelled() ) {
                return null;
            }

            // After the callbacks, a value the scripts pushed onto the app is treated as a data
            // object to open. With the push-exit flag set, it is opened with mode 1, the flag is
            // reset, and the current edit view finishes with its own result code. Returning here
            // still runs the finally block but skips error handling and the refresh.
            final XoneDataObject newDataObject = ((XoneDataObject)dataObject.getOwnerApp().PopValue());

            if ( newDataObject != null ) {

                final IXoneActivity activity = getActivity();
                if ( activity != null ) {
                    if (dataObject.getOwnerApp().getPushExit() ){
                        activity.editCustomObject( newDataObject , 1);
                        dataObject.getOwnerApp().setPushExit( false );
                        activity.finishEditViewActivity( activity.getResultCode() );
                    } else
                        activity.editCustomObject( newDataObject );
                }
                return null;
            } else {
                if ( isCancelled() ) {
                    return null;
                }

                // The scripts may leave an error on the app without throwing; handleErrors is then
                // called with no exception, so only the error description decides what happens.
                if ( dataObject.getOwnerApp().getError() != null ) {
                    handleErrors( null );
                }
            }

        } catch(final Exception ex) {
            // Also receives exceptions rethrown by executeJavascriptCallbacks with their message
            // extended by event and control names.
            handleErrors( ex );
        } finally {
            // The app is no longer busy, whichever way the callbacks ended
            final IXoneApp appData = getAppData();
            if ( appData != null )
                appData.setisbusy( false );
        }

        // Ask the current view to refresh
        // The text length callback of XOneEditText passes no handler.
        if ( !bExit && bRefresh && handler != null && !handler.hasMessages( 2008 ) ) {
            // The hasMessages check keeps at most one pending 2008 message on the handler, and
            // bExit stops it when the scripts asked to close the view.
            final Message newMsg = handler.obtainMessage( 2008 );
            newMsg.what = 2008;
            newMsg.arg2 = 1;
            handler.sendMessage( newMsg );
        }

        return null;
    }

    @Override
    protected void onPostExecute( @Nullable final Void unused ) {
        // Runs on the UI thread; cleanup comes before the listener, so the button is clickable
        // again when the results are handled.
        finishTheTask();

        if ( onEventFinishedCallback != null )
            onEventFinishedCallback.onEventFinished( lstScriptResults );
    }

    @Override
    protected void onCancelled() {
        // onPostExecute is not called for a cancelled task, so cleanup is done here as well,
        // without delivering results.
        super.onCancelled();
        finishTheTask();
    }

    @Override
    public boolean dispose() {
        final IXoneApp app = getAppData();

        if ( app != null ) {
            app.removeFromRunningThreads(this);
        }

        return true;
    }

    /**
     * Only acts while the activity is still reachable; otherwise neither the button nor the
     * running-thread registration is touched.
     */
    private void finishTheTask() {
        if ( getActivity() == null )
            return;

        final Button button = getButton();
        if ( button != null )
            button.setClickable( true );

        dispose();
    }

    /**
     * Tests are made in order: a cancelled task only logs; with no app it does nothing; with no
     * pending app error any exception is shown through ErrorsJobs; otherwise markers in the error
     * description decide the outcome, and the error is then cleared.
     */
    private void handleErrors( @Nullable final Exception ex ) {
        if (isCancelled()) {
            if (ex != null) {
                Utils.DebugLog( "XOneAndroidFramework",
                        TAG + "(): An exception has happened while the task was being cancelled.");
                ex.printStackTrace();
            } else {
                Utils.DebugLog( "XOneAndroidFramework", TAG + "(): Task was cancelled." );
            }
            return;
        }

        final IXoneAndroidApp app = getApp();
        if ( app == null )
            return;

        final IXoneApp appData = getAppData();
        if ( appData == null )
            return;

        final IXoneError xoneError = appData.getError();

        if ( xoneError == null ) {
            if (ex != null)
                ErrorsJobs.ErrorMessage( handler, "", ex, getAppData() );

            return;
        }

        final String strDescrEx = xoneError.getDescription();

        if ( !StringUtils.IsEmptyString(strDescrEx) ) {
            final IXoneActivity activity = getActivity();

            // "##EXIT##" is tested before "##EXITAPP##" but is not a substring of it. Example:
            // "##EXIT####STARTREPLICA##" starts the replicator, sets bExit and finishes the view
            // with its own result code.
            if (strDescrEx.contains("##EXIT##") || strDescrEx.contains("##END##")) {
                if (strDescrEx.contains("##STARTREPLICA##"))
                    startReplicator();

                bExit = true;
                if (activity != null)
                    activity.finishEditViewActivity(activity.getResultCode());

            } else if (strDescrEx.contains("##EXITAPP##")) {
                if (strDescrEx.contains("##STARTREPLICA##"))
                    startReplicator();

                bExit = true;
                app.setExitApp(true);

                if (activity != null)
                    activity.finishEditViewActivity(14);
            } else if (strDescrEx.contains("##LOGIN_START##")) {
                bExit = true;
                MacroTools.handleLoginStartMacro(dataObject, strDescrEx, activity);
            } else {

                // A plain error message leaves the refresh message enabled.
                bExit = false;
                ErrorsJobs.ErrorMessage(handler, "", null, getAppData());
            }

            // Cleared so the next task does not see this error again.
            xoneError.Clear();
        } else if (ex != null) {
            ErrorsJobs.ErrorMessage( handler, "", ex, getAppData() );
        }
    }

    private void startReplicator() {
        final IXoneActivity activity = getActivity();

        if (activity != null)
            activity.startReplicator();
    }

    /**
     * Checks for cancellation before each callback. When a holder carries extra data and the first
     * argument is a name/value pair holding an EventParamObject, that object's data is replaced
     * first, so each callback sees its own holder's data. Compiled Functions run directly;
     * anything else is cast to String and run as an anonymous function.
     */
    private void executeJavascriptCallbacks( @Nullable final EventHolderList mapCallbacks )
            throws Exception {
        if (mapCallbacks == null)
            return;

        for ( final EventHolder eventHolder : mapCallbacks ) {
            if ( eventHolder.getSecond() != null && params != null && params.length > 0 &&
                    params[0] instanceof CXoneNameValuePair &&
                    ( ( CXoneNameValuePair )params[0] ).Value instanceof EventParamObject ) {

                final EventParamObject eventParamObject =
                        ( ( EventParamObject )( ( CXoneNameValuePair )params[0] ).Value );
                eventParamObject.data = eventHolder.getSecond();
            }

            if ( isCancelled() )
                return;

            try {
                if ( eventHolder.getFirst() instanceof Function ) {
                    lstScriptResults.add(dataObject.DoRunScriptFunction( eventHolder, params));
                } else {
                    lstScriptResults.add(dataObject.DoRunScriptFunction( "javascript",
                            "Anonymous function", (String) eventHolder.getFirst(), params));
                }
            } catch ( final PluginNotInstalledException ex ) {
                // Passed through unchanged so the missing plugin is reported as such rather than
                // wrapped with event context.
                throw ex;
            } catch ( final Exception ex ) {
                final CharSequence charSeqEvent = eventHolder.getEventName();
                final CharSequence charSeqControl = eventHolder.getControlName();

                // Without an event or control name there is nothing to add, so the exception is
                // rethrown as it is.
                if ( TextUtils.isEmpty( charSeqEvent ) && TextUtils.isEmpty( charSeqControl ) )
                    throw ex;

                // Example: message "x is not defined" with event "onclick" and control "btn1"
                // becomes "x is not defined\nIn event: onclick\nIn control: btn1".
                final StringBuilder builder = new StringBuilder();
                final String strMessage = ex.getMessage();
                if ( strMessage != null )
                    builder.append( strMessage );

                if ( !TextUtils.isEmpty( charSeqEvent ) ) {
                    builder.append( "\nIn event: " )
                           .append( charSeqEvent );
                }

                if ( !TextUtils.isEmpty( charSeqControl ) ) {
                    builder.append( "\nIn control: " )
                            .append( charSeqControl );
                }

                setThrowableDetails( ex, builder );
                throw ex;
            }
        }
    }


    /**
     * Unlike the JavaScript path, cancellation is checked once before the loop, not per callback.
     * Each holder's function text is wrapped in CRLF line breaks and run under its event name.
     */
    private void executeVbscriptCallbacks( @Nullable final EventHolderList mapCallbacks )
            throws Exception {
        if (mapCallbacks == null)
            return;

        if ( isCancelled() )
            return;

        for ( final EventHolder eventHolder : mapCallbacks ) {
            lstScriptResults.add(dataObject.DoRunScriptFunction( "vbscript",
                    eventHolder.getEventName(), "\r\n" + eventHolder.getFunctionText() + "\r\n",
                    params));
        }
    }

    @Nullable
    private IXoneActivity getActivity() {
        return baseActivityWeakReference != null ? baseActivityWeakReference.get() : null;
    }

    @Nullable
    private Button getButton() {
        return buttonWeakReference != null ? buttonWeakReference.get() : null;
    }

    @Nullable
    private IXoneApp getAppData() {
        final IXoneAndroidApp app = getApp();
        return app == null ? null : app.appData();
    }

    /**
     * The application context is cast to IXoneAndroidApp; getAppData goes through this, so all app
     * access depends on the activity still being reachable.
     */
    @Nullable
    private IXoneAndroidApp getApp() {
        final IXoneActivity activity = getActivity();
        return activity == null ?
                null : ( ( IXoneAndroidApp )activity.getApplicationContext() );
    }

    private void setThrowableDetails( @NonNull final Throwable ex,
                                      @Nullable final CharSequence strValue ) {
        // A null value is written as an empty message.
        WrapReflection.SafeInvokeSetField( ex, fieldDetailMessage, strValue == null ? "" : strValue.toString() );
    }

    /**
     * Called on the UI thread from onPostExecute with one result per callback that returned; it is
     * not called when the task is cancelled.
     */
    public interface OnEventFinishedCallback {
        void onEventFinished( @NonNull ArrayList<Object> lstScriptResults );
    }
}
