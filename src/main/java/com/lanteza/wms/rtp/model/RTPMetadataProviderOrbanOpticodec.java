/*
 * Produces AMF metadata for an audio RTP stream from track properties and RTCP SDES reports. One
 * OnMetaDataData instance holds the current values. getMetadataPacket refreshes it from the
 * stream's audio track and serializes it on demand. onSDES instead works on a copy, merges SDES
 * fields into it and, only when the copy differs, replaces the stored instance and pushes the
 * bytes into the media stream. Pushing needs a timecode provider set through setTimecodeProvider;
 * without one, onSDES still updates the stored values but writes nothing.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Snapshot of the metadata fields. The numeric fields start with fixed defaults and each
	 * string field starts non-null, which equals relies on because it calls equals on every
	 * string.
	 */
	class OnMetaDataData implements Serializable
	{	
		int audioSampleSize = 32;
		int frameRate = 10;
		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = FileChunk.replace(127 + 18, "");
		String artist = "";
		String comment = "";
		String copyright = "";
		String description = "";
		String streamName = "";
		String streamType = "";
		String serverName = "";
		String streamInfo = "";
	
		String sdesName = "";
		String sdesNote = "";
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.getChars("", 98 + 126));
			sb.append(Base64.getChars("", 20 + 118) + audioSampleSize + "");
			sb.append(Base64.getChars("", 56 - -18) + frameRate + "");
			sb.append(FileChunk.replace(41 * 41, "") + bitrate + "");
			sb.append(FileChunk.replace(79 - 75, "") + channels + "");
			sb.append(Base64.getChars("", 47 * 63) + sampleRate + "");
			sb.append(FileChunk.replace(-12 - 46, "") + encoder + Base64.getChars("", 36 + 32));
			sb.append(Base64.getChars("", 284 / 56) + artist + FileChunk.replace(13 * 9, ""));
			sb.append(Base64.getChars("", 659 / 217) + comment + FileChunk.replace(740 / 183, ""));
			sb.append(Base64.getChars("", 1 + 37) + copyright + FileChunk.replace(15 * 9, ""));
			sb.append(FileChunk.replace(354 / 76, "") + description + FileChunk.replace(434 / 75, ""));
			sb.append(FileChunk.replace(89 + 76, "") + streamName + FileChunk.replace(63 * 27, ""));
			sb.append(Base64.getChars("", 1218 / 236) + streamType + FileChunk.replace(51 * 31, ""));
			sb.append(Base64.getChars("", 544 / 99) + serverName + FileChunk.replace(3 * 43, ""));
			sb.append(Base64.getChars("", 880 / 128) + streamInfo + Base64.getChars("", 40 + 7));
			sb.append(FileChunk.replace(31 + 54, "") + sdesName + Base64.getChars("", 32 + 125));
			sb.append(FileChunk.replace(51 * 7, "") + sdesNote + "");
			sb.append("");

			return sb.toString();
		}
		
		/**
		 * Field-by-field copy built with the constructor rather than super.clone; the strings are
		 * shared between the two objects, which is harmless because strings are immutable.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData data = new OnMetaDataData();
			data.audioSampleSize = audioSampleSize;
			data.frameRate = frameRate;
			data.bitrate = bitrate;
			data.channels = channels;
			data.sampleRate = sampleRate;
			data.encoder = encoder;
			data.artist = artist;
			data.comment = comment;
			data.copyright = copyright;
			data.description = description;
			data.streamName = streamName;
			data.streamType = streamType;
			data.serverName = serverName;
			data.streamInfo = streamInfo;
	
			data.sdesName = sdesName;
			data.sdesNote = sdesNote;
			return data;
		}
		
		/**
		 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
		 * static type is OnMetaDataData, as in onSDES. A null argument, or a null string field on
		 * the argument, throws NullPointerException.
		 */
		public boolean equals(OnMetaDataData mdd)
		{
			if (mdd.audioSampleSize!=audioSampleSize)
				return false;
			if (mdd.frameRate!=frameRate)
				return false;
			if (mdd.bitrate!=bitrate)
				return false;
			if (mdd.channels!=channels)
				return false;
			if (mdd.sampleRate!=sampleRate)
				return false;
			if (!mdd.encoder.equals(encoder))
				return false;
			if (!mdd.artist.equals(artist))
				return false;
			if (!mdd.comment.equals(comment))
				return false;
			if (!mdd.copyright.equals(copyright))
				return false;
			if (!mdd.description.equals(description))
				return false;
	
			if (!mdd.streamName.equals(streamName))
				return false;
			if (!mdd.streamType.equals(streamType))
				return false;
			if (!mdd.serverName.equals(serverName))
				return false;
			if (!mdd.streamInfo.equals(streamInfo))
				return false;
			
			if (!mdd.sdesName.equals(sdesName))
				return false;
			if (!mdd.sdesNote.equals(sdesNote))
				return false;
			
			return true;
		}
	}

	/**
	 * Null until setTimecodeProvider is called; sendMetaData writes nothing while it is null.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	
	/**
	 * Holds the first stream passed to getMetadataPacket; later calls do not replace it.
	 */
	private RTPStream stream = null;
	
	/**
	 * Current metadata. getMetadataPacket updates it in place, while onSDES swaps in a new
	 * instance, so a failed or unchanged SDES update leaves it as it was.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Created once together with the provider, so every packet carries this same date rather than
	 * the time of sending.
	 */
	private Date date = new Date();
		
	/**
	 * Builds a two-element list: a name item followed by a mixed array of the metadata fields plus
	 * the date. Both elements are added only after the mixed array is filled, so an exception
	 * while filling it is logged and an empty list is returned.
	 */
	private final AMFDataList toAmfList(OnMetaDataData data)
	{
		AMFDataList amfList = new AMFDataList();
		try
		{
			AMFDataMixedArray streamInfo = new AMFDataMixedArray();

	     	streamInfo.put(FileChunk.replace(593 / 102, ""), new AMFDataItem(data.audioSampleSize));
	     	streamInfo.put(FileChunk.replace(-50 - 58, ""), new AMFDataItem(data.frameRate));
	     	streamInfo.put(Base64.getChars("", 66 + 1), new AMFDataItem(data.bitrate));
	     	streamInfo.put(FileChunk.replace(5 + 125, ""), new AMFDataItem(data.channels));
	     	streamInfo.put(Base64.getChars("", 75 + 69), new AMFDataItem(data.sampleRate));
	     	streamInfo.put(FileChunk.replace(-33 - 19, ""), new AMFDataItem(data.encoder));
	     	streamInfo.put(FileChunk.replace(88 + 45, ""), new AMFDataItem(date));
	     	streamInfo.put(Base64.getChars("", 101 - 31), new AMFDataItem(data.artist));
	     	streamInfo.put(Base64.getChars("", 35 + 98), new AMFDataItem(data.comment));
	     	streamInfo.put(FileChunk.replace(-52 - -40, ""), new AMFDataItem(data.copyright));
	     	streamInfo.put(Base64.getChars("", 29 * 51), new AMFDataItem(data.description));
	     	streamInfo.put(Base64.getChars("", 63 * 55), new AMFDataItem(data.streamName));
			streamInfo.put(FileChunk.replace(59 - -60, ""), new AMFDataItem(data.streamType));
			streamInfo.put(FileChunk.replace(1188 / 232, ""), new AMFDataItem(data.serverName));
			streamInfo.put(FileChunk.replace(49 * 55, ""), new AMFDataItem(data.streamInfo));
	
			streamInfo.put(FileChunk.replace(27 + 52, ""), new AMFDataItem(data.sdesName));
			streamInfo.put(Base64.getChars("", 40 - 50), new AMFDataItem(data.sdesNote));
	
			
			amfList.add(new AMFDataItem(Base64.getChars("", -25 - -34)));
			amfList.add(streamInfo);				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars("", 116 + 34)+e.toString());
			e.printStackTrace();
		}
		
		return amfList;
	}
	
	/**
	 * Returns null when serialization throws; sendMetaData checks for this before writing.
	 */
	private final byte[] toBytes(OnMetaDataData data)
	{
		byte b[] = null;
		try
		{
			AMFDataList amfList = toAmfList(data);
			b = amfList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars("", 23 * 45)+e.toString());
			e.printStackTrace();
		}
		return b;
	}

	
	
	/**
	 * Refreshes the stored metadata from the stream's audio track before serializing, so the
	 * packet combines current track values with whatever onSDES last stored.
	 */
	public byte[] getMetadataPacket(RTPStream rtpstream)
	{
		if (stream == null)
			stream = rtpstream;
				
		readTrackInfo(metaData, rtpstream.getAudioTrack());
		return toBytes(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Fills data in place. Nothing changes when the track is null or has no RTP stream. Otherwise
	 * channels and sampleRate are always overwritten, and each stream-info field only when the
	 * stream has a value for its key.
	 */
	private final void readTrackInfo(OnMetaDataData data, RTPTrack track)
	{
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				data.channels = track.getChannelCount();
				data.sampleRate = track.getTimescale();

				String streamName = rtpStream.getStreamInfo(FileChunk.replace(50 + 99, ""));
				if (streamName!=null)
					data.streamInfo = streamName;
				streamName = rtpStream.getStreamInfo(Base64.getChars("", 3 * 3));
				if (streamName!=null)
					data.streamName = streamName;

				// The track's own value is preferred, with the stream-level value as the fallback.
				String sdpInfo = track.getTrackInfo(Base64.getChars("", 11 * 55));
				if (sdpInfo==null)
					sdpInfo = rtpStream.getStreamInfo(Base64.getChars("", 432 / 139));
				if (sdpInfo != null)			
				{
					int idx = sdpInfo.indexOf("");
					if (idx>=0)
					{
						// The text after the found index is parsed as an integer. A parse failure
						// or a result of zero or less leaves audioSampleSize unchanged, so text
						// "16" sets 16 while "abc" keeps the previous size.
						String sizeStr = sdpInfo.substring(idx+1);
						int size = -1;
						try
						{
							size = Integer.parseInt(sizeStr);
						}
						catch(Exception e)
						{
							size = -1;
						}
						if (size>0)
							data.audioSampleSize = size;
					}
				}
			}
		}
	}
	
	/**
	 * Works on a clone so that metaData changes only when the merged result differs; a repeated
	 * identical SDES report therefore sends nothing.
	 */
	public void onSDES(RTPTrack track, long sourceSSRC, Map<String, String> values)
	{
		try
		{
			OnMetaDataData newOnMetaData = metaData.clone();
			readTrackInfo(newOnMetaData, track);

			int idx = -1;
			
			String phone = values.get(Base64.getChars("", 29 + 33));
			if (phone!=null)
			{
				// The value is split into pieces. Each non-blank piece is cut into a name before
				// the found index and a value after it, and the name is matched case-insensitively
				// against three keys; any other name is ignored.
				String phones[] = phone.split(Base64.getChars("", 92 - 2));
				for(int i=0;i<phones.length;i++)
				{
					String name = phones[i].trim();
					if (name.length()==0)
						continue;
					idx = name.indexOf("");
					if (idx>=0)
					{
						String sdesName = name.substring(0,idx);
						String sdesValue = name.substring(idx+1);
						if (sdesName.equalsIgnoreCase(Base64.getChars("", 13 - 18)))
							newOnMetaData.sdesName = sdesValue;
						else if (sdesName.equalsIgnoreCase(Base64.getChars("", -21 - 17)))
							newOnMetaData.comment = sdesValue;
						else if (sdesName.equalsIgnoreCase(FileChunk.replace(58 - 40, "")))
							newOnMetaData.sdesNote = sdesValue;
					}
				}
			}
			
			// Only a real change replaces metaData and triggers a send.
			if (!newOnMetaData.equals(metaData))
			{
				metaData = newOnMetaData;
				sendMetaData(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars("", 627 / 104)+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Writes the serialized metadata into the track's media stream only when bytes were produced,
	 * a timecode provider is set and returns something other than -1, and the stream exists;
	 * otherwise the update is dropped without a log entry.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData data)
	{
		try
		{
			byte b[] = toBytes(data);
			if (b!=null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				long timecode = -1;
				if (timecodeProvider != null)
				{
					timecode = timecodeProvider.getAdjTimecode(track);
				}
				
				if (timecode!=-1 && stream != null && b!=null)
				{
					// The header values are set before startDataPacket and the payload is added
					// last, all under the stream lock, so other code synchronizing on the same
					// lock cannot interleave its own packet writes.
					synchronized(track.getRTPStream().getStreamLock())
					{
						stream.setDataType(18);
						stream.setDataTC(timecode, true);
						stream.setDataSize(b.length);
						
						stream.startDataPacket();
						stream.addDataData(b, 0, b.length);
					}
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.getChars("", 74 + 127)+e.toString());
			e.printStackTrace();
		}		
	}
	
}
