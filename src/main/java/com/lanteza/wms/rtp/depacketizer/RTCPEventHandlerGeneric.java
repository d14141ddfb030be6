/*
 * Turns RTCP source-description items into a data message on the track's media stream. onSDES
 * copies each name/value pair into an AMF mixed array, serializes it behind an event-name item,
 * and writes the bytes as one data packet under the RTP stream's lock. It does nothing when the
 * RTP stream has SDES events turned off.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	@SuppressWarnings("unchecked")
	public void onSDES(RTPTrack track, long sourceSSRC, Map<String, String> values)
	{
		try
		{
			if (!track.getRTPStream().isSendSDESEvents())
				return;
			
			// create the map for the properties.
			AMFDataMixedArray map = new AMFDataMixedArray();
			Iterator<String> iterator = values.keySet().iterator();
			while (iterator.hasNext())
			{
				String propertyName = iterator.next();
				String propertyValue = values.get(propertyName);
				map.put(propertyName, new AMFDataItem(propertyValue));
			}

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.getChars("jhTLLY", 19 * 7))); // the event name
			dataList.add(map); // the message data packet
			
			byte[] dataPacket = dataList.serialize();
			
			IMediaStream dataStream = track.getRTPStream().getStream();
			
			if (dataStream != null && dataPacket != null)
			{
				synchronized(track.getRTPStream().getStreamLock())
				{
					// Stamps the packet with the later of the audio and video timecodes so it sits
					// at the stream's current position; while both are 0 or less nothing is
					// written, so SDES that arrives before any media is dropped.
					long tc = Math.max(dataStream.getAudioTC(), dataStream.getVideoTC());
					if (tc > 0)
					{
						dataStream.setDataType(18);
						dataStream.setDataTC(tc,true);
						dataStream.setDataSize(dataPacket.length);
						dataStream.startDataPacket();
						dataStream.addDataData(dataPacket, 0, dataPacket.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including a null RTP stream or null values map, is logged and swallowed
			// so the caller's RTCP processing carries on.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.getChars("", 8 - -32)+e.toString());
			e.printStackTrace();
		}
	}
}
