/*
 * Holds the result, reason and opt-in of a registration as event attributes, with opt_in sent as
 * "opt in"; null arguments keep "unknown".
 */
package de.tordevo.rocket.model.tracking;

public class RegisterTrackingEvent {
    public String result = "unknown";
    public String reason = "unknown";
    public String opt_in = "unknown";

    public RegisterTrackingEvent(String result, String reason, String optIn) {
        if (result != null){
            this.result = result;
        }
        if (reason != null) {
            this.reason = reason;
        }
        if (optIn != null) {
            this.opt_in = optIn;
        }
    }
}
