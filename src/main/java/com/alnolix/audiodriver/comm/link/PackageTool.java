/*
 * Splits outgoing data into numbered CommPackage frames and reassembles incoming frames into one
 * byte array, using a single list for both directions. PackData clears the list, cuts the data
 * into mPackSize pieces numbered from mPackNum, and stores an LRC over the whole set in the last
 * piece; GetPackCount and GetPackByIndex then hand the frames out. On the receiving side, AddPack
 * checks the sequence and the LRC before appending a frame. IsUnPack reports when the last stored
 * frame has ETX 3, and UnPackData joins the stored frames and clears them. Because the list is
 * shared, packing while a reception is in progress discards the frames received so far.
 */
package com.alnolix.audiodriver.comm.link;

import java.util.ArrayList;
import java.util.List;

public class PackageTool implements IToolPack, IToolUnPack, IToolPackContext
{
	private static final String LOG_FILENAME			= "I-PackageTool.txt";
	
	/**
	 * Holds either the frames made by PackData or the frames AddPack has accepted so far;
	 * ResetContext, PackData and a gap in the sequence all clear it.
	 */
	protected List<CommPackage> mPackList=new ArrayList<CommPackage>();                     //分包数据包链表
	protected int mPackSize=256;											//分包大小
	/**
	 * When sending, this is the number given to the next frame; when receiving, it is the number
	 * of the last accepted frame, which AddPack compares against.
	 */
	protected short mPackNum=0;												//下一个包序号

	
	/**默认构造函数，设置每个分包的最大大小为256
	 */
	public PackageTool()
	{
	}
	/**
	 * @param packSize 设置每个分包的最大大小
	 */
	public PackageTool(int packSize)
	{
		SetPackSize(packSize);
	}

	//////////////////////////////////////////////////////////////
	//分包设置函数
	//////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolPack#SetPackSize(int)
	 */
	@Override
	public void SetPackSize(int packSize)
	{
		mPackSize=packSize;
	}
	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolPack#GetPackSize()
	 */
	@Override
	public int GetPackSize()
	{
		return mPackSize;
	}

	//////////////////////////////////////////////////////////////
	//包序号设置函数
	//////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolPackContext#ResetContext()
	 */
	@Override
	public void ResetContext()
	{
		mPackList.clear();
		mPackNum=0;
	}
	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolPackContext#SetPackNum(short)
	 */
	@Override
	public void SetPackNum(short packNum)
	{
		mPackNum = packNum;
	}
	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolPackContext#GetPackNum()
	 */
	@Override
	public short GetPackNum()
	{
		return mPackNum;
	}

	//////////////////////////////////////////////////////////////
	//校验和NextNumber计算函数
	//////////////////////////////////////////////////////////////
	/**计算链表数据分包的LRC校验(适用于(PackData函数)在数据分包处理时)
	 * @param packArr	所有分包数据的链表
	 * @return			校验值
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packArr) 
	{
		// XORs together the first frame's number bytes and type, the data LRC of every frame, and
		// the two low bytes of the summed frame lengths; an empty list gives 0. The receiving
		// overload below builds the same value so both ends can agree.
		int len = packArr.size();
		byte lrc = 0;

		if (len > 0)
		{
			short nxtNum = packArr.get(0).getFrameNumber();
			lrc ^= (byte)((byte)(nxtNum & 0xFF) ^ (packArr.get(0).getFrameType()) ^ (byte)((nxtNum >> 8) & 0xFF));
			
			int totLen = 0;
			for (int i = 0; i < packArr.size(); ++i)
			{
				totLen += packArr.get(i).getFrameLength();
				lrc ^= packArr.get(i).CalcLRC(packArr.get(i).getFrameData(),0, packArr.get(i).getFrameData().length);
			}
			// Only the low 16 bits of the total length enter the check; for example, 600 bytes
			// (0x258) contributes 0x58 ^ 0x02.
			lrc ^= (byte)(totLen & 0xFF) ^ (byte)((totLen >> 8) & 0xFF);
		}
		
		return lrc;
	}
	/**计算链表数据包的LRC校验(适用于(AddPack函数)在验证时)
	 * @param packArr	所有分包数据的链表
	 * @param pack		需要计算LRC的数据包
	 * @return			校验值
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packArr, CommPackage pack)
	{
		// Recomputes the sender's LRC over the stored frames plus the incoming one. The number
		// comes from the first stored frame, or from pack when nothing is stored, and the type
		// always comes from pack.
		int totLen=pack.getFrameLength();
		short nxtNum=pack.getFrameNumber();
		byte lrc=pack.CalcLRC(pack.getFrameData(),0,pack.getFrameData().length);
		
		if (packArr.size() > 0)
		{
			nxtNum = packArr.get(0).getFrameNumber();
			for (int i = 0; i < packArr.size(); ++i)
			{
				totLen += packArr.get(i).getFrameLength();
				lrc ^= packArr.get(i).CalcLRC(packArr.get(i).getFrameData(),0,packArr.get(i).getFrameData().length);
			}
		}

		lrc ^= pack.getFrameType() ^ (byte)((nxtNum >> 8) & 0xFF) ^ (byte)(nxtNum & 0xFF) ^ (byte)((totLen >> 8) & 0xFF) ^ (byte)(totLen & 0xFF);

		return lrc;
	}

	/**
	 * Builds the LRC of a standalone frame: the data LRC over its first len bytes XORed with the
	 * type, the two number bytes and the two length bytes.
	 */
	protected byte CalcLRCForSingleFrame(CommPackage pack)
	{
		byte type=pack.getFrameType();
		short num=pack.getFrameNumber();
		int len=pack.getFrameLength();
		
		byte frameLRC=pack.CalcLRC(pack.getFrameData(),0,len);		//原始数据校验
		
		byte headLRC = (byte)(type ^ 0 ^ (byte)((num >> 8) & 0xFF) ^ (byte)(num & 0xFF) ^ (byte)((len >> 8) & 0xFF) ^ (byte)(len & 0xFF)); //头部校验
		
		frameLRC = (byte) (frameLRC ^ headLRC);

		return frameLRC;
	}

