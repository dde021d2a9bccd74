package com.pelvera.android.framework.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;

/**
 * Receives the clicks on the framework's notifications and on their buttons, and runs the node
 * registered for them out of the UI thread.
 */
public class XOneNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !XOneNotificationManager.isInstantiated())
            return;
        int nNotificationId = intent.getIntExtra(XOneNotificationManager.NOTIFICATION_ID_EXTRA, -1);
        XOneNotification notification = XOneNotificationManager.getInstance().getPostedNotifications().get(nNotificationId);
        if (notification == null)
            return;
        NotificationExecuteNodeRunnable runnable;
        if (intent.hasExtra(XOneNotificationManager.NOTIFICATION_BUTTON_ID_EXTRA)) {
            int nButtonId = intent.getIntExtra(XOneNotificationManager.NOTIFICATION_BUTTON_ID_EXTRA, -1);
            XOneNotificationButton button = notification.getButton(nButtonId);
            if (button == null)
                return;
            runnable = button.getOnClick();
            if (runnable != null && button.isDirectReply()) {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                if (results != null)
                    runnable.setReplyText(results.getCharSequence(String.valueOf(nButtonId)));
            }
        } else {
            runnable = notification.getOnClick();
        }
        if (runnable == null)
            return;
        final PendingResult pendingResult = goAsync();
        final NotificationExecuteNodeRunnable toRun = runnable;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    toRun.run();
                } finally {
                    pendingResult.finish();
                }
            }
        }, "XOneNotificationClick").start();
    }
}
