/*
 * Receives push messages and token refreshes, and turns each push into an in-app broadcast, a
 * notification or an app badge count, depending on its "type" data field. Chat and attendee pushes
 * go out as ordered broadcasts limited to this app's package, with a handler object in the initial
 * extras. A receiver that shows the content itself marks that object handled in the result extras.
 * The final receiver set up here builds a notification only when no receiver did. Event pushes
 * only update the badge, and both kinds of notification share one channel that is created before
 * each post.
 */
package com.dratedex.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.AttendeeHandler;
import com.dratedex.android.model.PushHandler;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AdviseFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action strings that ChatActivity and other in-app receivers filter on; they must match the
     * actions set on the broadcasts below.
     */
    public static final String ACTION_CHAT = "com.dratedex.ChatBroadcastReceiver";
    public static final String ACTION_ATTENDEE = "com.dratedex.AttendeeBroadcastReceiver";
    private static final String NOTIFICATION_CHANNEL = "general";

    /**
     * Bundle keys under which the handler objects travel in the ordered broadcast's extras;
     * receivers read and rewrite the object under the same key.
     */
    public static final String MESSAGE_EXTRA = "messageExtra";
    public static final String ATTENDEE_EXTRA = "attendeeExtra";
    /**
     * Extra put on the tab bar intent by the attendee notification to choose the tab it opens on.
     */
    public static final String TAB_SELECTED = "tabSelected";

    private static final String TAG = "AdviseFireMsgService";
    /**
     * Values of the push's "type" field; any other value, or no type at all, is ignored by
     * onMessageReceived.
     */
    private static final String NEW_MESSAGE_TYPE = "newMessage";
    private static final String NEW_ATTENDEE = "newAttendee";
    private static final String NEW_EVENT = "newEvent";
    /**
     * Bound to the looper of the thread that constructs the service, so the badge update posted to
     * it runs there rather than on the thread that calls onMessageReceived.
     */
    private Handler handler = new Handler();


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New firebase token: " + token);
        // Every refreshed token is handed to Helper.sendRegistrationToServer with this service as
        // context.
        Helper.sendRegistrationToServer(token, AdviseFirebaseMessagingService.this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if(remoteMessage != null) {
            // Only the data payload is read; a notification payload in the same message is not
            // used here.
            final Map<String, String> data = remoteMessage.getData();

            String type = data.get("type");
            if(NEW_MESSAGE_TYPE.equals(type))
                prepareMessageNotification(data);
            else if(NEW_ATTENDEE.equals(type))
                prepareAttendeeNotification(data);
            else if(NEW_EVENT.equals(type)) {
                // The map is captured as final so the runnable can still read it once the handler
                // gets to it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String badge = data.get("badge");

                            // Example: a "badge" of "5" sets the launcher badge to 5. A missing or
                            // non-numeric value makes parseInt throw, and the catch only logs a
                            // warning, leaving the badge as it was.
                            int count = Integer.parseInt(badge);
                            Log.i(AdviseFirebaseMessagingService.class.getName(), "Updating badge count to " + count);
                            ShortcutBadger.applyCount(AdviseFirebaseMessagingService.this, count);
                        } catch (Exception ex) {
                            Log.w(AdviseFirebaseMessagingService.class.getName(), "Badge count update failed: " + ex);
                        }
                    }
                });
            }
        }
    }

    private void prepareMessageNotification(final Map<String, String> data) {
        // setPackage limits delivery to receivers inside this app.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CHAT);
        broadcastIntent.setPackage(getPackageName());

        String alert = data.get("alert");

        // alert has the form "<sender name>:<message>"; the message keeps any colons of its own.
        String parts[] = alert.split(":", 2);
        // An alert without a colon sends no broadcast and no notification.
        if (parts != null && parts.length > 1) {
            String message = parts[1];
            // userId must be a decimal string, because Long.valueOf throws NumberFormatException
            // for null or non-numeric values before any broadcast goes out.
            String userId = data.get("userId");

            // The handler carries only the text after the first colon, e.g. "host:hi:there" gives
            // "hi:there".
            PushHandler push = new PushHandler(Long.valueOf(userId), message);
            Bundle extras = new Bundle();
            extras.putParcelable(MESSAGE_EXTRA, push);

            // The anonymous receiver is the ordered broadcast's final result receiver, so it runs
            // after every matching receiver, even if none is registered. It reads the result
            // extras as they left them, starting from the extras passed last in this call, with
            // result code RESULT_OK.
            sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle extras = getResultExtras(true);
                    PushHandler push = extras.getParcelable(MESSAGE_EXTRA);
                    // A chat screen that is showing this sender's conversation sets isHandled;
                    // otherwise the push becomes a notification.
                    if (push != null && !push.isHandled) {
                        sendMessageNotification(data);
                    }
                }
            }, null, Activity.RESULT_OK, null, extras);
        }
    }

    private void prepareAttendeeNotification(final Map<String, String> data) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ATTENDEE);
        broadcastIntent.setPackage(getPackageName());

        String evId = data.get("eventId");
        // eventId must be numeric as well; the same ordered-broadcast pattern then lets a visible
        // receiver claim the push before a notification is posted.
        AttendeeHandler push = new AttendeeHandler(Long.valueOf(evId));
        Bundle extras = new Bundle();
        extras.putParcelable(ATTENDEE_EXTRA, push);

        sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = getResultExtras(true);
                AttendeeHandler push = extras.getParcelable(ATTENDEE_EXTRA);
                if(push != null && !push.isHandled) {
                    sendAttendeeNotification(data);
                }
            }
        }, null, Activity.RESULT_OK, null, extras);
    }

    /**
     * Builds a notification whose tap opens the chat with the pushing user on top of the tab bar
     * screen.
     */
    private void sendMessageNotification(Map<String, String> data) {
        createNotificationChannel();

        String alert = data.get("alert");
        // The sender name is the text before the first colon, so "host:hi:there" yields "host";
        // the content text is the full alert string.
        String name = alert.split(":")[0];
        String message = alert;
        String userId = data.get("userId");


        Intent tabBarIntent = createTabBarActivityIntent(this);
        // The id is passed on as the string from the push, and ChatActivity parses it back into a
        // Long.
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra(ChatActivity.USER_ID, userId);
        chatIntent.putExtra(ChatActivity.USER_NAME, name);

        // Intent matching compares data but not extras, so putting userId in the URI keeps the
        // chat intents for different users distinct when the system looks up existing pending
        // intents.
        Uri intentUri =  new Uri.Builder().scheme("dratedex.com").authority("chat").path(userId).build();
        chatIntent.setData(intentUri);

        // getActivities starts both activities as a back stack, so pressing back from the chat
        // lands on the tab bar. FLAG_CANCEL_CURRENT drops a matching earlier pending intent and
        // makes a fresh one with the current extras.
        PendingIntent contentIntent =  PendingIntent.getActivities(this, 0, new Intent[] {tabBarIntent, chatIntent}, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.new_message))
                .setContentText(message)
                .setSound(sound)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker(message);

        // Category and lock-screen visibility are set only on Lollipop and later;
        // VISIBILITY_PUBLIC shows the full text on a locked screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1 means each chat notification replaces the previous one instead of stacking.
        // Attendee notifications use id 2, so the two kinds don't replace each other.
        notificationManager.notify(1, builder.build());
    }

    private void sendAttendeeNotification(Map<String, String> data) {
        createNotificationChannel();

        String eventId = data.get("eventId");
        String title = data.get("alert");

        Intent tabBarIntent = createTabBarActivityIntent(this);
        // The tab bar gets tab index 1 under TAB_SELECTED, and the event detail screen above it
        // gets the event id as a Long under EventDetailActivity.ATTENDEE.
        tabBarIntent.putExtra(TAB_SELECTED, 1);
        Intent eventDetailIntent = new Intent(this, EventDetailActivity.class);
        eventDetailIntent.putExtra(EventDetailActivity.ATTENDEE, Long.valueOf(eventId));

        Uri intentUri =  new Uri.Builder().scheme("dratedex.com").authority("attendee").path(eventId).build();
        eventDetailIntent.setData(intentUri);

        PendingIntent contentIntent =  PendingIntent.getActivities(this, 0, new Intent[] {tabBarIntent, eventDetailIntent}, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.new_attendee))
                .setContentText(title)
                .setSound(sound)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker(title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, builder.build());
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing tab bar instance, closing activities above it,
     * and hands it the new intent instead of creating a second copy.
     */
    private Intent createTabBarActivityIntent(Context context) {
        Intent intent = new Intent(context, TabBarActivity.class);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * Runs before every notification is posted; re-creating a channel whose id already exists
     * keeps the user's settings and only updates its name and description.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ this channel importance, not the builders' PRIORITY_HIGH, decides how
            // intrusive the notifications are; the priority applies only below API 26.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must equal NOTIFICATION_CHANNEL, the id the builders post to.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "General", importance);
            channel.setDescription("General app-related notifications");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
