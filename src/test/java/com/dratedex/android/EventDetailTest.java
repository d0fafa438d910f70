/*
 * Tests EventDetailActivity opened in two ways. From a card it gets a parcelled Event; from a push
 * it gets only an id under ATTENDEE and loads the event itself. The tests check the title,
 * location, date range, creator and linked description. They also check the intents started for
 * sharing, the map, tickets, and attendee or creator profiles. Finally they check that with
 * event/detail failing the spinner stops, a toast appears, and an attendee push ends as a
 * notification.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dratedex.android.model.Event;
import com.dratedex.android.model.User;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

public class EventDetailTest extends AppTestBase {

    private static String text(EventDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String day(long millis) {
        // Dates are formatted with the default locale's medium style, so expected values follow
        // the machine's locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
    }

    @Test
    public void openedFromCardShowsEventAndOffersShareMapTicketsAndChat() throws Exception {
        signIn("Detail Viewer");
        // The event is one the server already holds, found by its title.
        long id = SERVER.eventIdByTitle("Jazz on the Spree");
        Event event = new Gson().fromJson(post("event/detail", "{\"id\":" + id + "}"), Event.class);
        event.pricesData = null;  // a card's Event comes through a parcel, which drops the prices
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra(Event.class.getName(), event)).setup().get();
        RecyclerView attendees = activity.findViewById(R.id.event_detail_joining_recyclerview);
        // Three results arrive separately: the location, the attendee list and the tickets button.
        // All three must be in before the checks run.
        waitFor(() -> activity.findViewById(R.id.event_detail_location_textview).isShown()
                && attendees.getAdapter().getItemCount() > 0 && activity.findViewById(R.id.buttonGetTickets).isShown());

        assertEquals("Jazz on the Spree", text(activity, R.id.event_detail_title_textview));
        assertEquals("Berlin", text(activity, R.id.event_detail_location_textview));
        assertEquals(day(event.date), text(activity, R.id.event_detail_date_textview));
        assertEquals("Max Weber", text(activity, R.id.event_detail_creator_name_textview));
        Spanned description = (Spanned) ((TextView) activity.findViewById(R.id.event_detail_description_textview)).getText();
        // The description's link shows as the words More info, with the address kept in a URLSpan.
        assertEquals("An evening of live jazz on a river boat. Details at More info", description.toString());
        assertEquals("https://jazz.example/spree", description.getSpans(0, description.length(), URLSpan.class)[0].getURL());

        activity.findViewById(R.id.share_event_detail_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is the share_event string filled with title, id and slug, where "Jazz on
        // the Spree" gives "jazz-on-the-spree".
        assertEquals(app.getString(R.string.share_event, "Jazz on the Spree", id, "jazz-on-the-spree"),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.event_detail_location_floatingbutton).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnMapActivity.class.getName(), map.getComponent().getClassName());
        // The default is true, so getting false proves selectionMode was set to false explicitly.
        assertFalse(map.getBooleanExtra("selectionMode", true));
        assertEquals(id, (long) map.<Event>getParcelableExtra("selectedEvent").id);

        activity.findViewById(R.id.buttonGetTickets).performClick();
        assertEquals("https://app.example/#event/tickets/" + id, shadowOf(activity).getNextStartedActivity().getDataString());

        // measure and layout give the RecyclerView children to click. Clicking child 0 must open
        // the profile of the server's first attendee.
        attendees.measure(0, 0);
        attendees.layout(0, 0, 500, 100);
        attendees.getChildAt(0).performClick();
        User attendee = shadowOf(activity).getNextStartedActivity().getParcelableExtra(User.class.getName());
        assertEquals(SERVER.attendeeIds(id).get(0), attendee.id);
    }

    @Test
    public void openedFromPushLoadsFullEventWithDateRangeAndNoTickets() throws Exception {
        long id = SERVER.eventIdByTitle("Prater Football Cup");
        Event event = new Gson().fromJson(post("event/detail", "{\"id\":" + id + "}"), Event.class);
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra(EventDetailActivity.ATTENDEE, id)).setup().get();
        waitFor(() -> activity.findViewById(R.id.event_detail_view).isShown()
                && activity.findViewById(R.id.event_detail_location_textview).isShown());

        assertEquals("Prater Football Cup", text(activity, R.id.event_detail_title_textview));
        assertEquals("Vienna", text(activity, R.id.event_detail_location_textview));
        // This event has an end date, so the date shows as "start - end". It also offers no
        // tickets button.
        assertEquals(day(event.date) + " - " + day(event.endDate), text(activity, R.id.event_detail_date_textview));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonGetTickets).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.event_detail_progressbar).getVisibility());
        assertTrue(activity.findViewById(R.id.event_detail_joining_textview).isShown());
    }

    @Test
    public void openedByIdForEventWithoutAttendeesShowsItAndChatsWithCreator() throws Exception {
        User guide = signIn("Lone Guide " + System.nanoTime());
        // Both times are 0 and the event has no attendees, so the attendee list stays empty.
        long id = SERVER.addEvent("Nobody yet", 48.2, 16.37, 0, 0, "5", "music", "en", guide.id);
        signIn("Early Bird " + System.nanoTime());
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra(EventDetailActivity.ATTENDEE, id)).setup().get();
        waitFor(() -> activity.findViewById(R.id.event_detail_view).isShown());
        assertEquals("Nobody yet", text(activity, R.id.event_detail_title_textview));
        assertEquals(View.GONE, activity.findViewById(R.id.event_detail_progressbar).getVisibility());

        // Tapping the creator's image opens that creator's profile as a User extra.
        activity.findViewById(R.id.event_detail_creator_imageview).performClick();
        assertEquals(guide.id, shadowOf(activity).getNextStartedActivity().<User>getParcelableExtra(User.class.getName()).id);
    }

    @Test
    public void failedLoadByIdEndsTheSpinnerAndLeavesAttendeePushToNotification() throws Exception {
        long id = SERVER.eventIdByTitle("Prater Football Cup");
        // With event/detail failing, loading by id ends in the unable_to_load_event toast and a
        // hidden spinner.
        SERVER.dropRoute = "event/detail";
        try {
            EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class,
                    new Intent(app, EventDetailActivity.class).putExtra(EventDetailActivity.ATTENDEE, id)).setup().get();
            waitFor(() -> activity.findViewById(R.id.event_detail_progressbar).getVisibility() == View.GONE);
            assertEquals(app.getString(R.string.unable_to_load_event), ShadowToast.getTextOfLatestToast());

            Robolectric.setupService(AdviseFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Map.of(
                    "type", "newAttendee", "eventId", String.valueOf(id), "alert", "Someone joins")));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
        } finally {
            SERVER.dropRoute = null;
        }
    }
}
