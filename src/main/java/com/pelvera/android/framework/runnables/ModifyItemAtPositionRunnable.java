package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.interfaces.IListItem;
import com.pelvera.list.ListItemCachedV3;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replaces a row of a recycler list on the UI thread: the old row is removed right before the new
 * version goes in, so the list the RecyclerView reads is never one row shorter.
 */
public class ModifyItemAtPositionRunnable extends AddItemAtPositionRunnable {

    public ModifyItemAtPositionRunnable(CopyOnWriteArrayList<IListItem> lstItems, int nIndex, ListItemCachedV3 listItem, XOneRecyclerListAdapter adapter) {
        super(lstItems, nIndex, listItem, adapter);
    }

    @Override
    public void run() {
        lstItems.remove(nIndex);
        super.run();
    }

    @Override
    protected void notifyAdapter(XOneRecyclerListAdapter adapter, int nIndex) {
        adapter.notifyItemChanged(nIndex);
    }
}
