package com.pelvera.android.framework.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.framework.runnables.GetNewScriptProgressDialogRunnable;
import com.pelvera.android.utils.Utils;

/**
 * Progress bar dialog driven by the scripts (SetMaxWaitDialog, UpdateWaitDialog).
 */
public class ScriptProgressDialog extends ProgressDialog {

    private ScriptProgressDialog(Context context, int nTheme) {
        super(context, nTheme);
    }

    public static ScriptProgressDialog getNew(Activity activity) {
        return getNew(activity, null);
    }

    /**
     * The dialog is built on the UI thread; other threads wait for it.
     */
    public static ScriptProgressDialog getNew(Activity activity, String sTheme) {
        return Utils.runOnUiThreadAndWait(new GetNewScriptProgressDialogRunnable(activity, sTheme), activity);
    }

    /**
     * Must run on the UI thread. sTheme is "dark", "light" or empty for the device default.
     */
    public static ScriptProgressDialog getNewInternal(Context context, String sTheme) {
        int nTheme;
        if (TextUtils.isEmpty(sTheme))
            nTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        else if (sTheme.equalsIgnoreCase("dark"))
            nTheme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        else if (sTheme.equalsIgnoreCase("holo"))
            nTheme = AlertDialog.THEME_HOLO_LIGHT;
        else if (sTheme.equalsIgnoreCase("holo-dark"))
            nTheme = AlertDialog.THEME_HOLO_DARK;
        else
            nTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        ScriptProgressDialog dialog = new ScriptProgressDialog(context, nTheme);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.setMax(100);
        dialog.setProgress(0);
        return dialog;
    }
}
