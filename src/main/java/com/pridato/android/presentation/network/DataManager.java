/*
 * Lazily created singleton that holds two HTTP clients. One is the Retrofit-built APIService,
 * bound to the fixed base URL, with 60-second read and connect timeouts. The other is a plain
 * OkHttpClient that getFromUrl uses for asynchronous GET requests to any URL, handing the outcome
 * to the caller's callback on an OkHttp background thread.
 */
package com.pridato.android.presentation.network;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;

public class DataManager {
    private final String BASE_URL = "https://admin.google.com/";
    private static DataManager dataManagerInstance;
    /**
     * Uses OkHttp's default timeouts, not the 60-second client built in the constructor.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    private APIService apiService;

    private DataManager() {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        apiService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .build()
                .create(APIService.class);
    }

    public static DataManager getSharedInstance() {
        if (dataManagerInstance == null) {
            dataManagerInstance = new DataManager();
        }
        return dataManagerInstance;
    }

    public APIService getApiService() {
        return apiService;
    }

    public void getFromUrl(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttpClient.newCall(request).enqueue(callback);
    }
}
