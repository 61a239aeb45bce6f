// Stand-in for the Byte-bot licensing API's generated response model; only the members the app
// calls (no-arg constructor, status getter/setter, SKU getter). No JSON mapping.
package com.google.api.services.bytebot.v1.model;

public class GetLicenseStatusResponse {

    private String status;

    public GetLicenseStatusResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** No SKU is ever known here. */
    public String getSkuName() {
        return null;
    }
}
