/*
 * Keeps a two-stage allow list of edge hosts for one domain. offer records a key with its store
 * name, verified accepts a host only if its key, domain and store match an earlier offer, and
 * hosts returns the accepted ones in first-verified order. After close both stages reject
 * everything.
 */
package com.pelrovio.admin_rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class EdgeCandidates {
  static final int LIMIT = 16;
  private final String domain;
  private final Map<String, String> offered = new LinkedHashMap<>();
  private final Map<String, EdgeHost> verified = new LinkedHashMap<>();
  private boolean closed;

  EdgeCandidates(String domain) {
    this.domain = domain;
  }

  /**
   * Rejects offers after close, repeated keys, and any beyond LIMIT (16).
   */
  boolean offer(String key, String candidateDomain, String store) {
    if (!closed
        && EdgeHost.validKey(key)
        && EdgeHost.validDomain(domain)
        && domain.equals(candidateDomain)
        && store != null
        && store.matches("[a-zA-Z0-9-]{1,64}")
        && !offered.containsKey(key)
        && offered.size() < LIMIT) {
      offered.put(key, store);
      return true;
    }
    return false;
  }

  /**
   * A key never offered yields a null lookup, so its store cannot match and the host is refused.
   */
  boolean verified(String key, EdgeHost node) {
    if (!closed
        && node != null
        && key.equals(node.key)
        && domain.equals(node.domain)
        && node.store.equals(offered.get(key))) {
      verified.put(key, node);
      return true;
    }
    return false;
  }

  ArrayList<EdgeHost> hosts() {
    return new ArrayList<>(verified.values());
  }

  void close() {
    closed = true;
  }
}
