/*
 * Drives the settings tab of TabBarActivity through Robolectric for a signed-in user. Rows are
 * read as text and tapped by that text, then the test checks the dialogs, started intents, stored
 * AppManager state and server answers that follow. openSettings must run first, since it fills
 * controller, tabs and list, which every helper reads. Row positions, such as 3 for the location,
 * 4 for the language and 12 for the event checkbox, follow the adapter's order.
 */
package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.User;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingsTest extends AppTestBase {

    private ActivityController<TabBarActivity> controller;
    private TabBarActivity tabs;
    private ListView list;

    private void openSettings() {
        controller = Robolectric.buildActivity(TabBarActivity.class).setup();
        tabs = controller.get();
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(3).select();
        list = tabs.findViewById(R.id.settings_listview);
    }

    private View row(int position) {
        // Each call builds a fresh, unattached view with no convertView, so a row read after a
        // change shows the new state.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(texts(row(i)));
        return texts;
    }

    /** The row's shown texts joined by "|" (rows are not attached, so visibleTexts can't be used). */
    private static String texts(View view) {
        // Hidden views give an empty string, which the filter below drops, so they add no
        // separator.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.add(texts(((ViewGroup) view).getChildAt(i)));
        texts.removeIf(String::isEmpty);
        return String.join("|", texts);
    }

    private AlertDialog tap(String label) {
        // The label must equal a row's whole joined text, for example Preferred language|Any.
        int position = rows().indexOf(label);
        list.performItemClick(row(position), position, 0);
        // Idling runs what the click posted, such as showing a dialog, before the latest dialog is
        // read. For taps that open no dialog, callers ignore the result.
        shadowOf(tabs.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, so the calls must follow the
        // order of the taps.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withNoPlaceFoundChoosesLanguageAllowsEventsAndLogsOut() throws Exception {
        // Last known coords 0,0: no place is found, and the rows' taps must still hit their actions.
        User user = signIn("Sofia Settings");
        openSettings();
        assertEquals("Email|sofia.settings@example.com", rows().get(1));
        assertEquals("Name|Sofia Settings", rows().get(2));
        assertEquals("Location|...", rows().get(3));
        assertEquals("Preferred language|Any", rows().get(4));

        AlertDialog languages = tap("Preferred language|Any");
        // Position 2 gives the user's second language, langs[1], because the list has one entry
        // ahead of the user's languages.
        languages.getListView().performItemClick(null, 2, 0);
        assertEquals(user.langs[1].getId(), AppManager.getInstance(app).getSelectedLanguage().getId());
        assertEquals("Preferred language|" + user.langs[1].getName(), rows().get(4));

        tap(app.getString(R.string.allow_creating_events));
        assertTrue(AppManager.getInstance(app).isAbleToCreateEventsState());
        assertTrue(((CheckBox) row(12).findViewById(R.id.other_checkbox)).isChecked());

        AlertDialog confirm = tap("Log out");
        assertEquals(app.getString(R.string.really_want_logout), message(confirm));
        // While the test holds SERVER's monitor, the server's request handling, which is
        // synchronized on that object, cannot answer until the activity has been destroyed.
        synchronized (SERVER) { // the user leaves before the server answers
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(tabs.getMainLooper()).idle();
            controller.pause().stop().destroy();
        }
        waitFor(() -> AppManager.getInstance(app).getUserData() == null);
        // The token used before logout must now be refused with status 100.
        assertTrue(post("user/detail", "{\"accessToken\":\"" + user.accessToken + "\",\"id\":" + user.id + "}").contains("\"statusCode\":100"));
        startNext(tabs, SignInActivity.class);
    }

    @Test
    public void showsPlaceSendsContactShareRateAndDeletesAccount() throws Exception {
        signIn("Dora Delete");
        AppManager.getInstance(app).saveLastKnownCoords(48.21, 16.37);
        openSettings();
        // The place name is looked up after the screen opens, so the row is polled until it
        // changes from the placeholder.
        waitFor(() -> rows().get(3).equals("Location|Vienna"));

        tap(app.getString(R.string.contact_us));
        // Contact and share start a chooser whose EXTRA_INTENT holds the real intent. Rating
        // starts its view intent directly.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(app.getString(R.string.share_app));
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.let_me_reccomend), share.getStringExtra(Intent.EXTRA_TEXT));
        tap(app.getString(R.string.rate_app));
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dratedex.android", rate.getDataString());

        AlertDialog confirm = tap(app.getString(R.string.delete_account));
        assertEquals(app.getString(R.string.really_want_delete), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppManager.getInstance(app).getUserData() == null);
        // A result of -1 means the server no longer knows a user with that name.
        assertEquals(-1, SERVER.userIdByName("Dora Delete"));
        startNext(tabs, SignInActivity.class);
    }
}
