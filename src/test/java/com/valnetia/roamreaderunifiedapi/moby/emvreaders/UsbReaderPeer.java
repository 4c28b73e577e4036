/*
 * Simulates a USB card reader for Robolectric tests by shadowing UsbDeviceConnection and
 * UsbRequest. The constructor registers a fake UsbDevice with the shadow UsbManager and starts a
 * daemon thread. Once a driver claims the interface, LinkShadow records that connection in
 * CLAIMED, and the thread reads the driver's OUT transfers from the link's outgoing queue. Reports
 * are either assembled into TLV frames, whose DATA payloads go to script, or taken one by one as
 * raw HID messages for hidScript; every message is added to received. Replies are cut into 64-byte
 * reports and pushed into the incoming queue, and requestWait copies each into the buffer that
 * InRequestShadow.queue armed, so the driver must queue its IN request before requestWait takes a
 * report.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import com.alnolix.usb.parser.CommPackage;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * A MOBY5500 on Robolectric's USB: it reads the 64-byte reports the driver writes, joins them into
 * TLV frames (or takes them raw in HID mode) and answers through the IN request with frames its
 * script gives.
 */
public final class UsbReaderPeer {
  static final int VID = 9969;
  static final int PID = 22192;
  static final String DEVICE_NAME = "/dev/bus/usb/001/002";
  public static final String SERIAL = "55000123";
  /**
   * Type bytes of reply frames: serve hands only DATA frames to script, and progress builds
   * MESSAGE frames.
   */
  static final byte DATA = 0x11;
  static final byte MESSAGE = 0x12;

  /** Connections whose interface a driver claimed, in order; the last one is the live link. */
  static final List<UsbDeviceConnection> CLAIMED = new CopyOnWriteArrayList<>();

