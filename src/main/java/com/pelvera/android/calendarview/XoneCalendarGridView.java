/*
 * Calendar body grid that passes the height it is given on to its XoneCalendarGridAdapter each
 * time it is measured.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class XoneCalendarGridView extends GridView
{
    public XoneCalendarGridView(Context context)
    {
            super(context);
    }

    public XoneCalendarGridView(Context context, AttributeSet attrs)
    {
            super(context, attrs);
    }

    public XoneCalendarGridView(Context context, AttributeSet attrs, int defStyle)
    {
            super(context, attrs, defStyle);
    }

    public XoneCalendarGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
            super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure runs first; afterwards the size of the height spec, taken without
        // regard to its mode, becomes the adapter's maximum cell height. Adapters of any other
        // type are left alone.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter=getAdapter();
        if (adapter instanceof XoneCalendarGridAdapter)
        {
            ((XoneCalendarGridAdapter)adapter).setMaxHeight(View.MeasureSpec.getSize(heightMeasureSpec));
        }
    }
    
}
