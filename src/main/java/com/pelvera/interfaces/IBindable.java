package com.pelvera.interfaces;

import com.pelvera.android.events.EventHolderList;

/**
 * Objects that scripts can bind event handlers to: data objects, collections and activities.
 */
public interface IBindable {
    void bind(boolean bRemove, Object... params);

    void bindVbscript(boolean bRemove, String context, String name, String code);

    EventHolderList getEventCallback(String sEvent, String sTag);

    EventHolderList getEventCallback(String sEvent);
}
