/*
 * Loads the child items of one group of an expandable list on a background thread. doInBackground
 * joins the collection's filter with the view's active filter, then either loads every record or
 * browses with a cursor. For each record it builds an item-properties object and publishes it, and
 * onProgressUpdate adds it under nGroupPosition on the main thread. The original filter is
 * restored in finally, and any exception is returned as the result. onPostExecute passes that
 * exception to the callback, or on success notifies the adapter and reports success. Unlike
 * LoadCollectionAsyncTask, neither path has a page limit.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.BaseExpandableListAdapter;

import com.pelvera.android.framework.views.XOneContentExpandable;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IExpandableListView;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ExpandableListItemPropertiesV3;
import com.pelvera.list.ListDataHolderV3;

import java.lang.ref.WeakReference;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

public class LoadExpandableAsyncTask extends AsyncTask<Void, IExpandableListItem, Exception>
{
    private static final String TAG = "LoadExpandableAsyncTask";
    private final IXoneListAdapter listAdapter;
    private final IXoneCollection dataCollection;
    private final boolean bRefresh;
    /**
     * Held weakly so the task does not keep the view alive. If it is gone when loading starts, the
     * task ends with a null result, which counts as success.
     */
    private final WeakReference<IExpandableListView> weakReferenceCollection;
    /**
     * Index of the group whose children this task clears and fills.
     */
    private final int nGroupPosition;
    private final XoneDataLayout dataLayout;
    private final ExecuteNodeAsyncTask.OnFinishedCallback onFinishedCallback;

    public LoadExpandableAsyncTask(IExpandableListView expandableListView, IXoneListAdapter listAdapter,
                                   XoneDataLayout dataLayout, int nGroupPosition, IXoneCollection dataCollection,
                                   boolean bRefresh, ExecuteNodeAsyncTask.OnFinishedCallback onFinishedCallback)
    {
        this.weakReferenceCollection = new WeakReference<>(expandableListView);
        this.listAdapter = listAdapter;
        this.nGroupPosition = nGroupPosition;
        this.dataCollection = dataCollection;
        this.bRefresh = bRefresh;
        this.dataLayout = dataLayout;
        this.onFinishedCallback = onFinishedCallback;
    }

    @Override
    protected Exception doInBackground(Void... args)
    {
        if (dataCollection == null)
        {
            Thread.currentThread().setName(TAG);
        }
        else
        {
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
        }

        IExpandableListView expandableListView = getCollectionView();
        if (expandableListView == null)
        {
            return null;
        }

        String strFilter = null;

        try
        {
            // Set here in the background rather than in onPreExecute. The finally block below
            // clears it.
            expandableListView.setIsListViewRefreshing(true);
            if (bRefresh)
            {
                // A refresh removes only this group's children and resets paging state.
                listAdapter.clearChildItems(nGroupPosition);
                expandableListView.setLastIndexObjectView(0);
                expandableListView.setRecordsEof(false);
            }

            if (dataCollection == null)
            {
                // This goes to the catch below and is returned, so the callback's onFailure
                // receives it.
                throw new NullPointerException(TAG + "dataCollection == null");
            }

            String strActiveFilter = expandableListView.getFilter(); //listactive
            StringBuilder strNewFilter = new StringBuilder();

            // Same joining as in LoadCollectionAsyncTask: "A=1" and active "B=2" become "(A=1) AND
            // (B=2)".
            strFilter = dataCollection.getFilter();
            if (!TextUtils.isEmpty(strFilter))
            {
                strNewFilter.append("(");
                strNewFilter.append(strFilter);
                strNewFilter.append(")");
            }

            if (!TextUtils.isEmpty(strActiveFilter))
            {
                if (strNewFilter.length() > 0)
                {
                    strNewFilter.append(" AND ");
                }

                strNewFilter.append("(");
                strNewFilter.append(strActiveFilter);
                strNewFilter.append(")");
            }

            dataCollection.setFilter(strNewFilter.toString());

            // Browsing is chosen only when "loadall" is off and the owner object already has an
            // id. A new owner goes to the load-all path, where isNewContentObject also skips
            // LoadAll, so only records already in the collection are listed.
            if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false) &&
                    !isNewContentObject())
            {
                loadItemsWithStartBrowse();
            }
            else
            {
                loadItemsWithLoadAll();
            }
        }
        catch (Exception exp)
        {
            // Returned rather than thrown so the error reaches onPostExecute on the main thread.
            return exp;
        }
        finally
        {
            if (dataCollection != null)
            {
                // If getFilter was never reached, strFilter is still null and null is what gets
                // set.
                dataCollection.setFilter(strFilter);
            }
            expandableListView.setIsListViewRefreshing(false);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(IExpandableListItem... items)
    {
        if (items == null)
        {
            return;
        }

        if (items.length <= 0)
        {
            return;
        }

        // Null entries are skipped. Each item goes into this task's group.
        for (IExpandableListItem item : items)
        {
            if (item != null)
            {
                listAdapter.addChildItem(item, nGroupPosition);
            }
        }
    }

    @Override
    protected void onPostExecute(Exception result)
    {
        if (result != null)
        {
            if (onFinishedCallback != null)
            {
                onFinishedCallback.onFailure(result);
            }
        }
        else
        {
            BaseExpandableListAdapter expandableListAdapter = getAdapter();
            if (expandableListAdapter != null)
            {
                // Notifies once after all children have been added through onProgressUpdate.
                expandableListAdapter.notifyDataSetChanged();
            }

            if (onFinishedCallback != null)
            {
                onFinishedCallback.onSuccess();
            }
        }
    }

    private boolean isNewContentObject() throws Exception
    {
        if (dataCollection == null)
        {
            return false;
        }

        // "check-owner" defaults to true. Only when it is on, an owner exists and the owner's id
        // string is empty does the result become true.
        boolean bCheckOwner = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("check-owner"), true);
        if (!bCheckOwner)
        {
            return false;
        }

        IXoneObject parentXoneObj = dataCollection.getOwnerObject();
        if (parentXoneObj == null)
        {
            return false;
        }

        String strIdOwner = parentXoneObj.GetObjectIdString();

        return TextUtils.isEmpty(strIdOwner);
    }

    private IExpandableListView getCollectionView()
    {
        return weakReferenceCollection.get();
    }

    private void loadItemsWithLoadAll() throws Exception
    {
        IExpandableListView expandableListView = getCollectionView();
        if (expandableListView == null)
        {
            return;
        }

        // LoadAll is skipped if the collection is already full, the owner is new, or "manual-load"
        // is true. In those cases the loop lists whatever the collection already holds.
        if (!dataCollection.getFull() &&
                !isNewContentObject() &&
                !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false))
        {
            dataCollection.LoadAll();
        }

        long nMax = dataCollection.getCount();

        // Built once, so every item shares the same list and frame CSS.
        ListDataHolderV3 listDataHolder = new ListDataHolderV3(dataCollection, dataLayout, 2, false);

        for (int i = 0; i < nMax; i++)
        {
            IXoneObject xoneObject = dataCollection.get(i);

            ExpandableListItemPropertiesV3 properties =
                    new ExpandableListItemPropertiesV3(listDataHolder.getListPropCSS(),
                            listDataHolder.getListFrameCSS(), xoneObject, dataLayout);

            properties.setIndex(i);

            publishProgress(properties);

            if (isCancelled())
            {
                // Cancelling empties the collection and leaves the last index and the
                // end-of-records flag unchanged.
                dataCollection.Clear();
                return;
            }
        }

        // The count is stored as an int, and the end-of-records flag marks everything as loaded.
        expandableListView.setLastIndexObjectView((int) nMax);
        expandableListView.setRecordsEof(true);
    }

    private void loadItemsWithStartBrowse() throws Exception
    {
        // Browses every record until the cursor runs out, checking for cancellation between steps.
        // Unlike the load-all path, it does not update the last index or the end-of-records flag.
        if (dataCollection == null)
        {
            return;
        }

        if (isCancelled())
        {
            return;
        }

        dataCollection.StartBrowse();

        try
        {
            if (isCancelled())
            {
                return;
            }

            IXoneObject xoneObject = dataCollection.getCurrentItem();
            if (xoneObject == null)
            {
                return;
            }

            if (isCancelled())
            {
                return;
            }

            ListDataHolderV3 listDataHolder = new ListDataHolderV3(dataCollection, dataLayout, 2, false);

            int i = 0;
            while (xoneObject != null)
            {
                if (isCancelled())
                {
                    return;
                }

                // Reads the same record fetched before the loop or at the end of the previous
                // pass.
                xoneObject = dataCollection.getCurrentItem();

                ExpandableListItemPropertiesV3 properties =
                        new ExpandableListItemPropertiesV3(listDataHolder.getListPropCSS(),
                                listDataHolder.getListFrameCSS(), xoneObject, dataLayout);

                if (isCancelled())
                {
                    return;
                }

                publishProgress(properties);

                if (isCancelled())
                {
                    return;
                }
                dataCollection.MoveNext();
                xoneObject = dataCollection.getCurrentItem();
                i++;
            }
        }
        finally
        {
            // Closes the browse even on the early returns after cancellation.
            dataCollection.EndBrowse();
        }
    }

    private <T extends BaseExpandableListAdapter> T getAdapter()
    {
        IExpandableListView expandableListView = getCollectionView();
        if (expandableListView == null)
        {
            return null;
        }

        // The cast requires the view to be an XOneContentExpandable. Any other implementation
        // throws ClassCastException here.
        return (T) ((XOneContentExpandable) expandableListView).getExpandableListAdapter();
    }
}
