package com.alnolix.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import com.alnolix.audiodriver.comm.decode.SquareDecode;
import com.alnolix.audiodriver.comm.encode.SquareEncode;
import com.alnolix.audiodriver.comm.encode.SquareEncodeForProtocol;
import com.alnolix.audiodriver.comm.link.CommPackage;
import com.alnolix.audiodriver.comm.setting.CSetting;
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

	/** The 11 bits of each byte: start 0, data LSB first, parity, stop 1. */
	private static byte[] bitsOf(byte[] data, int extra) {
		byte[] bits = new byte[data.length * 11 + extra];
		for (int i = 0; i < data.length; i++) {
			int ones = 0;
			for (int b = 0; b < 8; b++) {
				bits[i * 11 + 1 + b] = (byte) ((data[i] >> b) & 1);
				ones += bits[i * 11 + 1 + b];
			}
			bits[i * 11 + 9] = (byte) (ones & 1);
			bits[i * 11 + 10] = 1;
		}
		return bits;
	}

	@Test
	public void audioLinkFramingRules() {
		// bits to bytes: trailing bits are dropped, a whole number of 11-bit characters is taken
		// as it is, fewer than 11 bits are refused
		byte[] data = { 0x02, 0x44, 0x00, 0x01, 0x00, 0x01, 0x7F };
		byte[] bits = bitsOf(data, 1);
		List<Byte> out = new ArrayList<>();
		assertEquals(0, SquareDecode.Bit2Frame(bits, bits.length, out));
		assertEquals(data.length, out.size());
		out.clear();
		assertEquals(0, SquareDecode.Bit2Frame(bits, 77, out));
		assertEquals(data.length, out.size());
		assertEquals(SquareDecode.BIT_LENGTH_ERROR, SquareDecode.Bit2Frame(bits, 10, new ArrayList<Byte>()));
		// a bad start bit in the first five characters spoils the frame, a bad stop bit later ends it
		byte[] badStart = bits.clone();
		badStart[0] = 1;
		assertEquals(SquareDecode.BIT_INVALID_DATA, SquareDecode.Bit2Frame(badStart, bits.length, new ArrayList<Byte>()));
		byte[] badStop = bits.clone();
		badStop[5 * 11 + 10] = 0;
		out.clear();
		assertEquals(SquareDecode.BIT_ETX_ERROR, SquareDecode.Bit2Frame(badStop, bits.length, out));
		assertEquals(5, out.size());

		// the native demodulator: noise gives nothing; a P frame behind its wake tone, and a
		// frame at another bit width, come back as sent (followed by the 0x05 padding)
		CSetting setting = new CSetting();
		SquareDecode decode = new SquareDecode();
		decode.InitDecoder(setting);
		short[] noise = new short[20000];
		java.util.Random random = new java.util.Random(7);
		for (int i = 0; i < noise.length; i++) {
			noise[i] = (short) (random.nextInt(400) - 200);
		}
		assertEquals(0, decode.DecodeDataStream(noise));
		byte[] p = new CommPackage(new byte[] { 1, 2, 3 }, (byte) 'P', (short) 0, true).getPackData();
		SquareEncodeForProtocol withTone = new SquareEncodeForProtocol(setting);
		short[] pcm = new short[withTone.LengthOfEncodeData(p) + 2000];
		withTone.EncodeData(pcm, 0, p, p.length);
		assertEquals(1, decode.DecodeDataStream(pcm));
		assertArrayEquals(p, Arrays.copyOf(decode.GetDecodeResult(), p.length));
		AudioCommParam slow = new AudioCommParam();
		slow.XCP_setSendBaud((short) 1837);
		SquareEncode slowEncode = new SquareEncode(new CSetting(slow));
		byte[] d = new CommPackage(new byte[] { 9, 8, 7 }, (byte) 'D', (short) 3, true).getPackData();
		pcm = new short[slowEncode.LengthOfEncodeData(d) + 2000];
		slowEncode.EncodeData(pcm, 0, d, d.length);
		assertEquals(1, decode.DecodeDataStream(pcm));
		assertArrayEquals(d, Arrays.copyOf(decode.GetDecodeResult(), d.length));

		// sub-frames: a repeated number is refused (-11), so is a broken LRC (-4); P starts over
		PackageTool rx = new PackageTool();
		CommPackage first = new CommPackage(new byte[] { 9 }, (byte) 'D', (short) 5, true);
		assertEquals(0, rx.AddPack(first));
		assertArrayEquals(new byte[] { 9 }, rx.UnPackData());
		assertEquals(-11, rx.AddPack(new CommPackage(first.getPackData())));
		byte[] broken = new CommPackage(new byte[] { 9 }, (byte) 'D', (short) 6, true).getPackData();
		broken[6] ^= 1;
		assertEquals(-4, rx.AddPack(broken));
		assertEquals(0, rx.AddPack(new CommPackage(new byte[] { 0 }, (byte) 'P', (short) 5, true)));
	}
}
