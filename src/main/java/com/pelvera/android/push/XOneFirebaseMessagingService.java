/*
 * Receives Firebase Cloud Messaging callbacks. onMessageReceived converts the RemoteMessage to an
 * Intent and passes it with the application context to PushMessageProcessor. The other callbacks
 * only log: a token refresh, upstream send success or failure, and pending messages deleted by
 * Firebase.
 */
package com.pelvera.android.push;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.SendException;
import com.pelvera.android.utils.Utils;

public class XOneFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Called if FCM registration token is updated.
     */
    @Override
    public void onNewToken(final String newToken)
    {
        // Logs only whether the token is empty, never its value; the token is not stored or
        // forwarded here.
        Utils.DebugLog("XOneAndroidFramework", "New push token received: " + (TextUtils.isEmpty(newToken)? "Empty": "Not empty"));
    }

    /**
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage)
    {
        Utils.DebugLog("FrameworkPushService", "New push message received");

        // toIntent repackages the message data as Intent extras, the form PushMessageProcessor
        // takes.
        final Intent intent = remoteMessage.toIntent();
        // The application context is passed instead of the service.
        PushMessageProcessor.process(getApplicationContext(), intent);
    }

    /**
     * Called when an upstream message is sent successfully.
     */
    @Override
    public void onMessageSent(final String messageId)
    {
        Utils.DebugLog("XOneAndroidFramework", "Upstream push message sent successfully. Message ID: " + (TextUtils.isEmpty(messageId)? "Empty": messageId));
    }

    /**
     * Called when there is an error sending an upstream message.
     */
    @Override
    public void onSendError(final String messageId, final Exception exception)
    {
        final String sMessageId = TextUtils.isEmpty(messageId)? "Empty": messageId;

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Error sending upstream push message. Message ID: ").append(sMessageId);
        // Only a SendException carries an error code; other exceptions log just the message ID
        // plus a stack trace.
        if(exception instanceof SendException){
            final SendException sendException = (SendException)exception;
            stringBuilder.append("\nError message returned from Firebase: ").append(toHuman(sendException));
        }

        Utils.DebugLog("XOneAndroidFramework", stringBuilder);
        // Null-checked because the exception is only printed when one was supplied.
        if(exception != null) exception.printStackTrace();
    }

    /**
     * Called when Firebase has deleted pending messages for this app.
     */
    @Override
    public void onDeletedMessages()
    {
        Utils.DebugLog("XOneAndroidFramework", "Firebase has deleted pending push messages for this app because the device was inactive for a long time or because too many push messages were sent when the device was offline. You should do a full data synchronization with the server");
    }

    /**
     * Maps each known SendException code to its constant name; an unrecognised code returns "", so
     * the log line ends right after the colon.
     */
    private static String toHuman(final SendException sendException)
    {
        String errorMessage;
        switch (sendException.getErrorCode()) {
            case SendException.ERROR_UNKNOWN:
                errorMessage = "ERROR_UNKNOWN";
                break;
            case SendException.ERROR_INVALID_PARAMETERS:
                errorMessage = "ERROR_INVALID_PARAMETERS";
                break;
            case SendException.ERROR_SIZE:
                errorMessage = "ERROR_SIZE";
                break;
            case SendException.ERROR_TTL_EXCEEDED:
                errorMessage = "ERROR_TTL_EXCEEDED";
                break;
            case SendException.ERROR_TOO_MANY_MESSAGES:
                errorMessage = "ERROR_TOO_MANY_MESSAGES";
                break;
            default:
                errorMessage = "";
                break;
        }

        return errorMessage;
    }
}
