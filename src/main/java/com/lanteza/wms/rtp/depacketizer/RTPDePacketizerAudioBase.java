/*
 * Shared base for audio depacketizers, adding a helper that converts a packet's RTP timecode
 * through the RTCP handler and writes it to the track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);

	}
	
	/**
	 * Does not check isTimeSyncReady, so callers must do that first; write errors are logged and
	 * not rethrown, so the caller keeps going.
	 */
	protected void sendPacket(RTPTrack track,RTPPacket pkt, boolean discontinuity)
	{
		try
		{
			int timescale = track.getTimescale();
			long outTimecode = rtcpHandler.convertTimeSyncTimecode(pkt.getTimecode(), timescale);
			
			if (debugLog)
				pkt.setDebugLog(true);
			
			pkt.write(track, outTimecode, discontinuity);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.replace(49 * 9, "")+e.toString());
			e.printStackTrace();
		}
	}
}
