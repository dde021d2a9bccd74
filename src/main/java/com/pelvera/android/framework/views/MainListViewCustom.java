/*
 * ListView that remembers the last header view added and keeps touches inside that header's bounds
 * away from list handling. onTouchEvent consumes such touches without scrolling or selecting.
 * onInterceptTouchEvent declines them, so the header's own children receive them. It also absorbs
 * ListView's IllegalStateException about an adapter changing without notification, then notifies
 * the adapter.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class MainListViewCustom extends ListView {

    private View vHeader;

    public MainListViewCustom(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MainListViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainListViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainListViewCustom(Context context) {
        super(context);
    }

    /**
     * The header's left, top, right and bottom are relative to this list, as are the event
     * coordinates, so both are compared in the same space. Only the most recently added header is
     * checked.
     */
    private boolean isTouchInHeader(MotionEvent event) {
        if (vHeader == null) {
            return false;
        }

        Rect tHeaderRect = new Rect(this.vHeader.getLeft(), this.vHeader.getTop(), this.vHeader.getRight(), this.vHeader.getBottom());
        return tHeaderRect.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        vHeader = v;
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
        vHeader = v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the touch, so the list neither scrolls nor selects rows while it
        // starts in the header.
        if (isTouchInHeader(event)) {
            return true;
        }

        try {
            return super.onTouchEvent(event);
        } catch (IllegalStateException ex) {
            // Exceptions with an empty message or any other message are rethrown, so only the
            // adapter-change case is absorbed.
            String sMessage = ex.getMessage();
            if (TextUtils.isEmpty(sMessage)) {
                throw ex;
            }

            if (!sMessage.contains("The content of the adapter has changed but ListView did not receive a notification")) {
                throw ex;
            }

            // Only a BaseAdapter is notified, but the event is consumed in every case, so this one
            // touch is dropped rather than crashing.
            if (getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting lets the touch go on to the header's child views.
        if (isTouchInHeader(event)) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }
}
