package com.dratedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.dratedex.android.fragments.OnMapFragment;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.Event;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class AddEventTest extends AppTestBase {

    private AddEventActivity activity;

    private String save() {
        shadowOf(activity).clickMenuItem(R.id.save_item);
        return ShadowToast.getTextOfLatestToast();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /** Taps the row, which opens a dialog, and returns that dialog. */
    private DialogInterface tapRow(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void pickDate(int row, int daysFromNow) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromNow);
        DatePickerDialog picker = (DatePickerDialog) tapRow(row);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the location row and starts the map screen it asks for (request code 10). */
    private OnMapActivity openMap() {
        activity.findViewById(R.id.add_event_location_layout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        return Robolectric.buildActivity(OnMapActivity.class, request.intent).setup().get();
    }

    private static GoogleMap map(OnMapActivity onMap) {
        OnMapFragment fragment = (OnMapFragment) onMap.getSupportFragmentManager().findFragmentById(R.id.on_map_container);
        return fragment.mapView.getMap();
    }

    /** Taps the map, saves, hands the result back to the form and returns the place name shown. */
    private String pickPlace(OnMapActivity onMap, LatLng at) {
        map(onMap).performMapClick(at);
        shadowOf(onMap).clickMenuItem(R.id.save_item);
        assertTrue(onMap.isFinishing());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(onMap).getResultCode(), shadowOf(onMap).getResultIntent());
        EditText place = field(R.id.add_event_location_edittext);
        place.setText("");
        waitFor(() -> place.length() > 0);
        return place.getText().toString();
    }

    @Test
    public void showsEachMissingFieldInOrderThenCreatesTheEvent() throws Exception {
        signIn("Event Creator");
        activity = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        assertEquals(app.getString(R.string.insert_name), save());
        field(R.id.add_event_name_edittext).setText("Riverside Yoga");
        assertEquals(app.getString(R.string.insert_price), save());
        field(R.id.add_event_price_edittext).setText("5.5.5");
        assertEquals(app.getString(R.string.invalid_price_format), save());
        field(R.id.add_event_price_edittext).setText("7,50-5,50");
        assertEquals(app.getString(R.string.price_error), save());
        field(R.id.add_event_price_edittext).setText("5,50-7,50");
        assertEquals(app.getString(R.string.insert_description), save());
        field(R.id.add_event_description_edittext).setText("Morning yoga by the river.");
        assertEquals(app.getString(R.string.insert_photo), save());

        // A landscape photo taken with the camera turned: its EXIF says "rotate 90".
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        activity.findViewById(R.id.add_photo_imagebutton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Bitmap shown = ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.add_photo_imagebutton)).getDrawable()).getBitmap();
        assertEquals(960 + "x" + 640, shown.getWidth() + "x" + shown.getHeight());
        assertEquals(app.getString(R.string.insert_location), save());

        assertEquals("Berlin", pickPlace(openMap(), new LatLng(52.51, 13.39)));
        assertEquals(app.getString(R.string.insert_starting_date), save());
        // Next on the price field opens the starting date's picker (on today).
        field(R.id.add_event_price_edittext).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.select_category), save());

        pickDate(R.id.add_event_valid_until_layout, 2);
        pickDate(R.id.add_event_starting_date_layout, 3);
        assertEquals(app.getString(R.string.date_error), ShadowToast.getTextOfLatestToast());
        pickDate(R.id.add_event_starting_date_layout, 1);
        assertEquals(app.getString(R.string.select_category), save());

        waitFor(() -> AppManager.getInstance(app).getCategories().size() == 5);
        ((AlertDialog) tapRow(R.id.add_event_category_layout)).getListView().performItemClick(null, 1, 0);
        assertEquals("Sport", field(R.id.add_event_category_edittext).getText().toString());
        assertEquals(app.getString(R.string.select_language), save());
        ((AlertDialog) tapRow(R.id.add_event_langs_layout)).getListView().performItemClick(null, 2, 0);
        assertEquals("German", field(R.id.add_event_langs_edittext).getText().toString());

        save();
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Event created = shadowOf(activity).getResultIntent().getParcelableExtra(Event.class.getName());
        assertEquals("Riverside Yoga", created.title);
        assertEquals(created.id, (Long) SERVER.eventIdByTitle("Riverside Yoga"));
        Event stored = new com.google.gson.Gson().fromJson(post("event/detail", "{\"id\":" + created.id + "}"), Event.class);
        assertEquals("5,50-7,50", stored.priceStr);
        assertEquals("de", stored.lang);
        assertEquals(52.51, stored.lat, 1e-9);
        assertTrue(stored.date < stored.endDate && stored.image != null);
    }

    @Test
    public void mapPickNeedsATapReopensAtThePointAndReportsUnknownPlaces() throws Exception {
        signIn("Place Picker");
        activity = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        OnMapActivity onMap = openMap();
        assertTrue(onMap.getIntent().getBooleanExtra("selectionMode", false));
        shadowOf(onMap).clickMenuItem(R.id.save_item);
        assertFalse(onMap.isFinishing());
        assertEquals("Bratislava", pickPlace(onMap, new LatLng(48.14, 17.10)));

        onMap = openMap();
        GoogleMap map = map(onMap);
        assertEquals(new LatLng(48.14, 17.10), map.getMarkers().get(0).getPosition());
        assertEquals(app.getString(R.string.location_not_found), pickPlace(onMap, new LatLng(45.0, -30.0)));
        assertEquals(new LatLng(45.0, -30.0), map.getMarkers().get(0).getPosition());
        assertEquals(1, map.getMarkers().size());
    }
}
