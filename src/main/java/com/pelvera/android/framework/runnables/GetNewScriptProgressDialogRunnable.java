/*
 * Builds a ScriptProgressDialog for the given context and theme through getNewInternal and stores
 * it with setResult. This lets a caller run dialog creation on another thread and collect the
 * dialog as this runnable's result.
 */
package com.pelvera.android.framework.runnables;

import android.content.Context;

import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.threading.RunnableWithException;

public class GetNewScriptProgressDialogRunnable extends RunnableWithException<ScriptProgressDialog> {

    private final Context oContext;
    private final String sTheme;

    public GetNewScriptProgressDialogRunnable(Context oContext, String sTheme)
    {
        super();
        this.oContext = oContext;
        this.sTheme = sTheme;
    }

    @Override
    public void run() {
        ScriptProgressDialog oProgressDialog = ScriptProgressDialog.getNewInternal(this.oContext, sTheme);
        setResult(oProgressDialog);
    }
}
