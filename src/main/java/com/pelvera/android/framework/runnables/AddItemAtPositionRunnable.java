package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.interfaces.IListItem;
import com.pelvera.list.ListItemCachedV3;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Inserts a row into a recycler list on the UI thread.
 */
public class AddItemAtPositionRunnable implements Runnable {

    protected final CopyOnWriteArrayList<IListItem> lstItems;
    protected final int nIndex;
    private final ListItemCachedV3 listItem;
    private final XOneRecyclerListAdapter adapter;

    public AddItemAtPositionRunnable(CopyOnWriteArrayList<IListItem> lstItems, int nIndex, ListItemCachedV3 listItem, XOneRecyclerListAdapter adapter) {
        this.lstItems = lstItems;
        this.nIndex = nIndex;
        this.listItem = listItem;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        lstItems.add(nIndex, listItem);
        notifyAdapter(adapter, nIndex);
    }

    protected void notifyAdapter(XOneRecyclerListAdapter adapter, int nIndex) {
        adapter.notifyItemInserted(nIndex);
    }
}
