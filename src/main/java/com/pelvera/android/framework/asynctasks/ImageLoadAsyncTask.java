/*
 * Resolves an image reference, either a URL or a local path, to a local file, downloads it on a
 * background thread when needed, and then shows it in a container view or passes a decoded bitmap
 * to a listener. Three constructors fill the same fields from different sources: CSS image data, a
 * field of a data object, or a key and URL paired with a listener. onPreExecute sizes the
 * container and shows a progress indicator. doInBackground fixes the local file path, downloads
 * into it under the cache rules, and returns any exception instead of throwing it. onPostExecute
 * raises that exception on the UI thread, or else loads the picture.
 */
package com.pelvera.android.framework.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.interfaces.OnImageLoadedListener;
import com.pelvera.android.framework.views.MainListImageContainer;
import com.pelvera.android.framework.views.picturemap.ImageSource;
import com.pelvera.android.framework.views.picturemap.decoder.XoneImageDecoder;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import xone.utils.StringUtils;

/**
 * The Object parameters passed to execute are ignored; the result type is the exception caught in
 * the background, or null on success.
 */
public class ImageLoadAsyncTask extends AsyncTask<Object, Void, Exception> {

    /**
     * Given to the worker thread while doInBackground runs.
     */
    private static final String TAG = "ImageLoadAsyncTask";

    /**
     * A weak reference lets the task avoid keeping a discarded view alive. It is null for the
     * listener constructor, so getContainer returns null there.
     */
    private final WeakReference<View> weakReferenceContainer;
    private final OnImageLoadedListener onImageLoadedListener;
    /**
     * Passed back unchanged to the listener so it can tell requests apart. It is null in both
     * view-based constructors.
     */
    private final String sImgKey;
    private final String sCachePath;
    private final boolean bKeepAspectRatio;
    private final boolean bAbortOnError;
    private final String sErrorImage;
    /**
     * Source as given, whether an http(s) URL or a local path. doInBackground parses it as a URL
     * to choose between downloading and using a local file.
     */
    private String sImageOriginal;
    /**
     * Local file path the image is read from. doInBackground may replace it with a cache path or
     * with the error image path.
     */
    private String sImagePath;
    /**
     * Dimension strings parsed by Utils.getDimensionFromString in resizeLayout and
     * loadImagePicture.
     */
    private String sWidth;
    private String sHeight;
    /**
     * Size bounds used by loadImagePicture. The listener constructor leaves them at 0.
     */
    private int nScreenWidth;
    private int nScreenHeight;
    /**
     * Passed to DrawUtils when loading. The first constructor sets it to 1, and the listener
     * constructor leaves it at 0.
     */
    private int nFactor;

    /**
     * When false, doInBackground downloads every time. The first constructor keeps the default of
     * true.
     */
    private boolean bUseCache = true;

