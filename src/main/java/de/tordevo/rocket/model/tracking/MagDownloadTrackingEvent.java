/*
 * Carries the attributes of a download event. The id goes to BasicTrackingEvent, and the rest are
 * public fields that addTrackEvent sends, so option_code is reported as "option code". A null
 * argument leaves its field at "unknown".
 */
package de.tordevo.rocket.model.tracking;

public class MagDownloadTrackingEvent extends BasicTrackingEvent {

    public String result = "unknown";
    public String duration = "";
    public String network = "unknown";
    public String option_code = "unknown";
    public String mag_type = "unknown";
    public String resumed = "unknown";
    public String trigger = "unknown";
    public String progress = "unknown";

    public MagDownloadTrackingEvent(String magId, String result, long duration, String network, String optionCode, String type, String resumedDownload, String trigger, String progress) {
        super(magId);
        // Milliseconds become whole seconds, rounded and never below 1: 2,400 ms gives "2", 2,600
        // ms gives "3", and 300 ms or 0 gives "1".
        this.duration = Long.toString(Math.max(1, Math.round(duration/1000.0)));
        if (result != null) {
            this.result = result;
        }
        if (network != null) {
            this.network = network;
        }
        if (optionCode != null) {
            this.option_code = optionCode;
        }
        if (type != null) {
            this.mag_type = type;
        }
        if (resumedDownload != null) {
            this.resumed = resumedDownload;
        }
        if (trigger != null) {
            this.trigger = trigger;
        }
        if (progress != null) {
            this.progress = progress;
        }
    }

}
