/*
 * Issues cached Volley GET requests and hands either the response body or an HTTP status to a
 * callback. get builds a StringRequest whose success and error listeners forward to a
 * BoltListener. It applies a 30-second timeout with two retries and adds the request to the shared
 * queue from PodRequest. Results arrive asynchronously through the listener.
 */
package com.elrirex.radioinn.wrapper;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrirex.radioinn.network.PodRequest;

import java.net.HttpURLConnection;

public class Bolt {

    /**
     * Timeout in milliseconds for each attempt, and the number of retries after the first attempt,
     * as passed to DefaultRetryPolicy.
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final int DEFAULT_RETRY   = 2;

    public Bolt() {
    }

    private static RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy(DEFAULT_TIMEOUT,
                                      DEFAULT_RETRY,
                                      DefaultRetryPolicy.DEFAULT_BACKOFF_MULT );
    }

    /**
     * Returns at once. The listener may be null, in which case the outcome is dropped.
     */
    public static void get(Context context, String url, final BoltListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // No network response means no status code; report it as not found
                    int statusCode = (error.networkResponse != null)? error.networkResponse.statusCode : HttpURLConnection.HTTP_NOT_FOUND ;
                    if (listener != null) {
                        listener.onError(statusCode, error.getMessage());
                    }
                }
            });
        stringRequest.setRetryPolicy(getRetryPolicy());
        // Allows responses to be served from Volley's cache.
        stringRequest.setShouldCache(true);
        PodRequest.getRequestQueue(context).add(stringRequest);
    }

    public interface BoltListener {
        public void onSuccess(String response);
        public void onError(int statusCode, String errorMessage);
    }
}
