/*
 * Finds LAN edge hosts advertised over DNS-SD as "_openpos-edge._tcp". start holds a multicast
 * lock, starts platform NsdManager discovery, and after 1.5 s also starts a JmDNS fallback, which
 * starts at once if NSD throws or reports a start failure. The fallback opens JmDNS on up to two
 * LAN addresses of non-VPN Wi-Fi or Ethernet networks on a background thread. Both paths post
 * results to the main looper, where seen, pending, resolving and fallbacks are changed, and pass
 * records with a supported version, valid key and valid domain to Listener.found. stop is final:
 * every callback checks stopped, fallbacks are closed, NSD is unregistered and the lock is
 * released.
 */
package com.pelrovio.admin_rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

final class EdgeDiscovery {
  interface Listener {
    void found(String key, String domain, String store, EdgeTunnel.Endpoint endpoint);
    void failed();
  }

  /**
   * started means NSD discovery is registered and must be stopped; resolving allows one NSD
   * resolve at a time; fallbackStarted lets the fallback run once.
   */
  private boolean started;
  private boolean resolving;
  private boolean fallbackStarted;

  /**
   * Volatile because the JmDNS and init threads read it while stop writes it.
   */
  private volatile boolean stopped;
  private final Listener listener;
  private final Context app;
  private final NsdManager nsd;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
  /**
   * Service names already handled, capped at 32; fallback names carry a "java:" prefix so they
   * never collide with NSD names.
   */
  private final Set<String> seen = new HashSet<>();
  private final List<JmDNS> fallbacks = new ArrayList<>();
  /**
   * Held as one Runnable instance so stop can cancel the pending post with removeCallbacks.
   */
  private final Runnable fallbackTimer = this::startFallback;
  private WifiManager.MulticastLock multicast;

