/*
 * Shows one event's details and its attendees, and opens map, chat, share and ticket screens from
 * them. onCreate takes the event in one of two ways. If the launch intent carries an Event parcel,
 * it is drawn at once and then refreshed. If it carries only an id under the attendee key, the
 * screen stays hidden behind a progress bar until loadEventDetail fetches and draws the full
 * event. selectedEvent, creator and joiningUsers are shared state that the server response, the
 * push-broadcast receiver and onResume read or replace, and every refresh goes back through
 * loadEventDetail.
 */
package com.dratedex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dratedex.android.adapters.JoiningRecyclerViewAdapter;
import com.dratedex.android.adapters.OnJoiningItemClickListener;
import com.dratedex.android.api.EventAPIService;
import com.dratedex.android.decorator.DividerItemDecorator;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.helpers.LocationCallback;
import com.dratedex.android.model.AttendeeHandler;
import com.dratedex.android.model.CategoryLang;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.User;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventDetailActivity extends AppCompatActivity implements OnJoiningItemClickListener {

    /**
     * Intent extra key for an id that onCreate fetches in full mode when no Event parcel is given;
     * -1 stands for absent.
     */
    public static final String ATTENDEE = "attendee";

    private ScrollView eventDetailMainView;
    private ProgressBar eventDetailProgressBar;

    private ImageView eventDetailImageView;
    private FloatingActionButton locationButton;
    private TextView eventDetailTitleTextView;
    private TextView eventDetailLocationTextView;
    private TextView eventDetailDateTextView;
    private TextView eventDetailDescriptionTextView;
    private RoundedImageView eventDetailCreatorImageView;
    private TextView eventDetailCreatorTextView;
    private TextView eventDetailJoiningTextView;
    private RecyclerView joiningRecyclerView;
    private Button buttonGetTickets;
    /**
     * Target of the chat opened from the creator image; stays null when the event has no guide,
     * and then a tap does nothing.
     */
    private User creator;

    private JoiningRecyclerViewAdapter joiningRecyclerViewAdapter;
    /**
     * Attendee list shown in the horizontal strip; loadEventDetail replaces it with a new list,
     * and onResume reads its size to decide whether to refresh.
     */
    private ArrayList<User> joiningUsers = new ArrayList<>();

    /**
     * The event currently shown, read by the map button, the share button and the receiver; null
     * until an event arrives by intent or by a full-mode response.
     */
    private Event selectedEvent;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        eventDetailMainView = findViewById(R.id.event_detail_view);
        eventDetailProgressBar = findViewById(R.id.event_detail_progressbar);

        eventDetailImageView = findViewById(R.id.event_detail_imageview);
        locationButton = findViewById(R.id.event_detail_location_floatingbutton);
        // Passes selectedEvent as it stands at tap time, so after a full-mode load the map gets
        // the server copy.
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent onMapIntent = new Intent(EventDetailActivity.this, OnMapActivity.class);
                onMapIntent.putExtra("selectionMode", false);
                onMapIntent.putExtra("selectedEvent", selectedEvent);
                startActivity(onMapIntent);
            }
        });

        eventDetailTitleTextView = findViewById(R.id.event_detail_title_textview);
        eventDetailLocationTextView = findViewById(R.id.event_detail_location_textview);
        eventDetailDateTextView = findViewById(R.id.event_detail_date_textview);
        eventDetailDescriptionTextView = findViewById(R.id.event_detail_description_textview);
        eventDetailCreatorImageView = findViewById(R.id.event_detail_creator_imageview);
        eventDetailCreatorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareChatWithCreator();
            }
        });
        eventDetailCreatorTextView = findViewById(R.id.event_detail_creator_name_textview);
        eventDetailJoiningTextView = findViewById(R.id.event_detail_joining_textview);
        joiningRecyclerView = findViewById(R.id.event_detail_joining_recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        joiningRecyclerView.setLayoutManager(llm);
        joiningRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The decoration takes two dp values converted to pixels for this screen's density.
        DividerItemDecorator itemDecorator = new DividerItemDecorator(this, Helper.convertDpToPixel(10.0F, this), Helper.convertDpToPixel(-15.0F, this));
        joiningRecyclerView.addItemDecoration(itemDecorator);

        buttonGetTickets = findViewById(R.id.buttonGetTickets);

        // The adapter starts on the empty list and is swapped out by each successful response that
        // carries attendees.
        joiningRecyclerViewAdapter = new JoiningRecyclerViewAdapter(this, joiningUsers, this);
        joiningRecyclerView.setAdapter(joiningRecyclerViewAdapter);

        // An Event parcel is drawn immediately from the local copy, then refreshed in partial
        // mode, which only updates the tickets button and the attendees.
        Event event = getIntent().getParcelableExtra(Event.class.getName());
        if (event != null) {
            selectedEvent = event;
            setTitle(event.title);
            setEvent(event);
            // With setFullEvent false the response does not redraw title, description or date, so
            // the intent's copy stays what is shown.
            loadEventDetail(event.id, false);
            if (event.guide != null) {
                creator = event.guide;
            }

        } else if (getIntent() != null) {
            // Without a parcel the content is hidden until a full-mode response reveals it; on
            // failure only the progress bar goes away.
            eventDetailMainView.setVisibility(View.INVISIBLE);
            eventDetailProgressBar.setVisibility(View.VISIBLE);

            // getLongExtra returns -1 when the key is missing, and then no request is made, so the
            // progress bar keeps showing.
            Long attendeeId = getIntent().getLongExtra(ATTENDEE, -1L);
            if (!attendeeId.equals(-1L))
                loadEventDetail(attendeeId, true);

        }

        findViewById(R.id.share_event_detail_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing until an event with a title is known, which in attendee
                // mode means after the response.
                if (selectedEvent != null && selectedEvent.title != null) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                                .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_event,
                                        selectedEvent.title, selectedEvent.id, Helper.normalize(selectedEvent.title)));
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.choose_one)));
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is made on each onStart and paired with the unregister in onStop, so it
        // only listens while the screen is visible.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the result extras of the broadcast. Only a handler whose eventId matches
                // the event shown triggers a refresh. Setting its flag and putting it back lets
                // receivers that see the result afterwards know this screen already refreshed for
                // that event.
                Bundle bundle = getResultExtras(true);
                AttendeeHandler attendeeHandler = bundle.getParcelable(AdviseFirebaseMessagingService.ATTENDEE_EXTRA);
                if (attendeeHandler != null && selectedEvent != null && attendeeHandler.eventId.equals(selectedEvent.id)) {
                    attendeeHandler.setHandled(true);
                    loadEventDetail(selectedEvent.id, false);
                    bundle.putParcelable(AdviseFirebaseMessagingService.ATTENDEE_EXTRA, attendeeHandler);
                }
            }
        };

        IntentFilter filter = new IntentFilter(AdviseFirebaseMessagingService.ACTION_ATTENDEE);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The size check skips the first resume, since onCreate already started a load; later
        // resumes refresh only once attendees have been shown. If the server returns no attendees
        // the list stays empty and no resume refreshes.
        if (joiningUsers.size() >0 && selectedEvent != null) {
            loadEventDetail(selectedEvent.id, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setEvent (Event event) {

        // The selected language picks the title, and it picks the description when the
        // descriptions map has its id; otherwise the plain description field is used.
        CategoryLang selectedCategoryLang = AppManager.getInstance(this).getSelectedLanguage();
        String title = event.getTitle(selectedCategoryLang);
        setTitle(title);
        eventDetailTitleTextView.setText(title);

        if (event.lat != null && event.lng != null) {
            // The city name arrives by callback, and the location text only becomes visible when a
            // non-null name comes back.
            Helper.getLocationByRequest(EventDetailActivity.this, event.lat, event.lng, new LocationCallback() {
                @Override
                public void cityLocalizedCallback(String cityLocalized) {
                    if (cityLocalized != null) {
                        eventDetailLocationTextView.setVisibility(View.VISIBLE);
                        eventDetailLocationTextView.setText(cityLocalized);
                    }
                }
            });
        }

        String descriptionBuilder = event.description;
        if (event.descriptions != null && selectedCategoryLang != null && selectedCategoryLang.getId() != null && event.descriptions.containsKey(selectedCategoryLang.getId())) {
            descriptionBuilder = event.descriptions.get(selectedCategoryLang.getId());
        }
        // Null becomes empty so the encoding and replacements below always work on a string.
        if (descriptionBuilder == null) {
            descriptionBuilder = "";
        }

        // Encoding first turns any markup in the text into plain characters, so the anchors added
        // next are the only live HTML; encoding after the replacement would escape the anchors
        // too.
        descriptionBuilder = TextUtils.htmlEncode(descriptionBuilder);

        // Link tespit etmeye çalışıyoruz
        descriptionBuilder = descriptionBuilder.replaceAll("https?://[^\\s]+", "<a href=\"$0\">" + getString(R.string.more_info) + "</a>");
        descriptionBuilder = descriptionBuilder.replace("\n", "<br/>");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            eventDetailDescriptionTextView.setText(Html.fromHtml(descriptionBuilder, Html.FROM_HTML_MODE_LEGACY));
        } else {
            eventDetailDescriptionTextView.setText(Html.fromHtml(descriptionBuilder));
        }

        // Needed so that taps on the generated links open them.
        eventDetailDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Calendar calendar = Calendar.getInstance();
        String dateString = "";
        // A date of 0 means unset. Start and end both set and different gives "start - end";
        // equal, or end 0, gives only the start; only the end set gives the end; both 0 leave the
        // date text as it was. Dates are formatted in the default locale's medium style.
        if (event.date != 0) {
            calendar.setTimeInMillis(event.date);
            dateString = dateFormat.format(calendar.getTime());
            if (event.endDate != 0 && event.date!=event.endDate) {
                calendar.setTimeInMillis(event.endDate);
                dateString = dateString + " - " + dateFormat.format(calendar.getTime());
            }

            eventDetailDateTextView.setText(dateString);

        } else if (event.endDate != 0) {
            calendar.setTimeInMillis(event.endDate);
            dateString = dateFormat.format(calendar.getTime());
            eventDetailDateTextView.setText(dateString);
        }

        if (event.guide != null) {
            eventDetailCreatorTextView.setText(event.guide.name);
            Helper.setUserImage(event.guide, eventDetailCreatorImageView);
        }

        // Also called from every response, so the button's visibility and target follow the latest
        // pricesData.
        setupGetTicketsButton(event);

        Helper.setEventImage(event, eventDetailImageView);
    }

    private void setupGetTicketsButton(final Event event) {
        // Shown only when price data exists and reports tickets to buy; a click opens a browser
        // view keyed by this event's id.
        buttonGetTickets.setVisibility((event.pricesData != null && event.pricesData.hasTicketsToBuy()) ? View.VISIBLE : View.GONE);
        buttonGetTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://app.example/#event/tickets/" + event.id));
                startActivity(webIntent);
            }
        });
    }

    /**
     * Fetches the event by id. Both modes update the tickets button and the attendee strip. Only
     * setFullEvent also reveals the content, replaces selectedEvent and creator, and redraws
     * everything through setEvent.
     */
    private void loadEventDetail (Long id, final boolean setFullEvent) {
        AppManager appManager = AppManager.getInstance(this);
        EventAPIService eventAPIService = appManager.getRetrofit().create(EventAPIService.class);

        HashMap<String, String> params = new HashMap<>();
        params.put("id", id.toString());
        eventAPIService.getEventDetail(params).enqueue(new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                if (response.body() != null) {
                    // A missing status code counts as success; any other non-OK code is logged and
                    // the rest of the response is ignored.
                    if (response.body().statusCode != null && response.body().statusCode.intValue() != Helper.STATUS_CODE_OK) {
                        // handle error
                        Helper.logError(response.body().statusCode, EventDetailActivity.this);

                        return;
                    }

                    setupGetTicketsButton(response.body());

                    if (response.body().attending != null) {
                        eventDetailJoiningTextView.setVisibility(response.body().attending.length > 0 ? View.VISIBLE : View.GONE);
                        // A fresh list and adapter replace the old ones; a null attending array
                        // leaves the current strip and its visibility unchanged.
                        joiningUsers = new ArrayList<>(Arrays.asList(response.body().attending));
                        joiningRecyclerViewAdapter = new JoiningRecyclerViewAdapter(EventDetailActivity.this, joiningUsers, EventDetailActivity.this);
                        joiningRecyclerView.setAdapter(joiningRecyclerViewAdapter);
                    }

                    // The view is revealed and populated only in full-event mode.
                    if (setFullEvent) {
                        eventDetailMainView.setVisibility(View.VISIBLE);
                        eventDetailProgressBar.setVisibility(View.GONE);

                        selectedEvent = response.body();
                        creator = selectedEvent.guide;
                        setTitle(selectedEvent.title);
                        setEvent(response.body());
                    }
                }
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                // Partial refreshes fail silently and keep what is shown; full mode hides the
                // spinner and shows a toast, while the content stays invisible.
                if (setFullEvent) {
                    eventDetailProgressBar.setVisibility(View.GONE);
                    Toast.makeText(EventDetailActivity.this, R.string.unable_to_load_event, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onJoiningItemClick(User user) {
        openChatWithUser(user);
    }

    private void prepareChatWithCreator() {
        openChatWithUser(creator);
    }

    /**
     * Opens chat only when a user is logged in, a target exists and it is not the logged-in user,
     * so tapping yourself or a missing creator does nothing.
     */
    private void openChatWithUser(User user) {
        User clientUser = AppManager.getInstance(this).getUserData();
        if (clientUser != null) {
            if (user != null && !clientUser.id.equals(user.id)) {
                Intent i = new Intent(EventDetailActivity.this, ChatActivity.class);
                i.putExtra(User.class.getName(), user);
                this.startActivity(i);
            }
        }
    }
}
