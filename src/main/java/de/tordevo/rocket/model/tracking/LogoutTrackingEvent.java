/*
 * Has no fields, so addTrackEvent sends only the sid attribute for it.
 */
package de.tordevo.rocket.model.tracking;

public class LogoutTrackingEvent {
    public LogoutTrackingEvent() {

    }
}
