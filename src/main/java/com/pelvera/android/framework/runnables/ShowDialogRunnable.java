package com.pelvera.android.framework.runnables;

import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds and shows a dialog; must run on the UI thread.
 */
public final class ShowDialogRunnable implements Runnable {

    private final AlertDialog.Builder builder;
    private final Dialog dialog;

    public ShowDialogRunnable(AlertDialog.Builder builder) {
        this.builder = builder;
        this.dialog = null;
    }

    public ShowDialogRunnable(Dialog dialog) {
        this.builder = null;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Dialog vDialog = dialog != null ? dialog : (builder != null ? builder.create() : null);
        if (vDialog == null)
            return;
        try {
            vDialog.show();
        } catch (Exception e) {
            // The window may be gone if the activity finished meanwhile.
            e.printStackTrace();
        }
    }
}
