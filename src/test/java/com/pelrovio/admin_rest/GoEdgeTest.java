/*
 * Runs the whole local-host flow under Robolectric. It writes a shell script as the host binary,
 * with this JVM's java and the test resource directory filled in, and the script starts
 * GoEdgeTestHost as a real process. The test fakes a Wi-Fi network, then drives the settings
 * screen through import, enabling, LAN sharing and store confirmation. GoEdgeService is built by
 * hand from the intent the screen sent. The files in the host directory (dns.json, lan.json,
 * host.args, host.log) are read back to check what the host was given. Because the host runs
 * outside Robolectric's scheduler, waits poll real time while idling the main looper. The end
 * checks that StartupActivity opens MainActivity on the loopback port from the imported config.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** This register as the local Go Edge host, from its settings screen to the POS entry. */
@RunWith(RobolectricTestRunner.class)
public class GoEdgeTest {
    /**
     * Set only once the service is built, so it stays null if the test fails earlier.
     */
    private ServiceController<GoEdgeService> service;

    @After
    public void stopHost() {
        // Skipped when the test failed before the service existed.
        if (service != null) service.destroy();
    }

    /**
     * Depth-first search of the view tree for the first view of the given type whose text starts
     * with prefix, or null if there is none. The cast to TextView requires every type asked for to
     * be a TextView, as CompoundButton is.
     */
    private static <T extends View> T find(View view, Class<T> type, String prefix) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().startsWith(prefix)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Polls every 25 ms for up to 20 seconds, idling the main looper each round so posted
     * callbacks run. It then asserts the condition, so a timeout fails the test instead of
     * returning quietly.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clicks a button of the latest dialog, then drains the main looper so the click's posted work
     * has run before the next assertion.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Import the install file, enable the host (GoEdgeService runs the host program and
     * mirrors DNS and LAN), share it, confirm the store from its status, then Enter goes to the
     * embedded host's loopback origin.
     */
    @Test
    public void registerServesItsStoreLocally() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Static state of earlier tests in this JVM: pages they left open, a cached config.
        for (int i = 0; i < 100; i++) EdgeConnection.businessClosed();
        // Drops the cached config so the config read after the import comes from this test.
        GoEdgeHost.invalidate(app);
        // A server URL on a known domain. commit writes it synchronously, before the screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "https://pos.restohub.example/?").commit();
        // nativeLibraryDir points at a fresh temp directory before GoEdgeHost.binary(app) is asked
        // where to write the script.
        File libs = Files.createTempDirectory("goedge-lib").toFile();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        String script;
        // The template gets this JVM's java binary and the directory holding the test resources,
        // which is the classpath the script uses to start GoEdgeTestHost.
        try (InputStream in = getClass().getResourceAsStream("/goedge-host.sh")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("@JAVA@", System.getProperty("java.home") + "/bin/java")
                    .replace("@CLASSPATH@", new File(getClass().getResource("/goedge-host.sh").toURI()).getParent());
        }
        Files.write(GoEdgeHost.binary(app).toPath(), script.getBytes(StandardCharsets.UTF_8));
        // The file must be executable, or the service cannot run it.
        assertTrue(GoEdgeHost.binary(app).setExecutable(true));

        // The LAN: a Wi-Fi network with a private address and a DNS server.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, wifi);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.20.5"), 24));
        link.addDnsServer(InetAddress.getByName("192.168.20.1"));
        shadowOf(cm).setLinkProperties(network, link);

        GoEdgeSettingsActivity settings = Robolectric.buildActivity(GoEdgeSettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        CompoundButton host = find(root, CompoundButton.class, "Use this register");
        // Without an install file the switch stays off.
        host.setChecked(true);
        assertFalse(host.isChecked());

        // Import opens the document picker. The test answers with a content URI whose stream holds
        // an install file with only a cloud_url and a restaurant_id.
        find(root, TextView.class, "Import install file").performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri file = Uri.parse("content://downloads/install.json");
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(
                "{\"cloud_url\":\"https://restohub.example\",\"restaurant_id\":\"store-17\"}".getBytes(StandardCharsets.UTF_8)));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        // The import writes a config holding a port and a 64-hex-digit secret. The port is kept to
        // check the entry URL at the end.
        int port = GoEdgeHost.config(app).json.getInt("port");
        assertTrue(GoEdgeHost.config(app).json.getString("secret").matches("[0-9a-f]{64}"));

