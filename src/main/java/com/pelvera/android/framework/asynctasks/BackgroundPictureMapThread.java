/*
 * Loads the records of a data collection in the background and feeds them in small batches to a
 * picture-map list adapter, starting one image load per distinct icon path. onPreExecute prepares
 * the collection view and clears the adapter on a full refresh. doInBackground combines the
 * collection's own filter with the view's filter and picks a load path: loadItemsWithLoadAll reads
 * by index from a loaded collection, and loadItemsWithStartBrowse pages through a cursor from the
 * view's last index. Built items reach onProgressUpdate on the UI thread through publishProgress,
 * and onPostExecute sets the end-of-records flag and the footer state. The view is held weakly,
 * and losing it counts as cancellation at every stage; dispose drops per-run state at the end.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.interfaces.OnImageLoadedListener;
import com.pelvera.android.framework.views.picturemap.XonePictureItemProperties;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

/**
 * Progress values are PublishObject instances. The task returns nothing; results reach the view
 * through the adapter and the view's setters.
 */
public class BackgroundPictureMapThread extends AsyncTask<Boolean, Object, Void> {
    private static final String TAG = "BackgroundPictureMapThread";
    private final IXoneListAdapter listAdapter;

    /**
     * Pairs a built list item with its loop position nCount, so a batch can go to the UI thread as
     * one progress array.
     */
    static class PublishObject {
        public ListItemCachedV3 Item;
        public int nIndex;
        PublishObject(int nIndex, ListItemCachedV3 item) {
            this.nIndex = nIndex;
            this.Item = item;
        }
    }

    /**
     * Icon paths whose image load has already been started in this run, so each distinct icon or
     * touch icon is requested once. It is cleared at the start of doInBackground.
     */
    private final ArrayList<String> lstIcons;
    private ListDataHolderV3 listDataHolderV3 = null;
    private IXoneCollection dataCollection;
    private final XoneDataLayout dataLayout;
    private final Map<String, String> mapPictureProperties;
    /**
     * Record position the browse resumes from. It is read from the view in the constructor and
     * again in onPreExecute, after a refresh may have reset it to 0. The browse path advances it
     * per record, and it is written back to the view when loading finishes.
     */
    private int nLastIndexObject;
    /**
     * Upper bound of the browse loop. Because the loop runs while nCount <= nMaxRecordsBlock, one
     * block visits up to nMaxRecordsBlock + 1 records, for example 21 for a value of 20.
     */
    private final int nMaxRecordsBlock;
    /**
     * Set in the background by either load path and copied to the view in onPostExecute. It is
     * true once the cursor has run past the last record, and always true after a load-all pass.
     */
    private boolean bRecordsEof;
    private final WeakReference<ICollectionListView> weakReferenceCollectionView;
    private final boolean bRefresh;
    /**
     * Comma-separated positions to rebuild instead of appending a new block, for example "3,7".
     * When it is empty, the task loads the next block and advances nLastIndexObject.
     */
    private String sRefreshIndex;
    /**
     * Raised at the start of doInBackground and lowered by dispose, so callers can tell whether a
     * run is in progress.
     */
    private boolean bIsExecuting;
    /**
     * Extra filter taken from the view. It is ANDed with the collection's own filter only while
     * the load runs.
     */
    private String sFilter;
    /**
     * Alternating row colours read from collection properties. They apply only when both are set
     * and the item has no colour of its own.
     */
    private String sCellEvenColor;
    private String sCellOddColor;

    public boolean isExecuting() {
        return bIsExecuting;
    }

