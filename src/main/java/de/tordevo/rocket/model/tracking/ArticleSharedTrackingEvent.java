/*
 * Tracking event for sharing an article. Each null argument leaves its field at "unknown", and the
 * base class parses unique_id joined with digas_id.
 */
package de.tordevo.rocket.model.tracking;

public class ArticleSharedTrackingEvent extends BasicTrackingEvent {

    public String digas_id = "unknown";
    public String link = "unknown";
    public String service = "unknown";

    public ArticleSharedTrackingEvent(String unique_id, String digas_id, String link, String service) {
        super(unique_id + "_" + digas_id);
        if(digas_id != null)
            this.digas_id = digas_id;
        if(link != null)
            this.link = link;
        if(service != null)
            this.service = service;
    }
}
