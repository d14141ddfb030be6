/*
 * Keeps the per-destination state of a transcoding session. It creates and owns the Publisher that
 * publishes the transcoded output stream, and it builds the onMetaData packets that describe the
 * encoded output. After construction, init(stream) names and publishes the output stream. The
 * encoders report codec details through updateEncodeCodecInfoVideo/Audio, and the source metadata
 * arrives through updateOnMetadata. Each of these calls updateWaitingOnMetadata, which rebuilds
 * the metadata and marks it pending when it has changed. sendOnMetadataUpdate later hands the
 * pending packet to the session's data encoder worker. Most fields are read and written under the
 * single lock object, and reset, close and shutdown release the output stream to different
 * degrees.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
* The info that is needed for a particular destination in the session is stored in this class.
*/
public class TranscoderSessionDestination
{
	/**
	 * Starts as the destination's name and can be replaced through setName. It is the key passed
	 * to session.getDataEncoderWorker and appears in log messages.
	 */
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null; 
	/**
	 * Split from the destination's stream name in the constructor together with dstStreamExt. The
	 * name is overwritten by init after variable expansion.
	 */
	private String dstStreamName = null;	
	private String dstStreamExt = null;		
	private String srcStreamName = null;		
	private Publisher publisher = null;
	/**
	 * Guards almost every field. getLock exposes it so callers can hold the same monitor across
	 * several calls on this object.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo encodeCodecInfoVideo = null;
	private MediaCodecInfoAudio encodeCodecInfoAudio = null;

	/**
	 * Raw bytes of the latest source metadata packet. While it is null, updateWaitingOnMetadata
	 * starts from a fresh, empty metadata list.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Bytes last handed out by sendOnMetadataUpdate, serialized before the index-0 item is added.
	 * Rebuilt metadata that matches these bytes is not sent again unless an update is enforced.
	 */
	private byte[] lastSentMetadata = null;
	/**
	 * Metadata built but not yet sent. It is set by updateWaitingOnMetadata and cleared by
	 * sendOnMetadataUpdate.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode of the rebuild that last set pendingMetadata. It stays -1 until the first such
	 * rebuild.
	 */
	private long absTimecode = -1;	
	/**
	 * When this is set, sendOnMetadataUpdate sends the list as built, without inserting the extra
	 * leading item.
	 */
	private boolean forceMetadataUpdate=false;
	/**
	 * Both codec-config flags start true and are set back to true by reset and close.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * One-shot flags. The getAndClear methods return them and clear them, so only the first caller
	 * after each set sees true.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		destinationName = destination.getName();
		
		// decodeStreamExtension returns the bare name at index 0 and the extension at index 1.
		String[] streamInfo = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.getChars("", -40 - -60));

		dstStreamName = streamInfo[0];
		dstStreamExt = streamInfo[1];
	}

	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	/**
	 * Expands the output name using the source stream name, then creates and publishes a new
	 * Publisher. Only after that does it swap the new Publisher into the field, replacing any
	 * earlier one.
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			srcStreamName = stream.getName();
	        // The map has a single entry mapping a fixed key to the source stream name. Because
	        // dstStreamName itself is overwritten, a second init expands the already-expanded
	        // name.
	        Map<String,String> map = new HashMap<String,String>();
	        map.put(Base64.getChars("", -9 - -50), srcStreamName);
	        dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, map);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.getChars("", 23 + 26)+appInstance.getContextStr()+""+stream.getName()+FileChunk.replace(971 / 195, "")+dstStreamName);
		// pub stays null only if createInstance throws. In that case the existing publisher is
		// kept below.
		Publisher pub = null;

		try
		{
			pub = Publisher.createInstance(appInstance);
			pub.setFileExtension(dstStreamExt);
			pub.setStreamType(appInstance.getStreamType());
			pub.createStream();
			
			IMediaStream dstStream = pub.getStream();
			
			dstStream.setTranscodeResult(true);
			
			// The byte form of a BigInteger from a shared map is hex-encoded into the hashed
			// string, so the hash depends on it as well as on the extension and name.
			byte[] uniqueIdBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();

			byte[] streamInfoData = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(uniqueIdBytes)+FileChunk.replace(39 * 29, "")).getBytes();

			// hash the stream info, then mask it to a positive value
			int sessionTs = Integer.MAX_VALUE;
			// The shifted sum turns each step into a multiply by 16777619
			// (1+2+16+128+256+16777216), with int overflow wrapping, followed by an XOR with the
			// next signed byte. For example, from the seed 2147483647 the first multiply gives
			// 2130706029 before the XOR.
			for(int index=0;index<streamInfoData.length;index++)
			{
				sessionTs = (sessionTs + ((sessionTs<<1) + (sessionTs<<4) + (sessionTs<<7) + (sessionTs<<8) + (sessionTs<<24))) ^ (int)streamInfoData[index];
			}
			// Clears the sign bit so the result lies in 0..Integer.MAX_VALUE. For example, -5
			// becomes 2147483643.
			sessionTs &= Integer.MAX_VALUE;
			
			((MediaStream)dstStream).setTss(sessionTs);
			
			// publish runs after setTss, so the output stream already carries its value when
			// publishing starts.
			pub.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(dstStream, 2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(37 - 42, "")+appInstance.getContextStr()+""+stream.getName()+FileChunk.replace(373 / 110, "")+dstStreamName+Base64.getChars("", 46 - 27)+e.toString());
			e.printStackTrace();
		}
		
		// The swap happens only when a new publisher exists. The old one is unpublished and closed
		// first, and it is replaced even if that teardown throws.
		synchronized(lock)
		{
			if (pub != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();					
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 55 - 61)+dstStreamName+FileChunk.replace(-22 + 95, "") + e.toString());
						e.printStackTrace();
					}
				}
				publisher = pub;
			}
		}
	}
	
	/**
	 * Re-arms both codec-config flags and resets the output stream's timecodes when the stream
	 * supports it. The publisher itself stays in place.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{				
					IMediaStream stream = publisher.getStream();
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)stream).resetTimecodes();
				}
				catch (Exception e)
				{			
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 25 + 24)+dstStreamName+FileChunk.replace(60 - 29, "") + e.toString());
					e.printStackTrace();
				}
	
			}
		}		
	}

	/**
	 * Re-arms the codec-config flags and closes the publisher's stream. Unlike shutdown, it keeps
	 * the publisher field.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{				
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{			
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 57 * 35)+dstStreamName+FileChunk.replace(632 / 165, "") + e.toString());
					e.printStackTrace();
				}
	
			}
		}		
	}

	/**
	 * Unpublishes and closes the publisher, then nulls the field even if that failed. getPublisher
	 * returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 62 + 90)+dstStreamName+Base64.getChars("", 30 - -38) + e.toString());
					e.printStackTrace();
				}
			}
			
			publisher = null;
		}
	}	
	
	public String getName()
	{
		synchronized(lock)
		{
			return destinationName;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			destinationName = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination dest)
	{
		synchronized(lock)
		{
			destination = dest;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}	
	
	/**
	 * The codec info is stored under the lock, but the rebuild takes the lock again separately.
	 * Another thread can change state between the two steps.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo encCodecInfoVideo)
	{
		synchronized(lock)
		{
			encodeCodecInfoVideo = encCodecInfoVideo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio encCodecInfoAudio)
	{
		synchronized(lock)
		{
			encodeCodecInfoAudio = encCodecInfoAudio;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	/**
	 * Replaces the stored source metadata bytes with the packet's data, then rebuilds the pending
	 * metadata.
	 */
	public void updateOnMetadata(AMFPacket amfPacket, long absTimecode, boolean enforceUpdate)
	{
		synchronized(lock)
		{
			onMetadataData = amfPacket.getData();
			enforceUpdate = !enforceUpdate;
		}
		updateWaitingOnMetadata(absTimecode, enforceUpdate);
	}
	
