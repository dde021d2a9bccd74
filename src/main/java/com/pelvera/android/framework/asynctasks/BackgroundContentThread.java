/*
 * Loads a collection's records into a list adapter as an Android AsyncTask, block by block through
 * a browse cursor or all at once after a full load. onPreExecute on the UI thread may clear the
 * adapter and reset the view's paging state. doInBackground then widens the collection filter with
 * the view's own filter and builds one cached list item per record. Each item is handed through
 * publishProgress to onProgressUpdate, which adds it to the adapter on the UI thread.
 * onPostExecute stores the end-of-records flag and the footer state on the view. The view is held
 * weakly, and losing it counts as cancellation at every checkpoint.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.adapters.XoneExpandableListAdapter;
import com.pelvera.android.framework.adapters.XoneGenericListAdapter;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ExpandableListItemCachedV3;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;

import java.lang.ref.WeakReference;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

/**
 * Params are unused Booleans, progress values are the built items, and the result is any exception
 * caught in the background instead of thrown.
 */
public class BackgroundContentThread extends AsyncTask<Boolean, ListItemCachedV3, Exception>
{
    private static final String TAG = "BackgroundContentThread";
    /**
     * Weak so a running load does not keep a closed list view alive; a cleared reference makes
     * isCancelledExtended report true.
     */
    private final WeakReference<ICollectionListView> weakReferenceCollection;

    private final IXoneCollection dataCollection;
    private final XoneDataLayout dataLayout;
    private final IXoneListAdapter listAdapter;

    /**
     * Together with an empty sRefreshIndex, makes onPreExecute clear the adapter and restart
     * paging from record 0.
     */
    private final boolean bRefresh;
    /**
     * When non-empty, the adapter is not cleared, footer refreshes are skipped and
     * nLastIndexObject does not advance while loading.
     */
    private final String sRefreshIndex;
    /**
     * Caps a browse block: the loop runs while the local id is at most this value, so a value of
     * 20 yields up to 21 items.
     */
    private final int nMaxRecordBlock;
    private final String sFilter;
    private final boolean bIsExpandableAdapter;
    private final String[] extraProps;

    private String sCellEvenColor;
    private String sCellOddColor;
    private String sPropExpandableStatus;
    /**
     * Cursor position where the next browse block starts; it is reread in onPreExecute and written
     * back to the view after a block.
     */
    private int nLastIndexObject;
    /**
     * Set only by the load methods, then copied to the view in onPostExecute.
     */
    private boolean bRecordsEof;
    private boolean bIsExecuting;

    public BackgroundContentThread(ICollectionListView ListView,
                                   IXoneCollection dataCollection, XoneDataLayout dataLayout,
                                   IXoneListAdapter listAdapter,
                                   boolean bRefresh, String sRefreshIndex, int nMaxRecordBlock)
    {
        this(ListView, dataCollection, dataLayout, listAdapter, bRefresh, sRefreshIndex, nMaxRecordBlock, null);
    }

    public BackgroundContentThread(ICollectionListView ListView,
                                   IXoneCollection dataCollection, XoneDataLayout dataLayout,
                                   IXoneListAdapter listAdapter,
                                   boolean bRefresh, String sRefreshIndex, int nMaxRecordBlock, String[] extraProps)
    {
        weakReferenceCollection = new WeakReference<ICollectionListView>(ListView);
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.listAdapter = listAdapter;
        this.bRefresh = bRefresh;
        this.sRefreshIndex = sRefreshIndex;
        this.nMaxRecordBlock = nMaxRecordBlock;
        // Read here and again in onPreExecute, because a refresh there can reset the view's index
        // to 0.
        this.nLastIndexObject = ListView.getLastIndexObjectView();
        this.sFilter = ListView.getFilter();
        this.bIsExpandableAdapter = listAdapter instanceof XoneExpandableListAdapter;
        this.extraProps = extraProps;
        setIsExecuting(false);
    }

