/*
 * Reads the static fields taggedEvents and sessionOpen of the Localytics class. It sits in
 * com.localytics.android so that it can reach those package-private fields. events filters the
 * recorded entries by tag and keeps their recorded order, and lastEvent builds on that list.
 */
package com.localytics.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test plumbing: reads what the Localytics stand-in recorded (package-private state). */
public final class LocalyticsRecord {

    private LocalyticsRecord() {
    }

    /** The attributes of each event tagged under the name, oldest first. */
    public static List<Map<String, String>> events(String tag) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // Every recorded entry is visited. An entry is kept when its key equals the tag exactly,
        // case included.
        for (Map.Entry<String, Map<String, String>> event : Localytics.taggedEvents) {
            if (event.getKey().equals(tag)) {
                found.add(event.getValue());
            }
        }
        return found;
    }

    /** The attributes of the last event tagged under the name, or null if none was. */
    public static Map<String, String> lastEvent(String tag) {
        List<Map<String, String>> found = events(tag);
        // An empty result gives null instead of an index error.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static boolean sessionOpen() {
        return Localytics.sessionOpen;
    }
}
