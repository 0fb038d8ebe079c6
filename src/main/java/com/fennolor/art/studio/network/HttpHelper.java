/*
 * Sends GET requests through one AsyncHttpClient held for the whole process, so every caller
 * shares its settings; the handler receives the result asynchronously.
 */
package com.fennolor.art.studio.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Downloads from the content server through one shared client.
 */
public class HttpHelper {
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    public static void get(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        CLIENT.get(context, url, params, handler);
    }
}
