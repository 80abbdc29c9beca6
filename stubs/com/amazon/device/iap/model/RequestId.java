// Stand-in for the Amazon In-App Purchasing SDK (v2), which no package registry here serves:
// the id of one request; toString gives a value unique to this request.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
