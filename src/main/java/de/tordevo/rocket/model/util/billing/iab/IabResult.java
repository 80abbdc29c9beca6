/*
 * Wraps a billing response code and a text message into one result object, and only the code
 * RESPONSE_OK counts as success.
 */
package de.tordevo.rocket.model.util.billing.iab;

/**
 * Outcome of a billing operation: setup, purchase or inventory query. The response is one of
 * Google Play's billing response codes.
 */
public class IabResult {

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ERROR = 6;

    private int response;
    private String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The code is appended to the stored message, so new IabResult(6, "Query failed") reports
        // "Query failed (response: 6)" from both getMessage and toString.
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
