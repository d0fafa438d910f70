/*
 * Lists the cities from App's catalog in insertion order and stores the tapped city as the
 * selected one through AppManager. Choosing a city other than the stored one saves it, sets
 * RESULT_OK and closes the screen; tapping the stored city again does nothing. Leaving with Up
 * goes through onBackPressed without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.dratedex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.City;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CitySelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_selection);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.cities));

        ListView cityListView = findViewById(R.id.city_listview);

        LinkedHashMap<String, City> cities = App.getCities(this);
        // ArrayAdapter fills the title view with each City's toString. The values are copied into
        // a new list, so the adapter holds a snapshot in catalog order.
        final ArrayAdapter<City> adapter = new ArrayAdapter<>(this, R.layout.city_selection_listview_item, R.id.city_selection_title_textview, new ArrayList<>(cities.values()));
        cityListView.setAdapter(adapter);
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City cached = AppManager.getInstance(CitySelectionActivity.this).getSelectedCity();
                City c = adapter.getItem(position);
                // Cities are compared by SKU, the catalog key; with no stored city, any tap counts
                // as a change.
                if(cached == null || !c.getIabSku().equals(cached.getIabSku())) {
                    AppManager.getInstance(CitySelectionActivity.this).saveSelectedCity(c);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
}
