/*
 * Turns recorded audio samples into decoded byte blocks. DecodeDataStream hands the samples to the
 * native Wave2Cmd, which fills the shared command buffer with bits. Bit2Frame then checks those
 * bits in 11-bit groups and collects one byte per group. Each fully valid command becomes one byte
 * array in a queue that callers drain with GetDecodeResult. InitDecoder must run first with the
 * record settings; it resets the first-call flag and empties the working list and the queue. The
 * stateful methods are synchronized because they share the command buffer, the frame list and the
 * queue.
 */
package com.alnolix.audiodriver.comm.decode;

import com.alnolix.audiodriver.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SquareDecode extends Decode {

	/**
	 * Passed to Wave2Cmd as 1 until the first native call, and again after each InitDecoder;
	 * DecodeDataStream sets it to 0, so the flag carries across calls.
	 */
	protected int mFirst = 1;
	protected int mSamplePerBit = 0;
	/**
	 * Working list of bytes for the command being checked; Bit2Frame appends to it and
	 * DecodeDataStream clears it after every command.
	 */
	protected List<Byte> frame;
	// 数据数组
	protected byte mCmdBuffer[];// 解码命令
	/**
	 * Holds only the blocks from the latest DecodeDataStream call, because each call clears it
	 * first.
	 */
	protected Queue<byte[]> mDecodeResult;// 解码结果
	protected native_WaveData mNativeWaveData = null;
	protected native_Command mNativeCommand = null;

	static {
		// If the native library fails to load, the error is only printed, so construction still
		// succeeds and the first Wave2Cmd call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("mobymposaudio");
		} catch (UnsatisfiedLinkError err) {
			err.printStackTrace();
		}
	}

	/***************************************************
	 * 枚举返回结果
	 ***************************************************/
	public static final int SUCCESS = 0;
	/**
	 * Codes returned by Bit2Frame; SUCCESS means every 11-bit group in the command passed.
	 */
	public static final int BIT_LENGTH_ERROR = -6;
	public static final int BIT_INVAILEDCHAR_ERROR = -7;// 非法字符
	public static final int BIT_STX_ERROR = -8;// STX错
	public static final int BIT_LRC_ERROR = -9;// LRC错
	public static final int BIT_ETX_ERROR = -10;// ETX错
	public static final int BIT_INVALID_DATA = -11;// 非法数据

	/***************************************************
	 * 枚举异常
	 ***************************************************/
	protected final static int TRANS_SUCCESS = 0;

	/**
	 * Codes expected back from the native Wave2Cmd; DecodeDataStream throws on -4, -5 and -6, and
	 * passes over other nonzero codes such as -1 to -3.
	 */
	protected final static int TRANS_ERROR_NOT_OVER = -1 + TRANS_SUCCESS;
	protected final static int TRANS_ERROR_ALREADY_OVER = -2 + TRANS_SUCCESS;
	protected final static int TRANS_ERROR_HAS_NOISE = -3 + TRANS_SUCCESS;
	protected final static int TRANS_ERROR_MALLOC_MEMORY = -4 + TRANS_SUCCESS;
	protected final static int TRANS_ERROR_WAVDATA_EXCEED = -5 + TRANS_SUCCESS;
	protected final static int TRANS_ERROR_PARAMS_INVALID = -6 + TRANS_SUCCESS;

	/***************************************************
	 * 构造函数
	 ***************************************************/
	public SquareDecode() {

		// 配置
		mCmdBuffer = new byte[10 * 1024];// 解码命令，10KB
		// Bit2Frame reads mCommand and mCmdLength from this object after each Wave2Cmd call; Java
		// only ever sets the length to 0, so any other value comes from the native call.
		mNativeCommand = new native_Command(mCmdBuffer, mCmdBuffer.length);
		frame = new ArrayList<Byte>();
		// 数据数组
		mDecodeResult = new LinkedList<byte[]>();
	}

	@Override
	public synchronized void InitDecoder(CSetting setting) {
		mFirst = 1;
		// Samples per bit from the record settings, e.g. 44100 / 2000 = 22 with integer division.
		mSamplePerBit = setting.getRecordSampleRate() / setting.getRecordBaudRate();

		// Drops partial bytes and unread results left from a previous session.
		frame.clear();
		mDecodeResult.clear();
	}

	/**********************************************
	 * 解码一串数字信号
	 **********************************************/
	@Override
	public synchronized int DecodeDataStream(short[] stream) {
		// Starts at position 0; no Java code moves mDataPos afterwards, so the loop below ends
		// only once the native call has advanced it to the end.
		native_WaveData native_Wave = new native_WaveData(stream, stream.length, 0);
		int ret;
		// Results not yet polled from the previous call are discarded, so the return value counts
		// only blocks from this stream.
		mDecodeResult.clear();// 清空
		while (native_Wave.mDataPos < native_Wave.mDataLength) {
			ret = Wave2Cmd(native_Wave, mFirst, mNativeCommand);
			mFirst = 0;
			if (ret == TRANS_ERROR_PARAMS_INVALID) {
				throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_PARAMS_INVALID.");
			} else if (ret == TRANS_ERROR_WAVDATA_EXCEED) {
				throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_WAVDATA_EXCEED.");
			} else if (ret == TRANS_ERROR_MALLOC_MEMORY) {
				throw new OutOfMemoryError("SquareDecode : TRANS_ERROR_MALLOC_MEMORY.");
			} else if (ret == 0) {
				// A block is kept only when Bit2Frame returns 0; on any error, the bytes it
				// already appended are dropped by the clear below.
				int iResult = Bit2Frame(mNativeCommand.mCommand, mNativeCommand.mCmdLength, frame);
				if (iResult == 0) {
					{
						byte[] block = new byte[frame.size()];
						Iterator<Byte> iter = frame.iterator();
						int tt = 0;
						while (iter.hasNext()) {
							block[tt++] = iter.next();
						}
						// Queued in decode order, so GetDecodeResult hands out blocks oldest
						// first.
						mDecodeResult.offer(block);
					}

				}

				// Clearing after every command, valid or not, keeps bytes from one command out of
				// the next.
				frame.clear(); // 释放转换缓存器
			}
		}
		// Can be 0 when no command in the stream was valid.
		return mDecodeResult.size();
	}


	/***************************************************
	 * 获取解码队列
	 ***************************************************/
	@Override
	public synchronized byte[] GetDecodeResult() {
		// Returns null once the queue is empty.
		return mDecodeResult.poll();
	}

	/***************************************************
	 * 注释：命令比特流转换为帧
	 * byte cmd[]：命令，int cmd_length：命令长度，List<Byte> frame：解码结果
	 ***************************************************/

	public static int Bit2Frame(byte cmd[], int cmd_length, List<Byte> frame) {
		// Each 11-bit group is one character: bit 0 must be 0, bits 1 to 8 carry the data least
		// significant bit first, and bit 10 must be 1. One byte per group is appended to frame
		// until a group fails.
		byte one_frame[] = new byte[11];// 解码后一帧块，11个bit
		byte uCharacter = 0;
		int length = 0;
		int pos_src = 0;
		int end = 0;
		int total_1 = 0;
		byte cStop;
		int parity;
		int bRC = 0;

		// An empty command is rejected before any rounding.
		if (cmd_length == 0) {
			return BIT_LENGTH_ERROR;
		}
		// 命令长度不足11时，length保持为0
		if (cmd_length >= 11) {
			// Trailing bits that do not fill a whole group are ignored, e.g. 25 bits round down to
			// 22, giving two characters.
			length = cmd_length - cmd_length % 11;
		}

		// Inputs under 11 bits leave length at 0 and are rejected here.
		if (length == 0 || (length % 11 != 0)) {
			return BIT_LENGTH_ERROR;
		}

		// 从结果队列中获取命令，并解码
		end = pos_src + length;

		while (pos_src < end) {
			uCharacter = (byte) 0;
			total_1 = 0;
			// 停止位
			cStop = (byte) 0;
			// 校验位
			parity = 0;

			// The rounding above guarantees at least 11 bits remain from pos_src.
			System.arraycopy(cmd, pos_src, one_frame, 0, 11);

			bRC = 0;
			// 检查一帧数据
			for (int iPtr = 0; iPtr < 11; iPtr++) {

				if (iPtr == 0) {
					if (one_frame[iPtr] != 0) {
						bRC = BIT_STX_ERROR;
						break;
					} else {
						continue;
					}
				}
				if (iPtr == 9) {
					parity = total_1 % 2;
					if (parity == 1) {
						continue;
					} else {
						cStop = one_frame[iPtr];
						if (cStop != 0 && parity == 1 && cStop != 1) {
							bRC = BIT_LRC_ERROR;
							break;
						} else {
							continue;
						}
					}
				}
				// Index 10 must hold 1, otherwise the group fails with BIT_ETX_ERROR.
				if (iPtr == 10) {
					if (one_frame[iPtr] != 1) {
						bRC = BIT_ETX_ERROR;
						break;
					} else {
						continue;
					}
				}

				// Only indices 1 to 8 reach here; a 1 at index i sets bit i - 1, e.g. ones at
				// indices 1 and 3 give 0x05.
				if (one_frame[iPtr] == 1) {
					total_1 = total_1 + 1;
					uCharacter = (byte) (uCharacter | (1 << (iPtr - 1)));

				}
			}

			// The first failing group stops decoding; bytes from earlier groups stay in frame.
			if (bRC != 0) {
				break;
			}
			frame.add(uCharacter);
			pos_src += 11;
		}

		// pos_src advances 11 per accepted group, so a failure within the first five groups
		// (pos_src 0 to 44) becomes BIT_INVALID_DATA, while later failures keep their specific
		// code.
		if (bRC != 0 && pos_src < 50) {
			// 结果全部无效
			bRC = BIT_INVALID_DATA;
		}
		return bRC;
	}

	/**********************************************
	 * 一串数字信号转命令
	 **********************************************/
	private native int Wave2Cmd(native_WaveData wave, int iWave2Cmd_First2Head,
			native_Command command);

	/***************************************************
	 * native_WaveData, C结构体对应的类
	 ***************************************************/

	public class native_WaveData {
		public short[] mWaveData;// 放置的数据流
		public int mDataLength = 0;// 数据长度
		public int mDataPos = 0;// 当前位置

		public native_WaveData(short[] wave, int length, int pos) {
			mWaveData = wave;
			mDataLength = length;
			mDataPos = pos;
		}
	}

	/***************************************************
	 * native_Command, C结构体对应的类
	 ***************************************************/
	public class native_Command {
		public byte[] mCommand;// 放置的数据流
		public int mCmdLength;// 数据长度

		public native_Command(byte[] cmd, int max_length) {
			mCommand = cmd;
			mCmdLength = 0;
		}
	}

}
