/*
 * Keeps a persisted map from an HTTP host's identity fingerprint to a local browser port and a
 * 64-hex token, plus the set of ports ever claimed. parse rebuilds it from versioned JSON and json
 * writes it back. assign creates a binding the first time a host is seen and returns the stored
 * one afterwards, while reserve and reserveEmbedded claim ports with no host attached. Every bound
 * port must also be in the reserved set, and assign refuses a port that is already reserved, so a
 * claimed port is not handed to another identity.
 */
package com.pelrovio.admin_rest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class EdgeOriginRegistry {
    /**
     * Port and token for one host; the constructor rejects ports outside 1024–65535 and any token
     * that is not exactly 64 lowercase hex characters.
     */
    static final class Binding {
        final int port;
        final String token;

        Binding(int port, String token) {
            if (!validPort(port) || token == null || !token.matches("[0-9a-f]{64}"))
                throw new IllegalArgumentException("Invalid local browser identity");
            this.port = port;
            this.token = token;
        }
    }

    /**
     * Keyed by the fingerprint that identity computes, so a lookup needs the same key, domain and
     * store fields that produced the entry.
     */
    private final Map<String, Binding> hosts = new HashMap<>();
    /**
     * Every port ever claimed, whether bound to a host, reserved for an embedded host or kept from
     * a legacy origin; ports are added here and never removed.
     */
    private final Set<Integer> ports = new HashSet<>();

    static EdgeOriginRegistry parse(String value) throws Exception {
        EdgeOriginRegistry registry = new EdgeOriginRegistry();
        // A null value yields an empty registry, for when nothing has been stored yet.
        if (value == null) return registry;
        JSONObject root = new JSONObject(value);
        // The version must be the integer 1 exactly; a string "1" or any other number is rejected.
        if (!Integer.valueOf(1).equals(root.get("version")))
            throw new IllegalArgumentException("Invalid browser identity registry");
        JSONArray reserved = root.getJSONArray("ports");
        for (int i = 0; i < reserved.length(); i++) registry.reserve(reserved.getInt(i));
        JSONObject object = root.getJSONObject("hosts");
        Set<Integer> bound = new HashSet<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!EdgeHost.validKey(key))
                throw new IllegalArgumentException("Invalid browser identity key");
            JSONObject item = object.getJSONObject(key);
            Binding binding = new Binding(item.getInt("port"), item.getString("token"));
            // Each host's port must already be in the reserved list and may back only one host;
            // two hosts both on 40001 fail when the second add returns false.
            if (!registry.used(binding.port) || !bound.add(binding.port))
                throw new IllegalArgumentException("Browser origins cannot be shared between hosts");
            registry.hosts.put(key, binding);
        }
        return registry;
    }

    String json() throws Exception {
        JSONObject hosts = new JSONObject();
        for (Map.Entry<String, Binding> entry : this.hosts.entrySet())
            hosts.put(entry.getKey(), new JSONObject()
                    .put("port", entry.getValue().port)
                    .put("token", entry.getValue().token));
        return new JSONObject()
                .put("version", 1)
                .put("hosts", hosts)
                .put("ports", new JSONArray(ports))
                .toString();
    }

    /**
     * Builds the map key by fingerprinting host key, domain and store joined with "|"; null or
     * non-HTTP hosts throw, so only HTTP hosts can be looked up or bound.
     */
    private static String identity(EdgeHost host) throws Exception {
        if (host == null || !host.http())
            throw new IllegalArgumentException("HTTP host identity required");
        return EdgeHost.fingerprint((host.key + "|" + host.domain + "|" + host.store)
                .getBytes(StandardCharsets.UTF_8));
    }

    Binding get(EdgeHost host) throws Exception {
        return hosts.get(identity(host));
    }

    boolean used(int port) {
        return ports.contains(port);
    }

    void reserve(int port) {
        if (!validPort(port))
            throw new IllegalArgumentException("Invalid reserved browser port");
        ports.add(port);
    }

    void reserveEmbedded(int port) {
        for (Binding binding : hosts.values())
            if (binding.port == port)
                throw new IllegalArgumentException("Embedded and remote hosts cannot share a browser origin");
        reserve(port);
    }

    /**
     * For a known host the stored binding is returned and the given port and token are ignored; a
     * new host may only take a port nobody has reserved.
     */
    Binding assign(EdgeHost host, int port, String token) throws Exception {
        String key = identity(host);
        Binding binding = hosts.get(key);
        if (binding != null) return binding;
        if (used(port))
            throw new IllegalArgumentException("Browser port belongs to a previous identity");
        binding = new Binding(port, token);
        reserve(port);
        hosts.put(key, binding);
        return binding;
    }

    /**
     * Brings an earlier single-origin setup into the registry: a null or non-HTTP host only keeps
     * its port reserved, an identical existing binding is accepted as is, and a differing one
     * throws. Otherwise assign runs, which throws if the port is already reserved.
     */
    void migrateLegacy(EdgeHost host, int port, String token) throws Exception {
        if (!validPort(port))
            throw new IllegalArgumentException("Cannot recover previous browser origin");
        if (host == null || !host.http()) {
            reserve(port);
            return;
        }
        Binding migrated = new Binding(port, token), existing = get(host);
        if (existing != null) {
            if (existing.port != migrated.port || !existing.token.equals(migrated.token))
                throw new IllegalArgumentException("Conflicting previous browser identity");
            return;
        }
        assign(host, migrated.port, migrated.token);
    }

    static boolean validPort(int port) {
        return 1024 <= port && port <= 65535;
    }
}
