package com.quamelia.net;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {

    private static final OkHttpClient client = new OkHttpClient();

    // The vendor's server; the setting quamelia.server points it elsewhere
    public static String getServerUrl() {
        return System.getProperty("quamelia.server", "https://apps.vendor.example");
    }

    // The body of a successful answer, or null when there is none
    public static String executeGetRequest(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
