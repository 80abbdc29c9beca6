// Stand-in for the configuration holder inside the Localytics Android SDK, which no package
// registry here serves. Only the places background service switch is asked for; it is off.
package com.localytics.android;

final class LocalyticsConfiguration {

    private static final LocalyticsConfiguration INSTANCE = new LocalyticsConfiguration();

    private LocalyticsConfiguration() {
    }

    static LocalyticsConfiguration getInstance() {
        return INSTANCE;
    }

    boolean isPlacesBackgroundServiceEnabled() {
        return false;
    }
}
