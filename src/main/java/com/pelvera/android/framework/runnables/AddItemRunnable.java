/*
 * Appends a new item to the list behind an adapter. Under the Auto or FullAuto refresh mode, it
 * also links the item's data object to the activity's XOneViewModel, so that later changes reach
 * the adapter through a ContentLiveDataObserver. The adapter is notified at the end in every case.
 */
package com.pelvera.android.framework.runnables;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.pelvera.android.framework.listeners.ContentLiveDataObserver;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.RefreshMode;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.XOneViewModel;

public class AddItemRunnable implements Runnable {

    private final Context context;
    private final CopyOnWriteArrayList<IListItem> lstItems;
    private final IListItem newListItem;
    private final IXoneListAdapter listAdapter;

    public AddItemRunnable(Context context,
                           CopyOnWriteArrayList<IListItem> lstItems,
                           IListItem newListItem,
                           IXoneListAdapter listAdapter) {
        this.context = context;
        this.lstItems = lstItems;
        this.newListItem = newListItem;
        this.listAdapter = listAdapter;
    }

    @Override
    public void run() {
        lstItems.add(newListItem);

        RefreshMode refreshMode = xoneApp.get().getRefreshMode();
        if (refreshMode == RefreshMode.Auto || refreshMode == RefreshMode.FullAuto) {
            IXoneObject xoneObject = newListItem.getRealDataObject();
            if (xoneObject instanceof XoneDataObject) {
                // The context must be a FragmentActivity, and the model is shared with every
                // caller that asks this activity for XOneViewModel.
                XOneViewModel viewModel = ViewModelProviders.of((FragmentActivity) context).get(XOneViewModel.class);
                ((XoneDataObject) xoneObject).setViewModel(viewModel);
                ContentLiveDataObserver observer = new ContentLiveDataObserver(newListItem, listAdapter);
                // LiveData.observe must run on the main thread, so other threads post it instead;
                // a posted subscription may take effect after the notify below.
                if (Utils.isUiThread())
                    viewModel.getLiveData().observe((FragmentActivity) context, observer);
                else
                    Utils.runOnUiThread(new ContentLiveDataObserveRunnable(context, viewModel, observer));
            }
        }

        listAdapter.notifyDataSetChanged();
    }

}
