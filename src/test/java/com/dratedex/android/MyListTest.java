/*
 * Tests the My list tab: rows of joined and own events with their prices, opening and removing
 * rows, and when the add button shows. It also covers how an event from the add form or from the
 * EventBus reaches the top, the signed-out state, and leaving before the list loads. Rows are read
 * by asking the adapter for each view directly, and started activities are matched by class from
 * the tabs' queue.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.EventAddedChange;
import com.dratedex.android.model.Event;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class MyListTest extends AppTestBase {

    /** Each row's title and price. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view for each position shows what the adapter binds, with no recycled view
            // involved.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.my_list_item_title_textview)).getText() + " "
                    + ((TextView) row.findViewById(R.id.my_list_item_price_textview)).getText());
        }
        return rows;
    }

    /** Long-presses the row and returns the first item of the dialog that comes up. */
    private static AlertDialog longPress(ListView list, int position) {
        // Calls the listener directly with a null view and id 0, then returns whichever dialog was
        // shown last.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent nextStarted(TabBarActivity tabs, Class<?> cls) {
        // Drains the started-activity queue up to the first intent for cls; earlier intents are
        // discarded, and an empty queue ends in an AssertionError.
        for (Intent i; (i = shadowOf(tabs).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    @Test
    public void listsOwnEventsNewestFirstOpensRemovesAndOffersAddWhenAllowed() throws Exception {
        long guide = signIn("MyList Guide").id;
        // The owner joins this event through event/select below, so it appears in their list
        // beside their own two.
        long othersEvent = SERVER.addEvent("Guided by another", 52.5, 13.4, 0, System.currentTimeMillis(), "10", "music", "en", guide);
        long owner = signIn("MyList Owner").id;
        long now = System.currentTimeMillis();
        SERVER.addEvent("My older event", 52.5, 13.4, now, now, "9,90", "food", "en", owner);
        SERVER.addEvent("My newer event", 52.5, 13.4, now, now, "0", "food", "en", owner);
        post("event/select", "{\"accessToken\":\"" + AppManager.getInstance(app).getAcToken() + "\",\"eventId\":" + othersEvent + ",\"accept\":\"true\"}");
        AppManager.getInstance(app).saveAbleToCreateEventsState(false);

        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        ListView list = tabs.findViewById(R.id.my_list_listview);
        waitFor(() -> list.getAdapter() != null);
        // Prices render as follows: "10" becomes €10, "9,90" becomes €9,90, and "0" becomes Free.
        assertEquals(List.of("Guided by another €10", "My newer event Free", "My older event €9,90"), rows(list));

        View add = tabs.findViewById(R.id.add_event_button);
        assertEquals(View.INVISIBLE, add.getVisibility());
        // After flipping to page 0 and back to 1, the button reflects the newly granted
        // permission.
        AppManager.getInstance(app).saveAbleToCreateEventsState(true);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // The form's intent is kept so its result can be delivered to the tabs later.
        Intent form = nextStarted(tabs, AddEventActivity.class);

        list.performItemClick(null, 1, 0);
        assertEquals("My newer event", nextStarted(tabs, EventDetailActivity.class).<Event>getParcelableExtra(Event.class.getName()).title);

        // Row 1 is an event the owner made, and its long press offers only this message; row 0,
        // the joined event, is the one removed below.
        assertEquals("You are unable to remove events right now", longPress(list, 1).getListView().getAdapter().getItem(0).toString());
        // The event the form created comes back as its result and goes to the top at once, here
        // while the server has still to answer the removal of the row that was first.
        Event created = new Gson().fromJson("{\"title\":\"Just created\",\"priceStr\":\"0\"}", Event.class);
        synchronized (SERVER) {
            longPress(list, 0).getListView().performItemClick(null, 0, 0);
            shadowOf(tabs).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra(Event.class.getName(), created));
            assertEquals("Just created Free", rows(list).get(0));
        }
        // Three rows remain once the removal completes: the created event and the owner's two; the
        // server then lists no attendees for the joined event.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("Just created Free", "My newer event Free", "My older event €9,90"), rows(list));
        assertEquals(List.of(), SERVER.attendeeIds(othersEvent));

        // A row recycled from a priced event shows no price for an event without one.
        EventBus.getDefault().post(new EventAddedChange(new Gson().fromJson("{\"title\":\"No price yet\"}", Event.class)));
        // Position 1 now shows Just created, priced Free; reusing its view for row 0 must blank
        // the price.
        View recycled = list.getAdapter().getView(1, null, list);
        // The trailing space comes from rows() joining the title with an empty price.
        assertEquals("No price yet ", rows(list).get(0));
        assertEquals("", ((TextView) list.getAdapter().getView(0, recycled, list).findViewById(R.id.my_list_item_price_textview)).getText().toString());
    }

    @Test
    public void signedOutAsksToSignInWithoutAddButton() {
        // The create permission is granted, yet while signed out the add button stays hidden.
        AppManager.getInstance(app).saveAbleToCreateEventsState(true);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class, new Intent(app, TabBarActivity.class)
                .putExtra(AdviseFirebaseMessagingService.TAB_SELECTED, 1)).setup().get();
        assertEquals(app.getString(R.string.have_to_be_logged_in_to_see_news),
                ((TextView) tabs.findViewById(R.id.my_list_state_textview)).getText().toString());
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.add_event_button).getVisibility());
    }

    @Test
    public void leavingBeforeTheListArrivesIsHarmless() throws Exception {
        signIn("MyList Leaver");
        // The activity runs its whole lifecycle while the SERVER monitor is held, and waitForCalls
        // then lets the pending request finish after the screen is gone; the test passes if
        // nothing throws.
        synchronized (SERVER) {
            Robolectric.buildActivity(TabBarActivity.class, new Intent(app, TabBarActivity.class)
                    .putExtra(AdviseFirebaseMessagingService.TAB_SELECTED, 1)).setup().pause().stop().destroy();
        }
        waitForCalls();
    }
}
