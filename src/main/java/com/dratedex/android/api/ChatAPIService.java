package com.dratedex.android.api;

import com.dratedex.android.model.BaseModelObject;
import com.dratedex.android.model.MessageList;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Chat endpoints; each request posts its parameters as one JSON object.
 */
public interface ChatAPIService {
    @POST("chat/list")
    Call<MessageList> listChat(@Body Map<String, String> params);

    @POST("chat/write")
    Call<BaseModelObject> writeChat(@Body Map<String, String> params);
}
