// Stand-in for the Amazon In-App Purchasing SDK (v2), which no package registry here serves:
// the kind of product a receipt is for.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
