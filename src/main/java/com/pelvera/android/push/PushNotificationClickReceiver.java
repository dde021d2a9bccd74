/*
 * Handles the broadcast sent when a push notification is clicked. It takes the original push
 * intent stored as an extra and copies that intent's extras, minus a few delivery keys. If app
 * data is already loaded, it runs the app's onpushnotificationclick node with that bundle.
 * Otherwise runAppIfDead starts the launcher activity with the bundle attached, and the node is
 * not run from this receiver.
 */
package com.pelvera.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Custom {@link android.content.BroadcastReceiver} that receives notification click events and runs the
 * onpushnotificationclick node of the app, launching the app first if it is not running.
 */
public class PushNotificationClickReceiver extends BroadcastReceiver
{
    /**
     * Extra key under which the sender must store the original push intent as a Parcelable;
     * without it onReceive returns at once.
     */
    public static final String PUSH_SERVER_INTENT = "push_server_intent";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null) return;

        Intent pushServerIntent = intent.getParcelableExtra(PUSH_SERVER_INTENT);
        if(pushServerIntent == null) return;

        Bundle bundleExtras = pushServerIntent.getExtras();
        if(bundleExtras == null) return;

        // Works on a copy so the removals below leave the extras of the original push intent
        // untouched.
        final Bundle bundle = new Bundle(bundleExtras);
        // Drops these keys so the bundle passed on holds only the remaining fields.
        bundle.remove("from");
        bundle.remove("android.support.content.wakelockid");
        bundle.remove("collapse_key");
        bundle.remove("source");

        // Null means the app had no data loaded and a launch was attempted (or failed), so the
        // click is carried by the launch intent instead.
        IXoneApp app = runAppIfDead(context, bundle);
        if(app == null) return;

        try{
            IXoneObject appObj = app.getCurrentCompany();
            appObj.ExecuteNode("onpushnotificationclick", new Object[]{ new ScriptBundleWrapper(bundle)});
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the live app data when present; otherwise starts the package's launch activity and
     * returns null both when it started and when no launch intent exists.
     */
    public static IXoneApp runAppIfDead(Context context, Bundle bundle){
        // Assumes the Application object implements IXoneAndroidApp; any other Application class
        // makes this cast throw ClassCastException.
        IXoneAndroidApp androidApplication = (IXoneAndroidApp)context.getApplicationContext();

        IXoneApp app = androidApplication.appData();
        if(app != null) return app;

        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if(appIntent == null){
            Utils.DebugLog("XOneAndroidFramework", "PushNotificationClickReceiver.runAppIfDead(): Cannot find launch intent. Aborting.");
            return null;
        }

        // NEW_TASK is required because the context here is not an Activity; CLEAR_TASK, available
        // from API 11, also clears any existing task.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Carries the cleaned push bundle into the started activity under intentBundle, together
        // with two boolean flags.
        appIntent.putExtra("executeOnRecovery", true);
        appIntent.putExtra("executeOnMessage", false);
        appIntent.putExtra("intentBundle", bundle);

        context.startActivity(appIntent);
        return null;
    }
}
