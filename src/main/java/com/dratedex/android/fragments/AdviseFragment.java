/*
 * Shows events for the chosen city or the device's position as a horizontal pager of cards, which
 * the user can accept, decline or share, and reports the current position to the host activity.
 * onCreateView wires the views and ends in onCityChanged, which resets the filters and calls
 * loadEvents. loadEvents needs a location from updateLocation, then pages through the event API
 * 100 events at a time into events, sorts them and calls filterEvents, which refills
 * filteredEvents and installs a new adapter. Location comes from the city's coordinates or, for an
 * around-me city, from Google Play location services, whose callbacks call loadEvents again. The
 * events and filteredEvents lists are shared with the adapter and changed in place, and the host
 * must implement OnAdviseEventSelectedListener.
 */
package com.dratedex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.dratedex.android.CitySelectionActivity;
import com.dratedex.android.EventDetailActivity;
import com.dratedex.android.FilterActivity;
import com.dratedex.android.R;
import com.dratedex.android.SignInActivity;
import com.dratedex.android.adapters.AdviseRecyclerViewAdapter;
import com.dratedex.android.adapters.OnAdviseItemClickListener;
import com.dratedex.android.animators.SlideAnimator;
import com.dratedex.android.api.EventAPIService;
import com.dratedex.android.api.UserAPIService;
import com.dratedex.android.components.CustomLinearLayoutManager;
import com.dratedex.android.components.CustomSwipeToRefresh;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.EventAddedChange;
import com.dratedex.android.helpers.EventsCreatedDateComparator;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.CategoryLang;
import com.dratedex.android.model.City;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.EventList;
import com.dratedex.android.model.User;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Serves as its own card click listener, Google API connection callback and fused location
 * listener, so all of those callbacks arrive in this class.
 */
