// Stand-in for the Amazon In-App Purchasing SDK (v2), which no package registry here serves:
// the answer to a product data request.
package com.amazon.device.iap.model;

import java.util.Set;

/**
 * Carries no request id or product data map, unlike the SDK's ProductDataResponse.
 */
public final class ProductDataResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestStatus requestStatus, Set<String> unavailableSkus) {
        this.requestStatus = requestStatus;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
