/*
 * Stand-in for play-services-wallet (com.google.android.gms.wallet): not the vendor's code.
 * Only the members this app calls. There is no Google Pay here: the client is never ready to pay
 * and no payment sheet is ever shown, so nothing is ever paid.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    /** Nothing to resolve: no payment sheet exists, so no activity is started. */
    public static <T> void resolveTask(Task<T> task, Activity activity, int nRequestCode) {
    }

    public static Status getStatusFromIntent(Intent intent) {
        return null;
    }
}
