package com.pelvera.interfaces;

import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A collection list with two levels: groups and the child rows of each group.
 */
public interface IExpandableListView extends ICollectionListView {
    CopyOnWriteArrayList<List<PropData>> getChildsPropData();
}