    /**
     * Captures the view's current last index and filter at construction. The view is only weakly
     * referenced, so it can be collected while the task still runs.
     */
    public BackgroundPictureMapThread(ICollectionListView collectionView, IXoneCollection dataCollection,
                                      XoneDataLayout dataLayout, IXoneListAdapter listAdapter,
                                      Map<String, String> mapPictureProperties, boolean bRefresh,
                                      String sRefreshIndex, int nMaxRecordsBlock) {
        weakReferenceCollectionView = new WeakReference<>(collectionView);
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.listAdapter = listAdapter;
        this.mapPictureProperties = mapPictureProperties;
        this.bRefresh = bRefresh;
        this.sRefreshIndex = sRefreshIndex;
        this.nMaxRecordsBlock = nMaxRecordsBlock;
        nLastIndexObject = collectionView.getLastIndexObjectView();
        sFilter = collectionView.getFilter();
        this.bIsExecuting = false;

        lstIcons = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ICollectionListView collectionView = getCollectionView();
        // With the view gone there is nothing to prepare. The task still runs, but
        // isCancelledExtended will report it as cancelled.
        if (collectionView == null) {
            return;
        }
        if (!isCancelledExtended()) {
            collectionView.setIsListViewRefreshing(true);
            // The adapter and footer are reset only for block loads. A refresh of specific indexes
            // keeps the existing items.
            if (TextUtils.isEmpty(sRefreshIndex)) {
                if (bRefresh) {
                    // A full refresh starts from scratch: the adapter is emptied and the view's
                    // last index and end-of-records flag are reset, so the browse starts again at
                    // record 0.
                    listAdapter.clear();
                    collectionView.setLastIndexObjectView(0);
                    collectionView.setRecordsEof(false);
                }
                collectionView.refreshFooter(0);
            }
        }
        // Re-read after a possible reset above, so a refresh load starts at 0 rather than at the
        // value captured in the constructor.
        nLastIndexObject = collectionView.getLastIndexObjectView();
    }

