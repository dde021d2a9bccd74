/*
 * Click listener that dismisses the clicked dialog whatever button was pressed, and does nothing
 * for a null dialog.
 */
package com.pelvera.android.listeners;

import android.content.DialogInterface;

public class OnClickDialogDismissListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null)
            dialog.dismiss();
    }
}
