package com.pelvera.android.framework.listeners;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener that reacts to the first click only, until reset() is called. Avoids
 * opening the same window twice on a double tap.
 */
public abstract class OnOneOffItemClickListener implements AdapterView.OnItemClickListener {

    private boolean bClicked;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        synchronized (this) {
            if (bClicked)
                return;
            bClicked = true;
        }
        onOneOffItemClick(parent, view, position, id);
    }

    public synchronized void reset() {
        bClicked = false;
    }

    protected abstract void onOneOffItemClick(AdapterView<?> parent, View view, int position, long id);
}