    /**
     * View constructor fed from CSS image data. If oImageData is null, or path resolution throws
     * (the exception is printed), the source, path and size fields stay null.
     */
    public ImageLoadAsyncTask(XoneCSSImage oImageData, View viewImageContainer,
                              String sDefaultWidth, String sDefaultHeight,
                              String sCachePath, int nLocalWidth, int nLocalHeight,
                              boolean bKeepAspectRatio,
                              boolean bAbortOnError, String sErrorImage) {

        this.sCachePath = sCachePath;
        this.nScreenWidth = nLocalWidth;
        this.nScreenHeight = nLocalHeight;

        weakReferenceContainer = new WeakReference<>(viewImageContainer);
        onImageLoadedListener = null;
        sImgKey = null;

        try {
            if (oImageData != null)
            {
                sImageOriginal = oImageData.src;
                sImagePath = Utils.getAbsolutePath(
                                    xoneApp.get().getAppName(),
                                    xoneApp.get().getExecutionPath(),
                                    oImageData.src,
                                    false);
                sWidth = sDefaultWidth;
                sHeight = sDefaultHeight;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.bKeepAspectRatio = bKeepAspectRatio;
        this.bAbortOnError = bAbortOnError;
        this.sErrorImage = sErrorImage;

        // Vertical orientation makes the progress bar and the later image stack inside the layout.
        if (viewImageContainer instanceof LinearLayout) {
            ((LinearLayout) viewImageContainer).setOrientation(LinearLayout.VERTICAL);
        }

        nFactor = 1;
    }

    /**
     * View constructor fed from one field of a data object. It looks for the image in the field's
     * "src" property first, then in its value or path attribute, and finally in the raw field
     * value.
     */
    public ImageLoadAsyncTask(IXoneObject foOwnerObject, String sFieldName,
                              View viewImageContainer,
                              String sCachePath, int nLocalWidth, int nLocalHeight,
                              int nFactor, boolean bUseCache,
                              boolean bKeepAspectRatio,
                              boolean bAbortOnError, String sErrorImage) throws Exception {

        this.sCachePath = sCachePath;
        this.bUseCache = bUseCache;

        weakReferenceContainer = new WeakReference<>(viewImageContainer);
        onImageLoadedListener = null;

        this.nScreenWidth = nLocalWidth;
        this.nScreenHeight = nLocalHeight;
        this.nFactor = nFactor;
        this.sImgKey = null;

        this.bKeepAspectRatio = bKeepAspectRatio;
        this.bAbortOnError = bAbortOnError;
        this.sErrorImage = sErrorImage;

        if (viewImageContainer instanceof LinearLayout) {
            ((LinearLayout) viewImageContainer).setOrientation(LinearLayout.VERTICAL);
        }

        // With no owner object, the source, path and size fields stay null.
        if (foOwnerObject == null)
            return;

        String imageValue = foOwnerObject.FieldPropertyValue(sFieldName, "src");
        if (TextUtils.isEmpty(imageValue)) {
            IXoneAndroidApp application = (IXoneAndroidApp) viewImageContainer.getContext().getApplicationContext();
            imageValue = FrameworkUtils.getImageFromValueOrPathAttribute(application, foOwnerObject, sFieldName);
        }

        if (TextUtils.isEmpty(imageValue)) {
            sImageOriginal = foOwnerObject.GetRawStringField(sFieldName);
        } else {
            // An http or https value, matched case-insensitively, is kept exactly as given.
            if (imageValue.toLowerCase().startsWith("http:") ||
                    imageValue.toLowerCase().startsWith("https:")) {
                sImageOriginal = imageValue;
            } else {
                // A local value is resolved against the owner app's path. An existing file is used
                // directly. A directory has the raw field value appended after a '/'. Anything
                // else falls back to the raw field value.
                String imagePath = Utils.getAbsolutePath(
                        foOwnerObject.getOwnerApp().getApplicationName(),
                        foOwnerObject.getOwnerApp().getAppPath(),
                        imageValue);

                if (TextUtils.isEmpty(imagePath)) {
                    sImageOriginal = foOwnerObject.GetRawStringField(sFieldName);
                } else {
                    File f = new File(imagePath);
                    if (f.isFile()) {
                        sImageOriginal = f.getAbsolutePath();
                    } else {
                        if (f.isDirectory()) {
                            sImageOriginal = imagePath + '/' + foOwnerObject.GetRawStringField(sFieldName);
                        } else {
                            sImageOriginal = foOwnerObject.GetRawStringField(sFieldName);
                        }
                    }
                }
            }
        }

        // The local path is worked out on its own from the field and its "path" property,
        // independent of sImageOriginal.
        sImagePath = FrameworkUtils.getAbsolutePath(
                                    xoneApp.get().getAppName(),
                                    xoneApp.get().getExecutionPath(),
                                    foOwnerObject,
                                    sFieldName,
                                    foOwnerObject.FieldPropertyValue(sFieldName, "path"));

        // "-2" is the fallback handed over with the field's width and height properties.
        sWidth = XoneCSS.getStringValueFromMultiplesValues(foOwnerObject.FieldPropertyValue(sFieldName, "width"),
                "-2");
        sHeight = XoneCSS.getStringValueFromMultiplesValues(foOwnerObject.FieldPropertyValue(sFieldName, "height"),
                "-2");
    }


    /**
     * Listener constructor. With no container, onPreExecute does nothing, and onPostExecute only
     * decodes the bitmap for the listener.
     */
    public ImageLoadAsyncTask(String sImageKey, String sImageURL,
                          OnImageLoadedListener listener,
                          String sWidth, String sHeight,
                          String sCachePath,
                          boolean bUseCache,
                          boolean bKeepAspectRatio,
                          boolean bAbortOnError, String sErrorImage) {

        this.sCachePath = sCachePath;
        this.weakReferenceContainer = null;
        this.onImageLoadedListener = listener;
        this.sImgKey = sImageKey;

        this.bUseCache = bUseCache;

        try {
            if (!TextUtils.isEmpty(sImageURL)) {
                sImageOriginal = sImageURL;
                sImagePath = Utils.getAbsolutePath(
                                    xoneApp.get().getAppName(),
                                    xoneApp.get().getExecutionPath(),
                                    sImageURL,
                                    false);
                this.sWidth = sWidth;
                this.sHeight = sHeight;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.bKeepAspectRatio = bKeepAspectRatio;
        this.bAbortOnError = bAbortOnError;
        this.sErrorImage = sErrorImage;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground and does nothing when there is no container
        // or it has been collected.
        View container = getContainer();
        if (container == null)
            return;

        // Sets minimum sizes before the spinner appears, so the space for the image is reserved.
        resizeLayout();
        Context context = getContext();
        if (context == null)
            return;

        // A list image container switches its own views. A plain LinearLayout is emptied and given
        // an indeterminate spinner, which onPostExecute later replaces.
        if (container instanceof MainListImageContainer) {
            MainListImageContainer imageContainer = (MainListImageContainer)container;
            imageContainer.hideImageView();
            imageContainer.showProgressBar();

        } else if (container instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout)container;
            layout.removeAllViews();
            ProgressBar pb = new ProgressBar(UiUtils.getNewThemedContext(context));
            pb.setIndeterminate(true);
            layout.addView(pb, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected Exception doInBackground(Object... params) {
        // Renames the worker thread so it can be identified.
        Thread.currentThread().setName(TAG);

        try {
            URL url = SafeGetUrl(sImageOriginal);

            // An unparseable source, or a protocol not starting with "http", counts as a local
            // path. The image is downloaded only when that file does not exist and the app has a
            // download URL.
            if (url == null || !url.getProtocol().startsWith("http")) {
                //  Possible local path
                if (TextUtils.isEmpty(sImagePath))
                    return null;

                File imageFile = new File(sImagePath);
                // An existing local file needs no work; onPostExecute loads it.
                if (imageFile.exists()) {
                    return null;
                }

                IXoneApp appData = xoneApp.getAppData();
                if (appData == null)
                    return null;

                String fileUrl = appData.getDownloadFileURL();
                if (!TextUtils.isEmpty(fileUrl)) {
                    //  Download from the app's configured download URL
                    Utils.downloadFileSync(fileUrl, sImagePath);
                }

                return null;
            }

            //  Will download
            final StringBuilder sDownloadPath = new StringBuilder();
            if (!TextUtils.isEmpty(sCachePath))
                sDownloadPath.append("/").append(sCachePath);
            sDownloadPath.append(url.getFile());

            String sRelativePath = StringUtils.TrimFirstString(sDownloadPath.toString(), "/");
            xoneApp app = xoneApp.get();

            // A ".." segment in the URL skips the name-based path entirely, so the checksum-based
            // name below is used.
            String absolutePath = containsParentSegment(url.getFile()) ? null : Utils.getAbsolutePath(
                    app.getAppName(),
                    app.getExecutionPath(),
                    sRelativePath,
                    false);
            // Keeps the path when it has no query part, or cleans it to an image name. If that
            // yields nothing, the file is named by a checksum of the whole URL.
            if (TextUtils.isEmpty(sImagePath = getWellFormedImagePath(absolutePath))) {
                sImagePath = getImagePathFromUrl(sImageOriginal, sCachePath);
            }

            if (TextUtils.isEmpty(sImagePath))
                return null;

            // Holds the download target; it still points there even if sImagePath is later
            // switched to the error image.
            File file = new File(sImagePath);

            // Any download failure here goes to the outer catch and is returned to onPostExecute.
            if (!bUseCache) {
                //  Always re-download
                Utils.downloadFileSync(url.toString(), sImagePath);
            } else {
                //  Download when missing or older than one day
                if (!file.exists() ||
                        file.lastModified() < (Calendar.getInstance().getTimeInMillis() - (24 * 60 * 60 * 1000))) {
                    try {
                        Utils.downloadFileSync(url.toString(), sImagePath);
                    } catch (Exception ex) {
                        // Abort mode hands the failure to onPostExecute. Otherwise, a configured
                        // error image replaces the path, and the stale or missing file is left as
                        // it is.
                        if (bAbortOnError)
                            throw ex;

                        if (!TextUtils.isEmpty(sErrorImage)) {
                            xoneApp errorApp = xoneApp.get();
                            sImagePath = Utils.getAbsolutePath(
                                            errorApp,
                                            errorApp.getAppName(),
                                            errorApp.getExecutionPath(),
                                            sErrorImage,
                                            false,
                                            2);
                        }

                        ex.printStackTrace();
                    }
                } else {
                    //  Downloaded file check
                    if (file.length() == 0) {
                        //  Empty file, delete it and download again
                        if (!file.delete()) {
                            Utils.DebugLog("XOneAndroidFramework", ImageLoadAsyncTask.class.getSimpleName() + ", cannot delete file " + file.getAbsolutePath());
                        }
                        Utils.downloadFileSync(url.toString(), sImagePath);
                    }
                }
            }
            // Marks the cache directory so gallery apps skip its images.
            avoidAndroidGalleryScan(file);
        }
        catch (Exception e) {
            // Returned rather than thrown so onPostExecute can report it on the UI thread.
            return e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Exception error)	{
        try {
            // Rethrown so the single catch below handles background and loading errors alike.
            if (error != null)
                throw error;

            // The listener is served first. Listener tasks have no container, so the view branches
            // below are skipped for them.
            if (onImageLoadedListener != null) {
                loadBitmap(sImagePath, onImageLoadedListener);
            }

            View container = getContainer();
            // showImageView hands back the image view, which then receives the picture.
            if (container instanceof MainListImageContainer) {
                MainListImageContainer imageContainer = (MainListImageContainer)container;
                imageContainer.hideProgressBar();
                loadImagePicture(imageContainer.showImageView());

            } else  if (container instanceof LinearLayout) {
                // A new ImageView takes the place of the spinner added in onPreExecute.
                Context context = getContext();
                if (context == null)
                    return;

                ImageView imageView = new ImageView(context);
                ((LinearLayout) container).removeAllViews();
                ((LinearLayout) container).addView(imageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                loadImagePicture(imageView);

            } else if (container instanceof ImageView) {
                loadImagePicture((ImageView) container);
            }

        } catch (Exception e) {
            // Errors go to the hosting activity's handleError. When there is no container, and so
            // no activity, they are only printed.
            XoneBaseActivity activity = (XoneBaseActivity)getActivity();
            if (activity != null) {
                activity.handleError(e);

            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cast is unchecked; the type the caller expects decides T.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T getActivity() {
        return (T)getContext();
    }

    /**
     * Walks the ContextWrapper chain until it finds an Activity. If the chain ends first, the last
     * base context is returned, and that may not be an Activity.
     */
    public Context getContext() {
        View container = getContainer();
        if (container == null)
            return null;

        Context context = container.getContext();
        if (context instanceof Activity)
            return context;

        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * Null for listener tasks, or once the view has been garbage-collected.
     */
    public View getContainer() {
        return weakReferenceContainer == null ? null : weakReferenceContainer.get();
    }

    private void resizeLayout() {
        View container = getContainer();
        if (container == null)
            return;

        // These locals hide the fields: the height is the display height minus the status bar of
        // the activity's window.
        int nScreenHeight = com.pelvera.android.framework.xoneApp.getAppResources().getDisplayMetrics().heightPixels -
                            Utils.getStatusBarHeight(getActivity().getWindow());
        int nScreenWidth = com.pelvera.android.framework.xoneApp.getAppResources().getDisplayMetrics().widthPixels;

        // When no usable width is given, the default is the screen width minus 10 converted by
        // Utils.toPixels. A negative result becomes the screen width minus 50.
        int nRealWidth = Utils.getDimensionFromString(sWidth, (int) (nScreenWidth - Utils.toPixels(xoneApp.get(), 10.0f)));
        if (nRealWidth < 0)
            nRealWidth = nScreenWidth - 50;

        int nRealHeight = Utils.getDimensionFromString(sHeight, nScreenHeight);
        //  Must be > 0
        if (nRealHeight < 0) {
            // For example, a screen width of 1080 with nRealWidth 1030 gives 259200 / 1030 = 251
            // after integer division. A zero width gives a height of 0.
            nRealHeight = nRealWidth > 0 ? (240 * nScreenWidth) / nRealWidth : 0;
        }

        container.setMinimumHeight(nRealHeight);
        container.setMinimumWidth(nRealWidth);
    }

    /***
     *  Load the picture into the image view
     */
	private void loadImagePicture(final ImageView imageView) throws IOException {
        // Sizes are bounded by the fields nScreenWidth and nScreenHeight, not by the display. With
        // bKeepAspectRatio, 0 is passed as the height so that only the width constrains the
        // drawable.
        Drawable imagePicture;
        xoneApp app = xoneApp.get();

        //  Compute height and width
        int nActualWidth = Utils.getDimensionFromString(
                                    app,
                                    sWidth,
                                    app.getBaseWidth(),
                                    0,
                                    nScreenWidth,
                                    -1);

        int nActualHeight = Utils.getDimensionFromString(
                                    app,
                                    sHeight,
                                    app.getBaseHeight(),
                                    0,
                                    nScreenHeight,
                                    -1);

        if (TextUtils.isEmpty(sImagePath)) {
            // An empty path sets a null drawable, which clears the image view.
            imagePicture = null;

        } else {
            String sAppName = app.getAppName();
            String sAppPath = app.getExecutionPath();

            String sResourcesPath = Utils.getResourcesPath(sAppName, sAppPath, sImagePath);

            if (bKeepAspectRatio) {
                imagePicture = DrawUtils.loadExternalFixedDrawableFile(
                        app,
                        sAppPath,
                        sResourcesPath,
                        0,
                        nActualWidth,
                        0,
                        this.nFactor);
            } else {
                imagePicture = DrawUtils.loadExternalFixedDrawableFile(
                        app,
                        sAppPath,
                        sResourcesPath,
                        0,
                        nActualWidth,
                        nActualHeight,
                        this.nFactor);
            }

            // A null drawable raises an error only in abort mode. Otherwise the view is simply
            // cleared.
            if (imagePicture == null) {
                if (bAbortOnError)
                    throw new java.lang.NullPointerException("Cannot load image");
            }
        }

        // Fades the image in over 300 ms.
        AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
        fadeImage.setDuration(300);
        imageView.setAnimation(fadeImage);
        imageView.setImageDrawable(imagePicture);
	}

    /**
     * Decodes the downloaded file with 0, 0 as size arguments. A missing file or a null bitmap
     * means the listener is never called.
     */
    private void loadBitmap(String sImgPath, OnImageLoadedListener listener) throws Exception {
        File f = new File(sImgPath);
        if (!f.exists())
            return;

        if (listener == null)
            return;

        ImageSource source = ImageSource.uri(sImgPath).tilingEnabled();
        Bitmap bitmap = XoneImageDecoder.decode(
                                xoneApp.get(),
                                source.getUri(),
                                0,
                                0);
        if (bitmap != null) {
            listener.onImageLoaded(sImgKey, sImgPath, bitmap);
        }
    }

    /**
     * Gives a path ending in an image suffix unchanged. Otherwise it takes the first suffix, in
     * list order, found in the query and cuts just past it. Example: path "/img" with query
     * "id=graf.gif&h=140" gives "/img/id=graf.gif&h=140". The cut is 4 + 7 + 4 + 1 = 16
     * characters, giving "/img/id=graf.gif", where the +1 counts the inserted '/'.
     */
    private static String getImageCleanPath(URL url) {
        final String[] suffixList =
        {
            ".jpg",
            ".png",
            ".gif",
            ".bmp"
        };

        String sPath = url.getPath().toLowerCase(Locale.US);
        String sQuery = url.getQuery().toLowerCase(Locale.US);

        int nIndex;
        String sSuffix;

        for (String suffix : suffixList) {
            if (sPath.endsWith(suffix))
                return sPath;
        }

        for (String suffix : suffixList) {
            sSuffix = suffix;

            if ((nIndex = sQuery.indexOf(sSuffix)) < 0)
                continue;

            //  This URL has a extension!
            //  ?/graf_AB_CUR_PIE1Y.gif=w10&d=&p=118761394743754526&h=140"
            //  Get the url, append the query and truncate
            StringBuilder sb = new StringBuilder();
            sb.append(sPath);
            sb.append("/");
            sb.append(sQuery);

            return Utils.getWellFormedFilePath(sb.toString().substring(0, sPath.length() + nIndex + sSuffix.length() + 1));
        }

        return null;
    }

    /**
     * File.toURL turns a '?' in the name into a query. getFile then differs from getPath, and the
     * name is cleaned. An unchanged path is returned as it was.
     */
    private static String getWellFormedImagePath(String sPathToScan) {
        if (TextUtils.isEmpty(sPathToScan))
            return null;

        File f = new File(sPathToScan);
        URL url;

        try {
            url = f.toURL();
        } catch (MalformedURLException e) {
            return null;
        }

        if (TextUtils.equals(url.getFile(), url.getPath())) {
            return sPathToScan; //  Correct URI
        }

        return getImageCleanPath(url);
    }

    //	The following function normally returns the filename and,
    //  only if not matching image! truncate query string
	public static String getImagePath(String sImagePath, String sCachePath) {
		try {
			URL url = new URL(sImagePath);
			if (!url.getProtocol().startsWith("http")) {
				return sImagePath; //  Not an HTTP address
			}

			String imagePathFromURL = getImagePathFromFileNameInUrl(url, sImagePath, sCachePath);
			if (!TextUtils.isEmpty(imagePathFromURL))
				return imagePathFromURL;

			return getImagePathFromUrl(sImagePath, sCachePath);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sImagePath;
	}

    private static String getImagePathFromUrl(String sImagePath, String sCachePath) {
        try {
            // A crc32 of the whole URL string gives a stable file name, so the same URL always
            // maps to the same cache file.
            String sName = Utils.getStringChecksum(sImagePath, "crc32", true);
            // A null cache path leaves just the checksum name.
            String sRelativePath = new File(sCachePath, sName).getPath();
            xoneApp app = xoneApp.get();

            return getWellFormedImagePath(
                        Utils.getAbsolutePath(
                                            app.getAppName(),
                                            app.getExecutionPath(),
                                            sRelativePath,
                                            false));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception; the input string itself is returned as the path.
        return sImagePath;
    }

    private static String getImagePathFromFileNameInUrl(URL url, String sImagePath, String sCachePath) {
        try {
            // A ".." segment returns null, so getImagePath falls through to the checksum name.
            if (containsParentSegment(url.getFile()))
                return null;

            // Builds the same cache-relative name as doInBackground: the cache path plus the URL's
            // file part, passed through TrimFirstString with "/".
            StringBuilder sDownloadPath = new StringBuilder();
            if (!TextUtils.isEmpty(sCachePath))
                sDownloadPath.append("/").append(sCachePath);

            sDownloadPath.append(url.getFile());
            String sRelativePath = StringUtils.TrimFirstString(sDownloadPath.toString(), "/");

            xoneApp app = xoneApp.get();

            return getWellFormedImagePath(
                        Utils.getAbsolutePath(
                                            app.getAppName(),
                                            app.getExecutionPath(),
                                            sRelativePath,
                                            false));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sImagePath;
    }

    private static boolean containsParentSegment(String sPath) {
        if (sPath == null)
            return false;

        // Splits on both '/' and '\'. "a/../b" matches, while "a..b" does not.
        for (String sSegment : sPath.split("[/\\\\]")) {
            if ("..".equals(sSegment))
                return true;
        }
        return false;
    }

	/**
	 * Null signals a malformed string, which doInBackground treats as a local path.
	 */
	private static URL SafeGetUrl(String sUrl) {
		try {
			return new URL(sUrl);
			
		} catch (MalformedURLException e) {
			return null;
		}
	}

    /***
     *  Create .nomedia file associated to created file to avoid read it in Android-like gallery apps
     */
    private static void avoidAndroidGalleryScan(File killGallery) {
        // Works only on existing files whose lower-cased absolute path contains "cache/media". It
        // creates a single ".nomedia" in the parent directory, and a failure to create it is only
        // printed.
        if (killGallery == null)
            return;

        if (!killGallery.exists() || killGallery.isDirectory())
            return;

        String sKillGallery = killGallery.getAbsolutePath();
        if (TextUtils.isEmpty(sKillGallery))
            return;

        String sName = sKillGallery.toLowerCase(Locale.US);
        if (!sName.contains("cache/media"))
            return; //  Only for cache ad hoc

        File fileDirectory = killGallery.getParentFile();
        if (fileDirectory == null)
            return;

        File file = new File(fileDirectory, ".nomedia");
        if (file.exists())
            return; //  Nothing to do...

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
