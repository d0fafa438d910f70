/*
 * Shows the signed-in user's own event list, fetched from the server with the stored access token
 * and kept in myListEvents, which backs the list adapter and is saved through AppManager after
 * every change. A successful load replaces the list in reversed order, while events created
 * elsewhere are put at its front, either from the AddEventActivity result or from an
 * EventAddedChange posted on the EventBus. A tap opens an event's detail screen, and a long press
 * on an event guided by someone else offers to decline it on the server before it leaves the list.
 * When no user is signed in, the empty-state text offers sign-in and refresh and adding stay
 * disabled.
 */
package com.dratedex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dratedex.android.AddEventActivity;
import com.dratedex.android.EventDetailActivity;
import com.dratedex.android.R;
import com.dratedex.android.SignInActivity;
import com.dratedex.android.adapters.MyListAdapter;
import com.dratedex.android.api.EventAPIService;
import com.dratedex.android.components.CustomSwipeToRefresh;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.EventAddedChange;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.EventList;
import com.dratedex.android.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MyListFragment extends Fragment {
    /**
     * Request code sent with the AddEventActivity launch and checked again in onActivityResult to
     * pick out that activity's result.
     */
    private static final int REQUEST_ADD_EVENT = 2340;
    private EventBus bus = EventBus.getDefault();
    /**
     * Blocks a second AddEventActivity launch from repeated taps; set on the first tap and cleared
     * in onResume once the fragment is back in front.
     */
    private boolean eventIsAdding = false;

    private OnMyListEventItemSelectedListener mListener;
    /**
     * Backs both the adapter and every position lookup, so item positions in the list view are
     * indices into this list.
     */
    ArrayList<Event> myListEvents = new ArrayList<Event>();
    private ListView myListView;
    private TextView myListStateTextView;
    private MyListAdapter myListAdapter;
    private FloatingActionButton addButton;
    private CustomSwipeToRefresh swipeRefreshLayout;
    private ProgressBar progressBar;
    private AppManager appManager;

    public static MyListFragment newInstance() {
        return new MyListFragment();
    }

    public MyListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = AppManager.getInstance(getActivity());

        // EventBus refuses a second registration of the same subscriber, so each register call is
        // guarded; registering here and in onStart means updates resume after onStop has
        // unregistered.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        eventIsAdding = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_list, container, false);

        myListView = view.findViewById(R.id.my_list_listview);
        myListStateTextView = view.findViewById(R.id.my_list_state_textview);
        // Signed out, the state text takes the primary colour because tapping it then offers
        // sign-in; signed in, it is plain black and taps do nothing.
        if (appManager.getUserData() == null) {
            myListStateTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            myListStateTextView.setTextColor(getResources().getColor(android.R.color.black));
        }
        myListStateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appManager.getUserData() == null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.loged_in))
                            .setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startSignInActivity();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .show();
                }
            }
        });
        progressBar = view.findViewById(R.id.my_list_progressbar);
        addButton = view.findViewById(R.id.add_event_button);

        swipeRefreshLayout = view.findViewById(R.id.my_list_swipe_to_refresh);
        // A swipe repeats the full server load, which also clears the refresh spinner when the
        // answer or failure arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMyEvents();
            }
        });
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into myListEvents because the adapter is built over that
                // same list.
                openEventDetail(myListEvents.get(position));
            }
        });
        // On versions before Lollipop the list gets 10dp of vertical padding and 10dp dividers,
        // converted to pixels for the current screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int dividerMargin = Helper.convertDpToPixel(10, getActivity());
            myListView.setPadding(0, dividerMargin, 0, dividerMargin);
            myListView.setDividerHeight(dividerMargin);
        }

        final CharSequence[] itemsMyEvent = {"You are unable to remove events right now"};
        final CharSequence[] itemsNotMyEvent = {getString(R.string.remove_item_from_list)};
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final User userData = appManager.getUserData();
                // The bounds check covers a list replaced or shortened since it was drawn; signed
                // out, a long press does nothing.
                if (position < myListEvents.size() && userData != null) {
                    Event event = myListEvents.get(position);
                    if (event != null) {
                        // The user's own events, where the guide id matches the user id, get a
                        // dialog whose only item is a notice that does nothing; events guided by
                        // others get the remove item, which sends a decline.
                        if (event.guide.id.equals(userData.id)) {
                            new AlertDialog.Builder(getActivity()).setTitle(event.title)
                                    .setItems(itemsMyEvent, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            new AlertDialog.Builder(getActivity()).setTitle(event.title)
                                    .setItems(itemsNotMyEvent, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendDeclinedStateForEventAtPosition(position);
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!eventIsAdding) {
                    eventIsAdding = true;
                    addEvent();
                }
            }
        });

        // Signed out, the screen shows the login notice, hides adding, drops the spinner and
        // disables swipe refresh.
        if (appManager.getUserData() == null) {
            myListStateTextView.setText(R.string.have_to_be_logged_in_to_see_news);
            addButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        }

        // Starts the first load; loadMyEvents sends a request only when an access token is stored,
        // so a signed-out screen keeps its notice.
        loadMyEvents();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // addButton is null until onCreateView runs, and this hint can arrive before that (even
        // before onCreate sets appManager), so the button is only updated once the view exists.
        if (isVisibleToUser && addButton != null && appManager.getUserData() != null) {
            // Only a signed-in user's permission to create events decides whether the add button
            // shows while the page is visible.
            if (appManager.isAbleToCreateEventsState()) {
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement the listener interface, otherwise attaching fails at
        // once with a RuntimeException.
        if (context instanceof OnMyListEventItemSelectedListener) {
            mListener = (OnMyListEventItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMyListEventItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void loadMyEvents() {
        AppManager appManager = AppManager.getInstance(getActivity());
        // With no token stored nothing is sent, and the spinner and state text stay as
        // onCreateView left them.
        String acToken = appManager.getAcToken();

        if (acToken != null) {
            Retrofit retrofit = appManager.getRetrofit();
            EventAPIService api = retrofit.create(EventAPIService.class);

            HashMap<String, String> data = new HashMap<>();
            data.put("accessToken", acToken);
            Call<EventList> call = api.getMyEvents(data);

            call.enqueue(new Callback<EventList>() {
                @Override
                public void onResponse(Call<EventList> call, Response<EventList> response) {
                    // The answer can come after the user has left the screen, when the fragment
                    // has no activity left to show it in.
                    if (getActivity() == null) {
                        return;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    // The condition comes down to this: failure when the body is missing or
                    // carries a status code other than Helper.STATUS_CODE_OK, while a null status
                    // code counts as success.
                    if (response.body() == null || (response.body().statusCode != null && (response.body().statusCode == null || response.body().statusCode != null && response.body().statusCode != Helper.STATUS_CODE_OK))) {
                        if (response.body() != null && response.body().statusCode != null) {
                            Helper.logError(response.body().statusCode, getActivity());
                        }
                        setUnableToDownloadState(getString(R.string.unable_to_download_events));
                    } else if (response.body().events != null && response.body().events.length > 0) {
                        progressBar.setVisibility(View.GONE);
                        myListStateTextView.setVisibility(View.GONE);
                        // Server order is reversed, so events A, B, C arrive as A, B, C and show
                        // as C, B, A, which matches addEventToList putting newer entries at index
                        // 0.
                        myListEvents = new ArrayList<>(Arrays.asList(response.body().events));
                        Collections.reverse(myListEvents);
                        appManager.saveMyEvents(myListEvents);
                        // myListEvents now refers to a new list, so a new adapter is built over it
                        // rather than notifying the old one.
                        myListAdapter = new MyListAdapter(getActivity(), myListEvents);
                        myListView.setAdapter(myListAdapter);
                    } else {
                        // An empty or missing events array shows the no-events message, though
                        // only if the list held nothing before.
                        setUnableToDownloadState(getString(R.string.no_events));
                    }
                }

                @Override
                public void onFailure(Call<EventList> call, Throwable t) {
                    if (getActivity() == null) {
                        return;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    setUnableToDownloadState(getString(R.string.unable_to_download_events));
                }
            });
        }
    }

    private void setUnableToDownloadState(String message) {
        // The message shows only when nothing is listed, so entries from an earlier load stay
        // visible after a failed refresh.
        if (myListEvents.size() == 0) {
            myListStateTextView.setVisibility(View.VISIBLE);
            myListStateTextView.setText(message);
        }
        progressBar.setVisibility(View.GONE);
    }

    private void startSignInActivity() {
        Intent intent = new Intent(getActivity(), SignInActivity.class);
        intent.putExtra("com.dratedex.android.SKIP_SPLASH", true);
        startActivity(intent);
        // The hosting activity is finished so that sign-in replaces it, with the extra flag
        // telling SignInActivity to skip its splash.
        getActivity().finish();
    }

    private void openEventDetail(Event event) {
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        intent.putExtra(Event.class.getName(), event);
        startActivity(intent);
    }

    @Subscribe
    public void onEvent(EventAddedChange eventChange) {
        // Delivered only while the fragment is registered, between onCreate or onStart and onStop;
        // changes posted while it is stopped do not reach this list.
        addEventToList(eventChange.event);
    }

    private void addEvent() {
        Intent intent = new Intent(getActivity(), AddEventActivity.class);
        startActivityForResult(intent, REQUEST_ADD_EVENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_EVENT && resultCode == Activity.RESULT_OK) {
            // AddEventActivity hands the new event back as a parcelable extra keyed by the Event
            // class name, the same key used when opening the detail screen.
            addEventToList(data.getParcelableExtra(Event.class.getName()));
        }
    }

    private void addEventToList(Event event) {
        // The new event goes at index 0 so it shows first, ahead of the reversed server order, and
        // the saved copy is updated straight away.
        myListEvents.add(0, event);
        appManager.saveMyEvents(myListEvents);
        // No adapter exists yet if no load has succeeded, for example when the first answer was
        // empty or failed, so one is created here; otherwise the shared list only needs a refresh.
        if (myListAdapter == null) {
            myListAdapter = new MyListAdapter(getActivity(), myListEvents);
            myListView.setAdapter(myListAdapter);
        } else {
            myListAdapter.notifyDataSetChanged();
        }
        myListStateTextView.setVisibility(View.GONE);
    }

    private void sendDeclinedStateForEventAtPosition(final int position) {
        if (position < myListEvents.size()) {
            final Event event = myListEvents.get(position);
            final AppManager appManager = AppManager.getInstance(getActivity());
            if (appManager.getAcToken() != null) {
                EventAPIService service = appManager.getRetrofit().create(EventAPIService.class);
                HashMap<String, String> requestData = new HashMap<>();
                requestData.put("accessToken", appManager.getAcToken());
                // The request names the event by id and sends accept as the string false, which
                // asks the server to decline it.
                requestData.put("eventId", event.id.toString());
                requestData.put("accept", String.valueOf(false));

                Call<Event> serverCall = service.selectEvent(requestData);
                serverCall.enqueue(new Callback<Event>() {
                    @Override
                    public void onResponse(Call<Event> call, Response<Event> response) {
                        if (getActivity() == null) {
                            return;
                        }
                        // A body with a status code other than STATUS_CODE_OK is only logged, and
                        // the event stays listed.
                        if (response.body() != null && response.body().statusCode != null && response.body().statusCode != Helper.STATUS_CODE_OK) {
                            Helper.logError(response.body().statusCode, getActivity());
                        } else if (response.body() != null) {
                            // An answer without a body (an HTTP error) is no decline.
                            // The declined event itself is removed after the round trip, since an
                            // insert at index 0 in the meantime moves it from position.
                            myListEvents.remove(event);
                            myListAdapter.notifyDataSetChanged();
                            // Called only to show the no-events message if that decline emptied
                            // the list; with events left it just hides the spinner.
                            setUnableToDownloadState(getString(R.string.no_events));
                        }
                    }

                    @Override
                    public void onFailure(Call<Event> call, Throwable t) {

                    }
                });
            }
        }
    }


    /**
     * The hosting activity must implement this, as onAttach enforces; the reference is held in
     * mListener until onDetach.
     */
    public interface OnMyListEventItemSelectedListener {
        void MyListEventItemSelected();
    }
}
