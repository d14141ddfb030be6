/*
 * Idle check for sessions that carry HTTP streamer state. The session info is read from a session
 * attribute, its streamer adapter supplies the idle frequency, and when enough time has passed the
 * session's idle count is raised and sessionIdle is fired through the MINA filter chain. A missing
 * vhost, session, info or adapter makes the tick do nothing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			if(sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)this.sessionHolder.session.getAttribute(FileChunk.replace(-32 - 7, ""));
				if(sessionInfo != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
					if(httpStreamerAdapter != null)
					{
				    	long idleTimeout = httpStreamerAdapter.getIdleFrequency();
				    	// This value only feeds the non-zero check below; the elapsed time is
				    	// measured from the last idle time alone, so ongoing I/O does not postpone
				    	// the event.
				    	long lastIoTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				    	long lastIdleTime = this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				    	// With a frequency of 10000 and the last idle at 40000, the event fires on
				    	// the first tick at or after 50000.
				    	if(idleTimeout > 0 && lastIoTime != 0 && currentTime - lastIdleTime >= idleTimeout)
				    	{
				    		this.sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				    		this.sessionHolder.session.getFilterChain().fireSessionIdle(this.sessionHolder.session, IdleStatus.BOTH_IDLE);
				    	}
				    }
			    }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.getChars("",13-8)+e.toString()); 
		}
	}
}
