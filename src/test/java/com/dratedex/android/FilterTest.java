/*
 * Robolectric tests of the event filter reached from the tabs' menu. Each test seeds events on the
 * test server, opens the tabs on a city, saves one or more filter choices through filter(), and
 * then compares the card titles. Choices saved in one filter() call carry over to the next call in
 * the same test. The language test sets the selected language in AppManager before opening the
 * tabs.
 */
package com.dratedex.android;

import static com.dratedex.android.AdviseTest.openTabs;
import static com.dratedex.android.AdviseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.CategoryLang;
import com.dratedex.android.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class FilterTest extends AppTestBase {
    /**
     * Key for Rome, used both to look up coordinates in App.getCities and to open the tabs on that
     * city.
     */
    static final String ROME = "com.dratedex.android.it.rom";

    /**
     * Reads the local date-time in the JVM's default zone and returns epoch milliseconds, the unit
     * used for the event times given to the server.
     */
    private static long at(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Opens the filter from the Advise menu, lets the user act in it, saves, and hands the result back. */
    static void filter(TabBarActivity tabs, Consumer<FilterActivity> action) throws Exception {
        shadowOf(tabs).clickMenuItem(R.id.filter_item);
        // Peeks rather than takes the started request, so it stays queued for startNext; its
        // intent is needed later by receiveResult to answer the original request.
        Intent request = shadowOf(tabs).peekNextStartedActivityForResult().intent;
        FilterActivity filter = startNext(tabs, FilterActivity.class);
        // The action runs only once the category list has rows, so it never works on an empty
        // list.
        waitFor(() -> ((ListView) filter.findViewById(R.id.filter_category_listview)).getCount() > 0);
        action.accept(filter);
        shadowOf(filter).clickMenuItem(R.id.save_item);
        assertTrue(filter.isFinishing());
        shadowOf(tabs).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    private static void click(FilterActivity filter, int row) {
        filter.findViewById(row).performClick();
    }

    @Test
    public void filteringByCategoryAndDayShowsMatchingCards() throws Exception {
        String milan = "com.dratedex.android.it.mil";
        long guide = signIn("Filter Guide").id;
        LocalDate today = LocalDate.now();
        double lat = App.getCities(app).get(milan).getLat(), lng = App.getCities(app).get(milan).getLng();
        long created = System.currentTimeMillis();
        // Two events today (sport at 14:00, music at 15:00) and a sport event nine days ahead;
        // creation times step down by one millisecond so each one differs.
        SERVER.addEvent("Milan Match", lat, lng, created, at(today.atTime(14, 0)), "0", "sport", "en", guide);
        SERVER.addEvent("Milan Opera", lat, lng, created - 1, at(today.atTime(15, 0)), "0", "music", "en", guide);
        SERVER.addEvent("Milan Derby", lat, lng, created - 2, at(today.plusDays(9).atTime(12, 0)), "0", "sport", "en", guide);
        signIn("Filter User");
        TabBarActivity tabs = openTabs(app, milan);

        filter(tabs, f -> {
            ListView categories = f.findViewById(R.id.filter_category_listview);
            shadowOf(categories).populateItems();
            assertEquals(Arrays.asList("Music", "Sport", "Culture", "Food", "Other"), visibleTexts(categories));
            // Position 1 is Sport in the order asserted above, so only the two sport events are
            // expected.
            shadowOf(categories).performItemClick(1);
        });
        assertEquals(Arrays.asList("Milan Match", "Milan Derby"), titles(tabs));
        assertEquals("1/2", String.valueOf(tabs.getSupportActionBar().getSubtitle()));

        // The Sport choice from the first pass stays: Milan Opera is also today but is music, so
        // adding the today preset leaves only Milan Match.
        filter(tabs, f -> click(f, R.id.view_today));
        assertEquals(Arrays.asList("Milan Match"), titles(tabs));
    }

    @Test
    public void datePresetsAndPickedDayKeepEventsOverlappingTheirRange() throws Exception {
        User guide = signIn("Dates Guide");
        // monday is this week's Monday, or today itself when today is a Monday; picked lies nine
        // days ahead, which is always past the end of the current week.
        LocalDate today = LocalDate.now(), monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate picked = today.plusDays(9);
        // Event times keep two hours from every range bound, so a daylight-saving hour moves none.
        List<LocalDateTime> times = Arrays.asList(today.atTime(14, 0), monday.minusDays(1).atTime(21, 0),
                monday.plusDays(4).atTime(9, 0), monday.plusDays(4).atTime(15, 0), monday.plusDays(6).atTime(21, 0),
                monday.plusDays(7).atTime(3, 0), picked.atTime(2, 0), picked.atTime(22, 0), picked.plusDays(1).atTime(2, 0));
        double lat = App.getCities(app).get(ROME).getLat(), lng = App.getCities(app).get(ROME).getLng();
        long created = System.currentTimeMillis();
        // Titles take the form D<index> <time> so expected() can rebuild them from the same list.
        for (int i = 0; i < times.size(); i++)
            SERVER.addEvent("D" + i + " " + times.get(i), lat, lng, created - i, at(times.get(i)), "0", "other", "en", guide.id);
        // Began the day before the picked day and ends the day after: it runs on that day too.
        post("event/create", String.format(Locale.ROOT, "{\"accessToken\":\"%s\",\"title\":\"Spanning\",\"description\":\"x\",\"price\":\"0\","
                + "\"category\":\"other\",\"lang\":\"en\",\"lat\":%s,\"lng\":%s,\"date\":%d,\"endDate\":%d,\"image\":\"AAAA\"}", guide.accessToken,
                lat, lng, at(picked.minusDays(1).atTime(12, 0)), at(picked.plusDays(1).atTime(12, 0))));
        signIn("Dates User");
        TabBarActivity tabs = openTabs(app, ROME);

        // The week runs from Monday 00:00 up to, but not including, the next Monday 00:00.
        LocalDateTime weekStart = monday.atStartOfDay(), weekEnd = monday.plusDays(7).atStartOfDay();
        filter(tabs, f -> click(f, R.id.view_today));
        // The predicates recompute the expected titles from the times, so the test holds on any
        // weekday; on a Friday, for example, D2 at 09:00 and D3 at 15:00 also count as today.
        assertEquals(expected(times, t -> t.toLocalDate().equals(today)), titles(tabs));
        filter(tabs, f -> click(f, R.id.view_thisWeekend));
        // The weekend preset starts on Friday at 12:00: D2 (Friday 09:00) is out, D3 (Friday
        // 15:00) and D4 (Sunday 21:00) are in, and D5 (next Monday 03:00) is past the end.
        assertEquals(expected(times, t -> !t.isBefore(monday.plusDays(4).atTime(12, 0)) && t.isBefore(weekEnd)), titles(tabs));
        filter(tabs, f -> click(f, R.id.view_thisWeek));
        // The week preset drops D1 (the Sunday before) and D5 (next Monday 03:00).
        assertEquals(expected(times, t -> !t.isBefore(weekStart) && t.isBefore(weekEnd)), titles(tabs));

        filter(tabs, f -> {
            click(f, R.id.filter_date_button);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from zero, hence the minus one.
            dialog.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
            dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> !dialog.isShowing());
        });
        // On the picked day D6 (02:00) and D7 (22:00) match, while D8 (02:00 the next day) does
        // not; the Spanning event overlaps the day and is expected first.
        List<String> onPicked = expected(times, t -> t.toLocalDate().equals(picked));
        onPicked.add(0, "Spanning");
        assertEquals(onPicked, titles(tabs));
    }

    /**
     * Collects the titles of the matching times in index order, which the assertions require to be
     * the list's own order.
     */
    private static List<String> expected(List<LocalDateTime> times, Predicate<LocalDateTime> inRange) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < times.size(); i++) if (inRange.test(times.get(i))) titles.add("D" + i + " " + times.get(i));
        return titles;
    }

    @Test
    public void languageFilterKeepsEventsInTheSelectedLanguage() throws Exception {
        String bratislava = "com.dratedex.android.sk.bra";
        signIn("Language User");
        // Each language is set before the tabs open; the asserted titles show other-language
        // events dropped, with the Slovak pass showing a Slovak title and the German pass neither
        // checked event.
        AppManager.getInstance(app).setSelectedLanguage(new CategoryLang("en", "English", false));
        List<String> english = titles(openTabs(app, bratislava));
        assertTrue(english.contains("Bryndzové halušky tasting"));
        assertFalse(english.contains("Danube Open Air Concert"));
        AppManager.getInstance(app).setSelectedLanguage(new CategoryLang("sk", "Slovak", false));
        List<String> slovak = titles(openTabs(app, bratislava));
        assertTrue(slovak.containsAll(Arrays.asList("Ochutnávka bryndzových halušiek", "Danube Open Air Concert")));
        AppManager.getInstance(app).setSelectedLanguage(new CategoryLang("de", "German", false));
        List<String> german = titles(openTabs(app, bratislava));
        assertFalse(german.contains("Ochutnávka bryndzových halušiek") || german.contains("Danube Open Air Concert"));
    }
}
