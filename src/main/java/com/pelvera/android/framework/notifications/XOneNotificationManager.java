/*
 * Builds and posts system notifications and keeps a record of the ones not yet dismissed, keyed by
 * notification id. A single, lazily created instance holds the LED settings, which apply to
 * notifications posted after they are set, along with the map of posted notifications.
 * doShowNotification resolves icons, ensures a channel exists on Android O and newer, and builds
 * the notification with sound, vibration, lights and optional action buttons. Every tap is routed
 * through broadcast intents to XOneNotificationClickReceiver, carrying the notification and button
 * ids. Click handlers are stored as NotificationExecuteNodeRunnable objects on the map entries,
 * and dismissNotification removes an entry and cancels its notification.
 */
package com.pelvera.android.framework.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import xone.utils.NumberUtils;

/**
 * AndroidFramework notifications manager
 */
public class XOneNotificationManager
{
    //<editor-fold desc="Members">
    private static XOneNotificationManager instance;

    /** Notification id of intent extra that is used to transport the notification related id */
    public static final String NOTIFICATION_ID_EXTRA = "notificationId";
    /** Notification id of intent extra that is used to transport the notification button id */
    public static final String NOTIFICATION_BUTTON_ID_EXTRA = "notificationButtonId";

    public static final String NOTIFICATION_BUTTON_REPLY_EXTRA = "notificationButtonReply";
    /**
     * Intent extra key that carries a button's parameters on its broadcast intent.
     */
    public static final String NOTIFICATION_PARAMETERS_EXTRA = "notificationParameters";

    /**
     * Base id for every channel created here; a sound file adds a suffix to it, while the channel
     * name is shared by all of them.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "XOneFrameworkNotificationChannel";
    public static final String NOTIFICATION_CHANNEL_NAME = "XOneFramework notification channel";

    /**
     * A zero color means no custom LED settings; see the light handling in doShowNotification.
     */
    private int nLedColor = 0;
    private int nLedOffMilliseconds, nLedOnMilliseconds;

    /**
     * Entries are added when a notification is shown and removed only by dismissNotification;
     * showing the same id again reuses its entry.
     */
    private final HashMap<Integer, XOneNotification> mapNotifications;    // Notifications not dismissed
    //</editor-fold>

    //<editor-fold desc="Constructors">
    private XOneNotificationManager() {
        mapNotifications = new HashMap<>();
    }
    //</editor-fold>

    //<editor-fold desc="Methods">
    public static boolean isInstantiated() {
        return (instance != null);
    }

    /**
     * Creates the only instance on the first call; later calls return the same object, so the LED
     * settings and the posted map are shared.
     */
    public static XOneNotificationManager getInstance() {
        if (instance == null)
            instance = new XOneNotificationManager();

        return instance;
    }

    /**
     * Throws IllegalArgumentException when a button id equals the notification id or another
     * button's id; the check runs while buttons are added, so on failure the channel may already
     * exist but notify is never reached.
     */
    public void doShowNotification(Context notificationContext, String icon, String largeIcon, CharSequence title, CharSequence message, CharSequence ticker,
        IXoneObject dataObject, CharSequence onClickEvent, int notificationId, File soundFile, String vibratePattern, Serializable notificationParameters,
        XOneNotificationButton[] buttons) throws IOException
    {
        Context applicationContext = notificationContext.getApplicationContext();

        int iconId = resolveIconId(icon);
        int largeIconId = resolveLargeIconId(largeIcon);

        // On Android O and newer the channel must exist before anything is posted to it; the
        // builder below uses the same id, derived from the sound file.
        addNotificationChannel(applicationContext, soundFile);

        NotificationManagerCompat notificationManager = XOneNotificationManager.getNotificationManagerCompat();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, getNotificationChannelId(soundFile));

        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSmallIcon(iconId);

