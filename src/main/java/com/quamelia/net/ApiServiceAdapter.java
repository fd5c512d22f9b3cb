package com.quamelia.net;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

    // Retrofit's own HTTP client, at the server address
    public static ApiService getInstanceWithoutClient() {
        return new RestAdapter.Builder().setEndpoint(NetUtils.getServerUrl()).build().create(ApiService.class);
    }
}
