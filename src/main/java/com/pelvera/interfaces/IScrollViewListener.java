package com.pelvera.interfaces;

import android.view.ViewGroup;

/**
 * A scroll view that reports scroll changes to one listener.
 */
public interface IScrollViewListener {
    void setOnScrollChangedListener(OnScrollChangedListener listener);

    interface OnScrollChangedListener {
        void onScrollChanged(ViewGroup vContainer, int l, int t, int oldl, int oldt);
    }
}
