/*
 * Dismisses a dialog whenever it is cancelled, so cancelling always closes it explicitly.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

public class OnLongPressItemClickCancel implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
    }
}
