package com.dratedex.android.api;

import com.dratedex.android.model.Event;
import com.dratedex.android.model.EventList;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Event endpoints; each request posts its parameters as one JSON object.
 */
public interface EventAPIService {
    @POST("event/list")
    Call<EventList> listEvents(@Body Map<String, String> params);

    @POST("event/my")
    Call<EventList> getMyEvents(@Body Map<String, String> params);

    @POST("event/detail")
    Call<Event> getEventDetail(@Body Map<String, String> params);

    @POST("event/create")
    Call<Event> createEvent(@Body Map<String, String> params);

    @POST("event/select")
    Call<Event> selectEvent(@Body Map<String, String> params);
}
