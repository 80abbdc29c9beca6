// Stand-in for the Localytics Android SDK, which no package registry here serves: nothing is
// uploaded anywhere. Sessions, dimensions, profile attributes and tagged events are kept in
// static fields and written to the log, so the app's tracking calls can be followed.
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    private static final String TAG = "Localytics";

    static Context appContext;
    static boolean loggingEnabled;
    static boolean sessionOpen;
    static String customerId;
    static FragmentActivity inAppMessageDisplayActivity;
    static final Map<Integer, String> customDimensions = new HashMap<Integer, String>();
    static final Map<String, String> profileAttributes = new HashMap<String, String>();
    static final List<Map.Entry<String, Map<String, String>>> taggedEvents =
            new ArrayList<Map.Entry<String, Map<String, String>>>();

    private Localytics() {
    }

    public static void integrate(Context context) {
        appContext = context.getApplicationContext();
        record("integrate");
    }

    /** The flag is kept, but the stand-in logs every call whatever its value. */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        record("setLoggingEnabled " + enabled);
    }

    public static void setCustomDimension(int dimension, String value) {
        customDimensions.put(dimension, value);
        record("setCustomDimension " + dimension + " = " + value);
    }

    public static void openSession() {
        sessionOpen = true;
        record("openSession");
    }

    public static void closeSession() {
        sessionOpen = false;
        record("closeSession");
    }

    public static void upload() {
        record("upload (nothing is sent)");
    }

    public static void setInAppMessageDisplayActivity(FragmentActivity activity) {
        inAppMessageDisplayActivity = activity;
        record("setInAppMessageDisplayActivity " + activity);
    }

    public static void clearInAppMessageDisplayActivity() {
        inAppMessageDisplayActivity = null;
        record("clearInAppMessageDisplayActivity");
    }

    /** No in-app message is ever shown, so there is nothing to dismiss. */
    public static void dismissCurrentInAppMessage() {
        record("dismissCurrentInAppMessage");
    }

    /** There is no test mode. */
    public static boolean handleTestMode(Intent intent) {
        record("handleTestMode " + intent);
        return false;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        record("onNewIntent " + intent);
    }

    public static void setProfileAttribute(String attribute, String value) {
        profileAttributes.put(attribute, value);
        record("setProfileAttribute " + attribute + " = " + value);
    }

    public static void setCustomerId(String id) {
        customerId = id;
        record("setCustomerId " + id);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Map<String, String> copy = new HashMap<String, String>();
        if (attributes != null) {
            copy.putAll(attributes);
        }
        taggedEvents.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(event, copy));
        record("tagEvent " + event + " " + copy);
    }

    private static void record(String message) {
        android.util.Log.d(TAG, message);
    }

    /** The SDK's own log, used by the classes of this package. */
    static final class Log {

        private Log() {
        }

        static void e(String message) {
            android.util.Log.e(TAG, message);
        }
    }
}
