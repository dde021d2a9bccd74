package com.pelvera.android.framework.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.views.XOnePhotoView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Loads the picture of a control out of the UI thread. The image is the field's value, or the
 * value of the field attribute sAttribute when one is given: a file of the application, an URL
 * (downloaded into the cache folder) or, with bEmbed, the Base64 content itself. Photos get the
 * EXIF rotation applied when asked. A photo view shows it as its image; other views as their
 * background.
 */
public class BackgroundViewLoadTask extends AsyncTask<Void, Void, Drawable> {

    private final IXoneObject dataObject;
    private final WeakReference<View> weakReferenceView;
    private final String sPropName;
    private final String sAttribute;
    private final boolean bShowNoPicture;
    private final boolean bAnalyzeExifMetadata;
    private final boolean bKeepAspectRatio;
    private final boolean bAbortOnError;
    private final boolean bEmbed;
    private final String sCacheFolder;
    private final int nWidth;
    private final int nHeight;
    private Exception error;

    public BackgroundViewLoadTask(IXoneObject dataObject, View vTarget, String sPropName, String sAttribute, boolean bShowNoPicture,
                                  boolean bAnalyzeExifMetadata, boolean bKeepAspectRatio, boolean bAbortOnError, String sCacheFolder) {
        this(dataObject, vTarget, sPropName, sAttribute, bShowNoPicture, bAnalyzeExifMetadata, bKeepAspectRatio, bAbortOnError, false, sCacheFolder);
    }

    public BackgroundViewLoadTask(IXoneObject dataObject, View vTarget, String sPropName, String sAttribute, boolean bShowNoPicture,
                                  boolean bAnalyzeExifMetadata, boolean bKeepAspectRatio, boolean bAbortOnError, boolean bEmbed, String sCacheFolder) {
        this.dataObject = dataObject;
        this.weakReferenceView = new WeakReference<>(vTarget);
        this.sPropName = sPropName;
        this.sAttribute = sAttribute;
        this.bShowNoPicture = bShowNoPicture;
        this.bAnalyzeExifMetadata = bAnalyzeExifMetadata;
        this.bKeepAspectRatio = bKeepAspectRatio;
        this.bAbortOnError = bAbortOnError;
        this.bEmbed = bEmbed;
        this.sCacheFolder = sCacheFolder;
        this.nWidth = vTarget.getLayoutParams() != null ? vTarget.getLayoutParams().width : vTarget.getWidth();
        this.nHeight = vTarget.getLayoutParams() != null ? vTarget.getLayoutParams().height : vTarget.getHeight();
    }

    @Override
    protected Drawable doInBackground(Void... voids) {
        try {
            final View vTarget = weakReferenceView.get();
            if (vTarget == null || dataObject == null)
                return null;
            final Context context = vTarget.getContext();
            final String sValue = TextUtils.isEmpty(sAttribute) ? dataObject.GetRawStringField(sPropName) : dataObject.FieldPropertyValue(sPropName, sAttribute);
            if (TextUtils.isEmpty(sValue))
                return null;
            final xoneApp app = xoneApp.get();
            File fImage;
            if (bEmbed) {
                final byte[] data = Base64.decode(sValue, Base64.DEFAULT);
                fImage = new File(ContentBackgroundLoadAsyncTask.getCacheFolder(sCacheFolder), "embed_" + sPropName + "_" + Integer.toHexString(sValue.hashCode()));
                writeFile(fImage, data);
            } else if (sValue.startsWith("http://") || sValue.startsWith("https://")) {
                fImage = ContentBackgroundLoadAsyncTask.downloadToCache(sValue, sCacheFolder, false);
            } else {
                fImage = new File(Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sValue, false));
            }
            if (fImage == null || !fImage.isFile())
                return null;
            if (bAnalyzeExifMetadata) {
                final File fRotated = new File(ContentBackgroundLoadAsyncTask.getCacheFolder(sCacheFolder), "rot_" + fImage.getName());
                if (XOnePhotoView.analyzeExifMetadataAndRotate(fImage, fRotated))
                    fImage = fRotated;
            }
            final Bitmap bitmap = decode(fImage);
            if (bitmap == null)
                return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    private static void writeFile(File file, byte[] data) throws Exception {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } finally {
            Utils.closeSafely(out);
        }
    }

    /**
     * Decoded at about the size of the view; without aspect ratio the bitmap is scaled to it.
     */
    private Bitmap decode(File file) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;
        final int nTargetWidth = nWidth > 0 ? nWidth : bounds.outWidth;
        final int nTargetHeight = nHeight > 0 ? nHeight : bounds.outHeight;
        int nSample = 1;
        while ((bounds.outWidth / (nSample * 2)) >= nTargetWidth && (bounds.outHeight / (nSample * 2)) >= nTargetHeight)
            nSample *= 2;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = nSample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null || bKeepAspectRatio || nWidth <= 0 || nHeight <= 0)
            return bitmap;
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, true);
        if (scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        final View vTarget = weakReferenceView.get();
        if (vTarget == null)
            return;
        if (error != null) {
            if (bAbortOnError) {
                final Context context = vTarget.getContext();
                if (context instanceof IXoneActivity)
                    ((IXoneActivity) context).handleError(error);
                else
                    error.printStackTrace();
            } else {
                error.printStackTrace();
            }
        }
        if (drawable == null) {
            if (bShowNoPicture && vTarget instanceof XOnePhotoView)
                ((XOnePhotoView) vTarget).getImageView().setImageResource(R.drawable.no_picture);
            return;
        }
        if (vTarget instanceof XOnePhotoView) {
            final ImageView vImage = ((XOnePhotoView) vTarget).getImageView();
            vImage.setImageDrawable(drawable);
            vImage.setScaleType(bKeepAspectRatio ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
        } else if (vTarget instanceof ImageView) {
            ((ImageView) vTarget).setImageDrawable(drawable);
        } else {
            vTarget.setBackground(drawable);
        }
    }
}
