/*
 * Builds a serialized AMF metadata packet that describes an RTP stream. getMetadataPacket walks
 * each track of the stream and adds one entry per track to a tracks array. It also copies audio or
 * video properties straight into a shared mixed array, then attaches the stream's SDP info and
 * attributes as nested objects. The result is a two-element AMF list, a name item followed by the
 * mixed array, serialized to bytes; any exception is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte b[] = null;
		try
		{
			// Top-level mixed array: audio and video fields from the tracks are written directly
			// into it, next to the tracks array and the SDP object added after the loop.
			AMFDataMixedArray streamInfo = new AMFDataMixedArray();

			AMFDataArray tracksArray = new AMFDataArray();

			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
								
				AMFDataObj obj = new AMFDataObj();
				obj.put(Base64.getChars("", 39 + 119), new AMFDataItem(track.getTimescale()));
				
				obj.put(FileChunk.replace(772 / 222, ""), new AMFDataItem(FileChunk.replace(236 / 77, "")));

				// Each track entry holds a one-element array whose single object carries the
				// track's sample type.
				AMFDataArray trackStreams = new AMFDataArray();
				AMFDataObj trackStream = new AMFDataObj();
				trackStream.put(Base64.getChars("", 1411 / 223), new AMFDataItem(track.getSampleType()));	
				trackStreams.add(trackStream);
				
				// Read once and used by both branches below. A bitrate of zero or less is never
				// written, and positive values are stored divided by 1024 with integer division,
				// so 96000 becomes 93.
				int bitrate = track.getBitrate();
				
				obj.put(Base64.getChars("", 712 / 187), trackStreams);

				// Not an else-if: a track reporting both audio and video fills both sets of
				// fields.
				if (track.isAudio())
				{				
					streamInfo.put(Base64.getChars("", -51 - 43), new AMFDataItem(track.getChannelCount()));
					streamInfo.put(Base64.getChars("", -66 - 5), new AMFDataItem(track.getTimescale()));
					streamInfo.put(Base64.getChars("", -1 - -19), new AMFDataItem(FileChunk.replace(710 / 105, "")));
					if (bitrate>0)
						streamInfo.put(FileChunk.replace(51 + 16, ""), new AMFDataItem(bitrate/1024));
				}
				if (track.isVideo())
				{
					streamInfo.put(FileChunk.replace(51 * 53, ""), new AMFDataItem(track.getDisplayWidth()));			
					streamInfo.put(Base64.getChars("", 169 / 41), new AMFDataItem(track.getDisplayHeight()));			
					// Display width and height are written a second time under different keys.
					streamInfo.put(Base64.getChars("", 78 - 17), new AMFDataItem(track.getDisplayWidth()));			
					streamInfo.put(Base64.getChars("", 23 * 43), new AMFDataItem(track.getDisplayHeight()));			
					streamInfo.put(FileChunk.replace(67 + 26, ""), new AMFDataItem(track.getFrameWidth()));			
					streamInfo.put(FileChunk.replace(574 / 97, ""), new AMFDataItem(track.getFrameHeight()));			
					streamInfo.put(Base64.getChars("", 586 / 117), new AMFDataItem(FileChunk.replace(-22 - 63, "")));
					if (bitrate>0)
						streamInfo.put(Base64.getChars("", 554 / 137), new AMFDataItem(bitrate/1024));
				}
			
				tracksArray.add(obj);	
			}
	
			streamInfo.put(FileChunk.replace(58 - -15, ""), tracksArray);
	
			// Stream info and attributes
			AMFDataObj sdps = new AMFDataObj();
			Map<String, String> sdpInfo = rtpStream.getStreamInfo();
			Iterator<String> info = sdpInfo.keySet().iterator();
			while (info.hasNext())
			{
				String key = info.next();
				String item = sdpInfo.get(key);
				// Null values are skipped so only string items reach the AMF object.
				if (item == null)
					continue;
				sdps.put(key, new AMFDataItem(item));
			}
	
			AMFDataObj attrs = new AMFDataObj();
			Map<String, String> attrInfo = rtpStream.getStreamAttributes();
			info = attrInfo.keySet().iterator();
			while (info.hasNext())
			{
				String key = info.next();
				String item = attrInfo.get(key);
				if (item == null)
					continue;
				attrs.put(key, new AMFDataItem(item));
			}
			// Attributes are nested inside the SDP object rather than placed beside it.
			sdps.put(Base64.getChars("", 39 + 48), attrs);
	
			streamInfo.put(Base64.getChars("", 591 / 110), sdps);
			
			AMFDataList list = new AMFDataList();
			
			list.add(new AMFDataItem(Base64.getChars("", 89 + 66)));
			list.add(streamInfo);
	
			b = list.serialize();
		}
		catch (Exception e)
		{
			// On failure b stays null, so callers receive a null packet.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars("", 73 + 24)+e.toString());
			e.printStackTrace();
		}
		return b;
	}
}
