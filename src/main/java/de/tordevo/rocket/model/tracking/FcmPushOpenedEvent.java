/*
 * Holds a pushed notification's title, or "unknown" when it is null or empty.
 */
package de.tordevo.rocket.model.tracking;

public class FcmPushOpenedEvent {

    public String title = "unknown";

    public FcmPushOpenedEvent(String title) {
        if (title != null && !title.isEmpty())
            this.title = title;
    }

}
