package com.pelvera.android.framework.asynctasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background image of a list frame given as an URL: downloaded into the cache folder (unless it
 * is already there, or bForceDownload) and then set as the frame's background.
 */
public class ContentBackgroundLoadAsyncTask extends AsyncTask<Void, Void, Drawable> {

    private final WeakReference<ContentFramePage> weakReferencePage;
    private final String sImageUrl;
    private final boolean bForceDownload;
    private final String sCacheFolder;

    public ContentBackgroundLoadAsyncTask(Context context, ContentFramePage vPage, XoneCSSFrame cssFrame, boolean bForceDownload, String sCacheFolder) {
        this.weakReferencePage = new WeakReference<>(vPage);
        this.sImageUrl = cssFrame == null ? null : cssFrame.imageBackground;
        this.bForceDownload = bForceDownload;
        this.sCacheFolder = sCacheFolder;
    }

    public static void setImageDrawable(ContentFramePage vPage, Drawable drawable) {
        if (vPage == null || drawable == null)
            return;
        vPage.setBackground(drawable);
    }

    @Override
    protected Drawable doInBackground(Void... voids) {
        if (TextUtils.isEmpty(sImageUrl))
            return null;
        try {
            final File fImage = downloadToCache(sImageUrl, sCacheFolder, bForceDownload);
            return Drawable.createFromPath(fImage.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        setImageDrawable(weakReferencePage.get(), drawable);
    }

    static File getCacheFolder(String sCacheFolder) {
        final File fFolder = new File(xoneApp.get().getExecutionPath(), TextUtils.isEmpty(sCacheFolder) ? "cache" : sCacheFolder);
        if (!fFolder.isDirectory())
            fFolder.mkdirs();
        return fFolder;
    }

    /**
     * Downloads sUrl into the application's cache folder; an earlier download is reused.
     */
    static File downloadToCache(String sUrl, String sCacheFolder, boolean bForce) throws Exception {
        final File fTarget = new File(getCacheFolder(sCacheFolder), Integer.toHexString(sUrl.hashCode()) + "_" + new File(new URL(sUrl).getPath()).getName());
        if (!bForce && fTarget.isFile() && fTarget.length() > 0)
            return fTarget;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(sUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() >= 400)
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " downloading " + sUrl);
            in = connection.getInputStream();
            out = new FileOutputStream(fTarget);
            final byte[] buffer = new byte[16384];
            int nRead;
            while ((nRead = in.read(buffer)) > 0)
                out.write(buffer, 0, nRead);
        } finally {
            Utils.closeSafely(in);
            Utils.closeSafely(out);
            if (connection != null)
                connection.disconnect();
        }
        return fTarget;
    }
}
