/*
 * Holds the fields of one wire frame and serialises them, either to a byte array or to a byte
 * list, in the same order: start byte, type, two-byte number, two-byte length, data, LRC, end
 * byte, then any extension bytes. Values are written exactly as set; neither the length nor the
 * LRC is computed here.
 */
package com.alnolix.btprotocol.comm.api;

import java.util.ArrayList;
import java.util.List;

public class CommFrame {
	private byte frameSTX = 0;   	 
	private byte frameETX = 0; 				
	private int frameNumber = 0;   			
	private short frameLength = 0; 		
	private byte frameType= 0;
	private byte frameLRC = 0;
	private List<Byte> frameData = null;
	private List<Byte> frameExtension = null;
	public CommFrame() {

	}

	public byte getFrameType() {
		return frameType;
	}
	public void setFrameType(byte type) {
		frameType = type;
	}

	public int getFrameNumber() {
		return frameNumber;
	}
	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public short getFrameLength() {
		return frameLength;
	}
	public void setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	public byte getFrameLRC() {
		return frameLRC;
	}
	public void setFrameLRC(byte lRC) {
		frameLRC = lRC;
	}

	public byte getSTX() {
		return frameSTX;
	}
	public void setSTX(byte sTX) {
		frameSTX = sTX;
	}

	public byte getETX() {
		return frameETX;
	}
	public void setETX(byte eTX) {
		frameETX = eTX;
	}

	public List<Byte> getFrameExtension() {
		return frameExtension;
	}
	public void setFrameExtension(List<Byte> frameExtension) {
		this.frameExtension = frameExtension;
	}

	public List<Byte> getFrameData() {
		return frameData;
	}
	public void setFrameData(List<Byte> frameData) {
		this.frameData = frameData;
	}

	public byte[] toByteArray(){
		byte[] BArray ;
		int size=0;
		int listindex=0;
		int arrayindex=0;
		if( frameExtension != null){
			size+=frameExtension.size();
		}
		if( frameData != null){
			size+=frameData.size();
		}
		
		// Eight fixed bytes come on top of data and extension, so 3 data bytes and no extension
		// give an 11-byte array.
		size+=8;
		BArray = new byte[size];
		
		BArray[arrayindex++]= frameSTX;
		BArray[arrayindex++] = frameType;
		// Only the low 16 bits of frameNumber are written, high byte first. 0x1234 gives 0x12,
		// 0x34, while 0x12345 gives 0x23, 0x45 with the top bits dropped.
		BArray[arrayindex++] = (byte)((frameNumber>>8)&0xff);
		BArray[arrayindex++] = (byte)(frameNumber&0xff);
		// frameLength is a short, and each mask keeps one byte, so -1 is written as 0xFF, 0xFF.
		BArray[arrayindex++] = (byte)((frameLength>>8)&0xff);
		BArray[arrayindex++] = (byte)(frameLength&0xff);
		if(frameData != null){
			while(listindex < frameData.size()){
				BArray[arrayindex++]=frameData.get(listindex++);
			}
		}
		// LRC and ETX follow the data, and extension bytes come after the end byte.
		BArray[arrayindex++]= frameLRC;
		BArray[arrayindex++]= frameETX;
		if(frameExtension != null){
			listindex = 0 ;
			while(listindex < frameExtension.size()){
				BArray[arrayindex++]=frameExtension.get(listindex++);
			} 
		}
		return BArray;
	}
	
	
	public List<Byte> toByteList(){
		List<Byte> BList ;
		int Listsize=8;
		if( frameExtension != null){
			Listsize += frameExtension.size();
		}
		if( frameData != null){
			Listsize+=frameData.size();
		}
		// Uses the same layout as toByteArray, in a new list presized to the final byte count.
		BList = new ArrayList<Byte> (Listsize);
				
		BList.add(frameSTX);
		BList.add(frameType);
		BList.add(Byte.valueOf((byte) ((frameNumber>>8)&0xff)));
		BList.add(Byte.valueOf((byte) (frameNumber&0xff)));
		BList.add(Byte.valueOf((byte) ((frameLength>>8)&0xff)));
		BList.add(Byte.valueOf((byte) (frameLength&0xff)));
		if(frameData != null){
			BList.addAll(frameData);
		}
		BList.add(Byte.valueOf(frameLRC));
		BList.add(Byte.valueOf(frameETX));
		
		if(frameExtension != null){
			BList.addAll(frameExtension);
		}
		return BList;
	}

	
	
}
