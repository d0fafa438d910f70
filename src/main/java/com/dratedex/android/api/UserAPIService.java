package com.dratedex.android.api;

import com.dratedex.android.model.BaseModelObject;
import com.dratedex.android.model.User;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * User endpoints; each request posts its parameters as one JSON object.
 */
public interface UserAPIService {
    @POST("user/login")
    Call<User> loginWithFacebook(@Body Map<String, String> params);

    @POST("user/detail")
    Call<User> getUserById(@Body Map<String, String> params);

    @POST("user/logout")
    Call<BaseModelObject> logoutUser(@Body Map<String, String> params);

    @POST("user/delete")
    Call<BaseModelObject> deleteUser(@Body Map<String, String> params);
}
