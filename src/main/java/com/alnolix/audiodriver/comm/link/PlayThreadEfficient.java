/*
 * Variant of PlayThread that takes queue items with decrease(0) without checking the count first,
 * and interrupts the play thread when suspending.
 */
package com.alnolix.audiodriver.comm.link;

import com.alnolix.audiodriver.comm.setting.CSetting;

/** 效率优化处理Thread，获取播放数据时不先判断队列是否为空
 *
 */
public class PlayThreadEfficient extends PlayThread{

	public PlayThreadEfficient(CSetting setting) {
		super(setting);
	}
	
	/**直接从队列中获取播放数据，不先判断队列中是否有数据
	 * 
	 */
	@Override
	protected PlayData getPlayData() 
	{
		return playQueue.decrease(0);
	}
	
	@Override
	public boolean SuspendPlay() 
	{
		synchronized (lockObject) 
		{
			if(bSuspend==false)
			{
				// The interrupt wakes a sleeping or waiting loop so that it reaches its suspended
				// branch.
				bSuspend=true;
				
				//直接中断线程
				interrupt();
			}
			//等待播放线程释放锁（进入等待状态）
			synchronized (this) 
			{
			}
			return true;
		}
	}

	@Override
	public boolean ResumePlay() 
	{
		return super.ResumePlay();
	}
}
