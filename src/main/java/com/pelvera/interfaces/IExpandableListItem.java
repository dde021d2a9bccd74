/*
 * List item with an expand status and children held in a copy-on-write list, whose iterators see a
 * snapshot.
 */
package com.pelvera.interfaces;

import java.util.concurrent.CopyOnWriteArrayList;

public interface IExpandableListItem extends IListItem {

    enum Status {
        COLLAPSED,
        EXPANDED,
        UNSPECIFIED
    }

    Status getStatus();

    CopyOnWriteArrayList<IListItem> getChilds();
}
