// Stand-in for the Amazon In-App Purchasing SDK (v2), which no package registry here serves:
// the outcome the app reports when it fulfils a purchase.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
