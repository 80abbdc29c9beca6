/*
 * Volley retry policy with a 5000 ms first timeout and one retry, except that an error carrying an
 * HTTP status of 400 or more fails at once.
 */
package de.tordevo.rocket.model.backend.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import de.tordevo.rocket.model.util.AppLog;

public class AppRetryPolicy extends DefaultRetryPolicy {

    private static final String TAG = "AppRetryPolicy";

    public AppRetryPolicy() {
        super(5000, 1, 1f); // Timeout 5 Sek, ein Wiederholungsversuch
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        AppLog.debugTagged(TAG, "retry() called with: " + "error = [" + error + "]");

        // bei Statuscodes ab 400 wird nicht wiederholt
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            if (statusCode >= 400) {
                AppLog.debugTagged(TAG, "No retry, because of statusCode " + statusCode);
                throw error;
            }
        }

        // Other errors fall to Volley's default: with multiplier 1 the single retry gets 5000 +
        // 5000 × 1 = 10000 ms, and a further failure is thrown.
        super.retry(error);
    }
}
