/*
 * Cancel listener that dismisses the dialog it receives as soon as that dialog is cancelled.
 */
package com.pelvera.android.listeners;

import android.content.DialogInterface;

public class OnDialogCancelAndDismiss implements DialogInterface.OnCancelListener {

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
    }
}
