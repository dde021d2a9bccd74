/*
 * Loads images for a paged grid on a background thread and hands them to the UI thread in
 * row-sized batches. Each page number maps to a queue of ImageActionStruct requests in mapActions.
 * For each request, http(s) images are fetched into a "cache/media" folder, other paths are
 * resolved against the app, and the file is decoded at its requested size. The current page is
 * drained first, then its neighbours up to nPageSize pages on each side. Bitmaps shown on the UI
 * thread are recorded per page in the caller's shared mapBitmaps. changeCycle, StartCycle,
 * StopCycle and LongStopCycle pause and resume the loop, which idles on its own thread's monitor
 * until woken.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.StringUtils;

public class ViewDispatcherTask extends AsyncTask<Void, ImageActionStruct, Exception>
        implements IDisposable {
    private static final String TAG = "GridPageViewViewDispatcherTask";

    private final IXoneAndroidApp app;
    private final int nPageSize;
    private final int nColumns;
    private final int nBaseWidth;
    private final int nBaseHeight;
    private final int nScreenWidth;
    private final int nScreenHeight;

    /**
     * Set true while onProgressUpdate runs on the UI thread; after each publish the background
     * thread polls it every 50 ms until the UI pass is over.
     */
    private boolean bIsUiRunning;

    private Timer timer;
    /**
     * While true, the main loop idles on the thread monitor and neighbour-page draining stops at
     * its next check.
     */
    private boolean bPauseCycle;
    /**
     * Lets the current-page loop keep going even while paused; reset to false after every
     * current-page pass.
     */
    private boolean bOnlyCurrentPage;
    /**
     * Captured in doInBackground; its monitor is the one that the wait and wakeBackgroundThread's
     * notifyAll share, and it is null until the task starts.
     */
    private Thread backgroundAsyncTaskThread;

    /**
     * Page loaded first on each pass; neighbour pages are counted outward from it.
     */
    private int nCurrentPage;
    /**
     * Its size bounds the forward neighbour pages, an empty list makes the loop idle, and
     * RemoveActions acts only on pages listed here.
     */
    private final CopyOnWriteArrayList<Integer> lstPages;
    /**
     * Page number to queue of pending requests; each queue is consumed from its head.
     */
    private final ConcurrentHashMap<Integer,
            CopyOnWriteArrayList<ImageActionStruct>> mapActions;
    /**
     * Supplied by the caller and shared with it; RemoveActions recycles the bitmaps recorded here
     * for a page.
     */
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> mapBitmaps;

    /**
     * When true, each loop iteration sleeps 100 ms and the sixth iteration ends the task.
     */
    private final boolean bSoftCancel;

    /**
     * Base width and height are read from the app once, here; the Timer is created here so the
     * first changeCycle or StartCycle has one to cancel.
     */
    public ViewDispatcherTask(IXoneAndroidApp _app,
                              ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> _mapBitmaps,
                              int _nPageSize, int _nColumns,
                              int _nScreenWidth, int _nScreenHeight) {
        lstPages = new CopyOnWriteArrayList<>();
        mapActions = new ConcurrentHashMap<>();

        timer = new Timer();
        nCurrentPage = 0;

        app = _app;
        nPageSize = _nPageSize;
        nColumns = _nColumns;
        mapBitmaps = _mapBitmaps;
        nBaseWidth = app.getBaseWidth();
        nBaseHeight = app.getBaseHeight();
        nScreenWidth = _nScreenWidth;
        nScreenHeight = _nScreenHeight;

        bPauseCycle = false;
        bOnlyCurrentPage = false;
        bSoftCancel = false;
    }

    @SuppressWarnings("WeakerAccess")
    private synchronized void cleanBitmapList(CopyOnWriteArrayList<Bitmap> arrBmps) {
        if (arrBmps == null)
            return;

        for(Bitmap bmp : arrBmps)
            Utils.recycleBitmapSafely(bmp);

        arrBmps.clear();
    }

    /**
     * Drops the pending queue of a page and recycles the bitmaps already shown for it; does
     * nothing for a page that is not in lstPages.
     */
    public synchronized void RemoveActions(Integer nPage) {
        if (!lstPages.contains(nPage))
            return;

        mapActions.remove(nPage);
        cleanBitmapList(mapBitmaps.get(nPage));
    }

    @SuppressWarnings("unused")
    public synchronized void setCurrentPage(int nNewPage) {
        nCurrentPage = nNewPage;
    }

    /**
     * A percentage size has nothing to be a percentage of when the parent size is negative, so
     * that case becomes 0; for example "50%" with parent width -1 gives width 0. Any other value
     * is resolved by Utils.getDimensionFromString from the base, parent and screen sizes.
     */
    private Bitmap loadBitmap(String imgPath,
                              String strWidth, String strHeight,
                              int nBaseWidth, int nBaseHeight,
                              int nParentWidth, int nParentHeight,
                              int nScreenWidth, int nScreenHeight) {
        int nWidth;
        if (!TextUtils.isEmpty(strWidth) && strWidth.endsWith("%") && nParentWidth < 0) {
            nWidth = 0;
        } else {
            nWidth =
                    Utils.getDimensionFromString(xoneApp.get(), strWidth,
                            nBaseWidth, nParentWidth, nScreenWidth);
        }

        // A negative resolved width is clamped to zero before decoding.
        if (nWidth < 0)
            nWidth = 0;

        int nHeight;
        if (!TextUtils.isEmpty(strHeight) && strHeight.endsWith("%") && nParentHeight < 0) {
            nHeight = 0;
        } else {
            nHeight =
                    Utils.getDimensionFromString(xoneApp.get(), strHeight,
                            nBaseHeight, nParentHeight, nScreenHeight);
        }

        return PicturesUtils.getPicture(new File(imgPath), nWidth, nHeight, false);
    }

    private void addBitmapToList(int nPage, Bitmap bmp) {
        CopyOnWriteArrayList<Bitmap> arrBmps = mapBitmaps.get(nPage);
        if (arrBmps == null) {
            arrBmps = new CopyOnWriteArrayList<>();
            mapBitmaps.put(nPage, arrBmps);
        }

        arrBmps.add(bmp);
    }

    @Override
    protected void onProgressUpdate(ImageActionStruct... values) {
        super.onProgressUpdate(values);

        try {
            bIsUiRunning = true;

            if (values == null)
                return;

            for (ImageActionStruct value : values) {
                // Without a kept aspect ratio the image is stretched to fill the view.
                if (!value.bKeepAspectRatio) {
                    value.vImage.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                if (value.bitmap != null) {
                    value.vImage.setImageBitmap(value.bitmap);
                    // The view's minimum size follows the bitmap's pixel size, so the cell is at
                    // least as large as the decoded image.
                    value.vImage.setMinimumHeight(value.bitmap.getHeight());
                    value.vImage.setMinimumWidth(value.bitmap.getWidth());

                    try {
                        // Bitmaps are recorded per page only once they are on screen, so
                        // RemoveActions can later recycle what the grid shows.
                        if (mapBitmaps != null && value.bitmap != null)
                            addBitmapToList(value.nPage, value.bitmap);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Drops the struct's references to the bitmap and view once applied, so the queued
                // request no longer holds them.
                value.bitmap = null;
                value.vImage = null;
            }
        } finally {
            bIsUiRunning = false;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private static String getImageCleanPath(URL url) {
        String sFilePath = url.getPath().toLowerCase();
        String sFileQuery = url.getQuery().toLowerCase();

        String[] sExtensions = new String[] { ".jpg", ".png", ".gif", ".bmp" };
        for (String sExt : sExtensions) {
            if (sFilePath.endsWith(sExt)) {
                return sFilePath;
            }
        }

        // Example: path "/cache/media/img.php" (20 chars) and query "f=pic.png", where ".png" is
        // at index 5. The joined string is cut at 20+5+4+1=30, the +1 being the added "/", which
        // keeps everything up to ".png".
        for (String sExt : sExtensions) {
            int nIndex = sFileQuery.indexOf(sExt);
            if (nIndex >= 0) {
                String sWellFormedPath = sFilePath + "/" + sFileQuery;

                sWellFormedPath =
                        sWellFormedPath.substring(0, sFilePath.length() + nIndex + sExt.length() + 1);

                return Utils.getWellFormedFilePath(sWellFormedPath);
            }
        }

        // Fallback: if the path names an existing file, its folder is used; otherwise the path
        // itself is the folder. The file name is the text after the last '=', so "id=7&name=photo"
        // gives "photo".
        File file = new File (sFilePath);
        if (file.isFile()) {
            file = file.getParentFile();
        }

        int nLastIndex = sFileQuery.lastIndexOf('=');
        if (nLastIndex == -1) {
            // A query with no '=' has no file name to take.
            throw new IllegalArgumentException();
        }

        String sFileName = sFileQuery.substring(nLastIndex + 1);

        return file.getAbsolutePath() + '/' + sFileName;
    }

    @SuppressWarnings("WeakerAccess")
    public static String getWellFormedImagePath(String sFilePath)
            throws MalformedURLException {
        File file = new File(sFilePath);
        URL url = file.toURI().toURL();
        if (TextUtils.equals(url.getFile(), url.getPath())) {
            return sFilePath;
        }

        return getImageCleanPath(url);
    }

    /**
     * Rebuilds the URL through the multi-argument URI constructor, which quotes characters that
     * are illegal in a URI, such as spaces; on any failure the original URL is used.
     */
    private static URL getWellFormedURL(URL url) {
        try {
            URI uri = new URI(url.getProtocol(), url.getUserInfo(),
                    url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), url.getRef());

            return uri.toURL();
        } catch (Exception e) {
            e.printStackTrace();

            return url;
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Appending the separator stops
     * "/x/cache/media2" from matching the base "/x/cache/media". The prefix test ignores case.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String sBase = base.getCanonicalPath();
        String sFile = file.getCanonicalPath();
        if (!sBase.endsWith(File.separator)) {
            sBase = sBase + File.separator;
        }

        return sFile.regionMatches(true, 0, sBase, 0, sBase.length());
    }

    /**
     * Returns the absolute path of an existing regular file for the request, or null when there is
     * none, when the path falls outside the cache, or when the task is cancelled.
     */
    private String downloadImage(ImageActionStruct action, String sAppName, String sExecutionPath)
            throws Exception {
        String imgPath = action.sImagePath;
        long nCacheTimeout = action.nCacheTimeout;

        URL url;
        try {
            url = new URL(imgPath);
        } catch (Exception e) {
            url = null;
        }

        // The prefix test accepts both http and https.
        if (url != null && url.getProtocol().startsWith("http")) {
            StringBuilder sbPath = new StringBuilder();
            final String sCacheUrl = "cache/media";
            if (!TextUtils.isEmpty(sCacheUrl)) {
                sbPath.append("/");
                sbPath.append(sCacheUrl);
            }

            // The URL's path and query are mapped under the cache folder, so each distinct remote
            // URL gets its own cache file.
            sbPath.append(url.getFile());

            final String sAbsPath = Utils.getAbsolutePath(sAppName,
                                                          sExecutionPath,
                                                          StringUtils.TrimFirstString(sbPath.toString(), "/"),
                                                          false);

            imgPath = getWellFormedImagePath(sAbsPath);

            final String sCacheBase = Utils.getAbsolutePath(sAppName,
                                                            sExecutionPath,
                                                            sCacheUrl,
                                                            false);
            // Rejects cache paths that resolve outside the cache folder, for example URL paths
            // containing "..".
            if (TextUtils.isEmpty(sCacheBase) || TextUtils.isEmpty(imgPath) ||
                    !isInsideFolder(new File(sCacheBase), new File(imgPath))) {
                Utils.DebugLog("XOneAndroidFramework", "ViewDispatcherTask(): image path outside cache folder");

                return null;
            }

            File imgFile = new File(imgPath);

            if (isCancelled())
                return null;

            // Downloads when the file is missing or stale; a negative timeout means a cached file
            // never expires. Example: timeout 10 refreshes files last modified more than 600000 ms
            // ago.
            if (!imgFile.exists() ||
                    (nCacheTimeout >= 0 &&
                            imgFile.lastModified() <
                                    (Calendar.getInstance().getTimeInMillis() -
                                            (nCacheTimeout * 60 * 1000)))) {

                Utils.downloadFileSync(getWellFormedURL(url), imgPath);
            }

            // An empty file after the first download is deleted and fetched once more.
            if (imgFile.length() == 0) {
                if (imgFile.exists()) {
                    if (!imgFile.delete()) {
                        throw
                                new IOException("Cannot delete file " +
                                        imgFile.getAbsolutePath());
                    }
                }

                Utils.downloadFileSync(getWellFormedURL(url), imgPath);
            }

            if (isCancelled())
                return null;
        } else {
            // Non-http paths are resolved with the app's own name and execution path rather than
            // the method's parameters.
            imgPath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), imgPath, false);
        }

        if (TextUtils.isEmpty(imgPath)) {
            Utils.DebugLog("XOneAndroidFramework", "ViewDispatcherTask(): imgPath == null");

            return null;
        } else {
            imgPath = new File(imgPath).getAbsolutePath();
        }

        // Only an existing regular file counts as a result.
        if (new File(imgPath).exists() && new File(imgPath).isFile()) {
            return imgPath;
        }

        return null;
    }

    @SuppressWarnings("WeakerAccess")
    private synchronized void doPageContent(List<ImageActionStruct> lstPending, int nSelectedPage)
            throws Exception {
        if (!mapActions.containsKey(nSelectedPage))
            return;

        final CopyOnWriteArrayList<ImageActionStruct> arrPageActions =
                mapActions.get(nSelectedPage);

        if (arrPageActions == null || arrPageActions.size() <= 0)
            return;

        while (arrPageActions.size() > 0 && !isCancelled() && !bPauseCycle) {
            final ImageActionStruct action = arrPageActions.get(0);

            final String imgPath =
                    downloadImage(action,
                                        app.getAppName(),
                                        app.getExecutionPath());

            if (!TextUtils.isEmpty(imgPath)) {
                Bitmap bmp = loadBitmap(imgPath,
                        action.sWidth, action.sHeight,
                        nBaseWidth, nBaseHeight, action.nParentWidth,
                        action.nParentHeight, nScreenWidth,
                        nScreenHeight);

                action.bitmap = bmp;
                action.nPage = nSelectedPage;

                lstPending.add(action);
            }

            // Publishes one batch per grid row; for example, with 3 columns every third loaded
            // image triggers a UI update.
            if (lstPending.size() >= nColumns) {
                publishProgress(lstPending.toArray(new ImageActionStruct[0]));

                while (bIsUiRunning) {
                    Thread.sleep(50);
                }

                lstPending.clear();
            }

            // A request is removed only after it is handled, so an exception leaves it at the head
            // of its queue; requests that yield no file are still dropped.
            arrPageActions.remove(0);
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        {
            backgroundAsyncTaskThread = Thread.currentThread();
            backgroundAsyncTaskThread.setName("GridPageViewViewDispatcherTask");

            try {
                {
                    final List<ImageActionStruct> lstPending = new CopyOnWriteArrayList<>();

                    int nSoftCancelWait = 0;
                    while (!isCancelled()) {
                        // Idles when paused or when no page or action is registered.
                        if (bPauseCycle ||
                                mapActions.size() <= 0 ||
                                lstPages.size() <= 0) {
                            // Idles on the thread's own monitor until it is notified. The state is
                            // checked again under that monitor so a wake-up is not missed.
                            final Thread currentThread = Thread.currentThread();
                            synchronized (currentThread) {
                                if (bPauseCycle ||
                                        mapActions.size() <= 0 ||
                                        lstPages.size() <= 0) {
                                    currentThread.wait();
                                }
                            }
                        } else {
                            // Snapshots the current page so that one pass uses one queue even if
                            // setCurrentPage runs meanwhile.
                            int nCurrent = nCurrentPage;

                            if (mapActions.containsKey(nCurrent)) {
                                final CopyOnWriteArrayList<ImageActionStruct> arrCurrentActions =
                                        mapActions.get(nCurrent);

                                if (arrCurrentActions != null && arrCurrentActions.size() > 0) {
                                    while (arrCurrentActions.size() > 0 &&
                                            !isCancelled() &&
                                            (!bPauseCycle || bOnlyCurrentPage)) {
                                        final ImageActionStruct action = arrCurrentActions.get(0);

                                        final String imgPath =
                                                downloadImage(action,
                                                        app.getAppName(),
                                                        app.getExecutionPath());

                                        if (!TextUtils.isEmpty(imgPath)) {
                                            final Bitmap bmp =
                                                    loadBitmap(imgPath, action.sWidth, action.sHeight,
                                                            nBaseWidth, nBaseHeight, action.nParentWidth,
                                                            action.nParentHeight, nScreenWidth, nScreenHeight);

                                            action.bitmap = bmp;
                                            action.nPage = nCurrent;

                                            lstPending.add(action);
                                        }

                                        if (lstPending.size() >= nColumns) {
                                            publishProgress(lstPending.toArray(new ImageActionStruct[0]));

                                            while (bIsUiRunning) {
                                                Thread.sleep(50);
                                            }

                                            lstPending.clear();
                                        }

                                        arrCurrentActions.remove(0);
                                    }
                                }
                            }

                            // Flushes a partial row before moving to the neighbour pages.
                            if (!isCancelled() && lstPending.size() > 0) {
                                publishProgress(lstPending.toArray(new ImageActionStruct[0]));
                                lstPending.clear();
                            }

                            bOnlyCurrentPage = false;

                            // Alternates forward and back. Example: current page 2, nPageSize 2
                            // and 5 listed pages give the order 3, 1, 4, 0.
                            for (int i = 0; i < nPageSize; i++) {
                                if ((nCurrentPage + i + 1) < lstPages.size()) {
                                    doPageContent(lstPending, nCurrentPage + i + 1);
                                }

                                if ((nCurrentPage - i - 1) >= 0) {
                                    doPageContent(lstPending, nCurrentPage - i - 1);
                                }

                                if (isCancelled() || bPauseCycle) {
                                    break;
                                }
                            }

                            if (!isCancelled() && lstPending.size() > 0) {
                                publishProgress(lstPending.toArray(new ImageActionStruct[0]));
                                lstPending.clear();
                            }
                        }

                        // Iterations 1 to 5 continue after sleeping; the sixth, or an interrupted
                        // sleep, ends the loop.
                        if (bSoftCancel) {
                            nSoftCancelWait++;

                            try {
                                Thread.sleep(100);

                                if (nSoftCancelWait <= 5) {
                                    continue;
                                }
                            } catch (InterruptedException ex) {
                                // DO NOTHING
                            }

                            break;
                        }
                    }
                }
            }
            catch (InterruptedException ex) {
                Utils.DebugLog("XOneAndroidFramework", "ViewDispatcherTask(): Stopped by an interrupt");
            } catch (Exception ex) {
                return ex;
            }

            return null;
        }
    }

    /**
     * Pauses at once and lets StartCycle resume 300 ms later; calling it again within that time
     * pushes the resume back.
     */
    public void StopCycle() {
        changeCycle(true);
        StartCycle();
    }

    /**
     * cancel(true) interrupts the background thread, and the wake-up lets a waiting loop see the
     * cancellation; the timer is stopped so no resume can follow.
     */
    public void LongStopCycle() {
        cancel(true);

        wakeBackgroundThread();

        timer.cancel();
        timer.purge();
        bPauseCycle = true;
        bOnlyCurrentPage = true;
    }

    /**
     * Any pending timed resume is cancelled first, so an explicit call wins over a scheduled one;
     * only resuming needs to wake the thread.
     */
    public synchronized void changeCycle(boolean bStop) {
        timer.cancel();
        timer.purge();
        bPauseCycle = bStop;
        if (!bStop)
            wakeBackgroundThread();
    }

    /**
     * notifyAll on the same monitor that doInBackground waits on; does nothing before the task has
     * started.
     */
    private void wakeBackgroundThread() {
        final Thread thread = backgroundAsyncTaskThread;
        if (thread != null) {
            synchronized (thread) {
                thread.notifyAll();
            }
        }
    }

    /**
     * Schedules changeCycle(false) to run after 300 ms on the timer thread.
     */
    public synchronized void StartCycle() {
        timer.cancel();
        timer.purge();
        // A cancelled Timer cannot schedule new tasks
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                changeCycle(false);
            }
        }, 300);
    }

    @Override
    protected void onCancelled() {
        dispose();
    }

    @Override
    protected void onPostExecute(Exception result) {
        if (result != null)
            result.printStackTrace();

        dispose();
    }

    @Override
    public boolean dispose() {
        lstPages.clear();
        mapActions.clear();
        mapBitmaps.clear();
        timer.cancel();
        timer.purge();

        return true;
    }
}
