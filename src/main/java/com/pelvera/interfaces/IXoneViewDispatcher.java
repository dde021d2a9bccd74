package com.pelvera.interfaces;

import com.pelvera.absclass.DispatcherStruc;

/**
 * Queues view actions per group and runs them.
 */
public interface IXoneViewDispatcher {
    void AddAction(DispatcherStruc action);

    void RemoveGroupItems(String sGroupName);

    void addFixedGroup(String sGroupName);

    void setCurrentGroup(String sGroupName);

    void setCurrentParentHashCode(int nHashCode);
}
