package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.interfaces.IListItem;
import com.pelvera.list.ListItemCachedV3;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts the new version of a row back into a recycler list on the UI thread. The old row was
 * already removed by the caller.
 */
public class ModifyItemAtPositionRunnable extends AddItemAtPositionRunnable {

    public ModifyItemAtPositionRunnable(CopyOnWriteArrayList<IListItem> lstItems, int nIndex, ListItemCachedV3 listItem, XOneRecyclerListAdapter adapter) {
        super(lstItems, nIndex, listItem, adapter);
    }

    @Override
    protected void notifyAdapter(XOneRecyclerListAdapter adapter, int nIndex) {
        adapter.notifyItemChanged(nIndex);
    }
}
