package com.pelvera.android.framework.asynctasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.handlers.MainEntryHandler;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Installs the applications embedded in the assets: every asset folder holding a license file
 * is copied to the application's folder "app_&lt;name&gt;". Progress goes to the main entry
 * handler (message 2026, one per file) and, when done, the first application is launched
 * (message 2025).
 */
public class CreateAppFromAssetsAsyncTask extends AsyncTask<Void, Void, Exception> {

    private final WeakReference<mainEntry> weakReferenceActivity;
    private final MainEntryHandler handler;
    private final Context appContext;
    private String sFirstAppName;
    private int nTotalFiles;

    public CreateAppFromAssetsAsyncTask(mainEntry activity, MainEntryHandler handler) {
        this.weakReferenceActivity = new WeakReference<>(activity);
        this.handler = handler;
        this.appContext = activity.getApplicationContext();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPreExecute() {
        final mainEntry activity = weakReferenceActivity.get();
        if (activity != null && !activity.isFinishing())
            activity.showDialog(2024);
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        try {
            final AssetManager assets = appContext.getAssets();
            final String[] lstRoot = assets.list("");
            if (lstRoot == null)
                return null;
            final String sLicense = appContext.getString(R.string.license_file);
            final ArrayList<String> lstApps = new ArrayList<>();
            for (String sName : lstRoot) {
                if (TextUtils.isEmpty(sName))
                    continue;
                final String[] lstFiles = assets.list(sName);
                if (lstFiles == null)
                    continue;
                for (String sFile : lstFiles) {
                    if (TextUtils.equals(sFile, sLicense)) {
                        lstApps.add(sName);
                        break;
                    }
                }
            }
            for (String sApp : lstApps)
                nTotalFiles += countFiles(assets, sApp);
            for (String sApp : lstApps) {
                final String sAppName = new File(sApp).getName();
                final File fTarget = new File(appContext.getFilesDir().getParent(), "app_" + sAppName);
                copyAssetFolder(assets, sApp, fTarget);
                if (sFirstAppName == null)
                    sFirstAppName = sAppName;
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    private static int countFiles(AssetManager assets, String sPath) throws IOException {
        final String[] lstChildren = assets.list(sPath);
        if (lstChildren == null || lstChildren.length == 0)
            return 1;
        int nCount = 0;
        for (String sChild : lstChildren)
            nCount += countFiles(assets, sPath + "/" + sChild);
        return nCount;
    }

    private void copyAssetFolder(AssetManager assets, String sPath, File fTarget) throws IOException {
        final String[] lstChildren = assets.list(sPath);
        if (lstChildren == null || lstChildren.length == 0) {
            copyAssetFile(assets, sPath, fTarget);
            return;
        }
        if (!fTarget.isDirectory() && !fTarget.mkdirs())
            throw new IOException("Cannot create folder " + fTarget.getAbsolutePath());
        for (String sChild : lstChildren)
            copyAssetFolder(assets, sPath + "/" + sChild, new File(fTarget, sChild));
    }

    private void copyAssetFile(AssetManager assets, String sPath, File fTarget) throws IOException {
        final File fParent = fTarget.getParentFile();
        if (fParent != null && !fParent.isDirectory() && !fParent.mkdirs())
            throw new IOException("Cannot create folder " + fParent.getAbsolutePath());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(sPath);
            out = new FileOutputStream(fTarget);
            final byte[] buffer = new byte[16384];
            int nRead;
            while ((nRead = in.read(buffer)) > 0)
                out.write(buffer, 0, nRead);
        } finally {
            Utils.closeSafely(in);
            Utils.closeSafely(out);
        }
        final Message msg = handler.obtainMessage();
        msg.what = 2026;
        final Bundle data = new Bundle();
        data.putInt("assetmax", nTotalFiles);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    protected void onPostExecute(Exception e) {
        final mainEntry activity = weakReferenceActivity.get();
        if (activity == null)
            return;
        if (activity.getAssetDialog() != null)
            Utils.SafeDismissDialog(activity.getAssetDialog());
        if (e != null) {
            activity.handleError(e);
            return;
        }
        if (TextUtils.isEmpty(sFirstAppName))
            return;
        final Message msg = handler.obtainMessage();
        msg.what = 2025;
        final Bundle data = new Bundle();
        data.putString("appname", sFirstAppName);
        data.putBoolean("executeOnRecovery", false);
        data.putBoolean("executeOnMessage", false);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
