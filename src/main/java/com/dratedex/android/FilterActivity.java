/*
 * Lets the user choose event categories and one date filter, and returns them to the caller as
 * result extras on save. Category choices live as flags on the CategoryLang objects themselves.
 * onCategoriesLoaded seeds them from the launch intent, list taps toggle them, and save collects
 * the ids that are on. The date filter is a mode constant plus a millisecond value, both set only
 * through selectDate, which also updates the date text and the three preset check marks.
 * Categories may arrive after onCreate through an asynchronous load.
 */
package com.dratedex.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dratedex.android.adapters.FilterAdapter;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.model.CategoryLang;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class FilterActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * One of the DATE_ constants; DATE_NONE means no date filter.
     */
    private int selectedDate = 0;
    /**
     * Nonzero only in DATE_DATE mode, where it holds the last millisecond of the picked day.
     */
    private long selectedDateMillis = 0;

    private FilterAdapter filterAdapter;
    private List<CategoryLang> categories;

    public static final int DATE_NONE = 0;
    public static final int DATE_DATE = 1;
    public static final int DATE_THISWEEKEND = 2;
    public static final int DATE_THISWEEK = 3;
    public static final int DATE_TODAY = 4;

    public static final String SELECTED_CATEGORIES = "selectedCategories";
    public static final String SELECTED_DATE_MILLIS = "selectedDateMillis";
    public static final String SELECTED_DATE = "selectedDate";

    private EditText dateEditText;
    private View thisWeekCheck, thisWeekendCheck, todayCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.filter));

        categories = AppManager.getInstance(this).getCategories();
        // Cached categories are used directly. An empty cache triggers a load whose callback
        // re-reads them, and runOnUiThread makes sure onCategoriesLoaded, which touches views,
        // runs on the main thread whatever thread calls back.
        if (categories.size() > 0) {
            onCategoriesLoaded();
        } else {
            AppManager.getInstance(FilterActivity.this).loadCategories(new Callable<Void>() {
                @Override
                public Void call() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            categories = AppManager.getInstance(FilterActivity.this).getCategories();
                            onCategoriesLoaded();
                        }
                    });
                    return null;
                }
            });
        }

        selectedDateMillis = getIntent().getLongExtra(SELECTED_DATE_MILLIS, 0);

        dateEditText = findViewById(R.id.filter_date_edittext);

        View todayView = findViewById(R.id.view_today);
        TextView titleTextView = todayView.findViewById(R.id.filter_title_textview);
        titleTextView.setText("Today");
        // Tapping the active preset clears the filter, and tapping another switches to it; the
        // other two presets toggle the same way.
        todayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDate == DATE_TODAY) {
                    selectDate(DATE_NONE, 0);
                } else {
                    selectDate(DATE_TODAY, 0);
                }
            }
        });
        todayCheck = todayView.findViewById(R.id.filter_state_imageview);

        View thisWeekendView = findViewById(R.id.view_thisWeekend);
        titleTextView = thisWeekendView.findViewById(R.id.filter_title_textview);
        titleTextView.setText("This weekend");
        thisWeekendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDate == DATE_THISWEEKEND) {
                    selectDate(DATE_NONE, 0);
                } else {
                    selectDate(DATE_THISWEEKEND, 0);
                }
            }
        });
        thisWeekendCheck = thisWeekendView.findViewById(R.id.filter_state_imageview);

        View thisWeekView = findViewById(R.id.view_thisWeek);
        titleTextView = thisWeekView.findViewById(R.id.filter_title_textview);
        titleTextView.setText("This week");
        thisWeekView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedDate == DATE_THISWEEK) {
                    selectDate(DATE_NONE, 0);
                } else {
                    selectDate(DATE_THISWEEK, 0);
                }
            }
        });
        thisWeekCheck = thisWeekView.findViewById(R.id.filter_state_imageview);

        findViewById(R.id.filter_date_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker();
            }
        });

        findViewById(R.id.filter_remove_date_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDate(DATE_NONE, 0);
            }
        });

        // Restores the caller's previous choice; selectDate drops the millis unless the mode is
        // DATE_DATE.
        selectDate(getIntent().getIntExtra(SELECTED_DATE, DATE_NONE), getIntent().getLongExtra(SELECTED_DATE_MILLIS, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_event_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving by the home arrow sets RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.save_item:
                // Collects the id of every category whose flag is on, so an empty list means none
                // chosen. Date mode and millis go back as the last selectDate left them.
                ArrayList<String> selectedCategories = new ArrayList<>();
                for (CategoryLang categoryLang : categories) {
                    if (categoryLang.getState()) {
                        selectedCategories.add(categoryLang.getId());
                    }
                }
                setResult(RESULT_OK, new Intent().putExtra(SELECTED_CATEGORIES, selectedCategories).putExtra(SELECTED_DATE_MILLIS, selectedDateMillis).putExtra(SELECTED_DATE, selectedDate));
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Must be shown from a FilterActivity, since the host is cast to the date listener.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (FilterActivity)getActivity(), year, month, day);
            long now = c.getTimeInMillis();
            // The minimum is the current moment, so days before today cannot be picked.
            datePickerDialog.getDatePicker().setMinDate(now);

            return datePickerDialog;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Month is zero-based, as DatePicker reports it. The time is pushed to 23:59:59.999 local
        // so the value covers the whole chosen day; picking month 2, day 5 gives the last
        // millisecond of March 5 in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        selectDate(DATE_DATE, calendar.getTimeInMillis());
    }

    private void selectDate(int selectedDate, long selectedDateMillis) {

        this.selectedDate = selectedDate;
        // Preset modes store 0. For example, selectDate(DATE_TODAY, 12345) keeps mode 4 with
        // millis 0 and clears the date field.
        this.selectedDateMillis = (selectedDate == DATE_DATE) ? selectedDateMillis : 0;

        if (selectedDate == DATE_DATE) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            String dateString = dateFormat.format(this.selectedDateMillis);
            dateEditText.setText(dateString);
        } else {
            dateEditText.setText("");
        }

        // Exactly one check shows for each of the three preset modes; DATE_NONE and DATE_DATE hide
        // all three.
        todayCheck.setVisibility((selectedDate == DATE_TODAY) ? View.VISIBLE : View.GONE);
        thisWeekendCheck.setVisibility((selectedDate == DATE_THISWEEKEND) ? View.VISIBLE : View.GONE);
        thisWeekCheck.setVisibility((selectedDate == DATE_THISWEEK) ? View.VISIBLE : View.GONE);
    }

    private void onCategoriesLoaded() {
        // When the extra is present, each category's flag is reset to whether its id is listed,
        // which clears flags left from earlier; without the extra the flags stay as they were.
        ArrayList<String> selectedCategories = getIntent().getStringArrayListExtra(SELECTED_CATEGORIES);
        if (selectedCategories != null) {
            for (CategoryLang categoryLang : categories) {
                categoryLang.setState(selectedCategories.contains(categoryLang.getId()));
            }
        }

        // The adapter gets a copy of the list but the same CategoryLang objects in the same order,
        // so a toggle through categories at a position changes what that row shows once
        // notifyDataSetChanged redraws it.
        filterAdapter = new FilterAdapter(this, new ArrayList<CategoryLang>(categories));
        ListView categoryListView = findViewById(R.id.filter_category_listview);
        categoryListView.setAdapter(filterAdapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CategoryLang categoryLang = categories.get(position);
                categoryLang.setState(!categoryLang.getState());
                filterAdapter.notifyDataSetChanged();
            }
        });
    }
}
