/*
 * Volley NetworkResponse that also carries an InputStream next to the body bytes; each constructor
 * passes its other arguments up to the matching NetworkResponse constructor and keeps the stream
 * as given in ins.
 */
package com.elrirex.radioinn.network;

import com.android.volley.NetworkResponse;

import java.io.InputStream;
import java.util.Map;

public class InputStreamResponse extends NetworkResponse {

	public final InputStream ins;

	public InputStreamResponse(int statusCode, byte[] data, InputStream ins, Map<String, String> headers, boolean notModified) {
		super(statusCode, data, headers, notModified);
		this.ins = ins;
	}

	public InputStreamResponse(byte[] data, InputStream ins) {
		super(data);
		this.ins = ins;
	}

	public InputStreamResponse(byte[] data, InputStream ins, Map<String, String> headers) {
		super(data, headers);
		this.ins = ins;
	}
}