  /**
   * The link of a USB connection: OUT transfers go to a queue the peer reads, and the IN request
   * the driver queues is filled from a queue the peer writes. Records the connections whose
   * interface is claimed (the driver claims; the device log capture opens others and claims none).
   */
  @Implements(UsbDeviceConnection.class)
  public static class LinkShadow extends ShadowUsbDeviceConnection {
    @RealObject UsbDeviceConnection realConnection;
    /**
     * Bytes the driver wrote to the OUT endpoint, one array per transfer, polled by serve;
     * incoming holds reports from send, drained by requestWait.
     */
    final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    /**
     * Volatile so that a close made on another thread is seen by a requestWait loop.
     */
    private volatile boolean closed;
    /**
     * Set by InRequestShadow.queue through arm; a later queue replaces both, so only one IN read
     * is outstanding at a time.
     */
    private UsbRequest pendingRequest;
    private ByteBuffer pendingBuffer;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
      // Adds the connection on every claim, so one claimed twice appears twice; serve looks only
      // at the last entry.
      CLAIMED.add(realConnection);
      return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
      return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
      // An IN bulk read gets -1, because replies reach the driver only through the UsbRequest
      // path.
      if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
        return -1;
      }
      // Copies only offset to offset+length, so later writes into the caller's buffer leave the
      // queued bytes unchanged.
      outgoing.add(Arrays.copyOfRange(buffer, offset, offset + length));
      return length;
    }

    @Implementation
    @Override
    protected UsbRequest requestWait() {
      // Polls in 50 ms steps, so a close is seen within about one step; it returns null once
      // closed or interrupted, and otherwise puts the report into the armed buffer at its current
      // position.
      try {
        while (!closed) {
          byte[] report = incoming.poll(50, TimeUnit.MILLISECONDS);
          if (report != null) {
            pendingBuffer.put(report);
            return pendingRequest;
          }
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return null;
    }

    @Implementation
    @Override
    protected UsbRequest requestWait(long timeout) {
      // The timeout is ignored: this waits like requestWait() until a report arrives or the link
      // closes.
      return requestWait();
    }

    @Implementation
    protected void close() {
      // Only flags the link; queued data stays, and requestWait returns null after its current
      // poll.
      closed = true;
    }

    @Override
    public void writeIncomingData(byte[] data) {
      incoming.add(data);
    }

    void arm(UsbRequest request, ByteBuffer buffer) {
      pendingRequest = request;
      pendingBuffer = buffer;
    }
  }

  /** The driver's IN request: queuing it hands its buffer to the connection's link. */
  @Implements(UsbRequest.class)
  public static class InRequestShadow {
    @RealObject UsbRequest realRequest;
    private UsbDeviceConnection connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
      this.connection = connection;
      return true;
    }

    /**
     * The length argument is ignored; requestWait later puts the whole report into buffer.
     */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
      ((LinkShadow) Shadow.extract(connection)).arm(realRequest, buffer);
      return true;
    }

    @Implementation
    protected boolean cancel() {
      return true;
    }

    @Implementation
    protected void close() {
    }
  }

  /** APDUs (TLV mode) and raw messages (HID mode) the reader received, as uppercase hex. */
  public final List<String> received = Collections.synchronizedList(new ArrayList<>());
  public final UsbDevice device;
  /** TLV mode: APDU hex to reply frames (type byte, then data). */
  public volatile Function<String, List<byte[]>> script = apdu -> List.of(data("9000"));
  /** HID mode: raw message hex to raw reply, or null for none. */
  public volatile Function<String, byte[]> hidScript = message -> null;

  private final Thread thread;
  /**
   * Cleared by stop; serve checks it on each pass and rethrows failures only while it is true.
   */
  private volatile boolean running = true;

  public UsbReaderPeer(Context context) {
    this(context, DEVICE_NAME);
  }

  public UsbReaderPeer(Context context, String deviceName) {
    // Drops connections from an earlier peer, so serve has no live link until this test's driver
    // claims one.
    CLAIMED.clear();
    UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    // 0x81 is the IN endpoint and 0x01 the OUT endpoint, both bulk with 64-byte packets, matching
    // the reports send writes.
    usbInterface.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
    configuration.setInterfaces(new UsbInterface[] {usbInterface});
    device = new UsbDevice.Builder(deviceName, VID, PID, 0, 0, 0, "Maker", "MOBY5500", "1.0",
        new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return SERIAL;
          }
        });
    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    // The true argument grants permission, so the driver can open the device without a permission
    // request.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    thread = new Thread(this::serve, "UsbReaderPeer");
    thread.setDaemon(true);
    thread.start();
  }

  /** The reader as the SDK's USB discovery reports it (identifier = USB device id). */
  Device asDevice() {
    return new Device(DeviceType.MOBY5500, CommunicationType.Usb, "MOBY5500", String.valueOf(device.getDeviceId()));
  }

  public void stop() {
    // Does not join the thread; serve ends after its current poll or sleep.
    running = false;
  }

  /**
   * For example, data("9000") gives {0x11, 0x90, 0x00}: the DATA type byte, then the payload.
   */
  public static byte[] data(String hex) {
    return frame(DATA, hex);
  }

  public static byte[] progress(String hex) {
    return frame(MESSAGE, hex);
  }

  private static byte[] frame(byte type, String hex) {
    byte[] payload = ByteUtils.hexString2Bytes(hex);
    byte[] result = new byte[payload.length + 1];
    result[0] = type;
    System.arraycopy(payload, 0, result, 1, payload.length);
    return result;
  }

  /** The APDUs received so far that start with prefix. */
  public List<String> receivedStartingWith(String prefix) {
    List<String> result = new ArrayList<>();
    // Iterating a synchronized list requires holding its lock, because serve adds to it from its
    // own thread.
    synchronized (received) {
      for (String apdu : received) {
        if (apdu.startsWith(prefix)) {
          result.add(apdu);
        }
      }
    }
    return result;
  }

  private void serve() {
    UsbDeviceConnection current = null;
    LinkShadow link = null;
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    while (running) {
      try {
        // Switches to the newest claimed connection and drops any half-built frame from the
        // previous one.
        if (!CLAIMED.isEmpty() && CLAIMED.get(CLAIMED.size() - 1) != current) {
          current = CLAIMED.get(CLAIMED.size() - 1);
          link = Shadow.extract(current);
          frame.reset();
        }
        // Before any claim there is no link, so the loop sleeps 5 ms per pass instead of spinning.
        byte[] report = link == null ? null : link.outgoing.poll(20, TimeUnit.MILLISECONDS);
        if (report == null) {
          if (link == null) {
            Thread.sleep(5);
          }
          continue;
        }
        int count = report[0] & 0xFF;
        // A report opens a frame only when none is in progress and its payload begins 02 01. For
        // example, count 3 with payload 02 01 00 starts a frame, while count 2 with payload AA BB
        // is the HID message AABB.
        boolean frameStart = frame.size() == 0 && count >= 2 && report[1] == 0x02 && report[2] == 0x01;
        if (frame.size() == 0 && !frameStart) {
          // HID mode: each report is one raw message
          byte[] message = new byte[count];
          System.arraycopy(report, 1, message, 0, count);
          String hex = ByteUtils.byteArray2HexString(message);
          received.add(hex);
          byte[] reply = hidScript.apply(hex);
          if (reply != null) {
            send(current, reply);
          }
          continue;
        }
        frame.write(report, 1, count);
        byte[] bytes = frame.toByteArray();
        if (bytes.length < 4) {
          continue;
        }
        // Bytes 2 and 3 hold a big-endian length, and the frame is complete once the collected
        // bytes number at least that length plus 6; for example, length 0x0009 needs 15 bytes, and
        // earlier reports just accumulate.
        int frameLength = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        if (bytes.length < frameLength + 6) {
          continue;
        }
        // This reset also drops any collected bytes past the frame's end.
        frame.reset();
        byte type = bytes[4];
        // Bytes 5 and 6 hold the big-endian data length, and the data starts at byte 7; frames of
        // other types are consumed without being recorded or answered.
        int dataLength = ((bytes[5] & 0xFF) << 8) | (bytes[6] & 0xFF);
        byte[] apdu = new byte[dataLength];
        System.arraycopy(bytes, 7, apdu, 0, dataLength);
        if (type != DATA) {
          continue;
        }
        String hex = ByteUtils.byteArray2HexString(apdu);
        received.add(hex);
        // Each reply's first byte becomes the type and the rest the data for
        // CommPackage.createCommPacket; an empty list sends nothing.
        for (byte[] reply : script.apply(hex)) {
          byte[] data = new byte[reply.length - 1];
          System.arraycopy(reply, 1, data, 0, data.length);
          send(current, CommPackage.createCommPacket(reply[0], data));
        }
      } catch (Exception e) {
        // After stop, failures are dropped; while running, the rethrown error ends the peer
        // thread.
        if (running) {
          throw new AssertionError("USB reader peer failed", e);
        }
      }
    }
  }

  /** Writes bytes as 64-byte reports of up to 63 payload bytes behind a count byte. */
  private static void send(UsbDeviceConnection connection, byte[] bytes) {
    // For example, 130 bytes go out as reports with counts 63, 63 and 4, each zero-padded to 64
    // bytes; an empty array sends no report.
    LinkShadow shadow = Shadow.extract(connection);
    for (int offset = 0; offset < bytes.length; offset += 63) {
      int count = Math.min(63, bytes.length - offset);
      byte[] report = new byte[64];
      report[0] = (byte) count;
      System.arraycopy(bytes, offset, report, 1, count);
      shadow.writeIncomingData(report);
    }
  }

  /** Runs the main looper until condition holds; fails after 20 s. */
  static void await(BooleanSupplier condition) {
    // Idling runs callbacks posted to the main looper, and the check right after returns without
    // sleeping. The 5 ms sleep lets the peer thread run, and the deadline is checked only after a
    // failed check.
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
