/*
 * Checks the decision rules behind the local edge route with no server involved. It covers
 * EdgeHost's address, domain and identity checks, EdgeModePolicy's host confirmation and mode
 * choice, and EdgeHttpBridge's request authorization, target validation and redirect rewriting.
 * Request cases are built by running raw header text through the real Header parser, so each case
 * tests both the parsing and the rule. The two tests share only the key and token constants.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The rules the local edge route rests on: which hosts, addresses, requests and redirects pass. */
@RunWith(RobolectricTestRunner.class)
public class EdgeRulesTest {
    /**
     * 64 lowercase hex characters. The parse cases below reject its upper-case form, so the case
     * of this value matters.
     */
    private static final String KEY = "ab".repeat(32);
    /**
     * The cookie value the bridge must see exactly once. It is also passed as the expected token.
     */
    private static final String TOKEN = "0f".repeat(32);

    /**
     * Appends the blank line that ends an HTTP header block, so Header.read gets a complete head
     * encoded as US-ASCII.
     */
    private static EdgeHttpBridge.Header header(String raw) throws IOException {
        return EdgeHttpBridge.Header.read(new ByteArrayInputStream((raw + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void hostsAndAddresses() throws Exception {
        // Only private IPv4 LAN addresses: loopback, public and IPv6 are refused.
        assertTrue(EdgeHost.lanAddress(InetAddress.getByName("192.168.1.7")));
        assertFalse(EdgeHost.lanAddress(InetAddress.getByName("127.0.0.1")));
        assertFalse(EdgeHost.lanAddress(InetAddress.getByName("8.8.8.8")));
        assertFalse(EdgeHost.lanAddress(InetAddress.getByName("fe80::1")));
        assertFalse(EdgeHost.lanAddress(null));
        // The environment comes from an app host of a known domain, https on 443 only.
        assertEquals("staging.restohub.example", EdgeHost.domainFor("https://kds.staging.restohub.example/x"));
        // Plain http is refused even on a known domain, and so is an explicit port other than 443.
        assertEquals("", EdgeHost.domainFor("http://pos.restohub.example/"));
        assertEquals("", EdgeHost.domainFor("https://pos.restohub.example:8443/"));
        // An admin host gives no environment, so only app hosts count. The router host is refused
        // because it is on another domain.
        assertEquals("", EdgeHost.domainFor("https://admin.restohub.example/"));
        assertEquals("", EdgeHost.domainFor("https://router.merchantsuite.example/?"));
        // Identities: protocol 2 needs http-v1 and the pos app; a connect-v1 host gets every app.
        EdgeHost legacy = EdgeHost.parse(new JSONObject().put("protocol", 1).put("key", KEY)
                .put("domain", "restohub.example").put("restaurant_id", "s1").put("name", "Box").toString());
        // A protocol 1 identity with no apps list gets the full EdgeHost.APPS set and is not an
        // http-v1 host.
        assertEquals(EdgeHost.APPS, legacy.apps);
        assertFalse(legacy.http());
        // Each variant starts from the legacy identity's own JSON, so it changes only the fields
        // named: protocol 2 without http-v1, an unknown domain, an upper-case key, and http-v1
        // listing only kds.
        for (JSONObject bad : Arrays.asList(
                new JSONObject(legacy.json().toString()).put("protocol", 2),
                new JSONObject(legacy.json().toString()).put("domain", "evil.example"),
                new JSONObject(legacy.json().toString()).put("key", KEY.toUpperCase()),
                new JSONObject(legacy.json().toString()).put("transport", "http-v1").put("protocol", 2)
                        .put("apps", new org.json.JSONArray().put("kds")))) {
            // Parse must throw IllegalArgumentException. If parse succeeds, the AssertionError
            // naming the JSON is thrown instead, and the catch does not swallow it.
            try {
                EdgeHost.parse(bad.toString());
                throw new AssertionError(bad.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
        // Same key, domain and store as legacy, but protocol 2, http-v1 and a new name. sameHost
        // still holds despite those differences.
        EdgeHost http = EdgeHost.parse(new JSONObject(legacy.json().toString()).put("protocol", 2)
                .put("transport", "http-v1").put("name", "Box 2").toString());
        assertTrue(http.sameHost(legacy));
        // A host is only confirmed once for a pinned destination, and keeps the transport it was remembered with.
        assertSame(http, EdgeModePolicy.confirmedHost(null, http, true));
        assertNull(EdgeModePolicy.confirmedHost(legacy, http, true));
        assertNull(EdgeModePolicy.confirmedHost(http, legacy, false));
        // allows takes host:port. The same host without the port is refused.
        assertTrue(legacy.allows("kds.restohub.example:443"));
        assertFalse(legacy.allows("kds.restohub.example"));
        // Mode and sync status.
        assertTrue(EdgeModePolicy.cloud("", false));
        assertFalse(EdgeModePolicy.cloud("", true));
        // safe_to_return given as the string "true" does not count, even when ready is true.
        assertFalse(EdgeModePolicy.safeToReturn(new JSONObject().put("ready", true).put("safe_to_return", "true")));
    }

    @Test
    public void bridgeRequestsAndRedirects() throws Exception {
        // The expected authority. A Host header naming anything else is refused.
        String authority = "127.0.0.1:41234";
        String cookie = "Cookie: openpos_edge_client=" + TOKEN;
        assertTrue(EdgeHttpBridge.authorized(header("GET / HTTP/1.1\r\nHost: " + authority + "\r\n" + cookie), authority, TOKEN));
        assertFalse(EdgeHttpBridge.authorized(header("GET / HTTP/1.1\r\nHost: evil.example\r\n" + cookie), authority, TOKEN));
        // The cookie sent twice is refused, even though both copies match.
        assertFalse(EdgeHttpBridge.authorized(header("GET / HTTP/1.1\r\nHost: " + authority + "\r\n" + cookie
                + "; openpos_edge_client=" + TOKEN), authority, TOKEN));
        // A cross-site fetch is refused despite the right cookie. So is an Origin on the same host
        // but another port.
        assertFalse(EdgeHttpBridge.authorized(header("GET / HTTP/1.1\r\nHost: " + authority + "\r\n" + cookie
                + "\r\nSec-Fetch-Site: cross-site"), authority, TOKEN));
        assertFalse(EdgeHttpBridge.authorized(header("GET / HTTP/1.1\r\nHost: " + authority + "\r\n" + cookie
                + "\r\nOrigin: http://127.0.0.1:1"), authority, TOKEN));
        // A second Host header makes value("host") throw IOException rather than pick one.
        try {
            header("GET / HTTP/1.1\r\nHost: " + authority + "\r\nHost: x").value("host");
            throw new AssertionError("repeated Host accepted");
        } catch (IOException expected) {
        }
        assertTrue(EdgeHttpBridge.validTarget("/pin?a=b"));
        // Refused: protocol-relative targets, dot segments whether plain or percent-encoded,
        // absolute URLs, spaces, fragments, and targets without a leading slash.
        for (String target : new String[] {"//evil/x", "/a/../b", "/%2e%2e/b", "http://x/", "/a b", "/a#b", "x"}) {
            assertFalse(target, EdgeHttpBridge.validTarget(target));
        }
        String origin = "http://" + authority;
        // An https URL on an app host of the domain keeps its path and query under the local
        // origin. A relative path passes unchanged.
        assertEquals(origin + "/pin?x=1", EdgeHttpBridge.localLocation("https://pos.restohub.example/pin?x=1", "restohub.example", origin));
        assertEquals("/login", EdgeHttpBridge.localLocation("/login", "restohub.example", origin));
        // Another domain, plain http on the right domain, and a protocol-relative URL all throw
        // IOException instead of being passed on.
        for (String location : new String[] {"https://evil.example/", "http://pos.restohub.example/", "//evil.example/x"}) {
            try {
                EdgeHttpBridge.localLocation(location, "restohub.example", origin);
                throw new AssertionError(location);
            } catch (IOException expected) {
            }
        }
        // A URL under the origin is owned. The same host and port with userinfo in front is not.
        assertTrue(EdgeHttpBridge.owns(origin, origin + "/pin"));
        assertFalse(EdgeHttpBridge.owns(origin, "http://user@127.0.0.1:41234/pin"));
    }
}
