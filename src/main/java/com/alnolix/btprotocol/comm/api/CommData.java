/*
 * Holds one serial message: a type byte, an optional payload list, a sequence number and a flag
 * telling whether this message ends a multi-frame send.
 */
package com.alnolix.btprotocol.comm.api;

import java.util.List;

/**
 * 
 * 类说明：
 *  定义串口数据结构包含类型和Frame
 * 
 */
public class CommData {
	private byte Type = (byte)0x41;    // 类型
	private List<Byte> Data = null;;   // 数据(Frame)
	private int    	mFrameNum;  // 表示发送队列CommData的序列号。
	private boolean mFrameOver; // 表示是否已经发送完数据队列CommData（多个Frame可以组合成一个CommData)
	public CommData(byte Type,List<Byte> Data) {
		this.Type = Type;
		// Types 0x41 and 0x4E never keep a payload, so the Data argument is dropped for them.
		// setData can still attach one later.
		if(Type == (byte)0x41 || Type == (byte)0x4E)
			this.Data = null;
		else
			this.Data = Data;
	}
	public CommData() {
		this.Type = (byte)0x41;    //A
		this.Data = null;          //default value
	}
	public byte getType() {
		return Type;
	}
	public void setType(byte type) {
		Type = type;
	}
	public void setData(List<Byte> data) {
		Data = data;
	}
	public List<Byte> getData() {
		return Data;
	}
	public int getFrameNum() {
		return mFrameNum;
	}
	public void setFrameNum(int mFrameNum) {
		this.mFrameNum = mFrameNum;
	}

	public boolean isFrameOver() {
		return mFrameOver;
	}
	public void setFrameOver(boolean mFrameOver) {
		this.mFrameOver = mFrameOver;
	}


	
	
}
