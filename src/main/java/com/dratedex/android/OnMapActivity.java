package com.dratedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.dratedex.android.fragments.OnMapFragment;
import com.dratedex.android.model.Event;

/**
 * Hosts OnMapFragment alone: with "selectionMode" the user taps a place and saves it (returned as
 * "latitude" and "longitude"); otherwise it shows the one event given as "selectedEvent".
 */
public class OnMapActivity extends AppCompatActivity implements OnMapFragment.OnMapItemSelectedListener {

    private boolean selectionMode;
    private LatLng selectedLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        selectionMode = intent.getBooleanExtra("selectionMode", false);
        OnMapFragment fragment = OnMapFragment.newInstance();
        // The mode is set before the fragment is added, so before its map is ready.
        if (selectionMode) {
            setTitle(R.string.location);
            if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
                selectedLatLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
            }
            fragment.setSelectionMode(selectedLatLng);
        } else {
            Event event = intent.getParcelableExtra("selectedEvent");
            if (event != null) setTitle(event.title);
            fragment.setLocationModeWithEvent(event);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.on_map_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectionMode) getMenuInflater().inflate(R.menu.add_event_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.save_item) {
            if (selectedLatLng != null) {
                setResult(RESULT_OK, new Intent().putExtra("latitude", selectedLatLng.latitude).putExtra("longitude", selectedLatLng.longitude));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnMapItemSelected(LatLng location) {
        selectedLatLng = location;
    }
}