	/**
	 * Rebuilds the outgoing metadata from the source packet. It strips the fields a re-encode
	 * replaces, adds the encoder's codec details and optional transcoder settings, and then marks
	 * the result pending if it differs from what was last sent or the update is enforced.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean enforceUpdate)
	{
		synchronized(lock)
		{
			AMFDataList srcOnMetadata = null;
			IAMFDataObj srcData = null;
			AMFDataArray srcEntries = null;
			
			// get the source metadata object
			do
			{
				// if there's no original metadata then start with an empty array
				if (onMetadataData == null)
					break;
				
				// The enclosing do/while(false) runs once. Each break abandons parsing, and the
				// code after the loop falls back to a new list holding an empty mixed array.
				try
				{
					byte[] onMetadata = onMetadataData;
					int cmdOffset = 0;
					if (onMetadata.length<=0)
						break;
					
					// A leading zero byte is skipped by starting the parse at offset 1.
					if (onMetadata[0] == 0)
						cmdOffset++;
					
					AMFDataList list = new AMFDataList(onMetadata, cmdOffset, onMetadata.length - cmdOffset);
					if (list.size()<=1 || list.get(0).getType() != AMFData.DATA_TYPE_STRING)
						break;
					
					// cmdOffset now serves as a list index. After a skipped zero byte and a
					// matching first string, it is 2, so the name check looks at index 2.
					String cmd = list.getString(0);
					if (cmd.equals(Base64.getChars("", -29 - -35)))
						cmdOffset++;
					
					if (list.size()<=(1+cmdOffset) || list.get(cmdOffset).getType() != AMFData.DATA_TYPE_STRING || !list.getString(cmdOffset).equalsIgnoreCase(Base64.getChars("", 52 - -18)))
						break;
					
					// The data object is always taken from list index 1, whatever cmdOffset is.
					srcOnMetadata = list;
					if (srcOnMetadata.size()>1)
						srcData=(IAMFDataObj)srcOnMetadata.get(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.replace(-33 - -28, "")+destinationName+FileChunk.replace(5 + 43, "")+e.toString());
				}
			} while(false);
			
			if (srcData == null)
				srcData = new AMFDataMixedArray();
			// Fallback list: a fixed name string followed by srcData.
			if (srcOnMetadata == null)
			{
				srcOnMetadata = new AMFDataList();
				srcOnMetadata.add(new AMFDataItem(Base64.getChars("", 47 + 92)));
				srcOnMetadata.add((AMFData)srcData);
			}
			
			if (srcData != null)
				srcEntries = (AMFDataArray)srcData.get(FileChunk.replace(-43 - 36, ""));
				
			// Guarantees that an entries array exists inside srcData, so later code can append to
			// it without null checks.
			if (srcEntries == null)
			{
				srcEntries = new AMFDataArray();
				srcData.put(FileChunk.replace(61 * 53, ""), srcEntries);
			}

			// When video is re-encoded, the source's video keys are removed so that stale values
			// cannot survive into the output.
			if (!destination.isVideoPassThru())
			{
				srcData.remove(FileChunk.replace(622 / 174, ""));
				srcData.remove(Base64.getChars("", 22 + 49));
				srcData.remove(FileChunk.replace(835 / 225, ""));
				srcData.remove(Base64.getChars("", 60 - 44));
				srcData.remove(FileChunk.replace(11 * 9, ""));
				srcData.remove(Base64.getChars("", 1219 / 203));
				srcData.remove(FileChunk.replace(59 * 3, ""));
				srcData.remove(Base64.getChars("", 307 / 77));
				srcData.remove(FileChunk.replace(33 * 55, ""));
				
				int removeIndex = -1;
				if (srcEntries != null)
				{
					// Scans from the end and stops at the first hit, so at most one entry, the
					// last match, is removed.
					for(int i=srcEntries.size()-1;i>=0;i--)
					{
						AMFDataObj entry = (AMFDataObj)srcEntries.get(i);
						String entryValue = entry.getString(FileChunk.replace(7 * 31, ""));
						if (entryValue!=null && entryValue.equalsIgnoreCase(Base64.getChars("", 7 * 33)))
						{
							removeIndex = i;
							break;	
						}
					}
				}

				if (removeIndex>=0)
					srcEntries.remove(removeIndex);
			
				if (encodeCodecInfoVideo != null)
				{
					// set the original values
					int width = encodeCodecInfoVideo.getVideoWidth();
					int height = encodeCodecInfoVideo.getVideoHeight();
					int frameWidth = encodeCodecInfoVideo.getVideoWidth();
					int frameHeight = encodeCodecInfoVideo.getVideoHeight();
					int displayWidth = encodeCodecInfoVideo.getDisplayWidth();
					int displayHeight = encodeCodecInfoVideo.getDisplayHeight();
					
					// no frame rate
					double fps = 0.0;
					
					AMFDataObj entry = new AMFDataObj();
					entry.put(Base64.getChars("", 623 / 123), "");
					
					byte[] codecConfig = encodeCodecInfoVideo.getCodecConfig();
					if (codecConfig != null)
					{
						switch(encodeCodecInfoVideo.getCodecId())
						{
							// H.264 branch: parses the AVC decoder configuration for profile and
							// parameter-set strings and for the decoded frame info.
							case 7:
							try
							{	
								H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (h264CodecConfigParts != null)
								{
								 	String profileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
								 	String spropParameterSets = h264CodecConfigParts.getSpropParameterSetsStr();
									
									entry.put(Base64.getChars("", 59 - -52), profileLevelId);
									entry.put(FileChunk.replace(7 + 106, ""), spropParameterSets);
								}								
								
								H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig);
								
								if (info != null)
								{
									entry.put(Base64.getChars("", 682 / 117), info.toString());
									
									// only use source values if neither are defined
									if (width<=0 && height<=0)
									{
										// For example, an encoder reporting 0x0 takes the sizes
										// from the decoded configuration, while one reporting
										// 640x0 keeps its values, and the size keys are then
										// skipped below.
										width = displayWidth = info.displayWidth;
										height = displayHeight = info.displayHeight;
										frameWidth = info.width;
										frameHeight = info.height;
										displayWidth = info.displayWidth;
										displayHeight = info.displayHeight;
									}
									// The frame rate comes from the decoded configuration even
									// when the sizes come from the encoder.
									fps = info.frameRate;
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.replace(77 + 8, "")+destinationName+Base64.getChars("", -47 - -32)+e.toString());
							}
							break;
							default:
							break;
						}
					}					
					
					srcData.put(Base64.getChars("", 1065 / 153), FLVUtils.videoCodecToMetaDataString(encodeCodecInfoVideo.getCodecId()));
					// The size keys are written only when both dimensions are positive.
					if (width>0 && height>0)
					{
						srcData.put(Base64.getChars("", 96 + 35), new AMFDataItem(width));
						srcData.put(FileChunk.replace(7 * 59, ""), new AMFDataItem(height));
						srcData.put(Base64.getChars("", 114 - 15), new AMFDataItem(frameWidth));
						srcData.put(Base64.getChars("", 1218 / 213), new AMFDataItem(frameHeight));
						srcData.put(FileChunk.replace(-42 - -50, ""), new AMFDataItem(displayWidth));
						srcData.put(Base64.getChars("", 43 * 13), new AMFDataItem(displayHeight));
					}
					
					if (fps > 0.0)
					{
						srcData.put(FileChunk.replace(1189 / 227, ""), new AMFDataItem(fps));
					}
					
					TranscoderStreamDestinationVideo destVideo = destination.getVideo();
					if (destVideo != null)
					{
						// Integer division by 1024, so 1500000 is written as 1464.
						int vbr = destVideo.getBitrate();
						if (vbr > 0)
							srcData.put(FileChunk.replace(639 / 142, ""), new AMFDataItem(vbr/1024));
					}					
					
					// Appended after the earlier removal, so the new entry ends up last in the
					// array.
					srcEntries.add(entry);
				}
			}
			
			// Audio mirrors the video branch: it strips the source audio keys and the last
			// matching entry, then adds the encoder's values.
			if (!destination.isAudioPassThru())
			{
				srcData.remove(Base64.getChars("", 3 * 29));
				srcData.remove(Base64.getChars("", 53 * 47));
				srcData.remove(Base64.getChars("", 1025 / 191));
				srcData.remove(FileChunk.replace(75 + 60, ""));
				
				int removeIndex = -1;
				if (srcEntries != null)
				{
					for(int i=srcEntries.size()-1;i>=0;i--)
					{
						AMFDataObj entry = (AMFDataObj)srcEntries.get(i);
						String entryValue = entry.getString(FileChunk.replace(-36 - 31, ""));
						if (entryValue!=null && entryValue.equalsIgnoreCase(Base64.getChars("", -59 - 34)))
						{
							removeIndex = i;
							break;	
						}
					}
				}
				
				if (removeIndex>=0)					
					srcEntries.remove(removeIndex);
				if (encodeCodecInfoAudio != null)
				{
					AMFDataObj entry = new AMFDataObj();
					entry.put(FileChunk.replace(1117 / 180, ""), "");	
					
					int channels = encodeCodecInfoAudio.getAudioChannels();
					int sampleRate = encodeCodecInfoAudio.getAudioSampleFrequency();
					
					
					byte[] codecConfig = encodeCodecInfoAudio.getCodecConfig();
					if (codecConfig != null)
					{
						entry.put(FileChunk.replace(37 * 63, ""), BufferUtils.encodeHexString(codecConfig));

						switch(encodeCodecInfoAudio.getCodecId())
						{
							case 10:
							try
							{	
								// AAC branch: channel count and sample rate decoded from the
								// configuration override the encoder's reported values.
								AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
								if (frame != null)
								{
									entry.put(FileChunk.replace(7 + 19, ""), frame.toString());
									
									channels = frame.getChannels();
									sampleRate = frame.getSampleRate();
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars("", 27 * 35)+destinationName+FileChunk.replace(61 - 25, "")+e.toString());
							}
							break;
							default:
							break;
						}
					}					

					String codecStr = FLVUtils.audioCodecToMetaDataString(encodeCodecInfoAudio.getCodecId());
					
					
					srcData.put(Base64.getChars("", 60 - 13), new AMFDataItem(channels));
					srcData.put(Base64.getChars("", 104 - 22), new AMFDataItem(sampleRate));
					srcData.put(Base64.getChars("", 61 * 37), new AMFDataItem(codecStr));
					
					TranscoderStreamDestinationAudio destAudio = destination.getAudio();
					if (destAudio != null)
					{
						int abr = destAudio.getBitrate();
						// For example, 128000 becomes 125.
						if (abr > 0)
							srcData.put(Base64.getChars("", 8 - 5), new AMFDataItem(abr/1024));
					}

					srcEntries.add(entry);
				}
			}
			
			// Added only when the live stream transcoder enables it. The object is attached only
			// if at least one key was put.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderInfo = new AMFDataObj();
				
				TranscoderStreamDestinationAudio destAudio = destination.getAudio();
				if (destAudio != null)
				{
					if (destAudio.isPassThrough())
						transcoderInfo.put(FileChunk.replace(25 * 35, ""), "");
					else
						transcoderInfo.put(Base64.getChars("", 26 - -8), FLVUtils.audioCodecToString(destAudio.getCodec()));
					// The configured bitrate string is preferred, and the numeric bitrate is used
					// when that string is null.
					if (destAudio.getBitrateStr() != null)
						transcoderInfo.put(FileChunk.replace(53 * 49, ""), destAudio.getBitrateStr());
					else
						transcoderInfo.put(FileChunk.replace(983 / 194, ""), destAudio.getBitrate());
					
					if (!destAudio.isPassThrough())
						transcoderInfo.put(Base64.getChars("", -3 - 19), (destAudio.getEncodingParameters().size()>0));
				}
				
				TranscoderStreamDestinationVideo destVideo = destination.getVideo();
				if (destVideo != null)
				{
					if (destVideo.isPassThrough())
						transcoderInfo.put(FileChunk.replace(39 * 57, ""), "");
					else
						transcoderInfo.put(FileChunk.replace(-12 - -39, ""), FLVUtils.videoCodecToString(destVideo.getCodec()));
					if (destVideo.getBitrateStr() != null)
						transcoderInfo.put(FileChunk.replace(19 * 7, ""), destVideo.getBitrateStr());
					else
						transcoderInfo.put(FileChunk.replace(43 - 3, ""), destVideo.getBitrate());
					
					// Encoder details are recorded only for re-encoded video. Pass-through video
					// writes just the codec marker and the bitrate.
					if (!destVideo.isPassThrough())
					{
						transcoderInfo.put(Base64.getChars("", 53 + 122), TranscoderStreamUtils.videoEncoderImplementationIdToString(destVideo.getCodec(), destVideo.getImplementation()));
						transcoderInfo.put(FileChunk.replace(28 + 9, ""), destVideo.getProfile().toUpperCase());
						transcoderInfo.put(FileChunk.replace(-46 - 17, ""), TranscoderStreamUtils.frameSizeFitModeToString(destVideo.getFrameSizeFitMode()));
						transcoderInfo.put(Base64.getChars("", 105 / 32), destVideo.getFrameSizeWidth());
						transcoderInfo.put(FileChunk.replace(9 - -9, ""), destVideo.getFrameSizeHeight());
						transcoderInfo.put(FileChunk.replace(5 * 21, ""), destVideo.isKeyFrameIntervalFollowSource());
						if (!destVideo.isKeyFrameIntervalFollowSource())
							transcoderInfo.put(Base64.getChars("", 41 * 53), destVideo.getKeyFrameIntervalInterval());
						transcoderInfo.put(Base64.getChars("", 686 / 180), (destVideo.getEncodingParameters().size()>0));
					}
				}
				
				if (transcoderInfo.size()>0)
					srcData.put(FileChunk.replace(32 + 57, ""), transcoderInfo);
			}
			
			byte[] onMetadataBytes = null;
			try
			{
				// A serialization failure leaves onMetadataBytes null, so nothing becomes pending.
				onMetadataBytes = srcOnMetadata.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars("", 19 * 9)+destinationName+FileChunk.replace(387 / 65, "")+e.toString());
			}		

			// lastSentMetadata changes only on send, so identical rebuilds before a send keep
			// replacing pending with equal content. forceMetadataUpdate is set here and cleared
			// only by sendOnMetadataUpdate.
			if (onMetadataBytes != null && (enforceUpdate || !Arrays.equals(onMetadataBytes, lastSentMetadata)))
			{
				pendingMetadata = srcOnMetadata;
				this.absTimecode = absTimecode;
				if (enforceUpdate)
					forceMetadataUpdate = true;
			}
		}
	}

	/**
	 * Serializes the pending metadata under the lock and records those bytes as last sent. Unless
	 * forced, it inserts a fixed item at index 0 and re-serializes. Outside the lock it wraps the
	 * bytes in a packet for this destination's data encoder worker.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] onMetadataBytes = null;
		
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					onMetadataBytes = pendingMetadata.serialize();
					// Recorded before the prefix is inserted, so the comparison in
					// updateWaitingOnMetadata sees bytes shaped like a fresh rebuild.
					lastSentMetadata = onMetadataBytes;
					if (!forceMetadataUpdate)
					{
						pendingMetadata.add(0, new AMFDataItem(Base64.getChars("", 80 + 78)));
						onMetadataBytes = pendingMetadata.serialize();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.getChars("", -40 - 19)+destinationName+Base64.getChars("", 56 + 69)+e.toString());
				}
				// Cleared even when serialization failed, so the failing list is not retried until
				// the next rebuild.
				pendingMetadata = null;
				forceMetadataUpdate = false;
			}
		}
		
		if (onMetadataBytes != null)
		{
			// Type 18 is the RTMP data message type. The timecode is the one stored by the last
			// rebuild that set the pending metadata.
			AMFPacket amfPacket = new AMFPacket(18, 0, onMetadataBytes.length);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.addData(onMetadataBytes, 0, onMetadataBytes.length);
			
			// The worker is looked up by destination name. If there is none, the packet is
			// dropped.
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(destinationName);
			if (dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(amfPacket);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{	
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Read and clear happen under one lock, so two concurrent callers cannot both get true from a
	 * single set.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean logEncoderStartAudio = this.logEncoderStartAudio;
			this.logEncoderStartAudio = false;
			return logEncoderStartAudio;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean logEncoderStartVideo = this.logEncoderStartVideo;
			this.logEncoderStartVideo = false;
			return logEncoderStartVideo;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
