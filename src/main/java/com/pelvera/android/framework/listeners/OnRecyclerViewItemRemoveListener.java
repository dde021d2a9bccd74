/*
 * Dialog button handler that deletes the data item behind a list row and then drops that row from
 * the adapter. On click it resolves the weakly held recycler view and adapter, and returns
 * silently if either is gone. It then looks up the collection named by the recycler's contents
 * name on its data object and removes the item by string or integer id. Finally it removes the row
 * at the holder's current position and dismisses the dialog. Failures at any step go to the
 * recycler's error handler.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.interfaces.IXoneCollection;

import java.lang.ref.WeakReference;

public class OnRecyclerViewItemRemoveListener implements DialogInterface.OnClickListener
{
    private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
    private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
    private final XOneRecyclerViewHolder holder;

    public OnRecyclerViewItemRemoveListener(XOneContentRecyclerView recycleView, XOneRecyclerListAdapter adapter, XOneRecyclerViewHolder holder)
    {
        weakReferenceRecycler = new WeakReference<>(recycleView);
        weakReferenceAdapter = new WeakReference<>(adapter);
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        XOneContentRecyclerView recycler = weakReferenceRecycler.get();
        XOneRecyclerListAdapter adapter = weakReferenceAdapter.get();

        if( (recycler == null) || (adapter == null) )
        {
            return;
        }

        try
        {
            Object dataObjectId = holder.getDataObjectId();

            // A null id skips the data deletion, but the row is still removed from the adapter.
            if(dataObjectId != null)
            {
                IXoneCollection collection = recycler.getDataObject().Contents( recycler.getContentsName() );

                // String ids go through DeleteItem and any other id is cast to Integer for
                // RemoveItem. An id of another type throws ClassCastException, which lands in
                // handleError before the row is removed or the dialog closed.
                if(dataObjectId instanceof String)
                {
                    collection.DeleteItem((String)dataObjectId);
                }
                else
                {
                    collection.RemoveItem( (Integer)dataObjectId );
                }
            }

            adapter.removeItem( holder.getAdapterPosition() );
            dialog.dismiss();
        }
        catch (Exception e)
        {
            recycler.handleError(e);
        }
    }
}
