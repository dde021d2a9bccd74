package com.pelvera.android.framework.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

/**
 * Drag to reorder the rows of a list (long press). When the drag ends, the list's
 * "onreorderitem" event gets the first and last position of the row.
 */
public class ReorderItemsHelperCallback extends ItemTouchHelper.Callback {

	private final WeakReference<XOneContentRecyclerView> weakReferenceContent;
	private final ReorderItemsHelperAdapter adapter;
	private final boolean bSwipeEnabled;
	private int nFromPosition = -1;
	private int nToPosition = -1;

	public ReorderItemsHelperCallback(XOneContentRecyclerView contentView, XOneRecyclerListAdapter adapter, boolean bSwipeEnabled) {
		this.weakReferenceContent = new WeakReference<>(contentView);
		this.adapter = adapter;
		this.bSwipeEnabled = bSwipeEnabled;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return bSwipeEnabled;
	}

	@Override
	public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		int nDragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		int nSwipeFlags = bSwipeEnabled ? (ItemTouchHelper.START | ItemTouchHelper.END) : 0;
		return makeMovementFlags(nDragFlags, nSwipeFlags);
	}

	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
		int nFrom = source.getAdapterPosition();
		int nTo = target.getAdapterPosition();
		if (nFromPosition == -1)
			nFromPosition = nFrom;
		nToPosition = nTo;
		return adapter.onItemMove(nFrom, nTo);
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
		adapter.onItemDismiss(viewHolder.getAdapterPosition());
	}

	@Override
	public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		int nFrom = nFromPosition;
		int nTo = nToPosition;
		nFromPosition = -1;
		nToPosition = -1;
		if (nFrom == -1 || nFrom == nTo)
			return;
		XOneContentRecyclerView contentView = weakReferenceContent.get();
		if (contentView == null)
			return;
		try {
			contentView.executeOnReorderItem((XOneRecyclerViewHolder) viewHolder, nFrom, nTo);
		} catch (Exception e) {
			contentView.handleError(e);
		}
	}
}
