package com.alnolix.emv.comm.api;

import android.media.AudioTrack;

import com.alnolix.audiodriver.comm.decode.SquareDecode;
import com.alnolix.audiodriver.comm.encode.SquareEncode;
import com.alnolix.audiodriver.comm.link.CommPackage;
import com.alnolix.audiodriver.comm.setting.CSetting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A reader on the audio jack: decodes what the phone plays (through PcmTrack) with SquareDecode
 * and the native demodulator, and answers with SquareEncode PCM fed to the phone's AudioRecord.
 */
final class AudioPeer {

	/** AudioTrack whose short[] writes reach the peer (ShadowAudioTrack takes only bytes). */
	@Implements(AudioTrack.class)
	public static class PcmTrack extends ShadowAudioTrack {
		static volatile AudioPeer peer;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			AudioPeer p = peer;
			if (p != null) {
				short[] copy = new short[size];
				System.arraycopy(data, offset, copy, 0, size);
				p.played.add(copy);
			}
			return size;
		}
	}

	/** Answer to one frame from the phone; null: no answer. */
	interface Responder {
		List<byte[]> answer(CommPackage frame);
	}

	final List<CommPackage> received = Collections.synchronizedList(new ArrayList<CommPackage>());
	private final LinkedBlockingQueue<short[]> played = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<short[]> toPhone = new LinkedBlockingQueue<>();
	private final CSetting setting = new CSetting();
	private final SquareEncode encode = new SquareEncode(setting);
	private final Thread worker;
	private volatile boolean stop;
	short peerNumber = 0x1230;

	AudioPeer(final Responder responder) {
		PcmTrack.peer = this;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private short[] pending;
			private int pendingPos;

			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				if (pending == null) {
					pending = toPhone.poll();
					pendingPos = 0;
				}
				if (pending == null) {
					sleep(2);
					java.util.Arrays.fill(buf, offset, offset + size, (short) 0);
					return size;
				}
				int n = Math.min(size, pending.length - pendingPos);
				System.arraycopy(pending, pendingPos, buf, offset, n);
				pendingPos += n;
				if (pendingPos == pending.length) {
					pending = null;
				}
				return n;
			}
		});
		worker = new Thread("AudioPeer") {
			@Override
			public void run() {
				SquareDecode decode = new SquareDecode();
				decode.InitDecoder(setting);
				while (!stop) {
					short[] pcm;
					try {
						// nothing played for a while: the line is quiet
						pcm = played.poll(20, TimeUnit.MILLISECONDS);
						if (pcm == null) {
							pcm = new short[256];
						}
					} catch (InterruptedException e) {
						return;
					}
					decode.DecodeDataStream(pcm);
					byte[] bytes;
					while ((bytes = decode.GetDecodeResult()) != null) {
						CommPackage frame = new CommPackage(bytes);
						received.add(frame);
						List<byte[]> answers = responder.answer(frame);
						if (answers != null) {
							for (byte[] a : answers) {
								send(a);
							}
						}
					}
				}
			}
		};
		worker.start();
	}

	/** The frame bytes as the reader plays them: silence, F2F burst, silence. */
	short[] encode(byte[] frame) {
		int n = encode.LengthOfEncodeData(frame);
		short[] pcm = new short[2000 + n + 2000];
		encode.EncodeData(pcm, 2000, frame, frame.length);
		return pcm;
	}

	void send(byte[] frame) {
		toPhone.add(encode(frame));
	}

	/** A single reader frame; the reader numbers its frames itself. */
	byte[] frame(char type, byte[] data) {
		byte[] f = new CommPackage(data, (byte) type, peerNumber, true).getPackData();
		peerNumber += 8;
		return f;
	}

	static byte[] ack(char type, CommPackage acked) {
		return new CommPackage(null, (byte) type, (short) (acked.getFrameNumber() + 1), true).getPackData();
	}

	void close() {
		stop = true;
		worker.interrupt();
		PcmTrack.peer = null;
		ShadowAudioRecord.clearSource();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
