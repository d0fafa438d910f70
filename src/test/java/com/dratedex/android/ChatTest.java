/*
 * Tests ChatActivity against the shared server. It covers loading history, sending, reloading on
 * resume and on a newMessage push, and opening from notification extras that carry a user id and
 * name instead of a User. It also covers sending while SERVER.dropRoute makes the user lookup or
 * the write fail. Users get System.nanoTime suffixes, so each test talks between users no other
 * test created.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dratedex.android.model.User;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChatTest extends AppTestBase {

    /** The shown rows as "me: text" (sender layout) or "them: text" (recipient layout). */
    private static List<String> rows(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.chat_listview);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for each position. The row
            // layout is told apart by which text view id it contains.
            View row = adapter.getView(i, null, list);
            TextView mine = row.findViewById(R.id.chat_sender_text_textview);
            TextView theirs = row.findViewById(R.id.chat_recipient_text_textview);
            rows.add(mine != null ? "me: " + mine.getText() : "them: " + theirs.getText());
        }
        return rows;
    }

    /** The conversation as the reader gets it from the server. */
    private static String serverChat(User reader, User other) {
        try {
            // Asking the server directly confirms a message was stored, independently of what the
            // list shows.
            return post("chat/list", "{\"accessToken\":\"" + reader.accessToken + "\",\"userId\":" + other.id + "}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chatLoadsSendsAndReloadsOnResumeAndPushWithoutDuplicates() throws Exception {
        // The partner is signed in first only so that it exists on the server. The later signIn
        // makes me the current user.
        User partner = signIn("Chat Partner " + System.nanoTime());
        User me = signIn("Chatter " + System.nanoTime());
        // The first id is the sender: Hi from partner shows as "them", Hello from me as "me".
        SERVER.addMessage(partner.id, me.id, "Hi");
        SERVER.addMessage(me.id, partner.id, "Hello");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra(User.class.getName(), partner)).setup();
        ChatActivity chat = controller.get();
        assertEquals(partner.name, chat.getTitle().toString());
        waitFor(() -> rows(chat).size() == 2);
        assertEquals(Arrays.asList("them: Hi", "me: Hello"), rows(chat));

        ((EditText) chat.findViewById(R.id.chat_message_edittext)).setText("How are you?");
        chat.findViewById(R.id.chat_send_button).performClick();
        // The sent text appears as the third row at once, before the server confirms it.
        assertEquals("me: How are you?", rows(chat).get(2));
        waitFor(() -> serverChat(partner, me).contains("How are you?"));

        SERVER.addMessage(partner.id, me.id, "Fine");
        // The pause and resume cycle reloads the conversation. The expected four rows show the
        // sent message is not added a second time.
        controller.pause().resume();
        waitFor(() -> rows(chat).contains("them: Fine"));
        assertEquals(Arrays.asList("them: Hi", "me: Hello", "me: How are you?", "them: Fine"), rows(chat));

        SERVER.addMessage(partner.id, me.id, "And you?");
        // The push is a newMessage from the partner whose chat is open. The list reloads to five
        // rows and no notification is posted.
        Robolectric.setupService(AdviseFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Map.of(
                "type", "newMessage", "userId", partner.id.toString(), "alert", partner.name + ":And you?")));
        waitFor(() -> rows(chat).contains("them: And you?"));
        assertEquals(5, rows(chat).size());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void chatFromNotificationFetchesTheUserFirst() throws Exception {
        User partner = signIn("Notifier " + System.nanoTime());
        User me = signIn("Reader " + System.nanoTime());
        SERVER.addMessage(partner.id, me.id, "Ping");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra(ChatActivity.USER_ID, partner.id.toString()).putExtra(ChatActivity.USER_NAME, "Sender")).setup().get();
        assertEquals("Sender", chat.getTitle().toString());
        waitFor(() -> rows(chat).size() == 1);
        assertEquals("them: Ping", rows(chat).get(0));
    }

    @Test
    public void chatFromNotificationSendsWhenTheUserLookupFailsAndTakesBackAFailedSend() throws Exception {
        User partner = signIn("Unreachable " + System.nanoTime());
        User me = signIn("Persistent " + System.nanoTime());
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra(ChatActivity.USER_ID, partner.id.toString()).putExtra(ChatActivity.USER_NAME, "Sender");
        try {
            // With user/detail failing, the progress bar still ends and a message can still be
            // sent to the id from the intent.
            SERVER.dropRoute = "user/detail";
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
            waitFor(() -> chat.findViewById(R.id.chat_progressbar).getVisibility() == View.GONE);
            EditText text = chat.findViewById(R.id.chat_message_edittext);
            text.setText("Are you there?");
            chat.findViewById(R.id.chat_send_button).performClick();
            assertEquals(List.of("me: Are you there?"), rows(chat));
            waitFor(() -> serverChat(partner, me).contains("Are you there?"));

            // With chat/write failing, the message first shows as a second row. It is then taken
            // back to one row, with the unable_to_send_message toast.
            SERVER.dropRoute = "chat/write";
            text.setText("Hello?");
            chat.findViewById(R.id.chat_send_button).performClick();
            assertEquals(2, rows(chat).size());
            waitFor(() -> rows(chat).size() == 1);
            assertEquals(app.getString(R.string.unable_to_send_message), ShadowToast.getTextOfLatestToast());
        } finally {
            // SERVER is shared, so the dropped route is reset even when an assertion fails.
            SERVER.dropRoute = null;
        }
    }
}
