/*
 * Dialog button handler that asks the adapter to rebind the row held by the captured view holder,
 * then closes the dialog. The recycler view and adapter are held weakly, so a click after either
 * has been collected does nothing. Any exception from the refresh or the dismissal is handed to
 * the recycler view's error handler.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

public class OnRecyclerViewItemDismissListener implements DialogInterface.OnClickListener
{
    /**
     * Weak so that a dialog outliving its screen does not by itself keep the recycler view or
     * adapter reachable.
     */
    private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
    private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
    private final XOneRecyclerViewHolder holder;

    public OnRecyclerViewItemDismissListener(XOneContentRecyclerView recycleView, XOneRecyclerListAdapter adapter, XOneRecyclerViewHolder holder)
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
            // The position is read from the holder at click time rather than stored at
            // construction, so it reflects moves made while the dialog was open.
            adapter.notifyItemChanged( holder.getAdapterPosition() );
            dialog.dismiss();
        }
        catch (Exception e)
        {
            recycler.handleError(e);
        }
    }
}
