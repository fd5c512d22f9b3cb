/*
 * Declares the device-registration call for Retrofit as a form-encoded POST whose parameter names
 * become the form keys. Retrofit runs it asynchronously because it returns void and reports
 * through the Callback.
 */
package com.quamelia.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

// The vendor's API
public interface ApiService {

    @FormUrlEncoded
    @POST("/api/registerDevice")
    void registerDevice(@Field("token") String token, @Field("packageName") String packageName,
                        @Field("versionCode") String versionCode, @Field("deviceId") String deviceId,
                        Callback<Response> callback);
}
