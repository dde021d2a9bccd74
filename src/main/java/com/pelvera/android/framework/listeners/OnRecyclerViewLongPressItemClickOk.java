/*
 * Handles a pick from the long-press option list of a recycler row. The index of the chosen entry
 * in the dialog and the row's current position are forwarded to the adapter, which performs the
 * selected action, and the dialog is then closed. The recycler view and adapter are held weakly;
 * if either has been collected the click is ignored. Any exception, including one from the casts,
 * goes to the recycler's error handler.
 */
package com.pelvera.android.framework.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SimpleAdapter;

import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

public class OnRecyclerViewLongPressItemClickOk implements  DialogInterface.OnClickListener
{
    private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
    private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
    private final XOneRecyclerViewHolder holder;

    public OnRecyclerViewLongPressItemClickOk(XOneContentRecyclerView recycleView, XOneRecyclerListAdapter adapter, XOneRecyclerViewHolder holder)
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
            // The dialog must be an AlertDialog whose list is backed by a SimpleAdapter, since
            // both casts happen here. "which" is the index of the tapped entry in that list, and
            // the holder position is read at click time.
            adapter.doLongPressItemSelectedAction(
                    (SimpleAdapter) ((AlertDialog)dialog).getListView().getAdapter(),
                    which,
                    holder.getAdapterPosition());

            dialog.dismiss();
        }
        catch (Exception e)
        {
            recycler.handleError(e);
        }

    }
}