        // Enabling needs a confirmation, and the switch is on only after the positive answer.
        host.setChecked(true);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.isChecked());
        // Robolectric does not run the requested service, so the test builds it from the intent
        // the screen sent and delivers start command 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GoEdgeService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(GoEdgeService.class, started).create().startCommand(0, 1);
        File dir = GoEdgeHost.directory(app);
        // The Wi-Fi DNS server is mirrored right away, while lan.json stays an empty array until
        // sharing is allowed.
        assertEquals("[\"192.168.20.1\"]", new String(Files.readAllBytes(new File(dir, "dns.json").toPath())));
        assertEquals("[]", new String(Files.readAllBytes(new File(dir, "lan.json").toPath())));

        // Sharing also needs a confirmation. After a second start command, lan.json lists the
        // Wi-Fi interface and address.
        find(root, CompoundButton.class, "Allow store devices").setChecked(true);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(GoEdgeHost.config(app).lanEnabled());
        service.startCommand(0, 2);
        JSONObject lan = new JSONArray(new String(Files.readAllBytes(new File(dir, "lan.json").toPath()))).getJSONObject(0);
        assertEquals("wlan0", lan.getString("interface"));
        assertEquals("192.168.20.5", lan.getString("address"));

        // The host program answers its status; the store is confirmed from it.
        View confirm = find(root, TextView.class, "Confirm store");
        // The host process starts on its own, so the test waits for its listening line in
        // host.log. A failed read, while the file does not exist yet, counts as not ready.
        await(() -> {
            try {
                return new String(Files.readAllBytes(new File(dir, "host.log").toPath())).contains("host listening");
            } catch (java.io.IOException notYet) {
                return false;
            }
        });
        // GoEdgeTestHost answers /status with the store only when the bearer token matches the
        // config's secret. So a visible Confirm store also shows that the secret was sent.
        find(root, TextView.class, "Refresh status").performClick();
        await(() -> confirm.getVisibility() == View.VISIBLE);
        // The first line of host.args holds the arguments, and the environment variable names
        // follow, as GoEdgeTestHost writes them.
        String args = new String(Files.readAllBytes(new File(dir, "host.args").toPath()));
        assertTrue(args, args.startsWith("--config " + GoEdgeHost.configFile(app).getPath() + " --apk "));
        // Only TMPDIR and GOMEMLIMIT reach the host (the script's shell adds PWD).
        assertTrue(args, args.contains("GOMEMLIMIT") && args.contains("TMPDIR") && !args.contains("PATH")
                && !args.contains("HOME"));
        // The dialog title is the restaurant_name from the host's status answer.
        confirm.performClick();
        assertEquals("Harbour Bistro", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming stores the restaurant_id from the install file and sends the user back to
        // StartupActivity.
        assertEquals("store-17", app.getSharedPreferences("goedge_mode", 0).getString("confirmed_store", ""));
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), back.getComponent().getClassName());

        // The start screen enters through the embedded host.
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class, back).setup().get();
        start.findViewById(R.id.button).performClick();
        Intent[] main = new Intent[1];
        // Drains every started activity each round and keeps the one for MainActivity, since other
        // intents can come first.
        await(() -> {
            for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) main[0] = next;
            }
            return main[0] != null;
        });
        // The entry URL is the loopback origin on the config's port with a root path, and the
        // connection mode becomes local.
        assertEquals("http://127.0.0.1:" + port + "/", main[0].getStringExtra("url"));
        assertEquals("local", EdgeConnection.mode(app));
    }
}
