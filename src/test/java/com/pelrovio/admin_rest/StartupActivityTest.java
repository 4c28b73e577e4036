/*
 * Drives StartupActivity as a user would and checks the activity it opens, its panels, toasts and
 * dialogs. Before each test a loopback HTTP server answering every path with a small page is
 * started and its URL is stored as server_url, so Enter has a live target; a test can stop the
 * server or add paths. Entering probes that server off the main thread, so helpers idle the main
 * looper and poll in real time for up to 10 seconds, while delayed work such as countdowns and the
 * stable-run timer is reached by advancing the looper's clock. The WebView upgrade test restores
 * the static state it changes in a finally block.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/** The start screen as a user drives it, with a loopback HTTP server as the entry server. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private HttpServer server;
    private String url;
    private SharedPreferences prefs;

    @Before
    public void entryServer() throws Exception {
        // Port 0 picks a free loopback port; every path goes to the "/" handler until a test adds
        // a longer one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>POS</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // Built from the real port and stored before any activity starts, so Enter reads it.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("server_url", url).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * A null intent builds with the default launch intent; setup runs the activity through create,
     * start and resume and makes it visible.
     */
    private static StartupActivity start(Intent intent) {
        ActivityController<StartupActivity> controller = intent == null
                ? Robolectric.buildActivity(StartupActivity.class)
                : Robolectric.buildActivity(StartupActivity.class, intent);
        return controller.setup().get();
    }

    /** Runs the main looper until the probe thread's result has opened the next activity. */
    private static Intent awaitStarted(StartupActivity activity) throws InterruptedException {
        // A null return means nothing started within 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Returns on timeout without failing; the caller's assertion then reports a view that stayed
     * hidden.
     */
    private static void awaitVisible(View view) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (view.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Enter probes the entry server and opens MainActivity, which loads the URL in its WebView. */
    @Test
    public void enterOpensThePosPageOrShowsTheRetryPanel() throws Exception {
        StartupActivity activity = start(null);
        activity.findViewById(R.id.button).performClick();
        Intent main = awaitStarted(activity);
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(url, main.getStringExtra("url"));
        // The first open carries firstPage set to true.
        assertTrue(main.getBooleanExtra("firstPage", false));

        // Built from the same intent, MainActivity must load the URL and register both JavaScript
        // interfaces on its WebView.
        MainActivity page = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(url, shadowOf(page.wv).getLastLoadedUrl());
        assertNotNull(shadowOf(page.wv).getJavascriptInterface("OpenPOSLocalMode"));
        assertNotNull(shadowOf(page.wv).getJavascriptInterface(RemoteAssist.JS_NAME));

        // The server goes away: the next attempt shows the retry panel instead.
        server.stop(0);
        // A fresh start screen after the server stopped: the probe fails, so the retry panel shows
        // and nothing starts.
        StartupActivity offline = start(null);
        offline.findViewById(R.id.button).performClick();
        View retry = offline.findViewById(R.id.retryPanel);
        awaitVisible(retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    /** With auto-enter on, a countdown toast runs and Enter is clicked after the timeout. */
    @Test
    public void autoEnterCountsDownThenEnters() throws Exception {
        // Both values are written as strings and committed before start, since the screen reads
        // them on startup.
        prefs.edit().putString("enableAutoEnter_type", "2").putString("autoEnterTimeout", "2").commit();
        StartupActivity activity = start(null);
        // The countdown ticks on a Timer thread and posts its toast to the main thread.
        long end = System.currentTimeMillis() + 5_000;
        // Waits up to 5 s of real time for the first toast, idling the main looper each round.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Values under 5 seconds are raised to 5.
        assertEquals("Auto Enter Timeout: 5", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Advancing the looper's clock by 5 s reaches the delayed Enter, and awaitStarted then
        // follows the probe to the opened activity.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        Intent main = awaitStarted(activity);
        assertNotNull(main);
        assertEquals(url, main.getStringExtra("url"));
    }

    /** The fourth launch in a row shows the rescue panel; its actions work without entering. */
    @Test
    public void bootLoopShowsTheRescuePanel() throws Exception {
        StartupActivity first = start(null);
        // Each start raises the launch counter; the first start in a test leaves it at 1, with no
        // rescue panel.
        assertEquals(1, prefs.getInt(StartupActivity.PREF_CRASH_SEQ, 0));
        assertEquals(View.GONE, first.findViewById(R.id.recoveryPanel).getVisibility());
        // After 30 s of stable running the counter is cleared.
        ShadowLooper.idleMainLooper(StartupActivity.STABLE_AFTER_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, prefs.getInt(StartupActivity.PREF_CRASH_SEQ, -1));

        // Three recorded launches plus auto-enter: the next start is the fourth in a row and must
        // show the rescue panel.
        prefs.edit().putInt(StartupActivity.PREF_CRASH_SEQ, 3).putString("enableAutoEnter_type", "2").commit();
        StartupActivity rescue = start(null);
        assertEquals(View.VISIBLE, rescue.findViewById(R.id.recoveryPanel).getVisibility());
        assertTrue(((TextView) rescue.findViewById(R.id.recoveryInfo)).getText().toString().contains("3"));
        // Auto-enter is skipped in recovery mode.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(rescue).getNextStartedActivity());
        // The rescue actions work without entering: one switches auto-enter to "1", the other
        // resets the counter to 0.
        rescue.findViewById(R.id.btnRecoveryDisableAuto).performClick();
        assertEquals("1", prefs.getString("enableAutoEnter_type", ""));
        rescue.findViewById(R.id.btnRecoveryDismiss).performClick();
        assertEquals(0, prefs.getInt(StartupActivity.PREF_CRASH_SEQ, -1));
    }

    private static void swipe(StartupActivity activity, float dx, float dy) {
        // A press at (300, 300) and a release 50 ms later, offset by dx and dy; a negative dy
        // moves up and a negative dx moves left.
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    private static void answerPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The password dialog's view is the input field itself.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted check so its toast or started activity is visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings button and the swipe gesture ask for the settings password; failures lock out. */
    @Test
    public void settingsSitBehindThePassword() {
        // Without a password the settings button opens Settings at once.
        StartupActivity open = start(null);
        open.findViewById(R.id.fab).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(open).getNextStartedActivity().getComponent().getClassName());

        // Set with blanks around it, which are ignored, so "2468" matches below.
        assertTrue(SettingsPassword.set(prefs, " 2468 "));
        StartupActivity activity = start(null);
        // Three identical swipes, then three in another direction.
        for (int i = 0; i < 3; i++) swipe(activity, 0, -200);
        // After the upward swipes, three leftward ones bring up the password prompt answered next.
        for (int i = 0; i < 3; i++) swipe(activity, -200, 0);
        answerPassword("1111");
        assertEquals(activity.getString(R.string.settings_password_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The settings button opens the same prompt; the right answer opens Settings.
        activity.findViewById(R.id.fab).performClick();
        answerPassword("2468");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Five wrong answers lock the prompt: no dialog, only the remaining time.
        for (int i = 0; i < SettingsPassword.FREE_ATTEMPTS; i++) {
            activity.findViewById(R.id.fab).performClick();
            answerPassword("0000");
        }
        // The dialog shown for the last wrong answer; if the next click opened a new prompt,
        // getLatestDialog would return another object.
        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        activity.findViewById(R.id.fab).performClick();
        assertSame(last, ShadowAlertDialog.getLatestDialog());
        // 30 is the first lock step seen in SettingsPasswordTest, so the wrong answer given before
        // the correct one does not add to these failures.
        assertEquals(activity.getString(R.string.settings_password_locked, 30), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A HOME launch reloads with the _homelock signal; normal-app mode opens its own document task. */
    @Test
    public void homeLaunchAndRunModes() throws Exception {
        // A HOME launch marks a reload pending; entering then adds the "#_homelock=1" fragment to
        // the URL and does not open a new document.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        StartupActivity launcher = start(home);
        assertTrue(HomeLock.isPending(launcher));
        launcher.findViewById(R.id.button).performClick();
        Intent main = awaitStarted(launcher);
        assertEquals(url + "#_homelock=1", main.getStringExtra("url"));
        assertEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Loading the signalled page ends the pending reload.
        MainActivity page = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Starting the page with the signalled URL clears the pending mark.
        shadowOf(page.wv).getWebViewClient().onPageStarted(page.wv, main.getStringExtra("url"), null);
        assertFalse(HomeLock.isPending(launcher));

        // In normal-app mode the plain URL is used and the intent carries
        // FLAG_ACTIVITY_NEW_DOCUMENT.
        prefs.edit().putString(RunMode.KEY, RunMode.NORMAL_APP).commit();
        StartupActivity normal = start(null);
        normal.findViewById(R.id.button).performClick();
        main = awaitStarted(normal);
        assertEquals(url, main.getStringExtra("url"));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);

        // After a self-update the shell comes back to the start screen.
        Context app = RuntimeEnvironment.getApplication();
        // The package-replaced receiver starts the start screen from the application context,
        // which is where the started intent is then read.
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), restarted.getComponent().getClassName());
    }

    /**
     * The configured mock GPS position goes to a test provider. Robolectric's LocationManager
     * does not keep test-provider fixes, so the screen's own report is what is checked.
     */
    @Test
    public void mockLocationIsPublished() {
        // Mock location turned on with a latitude and longitude stored as strings; the screen
        // reports success in a toast.
        prefs.edit().putString("enableMockLocation_type", "2")
                .putString("setLatitudeKey", "48.8584").putString("setLongitudeKey", "2.2945").commit();
        start(null);
        assertEquals("Custom location is On", ShadowToast.getTextOfLatestToast());

        // Coordinates that do not parse are reported, and startup goes on.
        prefs.edit().putString("setLatitudeKey", "north").commit();
        // An unparseable latitude: the last toast is the developer-options hint, the parse error
        // appeared before it, and the Enter button still shows.
        StartupActivity activity = start(null);
        assertEquals("Please besure to enable mock locations in developer options", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Custom location error: For input string: \"north\""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
    }

    /** Forced orientation and the chosen UI density apply to the start screen. */
    @Test
    public void orientationAndDensity() {
        // Read before any start so the chosen density can be set relative to it.
        int systemDpi = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi;
        // "1" must give sensor portrait, and "2" below sensor landscape.
        prefs.edit().putString("force_orientation", "1").commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, start(null).getRequestedOrientation());
        prefs.edit().putString("force_orientation", "2")
                .putString(UiDensity.PRIMARY_KEY, String.valueOf(systemDpi * 3 / 2)).commit();
        StartupActivity activity = start(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(systemDpi * 3 / 2, activity.getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * An old WebView makes Enter offer the upgrade; the download from the entry server is
     * checked (this small file fails the size check), and declining continues to the POS.
     */
    @Test
    public void oldWebViewOffersTheUpgrade() throws Exception {
        // A longer path than "/", so the server sends this 15-byte body for the upgrade download,
        // which cannot pass the size check.
        server.createContext(WebViewUpgrade.APK_PATH, exchange -> {
            byte[] apk = "not the archive".getBytes();
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "74.0.3729.186";
        // Saved so the finally block can restore it; the WebView package and the ABI list are
        // static and would otherwise carry into later tests.
        String[] abis = android.os.Build.SUPPORTED_ABIS;
        // The screen sees the WebView package built above and only the arm64-v8a ABI while the
        // offer is tested.
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "SUPPORTED_ABIS",
                new String[] {"arm64-v8a"});
        try {
            offerThenDecline();
        } finally {
            org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(null);
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "SUPPORTED_ABIS", abis);
        }
    }

    private void offerThenDecline() throws Exception {

        StartupActivity activity = start(null);
        // Registers 200,000 total, free and available blocks for each files directory that exists,
        // since the external one can be null, so space queries on them have fixed answers.
        for (java.io.File dir : new java.io.File[] {activity.getExternalFilesDir(null), activity.getFilesDir()}) {
            if (dir != null) org.robolectric.shadows.ShadowStatFs.registerStats(dir, 200_000, 200_000, 200_000);
        }
        activity.findViewById(R.id.button).performClick();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Accepting starts the download; the loop waits up to 10 s for the size-mismatch toast,
        // and nothing may start meanwhile.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 10_000;
        while (!ShadowToast.showedToast("WebView download failed: Download size mismatch")
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("WebView download failed: Download size mismatch", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Enter again brings the offer back; declining it continues to the POS with the stored
        // URL.
        activity.findViewById(R.id.button).performClick();
        offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = awaitStarted(activity);
        assertEquals(url, main.getStringExtra("url"));
    }
}
