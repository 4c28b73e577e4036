/*
 * Immutable carrier of six strings for activating a reader; each is set once in the constructor
 * with no checks, so any of them may be null.
 */
package com.stripe.cots.aidlservice;

public final class CotsActivateReaderRequest {
    private final String sessionToken;
    private final String rpcSessionToken;
    private final String clientType;
    private final String clientVersion;
    private final String deviceUuid;
    private final String countryCode;

    /**
     * All six parameters are Strings, so swapping two, such as the session token and the RPC
     * session token, still compiles but mislabels them.
     */
    public CotsActivateReaderRequest(String sessionToken, String rpcSessionToken, String clientType, String clientVersion,
            String deviceUuid, String countryCode) {
        this.sessionToken = sessionToken;
        this.rpcSessionToken = rpcSessionToken;
        this.clientType = clientType;
        this.clientVersion = clientVersion;
        this.deviceUuid = deviceUuid;
        this.countryCode = countryCode;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getRpcSessionToken() {
        return rpcSessionToken;
    }

    public String getClientType() {
        return clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
