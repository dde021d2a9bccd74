package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.pelvera.android.utils.UtilsColors;

/**
 * The adapter that provides the single hour grid cell view.
 */
public class FixedGridAdapter extends BaseAdapter {
    private final Context context;

    /**
     * Instantiates a new Fixed grid adapter
     *
     * @param context the context to use
     */
    public FixedGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int index, View cell, ViewGroup cellParent) {
        try {
            FrameLayout frameLayout;

            if (cell instanceof FixedCellView) {
                // We can reuse the cell here.
                frameLayout = (FixedCellView) cell;
            } else {
                // No cell here. We have to create one.
                frameLayout = new FixedCellView(context);
            }

            // Darkened gray background
            final int[] adaptedColors = UtilsColors.darkColors(new int[]{Color.DKGRAY}, 0.3F);

            frameLayout.setBackgroundColor(adaptedColors[0]);

            return frameLayout;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new FrameLayout(context);
    }

    @Override
    public int getCount() {
        // The whole 24-hour grid is a single cell.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

}
