/*
 * Tracking event for an in-app purchase attempt. It records item, result, reason, registration
 * state and shop, and each null argument stays "unknown".
 */
package de.tordevo.rocket.model.tracking;

public class InAppPurchaseTrackingEvent {

    public String item_id = "unknown";
    public String result = "unknown";
    public String reason = "unknown";
    public String regstate = "unknown";
    public String shop = "unknown";

    public InAppPurchaseTrackingEvent(String item_id, String result, String reason, String regState, String shop){
        if(item_id != null)
            this.item_id = item_id;
        if(result != null)
            this.result = result;
        if(reason != null)
            this.reason = reason;
        if(regState != null)
            this.regstate = regState;
        if(shop != null)
            this.shop = shop;
    }
}
