package com.valnetia.roamreaderunifiedapi.data;

/**
 * A value-added-services pass read from a phone.
 */
public class VasData {
    private final String passTypeIdentifier;
    private final String serialNumber;
    private final String authenticationToken;

    public VasData(String passTypeIdentifier, String serialNumber, String authenticationToken) {
        this.passTypeIdentifier = passTypeIdentifier;
        this.serialNumber = serialNumber;
        this.authenticationToken = authenticationToken;
    }

    public String getPassTypeIdentifier() {
        return passTypeIdentifier;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }
}
