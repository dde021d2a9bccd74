/*
 * Opens the local login dialog on the main entry screen when a dialog button is clicked. The
 * screen is held weakly, and the click does nothing once the screen is collected or destroyed.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.mainEntry;

import java.lang.ref.WeakReference;

public class LocalLoginOnClickListener implements DialogInterface.OnClickListener {
    private final WeakReference<mainEntry> mainEntryReference;

    public LocalLoginOnClickListener(mainEntry mainEntry) {
        this.mainEntryReference = new WeakReference<>(mainEntry);
    }

    private mainEntry getMainEntry() {
        mainEntry mainEntry = mainEntryReference.get();
        if(mainEntry == null)
            return null;

        // Treating a destroyed screen like a collected one means showLocalLoginDialog is only
        // called on a live screen.
        return mainEntry.isDestroyedCompat() ? null : mainEntry;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button index is ignored, so any button wired to this listener opens the dialog.
        mainEntry mainEntry = getMainEntry();
        if(mainEntry == null)
            return;

        mainEntry.showLocalLoginDialog();
    }
}
