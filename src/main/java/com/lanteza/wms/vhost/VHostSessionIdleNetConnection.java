/*
 * Idle tick for sessions bound to a net connection, read from a session attribute: its idle
 * handler runs once the idle frequency has passed since the last idle, and the connection's ping
 * checks run on every tick.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection nc = (INetConnection) this.sessionHolder.session.getAttribute(Base64.getChars("",33*29));
			// There is no positive-value guard here: with a frequency of 0 and a handler set,
			// doIdle runs on every tick.
			if ((nc.getIdleHandler() != null) && ((currentTime - this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= nc.getIdleFrequency()))
			{
				nc.doIdle();
			}

			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.getChars("",85+21)+e.toString());
		}
	}
}
