/*
 * Widens each item's bottom offset to a fixed spacing, after the standard divider decoration has
 * computed its offsets from the divider drawable.
 */
package com.pelvera.android.framework.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class ItemDivider extends DividerItemDecoration {

    private final int nSpacing;

    public ItemDivider(Context context, int orientation, int nSpacing) {
        super(context, orientation);
        this.nSpacing = nSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // A negative spacing or a missing drawable keeps the base offsets; otherwise the bottom
        // offset is overwritten whatever the orientation.
        if (getDrawable() != null
                && nSpacing > -1)
            outRect.bottom = nSpacing;
    }

}
