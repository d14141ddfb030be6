package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// drives the idle work of an RTP session that has no RTSP connection of its own
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTime)
	{
		// Does nothing until the session has a stream attached.
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
