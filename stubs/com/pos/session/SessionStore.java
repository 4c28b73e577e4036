// Stand-in for the reader service's session store (outside code, not served): holds the last registration only.
package com.pos.session;

public final class SessionStore {
    private static String[] session;

    private SessionStore() {
    }

    public static synchronized void update(String rpcSessionToken, String clientVersion, String deviceUuid, String countryCode, String packageName, String versionName) {
        session = new String[]{rpcSessionToken, clientVersion, deviceUuid, countryCode, packageName, versionName};
    }

    public static synchronized void clear() {
        session = null;
    }
}
