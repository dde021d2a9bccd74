/*
 * Entry activity contract that also handles errors: it starts activities, quits or finishes the
 * app, shows, dismisses and removes dialogs by int id, and requests runtime permissions. The
 * quitApp overloads take combinations of a replicate flag and a result code with a data intent.
 */
package com.pelvera.interfaces;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.pelvera.android.utils.PermissionsRequestTask;

public interface IMainEntry extends IErrorHandler  {
    void startActivity(Intent intent);
    void quitApp();
    void quitApp(boolean replicate);
    void quitApp(boolean replicate, int resultCode, Intent data);
    void finish(String message);
    void quitApp(int resultCode, Intent data);
    Context getApplicationContext();
    boolean isDestroyedCompat();
    void dismissDialog(int id);
    void showDialog(int id);
    String getString(int id);
    Typeface getDefaultTypeface();
    void showNoAppInstalled();
    AlertDialog getNoAppInstalledDialog();
    void setNoAppInstalledDialog(AlertDialog aValue);
    void removeDialog(int id);
    void resetOnOneOffClickListener();

    void requestNeededPermissions(PermissionsRequestTask permissionsRequestTask) throws Exception;
}