public class AdviseFragment extends Fragment implements OnAdviseItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request codes for startActivityForResult; results for all four are handled in
     * onActivityResult, which tells them apart by these distinct values.
     */
    private static final int REQUEST_ADD_EVENT = 2340;
    private static final int REQUEST_CITY_SELECTION = 2341;
    private static final int REQUEST_PURCHASE = 2342;
    private static final int REQUEST_FILTER = 2343;

    /**
     * The same code is passed to ActivityCompat.requestPermissions in updateLocation against the
     * host activity, so the permission result is delivered to that activity with this value.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 9;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product is computed in int, fits, and is
     * widened to long.
     */
    private static final long USER_CHECK_TIME_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * In dp; onCreateView converts it to pixels and applies it only below Lollipop.
     */
    private static final int FLOAT_BUTTON_BOTTOM_MARGIN_PRE_LOL = 20;

    // Used to exactly calculate sizes of components
    private int requiredItemHeight = 0;

    private TextView adviseStateTextView;
    private CardView noEventCardView;
    private FloatingActionButton acceptButton;
    private FloatingActionButton declineButton;
    private FloatingActionButton sendButton;
    private RecyclerViewPager recyclerView;
    private AdviseRecyclerViewAdapter adapter;
    private CustomSwipeToRefresh swipeRefreshLayout;
    private ProgressBar progressBar;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Null means no position yet; updateLocation returns at once while it is set, and
     * onCityChanged clears it so a new city gets a fresh position.
     */
    private Location mLastLocation;
    /**
     * Set on each pager page change; filterEvents scrolls back to the event with the same id after
     * it rebuilds the list.
     */
    @Nullable
    private Event selectedEvent;

    private AppManager appManager;

    /**
     * Keeps setUserVisibleHint from starting a second user request while one is running; the
     * request's callbacks reset it.
     */
    private boolean userIsDownloading = false;
    /**
     * True while a listEvents call is in flight; loadEvents returns early while it is set, and
     * onResponse clears it before any follow-up loadEvents, so paging calls are not dropped.
     */
    private boolean eventsDownloading = false;

    /**
     * All loaded events in sort order; its size sets the next page number. filteredEvents is the
     * shown subset. Both lists go to the adapter, so they are cleared and refilled rather than
     * replaced.
     */
    private ArrayList<Event> events = new ArrayList<>();
    private ArrayList<Event> filteredEvents = new ArrayList<>();

    // Retrofit call used to cancel request
    private Call<EventList> eventListCall = null;
    /**
     * Kept so onDestroy can cancel whichever of the three requests has been started.
     */
    private Call<Event> eventStateCall = null;
    private Call<User> userCall = null;

    /**
     * Defaults until a successful event response overwrites them; each new adapter receives the
     * current values.
     */
    private int blurLimit = 1000;
    private int blurPercentage = 70;
    private boolean isCityPurchased = false;

    /**
     * Filter state returned by FilterActivity; DATE_NONE with a null or empty category list means
     * no filtering.
     */
    private int selectedDate = FilterActivity.DATE_NONE;
    private long selectedDateMillis = 0;
    private ArrayList<String> selectedCategories;

    public static AdviseFragment newInstance() {
        return new AdviseFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing language is set to "any", which validateLanguage treats as no language filter.
        appManager = AppManager.getInstance(getActivity());
        if (appManager.getSelectedLanguage() == null) {
            appManager.setSelectedLanguage(new CategoryLang("any", getActivity().getString(R.string.any), false));
        }
        // onAttach runs before onCreate, so the listener is present and, with filteredEvents still
        // empty, the host is told "0" of "0".
        evaluateCounter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no city the picker opens; if it is cancelled while still no city is set,
        // onActivityResult finishes the activity, so this does not reopen it again and again.
        if (appManager.getSelectedCity() == null) {
            startActivityForResult(new Intent(getActivity(), CitySelectionActivity.class), REQUEST_CITY_SELECTION);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the user at most once a day: a timestamp of 08:00 yesterday is due again from
        // 08:00 today, and 0 means never loaded.
        long time = AppManager.getInstance(getActivity()).getUserDataTimeStamp();
        if (time == 0 || time + USER_CHECK_TIME_INTERVAL <= System.currentTimeMillis()) {
            if (!userIsDownloading) {
                userIsDownloading = true;
                loadUserById();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates are removed before the client is disconnected, since
        // stopLocationListeners only acts on a connected client.
        stopLocationListeners();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        // isExecuted is true once a call has been enqueued, so only started requests are
        // cancelled; the event list onFailure checks isCanceled to skip UI work after this.
        if (eventListCall != null && eventListCall.isExecuted()) {
            eventListCall.cancel();
        }
        if (eventStateCall != null && eventStateCall.isExecuted()) {
            eventStateCall.cancel();
        }
        if (userCall != null && userCall.isExecuted()) {
            userCall.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.fragment_advise, container, false);

        progressBar = rootView.findViewById(R.id.advise_progressbar);
        adviseStateTextView = rootView.findViewById(R.id.advise_state_textview);
        acceptButton = rootView.findViewById(R.id.accept_event_button);
        declineButton = rootView.findViewById(R.id.decline_event_button);
        sendButton = rootView.findViewById(R.id.send_event_button);
        noEventCardView = rootView.findViewById(R.id.no_event_cardview);

        // The two links on the no-event card: one shares an invitation, the other opens the event
        // submission page in a browser.
        rootView.findViewById(R.id.no_event_invite_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteToApp();
            }
        });
        rootView.findViewById(R.id.no_event_add_event_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://add.app-host.example/event")));
            }
        });


        // Below Lollipop the two vote buttons get an extra bottom margin of 20 dp converted to
        // pixels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Helper.setBottomMargin(acceptButton, Helper.convertDpToPixel(FLOAT_BUTTON_BOTTOM_MARGIN_PRE_LOL, getActivity()));
            Helper.setBottomMargin(declineButton, Helper.convertDpToPixel(FLOAT_BUTTON_BOTTOM_MARGIN_PRE_LOL, getActivity()));
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Voting needs a logged-in user; otherwise a dialog offers sign-in. The position
                // is bounds-checked because the pager may report a position outside the list, for
                // example when it is empty.
                if (appManager.getUserData() != null) {
                    int currentPosition = recyclerView.getCurrentPosition();
                    if (currentPosition < filteredEvents.size() && currentPosition >= 0) {
                        Event event = filteredEvents.get(currentPosition);
                        // The vote is sent first, then the card is removed with a slide direction
                        // flag; removal shrinks filteredEvents through the shared list.
                        sendEventState(event, true);
                        adapter.removeItemAtIndex(currentPosition, true);
                    }
                    // After removal the current position can equal the list size, which
                    // evaluateCounter reports as the last item.
                    evaluateCounter(recyclerView.getCurrentPosition());
                    if (filteredEvents.size() == 0) {
                        adviseStateTextView.setText(getString(R.string.no_events));
                        adviseStateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    showLoginAlertDialog();
                }
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same flow as accept, with false as the vote and as the removal direction.
                if (appManager.getUserData() != null) {
                    int currentPosition = recyclerView.getCurrentPosition();
                    if (currentPosition < filteredEvents.size() && currentPosition >= 0) {
                        Event event = filteredEvents.get(currentPosition);
                        sendEventState(event, false);
                        adapter.removeItemAtIndex(currentPosition, false);
                    }
                    evaluateCounter(recyclerView.getCurrentPosition());
                    if (filteredEvents.size() == 0) {
                        adviseStateTextView.setText(getString(R.string.no_events));
                        adviseStateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    showLoginAlertDialog();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs no login; the text is built from the share_event string with the
                // title, id and normalized title, and any exception from the chooser is ignored.
                int currentPosition = recyclerView.getCurrentPosition();
                if (currentPosition < filteredEvents.size() && currentPosition >= 0) {
                    Event event = filteredEvents.get(currentPosition);
                    if (event.title != null) {
                        try {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_event, event.title, event.id, Helper.normalize(event.title)));
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.choose_one)));
                        } catch (Exception e) {}
                    }
                }
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.advise_swipe_to_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing events first makes loadEvents request page 0 again.
                events.clear();
                loadEvents();
            }
        });

        recyclerView = rootView.findViewById(R.id.advise_list);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // init animator
        SlideAnimator slideAnimator = new SlideAnimator();
        recyclerView.setItemAnimator(slideAnimator);

        recyclerView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                // Guarded because the listener can fire while the list is empty; the host counter
                // is updated for every page change.
                if (filteredEvents != null && filteredEvents.size() > 0) {
                    selectedEvent = filteredEvents.get(newPosition);
                }
                evaluateCounter(newPosition);
            }
        });

        // The first adapter gets an item height of 0 because the layout is not measured yet;
        // filterEvents later builds adapters with requiredItemHeight.
        adapter = new AdviseRecyclerViewAdapter(getActivity(), events, filteredEvents, recyclerView, 0, AdviseFragment.this, isCityPurchased, blurLimit, blurPercentage);
        recyclerView.setAdapter(adapter);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Recomputes the card height on every layout pass. On Lollipop and above, root
                // 1000 px, bottom margin 40 px and button 112 px give 1000 - 60 - 112 = 828 px.
                int acceptButtonHeight = acceptButton.getHeight();
                ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams)acceptButton.getLayoutParams());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int size = rootView.getHeight() - (int)(layoutParams.bottomMargin * 1.5) - acceptButtonHeight;
                    if (requiredItemHeight == 0 || requiredItemHeight != size) {
                        requiredItemHeight = size;
                    }
                } else {
                    // Below Lollipop the reserved space is button plus twice the margin minus 40:
                    // 112 + 80 - 40 = 152, so a 1000 px root gives 848 px.
                    int size = acceptButtonHeight + layoutParams.bottomMargin * 2 - 40;
                    int requiredItemHeight = rootView.getHeight() - size;
                    if (AdviseFragment.this.requiredItemHeight == 0 || AdviseFragment.this.requiredItemHeight != requiredItemHeight) {
                        AdviseFragment.this.requiredItemHeight = requiredItemHeight;
                    }
                }
            }
        });

        // Must run last: onCityChanged uses the adapter, progress bar and state text that are
        // assigned above, and calls the adapter without a null check.
        onCityChanged();

        return rootView;
    }

    private OnAdviseEventSelectedListener mListener;

    public interface OnAdviseEventSelectedListener {
        void adviseEventSelected(String position, String totalCount);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host makes attach fail with a
        // RuntimeException.
        if (context instanceof OnAdviseEventSelectedListener) {
            mListener = (OnAdviseEventSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAdviseEventSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem filterItem = menu.findItem(R.id.filter_item);
        // The filter item is checked when at least one category or any date option is chosen, and
        // its icon follows that state.
        filterItem.setChecked((selectedCategories != null && selectedCategories.size() > 0) || (selectedDate != FilterActivity.DATE_NONE));
        filterItem.setIcon(filterItem.isChecked() ? R.drawable.filter_on : R.drawable.filter_off);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items open activities for a result; the current filter is passed in so
        // FilterActivity starts from it.
        if (item.getItemId() == R.id.cities_item) {
            startActivityForResult(new Intent(getActivity(), CitySelectionActivity.class), REQUEST_CITY_SELECTION);
        } else if (item.getItemId() == R.id.filter_item) {
            Intent intent = new Intent(getActivity(), FilterActivity.class);
            intent.putStringArrayListExtra(FilterActivity.SELECTED_CATEGORIES, selectedCategories);
            intent.putExtra(FilterActivity.SELECTED_DATE, selectedDate);
            intent.putExtra(FilterActivity.SELECTED_DATE_MILLIS, selectedDateMillis);
            startActivityForResult(intent, REQUEST_FILTER);
        }
        // Every item is reported as handled, including ones matched by neither branch.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_EVENT && resultCode == Activity.RESULT_OK) {
            // A returned event only restores the vote buttons and refreshes the adapter; nothing
            // is reloaded.
            Event event = data.getParcelableExtra(Event.class.getName());
            // Just hide no event state
            if (event != null) {
                hideNoEventView();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK) {
            // The new filter is applied to the events already loaded without a new request, and
            // the menu is invalidated so onPrepareOptionsMenu redraws the filter icon.
            selectedCategories = data.getStringArrayListExtra(FilterActivity.SELECTED_CATEGORIES);
            selectedDate = data.getIntExtra(FilterActivity.SELECTED_DATE, FilterActivity.DATE_NONE);
            selectedDateMillis = data.getLongExtra(FilterActivity.SELECTED_DATE_MILLIS, 0);
            getActivity().invalidateOptionsMenu();
            filterEvents();
        } else if (requestCode == REQUEST_CITY_SELECTION && resultCode == Activity.RESULT_OK) {
            onCityChanged();
        } else if (requestCode == REQUEST_CITY_SELECTION && resultCode == Activity.RESULT_CANCELED && appManager.getSelectedCity() == null) {
            getActivity().finish();
        } else if (requestCode == REQUEST_PURCHASE && resultCode == Activity.RESULT_OK) {
            // After a purchase the flag is read again from AppManager using the city's billing
            // SKU, and cards are redrawn only when it is now purchased.
            hideNoEventView();
            City selectedCity = appManager.getSelectedCity();
            if (selectedCity != null) {
                isCityPurchased = appManager.isCityPurchased(selectedCity.getIabSku());
                if (isCityPurchased) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(Event event, Boolean mapExpanded) {
        // The detail screen opens with a scale-up animation from the pager's bounds, and the event
        // is passed as a parcelable extra keyed by the class name.
        Intent eventDetailIntent = new Intent(getActivity(), EventDetailActivity.class).putExtra(Event.class.getName(), event);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(recyclerView, recyclerView.getLeft(), recyclerView.getTop(), recyclerView.getWidth(), recyclerView.getHeight());
        startActivity(eventDetailIntent, options.toBundle());
    }

    /**
     * Does nothing until onCreateView has run, which is when progressBar is assigned.
     */
    public void setLocationAllowed() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            updateLocation();
        }
    }

    public void setLocationNotAllowed() {
        Log.i("AdviseFragment", "Location permission denied");
        // Both views are checked because this is public and may be called before the view exists.
        if (adviseStateTextView != null && progressBar != null) {
            adviseStateTextView.setText(R.string.location_not_allowed);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the screen back into the downloading state: controls hidden and the pager invisible
     * while it keeps its layout space.
     */
    public void setLanguageWasChanged() {
        if (adviseStateTextView != null && progressBar != null) {
            adviseStateTextView.setVisibility(View.VISIBLE);
            adviseStateTextView.setText(R.string.downloading_events);
            progressBar.setVisibility(View.VISIBLE);
            if (noEventCardView.getVisibility() == View.VISIBLE) {
                noEventCardView.setVisibility(View.GONE);
            }
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the filters and location, empties both lists and starts a fresh load from page 0; a
     * new position is obtained through updateLocation inside loadEvents.
     */
    private void onCityChanged() {
        if (selectedCategories != null) {
            selectedCategories.clear();
        }
        selectedDate = FilterActivity.DATE_NONE;
        selectedDateMillis = 0;
        mLastLocation = null;
        getActivity().invalidateOptionsMenu();
        hideNoEventView();
        filteredEvents.clear();
        adapter.notifyDataSetChanged();
        adviseStateTextView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        adviseStateTextView.setText(getString(R.string.downloading_events));
        updateTitle();
        // Any selected city sets the purchased flag to true here.
        if (appManager.getSelectedCity() != null) {
            setIsCityPurchased(true);
        }
        events.clear();
        loadEvents();
    }

    private void setIsCityPurchased(boolean isCityPurchased) {
        this.isCityPurchased = isCityPurchased;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The client is built once and reused. When it is not yet connected, connect leads to
     * onConnected, which calls requestLocationUpdates; a connection in progress is left alone.
     */
    private void startLocationListeners() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }

        if (mGoogleApiClient.isConnected()) {
            requestLocationUpdates();
        } else if (!mGoogleApiClient.isConnecting()) {
            Log.i("AdviseFragment", "Connecting to Google API");
            mGoogleApiClient.connect();
        }
    }

    /**
     * Shows the location-not-allowed message and stops when fine location is not granted or the
     * GPS provider is off.
     */
    private void requestLocationUpdates() {
        // Check if location is permitted and gps is enabled
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setLocationNotAllowed();
            return;
        } else {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                setLocationNotAllowed();
                return;
            }
        }

        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // A cached fix is used directly if it is younger than 30 * 60 * 1000 = 1,800,000 ms;
        // otherwise high-accuracy updates are requested every 1000 ms, with results batched for at
        // most 30000 ms.
        if(location != null && (System.currentTimeMillis() - location.getTime() < 30 * 60 * 1000)) { // newer than 30 min
            onLocationChanged(location);
        } else {
            Log.i("AdviseFragment", "Starting location updates");
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(1000);
            locationRequest.setMaxWaitTime(30000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    private void stopLocationListeners() {
        // removeLocationUpdates is called only on a connected client, so calling this before
        // connection or after onDestroy has cleared the client does nothing.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Log.i("AdviseFragment", "Stopping location updates");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * A fixed city supplies its coordinates at once. For around-me, the last known fix is used if
     * the client is connected, or else listeners start and the position arrives later through
     * onLocationChanged. Without permission, the permission is requested and the message is shown.
     */
    private void updateLocation() {
        if (mLastLocation != null) {
            return;
        }

        City city = appManager.getSelectedCity();
        if (city != null && !city.isAroundMe()) {
            // The city name is only the provider label of this synthetic Location; just the
            // latitude and longitude are set.
            mLastLocation = new Location(city.getName());
            mLastLocation.setLatitude(city.getLat());
            mLastLocation.setLongitude(city.getLng());
            Log.d("AdviseFragment", "Setting city location " + mLastLocation);
        } else if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = null;
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
            if (location != null) {
                mLastLocation = location;
                Log.d("AdviseFragment", "Setting last known location " + mLastLocation);
            } else {
                startLocationListeners();
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
            setLocationNotAllowed();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after connect succeeds and hands over to the same permission, GPS and freshness
        // checks.
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onLocationChanged(Location location) {
        Log.d("AdviseFragment", "onLocationChanged " + location);
        // Takes the first fix, stops further updates so one fix triggers one reload, and reloads
        // from page 0.
        mLastLocation = location;
        stopLocationListeners();
        events.clear();
        loadEvents();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    private void updateTitle() {
        City city = appManager.getSelectedCity();
        // The city name is added to the title only for a fixed city; around-me and no city show
        // just the app name.
        if (city != null && !city.isAroundMe()) {
            getActivity().setTitle(getString(R.string.app_name) + " - " + city.getName());
        } else {
            getActivity().setTitle(getString(R.string.app_name));
        }
    }

    /**
     * The positive button goes to sign-in, which replaces this activity; cancel only dismisses the
     * dialog.
     */
    private void showLoginAlertDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.you_have_to_be_loged_in_to_ad_event)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSignInActivity();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Builds the query and enqueues one page; the response may call this again for the next page.
     */
    private void loadEvents() {
        adviseStateTextView.setText(getString(R.string.downloading_events));
        Retrofit retrofit = appManager.getRetrofit();
        EventAPIService apiService = retrofit.create(EventAPIService.class);
        HashMap<String, String> options = new HashMap<>();

        User user = appManager.getUserData();
        if (user != null) {
            // The access token and user id are sent only when a user is logged in, so anonymous
            // loads still work.
            options.put("accessToken", appManager.getAcToken());
            options.put("userId", user.id.toString());
        }

        options.put("count", String.valueOf(100));
        // The page index follows from the loaded count: with 250 events loaded the next page is
        // 250 / 100 = 2, and after a clear it is 0.
        options.put("page", String.valueOf(events.size() / 100));

        // Without a location the load stops and shows a waiting message; onLocationChanged calls
        // loadEvents again once a fix arrives.
        updateLocation();
        if (mLastLocation == null) {
            adviseStateTextView.setText(R.string.waiting_for_location);
            return;
        } else {
            // Every position used for a load is saved through AppManager.
            appManager.saveLastKnownCoords(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
        Double latitude = mLastLocation.getLatitude();
        Double longitude = mLastLocation.getLongitude();
        options.put("lat", latitude.toString());
        options.put("lng", longitude.toString());

        // Change language
        if (appManager.wasSelectedLanguage()) {
            setLanguageWasChanged();
        }

        // Check if events are already downloading, if yes ignore this call
        if (eventsDownloading) {
            Log.d("AdviseFragment", "Events are loading, subsequent called is ignored");
            return;
        }
        // The access token is kept out of the log
        HashMap<String, String> logOptions = new HashMap<>(options);
        logOptions.remove("accessToken");
        Log.i("AdviseFragment", "Loading events for " + new Gson().toJson(logOptions));
        eventsDownloading = true;
        // The swipe indicator is shown only when the full-screen progress bar is hidden, so only
        // one indicator shows at a time.
        if (progressBar.getVisibility() != View.VISIBLE) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // The city at request time is captured for the check in onResponse against the city
        // selected when the reply arrives.
        final City city = appManager.getSelectedCity();
        eventListCall = apiService.listEvents(options);
        eventListCall.enqueue(new Callback<EventList>() {
            @Override
            public void onResponse(Call<EventList> call, Response<EventList> response) {
                // Clears the launcher icon badge count on every reply.
                ShortcutBadger.removeCount(getContext());
                eventsDownloading = false;
                // The check below parses as (city == null || city.isAroundMe()) ? ... :
                // city.equals(selectedCity): a request made without a fixed city matches while the
                // selection is still empty or around-me; otherwise the two cities must be equal.
                City selectedCity = appManager.getSelectedCity();
                // Call came from different city, ignore it
                if (city == null || city.isAroundMe() ? (selectedCity == null || selectedCity.isAroundMe()) : city.equals(selectedCity)) {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);

                    if (response.body() != null) {
                        // A null status code counts as success, as does one equal to
                        // STATUS_CODE_OK.
                        if (response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)) {
                            blurLimit = response.body().blurLimit;
                            blurPercentage = response.body().blurPercentage;

                            // Events exists
                            if (response.body().events != null && response.body().events.length > 0) {
                                hideNoEventView();

                                adviseStateTextView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                                // Each page is appended, the whole list is sorted again and the
                                // filter is reapplied, so cards appear as pages arrive.
                                events.addAll(Arrays.asList(response.body().events));
                                if (events.size() == 0) {
                                    showNoEventView();
                                }
                                Collections.sort(events, new EventsCreatedDateComparator());
                                filterEvents();

                                // A full page of exactly 100 means more may exist; the next call
                                // requests page events.size() / 100, for example page 1 after 100
                                // events.
                                if (response.body().events.length == 100) {
                                    loadEvents();
                                }
                            } else if (response.body().events != null && response.body().events.length == 0) {
                                // An empty page shows the no-event card for a logged-in user and
                                // the no_events message otherwise.
                                if (appManager.getUserData() != null) {
                                    showNoEventView();
                                } else {
                                    setUnableToDownloadState(getString(R.string.no_events));
                                }
                            }
                        } else {
                            if (response.body().statusCode != null) {
                                Helper.logError(response.body().statusCode, getActivity());
                            }
                            setUnableToDownloadState(getString(R.string.unable_to_download_events));
                        }
                    } else {
                        setUnableToDownloadState(getString(R.string.unable_to_download_events));
                    }
                } else {
                    // The selected city's load was ignored while this call ran, so it starts now
                    loadEvents();
                }
            }

            @Override
            public void onFailure(Call<EventList> call, Throwable t) {
                // The flag is cleared even for cancelled calls; UI changes are skipped when
                // onDestroy cancelled the call.
                eventsDownloading = false;
                if (!call.isCanceled()) {
                    swipeRefreshLayout.setRefreshing(false);
                    setUnableToDownloadState(getString(R.string.unable_to_download_events));
                }
            }
        });
    }

    /**
     * Works on the list passed in, which hides the events field; filterEvents passes
     * filteredEvents. With language "de", an event is kept if its titles or descriptions have a
     * "de" key or its lang is "de"; events without titles or descriptions are judged by lang
     * alone.
     */
    private void validateLanguage(ArrayList<Event> events) {
        CategoryLang selectedLanguage = appManager.getSelectedLanguage();
        if (selectedLanguage != null && selectedLanguage.getId() != null && !selectedLanguage.getId().equals("any")) {
            ArrayList<Event> result = new ArrayList<>();
            for (Event event : events) {
                if (event.titles != null && event.titles.size() > 0 && event.descriptions != null && event.descriptions.size() > 0) {
                    if (event.titles.keySet().contains(selectedLanguage.getId())) {
                        result.add(event);
                    } else if (event.descriptions.keySet().contains(selectedLanguage.getId())) {
                        result.add(event);
                    } else if (event.lang != null && event.lang.equals(selectedLanguage.getId())) {
                        result.add(event);
                    }
                } else if (event.lang != null && event.lang.equals(selectedLanguage.getId())) {
                    result.add(event);
                }
            }
            // The list is refilled in place because the adapter holds a reference to it.
            events.clear();
            events.addAll(result);
        }
    }

    /**
     * Empties both lists only when something is shown, then hides the pager and buttons, shows the
     * message and resets the host counter to "0" of "0".
     */
    private void setUnableToDownloadState(String message) {
        hideNoEventView();
        if (filteredEvents != null && filteredEvents.size() > 0) {
            filteredEvents.clear();
            events.clear();
            adapter.notifyDataSetChanged();
        }

        adviseStateTextView.setVisibility(View.VISIBLE);
        adviseStateTextView.setText(message);

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        acceptButton.setVisibility(View.INVISIBLE);
        declineButton.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        evaluateCounter(null);
    }

    // Sends information to the server about relation user <-> event
    private void sendEventState(final Event event, final boolean state) {
        // Without an access token nothing is sent and the vote is only removed locally.
        final String acToken = appManager.getAcToken();
        if (acToken != null) {
            Retrofit retrofit = appManager.getRetrofit();

            EventAPIService apiService =
                    retrofit.create(EventAPIService.class);

            HashMap<String, String> options = new HashMap<>();
            options.put("accessToken", acToken);
            options.put("eventId", event.id.toString());
            options.put("accept", String.valueOf(state));

            eventStateCall = apiService.selectEvent(options);
            eventStateCall.enqueue(new Callback<Event>() {
                @Override
                public void onResponse(Call<Event> call, Response<Event> response) {
                    // A missing body, a null status code or an OK status counts as success; only
                    // then, and only for an accept, is EventAddedChange posted on the default
                    // EventBus.
                    if (response.body() != null && response.body().statusCode != null && response.body().statusCode != Helper.STATUS_CODE_OK) {
                        Helper.logError(response.body().statusCode, getActivity());
                    } else {
                        if (state) {
                            EventBus.getDefault().post(new EventAddedChange(event));
                        }
                    }
                }

                @Override
                public void onFailure(Call<Event> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Positions are 0-based and the reported value is 1-based: with 5 events, position 2 gives "3"
     * of "5", -1 gives "1" of "5", and 5, the size after a removal, gives "5" of "5".
     */
    private void evaluateCounter(@Nullable Integer position) {
        if (mListener != null) {
            if (filteredEvents.size() == 0) {
                mListener.adviseEventSelected("0", "0");
            } else if (position != null) {
                if (position == -1) {
                    mListener.adviseEventSelected("1", String.valueOf(filteredEvents.size()));
                } else if (position == filteredEvents.size()) {
                    mListener.adviseEventSelected(String.valueOf(filteredEvents.size()), String.valueOf(filteredEvents.size()));
                } else {
                    mListener.adviseEventSelected(String.valueOf(position +1), String.valueOf(filteredEvents.size()));
                }
            } else {
                // A null position reports the first item, or "0" of "0" when the list is empty.
                if (filteredEvents.size() > 0) {
                    mListener.adviseEventSelected("1", String.valueOf(filteredEvents.size()));
                } else {
                    mListener.adviseEventSelected("0", "0");
                }
            }
        }
    }
    
    private void showNoEventView() {
        // The state text is hidden together with the buttons, so the card is the only content
        // left.
        noEventCardView.setVisibility(View.VISIBLE);
        adviseStateTextView.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
        declineButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    private void hideNoEventView() {
        if (noEventCardView.getVisibility() == View.VISIBLE) {
            noEventCardView.setVisibility(View.GONE);
        }
        // Restores all three buttons; the card is hidden only when it is visible.
        acceptButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds filteredEvents from events using the date window, the categories and the language,
     * then installs a fresh adapter that carries the measured item height.
     */
    private void filterEvents() {
        filteredEvents.clear();

        if (events == null) return;

        long dateFrom = 0;
        long dateTo = 0;
        if (selectedDate == FilterActivity.DATE_DATE) {
            // Selected day
            Calendar calendar = Calendar.getInstance();
            // A chosen day covers its local midnight through the next midnight, 86,400,000 ms
            // later.
            calendar.setTimeInMillis(selectedDateMillis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dateFrom = calendar.getTimeInMillis();
            dateTo = dateFrom + 24 * 60 * 60 * 1000;
        } else if (selectedDate == FilterActivity.DATE_THISWEEKEND) {
            // Weekend: from Friday noon until Sunday midnight
            Calendar calendar = Calendar.getInstance();
            // The loop moves forward to Sunday (today if it is Sunday), midnight is set, and one
            // day is added to reach Monday 00:00; going back 60 * 60 * 1000 * 60 ms, which is 60
            // hours, lands on Friday 12:00.
            while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                calendar.add(Calendar.DATE, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DATE, 1);
            dateTo = calendar.getTimeInMillis();
            dateFrom = dateTo - 60 * 60 * 1000 * 60;
        } else if (selectedDate == FilterActivity.DATE_THISWEEK) {
            // Current week starting on Monday
            Calendar calendar = Calendar.getInstance();
            // The loop steps back to Monday (today if it is Monday); the window is 7 * 86,400,000
            // = 604,800,000 ms, which still fits in int.
            while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                calendar.add(Calendar.DATE, -1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dateFrom = calendar.getTimeInMillis();
            dateTo = dateFrom + 24 * 60 * 60 * 1000 * 7;
        } else if (selectedDate == FilterActivity.DATE_TODAY) {
            // Today
            Calendar calendar = Calendar.getInstance();
            // From local midnight today to midnight tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dateFrom = calendar.getTimeInMillis();
            dateTo = dateFrom + 24 * 60 * 60 * 1000;
        }

        for (Event event : events) {
            boolean dateEligible = false;
            boolean categoryEligible = false;

            // Both bounds 0 means no date filter. Otherwise an event overlaps the window when it
            // starts before dateTo and ends at or after dateFrom: an event at 10:00 with endDate 0
            // ends at its start, so it falls inside [00:00, 24:00) of that day.
            if (dateFrom != 0 || dateTo != 0) {
                // dateFrom is inclusive, dateTo is not inclusive, what if event is one-date based, than both endDate and date are the same
                dateEligible = event.date < dateTo && (event.endDate != 0 ? event.endDate : event.date) >= dateFrom;
            } else {
                dateEligible = true;
            }

            // No categories, or only the this-weekend category, means every category passes;
            // otherwise an event needs at least one selected category.
            if (selectedCategories == null || selectedCategories.size() == 0 || (selectedCategories.size() == 1 && selectedCategories.get(0).equals(CategoryLang.ID_THIS_WEEKEND))) {
                categoryEligible = true;
            }
            if (!categoryEligible) {
                for (String selectedCategory : selectedCategories) {
                    if (event.getCategories().contains(selectedCategory)) {
                        categoryEligible = true;
                        break;
                    }
                }
            }

            if (dateEligible && categoryEligible) {
                filteredEvents.add(event);
            }
        }
        validateLanguage(filteredEvents);

        // The no-event card is shown only for a logged-in user; anonymous users keep the current
        // view.
        if ((filteredEvents == null || filteredEvents.size() == 0)) {
            if (appManager.getUserData() != null) {
                showNoEventView();
            }
        }

        // A new adapter is built on each filter pass so it gets the current item height, purchase
        // flag and blur values.
        adapter = new AdviseRecyclerViewAdapter(getActivity(), events, filteredEvents, recyclerView, requiredItemHeight, AdviseFragment.this, isCityPurchased, blurLimit, blurPercentage);
        recyclerView.setAdapter(adapter);

        evaluateCounter(null);
        
        // After the rebuild the pager scrolls back to the previously shown event if it is still in
        // the filtered list, matched by id.
        if (selectedEvent != null) {
            for (int i = 0; i < filteredEvents.size(); i++) {
                if (filteredEvents.get(i).id.equals(selectedEvent.id)) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void startSignInActivity() {
        // Sign-in starts in a cleared new task with the splash skipped, and this activity is
        // finished.
        startActivity(
                new Intent(getActivity(), SignInActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("com.dratedex.android.SKIP_SPLASH", true));
        getActivity().finish();
    }

    /**
     * Needs both a stored user and an access token; on success the response replaces the stored
     * user data.
     */
    private void loadUserById() {
        AppManager appManager = AppManager.getInstance(getActivity());
        User user = appManager.getUserData();
        if (user != null) {
            Retrofit retrofit = appManager.getRetrofit();

            UserAPIService apiService = retrofit.create(UserAPIService.class);
            HashMap<String, String> options = new HashMap<>();

            String acToken = appManager.getAcToken();
            if (acToken != null) {
                options.put("accessToken", acToken);
                options.put("id", String.valueOf(user.id));
                userCall = apiService.getUserById(options);
                userCall.enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // The guard is cleared on every reply so the next due refresh can start.
                        userIsDownloading = false;
                        if (response.body() != null) {
                            if (response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)) {
                                appManager.setUserData(response.body());
                            } else if (response.body().statusCode != null) {
                                Helper.logError(response.body().statusCode, getActivity());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        userIsDownloading = false;
                    }
                });
            }
        }
    }

    private void inviteToApp() {
        // Shares the recommendation text through a chooser; any exception from starting it is
        // ignored.
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.let_me_reccomend));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.choose_one)));
        } catch (Exception e) {
        }
    }
}
