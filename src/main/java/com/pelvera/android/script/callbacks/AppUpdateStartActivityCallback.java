/*
 * Handles the result of an activity started for result under request code 8009 by logging the
 * result code and passing the returned intent to IntentUtils.inspectIntent; it takes no other
 * action.
 */
package com.pelvera.android.script.callbacks;

import android.content.Intent;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IStartActivityForResultCallback;

import xone.utils.IntentUtils;

public class AppUpdateStartActivityCallback implements IStartActivityForResultCallback {
    private static final int REQUEST_CODE_APP_UPDATE = 8009;

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        Utils.DebugLog("XOneAndroidFramework", "AppUpdateStartActivityCallback.onActivityResult(). Result code: " + resultCode);
        IntentUtils.inspectIntent("XOneAndroidFramework", data);
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE_APP_UPDATE;
    }
}
