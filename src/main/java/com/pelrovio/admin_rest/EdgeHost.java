/*
 * Holds one local edge host's identity: its key, domain, store, name, protocol, transport, kind
 * and app list. The constructor checks every field, so `parse` and `forRememberedTransport` either
 * build a consistent host or throw. `json` and `parse` convert a host to and from a JSON record.
 * Static helpers check cloud URLs, connection authorities, LAN addresses and certificate
 * fingerprints against the same rules.
 */
package com.pelrovio.admin_rest;

import java.net.InetAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EdgeHost {
    static final String SERVICE = "_openpos-edge._tcp.";
    static final List<String> APPS = Arrays.asList("pos", "kds", "cds", "callboard", "kiosk", "posgo", "waitlist", "chef", "router");
    final String key, domain, store, name, transport, kind;
    final int protocol;
    final List<String> apps;

    EdgeHost(String key, String domain, String store, String name) {
        this(key, domain, store, name, 1, "connect-v1", "linux", APPS);
    }

    /**
     * Rules: key is 64 lowercase hex characters; domain is one of the four accepted domains; store
     * is 1–64 letters, digits or hyphens; name is 1–200 characters; protocol is 1 or 2; transport
     * is connect-v1 or http-v1, and protocol 2 requires http-v1; apps must contain "pos" and name
     * only known apps (duplicates pass); kind is android or linux.
     */
    EdgeHost(String key, String domain, String store, String name, int protocol, String transport, String kind, List<String> apps) {
        if (!validKey(key) || !validDomain(domain) || store == null
                || !store.matches("[a-zA-Z0-9-]{1,64}") || name == null || name.isEmpty()
                || name.length() > 200 || (protocol != 1 && protocol != 2) || (!"connect-v1".equals(transport) && !"http-v1".equals(transport))
                || (protocol == 2 && !"http-v1".equals(transport))
                || apps == null || !apps.contains("pos") || !APPS.containsAll(apps) || (!"android".equals(kind) && !"linux".equals(kind))) {
            throw new IllegalArgumentException("Invalid host identity");
        }
        this.key = key;
        this.domain = domain;
        this.store = store;
        this.name = name;
        this.protocol = protocol;
        this.transport = transport;
        this.kind = kind;
        // The list is copied, so later changes to the caller's list cannot alter this host.
        this.apps = Collections.unmodifiableList(new ArrayList<>(apps));
    }
    boolean http() { return "http-v1".equals(transport); }

    static boolean supportedVersion(String version) {
        return "1".equals(version) || "2".equals(version);
    }

    // Returns this host adjusted to the transport it was remembered with, or null if that is not possible.
    EdgeHost forRememberedTransport(EdgeHost remembered) {
        if (!sameHost(remembered)) return null;
        // A remembered http-v1 host only matches a current http-v1 host, which is returned
        // unchanged.
        if (remembered.http()) return http() ? this : null;
        // For a remembered connect-v1 host, a protocol 1 host is rebuilt as connect-v1 with the
        // remembered apps; protocol 2 gives null because it cannot use connect-v1.
        return protocol == 1
                ? new EdgeHost(key, domain, store, name, 1, "connect-v1", kind, remembered.apps)
                : null;
    }

    static boolean validKey(String key) {
        return key != null && key.matches("[0-9a-f]{64}");
    }

    static String normalizeCode(String code) {
        // Example: " AB-12 cd " becomes "ab12cd". A null code throws.
        return code.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s-]", "");
    }

    static boolean validDomain(String domain) {
        return Arrays.asList("restohub.example", "staging.restohub.example", "beta.restohub.example", "beta.staging.restohub.example").contains(domain);
    }

    static String domainFor(String cloudUrl) {
        try {
            URI uri = new URI(cloudUrl);
            // Only https URLs are accepted, with no user info and with no port or port 443.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return "";
            for (String base : Arrays.asList("beta.staging.restohub.example", "staging.restohub.example", "beta.restohub.example", "restohub.example")) {
                for (String app : APPS) if ((app + "." + base).equals(uri.getHost())) return base;
            }
        } catch (Exception ignored) {}
        return "";
    }

    boolean allows(String authority) {
        // The authority needs the explicit ":443" port. For example, "pos.<domain>:443" passes,
        // but "pos.<domain>" does not.
        for (String app : APPS) if ((app + "." + domain + ":443").equals(authority)) return true;
        return false;
    }

    static boolean lanAddress(InetAddress address) {
        // Only 4-byte (IPv4) private-range addresses pass.
        return address != null && address.getAddress().length == 4
                && address.isSiteLocalAddress() && !address.isLoopbackAddress();
    }

    static String fingerprint(byte[] der) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
        StringBuilder out = new StringBuilder();
        // Produces 64 lowercase hex characters, the same format `validKey` requires.
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    JSONObject json() throws Exception {
        return new JSONObject()
                .put("protocol", protocol).put("key", key).put("domain", domain)
                .put("restaurant_id", store).put("name", name)
                .put("transport", transport).put("host_kind", kind)
                .put("apps", new JSONArray(apps));
    }

    static EdgeHost parse(String raw) throws Exception {
        JSONObject object = new JSONObject(raw);
        int protocol = object.getInt("protocol");
        if (protocol != 1 && protocol != 2) throw new IllegalArgumentException("Unsupported host protocol");
        // A missing transport defaults to connect-v1.
        String transport = object.optString("transport", "connect-v1");
        List<String> apps = new ArrayList<>();
        if (object.has("apps")) {
            JSONArray decoded = object.getJSONArray("apps");
            // The length is capped before the entries are read. Each entry must be a string, or
            // `getString` throws.
            if (decoded.length() > APPS.size()) throw new IllegalArgumentException("Invalid host apps");
            for (int i = 0; i < decoded.length(); i++) apps.add(decoded.getString(i));
        } else if ("connect-v1".equals(transport)) {
            apps.addAll(APPS);
        }
        return new EdgeHost(object.getString("key"), object.getString("domain"),
                object.getString("restaurant_id"), object.getString("name"),
                protocol, transport, object.optString("host_kind", "linux"), apps);
    }

    /**
     * Name, protocol, transport, kind and apps are not compared.
     */
    boolean sameHost(EdgeHost other) {
        return other != null && key.equals(other.key) && domain.equals(other.domain)
                && store.equals(other.store);
    }
}
