/*
 * Starts MainActivity through PageScripts.start, then drives its WebView client, its device bridge
 * and Robolectric's display, package and activity shadows, and checks what the activity loads,
 * scales, stores or returns. Settings are written to the default shared preferences before start,
 * because the activity reads them while it sets up. PageScripts records every URL load and every
 * evaluated script, so tests can wait on the page's callbacks. Each test makes its own controller,
 * and tearDown destroys it.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Display;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/** What MainActivity keeps for its page: customer display, density, load retry, home lock, shell config, inventory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class PageShellTest {
    private static final String PAGE = "https://pos.merchantsuite.example/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // The controller stays null if a test fails before it starts the activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The customer display opens on the presentation display at its own density and closes when it goes. */
    @Test
    public void showsTheCustomerDisplayOnAPresentationDisplay() {
        prefs.edit().putString(SecondaryDisplayUrl.MODE_KEY, "custom")
                .putString(SecondaryDisplayUrl.KEY, "https://cds.merchantsuite.example/screen")
                .putString(UiDensity.SECONDARY_KEY, "240").commit();
        // An external display exists, but it only counts as a presentation display once
        // FLAG_PRESENTATION is set on it below.
        int id = ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL);
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(id);
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        controller = PageScripts.start(PAGE);
        MainActivity page = controller.get();

        WebView customer = page.remoteAssistSecondaryWebView();
        assertNotNull(customer);
        assertEquals(id, page.remoteAssistSecondaryWindow().getDecorView().getDisplay().getDisplayId());
        assertEquals("https://cds.merchantsuite.example/screen", shadowOf(customer).getLastLoadedUrl());
        // The secondary density of 240 dpi gives a scale of 240 / 160 = 1.5 over the baseline
        // density.
        assertEquals(1.5f, ((DensityWebView) customer).uiScale(), 0f);

        ShadowDisplayManager.removeDisplay(id);
        // The display removal reaches the activity through the main looper, so the looper runs
        // until the customer window is gone.
        PageScripts.until(() -> page.remoteAssistSecondaryWindow() == null);
    }

    /** The page's density scale, and shell settings the page passes on from the remote config. */
    @Test
    public void keepsTheDensityAndAppliesRemoteShellConfig() throws Exception {
        prefs.edit().putString(UiDensity.PRIMARY_KEY, "240").commit();
        controller = PageScripts.start(PAGE);
        MainActivity page = controller.get();
        DensityWebView web = (DensityWebView) page.wv;
        assertEquals(1.5f, web.uiScale(), 0f);
        // Robolectric's WebView never finishes a load itself, so the finish callback is called by
        // hand; the page is then told the shell's capabilities through a __shellCaps script.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertTrue(PageScripts.await("__shellCaps").contains("\"" + UiDensity.CAP_KEY + "\":true"));

        DeviceBridge bridge = PageScripts.bridge(page);
        assertTrue(bridge.applyShellConfig("{\"ui_density_dpi_primary\":200,\"sunmi_printer_enabled\":true}"));
        // The new density applies through the looper: 200 / 160 = 1.25.
        PageScripts.until(() -> web.uiScale() == 1.25f);
        assertEquals("200", prefs.getString(UiDensity.PRIMARY_KEY, ""));
        // The printer backend follows the new setting: the built-in printer, absent here, refuses.
        bridge.printReceipt("p1", "G0A=");
        // The receipt id "p1" comes back in the __receiptPrinted callback with an error text,
        // because no built-in printer exists here.
        assertTrue(PageScripts.await("__receiptPrinted(\"p1\"").contains("\"Printer did not confirm"));

        // Unchanged values, invalid densities and bad JSON change nothing.
        assertFalse(bridge.applyShellConfig("{\"ui_density_dpi_primary\":\"200\",\"sunmi_printer_enabled\":true}"));
        assertFalse(bridge.applyShellConfig("{\"ui_density_dpi_primary\":5000}"));
        assertFalse(bridge.applyShellConfig("not json"));
        // Zero clears the override.
        assertTrue(bridge.applyShellConfig("{\"ui_density_dpi_primary\":0}"));
        // With the override cleared, the scale returns to 1, the environment's default density.
        PageScripts.until(() -> web.uiScale() == 1f);
    }

    /**
     * A minimal request: only the URL and the main-frame flag vary, which is what lets the error
     * callbacks tell a page from a subresource.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A failed page load shows the retry page and is loaded again on resume; subresources do not count. */
    @Test
    public void retriesAFailedPageLoad() {
        controller = PageScripts.start(PAGE);
        WebView web = controller.get().wv;
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, PAGE, null);
        client.onReceivedError(web, request(PAGE + "logo.png", false), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // An error on logo.png, which is not the main frame, leaves no retry page.
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        client.onReceivedError(web, request(PAGE, true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The retry page is loaded as data; its script replaces the location with the failed
        // page's URL (JSON-escaped) after 5000 ms.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(
                "location.replace(\"https:\\/\\/pos.merchantsuite.example\\/\")},5000)"));

        PageScripts.LOADED.clear();
        controller.pause().resume();
        // Resuming loads the failed URL again, exactly once.
        assertEquals(java.util.List.of(PAGE), PageScripts.LOADED);

        // A server error counts too; a later successful load clears the retry.
        String other = "https://pos.merchantsuite.example/orders";
        client.onPageStarted(web, other, null);
        client.onReceivedHttpError(web, request(other, true), new WebResourceResponse("text/html", "UTF-8", 503, "Busy",
                Map.of(), null));
        // After the 503, the retry page now targets the orders URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("example\\/orders\")"));
        client.onPageStarted(web, other, null);
        client.onPageFinished(web, other);
        PageScripts.LOADED.clear();
        controller.pause().resume();
        // Because the orders page then started and finished normally, resuming has nothing to
        // reload.
        assertTrue(PageScripts.LOADED.isEmpty());
    }

    /** A HOME reload (the _homelock signal) ends the pending home lock once loaded. */
    @Test
    public void endsTheHomeLockOnTheSignalledLoad() {
        HomeLock.setPending(context, true);
        controller = PageScripts.start(HomeLock.withSignal(PAGE));
        WebView web = controller.get().wv;
        // A start of the plain URL, without the signal, leaves the lock pending.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        assertTrue(HomeLock.isPending(context));
        // The last URL loaded is the signalled one; only its start ends the lock.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertFalse(HomeLock.isPending(context));
    }

    /** Self checkout ("1") pins the POS page's task; without it the task stays free. */
    @Test
    public void selfCheckoutLocksTheTask() {
        ActivityManager activities = context.getSystemService(ActivityManager.class);
        controller = PageScripts.start(PAGE);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activities.getLockTaskModeState());
        // The self-checkout setting is read when the activity starts, so the first activity is
        // destroyed and a new one is started after the preference is written.
        controller.pause().stop().destroy();
        prefs.edit().putString("selfCheckoutMode_type", "1").commit();
        controller = PageScripts.start(PAGE);
        // Any lock-task mode other than NONE counts as pinned.
        assertTrue(activities.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
    }

    /** Device facts and the paged package list for support; the device-owner check stays refused. */
    @Test
    public void givesTheDeviceInventory() throws Exception {
        for (int i = 0; i < 60; i++) {
            PackageInfo info = new PackageInfo();
            // The numbers are zero-padded so that string order matches numeric order, for example
            // app09 before app10.
            info.packageName = String.format("com.example.app%02d", i);
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        controller = PageScripts.start(PAGE);
        DeviceBridge bridge = PageScripts.bridge(controller.get());

        JSONObject info = new JSONObject(bridge.deviceInfo());
        assertEquals(context.getPackageName(), info.getString("package_name"));
        assertEquals("not_granted", info.getString("device_owner"));

        // An empty cursor asks for the first page.
        JSONObject first = new JSONObject(bridge.installedApps(""));
        assertEquals(DeviceInventory.PAGE_SIZE, first.getJSONArray("apps").length());
        String after = first.getString("next_after");
        // next_after is the package name of the last entry on the page and serves as the cursor
        // for the next request.
        assertEquals(after, first.getJSONArray("apps").getJSONObject(DeviceInventory.PAGE_SIZE - 1).getString("package_name"));
        JSONObject second = new JSONObject(bridge.installedApps(after));
        assertTrue(second.getJSONArray("apps").length() > 0);
        // An empty next_after marks the last page; these 60 packages and those already installed
        // fill exactly two pages.
        assertEquals("", second.getString("next_after"));
        // The second page starts strictly after the cursor in string order, so no package appears
        // on both pages.
        assertTrue(second.getJSONArray("apps").getJSONObject(0).getString("package_name").compareTo(after) > 0);
    }
}
