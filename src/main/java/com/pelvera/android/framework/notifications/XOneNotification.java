package com.pelvera.android.framework.notifications;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;

import java.util.HashMap;

/**
 * A posted notification: what its click runs, and its buttons by id.
 */
public class XOneNotification {

    private NotificationExecuteNodeRunnable onClick;
    private final HashMap<Integer, XOneNotificationButton> mapButtons = new HashMap<>();

    public void setOnClick(NotificationExecuteNodeRunnable onClick) {
        this.onClick = onClick;
    }

    public NotificationExecuteNodeRunnable getOnClick() {
        return onClick;
    }

    public void addButton(Integer nId, XOneNotificationButton button) {
        mapButtons.put(nId, button);
    }

    public XOneNotificationButton getButton(Integer nId) {
        return mapButtons.get(nId);
    }
}
