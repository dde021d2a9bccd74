/*
 * Turns a swipe on a row into a dismissal on the owning content list, and turns off drag
 * reordering by never reporting a move. The list is held weakly, so a swipe that comes after the
 * list has been collected does nothing. Otherwise the list may handle the dismissal itself, and
 * the row is removed only when it does not.
 */
package com.pelvera.android.framework.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

public class SwipeToDismissHelperCallback extends ItemTouchHelper.SimpleCallback 
{
	private final WeakReference<XOneContentRecyclerView> weakReferenceContentRecyclerView;
	
	public SwipeToDismissHelperCallback(XOneContentRecyclerView contentRecyclerView, int dragDirs,
                                        int swipeDirs) {
		super(dragDirs, swipeDirs);
		weakReferenceContentRecyclerView = new WeakReference<>(contentRecyclerView);
	}
	
	@Override
	public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        XOneContentRecyclerView recyclerView = getRecyclerView();
        if (recyclerView == null)
            return;
        try {
            // A true result means the list handled the dismissal, so the removal is skipped; a
            // holder of another type fails the cast and goes to handleError.
            if (recyclerView.executeOnDismissItem((XOneRecyclerViewHolder) viewHolder, direction))
                return;
            recyclerView.removeItem((XOneRecyclerViewHolder) viewHolder);
        } catch (Exception e) {
            recyclerView.handleError(e);
        }
	}

    private XOneContentRecyclerView getRecyclerView() {
		return weakReferenceContentRecyclerView.get();
	}
}
