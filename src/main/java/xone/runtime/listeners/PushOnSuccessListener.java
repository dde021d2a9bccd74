/*
 * Delivers a successful push-registration token to script callbacks. onSuccess drops a null
 * result; otherwise it wraps the token in an EventOnPushRegistered and runs every callback
 * function through the application's RunScript as "registerPush", each with a fresh ScriptContext
 * for selfObject. The application is held by a weak reference and checked again before each run,
 * so a collected application ends delivery without any error. Exceptions thrown by the callbacks
 * go to the current activity if it implements IErrorHandler, and otherwise to printStackTrace.
 */
package xone.runtime.listeners;

import android.app.Activity;
import android.util.Pair;

import com.google.android.gms.tasks.OnSuccessListener;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.Function;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.runtime.events.EventOnPushRegistered;

public class PushOnSuccessListener implements OnSuccessListener<String>
{
    private final WeakReference<XoneApplication> weakReferenceAppData;
    private final XoneDataObject selfObject;
    private final CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> allSuccessCallbacks;

    public PushOnSuccessListener( XoneApplication appData,
                                  XoneDataObject selfObject,
                                  CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> allSuccessCallbacks )
    {
        weakReferenceAppData = new WeakReference<>( appData );
        this.selfObject = selfObject;
        this.allSuccessCallbacks = allSuccessCallbacks;
    }

    @Override
    public void onSuccess( String s )
    {
        try
        {
            // Only null is filtered out here; an empty string still reaches the callbacks.
            if( s == null )
            {
                Utils.DebugLog( "XOneAndroidFramework",
                        "XoneApplication.registerPush(): onSuccess invoked with empty result. Ignoring." );
                return;
            }

            invokeSuccessCallback( selfObject, allSuccessCallbacks, s );
        }
        catch( Exception e )
        {
            // An exception from one callback leaves the loop in invokeSuccessCallback, so the
            // callbacks after it are skipped before the error is reported here.
            handleError( e );
        }
    }

    private void invokeSuccessCallback( XoneDataObject selfObject,
                                        CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> allCallbacks,
                                        String pushToken ) throws Exception
    {
        if( getAppData() == null ) return;

        if( allCallbacks != null && allCallbacks.size() > 0 )
        {
            for( Pair<Function, ArrayList<Object>> callback : allCallbacks )
            {
                // A new event object is built per callback, so a script that changes pushToken
                // does not affect what the next callback receives.
                EventOnPushRegistered eventOnPushRegistered = new EventOnPushRegistered();
                eventOnPushRegistered.pushToken = pushToken;

                XoneApplication appData = getAppData();
                // A collected application stops delivery to all remaining callbacks.
                if( appData == null ) return;

                appData.RunScript( "registerPush",
                        callback.first,
                        new ScriptContext( selfObject ),
                        eventOnPushRegistered );

            }
        }
    }

    private XoneApplication getAppData()
    {
        return weakReferenceAppData.get();
    }

    private void handleError( Throwable e )
    {
        if( e == null )
            return;

        IErrorHandler errorHandler = getErrorHandler();

        if( errorHandler != null )
            errorHandler.handleError( e );
        else
            e.printStackTrace();
    }

    /**
     * Returns null when the application is gone, when it has no Android app, or when the current
     * activity is null or does not implement IErrorHandler, since instanceof is false for null.
     */
    private IErrorHandler getErrorHandler()
    {
        XoneApplication appData = getAppData();
        if( appData == null ) return null;

        IXoneAndroidApp androidApp = appData.getAndroidApp();
        if( androidApp == null ) return null;

        Activity activity = androidApp.getCurrentActivity();

        if( activity instanceof IErrorHandler )
            return (IErrorHandler) activity;
        else
            return null;
    }
}
