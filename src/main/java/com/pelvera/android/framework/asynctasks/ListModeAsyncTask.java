/*
 * Loads a collection's records into a list adapter off the UI thread, either one block per run or
 * all at once. onPreExecute can reset the adapter and the view's paging position. doInBackground
 * temporarily ANDs the view's filter onto the collection's filter and then picks a loader. Each
 * loaded record is published as a ListItemProperties, which onProgressUpdate adds to the adapter
 * on the UI thread. The list view is held weakly and read through getActivity, so each step stops
 * quietly once the view is gone; the view's last index and end-of-records flag carry the paging
 * state between runs.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.ListModeAdapter;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.list.ListItemProperties;

import java.lang.ref.WeakReference;

import xone.utils.StringUtils;

public class ListModeAsyncTask extends AsyncTask<Void, ListItemProperties, Exception> {
    /**
     * Weak so a running load does not keep a closed screen alive; it is read only through
     * getActivity.
     */
    private final WeakReference<ICollectionListView> weakReferenceCollection;
    private final IXoneCollection dataCollection;
    private final ListModeAdapter listAdapter;
    /**
     * When true, the load starts again from record 0 with an emptied adapter instead of continuing
     * after the last loaded record.
     */
    private final boolean bRefresh;
    /**
     * Passed unchanged into every ListItemProperties that either loader builds.
     */
    private final int nMaxHeight;
    /**
     * Block size, used only by the browse loader.
     */
    private final int nMaxRecordsBlock;

    public ListModeAsyncTask(ICollectionListView context, ListModeAdapter listadapter, IXoneCollection collection,
            boolean brefresh, int nMaxrecordsblock, int maxHeight) {
        super();

        this.weakReferenceCollection = new WeakReference<>(context);
        this.listAdapter = listadapter;
        this.dataCollection = collection;
        this.bRefresh = brefresh;
        this.nMaxRecordsBlock = nMaxrecordsblock;
        this.nMaxHeight = maxHeight;
    }

    @Override
    protected void onPreExecute() {

        final ICollectionListView collectionListView = getActivity();
        if (collectionListView == null) {
            // Marks the task cancelled, so onCancelled runs instead of onPostExecute and the
            // loaders' isCancelled checks stop early.
            cancel(false);
            return;
        }

        if (bRefresh) {
            // Refresh resets the paging state, so the browse loader reads from record 0 and the
            // list is no longer treated as fully loaded.
            listAdapter.clear();
            collectionListView.setLastIndexObjectView(0);
            collectionListView.setRecordsEof(false);
        }
    }

    @Override
    protected void onProgressUpdate(ListItemProperties... param) {

        // Runs on the UI thread with the items given to publishProgress; each loader passes one
        // item per call.
        if (param == null) {
            return;
        }

        for (ListItemProperties value : param) {
            listAdapter.addItem(value);
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // Names the worker thread after the collection, so it can be told apart in logs and thread
        // dumps.
        Thread.currentThread().setName(dataCollection == null ? "ListModeAsyncTask"
                : "ListModeAsyncTask::" + dataCollection.getName());

        final ICollectionListView collectionListView = getActivity();
        if (collectionListView == null) {
            return null;
        }

        Exception ret = null;
        String sOldFilter = null;
        try {
            // The refreshing flag and footer state 0 are set before any work; the finally block
            // sets the flag back and footer state 1 even when loading fails.
            collectionListView.setIsListViewRefreshing(true);
            collectionListView.refreshFooter(0);

            if (dataCollection == null) {
                throw new NullPointerException("dataCollection == null");
            }

            // With collection filter a=1 and view filter b=2 the result is (a=1) AND (b=2). If one
            // is empty, only the other is used, in parentheses. If both are empty, the filter
            // becomes an empty string.
            String customFilter = collectionListView.getFilter();

            StringBuilder complexFilter = new StringBuilder();
            sOldFilter = dataCollection.getFilter();

            if (!TextUtils.isEmpty(sOldFilter)) {
                complexFilter.append("(");
                complexFilter.append(sOldFilter);
                complexFilter.append(")");
            }

            if (!TextUtils.isEmpty(customFilter)) {
                if (complexFilter.length() > 0) {
                    complexFilter.append(" AND ");
                }
                complexFilter.append("(");
                complexFilter.append(customFilter);
                complexFilter.append(")");
            }

            dataCollection.setFilter(complexFilter.toString());

            // Loads everything when the collection property loadall parses as true or the owner
            // object has no id yet; otherwise the collection is cleared and one block is browsed
            // from the view's last index.
            if (StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false)
                    || checkIfNewContentObject(dataCollection)) {
                loadItemsWithLoadAll();
            } else {
                dataCollection.Clear();
                loadItemsWithStartbrowse();
            }
        } catch (InterruptedException ex) {
            Utils.DebugLog("XOneAndroidFramework", "Interrupted exception in ListModeAsyncTask. Ignoring.");
        } catch (Exception e) {
            ret = e;
        } finally {
            if (dataCollection != null) {
                // Restores the collection's own filter, so the combined filter applies only during
                // this load.
                dataCollection.setFilter(sOldFilter);
            }

            collectionListView.setIsListViewRefreshing(false);
            collectionListView.refreshFooter(1);
        }
        return ret;
    }

    @Override
    protected void onCancelled() {
        try {
            if (dataCollection != null) {
                // Ends any browse left open by a cancelled run and clears the refreshing flag; the
                // footer is not updated here.
                dataCollection.EndBrowse();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ICollectionListView collection = getActivity();
            if (collection != null) {
                collection.setIsListViewRefreshing(false);
            }
        }
    }

    @Override
    protected void onPostExecute(Exception last) {
        if (last == null) {
            return;
        }
        ICollectionListView collection = getActivity();
        if(collection!=null){
            collection.handleError(last);
        }
        else{
            last.printStackTrace();
        }
    }

    /**
     * Returns null both when the weak reference is cleared and when the held object is an
     * XoneBaseActivity that reports itself destroyed, so callers treat both cases as no view.
     */
    private ICollectionListView getActivity() {
        final ICollectionListView ret = weakReferenceCollection.get();
        if(ret==null){
            return null;
        }
        if(ret instanceof XoneBaseActivity && ((XoneBaseActivity)ret).isDestroyedCompat()){
            return null;
        }
        return ret;
    }


    private void loadItemsWithStartbrowse() throws Exception {
        final ICollectionListView collectionListView = getActivity();
        if (collectionListView == null) {
            return;
        }

        if (dataCollection == null) {
            return;
        }

        if (isCancelled()) {
            return;
        }

        dataCollection.StartBrowse();

        try {
            // Resumes at the view's last index, so successive runs without refresh page forward
            // through the collection.
            dataCollection.MoveTo(collectionListView.getLastIndexObjectView());

            int nFetchedRecords = 0;

            // Stops at the end of data or once the count exceeds nMaxRecordsBlock; with a block of
            // 20 the check allows up to 21 records per run.
            while (!(dataCollection.getCurrentItem() == null || nFetchedRecords > nMaxRecordsBlock)) {
                // Cancellation is checked both before and after each publish, so after a cancel no
                // further row is queued and the cursor does not move.
                if (isCancelled()) {
                    return;
                }

                publishProgress(new ListItemProperties(
                        nMaxHeight,
                        dataCollection.getCurrentItem(),
                        collectionListView.getListPropData(),
                        2,
                        true));

                if (isCancelled()) {
                    return;
                }

                dataCollection.MoveNext();
                nFetchedRecords++;

                // Advances the shared index by one per published record, so the next run continues
                // after it.
                collectionListView.setLastIndexObjectView(collectionListView.getLastIndexObjectView() + 1);
            }

            // No current item left means all records have been read.
            collectionListView.setRecordsEof(dataCollection.getCurrentItem() == null);
        } finally {
            // Browsing is ended on every exit, including the early returns on cancellation.
            dataCollection.EndBrowse();
        }
    }

    private boolean checkIfNewContentObject(IXoneCollection collection) {
        if (collection == null) {
            return false;
        }

        try {
            // check-owner defaults to true; if reading it throws, the error is printed and the
            // owner check still runs.
            if (!StringUtils.ParseBoolValue(collection.CollPropertyValue("check-owner"), true)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (collection.getOwnerObject() == null) {
            return false;
        }
        // True when the owner object has no id yet.
        try {
            return TextUtils.isEmpty(collection.getOwnerObject().GetObjectIdString());
        } catch (Exception e) {
            return false;
        }
    }

    private void loadItemsWithLoadAll() throws Exception {

        final ICollectionListView collectionListView = getActivity();
        if (collectionListView == null) {
            return;
        }

        // LoadAll runs only when the collection is not already full, its owner has an id and
        // manual-load is not set; otherwise only the records it already holds are published.
        if (!dataCollection.getFull() && !(checkIfNewContentObject(dataCollection)) && !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue( "manual-load"), false)) {
            dataCollection.LoadAll();
        }

        long nFetchedRecords = dataCollection.getCount();

        for (int x = 0; x < nFetchedRecords; x++) {
            publishProgress(new ListItemProperties(
                    nMaxHeight,
                    dataCollection.get(x),
                    collectionListView.getListPropData(),
                    2,
                    true));

            if (isCancelled()) {
                // On cancel, the partly published collection is emptied and the paging state is
                // left unchanged.
                dataCollection.Clear();
                return;
            }
        }

        // Every record has been published.
        collectionListView.setLastIndexObjectView((int) nFetchedRecords);
        collectionListView.setRecordsEof(true);
    }
}
