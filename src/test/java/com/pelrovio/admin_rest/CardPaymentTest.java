/*
 * Runs MainActivity under Robolectric with a scripted USB reader and drives card sales and refunds
 * through the page's bridge, reading the results from the callback scripts that PageScripts
 * captures. setUp wraps the peer's script in two ways. The configuration version command blocks on
 * the inspection latch, which keeps the reader in inspection until a test releases it. The EMV
 * commands get a fixed chip-card flow, and every other command goes to the original script.
 * tearDown releases the latch first, so a blocked peer can return, then destroys the activity,
 * waits for the session release and stops the reader.
 */
package com.pelrovio.admin_rest;

import static com.pelrovio.admin_rest.MobyReaderScene.hex;
import static com.pelrovio.admin_rest.MobyReaderScene.settle;
import static com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Card sale and refund from the page's bridge, on the USB reader MainActivity opens at its start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageScripts.class, UsbReaderPeer.LinkShadow.class, UsbReaderPeer.InRequestShadow.class})
public class CardPaymentTest {
    // The exact script the page receives when no reader is ready for payments.
    private static final String NO_READER = "try{_worldPayCardData_callback(`{\"ErrorCode\":\"CardReaderError\"}`)}catch(e){}";
    private MobyReaderScene reader;
    private ActivityController<MainActivity> controller;
    /** Holds the reader's answer to the inspection's last command (configuration version). */
    private final CountDownLatch inspection = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        reader = new MobyReaderScene(app);
        reader.software = "1202.07";
        reader.config = "3.12";
        // Keeps the original script, so commands not matched below are still answered.
        Function<String, List<byte[]>> identity = reader.peer.script;
        reader.peer.script = apdu -> {
            if (apdu.equals("FF88090500")) {
                try {
                    // Holds the peer thread here; an interrupt fails the test.
                    inspection.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // a chip card: one application, then the amount, online, and the host's approval
            if (apdu.startsWith("FF8110")) {
                // The 9F06 value here is the application identifier the page later lists in
                // ListOfApplicationIdentifiers.
                return List.of(data("91" + "61" + "13" + "9F0607A0000000031010" + "5004" + hex("VISA") + "870101" + "9000"));
            }
            if (apdu.startsWith("FF8112")) return List.of(data("90" + "5713" + "4761739001010010D22122011143804400000F" + "9000"));
            // The DF05 value is the KSN asserted at 730.
            if (apdu.startsWith("FF8113")) return List.of(data("91" + "9F270180" + "DF0508FFFF9876543210E0" + "9000"));
            if (apdu.startsWith("FF8115")) return List.of(data("90" + "9F270140" + "8A023030" + "9000"));
            return identity.apply(apdu);
        };
        controller = PageScripts.start("https://pos.merchantsuite.example/");
    }

    @After
    public void tearDown() {
        // Releases a peer still waiting in await before the activity is torn down.
        inspection.countDown();
        controller.pause().stop().destroy();
        // Waits until the session has finished releasing the reader, before the reader is stopped.
        settle(() -> !MobySession.isReleasing());
        reader.stop();
    }

    @Test
    public void takesASaleAndARefundOnTheReaderOpenedAtStart() throws Exception {
        DeviceBridge bridge = PageScripts.bridge(controller.get());
        // The reader connects and is being inspected: it is not offered to payments yet.
        settle(() -> !reader.peer.receivedStartingWith("FF88090500").isEmpty());
        bridge.cardSale(500, false, false, true, 0, false);
        // During inspection the sale is answered with NO_READER, and no start command reaches the
        // reader.
        assertEquals(NO_READER, PageScripts.await("_worldPayCardData_callback"));
        assertTrue(reader.peer.receivedStartingWith("FF8110").isEmpty());

        // Once inspected, the sale reaches the reader; the page gets the card data with the AID list.
        inspection.countDown();
        // The payment reader is set only once inspection has finished.
        settle(() -> controller.get().paymentReader() != null);
        // Clears the captured scripts, so await sees only the callback for this sale.
        PageScripts.ALL.clear();
        bridge.cardSale(500, false, false, true, 0, false);
        String sale = PageScripts.await("_worldPayCardData_callback(`");
        // The amount 500 goes out as 9F02 with twelve decimal digits, 000000000500.
        assertTrue(reader.peer.receivedStartingWith("FF8110").get(0).contains("9F0206000000000500"));
        JSONObject card = new JSONObject(sale.substring(sale.indexOf('`') + 1, sale.lastIndexOf('`')));
        assertEquals("[A0000000031010]", card.getJSONObject("EMVStartTransaction").getString("ListOfApplicationIdentifiers"));
        assertEquals("FFFF9876543210E0", card.getJSONObject("EMVTransactionData").getString("KSN"));
        assertEquals(UsbReaderPeer.SERIAL, card.getString("Serial"));
        // FF8116 goes out as well, although the wrapper does not script it; the original script
        // answers it.
        assertEquals(List.of("FF8110", "FF8112", "FF8113", "FF8115", "FF8116"), emvCommands());

        // Refund: Start goes out as type 20; the card data arrives after Stop.
        reader.peer.received.clear();
        PageScripts.ALL.clear();
        bridge.cardRefund(500, false, false, true, 0);
        String refund = PageScripts.await("_worldPayCardData_callback(`");
        assertTrue(refund.contains("\"EMVTransactionStop\""));
        assertTrue(reader.peer.receivedStartingWith("FF8110").get(0).contains("9C0120"));
    }

    @Test
    public void anIdleReaderUnpluggedIsSearchedForAndOpenedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceBridge bridge = PageScripts.bridge(controller.get());
        inspection.countDown();
        settle(() -> controller.get().paymentReader() != null);

        // Unplugged while no payment runs: the next sale answers the reader error, and the reader is searched for.
        reader.unplug(app);
        // Waits until the reader reports itself not ready.
        settle(() -> !controller.get().paymentReader().isReady());
        PageScripts.ALL.clear();
        bridge.cardSale(1000, false, false, true, 0, false);
        assertEquals(NO_READER, PageScripts.await("_worldPayCardData_callback"));
        // The reader is dropped, and a dialog starting with "Searching for reader" is shown.
        settle(() -> controller.get().paymentReader() == null && ShadowDialog.getLatestDialog() != null
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("Searching for reader"));

        // Plugged in again: it is found and opened, and the next sale reaches it.
        reader.replug(app);
        // The replugged reader is found, opened and inspected again; the latch was already
        // released, so inspection finishes.
        settle(() -> controller.get().paymentReader() != null && controller.get().paymentReader().isReady());
        PageScripts.ALL.clear();
        bridge.cardSale(2500, false, false, true, 0, false);
        PageScripts.await("_worldPayCardData_callback(`");
        // 2500 is sent as 000000002500.
        assertTrue(reader.peer.receivedStartingWith("FF8110").get(0).contains("9F0206000000002500"));
    }

    private List<String> emvCommands() {
        // Keeps the first six hex characters, three bytes, of each FF81 command in the order
        // received.
        return reader.peer.receivedStartingWith("FF81").stream().map(apdu -> apdu.substring(0, 6)).toList();
    }
}
