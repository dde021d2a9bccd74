package com.pelvera.android.framework.notifications;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;
import com.pelvera.interfaces.IXoneObject;

/**
 * A button of a notification, as given by the script.
 */
public class XOneNotificationButton {

    private final int nId;
    private final String sTitle;
    private final IXoneObject dataObject;
    private final String sNodeName;
    private final boolean bDirectReply;
    private final String sDirectReplyLabel;
    private final String sParameters;
    private NotificationExecuteNodeRunnable onClick;

    public XOneNotificationButton(int nId, String sTitle, IXoneObject dataObject, String sNodeName, boolean bDirectReply, String sDirectReplyLabel, String sParameters) {
        this.nId = nId;
        this.sTitle = sTitle;
        this.dataObject = dataObject;
        this.sNodeName = sNodeName;
        this.bDirectReply = bDirectReply;
        this.sDirectReplyLabel = sDirectReplyLabel;
        this.sParameters = sParameters;
    }

    public Integer getId() {
        return nId;
    }

    public CharSequence getTitle() {
        return sTitle;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getNodeName() {
        return sNodeName;
    }

    public boolean isDirectReply() {
        return bDirectReply;
    }

    public CharSequence getDirectReplyLabel() {
        return sDirectReplyLabel;
    }

    public String getParameters() {
        return sParameters;
    }

    public void setOnClick(NotificationExecuteNodeRunnable onClick) {
        this.onClick = onClick;
    }

    public NotificationExecuteNodeRunnable getOnClick() {
        return onClick;
    }
}
