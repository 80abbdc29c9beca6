/*
 * Tracking event for a purchase restore; a null result stays "unknown".
 */
package de.tordevo.rocket.model.tracking;

public class InAppRestoreTrackingEvent {

    public String result = "unknown";

    public InAppRestoreTrackingEvent(String result){
        if(result != null)
            this.result = result;
    }
}
