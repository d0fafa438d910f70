package com.dratedex.android.api;

import com.dratedex.android.model.BaseModelObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Registers this device's push token for the signed-in user.
 */
public interface PushAPIService {
    @POST("push/register")
    Call<BaseModelObject> registerToken(@Body Map<String, String> params);
}
