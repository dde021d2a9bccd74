package com.pelvera.android.framework.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Background image ("imgbk") of an edit frame. Local files are loaded at once with
 * loadImagePicture; URLs are downloaded into the cache folder by this task first.
 */
public class EditFramePageBackgroundLoadTask extends AsyncTask<Boolean, Void, String> {

    private final WeakReference<EditFramePage> weakReferenceFrame;
    private final String sImageUrl;
    private final String sCacheFolder;

    public EditFramePageBackgroundLoadTask(EditFramePage vFrame, String sCacheFolder) {
        this.weakReferenceFrame = new WeakReference<>(vFrame);
        this.sImageUrl = getImagePath(vFrame.getCssFrame());
        this.sCacheFolder = sCacheFolder;
    }

    /**
     * The frame's background image: an URL as it is, a file resolved in the application folder.
     */
    public static String getImagePath(XoneCSSFrame cssFrame) {
        if (cssFrame == null || TextUtils.isEmpty(cssFrame.imageBackground))
            return "";
        if (URLUtil.isHttpUrl(cssFrame.imageBackground) || URLUtil.isHttpsUrl(cssFrame.imageBackground))
            return cssFrame.imageBackground;
        final xoneApp app = xoneApp.get();
        return Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), cssFrame.imageBackground, false);
    }

    /**
     * Sets the image file as the frame's background, decoded at about the frame's size.
     */
    public static void loadImagePicture(EditFramePage vFrame, String sPath) {
        if (vFrame == null || TextUtils.isEmpty(sPath))
            return;
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sPath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return;
        final int nWidth = vFrame.getRealWidth() > 0 ? vFrame.getRealWidth() : bounds.outWidth;
        final int nHeight = vFrame.getRealHeight() > 0 ? vFrame.getRealHeight() : bounds.outHeight;
        int nSample = 1;
        while ((bounds.outWidth / (nSample * 2)) >= nWidth && (bounds.outHeight / (nSample * 2)) >= nHeight)
            nSample *= 2;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = nSample;
        final Bitmap bitmap = BitmapFactory.decodeFile(sPath, options);
        if (bitmap == null)
            return;
        vFrame.setBackground(new BitmapDrawable(vFrame.getResources(), bitmap));
    }

    @Override
    protected String doInBackground(Boolean... bForce) {
        if (TextUtils.isEmpty(sImageUrl))
            return null;
        try {
            final boolean bForceDownload = bForce != null && bForce.length > 0 && Boolean.TRUE.equals(bForce[0]);
            return ContentBackgroundLoadAsyncTask.downloadToCache(sImageUrl, sCacheFolder, bForceDownload).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String sPath) {
        final EditFramePage vFrame = weakReferenceFrame.get();
        if (vFrame != null && sPath != null)
            loadImagePicture(vFrame, sPath);
    }
}
