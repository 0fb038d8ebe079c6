/*
 * Builds a Retrofit client on each call from ApiConfig's current base URL, so a change to it
 * applies to the next load, and enqueues the ad list request. Gson turns the JSON reply into an
 * AdListResponse.
 */
package com.fennolor.art.studio.network;

import android.os.Handler;
import android.os.Looper;

import com.fennolor.art.studio.model.AdListResponse;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Fetches the ad list from the content server; the callback runs on the main thread.
 */
public class ApiClient {

    interface AdService {
        /**
         * A relative path appended to the base URL, which Retrofit requires to end in a slash.
         */
        @GET("list.json")
        Call<AdListResponse> getAdList();
    }

    /**
     * Given to Retrofit as its callback executor, so onResponse and onFailure are posted to the
     * main looper.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static void loadAdList(Callback<AdListResponse> callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConfig.getBaseUrl())
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        retrofit.create(AdService.class).getAdList().enqueue(callback);
    }
}
