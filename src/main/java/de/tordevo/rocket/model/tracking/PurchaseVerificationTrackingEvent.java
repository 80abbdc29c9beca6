/*
 * Holds the item id, result, reason and shop of a purchase verification as public fields that
 * become event attributes, with item_id sent as "item id". A null argument keeps "unknown".
 */
package de.tordevo.rocket.model.tracking;

public class PurchaseVerificationTrackingEvent {

    public String item_id = "unknown";
    public String result = "unknown";
    public String reason = "unknown";
    public String shop = "unknown";

    public PurchaseVerificationTrackingEvent(String item_id, String result, String reason, String shop) {
        {
            if (item_id != null) {
                this.item_id = item_id;
            }
            if (result != null) {
                this.result = result;
            }
            if (reason != null) {
                this.reason = reason;
            }
            if (shop != null) {
                this.shop = shop;
            }

        }
    }

}
