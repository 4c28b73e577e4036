// Stand-in for androidx.webkit's ProxyController (Google Maven only); unreachable while PROXY_OVERRIDE is unsupported.
package androidx.webkit;

import java.util.concurrent.Executor;

public final class ProxyController {
    private static final ProxyController INSTANCE = new ProxyController();

    private ProxyController() {}

    public static ProxyController getInstance() {
        return INSTANCE;
    }

    /**
     * Always throws; the library sets the proxy and then runs listener on executor.
     */
    public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
        throw new UnsupportedOperationException("PROXY_OVERRIDE is not supported");
    }

    public void clearProxyOverride(Executor executor, Runnable listener) {
        throw new UnsupportedOperationException("PROXY_OVERRIDE is not supported");
    }
}
