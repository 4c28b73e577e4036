// Stand-in for androidx.webkit's ProxyConfig (Google Maven only): holds the rules it is built with.
package androidx.webkit;

import java.util.ArrayList;
import java.util.List;

public final class ProxyConfig {
    final List<String> proxyRules;
    final List<String> bypassRules;
    final boolean reverseBypass;

    ProxyConfig(List<String> proxyRules, List<String> bypassRules, boolean reverseBypass) {
        this.proxyRules = proxyRules;
        this.bypassRules = bypassRules;
        this.reverseBypass = reverseBypass;
    }

    public static final class Builder {
        private final List<String> proxyRules = new ArrayList<>();
        private final List<String> bypassRules = new ArrayList<>();
        private boolean reverseBypass;

        /**
         * The library also records a match-all scheme filter with each rule; this stub keeps only
         * the URL string.
         */
        public Builder addProxyRule(String proxyUrl) {
            proxyRules.add(proxyUrl);
            return this;
        }

        public Builder addBypassRule(String bypassRule) {
            bypassRules.add(bypassRule);
            return this;
        }

        public Builder setReverseBypassEnabled(boolean reverseBypass) {
            this.reverseBypass = reverseBypass;
            return this;
        }

        public ProxyConfig build() {
            return new ProxyConfig(new ArrayList<>(proxyRules), new ArrayList<>(bypassRules), reverseBypass);
        }
    }
}
