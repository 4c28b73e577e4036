/*
 * Keeps the embedded host's install file under files/goedge, starts and stops the GoEdgeService
 * that runs it, and finds out when the host answers on loopback. The parsed config is cached under
 * LOCK; write() replaces the file atomically and then the cache, and invalidate() drops the cache
 * together with the ready origin. prepare() polls GET /status on its own thread until the host is
 * usable, cancel() is called or 30 s pass, and then reports once on the main thread. Only after a
 * successful prepare do ownsReadyUrl, entryUrl and probe treat the loopback origin as the POS
 * entry.
 */
package com.pelrovio.admin_rest;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The embedded edge host: its private install file (config.json, mode 0600), the foreground
 * GoEdgeService that runs it, and its loopback origin once it answers.
 */
final class GoEdgeHost {
    /**
     * LOCK guards only cached; the other fields are volatile because the prepare thread and
     * main-thread callers read and write them without it.
     */
    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long PREPARE_TIMEOUT_MS = 30_000L;
    /**
     * Null means the next config() call reads the file again; invalidate() and a failed first read
     * leave it null.
     */
    private static GoEdgeConfig cached;
    /**
     * Set only by a successful prepare; null makes ownsReadyUrl false and entryUrl return its
     * argument unchanged.
     */
    private static volatile String readyOrigin;
    private static volatile boolean serviceRunning;
    /**
     * cancel() bumps this; each prepare run compares it with the ticket it took at start and stops
     * or stays silent once they differ.
     */
    private static volatile int generation;

    private GoEdgeHost() {}

    static File directory(Context c) {
        File directory = new File(c.getFilesDir(), "goedge");
        // Called on every path lookup so the parent exists before AtomicFile writes; an existing
        // directory is left as it is.
        directory.mkdirs();
        return directory;
    }

    static File configFile(Context c) {
        return new File(directory(c), "config.json");
    }

    /** The host program ships as a native library so the installer extracts it executable. */
    static File binary(Context c) {
        return new File(c.getApplicationInfo().nativeLibraryDir, "libgoedge.so");
    }