  EdgeDiscovery(Context context, Listener listener) {
    this.listener = listener;
    this.app = context.getApplicationContext();
    this.nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifi != null) {
      multicast = wifi.createMulticastLock("openpos-edge");
      // Not reference counted, so a single release undoes any number of acquires.
      multicast.setReferenceCounted(false);
    }
  }

  void start() {
    try {
      if (multicast != null) multicast.acquire();
      nsd.discoverServices("_openpos-edge._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery);
      started = true;
    } catch (Exception ignored) {
      startFallback();
    }
    // Posted even when NSD started, so the fallback also runs after 1.5 s unless stop comes first.
    main.postDelayed(fallbackTimer, 1500L);
  }

  private void startFallback() {
    if (stopped || fallbackStarted) return;
    fallbackStarted = true;
    Thread init =
        new Thread(
            () -> {
              try {
                ConnectivityManager connectivity =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                Set<InetAddress> addresses = new HashSet<>();
                for (Network network : connectivity.getAllNetworks()) {
                  NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                  LinkProperties links = connectivity.getLinkProperties(network);
                  if (capabilities == null
                      || links == null
                      || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                      || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                          && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    continue;
                  }
                  for (LinkAddress link : links.getLinkAddresses()) {
                    // At most two LAN addresses are kept in total across all networks; the set
                    // drops repeats.
                    if (EdgeHost.lanAddress(link.getAddress()) && addresses.size() < 2) {
                      addresses.add(link.getAddress());
                    }
                  }
                }
                for (InetAddress address : addresses) {
                  if (stopped) return;
                  JmDNS fallback = JmDNS.create(address, "openpos-client");
                  // Rechecked after the create call, so an instance made while stop ran is closed
                  // here, since stop cannot see it.
                  if (stopped) {
                    fallback.close();
                    return;
                  }
                  // The fallbacks list is changed only on the main thread; if stop ran first, the
                  // instance is closed instead of kept.
                  main.post(
                      () -> {
                        if (stopped) closeFallback(fallback);
                        else fallbacks.add(fallback);
                      });
                  fallback.addServiceListener(
                      "_openpos-edge._tcp.local.",
                      new ServiceListener() {
                        public void serviceAdded(ServiceEvent event) {
                          // Asks JmDNS to resolve the service; the answer arrives in
                          // serviceResolved.
                          if (!stopped) fallback.requestServiceInfo(event.getType(), event.getName(), true);
                        }

                        public void serviceRemoved(ServiceEvent event) {
                          main.post(() -> seen.remove("java:" + event.getName()));
                        }

                        public void serviceResolved(ServiceEvent event) {
                          ServiceInfo info = event.getInfo();
                          main.post(
                              () -> {
                                if (stopped) return;
                                String resolvedName = "java:" + event.getName();
                                // Once 32 names are recorded, new names are ignored, but a name
                                // already recorded passes again, so a repeated resolution reports
                                // again.
                                if (!seen.contains(resolvedName) && seen.size() >= 32) return;
                                seen.add(resolvedName);
                                try {
                                  String key = info.getPropertyString("key");
                                  String domain = info.getPropertyString("domain");
                                  String store = info.getPropertyString("store");
                                  if (!EdgeHost.supportedVersion(info.getPropertyString("v"))
                                      || !EdgeHost.validKey(key)
                                      || !EdgeHost.validDomain(domain)) return;
                                  // Only the first LAN IPv4 address of a service is reported.
                                  for (Inet4Address ipv4 : info.getInet4Addresses()) {
                                    if (EdgeHost.lanAddress(ipv4)) {
                                      Log.i("EdgeConnect", "Resolved LAN candidate using compatibility discovery");
                                      listener.found(
                                          key,
                                          domain,
                                          store,
                                          new EdgeTunnel.Endpoint(ipv4, info.getPort()));
                                      return;
                                    }
                                  }
                                } catch (Exception ignored) {}
                              });
                        }
                      });
                }
              } catch (Exception failure) {
                Log.w("EdgeConnect", "Compatibility discovery unavailable: " + failure.getClass().getSimpleName());
              }
            },
            "edge-mdns-init");
    init.setDaemon(true);
    init.start();
  }

  /**
   * Closes on a separate daemon thread so the caller, often the main thread, does not wait on the
   * close.
   */
  private static void closeFallback(JmDNS fallback) {
    Thread close =
        new Thread(
            () -> {
              try {
                fallback.close();
              } catch (IOException ignored) {
              }
            },
            "edge-mdns-close");
    close.setDaemon(true);
    close.start();
  }

  private final NsdManager.DiscoveryListener discovery =
      new NsdManager.DiscoveryListener() {
        // A failed NSD start moves straight to the fallback on the main thread.
        public void onStartDiscoveryFailed(String type, int errorCode) {
          Log.w("EdgeConnect", "Discovery failed: " + errorCode);
          main.post(() -> {
            if (!stopped) startFallback();
          });
        }
        public void onStopDiscoveryFailed(String type, int errorCode) {}
        public void onDiscoveryStarted(String type) {}
        public void onDiscoveryStopped(String type) {}
        public void onServiceFound(NsdServiceInfo info) {
          main.post(
              () -> {
                // seen.add returns false for a known name, so each service is queued once until it
                // is lost.
                if (!stopped
                    && seen.size() < 32
                    && info.getServiceType().contains("_openpos-edge._tcp")
                    && seen.add(info.getServiceName())) {
                  pending.add(info);
                  resolveNext();
                }
              });
        }
        public void onServiceLost(NsdServiceInfo info) {
          // Forgetting a lost name lets it be resolved again if it reappears.
          main.post(() -> seen.remove(info.getServiceName()));
        }
      };

  /**
   * Serializes NSD resolves: each outcome, whether failure, success or a thrown call, clears
   * resolving and pulls the next queued service.
   */
  private void resolveNext() {
    if (stopped || resolving || pending.isEmpty()) return;
    resolving = true;
    NsdServiceInfo info = pending.remove();
    try {
      nsd.resolveService(
          info,
          new NsdManager.ResolveListener() {
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
              Log.w("EdgeConnect", "Resolve failed: " + errorCode);
              main.post(() -> {
                resolving = false;
                resolveNext();
              });
            }

            public void onServiceResolved(NsdServiceInfo resolved) {
              main.post(() -> {
                resolving = false;
                // Once stopped, the queue is not drained further.
                if (stopped) return;
                try {
                  Map<String, byte[]> attrs = resolved.getAttributes();
                  String key = text(attrs, "key");
                  String domain = text(attrs, "domain");
                  String store = text(attrs, "store");
                  Log.i("EdgeConnect", "Resolved LAN candidate for " + domain);
                  if (EdgeHost.supportedVersion(text(attrs, "v"))
                      && EdgeHost.validKey(key)
                      && EdgeHost.validDomain(domain)) {
                    listener.found(
                        key,
                        domain,
                        store,
                        new EdgeTunnel.Endpoint(resolved.getHost(), resolved.getPort()));
                  }
                } catch (Exception ignored) {}
                resolveNext();
              });
            }
          });
    } catch (Exception ignored) {
      resolving = false;
      resolveNext();
    }
  }

  /**
   * A missing attribute or one over 200 bytes reads as an empty string.
   */
  private static String text(Map<String, byte[]> attrs, String name) {
    byte[] value = attrs.get(name);
    return value == null || value.length > 200 ? "" : new String(value, StandardCharsets.UTF_8);
  }

  /**
   * Repeat calls do nothing. Steps: cancel the timer, close the known fallbacks, drop queued
   * resolves, unregister NSD only if it was registered, and release the lock if held.
   */
  void stop() {
    if (stopped) return;
    stopped = true;
    main.removeCallbacks(fallbackTimer);
    for (JmDNS fallback : fallbacks) closeFallback(fallback);
    fallbacks.clear();
    pending.clear();
    if (started) {
      try {
        nsd.stopServiceDiscovery(discovery);
      } catch (Exception ignored) {}
    }
    if (multicast != null && multicast.isHeld()) multicast.release();
  }
}
