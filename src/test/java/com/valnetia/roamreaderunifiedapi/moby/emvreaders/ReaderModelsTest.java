/*
 * Checks which manager RoamReaderUnifiedAPI hands out for each model, and behaviour that differs
 * between models. The first test maps each DeviceType to the class it must produce and expects
 * null for G4x and UNKNOWN. It then drives a MOBY8500 over a UsbReaderPeer and asks a MOBY5500 for
 * display control. The second runs USBAutoDetectDeviceManager against an attached peer, then
 * against a hot-plug sequence. The last covers refusal before initialize and the static
 * code-to-enum lookups. Events are collected with MOBY5500UsbTest.Events, and the first two tests
 * release their managers and stop their peers.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import static com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import com.pelrovio.admin_rest.UsbPeer;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The other reader models, as RoamReaderUnifiedAPI hands them out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderPeer.LinkShadow.class, UsbReaderPeer.InRequestShadow.class})
public class ReaderModelsTest {

  @Test
  public void createsTheManagerOfEachModelAndRunsACommandThroughOne() {
    // Each key's manager must be exactly this class, not a subclass, and getType must return the
    // key.
    Map<DeviceType, Class<?>> models = new EnumMap<>(DeviceType.class);
    models.put(DeviceType.MOBY3000, MOBY3000DeviceManager.class);
    models.put(DeviceType.MOBY5500, MOBY5500DeviceManager.class);
    models.put(DeviceType.MOBY6500, MOBY6500DeviceManager.class);
    models.put(DeviceType.MOBY8500, MOBY8500DeviceManager.class);
    models.put(DeviceType.MOBY9500, MOBY9500DeviceManager.class);
    models.put(DeviceType.RP350x, RP350XDeviceManager.class);
    models.put(DeviceType.RP450c, RP450cDeviceManager.class);
    models.put(DeviceType.RP45BT, RP45BTDeviceManager.class);
    models.put(DeviceType.RP45USB, RP45USBDeviceManager.class);
    models.put(DeviceType.RP750x, RP750XDeviceManager.class);
    RoamReaderUnifiedAPI api = new RoamReaderUnifiedAPI();
    for (Map.Entry<DeviceType, Class<?>> model : models.entrySet()) {
      DeviceManager manager = api.getDeviceManager(model.getKey());
      assertSame(model.getValue(), manager.getClass());
      assertEquals(model.getKey(), manager.getType());
    }
    // Types without a manager give null instead of throwing.
    assertNull(api.getDeviceManager(DeviceType.G4x));
    assertNull(api.getDeviceManager(DeviceType.UNKNOWN));

    // A MOBY8500 on USB changes its system language
    Application context = RuntimeEnvironment.getApplication();
    UsbReaderPeer peer = new UsbReaderPeer(context, "/dev/bus/usb/003/004");
    DeviceManager moby8500 = api.getDeviceManager(DeviceType.MOBY8500);
    MOBY5500UsbTest.Events events = new MOBY5500UsbTest.Events();
    // The identifier is the peer's USB device id as text, the form in which the device is
    // activated for a USB connection.
    moby8500.getConfigurationManager().activateDevice(
        new Device(DeviceType.MOBY8500, CommunicationType.Usb, "MOBY8500", String.valueOf(peer.device.getDeviceId())));
    // The two-argument initialize, with no connection flag and no provisioning JSON.
    moby8500.initialize(context, events);
    await(() -> !events.status.isEmpty());
    assertEquals(List.of("connected"), events.status);
    moby8500.changeSystemLanguage(LanguageCode.French, events);
    await(() -> !events.responses.isEmpty());
    // Only the language command reached the peer, so connecting this model sent no command.
    assertEquals(List.of("FF890301010100"), peer.received);
    assertEquals(Command.ChangeSystemLanguage, events.responses.get(0).get(Parameter.Command));
    assertEquals(ResponseCode.Success, events.responses.get(0).get(Parameter.ResponseCode));

    // The MOBY5500 has no display: its display control refuses
    api.getDeviceManager(DeviceType.MOBY5500).getDisplayControl().clearDisplay(events);
    await(() -> events.responses.size() == 2);
    assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, events.responses.get(1).get(Parameter.ErrorCode));

    boolean[] released = new boolean[1];
    moby8500.release(() -> released[0] = true);
    await(() -> released[0]);
    peer.stop();
  }

  @Test
  public void detectsTheModelOfAnAttachedUsbReader() {
    Application context = RuntimeEnvironment.getApplication();
    UsbReaderPeer peer = new UsbReaderPeer(context, "/dev/bus/usb/003/009");
    StringBuilder version = new StringBuilder("MOBY5500");
    // Only the hardware type is filled in; the rest of the 190-character reply is blanks.
    while (version.length() < 190) {
      version.append(' ');
    }
    peer.script = apdu -> apdu.equals("FF00010000")
        ? List.of(UsbReaderPeer.data(ByteUtils.byteArray2HexString(version.toString().getBytes()) + "9000"))
        : List.of(UsbReaderPeer.data("9000"));
    // Limited to MOBY5500, the only model this detector may pick.
    USBAutoDetectDeviceManager detector = new USBAutoDetectDeviceManager(List.of(DeviceType.MOBY5500));
    MOBY5500UsbTest.Events events = new MOBY5500UsbTest.Events();
    detector.initialize(context, events);
    await(() -> !events.status.isEmpty());

    assertEquals(List.of("connected"), events.status);
    // Forced user mode: the boot command over HID, then ReadVersion over TLV
    assertEquals(List.of("F6000A8044DD5AA500FF0000001903", "FF00010000"), peer.received);
    // The detected model matches the hardware type from the ReadVersion reply.
    assertEquals(DeviceType.MOBY5500, detector.getType());
    detector.getDeviceCapabilities(events);
    await(() -> !events.responses.isEmpty());
    // Index 2: capabilities are the next command after the boot command and ReadVersion.
    assertEquals("FF00020000", peer.received.get(2));
    assertEquals(ResponseCode.Success, events.responses.get(0).get(Parameter.ResponseCode));

    boolean[] released = new boolean[1];
    detector.release(() -> released[0] = true);
    await(() -> released[0]);

    // With no reader attached, another maker's device plugged in is left alone; the reader plugged
    // in next is detected
    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    // The reader is removed first, so the new detector finds nothing at initialize and has to wait
    // for attach broadcasts.
    shadowOf(usbManager).removeUsbDevice(peer.device);
    USBAutoDetectDeviceManager waiting = new USBAutoDetectDeviceManager(List.of(DeviceType.MOBY5500));
    MOBY5500UsbTest.Events later = new MOBY5500UsbTest.Events();
    waiting.initialize(context, later);
    // A device with a different vendor and product id, attached and broadcast before the reader.
    UsbDevice keyboard = UsbPeer.attach(context, "/dev/bus/usb/003/010", 1133, 49948);
    // Re-added to the USB manager before its broadcast is sent, so the device is listed when the
    // detector handles the broadcast.
    shadowOf(usbManager).addOrUpdateUsbDevice(peer.device, true);
    for (UsbDevice plugged : List.of(keyboard, peer.device)) {
      context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged));
    }
    await(() -> !later.status.isEmpty());
    assertEquals(List.of("connected"), later.status);
    // Reset so the wait below follows the second release and not the first.
    released[0] = false;
    waiting.release(() -> released[0] = true);
    await(() -> released[0]);
    peer.stop();
  }

  @Test
  public void refusesCommandsBeforeInitialize() {
    MOBY5500DeviceManager reader = new MOBY5500DeviceManager();
    MOBY5500UsbTest.Events events = new MOBY5500UsbTest.Events();
    // Without initialize, the request fails with ReaderNotInitialized, delivered through the
    // handler instead of being thrown.
    reader.getConfigurationManager().readVersion(events);
    await(() -> !events.responses.isEmpty());
    assertEquals(Command.ReadVersion, events.responses.get(0).get(Parameter.Command));
    assertEquals(ErrorCode.ReaderNotInitialized, events.responses.get(0).get(Parameter.ErrorCode));

    // Transport result codes: cancel confirmation, Bluetooth link lost, timeouts, anything else
    assertEquals(ErrorCode.CANCEL_EXCHANGE_SUCCESS, ErrorCode.getEnum(12));
    assertEquals(ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED, ErrorCode.getEnum(20));
    assertEquals(ErrorCode.ReaderTimeout, ErrorCode.getEnum(5));
    // A code with no mapping, 99 here, falls back to ReaderGeneralError.
    assertEquals(ErrorCode.ReaderGeneralError, ErrorCode.getEnum(99));
    // Hardware types from ReadVersion pick the model
    assertEquals(DeviceType.MOBY5500, DeviceType.getDeviceType("MOBY5500        "));
    assertEquals(DeviceType.RP750x, DeviceType.getDeviceType("rp750x"));
    assertEquals(DeviceType.UNKNOWN, DeviceType.getDeviceType("XYZ"));
  }
}
