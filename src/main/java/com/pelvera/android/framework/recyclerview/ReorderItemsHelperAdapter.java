package com.pelvera.android.framework.recyclerview;

/**
 * An adapter whose rows can be dragged to another position or swiped away.
 */
public interface ReorderItemsHelperAdapter {

	boolean onItemMove(int fromPosition, int toPosition);

	void onItemDismiss(int position);
}
