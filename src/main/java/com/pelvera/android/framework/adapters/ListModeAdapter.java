/*
 * Backs a list view of collection records with a thread-safe list of IListItem entries. Items
 * arrive through addItem, either directly on the UI thread or through an AddItemRunnable run on
 * the activity's UI thread, and each insertion notifies observers. getView also drives incremental
 * loading: when the requested row is near the last loaded index and more records exist, it asks
 * the collection view for more. The collection view is held weakly, so once it is gone getView
 * throws and background addItem calls are dropped. Grouped and position-based edits throw
 * UnsupportedOperationException.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemCachedV3;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class ListModeAdapter extends BaseAdapter implements IXoneListAdapter
{
    /**
     * Weak, so the adapter does not keep the collection view (an activity) alive.
     */
    @NonNull private final WeakReference<ICollectionListView> weakReferenceCollectionView;
    @NonNull private final IXoneCollection dataCollection;
    /**
     * Fixed at construction; getView marks only the row at this index as selected.
     */
    private final int nSelectedItem;
    /**
     * Copy-on-write lets updateListItemCachedItemValue iterate while items are being added from
     * another thread.
     */
    @NonNull private final CopyOnWriteArrayList<IListItem> lstItems;

    public ListModeAdapter(
            @NonNull ICollectionListView collectionView
            , @NonNull IXoneCollection dataCollection
            , int nSelectedItem)
    {
        this.weakReferenceCollectionView = new WeakReference<>(collectionView);
        this.dataCollection = dataCollection;
        this.nSelectedItem = nSelectedItem;

        lstItems = new CopyOnWriteArrayList<>();
    }

    @Override
    public boolean isEmpty()
    {
        return lstItems.size() == 0;
    }

    @Override
    public int getDataItemsCount()
    {
        return getCount();
    }

    @Override
    public int getCount()
    {
        return lstItems.size();
    }

    @Override
    public IListItem getItem(int nPosition)
    {
        // Positions past the end return null instead of throwing; negative positions still throw.
        return lstItems.size() > nPosition ? lstItems.get(nPosition) : null;
    }

    @Override
    public long getItemId(int nPosition)
    {
        return nPosition;
    }

    @Override
    public View getView(int nPosition, View convertView, ViewGroup parent)
    {
        View viewFinal;

        ICollectionListView collectionListView = getCollectionView();
        if (collectionListView == null)
        {
            throw new NullPointerException("Cannot obtain collection view");
        }

        try
        {
            // Example: with a last loaded index of 50, any row above 46 (row 47 onward) requests
            // more records, unless the end has been reached or a refresh is already running.
            if (!collectionListView.getRecordsEof() && nPosition > collectionListView.getLastIndexObjectView() - 4
                    && !collectionListView.getIsListViewRefreshing())
            {
                collectionListView.getMoreRecords();
            }

            // Checked after the load request; a mismatch falls into the catch and shows an empty
            // placeholder view.
            if (lstItems.size() <= nPosition)
            {
                throw new IllegalStateException("Item data count does not match");
            }

            IListItem item = lstItems.get(nPosition);
            if (item == null)
            {
                throw new IllegalStateException("Cannot find item data");
            }

            // Set on every bind because recycled rows carry the state of the item they showed
            // before.
            item.setIsSelected(nPosition == nSelectedItem);
            // A recycled MainListCollItem is refreshed in place; anything else is replaced by a
            // new row, built with the last two arguments fixed at 100.
            if (convertView instanceof MainListCollItem)
            {
                viewFinal = convertView;
                ((MainListCollItem) viewFinal).Refresh(item, collectionListView.getListPropData());
            }
            else
            {
                // The collection view is cast to both Context and XoneBaseActivity, so it must be
                // an activity.
                viewFinal = new MainListCollItem(
                        (Context) collectionListView
                        , dataCollection
                        , item
                        , collectionListView.getListPropData()
                        , ((XoneBaseActivity) collectionListView).getMaxScreenWidth()
                        , ((XoneBaseActivity) collectionListView).getMaxScreenHeight()
                        , 100
                        , 100);
            }
            // The row is tagged with the item's ID.
            viewFinal.setTag(item.getsID());
       }
        catch (Exception e)
        {
            // Errors are reported to the collection view, and an empty View takes the row's place.
            collectionListView.handleError(e);
            viewFinal = new View((Context) collectionListView);
        }

        return viewFinal;
    }

    @Override
    public void clear()
    {
        lstItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition)
    {
        throw new UnsupportedOperationException(
                "Method clearChildItems(int nGroupPosition) not implemented on " +
                        ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(@NonNull IListItem item)
    {
        if (Utils.isUiThread())
        {
            lstItems.add(item);
            notifyDataSetChanged();
        }
        else
        {
            // The collection view is assumed to be a XoneBaseActivity. If the weak reference is
            // already cleared, the item is silently dropped.
            XoneBaseActivity activity = (XoneBaseActivity) getCollectionView();
            if (activity == null)
            {
                return;
            }

            activity.runOnUiThread(new AddItemRunnable(activity, lstItems, item, this));
        }
    }

    @Override
    public void addChildItem(@NonNull IListItem item, int nGroupPosition)
    {
        throw new UnsupportedOperationException(
                "Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " +
                        ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(int nPosition, @NonNull IXoneObject dataObject)
    {
        throw new UnsupportedOperationException(
                "Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on " +
                        ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject dataObject)
    {
        throw new UnsupportedOperationException(
                "Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on " +
                        ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition)
    {
        throw new UnsupportedOperationException(
                "Method notifyItemInsertedAtPosition(int nPosition) not implemented on " +
                        ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition)
    {
        throw new UnsupportedOperationException(
                "Method notifyItemChangedAtPosition(int nPosition) not implemented on " +
                        ListModeAdapter.class.getSimpleName());
    }

    private ICollectionListView getCollectionView()
    {
        return weakReferenceCollectionView.get();
    }

    @Override
    public void updateListItemCachedItemValue(Object id, String sPropName, Object oValue) throws Exception
    {
        // Only ListItemCachedV3 entries are checked. The loop stops at the first ID match, so at
        // most one item is updated, and no observers are notified.
        for (IListItem item : lstItems)
        {
            if (item instanceof ListItemCachedV3 && ((ListItemCachedV3) item).checkId(id))
            {
                ((IXoneObject) item).SetPropertyValue(sPropName, oValue);
                break;
            }
        }
    }
}
