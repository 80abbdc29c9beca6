package de.tordevo.rocket.model.backend.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Request manager provides the global Volley request queue with methods
 * to add requests. Default retry policy is set here.
 * <p>
 * singleton
 */
public class RequestManager {

 	/**
 	 * One instance per process. Only the first caller's context is used; contexts passed later are
 	 * ignored.
 	 */
 	private static RequestManager instance;
	private static Context appContext;
	private RequestQueue requestQueue;

	private RequestManager(Context context) {
		appContext = context;
		requestQueue = getRequestQueue();
	}

	public static synchronized RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager(context);
		}
		return instance;
	}


	private RequestQueue getRequestQueue() {  // TODO synchronized?
		if (requestQueue == null) {
			// The application context is used so the queue does not hold an Activity.
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		}

		return requestQueue;
	}


    public <T> void addToRequestQueue(Request<T> request) {
        // Replaces any retry policy the caller set. Each request gets a new AppRetryPolicy because
        // the policy keeps that request's attempt count.
        request.setRetryPolicy(new AppRetryPolicy());
		getRequestQueue().add(request);
	}

}
