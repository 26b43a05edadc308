/*
 * Volley request that returns the raw response body as bytes, with no decoding or charset
 * handling.
 */
package com.elrirex.radioinn.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class InputStreamRequest extends Request<byte[]> {

	private final Response.Listener<byte[]> mListener;

	public InputStreamRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// The cache entry comes from the response headers, so setShouldCache decides whether
		// Volley can reuse this body later.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		mListener.onResponse(response);
	}

}