    @Override
    protected void onPreExecute()
    {
        ICollectionListView ListView = getCollectionView();
        if (ListView == null)
            return;

        if (! isCancelledExtended())
        {
            ListView.setIsListViewRefreshing(true);

            if (TextUtils.isEmpty(sRefreshIndex))
            {
                if (bRefresh)
                {
                    listAdapter.clear();
                    ListView.setLastIndexObjectView(0);
                    ListView.setRecordsEof(false);
                }

                ListView.refreshFooter(0);
            }
        }

        // Runs even when cancelled, so the background pass always starts from the view's current
        // index.
        nLastIndexObject = ListView.getLastIndexObjectView();
    }

    @Override
    protected Exception doInBackground(Boolean... must)
    {
        // Names the worker thread after the collection, which makes it identifiable in thread
        // dumps.
        if (dataCollection == null)
            Thread.currentThread().setName(TAG);
        else
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());

        setIsExecuting(true);

        //Holds the original filter so it can be restored afterwards
        String sCollFilter = null;
        boolean bCollFilterRead = false;

        try
        {
            if (dataCollection == null)
                return null;

            if (isCancelledExtended())
                return null;

            // Alternating row colours apply only when both values are non-empty.
            sCellEvenColor = dataCollection.CollPropertyValue("cell-even-color");
            sCellOddColor = dataCollection.CollPropertyValue("cell-odd-color");
            if (isExpandableAdapter())
            {
                // Finds the prop node marked expandable-status="true" and keeps its name
                // attribute, or null if there is no such node.
                sPropExpandableStatus = GetNodeAttr(dataCollection.getProperties()
                        .SelectSingleNode("prop", "expandable-status", "true"), "name");
            }

            // Combines both filters with AND, each in parentheses. For example "a=1" and "b=2"
            // give "(a=1) AND (b=2)", one of them alone gives "(a=1)", and neither gives an empty
            // filter.
            StringBuilder sbCollFilter = new StringBuilder();
            sCollFilter = dataCollection.getFilter();
            bCollFilterRead = true;
            if (!TextUtils.isEmpty(sCollFilter))
            {
                sbCollFilter.append("(");
                sbCollFilter.append(sCollFilter);
                sbCollFilter.append(")");
            }

            if (!TextUtils.isEmpty(sFilter))
            {
                if(sbCollFilter.length() > 0)
                    sbCollFilter.append(" AND ");

                sbCollFilter.append("(");
                sbCollFilter.append(sFilter);
                sbCollFilter.append(")");
            }

            dataCollection.setFilter(sbCollFilter.toString());

            if (isCancelledExtended())
                return null;

            if(listAdapter instanceof XoneGenericListAdapter) {
                XoneGenericListAdapter adapter = (XoneGenericListAdapter) listAdapter;
                adapter.resetLastAnimatedPosition();
            }

            // Loads everything when the collection sets loadall, or when its owner is a new object
            // without an id. Otherwise it reads a single cursor block.
            if (StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false) ||
                isNewContentObject())
                loadItemsWithLoadAll();
            else
                loadItemsWithStartBrowse();

            if (isCancelledExtended())
                return null;

