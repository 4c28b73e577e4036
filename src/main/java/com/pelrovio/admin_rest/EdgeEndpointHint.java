/*
 * Turns a chosen edge host and its endpoint into a JSON string and reads one back. decode returns
 * an endpoint only when key, domain and store match the selected host, the IP is strict dotted
 * IPv4 and the port is integral; anything else gives null.
 */
package com.pelrovio.admin_rest;

import java.net.InetAddress;

import org.json.JSONObject;

final class EdgeEndpointHint {
  static String encode(EdgeHost node, EdgeTunnel.Endpoint endpoint) throws Exception {
    return new JSONObject()
        .put("key", node.key)
        .put("domain", node.domain)
        .put("store", node.store)
        .put("ip", endpoint.address.getHostAddress())
        .put("port", endpoint.port)
        .toString();
  }

  static EdgeTunnel.Endpoint decode(Object value, EdgeHost selected) {
    if (selected == null || !(value instanceof String) || ((String) value).length() > 1024)
      return null;
    try {
      JSONObject object = new JSONObject((String) value);
      if (!selected.key.equals(object.getString("key"))
          || !selected.domain.equals(object.getString("domain"))
          || !selected.store.equals(object.getString("store"))) return null;
      String[] parts = object.getString("ip").split("\\.", -1);
      if (parts.length != 4) return null;
      byte[] addr = new byte[4];
      for (int i = 0; i < 4; i++) {
        // Rejects leading zeros and more than three digits, so "010" and "1000" fail; "256" passes
        // the pattern but fails the 255 check.
        if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return null;
        int value1 = Integer.parseInt(parts[i]);
        if (value1 > 255) return null;
        addr[i] = (byte) value1;
      }
      Object encodedPort = object.get("port");
      // The port must be a whole number: 8080.0 passes, 8080.5 fails.
      if (!(encodedPort instanceof Number)
          || ((Number) encodedPort).doubleValue() != ((Number) encodedPort).intValue()) return null;
      // getByAddress on four raw bytes builds the address without a name lookup.
      return new EdgeTunnel.Endpoint(InetAddress.getByAddress(addr), ((Number) encodedPort).intValue());
    } catch (Exception ignored) {
      return null;
    }
  }
}
