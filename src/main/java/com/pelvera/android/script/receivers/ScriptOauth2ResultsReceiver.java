package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.script.runtimeobjects.ScriptOauth2;
import com.pelvera.android.utils.Utils;

import net.openid.appauth.AuthorizationException;

import org.json.JSONObject;

import xone.utils.IntentUtils;
import xone.utils.JsonUtils;

public class ScriptOauth2ResultsReceiver extends BroadcastReceiver {
    private final ScriptOauth2 scriptOauth2;

    public ScriptOauth2ResultsReceiver(final ScriptOauth2 oauth2) {
        scriptOauth2 = oauth2;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String localAction = IntentUtils.SafeGetAction(intent, null);

        // Other local actions, and intents with no action, are ignored and leave the receiver
        // registered.
        if (!TextUtils.equals(localAction, "com.pelvera.android.script.runtimeobjects.ScriptOauth2.ResultsReceiver.ACTION_RESULTS")) {
            return;
        }

        final Intent wrappedIntent =
                IntentUtils.SafeGetIntent(intent, "wrapped_intent", null);

        if (wrappedIntent == null) {
            return;
        }

        // The wrapped action decides the outcome unless an error found below overrides it.
        String action = IntentUtils.SafeGetAction(wrappedIntent, null);
        Exception ex = null;

        try {
            // AppAuth's fromIntent returns the authorization exception stored in the intent, or
            // null when there is none.
            ex = AuthorizationException.fromIntent(wrappedIntent);

            final JSONObject jsonResponse = JsonUtils.SafeNewJsonObject(
                    IntentUtils.SafeGetString(
                            wrappedIntent,
                            "net.openid.appauth.AuthorizationResponse",
                            null
                    )
            );

            // The response's additional parameters are checked for an "error" entry only when
            // AppAuth reported no exception.
            if ((ex == null) && (jsonResponse != null)) {
                ex = getAdditionalErrors(jsonResponse);
            }

            // Example: a wrapped ACTION_COMPLETED whose additional_parameters hold
            // {"error":"access_denied"} becomes ACTION_ERROR, and doCancelled receives an
            // IllegalArgumentException with that message. A missing response without an exception
            // reaches doCancelled with null.
            if ((ex != null) || (jsonResponse == null)) {
                action = "com.pelvera.android.script.receivers.ScriptOauth2Receiver.ACTION_ERROR";
            }

            // A null wrapped action that is not overridden makes this switch throw
            // NullPointerException, which the catch passes to handleError.
            switch(action) {
                case "com.pelvera.android.script.receivers.ScriptOauth2Receiver.ACTION_COMPLETED":
                    scriptOauth2.doCompleted(jsonResponse);
                    break;

                case "com.pelvera.android.script.receivers.ScriptOauth2Receiver.ACTION_ERROR":
                    scriptOauth2.doCancelled(ex);
                    break;

                // Unrecognised actions are only logged, and nothing is called on scriptOauth2.
                default:
                    Utils.DebugLog("XOneAndroidFramework", "Unknown action: " + action);
                    break;
            }
        } catch(Exception ex2) {
            scriptOauth2.handleError(ex2);
        } finally {
            // Unregistering happens in finally, so it runs after success, cancellation or a
            // handled exception alike.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    /**
     * Returns an IllegalArgumentException carrying the "error" string from
     * "additional_parameters". Returns null when the object is missing or the string is null or
     * empty.
     */
    private static Exception getAdditionalErrors(final JSONObject response) {
        final JSONObject joAdditional =
                JsonUtils.SafeGetJsonObject(response, "additional_parameters", null);

        if (joAdditional == null) {
            return null;
        }

        final String error =
                JsonUtils.SafeGetString(joAdditional, "error", null);

        if (TextUtils.isEmpty(error)) {
            return null;
        }

        return new IllegalArgumentException(error);
    }
}
