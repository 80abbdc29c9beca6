/*
 * Tracking event for toggling an article's favorite flag: the state becomes "on" or "off", and a
 * non-null digas_id replaces "unknown".
 */
package de.tordevo.rocket.model.tracking;

public class ArticleFavedTrackingEvent extends BasicTrackingEvent {

    public String _state = "unknown";
    public String _digas_id = "unknown";

    public ArticleFavedTrackingEvent(String unique_id, boolean favorite, String digas_id) {
        super(unique_id + "_" + digas_id);

        if (favorite)
            _state = "on";
        else
            _state = "off";

        if (digas_id != null)
            this._digas_id = digas_id;
    }
}
