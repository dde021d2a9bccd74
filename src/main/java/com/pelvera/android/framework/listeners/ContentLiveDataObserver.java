/*
 * Keeps one list row in step with its live data. When a changed data object equals the row's real
 * data object, each affected field value is copied onto the row and the row is marked for auto
 * refresh. The adapter is then told to redraw. Any exception is printed and swallowed, so fields
 * after the failing one are not copied.
 */
package com.pelvera.android.framework.listeners;

import androidx.lifecycle.Observer;

import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;

import java.util.HashSet;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.viewmodel.DataObjectHolder;

public final class ContentLiveDataObserver implements Observer<DataObjectHolder>{
    private final IListItem listItem;
    private final IXoneListAdapter baseAdapter;

    public ContentLiveDataObserver(final IListItem listItem, final IXoneListAdapter baseAdapter) {
        this.listItem = listItem;
        this.baseAdapter = baseAdapter;
    }

    @Override
    public void onChanged(DataObjectHolder dataObjectHolder) {
        try {
            final HashSet<String> affectedFieldNames = dataObjectHolder.getAffectedFieldNames();
            final IXoneObject dataObject = dataObjectHolder.getDataObject();
            // Holders for any other data object are ignored, so one observer per row can watch a
            // shared stream without touching other rows.
            if (dataObject.equals(listItem.getRealDataObject())) {
                for (String affectedFieldName : affectedFieldNames) {
                    final Object newFieldValue = dataObject.get(affectedFieldName);
                    // The cast assumes the list item also implements IXoneObject; if it does not,
                    // the ClassCastException is caught below.
                    final IXoneObject xoneObject = (IXoneObject)listItem;
                    xoneObject.put(affectedFieldName, newFieldValue);
                    listItem.setAutoRefreshFlag(true);
                }

                // Runs once after all fields are copied, and also when the affected set is empty.
                baseAdapter.notifyDataSetChanged();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
