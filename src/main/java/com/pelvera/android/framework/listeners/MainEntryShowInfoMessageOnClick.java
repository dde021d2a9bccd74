/*
 * After an info message is acknowledged, closes the dialog. It then either finishes the main entry
 * screen or runs its login process, depending on whether a login is under way. In both cases the
 * in-login flag is cleared afterwards.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.mainEntry;

import java.lang.ref.WeakReference;

public class MainEntryShowInfoMessageOnClick implements DialogInterface.OnClickListener {
    private final WeakReference<mainEntry> weakReferenceMainEntry;

    public MainEntryShowInfoMessageOnClick(mainEntry mainEntry) {
        this.weakReferenceMainEntry = new WeakReference<>(mainEntry);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Dismissing first closes the dialog even when the main entry screen has already been
        // collected.
        dialogInterface.dismiss();
        mainEntry mainEntry = weakReferenceMainEntry.get();
        if(mainEntry == null)
            return;

        // Outside a login the screen is finished, with a text naming this handler; inside one,
        // doLoginProcess is called instead.
        if(mainEntry.isNotInLoginProcess())
            mainEntry.finish("mainEntry.ShowInfoMessageOnClick.onClick()");
        else
            mainEntry.doLoginProcess();

        // Cleared after either branch, including after finish.
        mainEntry.setIsInLoginProccess(false);
    }
}
