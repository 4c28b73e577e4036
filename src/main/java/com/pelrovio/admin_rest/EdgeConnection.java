/*
 * Decides whether the app's WebView talks to the cloud or to a remembered on-site host, and keeps
 * that choice, the host and reserved local ports in SharedPreferences. An embedded Go host, when
 * enabled, takes precedence and is delegated to GoEdgeHost. Otherwise background discovery and
 * periodic identity checks on the IO pool decide whether the host is available. prepare then
 * installs either a loopback HTTP bridge plus cookie, or a WebView proxy override through a local
 * tunnel, and selectCloud tears these down. All state is static and mostly changed on the main
 * looper, and the counters generation, routeOperation and observerGeneration serve as tickets that
 * let stale async callbacks discard themselves.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class EdgeConnection {
  /**
   * Result callback for prepare; ok says whether the page may proceed and message is shown to the
   * user. prepare's own waiting path uses a settled flag so the timeout and route completion
   * report only once.
   */
  interface Ready {
    void done(boolean ok, String message);
  }

  /**
   * Interval between checkObserved runs; each run re-verifies the last known endpoint.
   */
  private static final long CHECK_MS = 5000;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Two daemon threads run the blocking identity and sync-status requests, and every result is
   * posted back to MAIN before touching shared state.
   */
  private static final ExecutorService IO = Executors.newFixedThreadPool(2,
      r -> {
        Thread t = new Thread(r, "edge-connect");
        t.setDaemon(true);
        return t;
      });
  /**
   * Tracks recovery announcements across observations; selectLocal and selectCloud reset it so a
   * new mode starts without earlier history.
   */
  private static final EdgeModePolicy recovery = new EdgeModePolicy();

  /**
   * Route objects are read into locals before use (see ownsPrivateUrl and probe), so one call sees
   * a single instance even if another path clears the field meanwhile.
   */
  private static volatile EdgeTunnel tunnel;
  private static volatile EdgeHttpBridge bridge;
  private static volatile EdgeHost current;
  /**
   * Holds the resumed activity between resumed and paused; being weak, it never keeps a finished
   * activity alive.
   */
  private static WeakReference<Activity> foreground = new WeakReference<>(null);
  /**
   * Callback run when the host becomes available again while in local mode; cleared together with
   * foreground.
   */
  private static Runnable localRecovery;
  private static Context app;
  /**
   * proxyInstalled marks that a route was set up, proxyReady that its async step (proxy override
   * or cookie) finished, and routeChanging that a change is in flight and business screens must
   * stay closed.
   */
  private static boolean proxyInstalled;
  private static boolean proxyReady;
  private static boolean routeChanging;
  /**
   * Tickets: generation invalidates pending prepare and returnLocal work, routeOperation
   * invalidates route install and clear callbacks, and observerGeneration invalidates discovery
   * and check results. businessViews counts open business screens.
   */
  private static int generation, routeOperation, observerGeneration,
      businessViews;
  /**
   * Last verified observation, written only by checkCandidate on the main looper and cleared by
   * stopObserver.
   */
  private static EdgeHost observedHost;
  private static EdgeTunnel.Endpoint observedEndpoint;
  private static JSONObject observedStatus;
  private static EdgeDiscovery discovery;
  private static ConnectivityManager connectivity;
  private static ConnectivityManager.NetworkCallback network;
  /**
   * checking allows one identity check at a time; pendingEndpoint keeps only the most recent
   * endpoint that arrived during it, so older queued ones are dropped.
   */
  private static boolean checking, available;
  private static EdgeTunnel.Endpoint pendingEndpoint;

  static void businessOpened() { businessViews++; }

  /**
   * Clamped at zero, so an extra close cannot make businessIdle report busy forever.
   */
  static void businessClosed() {
    businessViews = Math.max(0, businessViews - 1);
  }

  /**
   * Route changes and host panels require this: no business screen open and no route change in
   * flight.
   */
  static boolean businessIdle() {
    return businessViews == 0 && !routeChanging;
  }

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(
        "edge_connection", Context.MODE_PRIVATE);
  }

  /**
   * A missing or unparseable host makes the parse throw, and that yields null, which callers treat
   * as no usable host.
   */
  private static EdgeHost saved(Context c) {
    try { return EdgeHost.parse(prefs(c).getString("host", "")); }
    catch (Exception ignored) { return null; }
  }

  private static SharedPreferences originPrefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(
        "edge_browser_origins", Context.MODE_PRIVATE);
  }

  /**
   * commit is synchronous, and a failed write throws so callers never go on with a registry that
   * was not stored.
   */
  private static void saveOrigins(
      Context c, EdgeOriginRegistry registry) throws Exception {
    if (!originPrefs(c).edit()
        .putString("registry", registry.json()).commit()) {
      throw new Exception("Cannot save local browser identity");
    }
  }

  /**
   * Loads the port registry, folds in legacy bridge_port/bridge_token values, and reserves the
   * embedded Go host's port if its config or .bak exists. The registry is saved before the legacy
   * keys are removed, so a failure in between leaves them in place to migrate again instead of
   * losing them.
   */
  private static EdgeOriginRegistry origins(Context c) throws Exception {
    EdgeOriginRegistry registry = EdgeOriginRegistry.parse(
        originPrefs(c).getString("registry", null));
    SharedPreferences old = prefs(c);
    boolean legacyBridge = old.contains("bridge_port")
        || old.contains("bridge_token");
    if (legacyBridge) {
      registry.migrateLegacy(
          saved(c), old.getInt("bridge_port", 0),
          old.getString("bridge_token", ""));
    }
    File config = GoEdgeHost.configFile(c);
    if (config.exists() || new File(config.getPath() + ".bak").exists()) {
      registry.reserveEmbedded(
          GoEdgeHost.config(c).json.getInt("port"));
    }
    saveOrigins(c, registry);
    if (legacyBridge && !old.edit().remove("bridge_port")
        .remove("bridge_token").commit()) {
      throw new Exception("Cannot migrate local browser identity");
    }
    return registry;
  }

  /**
   * Binding port 0 on loopback lets the OS pick a free port; the socket is closed at once, and
   * ports the registry already holds are rejected, with up to 128 attempts.
   */
  private static int unusedPort(EdgeOriginRegistry registry) throws Exception {
    for (int i = 0; i < 128; i++) {
      try (ServerSocket socket = new ServerSocket(0, 1,
          InetAddress.getByName("127.0.0.1"))) {
        if (!registry.used(socket.getLocalPort())) return socket.getLocalPort();
      }
    }
    throw new Exception("No unused local browser port is available");
  }

  /**
   * Reserves and persists the port before returning it, so later unusedPort calls skip it.
   */
  static int newEmbeddedPort(Context c) throws Exception {
    EdgeOriginRegistry registry = origins(c);
    int port = unusedPort(registry);
    registry.reserve(port);
    saveOrigins(c, registry);
    return port;
  }

  /**
   * local_required alone also counts, so a host entry that failed to parse is still treated as
   * remembered (showPanel then offers to forget it).
   */
  static boolean hasLocalHost(Context c) {
    return prefs(c).getBoolean("local_required", false) || saved(c) != null;
  }

  /**
   * Only possible with a remembered host; EdgeModePolicy decides from the stored selected_mode and
   * local_required values.
   */
  static boolean temporaryCloud(Context c) {
    return hasLocalHost(c) && EdgeModePolicy.cloud(
        prefs(c).getString("selected_mode", ""),
        prefs(c).getBoolean("local_required", false));
  }

  private static boolean requiresLocal(Context c) {
    return hasLocalHost(c) && !temporaryCloud(c);
  }

  /**
   * Discovery may remember a host only on a clean slate: no embedded host, nothing remembered, no
   * route installed or changing, no business screen, and a cloud URL with a domain.
   */
  static boolean canDiscover(Context c, String cloudUrl) {
    return !GoEdgeHost.enabled(c) && !hasLocalHost(c) && !routeChanging
        && !proxyInstalled && bridge == null && businessViews == 0
        && !EdgeHost.domainFor(cloudUrl).isEmpty();
  }

  /**
   * The host must belong to the cloud URL's domain. origins runs first so any legacy bridge values
   * are moved into the registry before the same commit removes them from these prefs along with
   * storing the sealed host in local mode. Any exception yields false.
   */
  static boolean rememberHost(Context c, EdgeHost host, String cloudUrl) {
    if (host == null || !canDiscover(c, cloudUrl)
        || !host.domain.equals(EdgeHost.domainFor(cloudUrl))) return false;
    try {
      EdgeHost sealed = EdgeModePolicy.confirmedHost(saved(c), host, true);
      if (sealed == null) return false;
      origins(c);
      return prefs(c).edit().putString("host", sealed.json().toString())
          .putBoolean("local_required", true).putString("selected_mode", "local")
        .remove("bridge_port").remove("bridge_token").commit();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * True while the embedded host needs setup, a route is changing, or local mode is required but
   * no route is ready yet.
   */
  static boolean requiresBootstrap(Context c) {
    return GoEdgeHost.needsBootstrap(c) || routeChanging
        || (requiresLocal(c) && !proxyReady);
  }

  static boolean privateMode(Context c) {
    return GoEdgeHost.enabled(c) || bridge != null;
  }
  /**
   * A bridge owns URLs only once proxyReady is set, that is after its cookie was stored.
   */
  static boolean ownsPrivateUrl(String u) {
    EdgeHttpBridge local = bridge;
    return GoEdgeHost.ownsReadyUrl(u)
        || (proxyReady && local != null && local.owns(u));
  }

  /**
   * In tunnel mode any URL on the remembered domain counts as local once the proxy override is
   * active.
   */
  static boolean isLocalUrl(String u) {
    if (ownsPrivateUrl(u)) return true;
    EdgeHost saved = current;
    return proxyReady && tunnel != null && saved != null
        && saved.domain.equals(EdgeHost.domainFor(u));
  }

  static String entryUrl(String u) {
    String embedded = GoEdgeHost.entryUrl(u);
    if (!embedded.equals(u)) return embedded;
    EdgeHost saved = current;
    if (!proxyReady || saved == null || !saved.domain.equals(EdgeHost.domainFor(u))) {
      return u;
    }
    return (bridge != null ? bridge.origin() : "https://pos." + saved.domain) + "/pin";
  }

  static String mode(Context c) {
    if (temporaryCloud(c)) return "temporary-cloud";
    return GoEdgeHost.enabled(c) || requiresLocal(c) ? "local" : "cloud";
  }

  // Exposes the selected mode to page scripts.
  static void installMode(WebView web, Context c) {
    // The mode is captured once here, so the interface keeps returning it even if the mode changes
    // later on this WebView.
    final String selected = mode(c);
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface public String current() { return selected; }
    }, "OpenPOSLocalMode");
    if (WebViewFeature.isFeatureSupported(
        WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // Runs for every origin but defines the property only in the top frame, and makes it
      // non-writable and non-configurable there.
      WebViewCompat.addDocumentStartJavaScript(web,
          "if(window===window.top){Object.defineProperty(window,"
              + "'__openposLocalMode',{value:'" + selected
              + "',writable:false,configurable:false});}",
          Collections.singleton("*"));
    }
  }

  /**
   * Where the document-start script already defined the property, the assignment cannot change it;
   * the try/catch keeps a strict-mode TypeError from escaping.
   */
  static void injectMode(WebView web, Context c) {
    web.evaluateJavascript("try{window.__openposLocalMode='"
        + mode(c) + "'}catch(e){}", null);
  }

  /**
   * Tunnel mode needs reverse bypass, so that only the listed host names go through the proxy.
   */
  private static boolean supported() {
    return WebViewFeature.isFeatureSupported(
        WebViewFeature.PROXY_OVERRIDE)
        && WebViewFeature.isFeatureSupported(
            WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS);
  }

  /**
   * Raising generation makes every pending prepare wait, timeout and returnLocal result discard
   * itself.
   */
  static void cancel() { GoEdgeHost.cancel(); generation++; }

  /**
   * With the embedded host enabled, this refuses any remembered host, installed route or cloud_url
   * mismatch and otherwise delegates. Without it, a live route is never re-targeted; it reports ok
   * only for the same domain.
   */
  static void prepare(Context c, String cloudUrl, Ready done) {
    app = c.getApplicationContext();
    if (GoEdgeHost.enabled(app)) {
      try {
        if (hasLocalHost(app) || proxyInstalled || bridge != null
            || !GoEdgeHost.config(app).json.optString("cloud_url").equals(
                GoEdgeConfig.cloudFor(cloudUrl))) {
          done.done(false,
              "Local host setup conflicts with the selected environment or "
                  + "remembered host. Open Go Edge settings.");
          return;
        }
        GoEdgeHost.prepare(app, done);
      } catch (Exception ignored) {
        done.done(false,
            "Local host configuration unavailable. Open Go Edge settings to recover.");
      }
      return;
    }
    EdgeHost saved = saved(app);
    String domain = EdgeHost.domainFor(cloudUrl);
    if (routeChanging) {
      done.done(false, "Connection mode is changing. Retry in a moment.");
      return;
    }
    if (tunnel != null || bridge != null) {
      done.done(proxyReady && current != null && current.domain.equals(domain),
          "Local session is locked to its environment");
      return;
    }
    // No parsable host: fine for cloud, but an error when local_required says a host must exist.
    if (saved == null) {
      done.done(!requiresLocal(app), "Local host pairing must be repaired");
      return;
    }
    if (!saved.domain.equals(domain)) {
      done.done(false, "Server URL and remembered host use different environments");
      return;
    }
    // Observation also starts in temporary cloud so that host recovery can be announced.
    observe(app);
    if (temporaryCloud(app)) {
      done.done(true, "Temporary cloud · 临时云端，保留原主机");
      return;
    }
    // Older attempts are cancelled before this one takes its ticket. After 6.5 s the timeout
    // reports failure, and awaitRoute, polling every 200 ms, stops once settled is set.
    cancel();
    int ticket = generation;
    boolean[] settled = new boolean[]{false};
    Runnable timeout = () -> {
      if (ticket != generation || settled[0]) return;
      settled[0] = true;
      done.done(false, "Local host unavailable. Reconnecting to the store; retry or "
          + "open Local host for recovery.\n本地主机暂不可用，正在重连；可重试或打开本地主机选项。");
    };
    MAIN.postDelayed(timeout, 6500);
    awaitRoute(app, saved, ticket, settled, timeout, done);
  }

  /**
   * Waits until observation has marked the host available with a known endpoint, then installs the
   * route using observedHost, the verified host, rather than the stored copy. A synchronous
   * failure settles at once with the exception message.
   */
  private static void awaitRoute(Context app, EdgeHost saved, int ticket,
      boolean[] settled, Runnable timeout, Ready done) {
    if (ticket != generation || settled[0]) return;
    EdgeTunnel.Endpoint endpoint = observedEndpoint;
    if (available && saved.sameHost(observedHost) && endpoint != null) {
      try {
        installRoute(app, observedHost, endpoint, () -> {
          if (ticket == generation && !settled[0]) {
            settled[0] = true;
            MAIN.removeCallbacks(timeout);
            done.done(true, "Local · " + saved.name);
          }
        });
      } catch (Exception e) {
        settled[0] = true;
        MAIN.removeCallbacks(timeout);
        done.done(false, e.getMessage());
      }
      return;
    }
    MAIN.postDelayed(
        () -> awaitRoute(app, saved, ticket, settled, timeout, done), 200);
  }

  /**
   * HTTP-capable hosts get a loopback bridge authenticated by a cookie; others get a proxy
   * override that sends the host's app subdomains through a local tunnel.
   */
  private static void installRoute(Context c, EdgeHost saved,
      EdgeTunnel.Endpoint endpoint, Runnable ready) throws Exception {
    if (!businessIdle()) throw new Exception(
        "Return to startup before changing the host route");
    if (saved.http()) {
      // An existing binding is reused, so a host keeps the same local port and token, which the
      // messages call its browser identity; a new one is persisted before use.
      EdgeOriginRegistry registry = origins(c);
      EdgeOriginRegistry.Binding binding = registry.get(saved);
      if (binding == null) {
        binding = registry.assign(
            saved, unusedPort(registry), GoEdgeConfig.randomSecret());
        saveOrigins(c, registry);
      }
      EdgeHttpBridge local = new EdgeHttpBridge(
          saved, endpoint, binding.port, binding.token);
      // routeChanging and the route fields are set before the cookie callback, so businessIdle
      // stays false until it finishes and a newer routeOperation or bridge makes the callback
      // ignore itself.
      final int cookieTicket = ++routeOperation;
      routeChanging = true;
      bridge = local;
      current = saved;
      CookieManager.getInstance().setCookie(local.origin(), local.cookie(), ok -> {
        if (cookieTicket != routeOperation || bridge != local) return;
        routeChanging = false;
        // On a failed cookie write the bridge is closed and ready never runs, so prepare's timeout
        // reports the failure.
        if (!Boolean.TRUE.equals(ok)) {
          local.close();
          bridge = null;
          current = null;
          return;
        }
        proxyReady = true;
        ready.run();
      });
      return;
    }
    if (!supported()) throw new Exception(
        "Update Android System WebView to use this legacy local host");
    EdgeTunnel local = new EdgeTunnel(saved, endpoint);
    ProxyConfig.Builder cfg = new ProxyConfig.Builder()
        .addProxyRule("http://127.0.0.1:" + local.port())
        .setReverseBypassEnabled(true);
    for (String app : EdgeHost.APPS) cfg.addBypassRule(app + "." + saved.domain);
    final int ticket = ++routeOperation;
    tunnel = local;
    current = saved;
    proxyInstalled = true;
    routeChanging = true;
    try {
      ProxyController.getInstance().setProxyOverride(
          cfg.build(), MAIN::post, () -> {
            if (ticket != routeOperation || tunnel != local) return;
            routeChanging = false;
            proxyReady = true;
            ready.run();
          });
    } catch (RuntimeException e) {
      // Raising routeOperation first makes any late override callback ignore itself before the
      // tunnel is closed and state is reset.
      routeOperation++;
      local.close();
      tunnel = null;
      current = null;
      proxyReady = false;
      routeChanging = false;
      throw e;
    }
  }

  /**
   * Observation restarts on resume only for a remembered host without the embedded one.
   */
  static void resumed(Activity activity, Runnable fallback) {
    foreground = new WeakReference<>(activity);
    localRecovery = fallback;
    if (!GoEdgeHost.enabled(activity) && hasLocalHost(activity)) {
      observe(activity.getApplicationContext());
    }
  }
  static void paused(Activity activity) {
    // Clears only if this activity is still the recorded one, since another activity may already
    // have resumed and replaced it.
    if (foreground.get() == activity) {
      foreground = new WeakReference<>(null);
      localRecovery = null;
    }
    // Temporary cloud only polls while an activity is in the foreground.
    if (app != null && temporaryCloud(app)) MAIN.removeCallbacks(poll);
  }

  /**
   * A single instance, so removeCallbacks can cancel every queued poll before a new one is posted.
   */
  private static final Runnable poll = () -> checkObserved();

  /**
   * Loads the persisted endpoint hint only if none is known yet, starts discovery and the network
   * watcher once, then restarts polling immediately.
   */
  private static void observe(Context c) {
    app = c;
    EdgeHost saved = saved(c);
    if (saved == null) return;
    if (observedEndpoint == null) {
      observedEndpoint = EdgeEndpointHint.decode(
          prefs(c).getAll().get("endpoint_hint"), saved);
    }
    if (discovery == null) startDiscovery(c, saved);
    watchNetwork(c);
    MAIN.removeCallbacks(poll);
    MAIN.post(poll);
  }

  /**
   * Raising observerGeneration orphans the old listener and any in-flight check. checking and
   * pendingEndpoint are reset because that check's result is dropped by its ticket and would
   * otherwise leave checking stuck at true.
   */
  private static void startDiscovery(Context c, EdgeHost saved) {
    if (discovery != null) discovery.stop();
    final int ticket = ++observerGeneration;
    checking = false;
    pendingEndpoint = null;
    discovery = new EdgeDiscovery(c, new EdgeDiscovery.Listener() {
      public void found(String boot, String domain, String host,
          EdgeTunnel.Endpoint endpoint) {
        // Announcements count only when boot key, domain and store all match the remembered host.
        if (ticket == observerGeneration && saved.key.equals(boot)
            && saved.domain.equals(domain) && saved.store.equals(host)) {
          EdgeConnection.checkCandidate(saved, endpoint, ticket);
        }
      }
      public void failed() { }
    });
    discovery.start();
  }

  /**
   * Stops rescheduling when no host is remembered, or when in temporary cloud with no foreground
   * activity; paused relies on this to end polling.
   */
  private static void checkObserved() {
    if (app == null || !hasLocalHost(app)) return;
    if (temporaryCloud(app) && foreground.get() == null) return;
    if (observedEndpoint != null) {
      checkCandidate(saved(app), observedEndpoint, observerGeneration);
    }
    MAIN.removeCallbacks(poll);
    MAIN.postDelayed(poll, CHECK_MS);
  }

  /**
   * Verifies identity off the main thread; HTTP hosts also fetch sync status, and any exception
   * leaves verified null, which means unavailable.
   */
  private static void checkCandidate(EdgeHost saved,
      EdgeTunnel.Endpoint endpoint, int ticket) {
    if (saved == null) return;
    if (checking) { pendingEndpoint = endpoint; return; }
    checking = true;
    IO.execute(() -> {
      EdgeHost verified = null;
      JSONObject sync = null;
      try {
        EdgeHost identity = EdgeTunnel.identity(endpoint, saved.key);
        if (saved.sameHost(identity)) {
          if (identity.http()) {
            sync = EdgeHttpBridge.status(endpoint, saved.key);
          }
          verified = identity.forRememberedTransport(saved);
        }
      } catch (Exception ignored) { }
      EdgeHost ready = verified;
      JSONObject status = sync;
      MAIN.post(() -> {
        if (ticket != observerGeneration) return;
        checking = false;
        boolean wasAvailable = available;
        // A non-HTTP host needs only a matching identity. An HTTP host also needs a status that
        // EdgeModePolicy.ready accepts: identity ok with status rejected gives false, identity ok
        // on a non-HTTP host gives true.
        available = ready != null
            && (status == null ? !ready.http() : EdgeModePolicy.ready(status));
        observedStatus = status;
        if (ready != null) {
          observedHost = ready;
          observedEndpoint = endpoint;
          if (available && app != null) {
            try {
              String encoded = EdgeEndpointHint.encode(ready, endpoint);
              SharedPreferences privateHints = prefs(app);
              // Writes the hint only when it differs, avoiding a disk commit on every 5 s check.
              if (!encoded.equals(privateHints.getAll().get("endpoint_hint"))
                  && !privateHints.edit()
                  .putString("endpoint_hint", encoded).commit()) {
                Log.w("EdgeConnect", "Could not retain reconnect address hint");
              }
            } catch (Exception ignored) { }
          }
          // A live route to the same host follows the endpoint it was last found at.
          if (current != null && current.sameHost(ready)) {
            if (tunnel != null) {
              tunnel.update(endpoint);
            }
            if (bridge != null) {
              bridge.update(endpoint);
            }
          }
        }
        boolean recovering = app != null && temporaryCloud(app);
        Activity activity = foreground.get();
        // The policy decides whether to announce from availability, whether a foreground activity
        // is in temporary cloud, and the monotonic clock.
        boolean announced = recovery.observe(available,
            recovering && activity != null, SystemClock.elapsedRealtime());
        if (activity != null && !activity.isFinishing()
            && !activity.isDestroyed()) {
          if (announced) {
            Toast.makeText(activity,
                "Local host recovered. Finish the current operation, then return to "
                    + "startup to switch back.\n本地主机已恢复，完成当前操作后可返回启动页切回。",
                Toast.LENGTH_LONG).show();
          }
          // In local mode an unavailable-to-available transition runs the foreground recovery
          // callback once per transition.
          if (!recovering && available && !wasAvailable
              && localRecovery != null) {
            localRecovery.run();
          }
        }
        // The queued endpoint is checked with the same ticket after checking was released above.
        EdgeTunnel.Endpoint queued = pendingEndpoint;
        pendingEndpoint = null;
        if (queued != null) checkCandidate(saved, queued, ticket);
      });
    });
  }

  /**
   * Registered once; a Wi-Fi or Ethernet network gained or lost resets availability and restarts
   * discovery and polling. If registration fails, network stays null and the next observe tries
   * again.
   */
  private static void watchNetwork(Context c) {
    if (network != null) return;
    connectivity = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    network = new ConnectivityManager.NetworkCallback() {
      private void changed() {
        MAIN.post(() -> {
          EdgeHost saved = saved(c);
          if (saved != null) {
            available = false;
            observedStatus = null;
            startDiscovery(c, saved);
            MAIN.removeCallbacks(poll);
            MAIN.post(poll);
          }
        });
      }
      @Override public void onAvailable(Network n) { changed(); }
      @Override public void onLost(Network n) { changed(); }
    };
    try {
      connectivity.registerNetworkCallback(new NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).build(),
          network);
    } catch (Exception ignored) { network = null; }
  }

  /**
   * Routes in priority order: embedded host, bridge (only URLs it owns), tunnel, then a direct
   * probe. In tunnel mode a URL outside the remembered domain is reported unreachable.
   */
  static boolean probe(String url) throws Exception {
    if (GoEdgeHost.ownsReadyUrl(url)) return GoEdgeHost.probe(url);
    EdgeHttpBridge localBridge = bridge;
    if (localBridge != null) {
      return localBridge.owns(url) && localBridge.probe();
    }
    EdgeTunnel local = tunnel;
    EdgeHost saved = current;
    if (local == null) return EnterProbe.httpProbe(url);
    if (saved == null || !saved.domain.equals(EdgeHost.domainFor(url))) {
      return false;
    }
    URL target = new URL(url);
    // Probe through the local tunnel's HTTP proxy.
    HttpURLConnection connection = (HttpURLConnection) target.openConnection(
        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
            "127.0.0.1", local.port())));
    try {
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(4000);
      // Redirects are not followed, so the first response code alone decides reachability.
      connection.setInstanceFollowRedirects(false);
      return EnterProbe.reachableStatus(connection.getResponseCode());
    } finally {
      connection.disconnect();
    }
  }

  static String statusLabel(Context c) {
    if (!hasLocalHost(c)) return "Find local hosts · 查找本地主机";
    if (temporaryCloud(c)) {
      return available ? "Cloud · 主机已恢复，点此切回"
          : "Cloud · 临时云端，保留本地主机";
    }
    return "Local host · 已记住本地主机";
  }

  /**
   * Refused while a business screen is open. A damaged host entry gets a dialog offering only
   * Forget.
   */
  static void showPanel(Activity parent, String cloudUrl, Runnable update) {
    if (!businessIdle()) {
      Toast.makeText(parent, "Return to startup before changing the host.\n"
          + "请先退出当前收银页面。", Toast.LENGTH_LONG).show();
      return;
    }
    EdgeHost saved = saved(parent);
    if (saved == null) {
      new AlertDialog.Builder(parent)
        .setTitle("Local host · 本地主机")
        .setMessage("Saved host information is damaged. Forget it to select another host. "
            + "Existing host data is not deleted.\n"
            + "主机信息损坏，可忘记后重新选择；不删除主机数据。")
        .setPositiveButton("Forget · 忘记", (d, w) -> forget(parent, update))
        .setNegativeButton("Cancel", null).show();
      return;
    }
    boolean temporary = temporaryCloud(parent);
    new AlertDialog.Builder(parent)
      .setTitle("Local host · 本地主机")
      .setMessage(saved.name + "\n" + saved.domain + "\n"
          + (temporary ? "Temporary cloud; remembered host retained.\n临时云端；原主机仍被记住。"
              : "Local mode stays local during an outage.\n主机失联时保留本地模式。")
          + "\n" + (available ? "Host reachable · 主机可连接"
              : "Host unavailable / checking · 主机不可用或正在核对"))
      .setPositiveButton(temporary ? "Return to local · 切回本地" : "Temporary cloud · 临时云端", (d, w) -> {
        // Leaving local mode needs a second confirmation because unsynced records stay on the
        // host.
        if (temporary) returnLocal(parent, saved, update);
        else new AlertDialog.Builder(parent)
          .setTitle("Temporary cloud · 临时使用云端")
          .setMessage("This does not upload unsynced records. Check payments with "
              + "unknown results and coordinate every register before switching. If "
              + "the host is unreachable, its sync state is unknown.\n"
              + "这不会搬运未同步数据。先核对结果未知的付款，并协调其它收银机；"
              + "主机失联时无法确认同步。原主机会保留并继续观察。")
          .setPositiveButton("Confirmed · 确认切换", (x, y) ->
              selectCloud(parent, false, update))
          .setNegativeButton("Stay local · 留在本地", null).show();
      })
      .setNeutralButton("Forget host · 忘记主机", (d, w) -> forget(parent, update))
      .setNegativeButton("Close · 关闭", null).show();
  }

  /**
   * Requires an observed endpoint for this host; otherwise it restarts observation and tells the
   * user to retry. Identity and sync status are then rechecked on the IO pool.
   */
  private static void returnLocal(Activity parent, EdgeHost saved, Runnable update) {
    if (!businessIdle()) return;
    EdgeTunnel.Endpoint endpoint = observedEndpoint;
    if (endpoint == null || !saved.sameHost(observedHost)) {
      observe(parent.getApplicationContext());
      Toast.makeText(parent, "Host unavailable. Keep cloud mode and retry after it reconnects.\n"
          + "主机暂不可用，请稍后重试。", Toast.LENGTH_LONG).show();
      return;
    }
    int ticket = generation;
    IO.execute(() -> {
      EdgeHost verified = null;
      JSONObject status = null;
      try {
        verified = EdgeTunnel.identity(endpoint, saved.key);
        if (verified.http()) {
          status = EdgeHttpBridge.status(endpoint, saved.key);
        }
      } catch (Exception ignored) { }
      EdgeHost candidate = verified;
      JSONObject sync = status;
      MAIN.post(() -> {
        // The result is dropped if the activity is gone, generation moved, a business screen
        // opened, or the mode is no longer temporary cloud.
        if (parent.isFinishing() || parent.isDestroyed()
            || ticket != generation || !businessIdle()
            || !temporaryCloud(parent)) {
          return;
        }
        if (saved.sameHost(candidate)
            && (!candidate.http() || EdgeModePolicy.safeToReturn(sync))) {
          new AlertDialog.Builder(parent)
              .setTitle("Return to local · 切回本地")
              .setMessage(candidate.http()
                  ? "Sync checks passed. Confirm other registers are ready. The local "
                      + "PIN screen will reload current orders.\n"
                      + "同步检查通过，请协调其它收银机；切回后重新进入本地PIN并读取订单。"
                  : "This older host cannot report sync status. An administrator must "
                      + "check orders and payments on both sides before continuing.\n"
                      + "旧版主机无法自动核对同步，管理员须人工核对两端订单和付款后再连接。")
              .setPositiveButton("Connect · 连接", (d, w) -> {
                // Rechecked at click time because the dialog may stay open while the state
                // changes.
                if (businessIdle() && temporaryCloud(parent)) {
                  // HTTP hosts are verified again just before committing, since sync status can
                  // change while the dialog is shown; older hosts rely on the administrator's
                  // manual check.
                  if (candidate.http()) verifyAndSelectLocal(
                      parent, candidate, endpoint, update);
                  else selectLocal(parent, candidate, update);
                }
              })
              .setNegativeButton("Keep cloud · 继续云端", null).show();
        } else {
          String message = sync == null
              ? "Host or sync status is unavailable."
              : sync.optString("message", "Host has not finished synchronization.");
          new AlertDialog.Builder(parent)
              .setTitle("Not ready to return · 尚未就绪")
              .setMessage(message + "\nKeep cloud mode; wait for synchronization, then retry.\n"
                  + "保留云端，待同步完成后重试；不会丢弃订单或付款记录。")
              .setPositiveButton("Retry · 重试", (d, w) -> returnLocal(parent, saved, update))
              .setNegativeButton("Keep cloud · 继续云端", null).show();
        }
      });
    });
  }

  /**
   * A fresh identity and sync check; only a matching host whose status passes safeToReturn
   * proceeds to selectLocal.
   */
  private static void verifyAndSelectLocal(Activity parent, EdgeHost saved,
      EdgeTunnel.Endpoint endpoint, Runnable update) {
    IO.execute(() -> {
      boolean ready = false;
      try {
        EdgeHost current = EdgeTunnel.identity(endpoint, saved.key);
        ready = saved.sameHost(current)
            && EdgeModePolicy.safeToReturn(EdgeHttpBridge.status(endpoint, saved.key));
      } catch (Exception ignored) { }
      final boolean finalReady = ready;
      MAIN.post(() -> {
        if (parent.isFinishing() || parent.isDestroyed()
            || !businessIdle() || !temporaryCloud(parent)) return;
        if (finalReady) selectLocal(parent, saved, update);
        else Toast.makeText(parent, "Sync status changed. Keep cloud and retry.\n"
            + "同步状态已变化，请重试。", Toast.LENGTH_LONG).show();
      });
    });
  }

  /**
   * Persists local mode and the sealed host, resets recovery and raises generation to void pending
   * waits. No route is installed here; the toast tells the user to tap Enter.
   */
  private static void selectLocal(Activity parent, EdgeHost saved, Runnable update) {
    if (!businessIdle()) return;
    try {
      EdgeHost sealed = EdgeModePolicy.confirmedHost(saved(parent), saved, false);
      if (sealed == null || !prefs(parent).edit()
          .putString("selected_mode", "local").putBoolean("local_required", true)
          .putString("host", sealed.json().toString()).commit()) {
        // The bare exception just routes a sealing or commit failure to the error toast below.
        throw new Exception();
      }
      recovery.reset();
      generation++;
      update.run();
      Toast.makeText(parent, "Local selected. Tap Enter to connect.\n已选择本地，点Enter连接。",
          Toast.LENGTH_LONG).show();
    } catch (Exception ignored) {
      Toast.makeText(parent, "Cannot save connection mode", Toast.LENGTH_LONG).show();
    }
  }

  private static void forget(Activity parent, Runnable update) {
    new AlertDialog.Builder(parent)
      .setTitle("Forget this host? · 忘记主机？")
      .setMessage("Stops automatic reconnection and selects cloud. This does not delete "
          + "the host database or move unsynced orders. Check unfinished payments before continuing.\n"
          + "停止自动重连并选择云端；不删除主机数据，不搬运未同步订单。请先核对未完成付款。")
      .setPositiveButton("Forget · 忘记", (d, w) ->
          selectCloud(parent, true, update))
      .setNegativeButton("Cancel", null).show();
  }

  /**
   * Forget first secures the origin registry, then clears every key in these prefs; temporary
   * cloud keeps the host and only switches mode. The route is torn down in fallback under a
   * routeOperation ticket, with routeChanging held meanwhile.
   */
  private static void selectCloud(Activity parent, boolean forget, Runnable update) {
    if (!businessIdle()) return;
    if (forget) try {
      origins(parent); // Preserve the embedded WebView origin before host memory is erased.
    } catch (Exception ignored) {
      Toast.makeText(parent, "Cannot preserve local browser identity",
          Toast.LENGTH_LONG).show();
      return;
    }
    SharedPreferences.Editor editor = prefs(parent).edit();
    if (forget) editor.clear(); else editor.putString("selected_mode", "cloud")
        .putBoolean("local_required", false);
    if (!editor.commit()) {
      Toast.makeText(parent, "Cannot save connection mode", Toast.LENGTH_LONG).show();
      return;
    }
    final int ticket = ++routeOperation;
    routeChanging = true;
    cancel();
    recovery.reset();
    Runnable fallback = () -> {
      if (ticket != routeOperation) return;
      if (tunnel != null) {
        tunnel.close();
      }
      if (bridge != null) {
        bridge.close();
      }
      tunnel = null;
      bridge = null;
      current = null;
      proxyInstalled = false;
      proxyReady = false;
      routeChanging = false;
      if (forget) stopObserver(); else observe(parent.getApplicationContext());
      update.run();
      Toast.makeText(parent, forget ? "Host forgotten · 已忘记主机"
          : "Temporary cloud selected · 已选择临时云端", Toast.LENGTH_SHORT).show();
    };
    // Only a proxy override needs asynchronous clearing; fallback runs when it completes, and
    // bridge-only routes are torn down at once.
    if (proxyInstalled) ProxyController.getInstance().clearProxyOverride(MAIN::post, fallback);
    else fallback.run();
  }

  /**
   * Raising observerGeneration discards any check still in flight, then discovery, polling, the
   * network callback and every observed value are cleared.
   */
  private static void stopObserver() {
    observerGeneration++;
    checking = false;
    MAIN.removeCallbacks(poll);
    if (discovery != null) discovery.stop(); discovery = null;
    if (network != null) {
      try { connectivity.unregisterNetworkCallback(network); }
      catch (Exception ignored) { }
    }
    network = null;
    observedHost = null;
    observedEndpoint = null;
    observedStatus = null;
    available = false;
  }
}
