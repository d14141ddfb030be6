/*
 * Idle check for RTSP sessions. The idle timeout defaults to the vhost RTP idle frequency, but an
 * RTP session found through the RTSP session ID in the session info can override it with its own
 * frequency. Once the time since the later of the last I/O and the last idle reaches the timeout,
 * the idle count is raised and sessionIdle is fired through the MINA filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet resolved; once set to zero or more it is never looked up again.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			if(this.sessionHolder.vhost != null)
			{
				// The lookup repeats on every tick until an RTP session with a non-negative
				// frequency is found, since the info, ID or RTP session may not exist yet.
				if(sessionIdleTimeout < 0)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.getChars("",217/63));
					if(sessionInfo != null)
					{
						String rtspSessionID = sessionInfo.getRTSPSessionId();
						if(rtspSessionID != null)
						{
							RTPSession rtpSession = this.sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionID);
							if(rtpSession != null)
							{
								int frameworkIdleTimeout = rtpSession.getIdleFrequency();
								if(frameworkIdleTimeout >= 0)
								{
									this.sessionIdleTimeout = frameworkIdleTimeout;
								}
							}
					   	}
				   }
				}

		    	long idleTimeout = this.sessionHolder.vhost.getRTPIdleFrequency();
		    	// Only a positive per-session value overrides the vhost value: a frequency of 0 is
		    	// cached and stops further lookups, but the vhost default of, say, 60000 stays in
		    	// force, while 15000 replaces it.
		    	if(sessionIdleTimeout > 0)
		    	{
		    		idleTimeout = sessionIdleTimeout;
		    	}

		    	long lastIoTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
		    	if(idleTimeout > 0 && lastIoTime != 0 && currentTime - lastIoTime >= idleTimeout)
		    	{
		    		this.sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
		    		this.sessionHolder.session.getFilterChain().fireSessionIdle(this.sessionHolder.session, IdleStatus.BOTH_IDLE);
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.getChars("",-23+34)+e.toString()); 
		}
	}
}
