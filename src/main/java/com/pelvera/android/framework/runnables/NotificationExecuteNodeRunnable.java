package com.pelvera.android.framework.runnables;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.Serializable;

/**
 * What a click on a notification (or one of its buttons) does: runs a node of a data object with
 * the notification id, its parameters and, for direct replies, the text typed by the user.
 */
public class NotificationExecuteNodeRunnable implements Runnable {

    private final IXoneObject dataObject;
    private final String sNodeName;
    private final int nNotificationId;
    private final Serializable parameters;
    private CharSequence sReplyText;

    public NotificationExecuteNodeRunnable(IXoneObject dataObject, CharSequence sNodeName, int nNotificationId, Serializable parameters) {
        this.dataObject = dataObject;
        this.sNodeName = sNodeName == null ? null : sNodeName.toString();
        this.nNotificationId = nNotificationId;
        this.parameters = parameters;
    }

    public void setReplyText(CharSequence sReplyText) {
        this.sReplyText = sReplyText;
    }

    public int getNotificationId() {
        return nNotificationId;
    }

    @Override
    public void run() {
        if (dataObject == null || TextUtils.isEmpty(sNodeName))
            return;
        try {
            Object[] args;
            if (sReplyText != null)
                args = new Object[]{nNotificationId, parameters, sReplyText.toString()};
            else
                args = new Object[]{nNotificationId, parameters};
            dataObject.ExecuteNode(sNodeName, args);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.DebugLog("XOneAndroidFramework", "Error executing notification node " + sNodeName + ": " + e.getMessage());
        }
    }
}
