/*
 * Shows the conversation with one other user and sends new messages to the server. The recipient
 * comes either as a whole User in the intent or, from a chat notification, as an id and a name; in
 * the second case a placeholder is used until the full user is fetched. One messages list backs
 * every ChatAdapter created here and is changed in place, followed by notifyDataSetChanged. While
 * the activity is started, it takes part in the service's ordered chat broadcast. A push from the
 * current recipient is marked handled, which keeps the service from posting a notification, and it
 * triggers a reload of the history.
 */
package com.dratedex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dratedex.android.adapters.ChatAdapter;
import com.dratedex.android.api.ChatAPIService;
import com.dratedex.android.api.UserAPIService;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.BaseModelObject;
import com.dratedex.android.model.Message;
import com.dratedex.android.model.MessageList;
import com.dratedex.android.model.PushHandler;
import com.dratedex.android.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChatActivity extends AppCompatActivity {

    public static final String USER_ID = "userId";
    public static final String USER_NAME = "userName";

    private ListView chatListView;
    private ProgressBar chatProgressBar;
    private EditText messageEditText;
    private Button sendButton;

    /**
     * Shared with the adapter; loadMessages replaces its contents rather than the list itself, so
     * the adapter keeps seeing it.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    /**
     * The signed-in user from AppManager; while it is null, typed messages are not added and
     * pushes do not trigger a reload.
     */
    User sender;
    private User recipient;

    private ChatAdapter chatAdapter;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_image));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        chatProgressBar = findViewById(R.id.chat_progressbar);
        chatListView = findViewById(R.id.chat_listview);
        messageEditText = findViewById(R.id.chat_message_edittext);

        sendButton = findViewById(R.id.chat_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareMessage();
            }
        });

        // The User parcel is looked up with the class's full name as the key.
        recipient = getIntent().getParcelableExtra(User.class.getName());
        sender = AppManager.getInstance(this).getUserData();

        if(recipient != null) {
            setTitle(recipient.name);

            chatAdapter = new ChatAdapter(this, messages, sender, recipient);
            chatListView.setAdapter(chatAdapter);

            loadMessages();
        } else if(getIntent() != null) {
            // On the notification path the id arrives as a string and must be numeric for
            // Long.valueOf, e.g. "42" becomes 42L.
            String id = getIntent().getStringExtra(USER_ID);
            String name = getIntent().getStringExtra(USER_NAME);
            recipient = new User();
            recipient.id = Long.valueOf(id);
            recipient.name = name;

            setTitle(recipient.name);

            // The adapter starts on the placeholder, so a message can be sent before this request
            // succeeds; the fetched user then gets an adapter of its own.
            chatAdapter = new ChatAdapter(this, messages, sender, recipient);
            chatListView.setAdapter(chatAdapter);
            // The fetched user replaces recipient, and the history is loaded only after this
            // request succeeds.
            getUserById(id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading only when something was already shown avoids a second fetch alongside the one
        // started in onCreate. Fetched messages replace the ones shown.
        if(messages.size() > 0)
            loadMessages();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is made on every start and registered only until onStop, so pushes are
        // claimed only while this screen is visible. At other times the service's final receiver
        // finds the push unhandled and posts a notification.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) gives an empty bundle instead of null when no extras
                // exist, so the lookup below returns null rather than throwing.
                Bundle extras = getResultExtras(true);
                PushHandler push = extras.getParcelable(AdviseFirebaseMessagingService.MESSAGE_EXTRA);
                // Long.equals compares values, so a push from any other user is left unhandled and
                // still shows as a notification.
                if(push != null && push.userId.equals(recipient.id)) {
                    createMessageFromPush(push.message);
                    push.setHandled(true);
                    // Putting the flagged object back makes the result extras carry isHandled, and
                    // those extras are what later receivers and the service's final receiver read.
                    extras.putParcelable(AdviseFirebaseMessagingService.MESSAGE_EXTRA, push);
                }
            }
        };

        IntentFilter filter = new IntentFilter(AdviseFirebaseMessagingService.ACTION_CHAT);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skips unregistering when onStart never created a receiver.
        if(receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void prepareMessage() {
        String text = messageEditText.getText().toString();
        // Empty input is ignored, but whitespace-only text still has a length above zero and is
        // sent.
        if(text.length() > 0) {
            sendMessage(createMessage(text));
            // The field is cleared right after the request is queued, before the server answers.
            messageEditText.setText("");
        }
    }

    private Message createMessage(String text) {
        if (sender != null && text != null) {
            // The message is appended locally before the server confirms it; a failed send takes
            // it out again.
            Message message = new Message(sender.id, recipient.id, System.currentTimeMillis(), text);
            messages.add(message);
            chatAdapter.notifyDataSetChanged();

            return message;
        }

        return  null;
    }

    /**
     * The pushed text is not added directly; the whole history is fetched again and replaces the
     * list, so the new message comes from the server.
     */
    private void createMessageFromPush(String text) {
        if (sender != null && text != null)
            loadMessages();
    }

    private void loadMessages() {
        AppManager appManager = AppManager.getInstance(this);

        // Without an access token no request is made and the list stays as it is.
        String token = appManager.getAcToken();
        if(token != null) {
            Retrofit retrofit = appManager.getRetrofit();
            ChatAPIService listService = retrofit.create(ChatAPIService.class);

            Map<String, String> params = new HashMap<>();
            params.put("accessToken", token);
            // recipient.id is set on both onCreate paths before any load can start.
            params.put("userId", recipient.id.toString());

            Call<MessageList> call = listService.listChat(params);
            call.enqueue(new Callback<MessageList>() {
                @Override
                public void onResponse(Call<MessageList> call, Response<MessageList> response) {
                    chatProgressBar.setVisibility(View.GONE);
                    if(response.body() != null) {
                        // A missing status code counts as success. Any code other than
                        // STATUS_CODE_OK goes to Helper.logError and leaves the list unchanged.
                        if(response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)) {
                            // An empty or missing message array leaves the current list in place,
                            // including messages added locally.
                            if(response.body().messages != null && response.body().messages.length > 0) {
                                ArrayList<Message> received = new ArrayList<>(Arrays.asList(response.body().messages));
                                // The shown order is the reverse of the received order: a response
                                // [c, b, a] is displayed as a, b, c.
                                Collections.reverse(received);
                                messages.clear();
                                messages.addAll(received);
                                chatAdapter.notifyDataSetChanged();
                            }
                        } else {
                            if (response.body().statusCode != null)
                                Helper.logError(response.body().statusCode, ChatActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(Call<MessageList> call, Throwable t) {
                    chatProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void sendMessage(final Message msg) {
        AppManager appManager = AppManager.getInstance(this);

        String token = appManager.getAcToken();
        if(token != null) {
            Retrofit retrofit = appManager.getRetrofit();
            ChatAPIService chatService = retrofit.create(ChatAPIService.class);

            Map<String, String> params = new HashMap<>();
            params.put("accessToken", token);
            params.put("userId", recipient.id.toString());
            // The text of the locally added message is sent to the conversation with recipient.id.
            params.put("text", msg.text);

            Call<BaseModelObject> call = chatService.writeChat(params);
            call.enqueue(new Callback<BaseModelObject>() {
                @Override
                public void onResponse(Call<BaseModelObject> call, Response<BaseModelObject> response) {
                    // A non-OK status is only logged and the message stays in the list; it is
                    // removed only when the request itself fails.
                    if(response.body() != null && response.body().statusCode != null && response.body().statusCode != Helper.STATUS_CODE_OK)
                        Helper.logError(response.body().statusCode, ChatActivity.this);
                }

                @Override
                public void onFailure(Call<BaseModelObject> call, Throwable t) {
                    // Removes the exact object appended by createMessage, which the callback
                    // captured.
                    messages.remove(msg);
                    chatAdapter.notifyDataSetChanged();
                    Toast.makeText(ChatActivity.this, R.string.unable_to_send_message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void getUserById(String userId) {
        AppManager appManager = AppManager.getInstance(this);
        Retrofit retrofit = appManager.getRetrofit();
        UserAPIService service = retrofit.create(UserAPIService.class);

        String token = appManager.getAcToken();
        if (token != null) {
            Map<String, String> params = new HashMap<>();
            params.put("accessToken", token);
            params.put("id", userId);

            Call<User> call = service.getUserById(params);
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (response.body() != null) {
                        if (response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)) {
                            // The server's User replaces the placeholder, and a new adapter is
                            // bound to the same messages list, so existing entries stay shown.
                            recipient = response.body();

                            chatAdapter = new ChatAdapter(ChatActivity.this, messages, sender, recipient);
                            chatListView.setAdapter(chatAdapter);

                            // Starts the first history load for the notification path, since
                            // onCreate skipped it there.
                            loadMessages();
                        } else {
                            if (response.body().statusCode != null)
                                Helper.logError(response.body().statusCode, ChatActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    // A failed user lookup keeps the placeholder recipient and its adapter, with
                    // no history loaded.
                    chatProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
