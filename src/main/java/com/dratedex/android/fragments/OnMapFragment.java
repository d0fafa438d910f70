package com.dratedex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dratedex.android.EventDetailActivity;
import com.dratedex.android.OnMapActivity;
import com.dratedex.android.R;
import com.dratedex.android.api.EventAPIService;
import com.dratedex.android.components.CustomPin;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.City;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.EventList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the event map in three modes: the user's own events (default), picking a location
 * (selection mode) or showing a single event (location mode). The host must implement
 * OnMapItemSelectedListener.
 */
public class OnMapFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private OnMapItemSelectedListener mListener;
	public MapView mapView;
	GoogleMap map;
	private GoogleApiClient mGoogleApiClient;
	public static final int REQUEST_LOCATION_PERMISSION = 10;
	private boolean isSelectionMode = false;
	private boolean isLocationMode = false; //in this mode we show only one specific event in the map
	private LatLng selectedLatLng;
	private Marker locationSelectedMarker;
	private Event selectedEvent; //this is event that is currently being selected (shown)
	private boolean isMapVisibleToUser = false; //means that fragment is shown to the user (it is not being hidden and pager is on this fragment)
	/**
	 * Kept parallel to myEvents: marker i was created for event i, and the info window click
	 * handler relies on this index match.
	 */
	private ArrayList<Marker> markers = new ArrayList<>();
	private ArrayList<Event> myEvents = new ArrayList<>();

	public static OnMapFragment newInstance() {
		return new OnMapFragment();
	}

	public OnMapFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildGoogleApiClient();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		//resume or pause the map view together with the fragment's visibility in the pager
		super.setUserVisibleHint(isVisibleToUser);
		this.isMapVisibleToUser = isVisibleToUser;
		if (this.mapView != null){
			if (isVisibleToUser){
				this.mapView.onResume();
			}else{
				this.mapView.onPause();
			}
		}
		// On becoming visible the client is reconnected and markers are rebuilt; on hiding, the
		// client is disconnected.
		if (isVisibleToUser == false){
			//the map is no longer visible to the user, so location updates are not needed
			this.stopLocationListeners();
		}else{
			//if map is visible to the user, then we refresh myEvents - from server (if our AppManager instance has no such list)
			if (mGoogleApiClient != null) {
				if (!mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			}
			if (! (this.isSelectionMode || this.isLocationMode) ){ //load data only if fragment is not in selection mode or location mode
				// The map and marker list are cleared before rebuilding so markers stays
				// index-aligned with the new myEvents.
				if (this.markers.size() > 0){
					this.map.clear();
					this.markers = new ArrayList<>();
				}
				myEvents = AppManager.getInstance(getActivity()).getMyEvents();
				// A cached non-empty list from AppManager avoids a server call; an empty or null
				// list triggers loading.
				if (myEvents != null && myEvents.size() > 0){
					createAndSetMarkers();
				}else{
					loadMyEvents();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_on_map, container, false);
		this.mapView = view.findViewById(R.id.mapview);
		this.mapView.onCreate(savedInstanceState);
		this.mapView.getMapAsync(this);
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnMapItemSelectedListener) {
			this.mListener = (OnMapItemSelectedListener) context;
		} else {
			// The host must implement the listener; any other host fails right at attach time.
			throw new RuntimeException(context.toString() + " must implement OnMyListEventItemSelectedListener");
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
		if (this.mapView != null){
			//resume the map only when it is shown to the user or hosted by OnMapActivity
			if (this.isMapVisibleToUser || this.getActivity() instanceof OnMapActivity){
				this.mapView.onResume();
			}
		}
	}

	@Override
	public void onStop(){
		this.mapView.onPause();
		super.onStop();
		this.stopLocationListeners();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.mListener = null;
		mapView.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		// The click listener is only registered if selection mode was set before the map became
		// ready, so setSelectionMode must be called before getMapAsync completes.
		if (this.isSelectionMode){ //in this mode user will select location
			this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					//mark the clicked location and report it to the listener
					if (locationSelectedMarker != null){
						locationSelectedMarker.remove();
					}
					BitmapDescriptor markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
					locationSelectedMarker = map.addMarker(new MarkerOptions()
							.position(latLng)
							.icon(markerIcon));
					selectedLatLng = latLng;
					mListener.OnMapItemSelected(selectedLatLng);
				}
			});
		}
		this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The marker's position in markers is used as the index into myEvents, which holds
				// because both lists are filled in the same order.
				for (int i =0; i < markers.size(); i++){
					if (markers.get(i).getId().equals(marker.getId())){
						Event event = myEvents.get(i);
						if (event != null){
							openEventDetail(event);
							break;
						}
					}
				}
			}
		});
		if (this.isMapVisibleToUser){
			this.mapView.onResume();
			// Events shown before the map was there get their markers now
			if (this.markers.size() == 0){
				this.createAndSetMarkers();
			}
		}
		// This is one of three entry points (map ready, client connected, permission granted);
		// initializeMapStuff does nothing until the map exists.
		this.initializeMapStuff();
	}

	/** Called when the Google API client has connected **/
	@Override
	public void onConnected(Bundle connectionHint) {
		this.initializeMapStuff();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	private synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			// An empty grantResults array means the request was interrupted, so it counts as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.initializeMapStuff();
			}
		}
	}

	/**
	 * When this fragment is used to select location on map
	 */
	public void setSelectionMode(LatLng selectedLatLng){
		this.isSelectionMode = true;
		this.selectedLatLng = selectedLatLng;
	}

	/**
	 * When this fragment is used to just show the location of one event
	 */
	public void setLocationModeWithEvent(Event event){
		this.isLocationMode = true;
		this.selectedEvent = event;
	}

	private void zoomOnLocation(Location location){
		if (location != null && this.map != null) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			// Zoom level 14 is used for every single-point view.
			this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
		}
	}

	private void createAndSetMarkers(){
		// The pager can show the fragment before the map is ready; onMapReady sets the markers then.
		if (this.map == null){
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// One marker per event, in list order, which keeps markers aligned with myEvents.
		for (Event event : myEvents) {
			CustomPin markerView = new CustomPin(getActivity(), event);
			Marker marker = this.map.addMarker(new MarkerOptions()
					.position(new LatLng(event.lat, event.lng))
					.title(event.title)
					.snippet(this.createShorterDescription(event.description))
					.icon(getBitmapDescriptorFromView(markerView))
					.anchor(0.5f, 0.9f));
			markers.add(marker);
			builder.include(marker.getPosition());
		}
		// A one-point bounds has no extent, so a single event gets a fixed zoom instead of bounds
		// fitting. With zero events the camera is left where it is.
		if (myEvents.size() == 1) {
			//if there is only one event then we gonna zoom to 14
			Event onlyEvent = myEvents.get(0);
			if (onlyEvent != null) {
				Location location = new Location("");
				location.setLatitude(onlyEvent.lat);
				location.setLongitude(onlyEvent.lng);
				this.zoomOnLocation(location);
			}
		} else if (myEvents.size() > 1) {
			//Set the camera to the greatest possible zoom level that includes the bounds
			LatLngBounds bounds = builder.build();
			// Fits every marker on screen, with 80 pixels of padding around the bounds.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 80);
			map.animateCamera(cameraUpdate);

		}
	}

	/**
	 * Renders a view into a bitmap for use as a marker icon. The view is measured at its natural
	 * size, and if that size is zero there is no bitmap, so null is returned.
	 */
	public static BitmapDescriptor getBitmapDescriptorFromView(View view) {
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		// Clearing to transparent keeps the area outside the drawn view see-through on the map.
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		view.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
		view.draw(c);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	/**
	 * this function should be called when the map is ready, when Play Services Api connected and when user grants location permission
	 */
	public void initializeMapStuff(){
		if (this.map == null){
			return;
		}
		if (this.isLocationMode && this.selectedEvent != null){
			Location location = new Location("");
			location.setLatitude(this.selectedEvent.lat);
			location.setLongitude(this.selectedEvent.lng);
			CustomPin markerView = new CustomPin(getActivity(), this.selectedEvent);
			// This runs on each entry point (map ready, then client connected), so the marker of
			// an earlier run is cleared to keep one marker for the event.
			this.map.clear();
			this.map.addMarker(new MarkerOptions()
					.position(new LatLng(this.selectedEvent.lat, this.selectedEvent.lng))
					.title(this.selectedEvent.title)
					.snippet(this.createShorterDescription(this.selectedEvent.description))
					.icon(getBitmapDescriptorFromView(markerView))
					.anchor(0.5f, 0.9f));
			this.zoomOnLocation(location);
		}else if (this.isSelectionMode){
			// A latitude or longitude of exactly 0.0 is treated as "no location chosen yet", so
			// the map centres on the user's or city's location instead.
			if (this.selectedLatLng == null || this.selectedLatLng.latitude == 0.0 || this.selectedLatLng.longitude == 0.0) {
				Location location = this.getLocation();
				if (location != null) {
					this.zoomOnLocation(location);
				}
			}else{
				Location location = new Location("");
				location.setLatitude(this.selectedLatLng.latitude);
				location.setLongitude(this.selectedLatLng.longitude);
				BitmapDescriptor markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
				// Cleared as in location mode, so a second entry point leaves no stale marker behind.
				this.map.clear();
				this.locationSelectedMarker = this.map.addMarker(new MarkerOptions()
						.position(this.selectedLatLng)
						.icon(markerIcon));
				this.zoomOnLocation(location);
			}
		}else{
			// The map only falls back to the current location when there is nothing to show.
			// Otherwise createAndSetMarkers sets the camera.
			if (this.selectedEvent == null && this.myEvents.size() == 0) {
				Location location = this.getLocation();
				if (location != null) {
					this.zoomOnLocation(location);
				}
			}
		}
	}

	private Location getLocation(){
		City selectedCity = AppManager.getInstance(this.getContext()).getSelectedCity();
		// With no city selected, or in "around me" mode, the device's last known location is used.
		// This can be null if the client has no fix or is not connected.
		if (selectedCity == null || selectedCity.isAroundMe()){
			return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}else{
			Location location = new Location(selectedCity.getIabSku());
			location.setLatitude(selectedCity.getLat());
			location.setLongitude(selectedCity.getLng());
			return location;
		}
	}

	private void openEventDetail(Event event){
		Intent i = new Intent(getActivity(), EventDetailActivity.class);
		i.putExtra(Event.class.getName(), event);
		// Remembers the opened event. A non-null selectedEvent stops initializeMapStuff from
		// recentring on the user's location.
		this.selectedEvent = event;
		startActivity(i);
	}

	private void loadMyEvents(){
		AppManager appManager = AppManager.getInstance(getActivity());
		final String acToken = appManager.getAcToken();
		if (acToken != null){
			EventAPIService service = appManager.getRetrofit().create(EventAPIService.class);
			HashMap<String,String> data = new HashMap<>();
			data.put("accessToken", acToken);
			Call<EventList> call = service.getMyEvents(data);
			call.enqueue(new Callback<EventList>() {
				@Override
				public void onResponse(Call<EventList> call, Response<EventList> response) {
					if (response.body() != null) {
						// A missing status code is treated as success, the same as 0. Any other
						// code is reported through Helper.logError.
						if (response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)) {
							// An empty event list leaves the map unchanged and stores nothing, so
							// the next visibility change requests the list again.
							if (response.body().events != null && response.body().events.length > 0) {
								myEvents = new ArrayList<>(Arrays.asList(response.body().events));
								// The list is cached in AppManager so later visibility changes
								// reuse it without another request.
								appManager.saveMyEvents(myEvents);
								createAndSetMarkers();
							}
						}else if (response.body().statusCode != null) {
							Helper.logError(response.body().statusCode, getActivity());
						}
					}
				}

				@Override
				public void onFailure(Call<EventList> call, Throwable t) {

				}
			});
		}
	}

	private void stopLocationListeners(){
		if (this.mGoogleApiClient != null){
			if (this.mGoogleApiClient.isConnected()){
				// Disconnecting ends location access while the map is hidden. onStart or becoming
				// visible connects again.
				this.mGoogleApiClient.disconnect();
				Log.d("Google api client", String.valueOf(this.mGoogleApiClient.isConnected()));
			}
		}
	}

	/**
	 * Shortens text to at most 35 characters for the marker snippet. A 50-character description
	 * becomes its first 32 characters plus "...". The description must be non-null, because
	 * length() is called on it.
	 */
	private String createShorterDescription(String fullDesc){
		int maxLength = 35;
		String result = fullDesc;
		if (fullDesc.length() > maxLength){
			result = fullDesc.substring(0, maxLength - 3) + "...";
		}
		return result;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnMapItemSelectedListener {
		void OnMapItemSelected(LatLng location);
	}

}