            return null;
        }
        catch(Exception e)
        {
            // Returned rather than thrown, so onPostExecute can pass it to the view's handleError
            // on the UI thread.
            return(e);
        }
        finally
        {
            if (dataCollection != null && bCollFilterRead)
                dataCollection.setFilter(sCollFilter);
        }
    }

    @Override
    protected void onProgressUpdate(ListItemCachedV3... values)
    {
        if (isCancelledExtended())
            return;

        ICollectionListView ListView = getCollectionView();
        if (ListView == null)
            return;

        try
        {
            for(ListItemCachedV3 item : values)
                listAdapter.addItem(item);

            // Only full loads update the footer; partial refreshes by index leave it alone.
            if (TextUtils.isEmpty(sRefreshIndex))
                ListView.updateFooterState(0);
        }
        catch(Exception e)
        {
            ListView.handleError(e);
        }
    }

    /**
     * AsyncTask skips this when the task was cancelled, so onCancelled is the only cleanup on that
     * path.
     */
    @Override
    protected void onPostExecute(Exception result)
    {
        ICollectionListView ListView = getCollectionView();
        if (ListView == null)
        {
            // Without a view there is nowhere to report the error, so it only gets printed.
            if (result != null)
                result.printStackTrace();
            return;
        }

        if (result != null)
            ListView.handleError(result);

        try
        {
            if (! isCancelledExtended())
            {
                ListView.setRecordsEof(bRecordsEof);
                ListView.setIsListViewRefreshing(false);

                // Footer state 1 marks the end of a normal load and 2 the end of a refresh by
                // index.
                if (TextUtils.isEmpty(sRefreshIndex))
                    ListView.updateFooterState(1);
                else
                    ListView.updateFooterState(2);

                if (ListView instanceof XOneContentSlider)
                {
                    XOneContentSlider cSlider = (XOneContentSlider)ListView;
                    cSlider.refreshSelectionAdapter();
                }
            }
        }
        catch(Exception e)
        {
            ListView.handleError(e);
        }
        finally
        {
            setIsExecuting(false);
        }
    }

    @Override
    protected void onCancelled(Exception result)
    {
        // The onCancelled(Result) overload only exists from Honeycomb on, so the super call is
        // guarded by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.onCancelled(result);

        if (! isExecuting())
            return;

        setIsExecuting(false);
    }

    public boolean isExpandableAdapter()
    {
        return this.bIsExpandableAdapter;
    }

    public static String GetNodeAttr(IXmlNode nodeItem, String sName)
    {
        if (nodeItem == null)
            return null;

        return nodeItem.getAttrValue(sName);
    }

    private ICollectionListView getCollectionView() {
        return weakReferenceCollection.get();
    }

    /**
     * bFull is true for the load-all path, which never opened a browse and so must not call
     * EndBrowse.
     */
    private void doCancel(boolean bFull) throws Exception
    {
        try
        {
            if ((dataCollection != null) && (! bFull))
                dataCollection.EndBrowse();
        }
        finally
        {
            setIsExecuting(false);
        }
    }

    private void loadItemsWithStartBrowse() throws Exception
    {
        if (dataCollection == null)
            return;

        // Checked before StartBrowse, so a cancelled task never opens the cursor.
        if (isCancelledExtended())
        {
            doCancel(false);
            return;
        }

        dataCollection.StartBrowse();
        try
        {
            if (isCancelledExtended())
            {
                doCancel(false);
                return;
            }

            //0 equals to first position to be processed,
            if (nLastIndexObject != 0)
                dataCollection.MoveTo(nLastIndexObject);

            if (isCancelledExtended())
            {
                doCancel(false);
                return;
            }

            IXoneObject objItem = dataCollection.getCurrentItem();
            if (objItem == null)
                return;

            if (isCancelledExtended())
                return;

            int nLocalId = 0;
            // Built once per block and shared by every item for their CSS.
            ListDataHolderV3 listProperties = new ListDataHolderV3(dataCollection, dataLayout, 2, false);
            ListItemCachedV3 newItem;
            while (objItem != null && (nLocalId <= nMaxRecordBlock))
            {
                if (isCancelledExtended())
                {
                    doCancel(false);
                    return;
                }

                if (isExpandableAdapter())
                {
                    newItem = new ExpandableListItemCachedV3(
                            listProperties.getListPropCSS(),
                            listProperties.getListFrameCSS(),
                            objItem, dataLayout, sPropExpandableStatus);
                }
                else
                {
                    newItem = new ListItemCachedV3(
                            listProperties.getListPropCSS(),
                            listProperties.getListFrameCSS(),
                            objItem, dataLayout, extraProps);
                }

                // Parity uses the block-local nLocalId, so each block starts on the even colour.
                // Items with their own colour keep it.
                if ((!TextUtils.isEmpty(sCellEvenColor)) &&
                        (!TextUtils.isEmpty(sCellOddColor)))
                {
                    //Overwrite list even-odd colors
                    if (TextUtils.isEmpty(newItem.getColorView()))
                        newItem.setColorView((nLocalId % 2 == 0) ? sCellEvenColor : sCellOddColor);
                }

                if (isCancelledExtended())
                {
                    doCancel(false);
                    return;
                }

                publishProgress(newItem);

                if (isCancelledExtended())
                {
                    doCancel(false);
                    return;
                }

                dataCollection.MoveNext();
                objItem = dataCollection.getCurrentItem();

                nLocalId++;
                // A refresh by index reloads records in place, so the saved paging position stays
                // where it was.
                if (TextUtils.isEmpty(sRefreshIndex))
                    nLastIndexObject++;
            }

            if (isCancelledExtended())
            {
                doCancel(false);
                return;
            }

            //Hold latest recore pos returned to cursor
            //to restore it when moving through inner lists
            ICollectionListView ListView = getCollectionView();
            if (ListView != null)
                ListView.setLastIndexObjectView(nLastIndexObject);

            // The end of records is reached when the cursor has no item after the last MoveNext.
            bRecordsEof = (dataCollection.getCurrentItem() == null);
        }
        finally
        {
            // Ends the browse on every exit path, including returns and exceptions after
            // StartBrowse.
            dataCollection.EndBrowse();
        }
    }

    private boolean isNewContentObject() throws Exception
    {
        if (dataCollection == null)
            return false;

        // check-owner defaults to true, so the owner test runs unless the collection turns it off.
        if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("check-owner"), true))
            return false;

        //An owner without object id is a new, unsaved object
        IXoneObject pOwnerObject = dataCollection.getOwnerObject();
        if (pOwnerObject == null)
            return false;

        return TextUtils.isEmpty(pOwnerObject.GetObjectIdString());
    }

    private void loadItemsWithLoadAll() throws Exception
    {
        // Skips LoadAll when the collection is already full, its owner is new, or manual-load is
        // set. In those cases it uses whatever the collection already holds.
        if ((! dataCollection.getFull()) &&
             (! isNewContentObject()) &&
             (! StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)))
            dataCollection.LoadAll();

        long nRecords = dataCollection.getCount();

        // With zero records the loop is skipped anyway, so cancellation is checked here only when
        // items would be built.
        if ((nRecords > 0) && (isCancelledExtended()))
            return;

        ListDataHolderV3 listProperties = new ListDataHolderV3(dataCollection, dataLayout, 2, false);
        ListItemCachedV3 newItem;
        IXoneObject objContentItem;
        for (int i = 0; i < nRecords; i++)
        {
            if (isCancelledExtended())
            {
                doCancel(true);
                return;
            }

            objContentItem = dataCollection.get(i);
            if (isExpandableAdapter())
            {
                newItem = new ExpandableListItemCachedV3(
                        listProperties.getListPropCSS(),
                        listProperties.getListFrameCSS(),
                        objContentItem, dataLayout, sPropExpandableStatus);
            }
            else
            {
                newItem = new ListItemCachedV3(
                        listProperties.getListPropCSS(),
                        listProperties.getListFrameCSS(),
                        objContentItem, dataLayout, extraProps);
            }

            if ((!TextUtils.isEmpty(sCellEvenColor)) &&
                    (!TextUtils.isEmpty(sCellOddColor)))
            {
                //Overwrite list even-odd colors
                if (TextUtils.isEmpty(newItem.getColorView()))
                    newItem.setColorView((i % 2 == 0) ? sCellEvenColor : sCellOddColor);
            }

            if (isCancelledExtended())
            {
                doCancel(true);
                return;
            }

            publishProgress(newItem);
        }

        if (isCancelledExtended())
        {
            doCancel(true);
            return;
        }

        // Every record has been published, so paging resumes after the last one and the end of
        // records is set.
        nLastIndexObject = (int)nRecords;
        //Hold latest recore pos returned to cursor
        //to restore it when moving through inner lists
        ICollectionListView ListView = getCollectionView();
        if (ListView != null)
            ListView.setLastIndexObjectView(nLastIndexObject);

        bRecordsEof = true;
    }

    public final boolean isCancelledExtended()
    {
        // Treats a collected view the same as an explicit cancel(), so no work continues for a
        // list that no longer exists.
        return (getCollectionView() == null) || isCancelled();
    }

    private void setIsExecuting(boolean bIsExecuting)
    {
        this.bIsExecuting = bIsExecuting;
    }

    public boolean isExecuting()
    {
        return this.bIsExecuting;
    }
}
