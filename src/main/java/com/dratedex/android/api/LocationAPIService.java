package com.dratedex.android.api;

import com.dratedex.android.model.Location;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Reverse geocoding: the place name for a latitude and longitude.
 */
public interface LocationAPIService {
    @POST("location/name")
    Call<Location> getLocation(@Body Map<String, Double> params);
}
