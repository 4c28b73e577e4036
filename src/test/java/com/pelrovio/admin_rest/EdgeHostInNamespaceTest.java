/*
 * Stands up a TLS host on a private address that serves an identity document, a status document
 * and an HTML echo of any other path, recording each request head. Tests drive StartupActivity
 * through discovery, the picker and the mode panel by pressing dialog buttons and advancing the
 * main looper. The test thread shares the request list, the status flag and the identity JSON with
 * the accept thread, so the test can change host answers mid-test. The three tests cover
 * discovery, entry and leaving, a JmDNS fallback that keeps only verified hosts, and a legacy host
 * that needs the proxy override.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLServerSocket;

/**
 * The local edge host on the store LAN: a TLS host on the private address 10.77.0.2 of the test's
 * own network namespace (EdgeHost.lanAddress refuses loopback), announced over NSD.
 */
@RunWith(RobolectricTestRunner.class)
@Category(InNamespace.class)
public class EdgeHostInNamespaceTest {
    /**
     * One address is used for the server bind, the NSD resolve result, the JmDNS peer and the fake
     * Wi-Fi link, so they all point at the same host.
     */
    private static final String LAN = "10.77.0.2";
    /**
     * The accept thread appends while the test thread iterates, so a copy-on-write list avoids
     * concurrent-modification failures.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private SSLServerSocket edge;
    private String key;
    /**
     * Read by the accept thread on every /status request, so a change made by the test is seen by
     * the next poll.
     */
    private volatile boolean safeToReturn = true;
    private volatile String identity;

