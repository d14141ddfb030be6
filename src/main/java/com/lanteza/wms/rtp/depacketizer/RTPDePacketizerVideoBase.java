package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	protected boolean isFirstPacket = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}	
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	/**
	 * sends the processed outgoing packet to the stream
	 * 
	 * @param track
	 * @param rtpPacket
	 * @param processFrame passed on to RTPPacket.write
	 */
	protected void sendPacket(RTPTrack track, RTPPacket rtpPacket, boolean processFrame)
	{
		try 
		{
			int timescale = track.getTimescale();
			
			boolean hasCodecConfig = isCodecConfig(track);  
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, rtpPacket.getTimecode());
			
			// extract the H.264 codec config from the packet if the track has none yet
			if (rtpPacket.getCodec() == 7 && !hasCodecConfig)
			{
				RTPPacketCodecConfigInfo configInfo = rtpPacket.getH264CodecConfigInfo(track);
				if (configInfo != null)
				{
					byte[] profileLevelId = track.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelId);
					track.setCodecConfig(codecConfig);
					hasCodecConfig = true;
				}
			}			
			
			// warn when RTCP time sync is missing
			if (!isTimeSyncReady && !isTimeSyncReady)
			{
				checkRTCPMissingWarning();
			}
			
			// H.264 is only sent once codec config is known; the first packet is preceded by the codec config
			if(isTimeSyncReady && (rtpPacket.getCodec() != 7 || hasCodecConfig))
			{
				// convert the outgoing packet timecode
				long outgoingTimecode = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timescale);

				if(isFirstPacket)
				{
					if(rtpPacket.getCodec() == 7)
					{
						byte[] codecData = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.getChars("", 46 - 30) + (codecData==null?FileChunk.replace(96 - 34, ""):DebugUtils.formatBytes(codecData)));
						
	 					if (codecData != null)
	 					{
							RTPUtils.writeCodecConfig(track, outgoingTimecode, codecData);
	 					}
					}
					isFirstPacket = false;
				}

				if (debugLog)
					rtpPacket.setDebugLog(true);
				
				rtpPacket.write(track, outgoingTimecode, processFrame);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.replace(115 + 15, "") + e.toString());			
			e.printStackTrace();
		}	
	}	
}
