/*
 * Tests AdviseFirebaseMessagingService with Robolectric. push() builds a RemoteMessage from key
 * and value pairs, delivers it to a fresh service, and idles the main looper so posted work runs
 * before the assertions. Notifications are read by id from the shadow NotificationManager, and
 * opened() lists the intents their content intent starts. The cases cover chat messages, new
 * attendees with and without an open detail screen, the launcher badge, and push token
 * registration with its failure paths.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.PushHandler;
import com.dratedex.android.model.User;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushTest extends AppTestBase {

    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(AdviseFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Idling the main looper runs what the service posted there, so callers can assert right
        // away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id was posted, which the attendee test
        // checks.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The intents the notification's content intent starts, bottom of the stack first. */
    private Intent[] opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntents();
    }

    @Test
    public void messagePushForAnotherChatPostsNotificationOpeningThatChat() throws Exception {
        User other = signIn("Other " + System.nanoTime());
        User writer = signIn("Writer " + System.nanoTime());
        signIn("Receiver " + System.nanoTime());
        // A chat with another user is open, so the incoming message belongs to a different chat.
        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra(User.class.getName(), other)).setup();
        List<String> handed = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the message carried under MESSAGE_EXTRA in the broadcast's result
                // extras.
                handed.add(getResultExtras(true).<PushHandler>getParcelable(AdviseFirebaseMessagingService.MESSAGE_EXTRA).message);
            }
        }, new IntentFilter(AdviseFirebaseMessagingService.ACTION_CHAT));

        // The alert splits at its first colon: "Writer" becomes the chat partner's name, and "See
        // you at 5:30", with its own colon kept, becomes the message.
        push("type", "newMessage", "userId", writer.id.toString(), "alert", "Writer:See you at 5:30");
        assertEquals(List.of("See you at 5:30"), handed);
        Notification notification = notification(1);
        assertEquals("Writer:See you at 5:30", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] intents = opened(notification);
        // The stack opens TabBarActivity first, with the writer's ChatActivity on top.
        assertEquals(TabBarActivity.class.getName(), intents[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), intents[1].getComponent().getClassName());
        assertEquals(writer.id.toString(), intents[1].getStringExtra(ChatActivity.USER_ID));
        assertEquals("Writer", intents[1].getStringExtra(ChatActivity.USER_NAME));
    }

    private static void accept(User user, long event) throws Exception {
        post("event/select", "{\"accessToken\":\"" + user.accessToken + "\",\"eventId\":" + event + ",\"accept\":\"true\"}");
    }

    @Test
    public void attendeePushReloadsOpenDetailElseNotifiesOpeningItOverTabOne() throws Exception {
        User joiner = signIn("Joiner " + System.nanoTime());
        User guide = signIn("Guide " + System.nanoTime());
        long shown = SERVER.addEvent("Shown", 48.1, 17.1, 0, 0, "5", "music", "en", guide.id);
        long other = SERVER.addEvent("Other party", 48.1, 17.1, 0, 0, "5", "music", "en", guide.id);
        accept(joiner, shown);
        accept(joiner, other);
        // The detail screen is built from the event as event/detail returns it, with the joiner as
        // its one attendee.
        Event event = new Gson().fromJson(post("event/detail", "{\"id\":" + shown + "}"), Event.class);
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra(Event.class.getName(), event)).setup().get();
        RecyclerView joining = detail.findViewById(R.id.event_detail_joining_recyclerview);
        waitFor(() -> joining.getAdapter().getItemCount() == 1);

        accept(guide, shown);
        // The push names the event on screen, so the open detail reloads to two attendees and
        // notification 2 is not posted.
        push("type", "newAttendee", "eventId", String.valueOf(shown), "alert", "Guide joins Shown");
        waitFor(() -> joining.getAdapter().getItemCount() == 2);
        assertNull(notification(2));

        // For an event not on screen, a notification appears whose stack opens the tabs on page 1
        // with that event's detail on top.
        push("type", "newAttendee", "eventId", String.valueOf(other), "alert", "Joiner joins Other party");
        Intent[] intents = opened(notification(2));
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class, intents[0]).setup().get();
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.view_pager)).getCurrentItem());
        EventDetailActivity opened = Robolectric.buildActivity(EventDetailActivity.class, intents[1]).setup().get();
        waitFor(() -> "Other party".equals(opened.getTitle().toString()));
    }

    @Test
    public void newEventPushSetsTheLauncherBadge() {
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // A receiver for the badge action is registered in the package manager before the push.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        push("type", "newEvent", "badge", "7");
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // The push's badge value, 7, arrives as badge_count together with the app's package name.
        assertEquals(7, badge.getIntExtra("badge_count", 0));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
    }

    @Test
    public void newTokenIsRegisteredForTheSignedInUser() throws Exception {
        long me = signIn("Token Holder " + System.nanoTime()).id;
        Robolectric.setupService(AdviseFirebaseMessagingService.class).onNewToken("fcm-token-1");
        // The service sends the new token to the server for the signed-in user; the wait ends once
        // the server stores it.
        waitFor(() -> "fcm-token-1".equals(SERVER.pushTokenOf(me)));
    }

    @Test
    public void newTokenRefusedByTheServerIsDroppedOrSignsOut() throws Exception {
        long me = signIn("Token Loser " + System.nanoTime()).id;
        SERVER.failNext("push/register");
        Robolectric.setupService(AdviseFirebaseMessagingService.class).onNewToken("fcm-token-2");
        // A plain failure is only waited out; nothing is asserted about it.
        waitForCalls();

        // A stale access token signs out, and the service opens sign-in in a task of its own.
        SERVER.invalidateTokens(me);
        Robolectric.setupService(AdviseFirebaseMessagingService.class).onNewToken("fcm-token-3");
        waitFor(() -> AppManager.getInstance(app).getUserData() == null);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // The mask checks the new-task flag alone, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, signIn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
