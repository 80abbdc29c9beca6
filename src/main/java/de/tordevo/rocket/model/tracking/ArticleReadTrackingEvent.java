/*
 * Tracking event for reading an article. It turns the raw reading metrics into strings, and each
 * null optional argument leaves its field at "unknown".
 */
package de.tordevo.rocket.model.tracking;

import android.content.Context;
import android.content.res.Configuration;

public class ArticleReadTrackingEvent extends BasicTrackingEvent{

    public String digas_id = "unknown";
    public String ressort = "unknown";
    public String duration = "";
    public String progress = "";
    public String orientation = "unknown";
    public String font_size = "unknown";
    public String network = "unknown";
    public String mag_type = "unknown";
    public String summary = "unknown";

    public ArticleReadTrackingEvent(Context context, String unique_id, String digas_id, String ressort, long duration_mills, int progress_max, String font_size, String network, String mag_type, String summary) {
        super(unique_id + "_" + digas_id);
        if(digas_id != null)
            this.digas_id = digas_id;
        if(ressort != null)
            this.ressort = ressort;

        // Rounds to whole seconds with a floor of 1: 400 ms gives "1", and 2600 ms gives "3".
        this.duration = Long.toString(Math.max(1, Math.round(duration_mills/1000.0)));
        this.progress = "" + Long.toString(Math.round(progress_max));
        // Anything other than landscape, including an undefined orientation, is reported as
        // portrait.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = "landscape";
        } else {
            this.orientation = "portrait";
        }
        // font_size is not null-checked; concatenation turns null into the text "null".
        this.font_size = "" + font_size;
        if (network != null)
            this.network = network;
        if (mag_type != null)
            this.mag_type = mag_type;
        if (summary != null)
            this.summary = summary;
    }
}
