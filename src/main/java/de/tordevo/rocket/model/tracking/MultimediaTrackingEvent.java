/*
 * Carries a media interaction's type, source, item id and duration. issueKey and digas_id are
 * joined by "_" to form the id given to BasicTrackingEvent, and a null part becomes the text
 * "null".
 */
package de.tordevo.rocket.model.tracking;

public class MultimediaTrackingEvent extends BasicTrackingEvent {

    public String digas_id = "unknown";
    public String type = "unknown";
    public String source = "unknown";
    public String duration = "";

    public MultimediaTrackingEvent(String issueKey, String type, long duration, String digas_id, String source) {
        super(issueKey + "_" + digas_id);
        if (type != null) {
            this.type = type;
        }
        // 0 means no start time was known and is reported as "unknown". Otherwise milliseconds
        // become rounded seconds, at least 1, so 1,499 ms gives "1".
        if (duration == 0) {
            this.duration = "unknown";
        } else {
            this.duration = Long.toString(Math.max(1, Math.round(duration / 1000.0)));
        }

        if (source != null) {
            this.source = source;
        }

        if (digas_id != null){
            this.digas_id = digas_id;
        }
    }

}
