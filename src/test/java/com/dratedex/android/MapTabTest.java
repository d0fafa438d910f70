/*
 * Tests the map tab of TabBarActivity and the single-event map behind an event's location button,
 * using events the signed-in user owns on the test server. mapTab() selects tab 2, finds its
 * OnMapFragment and waits until the map holds exactly the expected number of markers. The tests
 * then inspect those markers' titles and snippets and the map's last camera update.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dratedex.android.fragments.OnMapFragment;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.Event;
import com.google.gson.Gson;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MapTabTest extends AppTestBase {

    /**
     * Creates an event owned by guide, made and dated now, priced "5", in music and English, and
     * returns its server id.
     */
    private long addEvent(long guide, String title, double lat, double lng) {
        return SERVER.addEvent(title, lat, lng, System.currentTimeMillis(), System.currentTimeMillis(), "5", "music", "en", guide);
    }

    /** Selects the map tab and waits for the given number of markers. */
    private GoogleMap mapTab(TabBarActivity tabs, int markers) {
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(2).select();
        OnMapFragment fragment = (OnMapFragment) tabs.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OnMapFragment).findFirst().get();
        GoogleMap map = fragment.mapView.getMap();
        // The check uses equality rather than at least, so a map holding the markers twice never
        // satisfies the wait.
        waitFor(() -> map.getMarkers().size() == markers);
        return map;
    }

    @Test
    public void mapTabShowsOwnEventsAndOpensDetailAndItsPlace() throws Exception {
        long me = signIn("Mapper " + System.nanoTime()).id;
        addEvent(me, "Open air jazz night at the riverside terrace", 48.14, 17.10);
        addEvent(me, "Chess", 48.20, 16.37);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        GoogleMap map = mapTab(tabs, 2);

        List<Marker> markers = map.getMarkers();
        // Sorting by title fixes the order: Chess comes before Open, so index 0 is Chess.
        markers.sort(Comparator.comparing(Marker::getTitle));
        assertEquals("Open air jazz night at the riverside terrace", markers.get(1).getTitle());
        // The 44-character title is cut to its first 32 characters plus "..." (35 in all); the
        // other test shows a 35-character title kept whole.
        assertEquals("Open air jazz night at the river...", markers.get(1).getSnippet());
        assertEquals("Chess", markers.get(0).getSnippet());
        CameraUpdate camera = map.getLastCameraUpdate();
        // With two events the camera fits bounds with padding 80: the southwest latitude is the
        // lower one, 48.14, and the northeast longitude is the eastern one, 17.10.
        assertEquals(80, camera.getPadding());
        assertEquals(48.14, camera.getBounds().southwest.latitude, 1e-9);
        assertEquals(17.10, camera.getBounds().northeast.longitude, 1e-9);

        map.performInfoWindowClick(markers.get(0));
        EventDetailActivity detail = startNext(tabs, EventDetailActivity.class);
        assertEquals("Chess", detail.getTitle().toString());

        detail.findViewById(R.id.event_detail_location_floatingbutton).performClick();
        OnMapActivity onMap = startNext(detail, OnMapActivity.class);
        GoogleMap place = ((OnMapFragment) onMap.getSupportFragmentManager().findFragmentById(R.id.on_map_container)).mapView.getMap();
        waitFor(() -> place.getMarkers().size() > 0);
        assertEquals(1, place.getMarkers().size());
        assertEquals("Chess", place.getMarkers().get(0).getTitle());
        // The location screen centres on its one event at zoom 14.
        assertEquals(14, place.getLastCameraUpdate().getZoom(), 0);
        assertEquals(16.37, place.getLastCameraUpdate().getTarget().longitude, 1e-9);
    }

    @Test
    public void singleOwnEventIsZoomedOnAndMarkersAreRebuiltOnReturn() throws Exception {
        long me = signIn("Solo " + System.nanoTime()).id;
        addEvent(me, "Exactly thirty-five characters long", 50.08, 14.43);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        GoogleMap map = mapTab(tabs, 1);

        assertEquals("Exactly thirty-five characters long", map.getMarkers().get(0).getSnippet());
        // With a single event the camera zooms to 14 on that event instead of fitting bounds.
        assertEquals(14, map.getLastCameraUpdate().getZoom(), 0);
        assertEquals(50.08, map.getLastCameraUpdate().getTarget().latitude, 1e-9);

        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(0).select();
        mapTab(tabs, 1); // shown again: the markers are rebuilt, not added twice
    }

    @Test
    public void openedFirstWithCachedEventsMarksThemOnceTheMapIsThere() throws Exception {
        // The user's events are kept from an earlier visit, and the tabs open straight on the map.
        signIn("Cached " + System.nanoTime());
        // Events are stored in AppManager before the tabs exist, and TAB_SELECTED 2 makes the map
        // the first tab shown.
        AppManager.getInstance(app).saveMyEvents(new ArrayList<>(List.of(
                new Gson().fromJson("{\"title\":\"Cached\",\"description\":\"Cached\",\"lat\":48.1,\"lng\":17.1}", Event.class))));
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class, new Intent(app, TabBarActivity.class)
                .putExtra(AdviseFirebaseMessagingService.TAB_SELECTED, 2)).setup().get();
        mapTab(tabs, 1);
    }
}
