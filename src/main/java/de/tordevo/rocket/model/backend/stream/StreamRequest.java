/*
 * Extends NetworkResponse with a public InputStream field, so that binary response bodies can be
 * passed along as a stream.
 */
package de.tordevo.rocket.model.backend.stream;

import com.android.volley.NetworkResponse;

import java.io.InputStream;

/**
 * Special binary stream handling
 */
public class StreamRequest extends NetworkResponse {

	public InputStream stream;
	
	protected StreamRequest() {
		super(null, null);
	}

}
