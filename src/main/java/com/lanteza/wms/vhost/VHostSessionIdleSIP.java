/*
 * Idle check for SIP sessions, built the same way as the RTSP one. The timeout comes from the
 * vhost RTP idle frequency unless the RTP session, found by the RTSP session ID in the session
 * info, gives a positive frequency of its own. The found value is cached after the first success.
 * When the later of the last I/O and the last idle is older than the timeout, the idle count is
 * raised and sessionIdle goes through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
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
				// While still -1, the cached value makes each tick retry the lookup; any value of
				// zero or more stops the retries for good.
				if(sessionIdleTimeout < 0)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.getChars("",1128/242));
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
		    	// A cached 0 leaves the vhost frequency in use, so only a positive session value
		    	// such as 20000 replaces it.
		    	if(sessionIdleTimeout > 0)
		    	{
		    		idleTimeout = sessionIdleTimeout;
		    	}

		    	long lastIoTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
		    	// With a timeout of 20000 and the last activity at 70000, the idle event fires on
		    	// the first tick at or after 90000; a timeout of zero or less disables it.
		    	if(idleTimeout > 0 && lastIoTime != 0 && currentTime - lastIoTime >= idleTimeout)
		    	{
		    		this.sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
		    		this.sessionHolder.session.getFilterChain().fireSessionIdle(this.sessionHolder.session, IdleStatus.BOTH_IDLE);
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.replace(114-109, "")+e.toString());
		}
	}
}
