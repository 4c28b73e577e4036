package com.alnolix.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import com.alnolix.audiodriver.comm.link.CommPackage;
import com.alnolix.audiodriver.comm.setting.AudioCommParam;
import com.alnolix.audiodriver.comm.link.PackageTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPeer.PcmTrack.class)
public class AudioJackManagerTest {

	private AudioPeer peer;
	private AudioJackManager manager;

	@After
	public void tearDown() {
		if (manager != null) {
			manager.closeResource();
		}
		if (peer != null) {
			peer.close();
		}
	}

	static final class Events implements CommunicationCallBack {
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
		final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());

		@Override public void onSendOK() { queue.add("sent"); }
		@Override public void onReceive(byte[] d) { data.add(d); queue.add("receive"); }
		@Override public void onProgress(byte[] d) { queue.add("progress"); }
		@Override public void onTimeout() { queue.add("timeout"); }
		@Override public void onError(int code, String msg) { queue.add("error " + code); }

		String next() throws InterruptedException {
			String e = queue.poll(20, TimeUnit.SECONDS);
			return e == null ? "none" : e;
		}
	}

	/** The reader: answers P and S with the same type, ACKs data and answers it with 90 00 + data. */
	private AudioPeer startReader() {
		final AudioPeer[] self = new AudioPeer[1];
		final PackageTool unpack = new PackageTool();
		self[0] = new AudioPeer(frame -> {
			switch (frame.getFrameType()) {
			case 'P':
				unpack.AddPack(frame);
				return Arrays.asList(self[0].frame('P', new byte[] { 0 }));
			case 'S':
			case 'C':
				return Arrays.asList(self[0].frame((char) frame.getFrameType(), new byte[] { 0 }));
			case 'D':
				if (unpack.AddPack(frame) != 0) {
					return Arrays.asList(AudioPeer.ack('A', frame));
				}
				byte[] in = unpack.UnPackData();
				byte[] out = new byte[in.length + 2];
				out[0] = (byte) 0x90;
				System.arraycopy(in, 0, out, 2, in.length);
				return Arrays.asList(AudioPeer.ack('A', frame), self[0].frame('D', out));
			default:
				return null;
			}
		});
		return self[0];
	}

	@Test
	public void calibrationSettlesOnTheFirstParameterSetTheReaderAnswers() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		peer = startReader();
		manager = new AudioJackManager(ctx);
		final LinkedBlockingQueue<CommParameter> done = new LinkedBlockingQueue<>();
		final int[] result = { 99 };
		final List<Double> progress = Collections.synchronizedList(new ArrayList<Double>());

		assertTrue(manager.calibrateCommParameter("", new CalibrateParamCallback() {
			@Override public void onProgress(double rate) { progress.add(rate); }
			@Override public void onInformation(String info) { }
			@Override public void onComplete(int r, CommParameter params) {
				result[0] = r;
				done.add(params);
			}
		}));
		CommParameter params = done.poll(60, TimeUnit.SECONDS);
		assertEquals(0, result[0]);
		AudioCommParam chosen = params.getAudioCommParam();
		assertEquals(3675, chosen.XCP_getRecvBaud());
		assertEquals(1000, chosen.XCP_getVoltage());
		assertEquals(44100, chosen.XCP_getPlaySampleFrequency());
		assertEquals(512, chosen.XCP_getFrameLength());
		// at least ten 512-byte test frames were answered (a frame is resent when a late answer
		// of the previous one comes first); progress ends at its total
		int testFrames = 0;
		synchronized (peer.received) {
			for (CommPackage f : peer.received) {
				if (f.getFrameType() == 'D' && f.getFrameLength() == 512) {
					testFrames++;
				}
			}
		}
		assertTrue(testFrames >= 10);
		assertEquals(Collections.max(progress), progress.get(progress.size() - 1), 0.0);
	}

	@Test
	public void commandFrameGoesOutAsPcmAndReplyPcmComesBackAsBytes() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		peer = startReader();
		manager = new AudioJackManager(ctx);
		Events events = new Events();

		assertEquals(0, manager.openDevice("", events, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
		assertTrue(manager.isConnected());
		assertEquals('P', peer.received.get(0).getFrameType());

		// 600 bytes go out as three sub-frames of at most 256 bytes
		List<Byte> command = new ArrayList<>();
		for (int i = 0; i < 600; i++) {
			command.add((byte) (i * 7));
		}
		assertEquals(0, manager.exchangeData(command, 20000, events));
		assertEquals("sent", events.next());
		assertEquals("receive", events.next());
		byte[] reply = events.data.get(0);
		assertEquals(602, reply.length);
		assertEquals((byte) 0x90, reply[0]);
		for (int i = 0; i < 600; i++) {
			assertEquals((byte) (i * 7), reply[i + 2]);
		}
		int dataFrames = 0;
		synchronized (peer.received) {
			for (CommPackage f : peer.received) {
				if (f.getFrameType() == 'D') {
					dataFrames++;
				}
			}
		}
		assertEquals(3, dataFrames);

		manager.closeDevice();
		assertTrue(!manager.isConnected());
	}
}
