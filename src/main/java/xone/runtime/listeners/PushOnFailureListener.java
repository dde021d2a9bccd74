/*
 * Passes a failed push-registration task on to script callbacks. onFailure turns the exception
 * into its full stack-trace text and runs each registered script function with that text through
 * the application's RunScript under the name "registerPush". The application is held weakly, so
 * once it has been collected every call does nothing. The callback list is stored by reference,
 * not copied, so entries added to it before the failure arrives are included.
 */
package xone.runtime.listeners;

import android.util.Pair;

import com.google.android.gms.tasks.OnFailureListener;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.Function;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

public class PushOnFailureListener implements OnFailureListener
{
    /**
     * getAppData returns null once the application has been collected, and every use below checks
     * for that.
     */
    private final WeakReference<XoneApplication> weakReferenceAppData;
    private final XoneDataObject selfObject;
    private final CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> allFailureCallbacks;

    public PushOnFailureListener(XoneApplication appData,
                                 XoneDataObject selfObject,
                                 CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> allFailureCallbacks )
    {
        weakReferenceAppData = new WeakReference<>( appData );
        this.selfObject = selfObject;
        this.allFailureCallbacks = allFailureCallbacks;
    }

    @Override
    public void onFailure( Exception e )
    {
        invokeFailureCallback( selfObject, allFailureCallbacks, Utils.getThrowableFullStackTrace( e ) );
    }

    private XoneApplication getAppData()
    {
        return weakReferenceAppData.get();
    }

    /**
     * Here pushToken carries the stack-trace text built in onFailure, not a token.
     */
    private void invokeFailureCallback( XoneDataObject selfObject, CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> allCallbacks, String pushToken )
    {
        if( getAppData() == null ) return;

        if( allCallbacks != null && allCallbacks.size() > 0 )
        {
            try
            {
                ScriptContext scriptContext;
                if( getAppData() == null ) return;

                for( Pair<Function, ArrayList<Object>> callback : allCallbacks )
                {
                    // Entries without a function are skipped; each remaining one gets its own
                    // fresh ScriptContext for selfObject.
                    if( callback.first == null ) continue;

                    scriptContext = new ScriptContext( selfObject );

                    XoneApplication appData = getAppData();
                    // The application is read again for each callback because it may be collected
                    // between runs; a null ends delivery to the callbacks that remain.
                    if( appData == null ) return;

                    appData.RunScript( "registerPush",
                            callback.first,
                            scriptContext,
                            pushToken );

                }
            }
            catch( Exception e )
            {
                // An exception from any script leaves the loop, so the later callbacks are not
                // run; the error is only printed.
                e.printStackTrace();
            }
        }
    }
}
