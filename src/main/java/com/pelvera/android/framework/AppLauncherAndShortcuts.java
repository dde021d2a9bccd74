/*
 * Activity that finds the app folders kept beside the files directory and turns them into
 * home-screen shortcuts. onCreate gathers one IconCreationTask per app folder; with none, it shows
 * a dialog whose OK button closes the activity. Below Android O, or with exactly one app, it
 * creates every shortcut at once, toasts each outcome and finishes; otherwise it shows the apps in
 * a grid whose adapter receives the tasks. The no-app dialog is kept in a field so a later call or
 * onDestroy can dismiss it first.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.adapters.ShortcutsAppListAdapter;
import com.pelvera.android.utils.IconCreationResult;
import com.pelvera.android.utils.IconCreationTask;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AppLauncherAndShortcuts extends FragmentActivity{
    private AlertDialog vNoAppInstalledDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this stays ahead of
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        ArrayList<IconCreationTask> lstApps = findAllShortcuts();

        if (lstApps.size() <= 0) {
            showNoAppInstalled();
            return;
        }

        try {
            // On this branch the activity never shows its own layout and closes as soon as the
            // shortcuts are made.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || lstApps.size() == 1){
                ArrayList<IconCreationResult> lstResults = createShortcuts(lstApps);
                for (IconCreationResult iConResult : lstResults) {
                    if (iConResult.getResult())
                        Toast.makeText(this, getString(R.string.creatingshortcutforapplication, iConResult.getAppName()), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, getString(R.string.errorcreatingshortcutforapplication, iConResult.getAppName()), Toast.LENGTH_LONG).show();
                }
                finish();
            }
            else{
                setContentView(R.layout.shortcuts_activity_layout);

                RecyclerView vList = this.findViewById(R.id.shortcuts_activity_app_list);
                // Three spans with horizontal orientation give three rows that scroll sideways.
                vList.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.HORIZONTAL, false));

                ShortcutsAppListAdapter vAdapter = new ShortcutsAppListAdapter(this);
                vAdapter.setData(lstApps);
                vList.setAdapter(vAdapter);
            }

        }catch (Exception ex) {
            // Any failure, including one thrown partway through createShortcuts, closes the
            // activity with no message; toasts already shown stay visible.
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving its window when the activity is
        // destroyed.
        SafeDismissDialog(this.vNoAppInstalledDialog);
        super.onDestroy();
    }

    private ArrayList<IconCreationTask> findAllShortcuts () {
        ArrayList<IconCreationTask> lstResult = new ArrayList<>();
        //Obtengo el parent path de la carpeta y añado todos los nombres de aplicación
        File vFilesDirectory = this.getApplicationContext().getFilesDir().getParentFile();
        if (vFilesDirectory == null)
            return lstResult;

        // listFiles returns null when the directory can't be read, which is treated like an empty
        // folder.
        File[] arrFiles = vFilesDirectory.listFiles();
        if (arrFiles == null)
            return lstResult;

        for (File iFile: arrFiles){
            if (!Utils.isXoneAppFolder(iFile))
                continue;

            // Drops the first four characters of the folder name; getAppIcon adds the
            // four-character app_ back, so a folder app_demo yields demo and an icon at
            // dataDir/app_demo/icon.png.
            String strApp = iFile.getName().substring(4);
            File vIcon = getAppIcon(getApplicationContext(), strApp);
            lstResult.add(new IconCreationTask(strApp, vIcon));
        }

        return lstResult;
    }

    private File getAppIcon(Context context, String appName) {
        //Get icon normal
        File parent = new File(context.getApplicationInfo().dataDir, "app_" + appName);
        // The file is returned whether or not it exists.
        return new File(parent, "icon.png");
    }

    /**
     * Returns one result per task, in the same order; an exception from any task stops the loop
     * and discards the results gathered so far.
     */
    private ArrayList<IconCreationResult> createShortcuts(ArrayList<IconCreationTask> lstApps) throws PackageManager.NameNotFoundException, IOException {
        ArrayList<IconCreationResult> lstResult = new ArrayList<IconCreationResult>();
        for (IconCreationTask iTask: lstApps) {
            String strAppName = iTask.getAppName();
            if (createShortcut(iTask) )
                lstResult.add(new IconCreationResult(strAppName, true));
            else
                lstResult.add(new IconCreationResult(strAppName, false));
        }

        return lstResult;
    }

    private boolean createShortcut (IconCreationTask iTask) throws PackageManager.NameNotFoundException, IOException {
        return Utils.createAppShortcut(this.getApplicationContext(),
                iTask.getIcon(), this.getPackageName(), iTask.getAppName());
    }

    public void showNoAppInstalled() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(getString(R.string.noappinstalled));
        Context applicationContext = getApplicationContext();
        // The device ID is appended when runtime permissions don't apply, or when they do and
        // READ_PHONE_STATE is granted; otherwise the message holds only the no-app text.
        if(PermissionManager.isRuntimePermissionCheckNeeded(applicationContext)) {
            if (PermissionManager.isPermissionGranted(applicationContext, Manifest.permission.READ_PHONE_STATE))
                appendDeviceId(strBuilder);
        } else
            appendDeviceId(strBuilder);

        final AlertDialog.Builder alertDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
        alertDialogBuilder.setMessage(strBuilder);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        });

        // Dismisses any dialog left from an earlier call before the field is overwritten, so it
        // can't stay on screen with no reference.
        SafeDismissDialog(vNoAppInstalledDialog);
        vNoAppInstalledDialog = alertDialogBuilder.create();
        vNoAppInstalledDialog.show();
        // The message view is looked up only after show, since the dialog builds its content then;
        // a null lookup leaves the default font.
        TextView messageText = vNoAppInstalledDialog.findViewById(android.R.id.message);
        if (messageText != null)
            messageText.setTypeface(getDefaultTypeface());
    }
    
    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
    }

    private void appendDeviceId(StringBuilder strBuilder) {
        Context vContext = getApplicationContext();
        String sNewLine = System.getProperty("line.separator");
        // Produces the no-app text, a blank line, then the device pin label, a space and the ID.
        strBuilder.append(sNewLine)
                .append(sNewLine)
                .append(getString(R.string.device_pin))
                .append(" ")
                .append(Utils.getDeviceId(vContext));
    }

    private static void SafeDismissDialog(Dialog iDialog)
    {
        if (iDialog == null) return;

        // Errors from isShowing or dismiss are printed and swallowed so teardown carries on.
        try {
            if (iDialog.isShowing())
                iDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
