package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.GridView;

import com.pelvera.android.utils.Utils;

import java.util.Calendar;

/**
 * Shows a fixed, non-interactive header grid above the calendar. setData gives it a transparent
 * background, the requested column count and a 1-unit horizontal gap. It installs a
 * HeaderGridAdapter built from the date, style, column count and view mode, then disables the
 * view.
 */
public class XoneCalendarGridFixHeader extends GridView {

    public XoneCalendarGridFixHeader(Context context) {
        super(context);
    }

    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setData(final Calendar dateCurrent, final XoneCSSCalendar cssItem, final int nCurrentView, int numColumns) {
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setNumColumns(numColumns);
        setAdapter(new HeaderGridAdapter(getContext(), dateCurrent, cssItem, numColumns, nCurrentView));
        this.setHorizontalSpacing((int) Utils.toPixels(getContext(), 1.0f));
        // Turned off so the header cells take no touches or selection.
        this.setEnabled(false);
    }
}
