/*
 * Drives reader firmware updates through the real controller, screens and service against the
 * simulated USB reader of MobyReaderScene, with UsbReaderPeer's shadows in place of the USB link.
 * All tests use the controller from MobyFirmwareController.get and one reader scene. setUp creates
 * them. tearDown closes the controller, waits until MobySession is no longer releasing the reader,
 * and stops the scene, so the next test finds the reader free. Assertions cover messages, the
 * preferences recording a pending update, which byte prefixes the peer received, the foreground
 * service and its wake lock, and the 60-second restart wait, which passes by advancing the main
 * looper's clock.
 */
package com.pelrovio.admin_rest;

import static com.pelrovio.admin_rest.MobyReaderScene.button;
import static com.pelrovio.admin_rest.MobyReaderScene.dialogButton;
import static com.pelrovio.admin_rest.MobyReaderScene.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** Reader firmware update, from the Settings screen and from the prompt in MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderPeer.LinkShadow.class, UsbReaderPeer.InRequestShadow.class})
public class MobyFirmwareTest {
    private Application app;
    // Tests set its battery, software and config before connecting, and read what its peer
    // received.
    private MobyReaderScene reader;
    // Reassigned in one test after the stored instance is reset, so it must be re-read after such
    // a reset.
    private MobyFirmwareController controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reader = new MobyReaderScene(app);
        controller = MobyFirmwareController.get(app);
    }

    @After
    public void tearDown() {
        // Closing first and then waiting out the release keeps the next step from finding the
        // reader still held.
        controller.close();
        settle(() -> !MobySession.isReleasing());
        reader.stop();
    }

    /** Opens the firmware screen from Settings, searches and connects the reader; returns the screen. */
    private MobyFirmwareActivity connectOnScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findPreference("moby_firmware").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("moby_firmware"));
        Intent opened = shadowOf(settings).getNextStartedActivity();
        MobyFirmwareActivity screen = Robolectric.buildActivity(MobyFirmwareActivity.class, opened).setup().get();
        View root = screen.getWindow().getDecorView();
        button(root, "Search").performClick();
        // the reader's button names it by its USB serial
        settle(() -> button(root, "Usb · " + UsbReaderPeer.SERIAL + "\n") != null);
        button(root, "Usb · " + UsbReaderPeer.SERIAL + "\n").performClick();
        // Connected means the controller has the reader's info and is no longer busy. Callers read
        // controller.info right after.
        settle(() -> controller.info != null && !controller.busy);
        return screen;
    }

    /** Starts the foreground service the controller asked for, as Android would. */
    private ServiceController<MobyFirmwareService> startRequestedService() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MobyFirmwareService.class.getName(), service.getComponent().getClassName());
        return Robolectric.buildService(MobyFirmwareService.class, service).create().startCommand(0, 1);
    }

    /** Waits out the reader's restart and checks the verified, re-provisioned result. */
    private void finishAfterRestart() {
        // The restart wait runs on the main looper's clock, so idling it for 60 seconds ends the
        // wait with no real time passing.
        settle(() -> controller.message.startsWith("Firmware transferred. Waiting 60 seconds"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Settles on either end state, so a failed update also ends the wait and the assertion
        // below reports its message.
        settle(() -> controller.completed || !controller.updating);
        assertTrue(controller.message, controller.completed);
        assertEquals(100, controller.progress);
        // provisioning text, then the E2E key
        assertEquals(1, reader.peer.receivedStartingWith("FF8108000004").size());
        assertEquals(1, reader.peer.receivedStartingWith("FF840B01010100").size());
        // Once the update is verified, the service is stopped and pendingSerial is cleared.
        assertEquals(MobyFirmwareService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", app.getSharedPreferences("moby_firmware", 0).getString("pendingSerial", ""));
    }

    @Test
    public void updatesFromTheManualScreen() throws Exception {
        MobyFirmwareActivity screen = connectOnScreen();
        View root = screen.getWindow().getDecorView();
        assertEquals("Firmware update available. Keep the reader powered and tap Update to begin.", controller.message);
        assertEquals("02.05", controller.info.version);

        // the screen's observer, wrapped to keep each message it is shown
        Runnable render = (Runnable) MobyReaderScene.field(MobyFirmwareController.class, "observer").get(controller);
        java.util.List<String> shown = new java.util.ArrayList<>();
        controller.observe(() -> { shown.add(controller.message); render.run(); });
        button(root, "Update").performClick();
        settle(() -> controller.updating);
        // the reader was identified again, its power read and the pack verified before the write
        assertEquals(UsbReaderPeer.SERIAL, app.getSharedPreferences("moby_firmware", 0).getString("pendingSerial", ""));
        assertEquals("02.07", app.getSharedPreferences("moby_firmware", 0).getString("pendingVersion", ""));
        assertTrue(reader.peer.receivedStartingWith("FF89020000").isEmpty());

        ServiceController<MobyFirmwareService> service = startRequestedService();
        // The service shows a foreground notification and holds a wake lock while the transfer
        // runs.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        settle(() -> reader.downloaded);
        assertEquals(1, reader.peer.receivedStartingWith("FF89020000").size());
        // Close maintenance stays disabled during the transfer.
        assertFalse(button(root, "Close maintenance").isEnabled());

        finishAfterRestart();
        assertTrue(shown.toString(), shown.contains("Updating firmware · 100%\nKeep the reader connected and powered."));
        assertEquals("Firmware verified. Reader configuration restored. Close maintenance to resume collection.", controller.message);
        assertEquals("02.07", controller.info.version);
        // Destroying the service releases the wake lock.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Closing finishes the screen and releases the reader. The release is waited out before
        // Settings is opened again.
        button(root, "Close maintenance").performClick();
        assertTrue(screen.isFinishing());
        settle(() -> !MobySession.isReleasing());

        // Settings sums up the last check: this reader now runs the bundled version
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Last checked: 55000123 · 02.07\nOpen to reconnect and check this reader.",
                settings.findPreference("moby_firmware").getSummary().toString());
    }

    @Test
    public void updatesFromThePromptInMainActivity() {
        // The test does not connect anything itself: MainActivity connects the reader, and the
        // test only waits for the prompt.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // the page's reader connects at start; its firmware is inspected and the bundled pack offered
        settle(() -> dialogButton("Update now") != null);
        assertNotNull(dialogButton("Ignore this time"));
        assertTrue(MobySession.owns(activity));

        dialogButton("Update now").performClick();
        // the payment side gave the reader up before maintenance took it
        settle(() -> controller.updating);
        assertFalse(MobySession.owns(activity));
        startRequestedService();
        settle(() -> reader.downloaded);
        finishAfterRestart();
        // Started from the prompt, the update ends with a different message than on the manual
        // screen.
        assertEquals("Update complete. Firmware verified and payment configuration restored.", controller.message);

        // the maintenance lease ends and the payment side reconnects the updated reader
        settle(() -> MobySession.owns(activity) && !MobySession.isReleasing());
        // The reconnect counts as done once the prompt is idle and at least four FF88090400
        // prefixes have arrived. A further second of idling must bring no new prompt for the
        // updated reader.
        settle(() -> activity.firmwarePromptIdle() && reader.peer.receivedStartingWith("FF88090400").size() >= 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(dialogButton("Update now"));
        main.pause().stop().destroy();
    }

    @Test
    public void verifiesAndRestoresTheConfigurationOfAnUnverifiedUpdate() throws Exception {
        // an earlier write to this reader was never verified; the reader already runs the pack
        app.getSharedPreferences("moby_firmware", 0).edit().putString("pendingSerial", UsbReaderPeer.SERIAL)
                .putString("pendingVersion", "02.07").commit();
        reader.software = "1202.07";
        reader.config = "3.12";
        // Clears the controller's stored instance so get builds a new one, which reads the pending
        // record at creation.
        MobyReaderScene.reset(MobyFirmwareController.class, null, "instance", null);
        controller = MobyFirmwareController.get(app);
        assertTrue(controller.message.startsWith("A previous update was not verified (55000123)."));

        MobyFirmwareActivity screen = connectOnScreen();
        View root = screen.getWindow().getDecorView();
        assertEquals("Firmware is current. Tap Verify / restore configuration to finish the previous update.", controller.message);
        // Until verification, paymentReady is false for this reader and Update stays disabled.
        assertFalse(MobyFirmwareStatus.paymentReady(app, controller.info));
        assertFalse(button(root, "Update").isEnabled());
        button(root, "Verify / restore configuration").performClick();
        settle(() -> controller.completed);
        assertEquals("Firmware verified. Reader configuration restored. Close maintenance to resume collection.", controller.message);
        // Verify restores the configuration without writing firmware: FF840B01010100 arrives once
        // and FF89020000 never.
        assertEquals(1, reader.peer.receivedStartingWith("FF840B01010100").size());
        assertTrue(reader.peer.receivedStartingWith("FF89020000").isEmpty());
        assertEquals("", app.getSharedPreferences("moby_firmware", 0).getString("pendingSerial", ""));
        assertTrue(MobyFirmwareStatus.paymentReady(app, controller.info));
    }

    @Test
    public void refusesLowPowerAndAPackWhoseHashDoesNotMatch() throws Exception {
        // "Ignore this time" drops the offer for this reader and pack
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Ignoring the prompt drops the offer. After two more seconds, no new offer has appeared.
        settle(() -> dialogButton("Ignore this time") != null);
        dialogButton("Ignore this time").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(dialogButton("Update now"));
        main.pause().stop().destroy();
        // The activity is torn down and the reader released before the screen connects it again.
        settle(() -> !MobySession.isReleasing());

        // 30 % without a charger: no write
        reader.battery = "1E00";
        MobyFirmwareActivity screen = connectOnScreen();
        button(screen.getWindow().getDecorView(), "Update").performClick();
        settle(() -> !controller.busy && controller.message.startsWith("Connect reader power"));
        assertEquals("Connect reader power and charge its battery to at least 50%, then check again.", controller.message);
        // No service start shows that nothing was written.
        assertNull(shadowOf(app).getNextStartedService());
        // Closed and released between the cases so connectOnScreen can take the reader again.
        controller.close();
        settle(() -> !MobySession.isReleasing());

        // a pack whose bytes do not give the catalog's SHA-256: no write
        reader.battery = "5501";
        screen = connectOnScreen();
        // Replaces the selected pack's expected sha256 by reflection with a value its bytes do not
        // give.
        MobyReaderScene.reset(MobyFirmwareFiles.class, controller.available, "sha256", "00".repeat(32));
        button(screen.getWindow().getDecorView(), "Update").performClick();
        settle(() -> !controller.busy && controller.message.startsWith("Firmware verification failed"));
        assertEquals("Firmware verification failed: Firmware file checksum mismatch", controller.message);
        assertNull(shadowOf(app).getNextStartedService());
        // pendingSerial stays empty, so a hash failure leaves no pending update behind.
        assertEquals("", app.getSharedPreferences("moby_firmware", 0).getString("pendingSerial", ""));
        assertTrue(reader.peer.receivedStartingWith("FF89020000").isEmpty());

        // other hardware gets no pack; an up-to-date reader is not offered one
        MobyFirmwarePolicy.Info cl3 = new MobyFirmwarePolicy.Info("1", "MOBY5520-8803", "PROD", "02.05", "3.10");
        // select gives no pack for another model. For the bundled model it gives a selection whose
        // reason explains why a current or newer reader gets no update.
        assertNull(MobyFirmwareFiles.select(app, cl3));
        MobyFirmwarePolicy.Info current = new MobyFirmwarePolicy.Info("1", "MOBY5500-8803", "PROD", "02.07", "3.12");
        assertEquals("Reader firmware is up to date.", MobyFirmwareFiles.select(app, current).reason(current));
        MobyFirmwarePolicy.Info newer = new MobyFirmwarePolicy.Info("1", "MOBY5500-8803", "PROD", "02.09", "3.12");
        assertEquals("Reader firmware is newer than the bundled version. No downgrade.",
                MobyFirmwareFiles.select(app, newer).reason(newer));
        assertTrue(MobyFirmwareFiles.provisioning(app).contains("\"dynamic_conf_cust_str_ver\":\"3.12\""));
    }
}
