package com.pelvera.android.framework.views.gridpageview;

import android.view.View;

/**
 * Click on one item of a page of the paged grid.
 */
public interface OnItemClickListener {
    void onItemClick(View itemView, int nItemIndex);
}
