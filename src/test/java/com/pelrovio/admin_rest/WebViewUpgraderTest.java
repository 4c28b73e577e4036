/*
 * Drives the WebView upgrade from StartupActivity under Robolectric against a loopback HttpServer
 * that serves a zero-filled archive. Setup points the app's server_url at that server, reports
 * WebView 74 as the current provider and forces an arm64 ABI. The After method undoes the static
 * changes. The tests cover a resumed download refused by its checksum, the step chosen from the
 * installed package, and the pure rules of WebViewUpgrade.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The WebView engine upgrade from the start screen's install button, on an ARM device with WebView 74. */
@RunWith(RobolectricTestRunner.class)
public class WebViewUpgraderTest {
    private HttpServer server;
    /**
     * Holds each request's Range header, or "null" when absent. It is a copy-on-write list because
     * the handler runs on the server's thread while the test reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * The real ABI list, kept so restore can put it back.
     */
    private String[] abis;

    @Before
    public void oldArmDevice() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back for server_url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(WebViewUpgrade.APK_PATH, exchange -> {
            // The download server answers a Range request with the rest of the archive.
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Strips "bytes=" and the trailing "-": "bytes=1000-" gives 1000. Only the open-ended
            // form is parsed.
            long from = range == null ? 0 : Long.parseLong(range.substring(6, range.length() - 1));
            // The body is zeros, capped at 65536 bytes and at what remains. A part of
            // APK_BYTES-4096 gets exactly 4096 bytes, which fills the file to size but cannot
            // match the checksum.
            byte[] rest = new byte[(int) Math.min(1 << 16, WebViewUpgrade.APK_BYTES - from)];
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (WebViewUpgrade.APK_BYTES - 1)
                    + "/" + WebViewUpgrade.APK_BYTES);
            // 200 for a whole-file request, 206 when a Range was sent.
            exchange.sendResponseHeaders(range == null ? 200 : 206, rest.length);
            exchange.getResponseBody().write(rest);
            exchange.close();
        });
        server.start();
        // commit writes synchronously, so the URL is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "74.0.3729.186";
        ShadowWebView.setCurrentWebViewPackage(webView);
        abis = Build.SUPPORTED_ABIS;
        // shouldOffer requires an ARM ABI, and the host's real list may have none.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
    }

    @After
    public void restore() {
        server.stop(0);
        // Static state outlives the test, so the provider and ABIs are reset for later tests.
        ShadowWebView.setCurrentWebViewPackage(null);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
    }

    private static StartupActivity startScreen() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        for (File dir : new File[] {activity.getExternalFilesDir(null), activity.getFilesDir()}) {
            // Registers free space for both candidate directories, so the space check passes
            // whichever one the upgrader uses.
            if (dir != null) ShadowStatFs.registerStats(dir, 200_000, 200_000, 200_000);
        }
        return activity;
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Waits up to 20 seconds. Each pass idles the main looper so toasts posted from the
        // background download are shown; the final assert fails if the deadline passes.
        long end = System.currentTimeMillis() + 20_000;
        while (!ShadowToast.showedToast(text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ShadowToast.showedToast(text));
    }

    private static PackageInfo archive(String versionName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = WebViewUpgrade.PACKAGE_NAME;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        // Every archive carries the same signature, so the tests differ only in version.
        info.signatures = new Signature[] {new Signature("0102030405")};
        return info;
    }

    /**
     * A partial download resumes with a Range request; the completed file has the right size
     * but not the archive's SHA-256, so it is refused and deleted, and nothing is installed.
     */
    @Test
    public void partialDownloadResumesAndABadFileIsRefused() throws Exception {
        StartupActivity activity = startScreen();
        // Same choice of directory as the upgrader: external files when available, else internal.
        File dir = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir();
        File part = new File(dir, "webview-upgrade.apk.part");
        try (RandomAccessFile partial = new RandomAccessFile(part, "rw")) {
            // A part file 4096 bytes short makes the upgrader resume rather than start over.
            partial.setLength(WebViewUpgrade.APK_BYTES - 4096);
        }
        activity.findViewById(R.id.webViewInstallButton).performClick();
        awaitToast("WebView download failed: Download checksum mismatch");
        // Exactly one request was made, and it started at the part's length.
        assertEquals(List.of("bytes=" + (WebViewUpgrade.APK_BYTES - 4096) + "-"), ranges);
        assertFalse(part.exists());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The installed package decides the step: another signer blocks the update; a good archive
     * already installed only needs picking, and once it is the provider the flow is done.
     */
    @Test
    public void installedPackageDecidesTheStep() throws Exception {
        // An installed version 74 package with this signature leads to the conflict dialog, and no
        // download is requested.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(archive("74.0.3729.186", 372918600L));
        StartupActivity activity = startScreen();
        activity.findViewById(R.id.webViewInstallButton).performClick();
        assertEquals("WebView cannot be updated", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertTrue(ranges.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(
                archive(WebViewUpgrade.VERSION_NAME, WebViewUpgrade.VERSION_CODE));
        // With the target version installed, the button only opens the WebView provider picker.
        activity.findViewById(R.id.webViewInstallButton).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WEBVIEW_SETTINGS, picker.getAction());
        // Back from the picker with the new provider selected.
        ShadowWebView.setCurrentWebViewPackage(archive(WebViewUpgrade.VERSION_NAME, WebViewUpgrade.VERSION_CODE));
        // A fresh start screen sees the new provider on creation and reports the flow done.
        Robolectric.buildActivity(StartupActivity.class).setup().get();
        awaitToast("WebView " + WebViewUpgrade.VERSION_NAME + " is active.");
        assertFalse(new WebViewUpgrader(activity, () -> { }).hasPendingFlow());
    }

    /** Offer, step and download rules. */
    @Test
    public void upgradeRules() {
        // ABI matching ignores case and accepts any entry; major 82 is still offered.
        assertTrue(WebViewUpgrade.shouldOffer(26, new String[] {"x86", "ARMEABI-V7A"}, 82));
        // API 25 is below the cut, no ARM ABI rules the offer out, 83 is already new enough, and
        // -1 (unknown) is not offered.
        assertFalse(WebViewUpgrade.shouldOffer(25, new String[] {"arm64-v8a"}, 74));
        assertFalse(WebViewUpgrade.shouldOffer(35, new String[] {"x86_64"}, 74));
        assertFalse(WebViewUpgrade.shouldOffer(35, new String[] {"arm64-v8a"}, 83));
        assertFalse(WebViewUpgrade.shouldOffer(35, new String[] {"arm64-v8a"}, -1));
        // majorVersion gives -1 for this seven-digit lead and trims leading spaces.
        assertEquals(-1, WebViewUpgrade.majorVersion("1234567.0"));
        assertEquals(83, WebViewUpgrade.majorVersion(" 83.1"));
        assertEquals(WebViewUpgrade.Next.DONE, WebViewUpgrade.nextStep(83, false, -1, false));
        assertEquals(WebViewUpgrade.Next.PICK, WebViewUpgrade.nextStep(74, true, 138, false));
        assertEquals(WebViewUpgrade.Next.SIGNATURE_CONFLICT, WebViewUpgrade.nextStep(74, true, 74, false));
        assertEquals(WebViewUpgrade.Next.DOWNLOAD, WebViewUpgrade.nextStep(74, false, -1, false));
        assertEquals(WebViewUpgrade.Next.PICK, WebViewUpgrade.manualNextStep("com.google.android.webview", 1L << 40,
                true, WebViewUpgrade.VERSION_CODE, false));
        // A part already at full size restarts from 0; a shorter one resumes at its length.
        assertEquals(0, WebViewUpgrade.resumeFrom(WebViewUpgrade.APK_BYTES));
        assertEquals(10, WebViewUpgrade.resumeFrom(10));
        // The space check flips between 512,257,035 and 512,257,034 available bytes for the same
        // second argument.
        assertTrue(WebViewUpgrade.enoughSpace(512_257_035L, 100_000_000L));
        assertFalse(WebViewUpgrade.enoughSpace(512_257_034L, 100_000_000L));
        // An https server URL maps to the downloads host on the same domain, dropping path and
        // query. A plain http host:port is kept. A URL with user info yields null.
        assertEquals("https://downloads.restohub.example" + WebViewUpgrade.APK_PATH,
                WebViewUpgrade.apkUrl("https://pos.restohub.example/?x=1"));
        assertEquals("http://10.0.0.5:8080" + WebViewUpgrade.APK_PATH, WebViewUpgrade.apkUrl("http://10.0.0.5:8080/pos"));
        assertNull(WebViewUpgrade.apkUrl("https://user@pos.restohub.example/"));
        // A version code one above the expected one is rejected.
        assertFalse(WebViewUpgrade.isExpectedArchive(WebViewUpgrade.PACKAGE_NAME, WebViewUpgrade.VERSION_CODE + 1));
        assertFalse(WebViewUpgrade.certMatches(new String[] {null, "00"}));
        // A null entry never matches, while the expected digest matches even in upper case.
        assertTrue(WebViewUpgrade.certMatches(new String[] {WebViewUpgrade.CERT_SHA256.toUpperCase()}));
    }
}
