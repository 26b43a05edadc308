/*
 * Runs GET requests through one lazily built Volley queue and turns Volley's byte and error
 * callbacks into a PodListener's onSuccess and onError. get needs a Context only so the first call
 * can reach the application context and create the queue.
 */
package com.elrirex.radioinn.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

public class PodRequest {

	/**
	 * Per-attempt timeout in milliseconds, 30 s; with DEFAULT_RETRY of 2, a request may be sent up
	 * to three times before onError fires.
	 */
	private static final int DEFAULT_TIMEOUT = 30 * 1000;
	private static final int DEFAULT_RETRY = 2;
	private static RequestQueue sQueue;

	private static RetryPolicy getRetryPolicy() {
		return new DefaultRetryPolicy(DEFAULT_TIMEOUT, DEFAULT_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

	public static void get(Context context, String url, final boolean shouldCache, final PodListener listener) {
		InputStreamRequest request = new InputStreamRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				// A null listener is allowed: the request still runs and may fill the cache, but
				// no callback fires.
				if (listener != null) {
					listener.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					// Only the error's message string reaches the listener, not the VolleyError
					// itself.
					listener.onError(error.getMessage());
				}
			}
		});

		request.setRetryPolicy(getRetryPolicy());
		request.setShouldCache(shouldCache);

		RequestQueue queue = getRequestQueue(context);

		queue.add(request);
	}

	/**
	 * The one RequestQueue of the process, made from the application context on first use and
	 * shared with Bolt.
	 */
	public static synchronized RequestQueue getRequestQueue(Context context) {
		if (sQueue == null) {
			sQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return sQueue;
	}

	public interface PodListener {
		public void onSuccess(byte[] data);
		public void onError(String error);
	}

}