    @Before
    public void edgeHost() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().commonName("edge").build();
        // The public key's fingerprint goes into the identity JSON, the TXT records and the
        // service name, so the announced key matches the certificate the TLS socket presents.
        key = EdgeHost.fingerprint(cert.keyPair().getPublic().getEncoded());
        identity = new JSONObject().put("protocol", 2).put("key", key).put("domain", "restohub.example")
                .put("restaurant_id", "store-9").put("name", "Back office").put("transport", "http-v1")
                .put("host_kind", "linux").put("apps", new org.json.JSONArray().put("pos")).toString();
        // Port 0 takes a free ephemeral port, read back later with getLocalPort.
        edge = (SSLServerSocket) new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()
                .getServerSocketFactory().createServerSocket(0, 16, InetAddress.getByName(LAN));
        Thread accept = new Thread(() -> {
            // After stopHost closes the socket, accept throws, the catch swallows it, and the loop
            // condition ends the thread.
            while (!edge.isClosed()) {
                try (Socket client = edge.accept()) {
                    String head = EdgeTunnel.headers(client.getInputStream());
                    requests.add(head);
                    // The path is taken as the text after a four-character method and its space,
                    // up to the next space. For a CONNECT line this yields a fragment such as
                    // "ECT", which falls through to the HTML body.
                    String path = head.substring(4, head.indexOf(' ', 4));
                    String body = path.equals("/identity") ? identity
                            : path.equals("/status") ? "{\"ready\":true,\"safe_to_return\":" + safeToReturn
                                    + ",\"message\":\"Orders still syncing\"}"
                            : "<html>local POS " + path + "</html>";
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = client.getOutputStream();
                    // Content-Length and Connection: close let the client read exactly the body.
                    // The Set-Cookie header lets the test check that the bridge does not pass host
                    // cookies to the page.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length
                            + "\r\nSet-Cookie: host=1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(bytes);
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        }, "edge-host");
        // A daemon thread cannot keep the JVM running if a test ends without reaching stopHost.
        accept.setDaemon(true);
        accept.start();
    }

    @After
    public void stopHost() throws Exception {
        edge.close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper by 25 ms and sleeps 25 ms, so posted callbacks and
        // background threads both progress. If the condition is still false after 20 s, the final
        // assert fails.
        long end = System.currentTimeMillis() + 20_000;
        // The main looper's clock follows real time here, so the route's 200 ms polls run.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The host announces itself to every running NSD discovery and resolves with its TXT record. */
    private void announce(Context app) {
        // When no discovery is running for EdgeHost.SERVICE, the loop finds no listener and
        // nothing is announced.
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(EdgeHost.SERVICE)) {
            NsdServiceInfo found = new NsdServiceInfo();
            // The service name carries the first 8 characters of the key fingerprint.
            found.setServiceName("openpos-" + key.substring(0, 8));
            found.setServiceType(EdgeHost.SERVICE);
            listener.onServiceFound(found);
            // Idling lets the app's onServiceFound handler start its resolve, so the resolve
            // listener exists before it is looked up below.
            shadowOf(Looper.getMainLooper()).idle();
            for (NsdManager.ResolveListener resolve : shadowOf(nsd).getResolveListeners(found)) {
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(found.getServiceName());
                resolved.setServiceType(EdgeHost.SERVICE);
                try {
                    resolved.setHost(InetAddress.getByName(LAN));
                } catch (Exception e) {
                    // announce declares no checked exceptions, so a lookup failure becomes a test
                    // failure.
                    throw new AssertionError(e);
                }
                resolved.setPort(edge.getLocalPort());
                resolved.setAttribute("v", "2");
                resolved.setAttribute("key", key);
                resolved.setAttribute("domain", "restohub.example");
                resolved.setAttribute("store", "store-9");
                resolve.onServiceResolved(resolved);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int identityChecks() {
        int count = 0;
        // The trailing space in the prefix counts only requests for exactly /identity, not longer
        // paths that start with it.
        for (String request : requests) if (request.startsWith("GET /identity ")) count++;
        return count;
    }

    private static AlertDialog dialog() {
        // Every helper acts on the most recently shown dialog, so the order of presses must follow
        // the order in which dialogs appear.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling after the click runs the button's handler, so the next dialog exists before the
        // following lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * "Find local hosts" discovers and verifies the host, Enter goes through the
     * loopback bridge to it, the page learns it is local; the panel switches to temporary cloud,
     * back to local after the sync check, and forgets the host.
     */
    @Test
    public void findUseAndLeaveTheLocalHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) EdgeConnection.businessClosed();
        GoEdgeHost.invalidate(app);
        // The server URL's host later appears as the Host header on forwarded requests, replacing
        // the loopback address.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "https://pos.restohub.example/").commit();
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();

        // Discovery, identity check over the pinned key, then the picker.
        start.findViewById(R.id.edgeHostButton).performClick();
        announce(app);
        await(() -> identityChecks() >= 1);
        Thread.sleep(300);
        // After the first identity check, a real-time pause lets the other checks finish. Then
        // seven seconds of looper time let delayed callbacks run before the picker is expected.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals("Hosts found · 发现本地主机", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Back office\nrestohub.example\nStore · 门店: store-9"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(EdgeConnection.hasLocalHost(app));

        // The remembered host is observed again, verified with its status, and routed.
        announce(app);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] main = new Intent[1];
        await(() -> {
            // All started activities are drained, since the startup screen may start others before
            // MainActivity.
            for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) main[0] = next;
            }
            return main[0] != null;
        });
        String url = main[0].getStringExtra("url");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/pin"));
        String origin = url.substring(0, url.length() - 4);
        String cookie = CookieManager.getInstance().getCookie(origin);
        assertTrue(cookie, cookie.matches("openpos_edge_client=[0-9a-f]{64}"));

        // The page's requests reach the host as its pos app, without the local cookie.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Cookie", cookie);
        try (InputStream in = page.getInputStream()) {
            // The host echoes the path it received, which shows that the bridge rewrote /pin to
            // /app/pos/pin.
            assertEquals("<html>local POS /app/pos/pin</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(null, page.getHeaderField("Set-Cookie"));
        String forwarded = requests.get(requests.size() - 1);
        assertTrue(forwarded, forwarded.startsWith("GET /app/pos/pin HTTP/1.1\r\nHost: pos.restohub.example\r\n"));
        assertTrue(forwarded, forwarded.contains("X-OpenPOS-Local-Mode: local") && !forwarded.contains("openpos_edge_client"));
        // Without the cookie the bridge refuses.
        HttpURLConnection stranger = (HttpURLConnection) new URL(url).openConnection();
        // A request without the 64-hex cookie is rejected by the loopback bridge before it reaches
        // the host.
        assertEquals(403, stranger.getResponseCode());

        // The page is told its mode.
        org.robolectric.android.controller.ActivityController<MainActivity> posPage =
                Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        MainActivity pos = posPage.get();
        Object mode = shadowOf(pos.wv).getJavascriptInterface("OpenPOSLocalMode");
        // The shadow returns the interface as a plain Object, so current is called through
        // reflection.
        assertEquals("local", mode.getClass().getMethod("current").invoke(mode));
        // Host changes wait until the register page is closed.
        posPage.pause().stop().destroy();

        // The panel: temporary cloud keeps the host.
        start.findViewById(R.id.edgeHostButton).performClick();
        // The first press opens the switch from the panel and the second confirms it.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> "temporary-cloud".equals(EdgeConnection.mode(app)));
        assertTrue(EdgeConnection.hasLocalHost(app));

        // Returning waits for the host's sync check.
        safeToReturn = false;
        start.findViewById(R.id.edgeHostButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> "Not ready to return · 尚未就绪".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Orders still syncing"));
        safeToReturn = true;
        // With the flag restored, this press retries the check, which now leads to the
        // confirmation dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> "Return to local · 切回本地".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> "local".equals(EdgeConnection.mode(app)));

        // Forgetting the host selects the cloud.
        start.findViewById(R.id.edgeHostButton).performClick();
        // Neutral picks forgetting the host and the following positive press confirms it.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("cloud", EdgeConnection.mode(app));
        assertFalse(EdgeConnection.hasLocalHost(app));
    }

    /**
     * When NSD reports nothing, the JmDNS fallback on the Wi-Fi address finds the host; a host
     * whose certificate does not carry the announced key is never offered.
     */
    @Test
    public void compatibilityDiscoveryFindsOnlyVerifiedHosts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) EdgeConnection.businessClosed();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "https://pos.restohub.example/").commit();
        // The active network is faked as Wi-Fi with a /24 link on the LAN address, giving the
        // fallback an interface address on the host's subnet.
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        android.net.LinkProperties link = new android.net.LinkProperties();
        link.setInterfaceName("lo");
        link.addLinkAddress(new android.net.LinkAddress(InetAddress.getByName(LAN), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);

        // The JmDNS peer binds to the same LAN address as the TLS host.
        javax.jmdns.JmDNS peer = javax.jmdns.JmDNS.create(InetAddress.getByName(LAN), "edge-host");
        try {
            java.util.Map<String, String> txt = new java.util.HashMap<>();
            txt.put("v", "2");
            txt.put("key", key);
            txt.put("domain", "restohub.example");
            txt.put("store", "store-9");
            peer.registerService(javax.jmdns.ServiceInfo.create("_openpos-edge._tcp.local.", "Back office",
                    edge.getLocalPort(), 0, 0, txt));
            // An impostor on the same address announces another key.
            txt.put("key", "cd".repeat(32));
            peer.registerService(javax.jmdns.ServiceInfo.create("_openpos-edge._tcp.local.", "Impostor",
                    edge.getLocalPort(), 0, 0, txt));

            StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
            start.findViewById(R.id.edgeHostButton).performClick();
            // NSD stays silent; after 1.5 s the fallback starts.
            ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
            long end = System.currentTimeMillis() + 20_000;
            // Only the real host's check is awaited here; the sleep below gives the impostor's
            // check time to fail.
            while (identityChecks() < 1 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // Both announcements have been checked; the impostor fails the pinned handshake.
            Thread.sleep(1500);
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertEquals("Hosts found · 发现本地主机", shadowOf(dialog()).getTitle().toString());
            // Exactly one entry means the impostor was dropped and not shown.
            assertEquals(1, dialog().getListView().getAdapter().getCount());
            assertTrue(String.valueOf(dialog().getListView().getAdapter().getItem(0)).startsWith("Back office\n"));
            // Declining the picker leaves no host remembered.
            press(AlertDialog.BUTTON_NEGATIVE);
            assertFalse(EdgeConnection.hasLocalHost(app));
        } finally {
            // Closing in finally stops the JmDNS threads even when an assertion fails.
            peer.close();
        }
    }

    /**
     * A connect-v1 host needs the WebView proxy override, which this WebView lacks, so entry stops
     * with that reason; the CONNECT tunnel itself relays only the host's app authorities.
     */
    @Test
    public void legacyHostNeedsTheProxyOverride() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) EdgeConnection.businessClosed();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "https://pos.restohub.example/").commit();
        // The identity is changed before discovery begins, and the field is volatile, so the
        // accept thread serves the legacy protocol from the first check.
        identity = new JSONObject(identity).put("protocol", 1).put("transport", "connect-v1").toString();
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        start.findViewById(R.id.edgeHostButton).performClick();
        announce(app);
        await(() -> identityChecks() >= 1);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        press(AlertDialog.BUTTON_POSITIVE);
        // A second announcement makes the remembered host visible again, which starts entry, as in
        // the first test.
        announce(app);
        android.widget.TextView reason = start.findViewById(R.id.retryMessage);
        await(() -> "Update Android System WebView to use this legacy local host".contentEquals(reason.getText()));
        // Entry stopping for the WebView reason still leaves the chosen mode as local.
        assertEquals("local", EdgeConnection.mode(app));

