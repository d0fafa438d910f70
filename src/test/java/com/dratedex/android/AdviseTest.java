/*
 * Tests the Advise tab of TabBarActivity against the shared API server. The helpers add events
 * through SERVER, store a selected city, build the tabs activity and wait until its progress bar
 * is gone. The tests then read the card titles, the action-bar subtitle counter and the My list
 * tab. They cover switching cities, card order and content, accepting and declining, accepting
 * while signed out, share intents, and both around-me location paths. Events are added under the
 * first signed-in user, and a later signIn makes someone else the current user, so the app never
 * acts as the event's creator.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dratedex.android.fragments.AdviseFragment;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.City;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdviseTest extends AppTestBase {
    /**
     * One hour in milliseconds, used to place event end times relative to now.
     */
    static final long HOUR = 3600000;

    /** Adds an event at the city's centre, created minutesAgo, starting tomorrow. */
    static long event(App app, String title, String sku, int minutesAgo, String price, long guide) {
        // The city is looked up by its key in App.getCities, and its coordinates put the event at
        // the city's centre.
        City city = App.getCities(app).get(sku);
        long now = System.currentTimeMillis();
        // With minutesAgo 5 the first time is now minus 300000 ms, and the second is now plus
        // 86400000 ms. The 60000L literal makes the product a long. The id the server returns is
        // handed back so tests can query its attendees.
        return SERVER.addEvent(title, city.getLat(), city.getLng(), now - minutesAgo * 60000L, now + 24 * HOUR, price, "other", "en", guide);
    }

    /** Opens the tabs as the app does with that city stored, and waits for the Advise tab's answer. */
    static TabBarActivity openTabs(App app, String sku) {
        // The city has to be stored before buildActivity, so the tabs read it while they are being
        // set up.
        AppManager.getInstance(app).saveSelectedCity(App.getCities(app).get(sku));
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        // setup() returns before the Advise request is answered. The progress bar going GONE marks
        // the answer, and waitFor fails after ten seconds if it never comes.
        waitFor(() -> tabs.findViewById(R.id.advise_progressbar).getVisibility() == View.GONE);
        return tabs;
    }

    /** The texts the My list tab shows; the pager goes back to Advise afterwards. */
    static List<String> myList(TabBarActivity tabs) {
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        // Page 1 is My list and page 0 is Advise. Passing false switches without scrolling, and
        // idling lets the page lay out before its texts are read.
        pager.setCurrentItem(1, false);
        shadowOf(tabs.getMainLooper()).idle();
        List<String> texts = visibleTexts(tabs.findViewById(R.id.my_list_listview));
        // Switching back keeps later lookups of the accept and decline buttons and the card list
        // on the Advise page.
        pager.setCurrentItem(0, false);
        shadowOf(tabs.getMainLooper()).idle();
        return texts;
    }

    /** The titles of the Advise cards, in order, as the adapter binds them. */
    @SuppressWarnings("unchecked")
    static List<String> titles(Activity tabs) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = ((RecyclerView) tabs.findViewById(R.id.advise_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder, always of view type 0, is bound for every position, not only for
            // cards on screen. So titles lists the whole adapter even when the RecyclerView shows
            // a single card.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(tabs.findViewById(R.id.advise_list), 0);
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.advise_title_textview)).getText().toString());
        }
        return titles;
    }

    static String subtitle(TabBarActivity tabs) {
        // String.valueOf yields "null" when no subtitle is set, instead of throwing.
        return String.valueOf(tabs.getSupportActionBar().getSubtitle());
    }

    /** Picks the city in the CitySelectionActivity the tabs asked for, and hands its result back. */
    private static void pickCity(TabBarActivity tabs, String name) throws Exception {
        // Peeking leaves the intent queued for startNext to consume. The request intent is kept
        // because receiveResult pairs the result with it.
        Intent request = shadowOf(tabs).peekNextStartedActivityForResult().intent;
        CitySelectionActivity selection = startNext(tabs, CitySelectionActivity.class);
        ListView cities = selection.findViewById(R.id.city_listview);
        // Clicks every row whose text equals name. If none matches, the selection never finishes
        // and the isFinishing assertion fails.
        for (int i = 0; i < cities.getCount(); i++)
            if (cities.getItemAtPosition(i).toString().equals(name)) shadowOf(cities).performItemClick(i);
        assertTrue(selection.isFinishing());
        // Only the result code goes back, with null data.
        shadowOf(tabs).receiveResult(request, shadowOf(selection).getResultCode(), null);
    }

    private static Intent chosenSend(Activity activity) {
        // The share action has to start an ACTION_CHOOSER that wraps an ACTION_SEND. Callers then
        // check the EXTRA_TEXT of that wrapped intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void choosingCityReloadsAdviseForItAndTitlesIt() throws Exception {
        long guide = signIn("City Guide").id;
        event(app, "Dublin Ceili", "com.dratedex.android.ie.dub", 1, "0", guide);
        event(app, "Stockholm Fika", "com.dratedex.android.sw.sto", 1, "0", guide);
        signIn("City Chooser");
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        // The final wait needs Stockholm's card to be the only one. So a Dublin answer that
        // arrives after the second pick must not replace it.
        synchronized (SERVER) { // Stockholm is picked while Dublin's events are still on their way
            pickCity(tabs, "Dublin");
            // cities_item starts another selection, which gives the second pickCity a fresh
            // started-for-result intent.
            shadowOf(tabs).clickMenuItem(R.id.cities_item);
            pickCity(tabs, "Stockholm");
        }
        waitFor(() -> titles(tabs).equals(Arrays.asList("Stockholm Fika")));
        // The activity title becomes the base title plus " - " and the chosen city's name.
        assertEquals("Event Guide - Stockholm", tabs.getTitle().toString());

        shadowOf(tabs).clickMenuItem(R.id.cities_item);
        pickCity(tabs, "Dublin");
        waitFor(() -> titles(tabs).equals(Arrays.asList("Dublin Ceili")));
        assertEquals("Event Guide - Dublin", tabs.getTitle().toString());
    }

    @Test
    public void browsingShowsCityCardsNewestFirstWithPriceCreatorAndCounter() throws Exception {
        long guide = signIn("Browse Guide").id;
        String dubai = "com.dratedex.android.ae.dub";
        // Events created 30, 1 and 5 minutes ago must come out as New, Mid, Old, which is newest
        // first. Price "0" shows as "Free", "15" as "€15" and "9,90" as "€9,90".
        event(app, "Desert Old", dubai, 30, "0", guide);
        event(app, "Desert New", dubai, 1, "15", guide);
        event(app, "Desert Mid", dubai, 5, "9,90", guide);
        signIn("Browse User");
        TabBarActivity tabs = openTabs(app, dubai);
        RecyclerView cards = tabs.findViewById(R.id.advise_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            int position = i;
            cards.scrollToPosition(position);
            // Each card fills the view. The wait requires exactly one child, at the scrolled
            // position, so visibleTexts reads that card alone.
            waitFor(() -> cards.getChildCount() == 1 && cards.getChildAdapterPosition(cards.getChildAt(0)) == position);
            shown.addAll(visibleTexts(cards));
            shown.add(subtitle(tabs));
        }
        // Each card yields its title twice, then the creator, the price, and the subtitle counter
        // as position/total.
        assertEquals(Arrays.asList(
                "Desert New", "Desert New", "Browse Guide", "€15", "1/3",
                "Desert Mid", "Desert Mid", "Browse Guide", "€9,90", "2/3",
                "Desert Old", "Desert Old", "Browse Guide", "Free", "3/3"), shown);
    }

    @Test
    public void acceptingAndDecliningTakeTheCardAndReachServerAndMyList() throws Exception {
        long guide = signIn("Choice Guide").id;
        String krakow = "com.dratedex.android.pl.kra";
        long taken = event(app, "Wawel Tour", krakow, 1, "0", guide);
        long declined = event(app, "Vistula Cruise", krakow, 2, "0", guide);
        long user = signIn("Choice User").id;
        TabBarActivity tabs = openTabs(app, krakow);
        // The first card of two is current. Wawel Tour, created 1 minute ago, sorts ahead of the
        // cruise created 2 minutes ago.
        assertEquals("1/2", subtitle(tabs));

        tabs.findViewById(R.id.accept_event_button).performClick();
        // The card leaves the local list at once, before any server answer, and the counter drops
        // to 1/1.
        assertEquals(Arrays.asList("Vistula Cruise"), titles(tabs));
        assertEquals("1/1", subtitle(tabs));
        // The attendee list on the server and the My list tab update only after the request
        // completes, so both are polled.
        waitFor(() -> SERVER.attendeeIds(taken).contains(user));
        waitFor(() -> myList(tabs).contains("Wawel Tour"));
        // Saving the filter rebuilds the cards from the full list, which the accepted card has left.
        FilterTest.filter(tabs, f -> { });
        assertEquals(Arrays.asList("Vistula Cruise"), titles(tabs));
        waitFor(() -> ((RecyclerView) tabs.findViewById(R.id.advise_list)).getChildCount() == 1);

        tabs.findViewById(R.id.decline_event_button).performClick();
        // Declining the last card leaves a 0/0 counter and the empty-state text. Unlike accepting,
        // it adds the user to neither My list nor the attendees.
        assertEquals("0/0", subtitle(tabs));
        assertEquals("No events found", ((TextView) tabs.findViewById(R.id.advise_state_textview)).getText().toString());
        assertFalse(myList(tabs).contains("Vistula Cruise"));
        assertFalse(SERVER.attendeeIds(declined).contains(user));
        // Once the decline is answered, the city has nothing more for this user.
        waitFor(() -> ((OkHttpClient) AppManager.getInstance(app).getRetrofit().callFactory()).dispatcher().runningCallsCount() == 0);
        // openTabs stores the city again and builds a second TabBarActivity. Its empty card shows
        // that the server offers neither event to this user any more.
        assertTrue(openTabs(app, krakow).findViewById(R.id.no_event_cardview).isShown());
    }

    @Test
    public void acceptingSignedOutAsksToSignIn() throws Exception {
        // No signIn happens in this test, so the app holds no user. The creator is an existing
        // server user looked up by name.
        event(app, "Louvre Evening", "com.dratedex.android.fr.par", 1, "0", SERVER.userIdByName("Pierre Dubois"));
        TabBarActivity tabs = openTabs(app, "com.dratedex.android.fr.par");
        int cards = titles(tabs).size();
        tabs.findViewById(R.id.accept_event_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.you_have_to_be_loged_in_to_ad_event),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting while signed out leaves the card count unchanged.
        assertEquals(cards, titles(tabs).size());
        // The dialog's positive button finishes the tabs and starts SignInActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(tabs::isFinishing);
        assertEquals(SignInActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharingAnEventAndInvitingToTheAppSendText() throws Exception {
        long id = event(app, "Budapešť Jazz Night", "com.dratedex.android.hu.bud", 1, "0", signIn("Share Guide").id);
        signIn("Share User");
        TabBarActivity tabs = openTabs(app, "com.dratedex.android.hu.bud");
        tabs.findViewById(R.id.send_event_button).performClick();
        // The share text is the title followed by a link built from the event id and a slug.
        // "Budapešť Jazz Night" becomes "budapest-jazz-night": lower case, accents dropped, spaces
        // turned into hyphens.
        assertEquals("Have a look at Budapešť Jazz Night: https://app.example/#event/" + id + "/budapest-jazz-night",
                chosenSend(tabs).getStringExtra(Intent.EXTRA_TEXT));

        // This test adds no events for the second city key, so the no-event card shows. Its invite
        // link shares the let_me_reccomend text.
        tabs = openTabs(app, "com.dratedex.android.sk.tat");
        assertTrue(tabs.findViewById(R.id.no_event_cardview).isShown());
        tabs.findViewById(R.id.no_event_invite_textview).performClick();
        assertEquals(app.getString(R.string.let_me_reccomend), chosenSend(tabs).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aroundMeLoadsEventsNearTheDeviceLocation() throws Exception {
        long guide = signIn("Around Guide").id;
        // The event sits at (-33.86, 151.21) and the simulated fix at (-33.87, 151.2), roughly 1.5
        // km apart.
        SERVER.addEvent("Harbour Swim", -33.86, 151.21, System.currentTimeMillis(), System.currentTimeMillis() + HOUR, "0", "sport", "en", guide);
        signIn("Around User");
        // The permission is granted and GPS enabled before the location is simulated, so a fix is
        // available when the tabs open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.87);
        here.setLongitude(151.2);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        // The around-me entry loads by device location, and the title carries no city suffix.
        TabBarActivity tabs = openTabs(app, "com.dratedex.android.aroundme");
        assertEquals(Arrays.asList("Harbour Swim"), titles(tabs));
        assertEquals("Event Guide", tabs.getTitle().toString());
    }

    @Test
    public void aroundMeWithLocationRefusedSaysSo() throws Exception {
        signIn("Refusing User");
        AppManager.getInstance(app).saveSelectedCity(App.getCities(app).get("com.dratedex.android.aroundme"));
        // No location permission is granted here. The fragment therefore shows the waiting text
        // and asks with REQUEST_LOCATION_PERMISSION, and the test answers that request itself with
        // a denial.
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        TextView state = tabs.findViewById(R.id.advise_state_textview);
        assertEquals(app.getString(R.string.waiting_for_location), state.getText().toString());
        assertEquals(AdviseFragment.REQUEST_LOCATION_PERMISSION, shadowOf(tabs).getLastRequestedPermission().requestCode);
        tabs.onRequestPermissionsResult(AdviseFragment.REQUEST_LOCATION_PERMISSION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_not_allowed), state.getText().toString());
    }
}
