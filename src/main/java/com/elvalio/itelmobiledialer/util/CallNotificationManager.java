/*
 * Posts and cancels the app's call and message notifications: a foreground-service notification,
 * an incoming-call notification with dismiss and accept actions, an ongoing-call notification, and
 * auto-cancelling message and missed-call notifications. Each show method looks up a contact name
 * and photo, writes them into shared fields through updateNotificationData, then builds from those
 * fields. The fields therefore hold whatever the last show or startForeground call set. Fixed ids
 * pair each show with its cancel: 40006 incoming, 40007 running, 10003 missed; messages use 10002.
 * The single instance creates one high-importance channel on Android O and later.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;

import androidx.core.app.NotificationCompat;

import app.logging.AppLogger;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public class CallNotificationManager {
    private static CallNotificationManager instance;
    /**
     * Shared presentation state written by startForeground and updateNotificationData and read by
     * every builder. A null largeIcon means no large icon is set on the notification.
     */
    private Bitmap largeIcon = null;
    private Context context;
    private int iconResId;
    private String title;
    private Spannable contentText;
    /**
     * Fallback photo, decoded once at construction, used when a contact has no photo.
     */
    private Bitmap defaultAvatar;

    private NotificationManager notificationManager;
    /**
     * Channel id passed to every builder; on versions before O the compat builder ignores it.
     */
    private String channelId;

    private CallNotificationManager(Context context) {
        this.context = context;
        defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The package name doubles as the channel id, so re-creating the channel with the same id
        // on a later construction reuses the existing one.
        String channelId = this.context.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    "Notification",
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setLightColor(Color.GREEN);

            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // If the system service comes back null, channel creation is skipped.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        this.channelId = channelId;
    }

    /**
     * Resets the shared fields to the app name and a fixed "Application Running" text with no
     * large icon. It then promotes the given service to the foreground with notification id 10001.
     * Tapping the notification brings RootActivity to the front.
     */
    public void startForeground(Service service) {

        iconResId = R.drawable.favicon;
        title = context.getString(R.string.app_name);
        largeIcon = null;
        contentText = SmileyParser.replaceSmileys(context, "Application Running");
        Intent notificationIntent = new Intent(context, RootActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent;
        // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there; earlier versions get no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(iconResId);
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.setColor(context.getResources().getColor(R.color.appGreen));
        builder.setLights(Color.GREEN, 500, 500);
        Notification notification = builder.build();
        // FLAG_ONGOING_EVENT is added after build so the user cannot swipe the notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        service.startForeground(10001, notification);
    }

    /**
     * The title is the contact name, or the raw number when the lookup finds none, and the avatar
     * is the contact photo or the default, cropped to a circle. Both actions and a tap open
     * CallFrameGUIActivity with the extra app.intent.incoming_call set to "dismiss" or "accept".
     */
    public void showIncomingCallNotification(String phoneNumber) {
        String displayName = ContactLookup.lookupName(context, phoneNumber);
        Bitmap photo = ContactLookup.lookupPhoto(context, phoneNumber);
        Bitmap photo_final = (photo != null) ? photo : defaultAvatar;
        photo_final = ImageUtil.toCircle(photo_final);
        updateNotificationData(
                R.drawable.favicon,
                displayName != null ? displayName : phoneNumber,
                context.getString(R.string.incoming_call),
                photo_final
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId);

        Intent cancelIntent = new Intent(this.context, CallFrameGUIActivity.class);

        Intent acceptIntent = new Intent(this.context, CallFrameGUIActivity.class);
        PendingIntent cancelPendingIntent;


        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        cancelIntent.putExtra("app.intent.incoming_call", "dismiss");

        // Request codes 1005 and 1004 keep the dismiss and accept PendingIntents apart. Android
        // treats intents that differ only in extras as the same PendingIntent, so equal codes
        // would merge them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            cancelPendingIntent = PendingIntent.getActivity(this.context, 1005, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Below S, FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code
            // take the current extras.
            cancelPendingIntent = PendingIntent.getActivity(this.context, 1005, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        PendingIntent acceptPendingIntent;

        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        acceptIntent.putExtra("app.intent.incoming_call", "accept");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            acceptPendingIntent = PendingIntent.getActivity(this.context, 1004, acceptIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            acceptPendingIntent = PendingIntent.getActivity(this.context, 1004, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        builder.setSmallIcon(iconResId);
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.addAction(R.drawable.ic_end_call, this.context.getString(R.string.button_cancel), cancelPendingIntent);
        builder.addAction(R.drawable.ic_call, this.context.getString(R.string.accept_button), acceptPendingIntent);

        // Tapping the notification body does the same as the accept button.
        builder.setContentIntent(acceptPendingIntent);
        builder.setOngoing(true);
        // Reposting under the same id, for example a second incoming call, updates the
        // notification without alerting again.
        builder.setOnlyAlertOnce(true);
        builder.setColor(this.context.getResources().getColor(R.color.appGreen));

        AppLogger.LOG.d("buildIncomingCallNotification()");


        // Priority only matters before Android O; from O onward the channel's high importance
        // governs.
        builder.setPriority(Notification.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory("call");
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(contentText);
        builder.setStyle(style);

        Notification notification = builder.build();

        AppLogger.LOG.d("buildIncomingCallNotification()");
        // Id 40006 is the one cancelIncomingCallNotification removes; a later post with this id
        // replaces this notification.
        notificationManager.notify(40006, notification);
    }

    /**
     * Builds like the incoming-call notification but with a single dismiss action. A tap sends
     * app.intent.running_call "accept" with request code 1006, and the dismiss action sends
     * "dismiss" with request code 1007.
     */
    public void showRunningCallNotification(String phoneNumber) {
        String displayName = ContactLookup.lookupName(context, phoneNumber);
        Bitmap photo = ContactLookup.lookupPhoto(context, phoneNumber);
        Bitmap photo_final = (photo != null) ? photo : defaultAvatar;
        photo_final = ImageUtil.toCircle(photo_final);
        updateNotificationData(
                R.drawable.favicon,
                displayName != null ? displayName : phoneNumber,
                context.getString(R.string.ongoing_call),
                photo_final
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId);

        Intent acceptIntent = new Intent(this.context, CallFrameGUIActivity.class);
        Intent cancelIntent = new Intent(this.context, CallFrameGUIActivity.class);
        PendingIntent acceptPendingIntent;
        PendingIntent cancelPendingIntent;


        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        acceptIntent.putExtra("app.intent.running_call", "accept");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            acceptPendingIntent = PendingIntent.getActivity(this.context, 1006, acceptIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            acceptPendingIntent = PendingIntent.getActivity(this.context, 1006, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        cancelIntent.putExtra("app.intent.running_call", "dismiss");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            cancelPendingIntent = PendingIntent.getActivity(this.context, 1007, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            cancelPendingIntent = PendingIntent.getActivity(this.context, 1007, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        builder.setSmallIcon(iconResId);
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.addAction(R.drawable.ic_end_call, this.context.getString(R.string.button_cancel), cancelPendingIntent);


        builder.setOngoing(true);
        builder.setContentIntent(acceptPendingIntent);
        builder.setOnlyAlertOnce(true);
        builder.setColor(this.context.getResources().getColor(R.color.appGreen));
        // A pattern of one zero-length delay and no vibration segments means the device does not
        // vibrate.
        builder.setVibrate(new long[]{0});
        builder.setPriority(Notification.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory("call");
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(contentText);
        builder.setStyle(style);

        Notification notification = builder.build();
        // DEFAULT_LIGHTS is added after build, so the device's default light behaviour applies.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager.notify(40007, notification);
        AppLogger.LOG.d("CustomNotification showRunningCallNotification() end");
    }

    // requestCode 0 marks a message notification, anything else a missed call;
    // it is also passed on as the PendingIntent flags
    private Notification buildCallNotification(int requestCode) {

        // CLEAR_TOP with SINGLE_TOP returns to an existing RootActivity and hands this intent to
        // it, instead of stacking a new instance.
        Intent notificationIntent = new Intent(context, RootActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // RootActivity can tell the two kinds apart by which of these extras is present.
        if (requestCode == 0) {
            notificationIntent.putExtra("hi", "im");
        } else {
            notificationIntent.putExtra("missed", "missed");
        }

        PendingIntent pendingIntent;
        // On S and later the PendingIntent must be immutable (other flags throw); below it
        // requestCode serves as its flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, requestCode);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentIntent(pendingIntent);
        // Both branches set the same fields; the large icon is only added when one was stored.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(iconResId);
            builder.setContentTitle(title);
            builder.setContentText(contentText);
        } else {
            builder.setSmallIcon(iconResId);
            builder.setContentTitle(title);
            builder.setContentText(contentText);
        }
        // The ticker joins title and text; for a missed call it reads as the missed-call string, "
        // : ", then the caller's name or number.
        builder.setTicker(title + " : " + contentText);
        builder.setColor(context.getResources().getColor(R.color.appGreen));

        builder.setLights(Color.GREEN, 500, 500);
        Notification notification = builder.build();
        // Sound and vibration defaults and the flags are set after build. FLAG_AUTO_CANCEL removes
        // the notification once it is tapped.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        return notification;
    }

    /**
     * Created lazily without locking; the first caller's context is kept for the lifetime of the
     * instance.
     */
    public static CallNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallNotificationManager(context);
        }
        return instance;
    }

    /**
     * Only the description passes through SmileyParser; the title is stored as given.
     */
    private void updateNotificationData(int icon, String title, String description, Bitmap bitmap) {
        this.iconResId = icon;
        this.title = title;
        this.largeIcon = bitmap;
        this.contentText = SmileyParser.replaceSmileys(context, description);
    }


    public void cancelIncomingCallNotification() {
        notificationManager.cancel(40006);
    }

    public void cancelMissedCallNotification() {
        notificationManager.cancel(10003);
    }

    public void cancelRunningCallNotification() {
        notificationManager.cancel(40007);
    }

    /**
     * The title is the sender's name or address and the text is the message. Posting under id
     * 10002 means each new message replaces the previous message notification.
     */
    public void showMessageNotification(String msgSender, String contentText) {
        String displayName = ContactLookup.lookupName(context, msgSender);
        Bitmap photo = ContactLookup.lookupPhoto(context, msgSender);
        Bitmap photo_final = (photo != null) ? photo : defaultAvatar;
        photo_final = ImageUtil.toCircle(photo_final);
        updateNotificationData(
                R.drawable.favicon,
                displayName != null ? displayName : msgSender,
                SmileyParser.replaceSmileys(context, contentText).toString(),
                photo_final != null ? photo_final : defaultAvatar
        );
        notificationManager.notify(10002, buildCallNotification(0));
    }

    /**
     * Title and text swap roles compared with messages: the title is the fixed missed-call string
     * and the text is the caller's name or number. Id 10003 makes a new missed call replace the
     * previous one, and cancelMissedCallNotification removes it.
     */
    public void showMissedCallNotification(String phoneNumber) {
        String displayName = ContactLookup.lookupName(context, phoneNumber);
        Bitmap photo = ContactLookup.lookupPhoto(context, phoneNumber);
        Bitmap photo_final = (photo != null) ? photo : defaultAvatar;
        photo_final = ImageUtil.toCircle(photo_final);
        updateNotificationData(
                R.drawable.favicon,
                context.getString(R.string.missed_call),
                displayName != null ? displayName : phoneNumber,
                photo_final != null ? photo_final : defaultAvatar
        );
        notificationManager.notify(10003, buildCallNotification(1));
    }
}
