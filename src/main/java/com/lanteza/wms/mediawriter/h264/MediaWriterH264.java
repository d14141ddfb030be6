/*
 * Records a live stream into a movie file whose index is written as a MOOV atom. setParent must be
 * called before writePackets, because each write asks the stream for its output file, properties
 * and append mode. Every writePackets call interleaves its buffered audio, video and data packets,
 * strips the FLV tag header bytes and adds each payload as a sample to the matching
 * QTWriterContext track. The first call with newFileRequested prepares the output file and header.
 * The call with finalNotification flushes the context, writes the MOOV atom, deletes the temporary
 * file and notifies the application instance. Flags, the start timecode, the duration and the
 * interleave state persist across calls for the life of one recording.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
	/**
	 * Only stored, replaced and filled through the accessors below; this class never writes it
	 * into the file.
	 */
	private Map extraMetadata = new HashMap();
	private boolean versionFile = false;
	
	/**
	 * Each of these is cleared once the first non-empty buffer of its kind has configured the
	 * matching track, so codec detection runs once per writer.
	 */
	private boolean firstAudioPending = true;
	private boolean firstVideoPending = true;
	private boolean firstDataPending = true;
	
	/**
	 * While set, the next written sample of that track is forced to timecode 0.
	 */
	private boolean audioStartPending = true;
	private boolean videoStartPending = true;
	private boolean dataStartPending = true;
	
	private int audioCodec = -1;
	private int videoCodec = -1;

	/**
	 * Leading FLV tag bytes dropped before a payload is stored: 1 by default, which fits MP3; 2
	 * for AAC and 5 for AVC once detected.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	
	private int unusedInt = 1;
	
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Passed to FLVUtils.interleavePackets on every call, so interleaving continues from the
	 * previous batch instead of restarting.
	 */
	private long[] interleaveState = new long[3];
	
	private boolean audioUnsupportedWarnPending = true;
	private boolean videoUnsupportedWarnPending = true;
	
	/**
	 * waitForKeyFrame is the setting; skipUntilKeyFrame and keyFrameFound are the per-file state
	 * it drives, reset whenever a new file is requested.
	 */
	private boolean waitForKeyFrame = false;
	private boolean skipUntilKeyFrame = false;
	private boolean keyFrameFound = false;
	
	/**
	 * Absolute timecode of the first written packet; it is subtracted from all later packets, so
	 * the file starts at 0.
	 */
	private long startTimecode = 0;
	private boolean started = false;

	private double reservedValue = 0.0;
	
	/**
	 * Largest relative timecode written so far, in milliseconds.
	 */
	private long duration = 0;

	private boolean debugLogging = false;
	
	/**
	 * Length of the content already in the file when appending; it is added to rewritten cue point
	 * timecodes so they follow on from that content.
	 */
	private long appendDurationMillis = 0;
	
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Makes sure the application instance is told about each file only once; it is reset to true
	 * whenever a new file is requested.
	 */
	protected boolean notifyWriteComplete = true;
	
	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 375 / 107));
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 55 * 63) + this.getLogPrefix() + Base64.getChars("", 45 + 111) + mediaWriterItem);
		
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 81 - 10) + this.getLogPrefix() + Base64.getChars("", 114 - 58) + stream);
	}

	/**
	 * Delegates the write, then empties all the caller's lists so the same packets are not written
	 * again on the next call; extraPackets may be null.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFileRequested, boolean finalNotification) 
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 535 / 110) + this.getLogPrefix() + FileChunk.replace(-4 - -59, "") + newFileRequested + Base64.getChars("", -21 - 32) + newFileRequested);
		
		this.writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, newFileRequested, finalNotification);
		
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		
		if (extraPackets != null)
			extraPackets.clear();		
	}
	
	/**
	 * Stream properties are read on the first write only; later property changes are ignored.
	 */
	private boolean propertiesLoadPending = true;
	
	/**
	 * Uses the client id when the stream has a client; otherwise it returns the default string.
	 */
	private final String getLogPrefix()
	{
		String prefix = Base64.getChars("", 783 / 150);
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				prefix = client.getClientId() + "";
		}
		return prefix;
	}
	
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraPackets, boolean newFileRequested, boolean finalNotification) 
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.replace(43 * 49, "") + this.getLogPrefix() + FileChunk.replace(25 * 27, "") + newFileRequested + Base64.getChars("", -40 - -24) + newFileRequested + FileChunk.replace(1115 / 210, "") + this.stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.getChars("", 81 + 48) + newFileRequested+ FileChunk.replace(25 * 61, "") + finalNotification + Base64.getChars("", 127 + 78) + audioBuffers.size()+ FileChunk.replace(55 - 5, "") + videoBuffers.size() + Base64.getChars("", 61 * 45) + dataBuffers.size());
		
		File outFile = this.stream.getStreamFileForWrite();
		// Sibling file at the output path plus a suffix, handed to the context as its temporary
		// output and removed after the final notification.
		File tmpFile = new File(outFile.getAbsolutePath()+FileChunk.replace(21 * 39, ""));

		if (propertiesLoadPending)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(FileChunk.replace(57 - 21, ""), recordData);
				recordOnMetaData = props.getPropertyBoolean(FileChunk.replace(53 - -28, ""), recordOnMetaData);
			}
			propertiesLoadPending = false;
		}
		
		boolean appending = false;			
		boolean versioning = false;
		
		if (newFileRequested == true)
		{			
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.replace(21 + 5, "") + outFile.getAbsolutePath() + Base64.getChars("", 37 * 43) + tmpFile.getAbsolutePath());

			// Append and versioning modes are decided only when a new file is requested; on other
			// calls both stay false.
			versioning = this.versionFile;
			appending = this.stream.isAppend();

			notifyWriteComplete = true;
			
			context.setOutPath(outFile.getAbsolutePath());
			
			// Leftover temporary output from an earlier recording is deleted, so it cannot mix
			// with the new data.
			if (tmpFile.exists() == true)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 21 * 61) + this.getLogPrefix() + FileChunk.replace(389 / 58, ""));
				
				try
				{
					tmpFile.delete();
				}
				catch(Exception e) {}
			}
			
			if (outFile.exists())
			{
				if (appending)
				{
					RandomAccessFile inRaf = null;
					RandomAccessFile tmpRaf = null;
					
					try 
					{
						inRaf = new RandomAccessFile(outFile, Base64.getChars("", 834 / 198));
						
					}
					catch(Exception e1)
					{
					}
					
					if (inRaf != null)
					{
						try 
						{
							tmpRaf = new RandomAccessFile(tmpFile, Base64.getChars("", 6 + 58));
						} 
						catch (Exception e) 
						{
						}
						
						if (tmpRaf != null)
						{
							// If the existing file cannot be loaded for appending, the writer
							// falls back to versioning, so the old file is not simply deleted.
							if (!QTWriterUtils.loadForAppend(inRaf, tmpRaf, context))
							{
								appending = false;
								versioning = true;
							}
							
							// This is read whenever the temporary file opened, even if loading
							// failed.
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}

					// Both handles are closed here because the files are reopened below for the
					// actual write.
					if (tmpRaf != null)
					{
						try
						{
							tmpRaf.close();
						}
						catch(Exception e) {}			
						tmpRaf = null;
					}
					
					if (inRaf != null)
					{
						try
						{
							inRaf.close();
						}
						catch(Exception e) {}			
						inRaf = null;
					}
				}
				
				// Not appending: the existing file is either versioned or deleted before a fresh
				// header is written.
				if (!appending)
				{
					if (versioning)
						FileUtils.versionFile(outFile);
					else
					{
						try
						{
							outFile.delete();
						}
						catch(Exception e) {}
					}
				}
			}
			else
			{
				// No existing file, so there is nothing to append to, whatever the stream's append
				// setting.
				appending = false;
			}
		}
		
		// The FLV audio flags byte keeps the codec id in its upper nibble: for example, 0xAF gives
		// (0xAF >> 4) & 0xF = 10, which is AAC.
		if (firstAudioPending && audioBuffers.size() > 0)
		{
			long timecode = audioTimecodes.get(0);
			ByteBuffer buf = audioBuffers.get(0);
			
			if (buf.limit() > 0)
			{
				int bufB0 = buf.get(0)&0xFF;
				audioCodec = (bufB0>>4)&0x000F;			
				String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodec);					
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.getChars("", -61 - 24) + timecode + FileChunk.replace(699 / 156, "") + Integer.toHexString(audioCodec)+ FileChunk.replace(375 / 85, "") + audioCodecStr + FileChunk.replace(16 - -8, "") + audioHeaderSize);
				// 10 = AAC
				if (audioCodec == 10)
				{
					// FLV AAC tag header: flags byte + AAC packet type
					audioHeaderSize = 2;			
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode);			
				}
				// 2 = MP3
				else if (audioCodec == 2)
				{
					byte[] siBuf = audioBuffers.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(siBuf, audioTrack);
				}	
				else
				{
					// Unsupported codecs still clear firstAudioPending, so the warning is logged
					// once and no audio track is set up.
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.getChars("", 815 / 145) + audioCodecStr);			
				}				
				firstAudioPending = false;
			}
		}

		if (firstVideoPending && videoBuffers.size() > 0)
		{
			long timecode = videoTimecodes.get(0);
			ByteBuffer buf = videoBuffers.get(0);
			
			if (buf.limit() > 0)
			{
				// The FLV video flags byte keeps the codec id in its lower nibble: for example,
				// 0x17 & 0x0F = 7, which is AVC.
				int bufB0 = buf.get(0);
				videoCodec = (bufB0&0x000F);
				
		        String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodec);			

		        WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.getChars("", 1168 / 240) + timecode + Base64.getChars("", 57 * 13) + Integer.toHexString(videoCodec)+ Base64.getChars("", 116 + 73) + videoCodecStr + FileChunk.replace(762 / 116, "") + videoHeaderSize);	        
			
				// 7 = H.264/AVC
				if (videoCodec == 7)
				{
					// FLV AVC tag header: flags byte + AVC packet type + 3-byte composition time
					videoHeaderSize = 5;
					
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, timecode);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.replace(55 * 61, "") + videoCodecStr);			
				}			
				firstVideoPending = false;
			}
		}

		// The data track gets two data types, sample type 3 and timescale 1000, so its timecodes
		// count milliseconds; setup is retried on later calls if the context returns no track.
		if (firstDataPending && dataBuffers.size()>0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();

			if (dataTrack != null)
			{				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.addDataType(Base64.getChars("", 604 / 123));
				codecConfig.addDataType(Base64.getChars("", 25 * 59));
				dataTrack.addCodecConfig(codecConfig);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);

				firstDataPending = false;
			}
		}
		
		// On a new file, audio is dropped until the first video keyframe, but only when this batch
		// holds more than two video buffers.
		if (newFileRequested && waitForKeyFrame)
		{
			skipUntilKeyFrame = videoBuffers.size() > 2;
			keyFrameFound = false;
		}
			
		RandomAccessFile inRaf = null;

		RandomAccessFile tmpRaf = null;
		
		try 
		{
			inRaf = new RandomAccessFile(outFile, Base64.getChars("", -62 - 18));
			// Both files are positioned at their end so this batch's output follows what earlier
			// calls wrote.
			inRaf.seek(inRaf.length());
			
			tmpRaf = new RandomAccessFile(tmpFile, Base64.getChars("", 61 * 27));
			tmpRaf.seek(tmpRaf.length());
			
			context.setTmpOut(tmpRaf);

			if (newFileRequested)
			{
				// The header is written only for a fresh file; an appended file keeps the one it
				// has.
				if (!appending)
					QTWriterUtils.writeNewFileHeader(inRaf, context);
			}			
			
			List<AMFPacket> packets = (List<AMFPacket>)(List)FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, interleaveState);

			for(AMFPacket packet : packets)
			{
				long ts = packet.getAbsTimecode() - startTimecode;
				// Packets older than the start timecode are clamped to 0 rather than given
				// negative times.
				if (ts < 0)
					ts = 0;
	
				int type = packet.getType();
				// 18 = AMF0 data message, 15 = AMF3 data message
				boolean isDataPacket = type == 18 || type == 15;
				// A data packet is written only when recordData is on, and an onMetaData packet
				// only when recordOnMetaData is also on.
				if (isDataPacket && !(recordData && (recordOnMetaData || !FLVUtils.isOnMetadataPacket(packet))))
					continue;

				byte[] data = packet.getData();
				int size = packet.getSize();
				if (size <= 0)
					continue;
				int buf0 = packet.getFirstByte();

				if (isDataPacket)
				{
					// A data packet can start the clock, just like audio or video.
					if (!started)
					{
						startTimecode = ts;
						started = true;
						
						ts = 0;
					}
					
					// Before the first data sample, a timing info packet at time 0 is added once.
					if (dataStartPending)
					{
						byte[] info = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (info != null)
						{
							dataTrack.addPacket(inRaf, info, 0, info.length, false, dataTrack.millisToTimecode(0));
						}
						dataStartPending = false;
					}
					
					// Cue point timecodes are rewritten to the file position: for example, ts 2000
					// with appendDurationMillis 60000 gives 62000.
					AMFPacket onTimeCodePacket = FLVUtils.updateOnCuePointTimecode(packet, ts+appendDurationMillis);
					if (onTimeCodePacket != null)
					{
						packet = onTimeCodePacket;
						data = packet.getData();
						size = packet.getSize();
					}
					
					dataTrack.addPacket(inRaf, data, 0, size, false, dataTrack.millisToTimecode(ts));
					
					if (ts > duration)
						duration = ts;	
				}
				// 8 = audio message
				else if (type == 8)
				{
					int codec = FLVUtils.getAudioCodec(buf0);
					// Only AAC (10) and MP3 (2) are written; other codecs fall through to a single
					// warning.
					if (codec == 10 || codec == 2)
					{
						if (size >= 2)
						{
							int buf1 = packet.getSecondByte();
							// only raw AAC frames are written, not the sequence header
							if ((codec == 10)&& buf1 != 1)
								continue;
						}
						
						// Audio waits for the video keyframe chosen by the new-file logic above.
						if (skipUntilKeyFrame)
							continue;
						
						if (started == false)
						{
							startTimecode = ts;
							started = true;
							ts = 0;
						}
						
						// The first audio sample is placed at 0 even if video already started the
						// clock.
						if (audioStartPending)
						{
							ts = 0;
							audioStartPending = false;
						}
						
						// The payload starts after the FLV header: 2 bytes for AAC and 1 for MP3,
						// so the sample length is size minus that count.
						audioTrack.addPacket(inRaf, data, audioHeaderSize, size - audioHeaderSize, false, audioTrack.millisToTimecode(ts));
						
						if (ts > duration)
							duration = ts;	
					}
					else
					{
						if (audioUnsupportedWarnPending)
						{
							String audioCodecStr = MediaUtils.audioCodecTypeToString(codec);							
					        WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.replace(103 + 46, "") + audioCodecStr);
					        audioUnsupportedWarnPending = false;
						}
					}
				}
				// 9 = video message
				else if (type == 9)
				{
					int codec = FLVUtils.getVideoCodec(buf0);
					if (codec == 7)
					{
						if (size >= 2)
						{
							int buf1 = packet.getSecondByte();
							
							// Two-byte packets whose flags byte has the 0x50 bits set and whose
							// second byte is 0 or 1 carry no sample and are skipped.
							if (size == 2 && (buf0&0x50) == 0x50 && (buf1 == 0 || buf1 == 1))
								continue;
							
							// only raw AVC NAL units are written, not the sequence header
							if (codec == 7 && buf1 != 1)
								continue;
						}
						
						boolean isKeyFrame = FLVUtils.getFrameType(buf0) == FLVUtils.FLV_KFRAME;
						
						// The first keyframe opens the gate for video and also ends audio
						// skipping; earlier non-key frames are dropped.
						if (waitForKeyFrame && !keyFrameFound)
						{
							if (isKeyFrame)
							{
								keyFrameFound = true;
								skipUntilKeyFrame = false;
							}
							else
								continue;
						}
						
						if (!started)
						{
							startTimecode = ts;
							started = true;
							ts = 0;
						}

						if (videoStartPending)
						{
							ts = 0;
							videoStartPending = false;
						}
						
						// The composition offset is converted as the difference of two converted
						// timecodes, so it rounds the same way as the sample time: for example, ts
						// 1000 with offset 40 gives millisToTimecode(1040) −
						// millisToTimecode(1000).
						long compositionDelta = 0;
						if (codec == 7 && size > 5)
						{
							long timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
							if (timecodeOffset != 0)
								compositionDelta = videoTrack.millisToTimecode(ts + timecodeOffset) - videoTrack.millisToTimecode(ts);
						}

						// The 5-byte AVC tag header is skipped, so only the NAL data is stored.
						videoTrack.addPacket(inRaf, data, videoHeaderSize, size - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(ts), compositionDelta);
						
						if (ts > duration)
							duration = ts;	
					}
					else
					{
						if (videoUnsupportedWarnPending)
						{
							String videoCodecStr = MediaUtils.videoCodecTypeToString(codec);							
					        WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.getChars("", -14 + 31) + videoCodecStr);
					        videoUnsupportedWarnPending = false;
						}
					}				
				}
			}
			
			if (finalNotification)
			{
				// The temporary data must be flushed before the MOOV atom is written, because the
				// index describes the samples that are flushed.
				QTWriterUtils.flush(inRaf, tmpRaf, context);
				QTWriterUtils.writeMOOVAtom(inRaf, context);
			}
		} 
		catch (Exception e) 
		{
			// Errors are only logged, so the handles below are still closed and the final cleanup
			// still runs.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.replace(-3 - 54, "") + outFile.getPath() +Base64.getChars("", -47 - 60)+ e.toString());
			e.printStackTrace();
		}

		if (inRaf != null)
		{
			try
			{
				inRaf.close();
			}
			catch(Exception e) {}			
			inRaf = null;
		}		
		
		if (tmpRaf != null)
		{
			try
			{
				tmpRaf.close();
			}
			catch(Exception e) {}
			tmpRaf = null;
		}
		
		// Completion handling runs even if the write above failed; the application instance is
		// notified at most once per new file.
		if (finalNotification)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch(Exception e) {}
			
			if (stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outFile);
				notifyWriteComplete = false;
			}
		}
	}
	
	public Map getExtraMetadata() 
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) 
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 30 - 52) + this.getLogPrefix() + "");
		
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", -32 - -15) + this.getLogPrefix() + FileChunk.replace(55 * 15, "") + versionFile);
		
		this.versionFile = versionFile;
	}
	
	/**
	 * Adds to whichever map is current, including one set through setExtraMetadata.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame() 
	{
		return waitForKeyFrame;
	}

	/**
	 * Takes effect the next time a new file is requested, since the skipping state is reset there.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) 
	{
		this.waitForKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Milliseconds, taken from the highest relative timecode written; it does not include
	 * appendDurationMillis.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData() 
	{
		return recordData;
	}

	public void setRecordData(boolean recordData) 
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData() 
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData) 
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
