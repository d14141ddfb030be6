/*
 * Idle check for RTMP sessions that hands the event to the client's doIdle instead of the filter
 * chain, leaving the session's idle count unchanged. The client's idle frequency is compared with
 * the time since the later of the last I/O and the last idle.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			long idleFrequency = this.sessionHolder.client.getIdleFrequency();
			long lastIoTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A frequency of zero or less disables the check; with 5000 and the last activity at
			// 100000, doIdle runs from 105000 on.
			if (idleFrequency > 0 && lastIoTime != 0 && currentTime - lastIoTime >= idleFrequency)
			{
				this.sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.getChars("",24-51)+e.toString());
		}
	}
}
