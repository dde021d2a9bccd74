/*
 * Handles the closing of an info message. The dialog is always dismissed first. The weakly held
 * main entry then either finishes, when it is not in the login process, or runs the login process
 * again. In both cases its login flag is cleared afterwards.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.mainEntry;

import java.lang.ref.WeakReference;

public class ShowInfoMessageOnClickListener implements DialogInterface.OnClickListener
{
    private final WeakReference<mainEntry> weakReferenceMainEntry;

    public ShowInfoMessageOnClickListener(mainEntry main)
    {
        weakReferenceMainEntry = new WeakReference<>(main);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        mainEntry main = weakReferenceMainEntry.get();
        if(main == null)
        {
            return;
        }

        if (main.isNotInLoginProcess())
        {
            main.finish("ShowInfoMessageOnClickListener");
        }
        else
        {
            main.doLoginProcess();
        }

        // Cleared only after doLoginProcess returns, so that call still sees the login flag as
        // set.
        main.setIsInLoginProccess(false);
    }
}