        // Zero means the name matched no large icon, so no large icon is set.
        if (largeIconId != 0) {
            int iconPixelSize = (int)Utils.toPixels(applicationContext, 48f);
            Bitmap bm = BitmapFactory.decodeResource(applicationContext.getResources(), largeIconId);

            // BitmapFactory returns null for resources it cannot decode, such as vector drawables,
            // so PicturesUtils is tried next.
            if (bm == null)
                bm = PicturesUtils.toBitmap(applicationContext, largeIconId);

            if (bm != null) {
                // Scaled to a square whose side is the pixel size Utils.toPixels gives for 48,
                // without filtering.
                Bitmap icon2 = Bitmap.createScaledBitmap(bm, iconPixelSize, iconPixelSize, false);
                if (icon2 != null)
                    builder.setLargeIcon(icon2);
            }
        }

        if (!TextUtils.isEmpty(ticker))
            builder.setTicker(ticker);

        builder.setContentText(message);
        builder.setContentTitle(title);

        builder.setAutoCancel(true);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Custom lights are used only when the color is nonzero and both durations are
            // positive; otherwise color -1 blinks one second on and one second off.
            if ((this.nLedColor != 0) && (this.nLedOnMilliseconds > 0) && (this.nLedOffMilliseconds > 0))
                builder.setLights(this.nLedColor, this.nLedOnMilliseconds, this.nLedOffMilliseconds);
            else
                builder.setLights(-1, 1000, 1000);
        }

        // The sound is attached only when the file exists and is a regular file; on Android O and
        // newer the channel's sound applies instead.
        if(soundFile != null && soundFile.exists() && soundFile.isFile())
            builder.setSound (Utils.getFileUri(applicationContext, soundFile));

        if(!TextUtils.isEmpty(vibratePattern)) {

            // Comma separated millisecond values, e.g. "0,500,200" gives {0, 500, 200}, each
            // converted with NumberUtils.SafeToLong.
            String [] numbers = vibratePattern.split(",");

            long[] vibPattern = new long[numbers.length];

            for(int i = 0; i < numbers.length; i++) {
                vibPattern[i] = NumberUtils.SafeToLong(numbers[i]);
            }

            builder.setVibrate(vibPattern);
        }

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        bts.bigText(message);

        builder.setStyle(bts);

        // Holds the notification id and every button id seen so far. They must all differ because
        // each one is a PendingIntent request code, and intents with the same request code that
        // differ only in extras would replace each other under FLAG_CANCEL_CURRENT.
        ArrayList<Integer> ids_validation = new ArrayList<>();

        ids_validation.add(notificationId);

        // The existing record for a re-shown id is kept and updated in place, so a re-show without
        // an onClick event keeps the earlier click handler.
        XOneNotification existingNotification = mapNotifications.get(notificationId);
        
        if (existingNotification == null) {
            existingNotification = new XOneNotification();
            mapNotifications.put(notificationId, existingNotification);
        }

        if ((dataObject != null) && (!TextUtils.isEmpty(onClickEvent))) {
            NotificationExecuteNodeRunnable msgEmitter = new NotificationExecuteNodeRunnable(dataObject, onClickEvent, notificationId, notificationParameters);
            existingNotification.setOnClick(msgEmitter);
        }

        Intent intent = new Intent(applicationContext, XOneNotificationClickReceiver.class);      // This receiver will receive the notification (as a pending intent broadcast event)
        intent.putExtra(XOneNotificationManager.NOTIFICATION_ID_EXTRA, notificationId);
        // The request code is the notification id, and FLAG_CANCEL_CURRENT drops any earlier
        // intent with that code, so the extras always match this call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        if ((buttons != null) && ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP))) {  // Buttons are only added on API 21 and newer
            for (XOneNotificationButton button : buttons) {
                Integer id = button.getId();
                CharSequence title_button = button.getTitle();
                IXoneObject button_dataObject = button.getDataObject();
                String button_onClickEvent = button.getNodeName();
                Serializable parameters = button.getParameters();

                // Example: notification 5 with buttons 6 and 5 fails on the second button, after
                // button 6 has already been added to the builder and the record.
                if (ids_validation.contains(id)) {
                    StringBuilder sb_msg = new StringBuilder();

                    sb_msg.append("All notification IDs must be different. Notification ID ");
                    sb_msg.append(id);
                    sb_msg.append(" is repeated.");

                    if (!TextUtils.isEmpty(title_button)) {
                        sb_msg.append("\n");
                        sb_msg.append("Notification title: ");
                        sb_msg.append(title_button);
                    }

                    throw new IllegalArgumentException(sb_msg.toString());
                }

                ids_validation.add(id);

                NotificationExecuteNodeRunnable runnable = new NotificationExecuteNodeRunnable(button_dataObject, button_onClickEvent, id, parameters);
                button.setOnClick(runnable);

                intent = new Intent(applicationContext, XOneNotificationClickReceiver.class);      // This receiver will receive the notification button (as a pending intent broadcast event)
                intent.putExtra(XOneNotificationManager.NOTIFICATION_ID_EXTRA, notificationId);
                intent.putExtra(XOneNotificationManager.NOTIFICATION_BUTTON_ID_EXTRA, id);
                intent.putExtra(XOneNotificationManager.NOTIFICATION_PARAMETERS_EXTRA, parameters);
                // Using the button id as the request code keeps each button's PendingIntent
                // separate from the content intent and from the other buttons.
                pendingIntent = PendingIntent.getBroadcast(applicationContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // Icon 0 gives the action no icon resource.
                NotificationCompat.Action.Builder buttonBuilder = new NotificationCompat.Action.Builder(0, title_button, pendingIntent);

                if (button.isDirectReply()) {
                    // The reply is keyed by the button id as text, e.g. button 7 uses key "7".
                    RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder(String.valueOf(id));
                    remoteInputBuilder.setLabel(button.getDirectReplyLabel());

                    RemoteInput remoteInput = remoteInputBuilder.build();
                    buttonBuilder.addRemoteInput(remoteInput);
                }

                builder.addAction(buttonBuilder.build());

                // The button, now holding its handler, is kept on the record under its own id.
                existingNotification.addButton(id, button);
            }
        }

        // Posting with an id that is already shown updates that notification rather than adding a
        // second one.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Null and unknown names fall back to the default notification icon, so a small icon is always
     * set; "app" is not recognised here.
     */
    private int resolveIconId(String icon)
    {
        int iconId;
        if(icon == null)
        {
            iconId = R.drawable.iconfornotifications;
        }
        else
        switch(icon)
        {
            case "app_icon1" :
                iconId = R.drawable.ic_app_custom_notification1;
            break;
            case "app_icon2" :
                iconId = R.drawable.ic_app_custom_notification2;
            break;
            case "app_icon3" :
                iconId = R.drawable.ic_app_custom_notification3;
            break;
            case "app_icon4" :
                iconId = R.drawable.ic_app_custom_notification4;
            break;
            case "app_icon5" :
                iconId = R.drawable.ic_app_custom_notification5;
            break;
            case "app_icon6" :
                iconId = R.drawable.ic_app_custom_notification6;
            break;
            case "app_icon7" :
                iconId = R.drawable.ic_app_custom_notification7;
            break;
            case "app_icon8" :
                iconId = R.drawable.ic_app_custom_notification8;
            break;
            case "app_icon9" :
                iconId = R.drawable.ic_app_custom_notification9;
            break;
            case "app_icon10" :
                iconId = R.drawable.ic_app_custom_notification10;
            break;
            case "message" :
                iconId = R.drawable.ic_new_message;
            break;
            default:
                iconId = R.drawable.iconfornotifications;
            break;
        }

        return iconId;
    }

    /**
     * Returns 0 for null or unknown names, which doShowNotification reads as no large icon; unlike
     * resolveIconId, it also accepts "app" and uses a large variant for "message".
     */
    private int resolveLargeIconId(String icon)
    {
        int iconId = 0;
        if(icon != null)
        {
            switch(icon)
            {
                case "app_icon1" :
                    iconId = R.drawable.ic_app_custom_notification1;
                break;
                case "app_icon2" :
                    iconId = R.drawable.ic_app_custom_notification2;
                break;
                case "app_icon3" :
                    iconId = R.drawable.ic_app_custom_notification3;
                break;
                case "app_icon4" :
                    iconId = R.drawable.ic_app_custom_notification4;
                break;
                case "app_icon5" :
                    iconId = R.drawable.ic_app_custom_notification5;
                break;
                case "app_icon6" :
                    iconId = R.drawable.ic_app_custom_notification6;
                break;
                case "app_icon7" :
                    iconId = R.drawable.ic_app_custom_notification7;
                break;
                case "app_icon8" :
                    iconId = R.drawable.ic_app_custom_notification8;
                break;
                case "app_icon9" :
                    iconId = R.drawable.ic_app_custom_notification9;
                break;
                case "app_icon10" :
                    iconId = R.drawable.ic_app_custom_notification10;
                break;
                case "app" :
                    iconId = R.drawable.icon;
                break;
                case "message" :
                    iconId = R.drawable.ic_new_message_large;
                break;
            }
        }

        return iconId;
    }

    /**
     * A sound file that exists or is a file adds "_" plus its name, e.g. ring.mp3 gives
     * XOneFrameworkNotificationChannel_ring.mp3; otherwise the plain base id is used. A separate
     * channel per sound is needed because on Android O and newer the sound belongs to the channel.
     */
    private String getNotificationChannelId(File soundFile) {
        String channel_post = "";
        boolean usePost = ((soundFile != null) && (soundFile.exists() || soundFile.isFile()));
        
        if (usePost)
            channel_post = "_" + soundFile.getName();
            
        return NOTIFICATION_CHANNEL_ID + channel_post;
    }

    private void addNotificationChannel(Context context, File soundFile) throws IOException
    {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            return;

        String channel_id = getNotificationChannelId(soundFile);

        NotificationManager nm = getNotificationManager();
        NotificationChannel channel = nm.getNotificationChannel(channel_id);

        // An existing channel is returned untouched, so its lights, vibration and sound keep the
        // values from when it was first created.
        if (channel != null)  // Channel already created
            return;

        channel = new NotificationChannel(channel_id, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

        channel.enableLights(true);
        channel.enableVibration(true);

        // Without a usable file, setSound is not called and the channel keeps the system's default
        // notification sound.
        if (soundFile != null && soundFile.exists() && soundFile.isFile()) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            channel.setSound(Utils.getFileUri(context, soundFile), builder.build());
        }

        nm.createNotificationChannel(channel);
    }

    /**
     * Removing an id that is not in the map does nothing; any failure while cancelling is printed
     * and not rethrown.
     */
    public void dismissNotification(Integer notificationId)
    {
        try {
            mapNotifications.remove(notificationId);
            XOneNotificationManager.getNotificationManagerCompat().cancel(notificationId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static NotificationManagerCompat getNotificationManagerCompat() {
        // Uses the application object from xoneApp.get() rather than the caller's context.
        return NotificationManagerCompat.from(xoneApp.get());
    }

    private static NotificationManager getNotificationManager() {
        Context context = xoneApp.get();
        Object oManager = context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fails with an exception instead of returning null, so callers can use the manager
        // directly.
        if (oManager == null) throw new NullPointerException("Cannot obtain notification manager");

        return (NotificationManager)oManager;
    }

    /**
     * Read by doShowNotification for each later notification; custom lights need this color and
     * both durations to be set.
     */
    public void setLedColor(int ledColor) {
        this.nLedColor = ledColor;
    }

    public void setLedOnMilliseconds(int ledOn) {
        this.nLedOnMilliseconds = ledOn;
    }

    public void setLedOffMilliseconds(int ledOff) {
        this.nLedOffMilliseconds = ledOff;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller change the manager's record.
     */
    public HashMap<Integer, XOneNotification> getPostedNotifications()
    {
        return this.mapNotifications;
    }
    //</editor-fold>
}