        EdgeHost legacy = EdgeHost.parse(identity);
        // The tunnel is built directly from the parsed identity and a LAN endpoint, separately
        // from the activity flow.
        EdgeTunnel tunnel = new EdgeTunnel(legacy, new EdgeTunnel.Endpoint(InetAddress.getByName(LAN), edge.getLocalPort()));
        try {
            try (Socket client = new Socket("127.0.0.1", tunnel.port())) {
                client.getOutputStream().write("CONNECT kds.restohub.example:443 HTTP/1.1\r\nHost: kds.restohub.example:443\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", EdgeTunnel.headers(client.getInputStream()));
            }
            // The permitted authority is relayed, so the host receives the same CONNECT line.
            assertTrue(requests.get(requests.size() - 1).startsWith("CONNECT kds.restohub.example:443 HTTP/1.1\r\n"));
            int seen = requests.size();
            try (Socket client = new Socket("127.0.0.1", tunnel.port())) {
                client.getOutputStream().write("CONNECT evil.example:443 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertTrue(EdgeTunnel.headers(client.getInputStream()).startsWith("HTTP/1.1 502 "));
            }
            // The refused authority never reaches the host, so the request count does not change.
            assertEquals(seen, requests.size());
        } finally {
            tunnel.close();
        }
        // The route's endpoint must be on the LAN.
        try {
            // The Endpoint constructor rejects a loopback address with IllegalArgumentException,
            // so reaching the next line fails the test.
            new EdgeTunnel.Endpoint(InetAddress.getByName("127.0.0.1"), edge.getLocalPort());
            throw new AssertionError("loopback endpoint accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
