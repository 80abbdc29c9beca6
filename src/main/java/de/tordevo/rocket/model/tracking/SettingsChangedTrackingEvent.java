/*
 * Holds the settings snapshot built by trackSettingsChanged. Underscores in the field names become
 * spaces when sent, so allow_push is reported as "allow push" and mobile_download as "mobile
 * download". A null argument keeps "unknown".
 */
package de.tordevo.rocket.model.tracking;

public class SettingsChangedTrackingEvent {
    public String allow_push = "unknown";
    public String allow_tracking = "unknown";
    public String font_size = "unknown";
    public String mobile_download = "unknown";

    public SettingsChangedTrackingEvent(String allowPush, String allowTracking, String fontSize, String mobileDownload) {
        if (allowPush != null){
            this.allow_push = allowPush;
        }
        if (allowTracking != null) {
            this.allow_tracking = allowTracking;
        }
        if (fontSize != null) {
            this.font_size = fontSize;
        }
        if (mobileDownload != null) {
            this.mobile_download = mobileDownload;
        }
    }
}
