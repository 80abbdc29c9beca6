/*
 * Carries the single "setting" attribute, which trackTrackingOptIn sets to "on" or "off"; a null
 * argument leaves it at "unknown".
 */
package de.tordevo.rocket.model.tracking;

public class TrackingOptInTrackingEvent {

    public String setting = "unknown";

    public TrackingOptInTrackingEvent(String setting) {
        if (setting != null){
            this.setting = setting;
        }
    }

}
