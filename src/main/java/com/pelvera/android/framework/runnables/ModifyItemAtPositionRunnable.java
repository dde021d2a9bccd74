package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.interfaces.IListItem;
import com.pelvera.list.ListItemCachedV3;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts the new version of a row back into a recycler list on the UI thread. The old row was
 * already removed by the caller.
 */
public class ModifyItemAtPositionRunnable implements Runnable {

	private final CopyOnWriteArrayList<IListItem> lstItems;
	private final int nIndex;
	private final ListItemCachedV3 listItem;
	private final XOneRecyclerListAdapter adapter;

	public ModifyItemAtPositionRunnable(CopyOnWriteArrayList<IListItem> lstItems, int nIndex, ListItemCachedV3 listItem, XOneRecyclerListAdapter adapter) {
		this.lstItems = lstItems;
		this.nIndex = nIndex;
		this.listItem = listItem;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		lstItems.add(nIndex, listItem);
		adapter.notifyItemChanged(nIndex);
	}
}
