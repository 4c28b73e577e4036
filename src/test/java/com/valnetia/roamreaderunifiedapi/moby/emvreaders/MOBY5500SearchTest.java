/*
 * Drives MOBY5500DeviceManager.searchDevices once for each transport under Robolectric and checks
 * what a SearchListener receives. The USB case relies on a UsbReaderPeer that stands for the
 * attached reader. The Bluetooth case plays the adapter's discovery broadcasts by hand: started,
 * two identical finds, then finished. Both tests wait on the listener's complete flag before
 * asserting, because results arrive asynchronously.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import static com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's reader search (MobyFirmwareController's arguments) over USB and Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderPeer.LinkShadow.class, UsbReaderPeer.InRequestShadow.class})
public class MOBY5500SearchTest {

  /** Collects what a search reports. */
  static final class Found implements SearchListener {
    /**
     * Filled in arrival order, so index 0 is the first device reported; the tests read it only
     * after complete is set.
     */
    final List<Device> devices = new ArrayList<>();
    /**
     * Set by onDiscoveryComplete; the tests poll it through await instead of blocking on the
     * search.
     */
    boolean complete;

    @Override public void onDeviceDiscovered(Device device) { devices.add(device); }
    @Override public void onDiscoveryComplete() { complete = true; }
  }

  private final Application context = RuntimeEnvironment.getApplication();

  @Test
  public void findsUsbReaders() {
    UsbReaderPeer peer = new UsbReaderPeer(context, "/dev/bus/usb/002/007");
    MOBY5500DeviceManager reader = new MOBY5500DeviceManager();
    Found found = new Found();
    // Limiting the transport list to Usb keeps Bluetooth out of this search, so exactly one device
    // is expected.
    reader.searchDevices(context, false, 10_000L, (short) -100, (short) -26, List.of(CommunicationType.Usb), found);
    await(() -> found.complete);
    assertEquals(1, found.devices.size());
    Device device = found.devices.get(0);
    assertEquals(CommunicationType.Usb, device.getConnectionType());
    // named by its USB device name unless the caller asks for product names
    assertEquals("/dev/bus/usb/002/007", device.getName());
    // The identifier is the Android USB device id as text, not the path, so it is taken from the
    // peer's device instead of being hard-coded.
    assertEquals(String.valueOf(peer.device.getDeviceId()), device.getIdentifier());
    peer.stop();
  }

  @Test
  public void findsBluetoothReaders() {
    shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    MOBY5500DeviceManager reader = new MOBY5500DeviceManager();
    Found found = new Found();
    reader.searchDevices(context, false, 10_000L, (short) -100, (short) -26,
        List.of(CommunicationType.Bluetooth), found);

    // The started and finished broadcasts bracket the finds the search's receiver collects, and
    // completion is awaited only after finished has been sent.
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    announce(adapter.getRemoteDevice("00:11:22:33:44:55"), "MOBY5500-1234", (short) -60);
    // A device found twice is reported once
    announce(adapter.getRemoteDevice("00:11:22:33:44:55"), "MOBY5500-1234", (short) -60);
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    await(() -> found.complete);

    assertEquals(1, found.devices.size());
    Device device = found.devices.get(0);
    assertEquals(CommunicationType.Bluetooth, device.getConnectionType());
    assertEquals("MOBY5500-1234", device.getName());
    // A Bluetooth reader is named by the remote device's name and identified by its MAC address.
    assertEquals("00:11:22:33:44:55", device.getIdentifier());
  }

  private void announce(BluetoothDevice device, String name, short rssi) {
    shadowOf(device).setName(name);
    Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
    found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    found.putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
    context.sendBroadcast(found);
    // Idling the main looper delivers each broadcast before the next announce, so the duplicate
    // reaches the search as a separate second event.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }
}