    static GoEdgeConfig config(Context c) throws Exception {
        // Reads and parses once; a missing file or bad JSON throws here, which enabled() reads as
        // off and setEnabled turns into the import message.
        synchronized (LOCK) {
            if (cached == null) {
                byte[] bytes = new AtomicFile(configFile(c)).readFully();
                cached = new GoEdgeConfig(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
            }
            return cached;
        }
    }

    static boolean enabled(Context c) {
        try {
            return config(c).enabled();
        } catch (Exception missing) {
            return false;
        }
    }

    static void setEnabled(Context c, boolean on) throws Exception {
        GoEdgeConfig current;
        try {
            current = config(c);
        } catch (Exception e) {
            throw new Exception("Import a valid install file first");
        }
        // The JSON is copied through toString before put, so the cached object is not changed if
        // the write fails.
        write(c, new JSONObject(current.json.toString()).put("enabled", on));
        // Any enable change forgets the ready origin, so the POS must pass through prepare again.
        readyOrigin = null;
        if (on) startService(c);
        else c.stopService(new Intent(c, GoEdgeService.class));
    }

    static void setLANEnabled(Context c, boolean on) throws Exception {
        GoEdgeConfig current = config(c);
        write(c, new JSONObject(current.json.toString()).put("lan_enabled", on));
        // A running service refreshes its LAN mirror on the next start command.
        if (current.enabled()) startService(c);
    }

    /** The host's GET /status answer, authorized with the install secret; blocking. */
    static JSONObject status(GoEdgeConfig cfg) throws Exception {
        // getInt throws when port is absent or not a number; prepare counts that as "not answering
        // yet" and retries.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + cfg.json.getInt("port") + "/status").openConnection();
        try {
            // A redirect is then returned as a 3xx code, which the check below rejects, so the
            // bearer header goes to the loopback port only.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(4000);
            connection.setRequestProperty("Authorization", "Bearer " + cfg.json.optString("secret"));
            int code = connection.getResponseCode();
            if (code != 200) throw new Exception("Local host answered HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(readBounded(in, 65536), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readBounded(InputStream in, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            // The size is checked before writing, so the result never exceeds max; with max 65536,
            // 63000 bytes held plus a 4096-byte read gives 67096 and throws.
            if (out.size() + count > max) throw new Exception("File is larger than " + max + " bytes");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Saves an install file for the given environment. The loopback port and secret of an earlier
     * install are kept, so the page origin stays the same; the host stays off until enabled.
     */
    static void importSetup(Context c, byte[] setup, String cloudUrl) throws Exception {
        if (enabled(c)) throw new Exception("Turn the local host off before importing");
        JSONObject json;
        try {
            json = new JSONObject(new String(setup, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Exception("Not a valid install file");
        }
        if (cloudUrl == null || cloudUrl.isEmpty()) {
            throw new Exception("Choose an official application entry before importing");
        }
        // Exact string comparison: a trailing slash or a different scheme in either value rejects
        // the file.
        if (!cloudUrl.equals(json.optString("cloud_url"))) {
            throw new Exception("Install file belongs to another environment");
        }
        // No earlier install is the normal first case; the exception just leaves previous null.
        JSONObject previous = null;
        try {
            previous = config(c).json;
        } catch (Exception none) {
        }
        json.put("port", previous != null && previous.has("port")
                ? previous.getInt("port") : EdgeConnection.newEmbeddedPort(c));
        // An earlier secret is kept only in the 64-lowercase-hex form randomSecret produces; any
        // other value is replaced.
        json.put("secret", previous != null && previous.optString("secret").matches("[0-9a-f]{64}")
                ? previous.getString("secret") : GoEdgeConfig.randomSecret());
        // Whatever the file says, the host starts off, with LAN off too.
        json.put("enabled", false).put("lan_enabled", false);
        write(c, json);
    }

    static void serviceStarted(Context c) {
        serviceRunning = true;
    }

    /** The host process ended or its config changed: forget the cached config and ready origin. */
    static void invalidate(Context c) {
        synchronized (LOCK) {
            cached = null;
        }
        readyOrigin = null;
        serviceRunning = false;
    }

    /** An enabled host needs its first store confirmation before it can serve the POS. */
    static boolean needsBootstrap(Context c) {
        // A missing or empty confirmed_store counts as not yet confirmed.
        return enabled(c) && c.getSharedPreferences("goedge_mode", Context.MODE_PRIVATE)
                .getString("confirmed_store", "").isEmpty();
    }

    static boolean ownsReadyUrl(String url) {
        String origin = readyOrigin;
        return origin != null && url != null && (url.equals(origin) || url.startsWith(origin + "/"));
    }

    static String entryUrl(String url) {
        String origin = readyOrigin;
        return origin == null ? url : origin + "/";
    }

    static boolean probe(String url) throws Exception {
        return ownsReadyUrl(url) && EnterProbe.httpProbe(url);
    }

    static void cancel() {
        generation++;
    }

    /**
     * Starts the service when needed, then waits for the host's status. done runs once on the main
     * thread, unless cancel() came first.
     */
    static void prepare(Context c, EdgeConnection.Ready done) {
        // The application context is kept because the thread may outlive the calling activity.
        final Context app = c.getApplicationContext();
        final int ticket = generation;
        if (!serviceRunning) startService(app);
        new Thread(() -> {
            long end = System.currentTimeMillis() + PREPARE_TIMEOUT_MS;
            String failure = "Local host is not answering. Open Go Edge settings to check it.";
            // Failed attempts sleep 500 ms each, so about 60 tries fit in 30 s when each fails at
            // once; a successful status check always leaves the loop.
            while (ticket == generation && System.currentTimeMillis() < end) {
                try {
                    GoEdgeConfig cfg = config(app);
                    JSONObject status = status(cfg);
                    // Store not confirmed and host not ready gives the "preparing" message; not
                    // confirmed but ready asks for confirmation; confirmed sets the origin and
                    // clears failure.
                    if (needsBootstrap(app) && !status.optBoolean("ready")) {
                        failure = "Local host is preparing this store. Open Go Edge settings, refresh and confirm the store.";
                        break;
                    }
                    if (needsBootstrap(app)) {
                        failure = "Confirm the store in Go Edge settings first.";
                        break;
                    }
                    readyOrigin = "http://127.0.0.1:" + cfg.json.getInt("port");
                    failure = null;
                    break;
                } catch (Exception notYet) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread without calling done.
                        return;
                    }
                }
            }
            // On timeout or cancel the first "not answering" message is what remains.
            final String message = failure;
            MAIN.post(() -> {
                // Checked again on the main thread because cancel() may come after the loop ends
                // but before this runs.
                if (ticket != generation) return;
                done.done(message == null, message);
            });
        }, "goedge-prepare").start();
    }

    private static void startService(Context c) {
        Intent intent = new Intent(c, GoEdgeService.class);
        // From API 26 a service started this way must call startForeground soon or the system
        // stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(intent);
        else c.startService(intent);
    }

    private static void write(Context c, JSONObject json) throws Exception {
        AtomicFile file = new AtomicFile(configFile(c));
        FileOutputStream out = file.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            // finishWrite swaps the new file in; failWrite removes the partial file and leaves the
            // earlier content.
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out);
            throw e;
        }
        File written = configFile(c);
        // Read and write access is first removed for everyone and then given to the owner, leaving
        // owner read and write only.
        written.setReadable(false, false);
        written.setReadable(true, true);
        written.setWritable(false, false);
        written.setWritable(true, true);
        // The cache changes only after the file was written.
        synchronized (LOCK) {
            cached = new GoEdgeConfig(json);
        }
    }
}