	//////////////////////////////////////////////////////////////
	//数据分包和合包函数
	//////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolPack#PackData(byte, byte[])
	 */
	@Override
	public int PackData(byte dataType, byte[] data)
	{
		mPackList.clear();
		
		// A null payload yields one end frame with no data and no LRC set; an empty array gives
		// packCount 0 and an empty list.
		if (data == null)
		{
			CommPackage pack = new CommPackage(null,dataType ,mPackNum ,true);
	
			mPackList.add(pack);
		}
		else
		{
			boolean isEnd = false;

			// Ceiling division: 600 bytes at size 256 gives 3 frames, two full ones and a last one
			// of 600 % 256 = 88 bytes. For 512 bytes the remainder is 0, so the last frame is a
			// full 256.
			int packCount = (data.length + mPackSize - 1) / mPackSize;              //总包个数
			int lastPackCount = packCount - 1;                  			//最后一个包之前的完整包个数
			int lastPackSize = data.length % mPackSize;                     //最后一个包数据长度

			if (lastPackSize == 0)
			{
				lastPackSize = mPackSize;
			}

			for (int i = 0; i < lastPackCount; i++)
			{
				byte dataTmp[]=new byte[mPackSize];
				
				System.arraycopy(data, (i * mPackSize), dataTmp, 0, mPackSize);
				
				CommPackage pack = new CommPackage(dataTmp,dataType ,mPackNum ,isEnd);
				
				mPackList.add(pack);
				
				// Numbers keep rising across calls, so successive messages carry continuing frame
				// numbers until SetPackNum or ResetContext changes them.
				mPackNum++;
			}

			if (packCount > 0)
			{
				isEnd = true;
				byte dataTmp[]=new byte[lastPackSize];
				System.arraycopy(data, lastPackCount * mPackSize, dataTmp, 0, lastPackSize);
				CommPackage pack =new CommPackage(dataTmp,dataType ,mPackNum ,isEnd);
				mPackList.add(pack);
				mPackNum++;

				// The LRC covers the data of every frame, so it is computed once all frames exist
				// and is stored only in the last one.
				byte lrc = CalcLRCForPacks(mPackList);
				mPackList.get(mPackList.size()-1).setFrameLRC(lrc);
			}
		}

		return mPackList.size();
	}
	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolPack#GetPackCount()
	 */
	@Override
	public int GetPackCount()
	{
		return mPackList.size();
	}
	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolPack#GetPackByIndex(int)
	 */
	@Override
	public CommPackage GetPackByIndex(int index)
	{
		// Any index at or past the end returns null.
		if (index < mPackList.size())
		{
			return mPackList.get(index);
		}
		else
		{
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.alnolix.audiodriver.comm.link.IToolUnPack#UnPackData()
	 */
	@Override
	public byte[] UnPackData()
	{
		byte[] data = null;
		
		do
		{
			// Returns null when nothing is stored or the last frame lacks ETX 3, leaving the list
			// untouched so more frames can arrive.
			if (mPackList.size() <= 0)
			{
				break;
			}
	
			//最后一个包的ETX为3时才可合包
			if (mPackList.get(mPackList.size() - 1).getETX() != 3)
			{
				break;
			}
	
			short len;
	
			// A last frame of type 65 or 78 is returned alone as a copy of its data, and only that
			// frame is removed.
			if (65==mPackList.get(mPackList.size() - 1).getFrameType() ||
					78==mPackList.get(mPackList.size() - 1).getFrameType())
			{
				
				byte[] frameData = mPackList.get(mPackList.size() - 1).getFrameData();
				
				if (frameData != null)
				{
					data=frameData.clone();
				}
				else
				{
					data = null;
				}
				
				
				mPackList.remove(mPackList.size() - 1);
				return data;
			}
	
			// The total assumes every frame but the last is as long as the first; for example, 256
			// * 2 + 88 = 600 for three frames. The value is held in a short.
			len = (short) (mPackList.get(0).getFrameLength() * (mPackList.size() - 1));
			 // 合包
			len+=mPackList.get(mPackList.size() - 1).getFrameLength();
			
			data = new byte[len];
			
			int offset=0;
			for (int i = 0; i < mPackList.size(); i++)
			{
				System.arraycopy(mPackList.get(i).getFrameData(), 0, data, offset, mPackList.get(i).getFrameData().length);
				offset+=mPackList.get(i).getFrameData().length;
			}
			
			// Clearing the list afterwards means each reassembled message is returned only once.
			mPackList.clear();
		} while (false);

		return data;
	}

	/**添加一个数据包到不完整数据包链表中
	 * @param pack  带验证的包
	 * @return  错误码
	 */
	@Override
	public int AddPack(CommPackage pack)
	{
		// Errors other than -10 from the frame itself are passed straight back; a -10 is carried
		// on and is accepted below only together with ETX 23.
		int err=pack.GetLastError();
		//除-10以外的错误直接返回
		if( (0!=err)&& (-10!=err)){
			return err;
		}
		
		//与当前包序号的差值
		short realNum = (short)(pack.getFrameNumber() - mPackNum);
		
		// The number difference is cast to short, so it wraps: after 32767, a frame numbered
		// -32768 still counts as +1. Type 80 discards any partial message and forces realNum to 1,
		// so the frame is treated as new whatever its number.
		if(pack.getFrameType()==80)
		{
			mPackList.clear();
			realNum=1;
		}
		else if(pack.getFrameType()==65
				||pack.getFrameType()==78)
		{	//短包
			// Types 65 and 78 skip sequence tracking. They are checked with the single-frame LRC,
			// appended on a match and rejected with -4 otherwise, and mPackNum is not changed.
			byte frameLRC=CalcLRCForSingleFrame(pack);
			if(frameLRC== pack.getFrameLRC())
			{
				mPackList.add(pack);
				return 0;
			}
			else
			{
				return -4;
			}
		}
		
		// A frame whose number equals mPackNum repeats the last accepted one and gets -11.
		if(realNum!=0)
		{
			// Any step other than +1 while frames are stored means a frame was lost, so the
			// partial message is dropped and this frame starts a new one.
			if (mPackList.size() > 0 && ((short)(pack.getFrameNumber() - mPackNum)) != 1)
			{
				mPackList.clear();
			}
			
			if (pack.getETX() == 3 && 0==err)
			{
				// A final frame must match the LRC over the stored frames plus itself. On -4 it is
				// not stored and mPackNum stays the same, so IsUnPack remains false.
				byte lrc = CalcLRCForPacks(mPackList, pack);
				
				if (lrc != pack.getFrameLRC())
				{
					return -4;
				}
	
				mPackNum = pack.getFrameNumber();
	
				mPackList.add(pack);
			}
			else if ( pack.getETX() == 23 
					&& -10==err)
			{
				// An intermediate frame (ETX 23 with status -10) is stored without an LRC check,
				// and the caller gets -10.
				mPackNum = pack.getFrameNumber();
				mPackList.add(pack);
				return -10;
			}
			else
			{
				// Any other pairing of ETX and status, such as ETX 3 with -10, ends the call with
				// this exception.
				throw new IllegalStateException("PackageTool:AddPack ETX state ["+pack.getETX()+"] or CommPackage state ["+err+"] is wrong.");
			}
		}
		else
		{
			return -11;
		}

		return 0;
	}
	
	/**
	 *添加一个数据包到不完整数据包链表中
	 * @param payload 原始包数据
	 * @return  错误码
	 */
	@Override
	public int AddPack(byte[] payload)
	{
		// Parses the raw bytes into a CommPackage, whose error status then drives the checks in
		// AddPack above.
		CommPackage pack=new CommPackage(payload);
		return AddPack(pack);
	}

	/**
	 * 判断是否可以合包
	 * @return true -可以合包 false -不能合包  
	 */
	@Override
	public boolean IsUnPack()
	{
		// Applies the same readiness test that UnPackData uses before joining frames.
		if (mPackList.size() <= 0)
		{
			return false;
		}

		if (mPackList.get(mPackList.size() - 1).getETX() != 3)
		{
			return false;
		}
		
		return true;
	}
}
