/*
 * Runs the USB communication managers under Robolectric against a fake reader. setUp registers a
 * device that has one bulk IN and one bulk OUT endpoint, and the RecordingUsbManager shadow keeps
 * the connection the driver opens. startPeer then runs a thread on that connection: it reads the
 * host's 64-byte reports, joins them into messages by a Framing rule and writes scripted answers
 * back as incoming reports. The tests cover the TLV and HID channels, the firmware download steps,
 * timeouts, unplugging and cancellation. startPeer needs openDevice to have run first, and
 * tearDown closes the manager and interrupts the peer.
 */
package com.alnolix.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Installs the recording shadow for UsbManager in every test of the class, so each openDevice call
 * is captured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbManagerTest.RecordingUsbManager.class)
public class UsbManagerTest {

	/** Keeps the connection the driver opened, so the peer can use it. */
	@Implements(UsbManager.class)
	public static class RecordingUsbManager extends ShadowUsbManager {
		/**
		 * Written on the thread that opens the device and read by startPeer on the test thread;
		 * volatile makes the write visible across those threads.
		 */
		static volatile UsbDeviceConnection last;

		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			// The connection from super is the Robolectric shadow connection, whose outgoing
			// stream and incoming writer the peer needs.
			last = super.openDevice(device);
			return last;
		}
	}

	private Context ctx;
	private CommunicationManagerBase manager;
	private Thread peer;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Drops a connection left by an earlier test, so startPeer can only see one opened in this
		// test.
		RecordingUsbManager.last = null;
		// The true argument registers the reader with permission granted, so discovery and
		// openDevice find it without a permission request.
		shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader(), true);
	}

	@After
	public void tearDown() {
		if (manager != null) {
			// Closes a channel the test opened; a test that never created a manager skips this.
			manager.closeDevice();
		}
		if (peer != null) {
			// Interrupting only stops the loop at its next check; a peer blocked in read leaves
			// through a -1 return or the catch.
			peer.interrupt();
		}
	}

	/** A reader of vendor 9969, product 22192 with one interface: bulk IN and bulk OUT. */
	private static UsbDevice reader() {
		// Interface 0 of class HID; the channel tests send and receive through its two endpoints.
		UsbInterface intf = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
		// Address 0x81 has bit 7 set and so is the IN endpoint; 0x01 is OUT. Both take 64-byte
		// packets, which matches the report size the peer reads and writes.
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
		config.setInterfaces(new Parcelable[] { intf });
		// The product name "Moby reader" is what the TLV test expects from discovery when the name
		// type is set to false.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 9969, 22192, 0, 0, 0, "maker", "Moby reader",
				"1.0", new UsbConfiguration[] { config }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	/** TLV frame: 02 01 FLEN(3+n) TYPE TLEN(n) DATA LRC 03, LRC = XOR of TYPE, TLEN and DATA. */
	static byte[] tlv(int type, byte[] data) {
		// Nine bytes of framing: 02, 01, two FLEN bytes, TYPE, two TLEN bytes, LRC and 03. For
		// type 0x12 with data {01}, the frame is 02 01 00 04 12 00 01 01 12 03, and the LRC is
		// 12^00^01^01 = 12.
		byte[] f = new byte[data.length + 9];
		f[0] = 2;
		f[1] = 1;
		f[2] = (byte) ((data.length + 3) >> 8);
		f[3] = (byte) (data.length + 3);
		f[4] = (byte) type;
		f[5] = (byte) (data.length >> 8);
		f[6] = (byte) data.length;
		System.arraycopy(data, 0, f, 7, data.length);
		byte lrc = 0;
		// Runs over indices 4 to 6+n, which are TYPE, both TLEN bytes and the data. The leading 02
		// 01 and FLEN are not in the LRC.
		for (int i = 4; i < 7 + data.length; i++) {
			lrc ^= f[i];
		}
		f[7 + data.length] = lrc;
		f[8 + data.length] = 3;
		return f;
	}

	/** The host's 64-byte reports carry count + payload; the peer answers each message. */
	interface Answer {
		/**
		 * Each returned frame is cut into reports by startPeer starting at a fresh report, so two
		 * frames in one array share reports while two list entries do not.
		 */
		List<byte[]> to(byte[] message);
	}

	/** Bytes a message needs, judged from what has arrived so far. */
	interface Framing {
		/**
		 * Returns the total byte count of the message; the peer keeps reading reports while fewer
		 * bytes than this have arrived.
		 */
		int length(byte[] soFar);
	}

	/**
	 * Under 7 bytes the TLEN field has not arrived yet, so MAX_VALUE keeps the peer waiting.
	 * Otherwise it returns 9 + TLEN: the 130-byte command gives 139 bytes, sent as reports of 63,
	 * 63 and 13 payload bytes.
	 */
	static final Framing TLV = m -> m.length < 7 ? Integer.MAX_VALUE : 9 + (((m[5] & 0xff) << 8) | (m[6] & 0xff));
	/**
	 * The required length equals what has arrived, so every report counts as a whole message.
	 */
	static final Framing ONE_REPORT = m -> m.length;

	private void startPeer(final Framing framing, final Answer answer) {
		// Needs the connection recorded by openDevice; called before it, last is null.
		final ShadowUsbDeviceConnection conn = shadowOf(RecordingUsbManager.last);
		peer = new Thread("UsbPeer") {
			@Override
			public void run() {
				try {
					// Bytes the host writes to the OUT endpoint come out of this stream in order.
					InputStream out = conn.getOutgoingDataStream();
					ByteArrayOutputStream msg = new ByteArrayOutputStream();
					byte[] report = new byte[64];
					while (!isInterrupted()) {
						int got = 0;
						// A read may return fewer bytes than asked, so it loops until one full
						// 64-byte report is in hand.
						while (got < 64) {
							int n = out.read(report, got, 64 - got);
							// The end of the stream ends the peer thread.
							if (n < 0) {
								return;
							}
							got += n;
						}
						// Byte 0 of a report is the payload count, at most 63, followed by that
						// many payload bytes; padding after them is dropped.
						msg.write(report, 1, report[0]);
						byte[] m = msg.toByteArray();
						// Keeps the bytes joined so far and waits for the next report until
						// Framing says the message is complete.
						if (m.length < framing.length(m)) {
							continue; // the rest of the message follows in the next report
						}
						// Clears the buffer so the next message starts empty.
						msg.reset();
						// each answer frame starts in a report of its own
						for (byte[] reply : answer.to(m)) {
							// Cuts each reply into 63-byte pieces behind a count byte. The TLV
							// test's reply is a 10-byte progress frame plus a 141-byte answer, 151
							// bytes in all, which goes out as 63, 63 and 25, so the first report
							// also holds the start of the answer.
							for (int pos = 0; pos < reply.length; pos += 63) {
								byte[] in = new byte[64];
								int n = Math.min(63, reply.length - pos);
								in[0] = (byte) n;
								System.arraycopy(reply, pos, in, 1, n);
								// Queues the report for the host's next read on the IN endpoint.
								conn.writeIncomingData(in);
							}
						}
					}
				} catch (Exception e) {
					// the test ends
				}
			}
		};
		peer.start();
	}

	@Test
	public void tlvChannelSendsACommandAndDeliversTheReadersAnswer() throws Exception {
		// With false, the discovery map holds the product name, which the assertion below checks.
		CommunicationManagerBase.setUSBDiscoveryNameType(false);
		// Discovery runs on an instance of its own; the channel opened below is a separate
		// instance.
		Map<String, String> found = ((UsbManager_TLV) CommunicationManagerBase.createInstance(
				CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV, ctx)).startDiscovery(ctx);
		assertEquals(Arrays.asList("Moby reader"), new ArrayList<>(found.values()));
		// back to the default, device names, for the tests that follow in this JVM
		CommunicationManagerBase.setUSBDiscoveryNameType(true);

		manager = CommunicationManagerBase.createInstance(CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV, ctx);
		AudioJackManagerTest.Events events = new AudioJackManagerTest.Events();
		// A null address in duplex mode opens the one registered reader; 0 means success.
		assertEquals(0, manager.openDevice(null, events, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		assertTrue(manager.isConnected());
		final List<byte[]> seen = new ArrayList<>();
		startPeer(TLV, m -> {
			seen.add(m);
			// a progress MESSAGE, then the DATA answer: 90 00 + 130 bytes, sent back to back, so
			// the first report ends with the start of the answer
			byte[] data = new byte[132];
			// data[1] stays 0, so the answer begins 90 00. Bytes 2 to 131 hold their own index,
			// which is why answer[131] is 131.
			data[0] = (byte) 0x90;
			for (int i = 2; i < data.length; i++) {
				data[i] = (byte) i;
			}
			byte[] progress = tlv(0x12, new byte[] { 0x01 });
			byte[] answer = tlv(0x11, data);
			byte[] both = Arrays.copyOf(progress, progress.length + answer.length);
			System.arraycopy(answer, 0, both, progress.length, answer.length);
			return Arrays.asList(both);
		});

		List<Byte> cmd = new ArrayList<>();
		for (int i = 0; i < 130; i++) {
			cmd.add((byte) (i + 1));
		}
		// exchangeData returns 0, and the callback events then arrive in the order sent, progress,
		// receive.
		assertEquals(0, manager.exchangeData(cmd, 5000, events));
		assertEquals("sent", events.next());
		assertEquals("progress", events.next());
		assertEquals("receive", events.next());
		// The delivered answer is the DATA payload alone, 132 bytes with no TLV framing around it.
		byte[] answer = events.data.get(0);
		assertEquals(132, answer.length);
		assertEquals((byte) 0x90, answer[0]);
		assertEquals((byte) 131, answer[131]);
		byte[] expected = new byte[130];
		for (int i = 0; i < 130; i++) {
			expected[i] = (byte) (i + 1);
		}
		// The reader received exactly one frame, the command wrapped as type 0x11.
		assertArrayEquals(tlv(0x11, expected), seen.get(0));

		manager.closeDevice();
		// After closeDevice the manager reports no connection; the second close in tearDown then
		// has nothing open.
		assertFalse(manager.isConnected());
	}

	@Test
	public void hidChannelPassesRawReportsBothWays() throws Exception {
		manager = CommunicationManagerBase.createInstance(CommunicationManagerBase.DeviceCommunicationChannel.USB_HID, ctx);
		AudioJackManagerTest.Events events = new AudioJackManagerTest.Events();
		// An empty address also opens the registered reader on the HID channel.
		assertEquals(0, manager.openDevice("", events, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		final List<byte[]> seen = new ArrayList<>();
		startPeer(ONE_REPORT, m -> {
			seen.add(m);
			return Arrays.asList(new byte[] { (byte) 0x80, 0x01 });
		});
		assertEquals(0, manager.exchangeData(Arrays.asList((byte) 0x80), 5000, events));
		assertEquals("sent", events.next());
		assertEquals("receive", events.next());
		// HID passes the report payload through as it is, with no framing added or removed in
		// either direction.
		assertArrayEquals(new byte[] { (byte) 0x80, 0x01 }, events.data.get(0));
		// The host sent a single report whose count byte is 1 and whose only payload byte is 0x80.
		assertArrayEquals(new byte[] { (byte) 0x80 }, seen.get(0));
	}

	@Test
	public void firmwareDownloadOverHidRunsTheNewProtocolToTheEnd() throws Exception {
		// a UNS file of 5000 bytes: two 4 KB sectors
		byte[] file = new byte[5000];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) (i * 31);
		}
		// The first 16 bytes carry the file tag.
		System.arraycopy("TEST-UNS-FILE   ".getBytes("US-ASCII"), 0, file, 0, 16);
		java.io.File path = new java.io.File(ctx.getFilesDir(), "fw.uns");
		java.nio.file.Files.write(path.toPath(), file);

		manager = CommunicationManagerBase.createInstance(CommunicationManagerBase.DeviceCommunicationChannel.USB_HID, ctx);
		assertEquals(0, manager.openDevice("", new AudioJackManagerTest.Events(), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final List<String> steps = new ArrayList<>();
		// a data frame is iH iL (80|L>>8) L data RC with L = 4 + n
		startPeer(m -> m[0] == 0 ? (m.length < 4 ? Integer.MAX_VALUE : (((m[2] & 0x7f) << 8) | (m[3] & 0xff)) + 1) : m.length, m -> {
			AudioPeer.sleep(30); // the host's reply handler starts a moment after the first send
			switch (m[0] & 0xff) {
			case 0x80:
				steps.add("check");
				return Arrays.asList(new byte[] { (byte) 0x80, 0x01 });
			case 0x70:
				// The info query carries the file length as a big-endian 32-bit value in bytes 3
				// to 6; here it is 5000.
				steps.add("info " + (((m[3] & 0xff) << 24) | ((m[4] & 0xff) << 16) | ((m[5] & 0xff) << 8) | (m[6] & 0xff)));
				// The answer echoes bytes 1 and 2 of the query, followed by FF FF.
				return Arrays.asList(new byte[] { 0x70, m[1], m[2], (byte) 0xFF, (byte) 0xFF });
			case 0x06:
				// A second byte of 0x46 marks the max-length query; any other 0x06 message is
				// taken as start.
				steps.add(m[1] == 0x46 ? "max length" : "start");
				return Arrays.asList(m[1] == 0x46 ? new byte[] { 0x06, 0x46, 0x05 } : new byte[] { 0x06, 0x42 });
			case 0x60:
				steps.add("finish");
				return Arrays.asList(new byte[] { 0x60, 0x05 });
			default:
				// Data frames fall here. rc is the XOR of every byte but the last and is compared
				// with the trailing RC; a mismatch shows up in the steps list and fails the
				// assertion at 292.
				byte rc = 0;
				for (int i = 0; i < m.length - 1; i++) {
					rc ^= m[i];
				}
				steps.add("sector " + m[1] + (rc == m[m.length - 1] ? "" : " bad RC"));
				// Skips iH, iL and the two length bytes, plus the final RC, so the n data bytes
				// are collected in the order they were sent.
				sent.write(m, 4, m.length - 5);
				return Arrays.asList(new byte[] { 0x06, 0x05 });
			}
		});

		// The callbacks may come from another thread; the blocking queue lets the test wait for
		// them with a timeout.
		final java.util.concurrent.LinkedBlockingQueue<String> result = new java.util.concurrent.LinkedBlockingQueue<>();
		final List<String> progress = new ArrayList<>();
		// the way MobyCommunicationAdapter.runDownload does it on USB_HID
		new com.alnolix.download.download().downLoad(manager, path.getPath(), new DownloadCallback() {
			@Override public void onDownloadComplete() { result.add("complete"); }
			@Override public void onDownloadProgress(int current, int total) { progress.add(current + "/" + total); }
			@Override public void onDownloadError(int code) { result.add("error " + code); }
		}, true);
		// poll returns null if no result arrives within 20 seconds, which fails the assertion.
		assertEquals("complete", result.poll(20, java.util.concurrent.TimeUnit.SECONDS));
		// 5000 bytes in 4 KB sectors gives sectors 0 and 1, the second carrying the last 904
		// bytes.
		assertEquals(Arrays.asList("check", "info 5000", "max length", "start", "sector 0", "sector 1", "finish"), steps);
		assertArrayEquals(file, sent.toByteArray());
		// Progress counts sectors, so the last report is 2 of 2.
		assertEquals("2/2", progress.get(progress.size() - 1));
	}

	@Test
	public void firmwareDownloadHearsAReaderThatAnswersAtOnce() throws Exception {
		// 16 tag bytes plus 17 zero bytes, which fit in a single sector 0.
		byte[] file = new byte[33];
		System.arraycopy("MOBY5500-UNS-V72".getBytes("US-ASCII"), 0, file, 0, 16);
		java.io.File path = new java.io.File(ctx.getFilesDir(), "fw33.uns");
		java.nio.file.Files.write(path.toPath(), file);
		final List<String> steps = new ArrayList<>();
		// the reader answers before exchangeData returns, so before a late reply handler could start
		manager = new UsbManager_HID(ctx) {
			@Override
			public boolean isConnected() {
				return true;
			}

			@Override
			public int getCommunicationMode() {
				return 1;
			}

			@Override
			public int exchangeData(List<Byte> sendData, long waittime, CommunicationCallBack callback) {
				byte[] answer;
				switch (sendData.get(0) & 0xff) {
				case 0x80:
					steps.add("check");
					answer = new byte[] { (byte) 0x80, 0x01 };
					break;
				case 0x70:
					// Byte 6 is the low byte of the length, which holds all of 33.
					steps.add("info " + sendData.get(6));
					answer = new byte[] { 0x70, 0, 0, 0, 0 };
					break;
				case 0x06:
					steps.add(sendData.get(1) == 0x46 ? "max length" : "start");
					answer = sendData.get(1) == 0x46 ? new byte[] { 0x06, 0x46, 0x05 } : new byte[] { 0x06, 0x42 };
					break;
				case 0x60:
					steps.add("finish");
					answer = new byte[] { 0x60, 0x05 };
					break;
				default:
					steps.add("sector " + sendData.get(1));
					answer = new byte[] { 0x06, 0x05 };
				}
				callback.onSendOK();
				callback.onReceive(answer);
				return 0;
			}
		};
		final java.util.concurrent.LinkedBlockingQueue<String> result = new java.util.concurrent.LinkedBlockingQueue<>();
		final DownloadCallback callback = new DownloadCallback() {
			@Override public void onDownloadComplete() { result.add("complete"); }
			@Override public void onDownloadProgress(int current, int total) { }
			@Override public void onDownloadError(int code) { result.add("error " + code); }
		};
		// one downloader, on a thread of its own, as MobyCommunicationAdapter runs it on the SDK's runner
		new Thread(() -> {
			com.alnolix.download.download dl = new com.alnolix.download.download();
			// The missing file ends after the check step, with error -4.
			dl.downLoad(manager, path.getPath() + ".missing", callback, true);
			dl.downLoad(manager, path.getPath(), callback, true);
			dl.downLoad(manager, path.getPath(), callback, true);
		}).start();
		// The results come in the order the runs were made.
		assertEquals("error -4", result.poll(10, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals("complete", result.poll(10, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals("complete", result.poll(10, java.util.concurrent.TimeUnit.SECONDS));
		// the missing file ends after the check; the file goes out whole, twice
		assertEquals(Arrays.asList("check", "check", "info 33", "max length", "start", "sector 0", "finish",
				"check", "info 33", "max length", "start", "sector 0", "finish"), steps);
	}

	@Test
	public void silenceTimesOutAndUnplugClosesTheChannel() throws Exception {
		manager = CommunicationManagerBase.createInstance(CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV, ctx);
		AudioJackManagerTest.Events events = new AudioJackManagerTest.Events();
		List<Byte> cmd = Arrays.asList((byte) 0x00, (byte) 0xA4);
		// Before openDevice, exchangeData refuses with -2.
		assertEquals(-2, manager.exchangeData(cmd, 200, events));
		final java.util.concurrent.LinkedBlockingQueue<String> download = new java.util.concurrent.LinkedBlockingQueue<>();
		DownloadCallback dl = new DownloadCallback() {
			@Override public void onDownloadComplete() { download.add("complete"); }
			@Override public void onDownloadProgress(int current, int total) { }
			@Override public void onDownloadError(int code) { download.add("error " + code); }
		};
		// With the channel not open and the file missing, the callback reports -6.
		new com.alnolix.download.download().downLoad(manager, "/no/such/file", dl, true);
		assertEquals("error -6", download.poll(5, java.util.concurrent.TimeUnit.SECONDS));

		// No peer is started in this test, so nothing answers the command sent below.
		assertEquals(0, manager.openDevice(null, events, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		// the reader never answers this command
		assertEquals(0, manager.exchangeData(cmd, 200, events));
		assertEquals("sent", events.next());
		assertEquals("timeout", events.next());

		// unplugged: the adapter's "usb device unpluged" error, then the channel is closed
		UsbDevice device = ((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).getDeviceList().values().iterator().next();
		ctx.sendBroadcast(new android.content.Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		// The broadcast reaches receivers only when the main looper runs, so idle delivers it
		// before the assertions.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("error -10", events.next());
		assertFalse(manager.isConnected());
		// Once closed by the unplug, the channel refuses exchanges with -2 again.
		assertEquals(-2, manager.exchangeData(cmd, 200, events));
	}

	@Test
	public void firmwareDownloadSuspendedByTheApp() throws Exception {
		// Three 4 KB sectors, 0 to 2.
		byte[] file = new byte[3 * 4096];
		System.arraycopy("TEST-UNS-FILE   ".getBytes("US-ASCII"), 0, file, 0, 16);
		java.io.File path = new java.io.File(ctx.getFilesDir(), "fw3.uns");
		java.nio.file.Files.write(path.toPath(), file);
		manager = CommunicationManagerBase.createInstance(CommunicationManagerBase.DeviceCommunicationChannel.USB_HID, ctx);
		assertEquals(0, manager.openDevice("", new AudioJackManagerTest.Events(), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		// Declared final so the peer thread can cancel the same download it serves.
		final com.alnolix.download.download dl = new com.alnolix.download.download();
		final List<String> steps = new ArrayList<>();
		startPeer(m -> m[0] == 0 ? (m.length < 4 ? Integer.MAX_VALUE : (((m[2] & 0x7f) << 8) | (m[3] & 0xff)) + 1) : m.length, m -> {
			AudioPeer.sleep(30);
			switch (m[0] & 0xff) {
			case 0x80:
				return Arrays.asList(new byte[] { (byte) 0x80, 0x01 });
			case 0x70:
				// the reader already holds sector 0 of this file: resume at 1
				return Arrays.asList(new byte[] { 0x70, m[1], m[2], 0x00, 0x01 });
			case 0x06:
				return Arrays.asList(m[1] == 0x46 ? new byte[] { 0x06, 0x46, 0x05 } : new byte[] { 0x06, 0x42 });
			// 0xFF is the suspend message, answered with 06 53.
			case 0xFF:
				steps.add("suspend");
				return Arrays.asList(new byte[] { 0x06, 0x53 });
			default:
				steps.add("sector " + m[1]);
				// the app cancels while the first sector is on its way
				dl.cancelDownload();
				return Arrays.asList(new byte[] { 0x06, 0x05 });
			}
		});
		final java.util.concurrent.LinkedBlockingQueue<String> result = new java.util.concurrent.LinkedBlockingQueue<>();
		dl.downLoad(manager, path.getPath(), new DownloadCallback() {
			@Override public void onDownloadComplete() { result.add("complete"); }
			@Override public void onDownloadProgress(int current, int total) { }
			@Override public void onDownloadError(int code) { result.add("error " + code); }
		}, true);
		// The reader already holds sector 0, so only sector 1 goes out. The cancel made during it
		// leads to suspend, and the download ends with error -14.
		assertEquals("error -14", result.poll(20, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(Arrays.asList("sector 1", "suspend"), steps);
	}
}