    @Override
    protected Void doInBackground(Boolean... booleans) {
        // The worker thread is renamed with the collection name appended after "::", or gets the
        // bare tag when there is no collection.
        if (dataCollection == null) {
            Thread.currentThread().setName(TAG);
        } else {
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
        }

        try {
            this.bIsExecuting = true;
            lstIcons.clear();

            String sPrevFilter = null;
            IXoneCollection filteredCollection = null;
            try {
                if (dataCollection != null) {
                    sCellEvenColor = dataCollection.CollPropertyValue("cell-even-color");
                    sCellOddColor = dataCollection.CollPropertyValue("cell-odd-color");

                    // Builds the effective filter by wrapping each non-empty part in parentheses.
                    // A collection filter "a=1" and a view filter "b=2" give "(a=1) AND (b=2)".
                    // With one part only, no AND is added.
                    final StringBuilder sbFilterCombined = new StringBuilder();
                    sPrevFilter = dataCollection.getFilter();
                    filteredCollection = dataCollection;
                    final boolean bIsNullOrEmpty = TextUtils.isEmpty(sPrevFilter);
                    if (!bIsNullOrEmpty) {
                        sbFilterCombined.append("(");
                        sbFilterCombined.append(sPrevFilter);
                        sbFilterCombined.append(")");
                    }
                    if (!TextUtils.isEmpty(sFilter)) {
                        if (sbFilterCombined.length() > 0) {
                            sbFilterCombined.append(" AND ");
                        }
                        sbFilterCombined.append("(");
                        sbFilterCombined.append(sFilter);
                        sbFilterCombined.append(")");
                    }
                    // The collection is changed in place. The finally block restores sPrevFilter,
                    // so the collection's own filter survives this load, including on error or
                    // early return.
                    dataCollection.setFilter(sbFilterCombined.toString());
                    if (isCancelledExtended()) {
                        return null;
                    }

                    // "loadall" defaults to false. With it set, or when the owner object is new,
                    // records are read by index from a loaded collection instead of through a
                    // browse cursor.
                    boolean bLoadAll = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false);
                    // Emptied before loading so items from an earlier filter are not reused; kept
                    // when the load will be skipped.
                    if (!(isNewContentObject() || (bLoadAll && StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)))) {
                        dataCollection.Clear();
                    }

                    if (bLoadAll || isNewContentObject()) {
                        loadItemsWithLoadAll();
                    } else {
                        loadItemsWithStartBrowse();
                    }
                }
            } catch (Exception e) {
                // Load errors are shown to the user in a message box. The application's recorded
                // error description is preferred over the exception message.
                final IXoneApp app = xoneApp.getAppData();
                if (app != null && app.getError() != null && !TextUtils.isEmpty(app.getError().getDescription())) {
                    xoneApp.get().showMessageBox(-1, "Error", app.getError().getDescription(), "##DEFAULT##", "##DEFAULT##", 1);
                } else {
                    xoneApp.get().showMessageBox(-1, "Error", e.getMessage(), "##DEFAULT##", "##DEFAULT##", 1);
                }
            } finally {
                if (filteredCollection != null) {
                    filteredCollection.setFilter(sPrevFilter);
                }
            }
        } catch (Exception e) {
            // Catches failures from the error handling itself, so doInBackground always returns
            // normally.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        try {
            // Runs on the UI thread for each published batch. A batch that arrives after the view
            // is gone or the task is cancelled is dropped.
            ICollectionListView collectionView = getCollectionView();
            if (collectionView == null) {
                return;
            }

            if (isCancelledExtended()) {
                return;
            }

            for (Object objValue : values) {
                if (objValue instanceof PublishObject) {
                    PublishObject publishObject = (PublishObject) objValue;
                    ListItemCachedV3 itemProperties = publishObject.Item;
                    // Items are added to the adapter in publish order, before their icons are
                    // requested.
                    listAdapter.addItem(itemProperties);

                    if (itemProperties instanceof XonePictureItemProperties) {
                        XonePictureItemProperties picProperties = (XonePictureItemProperties) itemProperties;

                        // The icon and the touch icon each start their own image load, once per
                        // distinct path in this run. Keys carry the prefix ##OFF## for the icon
                        // and ##ON## for the touch icon. The view must implement
                        // OnImageLoadedListener; otherwise the cast throws and the catch below
                        // swallows the rest of the batch.
                        if (!TextUtils.isEmpty(picProperties.getIcon())) {
                            if (!lstIcons.contains(picProperties.getIcon())) {
                                lstIcons.add(picProperties.getIcon());
                                final ImageLoadAsyncTask imageLoadAsyncTask =
                                        new ImageLoadAsyncTask("##OFF##" + picProperties.getIcon(),
                                                Utils.getPathFromAllResources(xoneApp.get().getAppName(),
                                                    xoneApp.get().getExecutionPath(),
                                                    picProperties.getIcon()),
                                                (OnImageLoadedListener) collectionView,
                                                "", "", "",
                                                false,
                                                false,
                                                true,
                                                ""
                                        );
                                // Where the thread pool executor exists, image loads run on it, so
                                // they proceed in parallel instead of queuing behind other tasks
                                // on the serial executor.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    imageLoadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    imageLoadAsyncTask.execute();
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(picProperties.getIconTouch())) {
                            if (!lstIcons.contains(picProperties.getIconTouch())) {
                                lstIcons.add(picProperties.getIconTouch());

                                final ImageLoadAsyncTask imageLoadAsyncTask =
                                        new ImageLoadAsyncTask("##ON##" + picProperties.getIconTouch(),
                                                Utils.getPathFromAllResources(xoneApp.get().getAppName(),
                                                    xoneApp.get().getExecutionPath(),
                                                    picProperties.getIconTouch()),
                                                (OnImageLoadedListener) collectionView,
                                                "", "", "",
                                                false,
                                                false,
                                                true,
                                                ""
                                        );
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    imageLoadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    imageLoadAsyncTask.execute();
                                }
                            }
                        }
                    }
                }
            }

            // Footer state 0 is pushed after every batch of a block load. Refresh loads leave the
            // footer alone until completion.
            if (TextUtils.isEmpty(sRefreshIndex)) {
                collectionView.updateFooterState(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            // A cancelled or view-less run skips the view updates, but the finally block still
            // calls dispose.
            if (isCancelledExtended()) {
                return;
            }

            final ICollectionListView collectionView = getCollectionView();
            if (collectionView != null) {
                collectionView.setRecordsEof(bRecordsEof);
                collectionView.setIsListViewRefreshing(false);
                // The footer ends in state 1 after a block load and in state 2 after a refresh of
                // specific indexes.
                if (TextUtils.isEmpty(sRefreshIndex)) {
                    collectionView.updateFooterState(1);
                } else {
                    collectionView.updateFooterState(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dispose();
        }

    }

    @Override
    protected void onCancelled(Void aVoid) {
        dispose();
    }

    private ICollectionListView getCollectionView() {
        return weakReferenceCollectionView.get();
    }

    /**
     * Ends an open browse on the given collection, then clears per-run state. Both load paths call
     * it when a cancellation check fires mid-load.
     */
    private void doCancel(IXoneCollection dbCollection) {
        try {
            Utils.DebugLog("XOneAndroidFramework", "AsyncTask cancelando...");
            if (dbCollection != null) {
                dbCollection.EndBrowse();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dispose();
        }
    }

    /**
     * Pages through the collection with a cursor: StartBrowse, MoveTo the resume position, then up
     * to nMaxRecordsBlock + 1 records via MoveNext. Items are published in batches, and at the end
     * the new resume position and end-of-records flag are recorded.
     */
    private void loadItemsWithStartBrowse() throws Exception {
        try {
            if (dataCollection == null) {
                return;
            }

            if (isCancelledExtended()) {
                doCancel(dataCollection);
                return;
            }

            // If starting the browse fails on an attempt to re-open an already-closed object, it
            // is retried once after a 3-second pause. Any other generic exception propagates.
            try {
                dataCollection.StartBrowse();
            } catch (XoneGenericException ex) {
                ex.printStackTrace();
                if (Utils.getThrowableMessage(ex)
                        .contains("MovePtr failed. attempt to re-open an already-closed object")) {
                    Thread.sleep(3000);
                    dataCollection.StartBrowse();
                } else {
                    throw ex;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        } catch (Exception e) {
            // Failures whose message mentions re-opening an already-closed object end the load
            // silently without items. This includes a failed retry.
            if (Utils.getThrowableMessage(e).contains("re-open an already-closed")) {
                return;
            }
            e.printStackTrace();
            throw e;
        }

        // Wrapping the list in commas makes matches exact. With sRefreshIndex "1,12", the text
        // ",1,12," contains ",1," and ",12," but not ",2,".
        String stRefreshIndexComma = "," + sRefreshIndex + ",";
        try {
            boolean bRecordInList = true;

            if (isCancelledExtended()) {
                doCancel(dataCollection);
                return;
            }

            // A failed MoveTo is only logged, and the loop then starts from wherever the cursor
            // is.
            try {
                dataCollection.MoveTo(nLastIndexObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (isCancelledExtended()) {
                doCancel(dataCollection);
                return;
            }

            final int COUNT_ITEMS_ARRAY = 6;
            int countItems = 0;

            // Time of the last flush, used to send a batch once 200 ms have passed even if fewer
            // items are waiting.
            long start = Calendar.getInstance().getTimeInMillis();
            PublishObject[] publishObject = new PublishObject[COUNT_ITEMS_ARRAY];
            java.util.Arrays.fill(publishObject, null);

            if (dataCollection.getCurrentItem() != null) {
                // The holder that supplies the list CSS is built once, lazily, and only when there
                // is at least one record.
                if (listDataHolderV3 == null) {
                    if (isCancelledExtended()) {
                        return;
                    }
                    listDataHolderV3 = new ListDataHolderV3(dataCollection, dataLayout, 2, false);
                }
            }
            // nCount counts from the record MoveTo reached. Refresh positions are therefore
            // relative to the resume point, and row colours restart at even for each block.
            for (int nCount = 0; dataCollection.getCurrentItem() != null && nCount <= nMaxRecordsBlock; ++nCount) {
                if (isCancelledExtended()) {
                    doCancel(dataCollection);
                    return;
                }

                // In refresh mode only listed positions become items, but the cursor still moves
                // through every record up to the block limit.
                if (!TextUtils.isEmpty(sRefreshIndex)) {
                    bRecordInList = stRefreshIndexComma.contains("," + nCount + ",");
                }

                if (bRecordInList) {
                    XonePictureItemProperties itemProperties = new XonePictureItemProperties(listDataHolderV3.getListPropCSS(),
                            listDataHolderV3.getListFrameCSS(),
                            dataCollection.getCurrentItem(),
                            dataLayout,
                            mapPictureProperties
                    );
                    if (!TextUtils.isEmpty(sCellEvenColor) && !TextUtils.isEmpty(sCellOddColor)) {
                        if (TextUtils.isEmpty(itemProperties.getColorView())) {
                            // Even positions get the even colour: nCount 0 and 2 use
                            // sCellEvenColor, while 1 and 3 use sCellOddColor.
                            itemProperties.setColorView((nCount % 2 == 0 ? sCellEvenColor : sCellOddColor));
                        }
                    }
                    publishObject[countItems++] = new PublishObject(nCount, itemProperties);

                    // A flush happens as soon as two items are waiting or 200 ms have passed. For
                    // example, five quickly built records go out as batches of 2 and 2, with the
                    // last one sent after the loop.
                    if (Calendar.getInstance().getTimeInMillis() - start > 200 || countItems >= COUNT_ITEMS_ARRAY || countItems >= 2) {
                        if (isCancelledExtended()) {
                            doCancel(dataCollection);
                            return;
                        }

                        start = Calendar.getInstance().getTimeInMillis();
                        PublishObject[] tmpPublishObject = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            // A copy is published because the working array is refilled with nulls
                            // right after, while the UI thread reads the batch later.
                            tmpPublishObject = java.util.Arrays.copyOf(publishObject, countItems);
                        } else {
                            tmpPublishObject = publishObject.clone();
                        }
                        publishProgress((Object[])tmpPublishObject);
                        countItems = 0;
                        java.util.Arrays.fill(publishObject, null);
                    }
                }

                if (isCancelledExtended()) {
                    doCancel(dataCollection);
                    return;
                }

                // A MoveNext failure ends the load at once. The finally block still ends the
                // browse, but the resume position and end-of-records flag are not updated for this
                // pass.
                try {
                    dataCollection.MoveNext();
                } catch (Exception e) {
                    return;
                }

                // The resume position advances only for block loads, so a refresh of specific
                // indexes leaves paging where it was.
                if (TextUtils.isEmpty(sRefreshIndex)) {
                    ++nLastIndexObject;
                }
            }

            if (isCancelledExtended()) {
                doCancel(dataCollection);
                return;
            }

            // Publishes whatever the loop left in the working array.
            if (countItems > 0) {
                PublishObject[] tmpPublishObject = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    tmpPublishObject = java.util.Arrays.copyOf(publishObject, countItems + 1);
                } else {
                    tmpPublishObject = publishObject.clone();
                }
                publishProgress((Object[])tmpPublishObject);
                java.util.Arrays.fill(publishObject, null);
            }
            final ICollectionListView collectionView = getCollectionView();
            if (collectionView != null) {
                collectionView.setLastIndexObjectView(nLastIndexObject);
            }

            // End of records means the cursor has no current item, so the loop stopped because
            // records ran out rather than at the block limit.
            this.bRecordsEof = dataCollection.getCurrentItem() == null;

        } finally {
            // doCancel() already ends the browse and clears the collection
            if (dataCollection != null) {
                dataCollection.EndBrowse();
            }
        }

    }

    /**
     * Returns true only when the collection has an owner whose object id string is empty. It
     * returns false when the "check-owner" property is false (default true), when there is no
     * owner, or when reading the id throws.
     */
    private boolean isNewContentObject() {
        if (dataCollection == null) {
            return false;
        }
        
        try {
            final boolean bAvoidValidateIsNewObject = !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("check-owner"), true);
            if (bAvoidValidateIsNewObject) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (dataCollection.getOwnerObject() == null) {
            return false;
        }
        
        boolean bRetVal = false;
        try {
            final String sObjectIdValue = dataCollection.getOwnerObject().GetObjectIdString();
            bRetVal = TextUtils.isEmpty(sObjectIdValue);
        } catch (Exception e) {
            
        }
        
        return bRetVal;
    }

    /**
     * Reads records by index. LoadAll runs only when the collection is not already full, the owner
     * is not new and "manual-load" is false. Each item is published on its own, and the pass
     * always ends with end-of-records set.
     */
    private void loadItemsWithLoadAll() throws Exception {
        if (!dataCollection.getFull()) {
            if (!isNewContentObject() && !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)) {
                dataCollection.LoadAll();
            }
        }

        if (isCancelledExtended()) {
            doCancel(dataCollection);
            return;
        }

        long lngCount = dataCollection.getCount();
        final String[] arrRefreshIndex;
        // In refresh mode the loop runs over the listed indexes: "0,4,9" gives three iterations.
        // Here the indexes are absolute record positions, an index at or past the collection size
        // is skipped, and a non-numeric entry throws out to doInBackground's error box.
        if (!TextUtils.isEmpty(sRefreshIndex)) {
            arrRefreshIndex = sRefreshIndex.split(",");
            lngCount = arrRefreshIndex.length;
        } else {
            arrRefreshIndex = null;
        }

        // One item per batch, so each record reaches the adapter as soon as it is built.
        final int COUNT_ITEMS_ARRAY = 1;
        int countItems = 0;

        PublishObject[] publishObject = new PublishObject[COUNT_ITEMS_ARRAY * 6];
        java.util.Arrays.fill(publishObject, null);

        if (lngCount > 0) {
            if (listDataHolderV3 == null) {
                final ListDataHolderV3 listDataHolder = new ListDataHolderV3(dataCollection, dataLayout, 2, false);
                listDataHolderV3 = listDataHolder;
            }
        }

        for (int nCount = 0; nCount < lngCount ; ++nCount) {
            if (isCancelledExtended()) {
                doCancel(dataCollection);
                return;
            }

            final IXoneObject currentObject;
            if (arrRefreshIndex != null) {
                int nIndexFromList = Integer.parseInt(arrRefreshIndex[nCount]);
                if (nIndexFromList >= dataCollection.getCount()) {
                    continue;
                }
                currentObject = dataCollection.get(nIndexFromList);
            } else {
                currentObject = dataCollection.get(nCount);
            }

            XonePictureItemProperties itemProperties = new XonePictureItemProperties(listDataHolderV3.getListPropCSS(),
                    listDataHolderV3.getListFrameCSS(),
                    currentObject,
                    dataLayout,
                    mapPictureProperties
            );
            // Row colours alternate on nCount. In refresh mode that is the position in the index
            // list, not the record index.
            if (!TextUtils.isEmpty(sCellEvenColor) && !TextUtils.isEmpty(sCellOddColor)) {
                if (TextUtils.isEmpty(itemProperties.getColorView())) {
                    itemProperties.setColorView((nCount % 2 == 0 ? sCellEvenColor : sCellOddColor));
                }
            }
            publishObject[COUNT_ITEMS_ARRAY * countItems++] = new PublishObject(nCount, itemProperties);

            if (isCancelledExtended()) {
                doCancel(dataCollection);
                return;
            }

            if (countItems >= COUNT_ITEMS_ARRAY) {
                PublishObject[] tmpPublishObject = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    tmpPublishObject = java.util.Arrays.copyOf(publishObject, countItems);
                } else {
                    tmpPublishObject = publishObject.clone();
                }
                publishProgress((Object[])tmpPublishObject);
                countItems = 0;
                java.util.Arrays.fill(publishObject, null);
            }
        }

        if (isCancelledExtended()) {
            doCancel(dataCollection);
            return;
        }
        // lngCount is the record count, or the number of listed indexes in refresh mode.
        nLastIndexObject = (int) lngCount;
        final ICollectionListView collectionView = getCollectionView();
        if (collectionView != null) {
            collectionView.setLastIndexObjectView(nLastIndexObject);
        }
        this.bRecordsEof = true;
    }

    /**
     * Drops per-run references and lowers the executing flag. Afterwards dataCollection is null,
     * which the null checks before EndBrowse and at the start of the browse path guard against.
     */
    private void dispose() {
        Utils.DebugLog("XOneAndroidFramework", "LoadDataAsyncTask dispose()...");
        dataCollection = null;
        sFilter = null;
        sRefreshIndex = null;
        listDataHolderV3 = null;
        this.bIsExecuting = false;
    }

    /**
     * Treats a collected view the same as an explicit cancel, so every stage stops once the view
     * is gone.
     */
    public final boolean isCancelledExtended() {
        if (getCollectionView() == null) {
            return true;
        }

        return isCancelled();
    }
}
