package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	private boolean codecResetPending = false;				// true if codecs should be reset on the next key frame
	private boolean waitingForKeyFrame = true;				// true if waiting for video key frame before adding to the holder queue

	private long lastAudioTimecode = -1;					// last audio timecode
	private long lastVideoTimecode = -1;					// last video timecode
	private long lastDataTimecode = -1;					// the timecode of the last data frame

	private boolean needVideoConfig = true;					// true if the video codec config is needed
	private boolean needAudioConfig = true;					// true if the audio codec config is needed

	private AACFrame aacFrame = null;									// cached AAC frame infomation
	private int audioSampleRate = -1;									// the sample rate of the audio (used for timecode corrections)
	private long audioTimecodeBase = -1;								// the running AAC sample position used to check audio timecodes

	private SanJosePacketHolder pendingHolder = null;
	
	// codec
	private int videoCodecId = -1;						// the codec id of the current video stream
	private int audioCodecId = -1;						// the codec id of the current audio stream

	// queue list settings
	private boolean codecWaitDone = false;				// true if we have finished waiting for codecs
	private long firstTimecode = -1;					// the timecode of the first frame to initialize collection states
	private int streamMode = 1;						// the stream mode handed to the chunk writer
	private List<SanJosePacketHolder> holderList = new ArrayList<SanJosePacketHolder>();	// list of frames waiting to be added to a chunk

	// configuration settings
	private int waitForCodecTime = 9000;	// amount of time to wait to get the codec definition
	private int chunkDurationTarget = 10000;		// the target chunk duration (ie 10000ms)
	private int chunkDurationTolerance = 500;		// amount of tollerance in the target chunk length
	private int maxSaveHolderSize = 500;			// the maximum number of holders to save before force a holder queue flush
	private int maxChunkKeyCount = 50;				// the maximum number of key frames allowed within a chunk
	private boolean chunkBreakOnPTS = true;			// true to use the PTS offset when calculating the chunk end
	private int packetSortTime = 0;					// amount of time packets are held for sorting (0 to disable sorting)

	private boolean debugAACTimecodes = false;		// true to display messages based on the AAC processing

	private long lastAudioEnd = -1;					// end timecode of the last audio holder
	private long chunkCutTimecode = -1;			// the target time code to end the current output chunk
	private boolean chunkCutPending = false;
	private long chunkStartTimecode = -1;			// the timecode (not normalized) of the first holder of the current chunk
	private long chunkFirstVideoTimecode = -1;		// the timecode of the first video key frame (used to calculate end target based on duration)
	private long chunkEndTarget = -1;				// the timecode of the target for the end of the chunk
	private long keyFrameCount = 0;					// the number of key frames within the current chunk
	
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;

	private ISanJoseChunkWriter chunkWriter = null;
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;
	
	private boolean initialized = true;

	private MediaCodecInfoAudio audioCodecInfo = null;				// last audio codec information
	private MediaCodecInfoVideo videoCodecInfo = null;				// last video codec informaiton
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;				// audio codec information of the current chunk
	private boolean chunkAudioCodecWritten = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;				// video codec information of the current chunk
	private boolean chunkVideoCodecWritten = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;

	private int audioDropCount = 0;					// the number of consecutive audio frames dropped
	private int videoDropCount = 0;					// the number of consecutive video frames dropped
	private boolean audioDropWarned = true;			// true if an audio drop warning may still be logged
	private boolean videoDropWarned = true;			// true if a video drop warning may still be logged

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}

	public void startStream(IMediaStream stream)
	{
		resetState();		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info( Base64.getChars( "", -40 ) + buildStreamKey(stream) + "" );
	}

	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		codecResetPending=true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	private final String buildStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sequencePacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet, sequencePacket);
		}
		else
		{
			long timecode = System.currentTimeMillis();
			this.packetSorter.addPacket(packet, timecode);

			List<AMFPacket> sortedPackets = packetSorter.getPackets(timecode, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream,sortedPacket, sequencePacket);	
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean sequencePacket)
	{
		try
		{
			long currentTimecode = packet.getAbsTimecode();
	
			int packetType = packet.getType();
	
			if (packet.getSize() > 0)
			{
				boolean isVideo = false;
				boolean isAudio = false;
				boolean isMetadata = false;
				boolean isCodecConfig = false;
				boolean save = true;
				boolean isKeyFrame = false;
				
				if (packetType == 18)
				{
					try
					{
						byte[] packetData = packet.getData();
						if (packetData != null && packetData.length > 0)
						{
							int off = 0;
							// skip a leading zero byte
							if (packetData[0] == 0x00)
								off++;
							
							AMFDataList amfData = new AMFDataList(packetData, off, packetData.length - off);
							
							// find the metadata
							if (amfData.size() > 1)
							{
								if (amfData.get(0).getType() == 2)
								{
									if (amfData.getString(0).equals(FileChunk.replace(-10, "")))
										amfData.remove(0);
									
									if (amfData.size() > 1)
									{
										if (amfData.get(0).getType() == 2)
										{
											if (amfData.getString(0).equalsIgnoreCase(Base64.getChars("", 6)))
												metaDataPacket = packet;
										}
									}
								
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.replace(5, "")+e.toString());
					}
				}

				// fall back to meta data from the stream's meta data provider
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>(); 
						metaDataProvider.onStreamStart(metaDataList, currentTimecode);
						if (metaDataList.size() > 0)
						{
							AMFPacket metaDataPacket = metaDataList.get(0);
							if (metaDataPacket != null)
								this.metaDataPacket = metaDataPacket;
						}
					}
				}

				if (codecWaitDone == false)
				{
					// test for video codec
					if (videoCodecId == -1)
					{
						int videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							this.videoCodecId = videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info( Base64.getChars( "", 429 ) + buildStreamKey(stream) + Base64.getChars( "", 189 ) + FLVUtils.videoCodecToString(videoCodecId));
						}
					}

					// test for audio codec
					if (audioCodecId == -1)
					{
						int audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							this.audioCodecId = audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info( Base64.getChars( "", 231 ) + buildStreamKey(stream) + FileChunk.replace( 87, "" ) + FLVUtils.audioCodecToString(audioCodecId));
						}
					}
				}
				
				// determine the codec information and test for key frames
				int videoCodec = -1;
				int audioCodec = -1;
				if (packetType == 9)
				{
					isVideo = true;
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					switch(this.videoCodecId)
					{
						case 7:			// H.264
							if (isCodecConfig)
							{
								H264CodecConfigInfo avccInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (avccInfo != null)
								{
									// remove the AVCC header
									byte[] sps = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, sps, 0, sps.length);
									
									this.videoCodecInfo = new MediaCodecInfoVideo();
									this.videoCodecInfo.setCodecId(7);
									this.videoCodecInfo.setVideoLevel(avccInfo.levelIDC);
									this.videoCodecInfo.setVideoProfile(avccInfo.profileIDC);
									this.videoCodecInfo.setVideoWidth(avccInfo.width);
									this.videoCodecInfo.setVideoHeight(avccInfo.height);
									this.videoCodecInfo.setDisplayWidth(avccInfo.displayWidth);
									this.videoCodecInfo.setDisplayHeight(avccInfo.displayHeight);
									this.videoCodecInfo.setFrameRate(avccInfo.frameRate);
									this.videoCodecInfo.setCodecConfig(sps);
									
									if (needVideoConfig)
										needVideoConfig = false;
								}
							}
							break;
					}
					
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
							waitingForKeyFrame = false;
						else
							save = false;
					}
				}
				else if (packetType == 8)
				{
					isAudio = true;
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					if (isCodecConfig && audioCodec == 10)
					{
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] aacInfo = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, aacInfo, 0, aacInfo.length);
							
							this.audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(aacInfo);
							
							if (needAudioConfig)
								needAudioConfig = false;
						}
					}
					
					if (audioCodec == 2 && audioCodecInfo == null && packet.getSize() >= 5)
					{
						byte[] header = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(),1, header, 0, 4);
		
						int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, header, mp3HeaderData);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
	
							int channels = 2;
							switch(mp3HeaderData.h_mode)
							{
								case 0:		// stereo
									channels = 2;
									break;
								case 1:		// joint stereo
									channels = 2;
									break;
								case 2:		// dual channel
									channels = 2;
									break;
								case 3:		// single channel
									channels = 1;
									break;
								default:
									break;
							}
	
							this.audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							if (needAudioConfig)
							{
								String codecString = audioCodecInfo.toCodecsStr();
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn( Base64.getChars( "", 115 ) + buildStreamKey(stream) + Base64.getChars( "", 50 ) + codecString + Base64.getChars( "", 48 ) );

								needAudioConfig = false;
							}
						}
					}					
				}
				else if (packetType == 18)
				{
					isMetadata = true;
				}
				else
				{
					save = false;
				}
				
				if (save)
				{

					if (isVideo)
					{

						// if our current time is less than where we just were in time, drop the packet
						if (lastVideoTimecode>=0 && currentTimecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.replace( 6, "" )+buildStreamKey(stream)+Base64.getChars( "", 38 )+currentTimecode+""+lastVideoTimecode);
								videoDropWarned = false;
							}
							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = currentTimecode;
							videoDropCount = 0;
							if (save)
							{
								SanJosePacketHolder holder = 
									new SanJosePacketHolder(packet, packetType=9, videoCodec, isCodecConfig, currentTimecode);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (isAudio)
					{
						// if our current time is less than where we just were in time, drop the packet
						if (lastAudioTimecode>=0 && currentTimecode < lastAudioTimecode)
						{
							if (audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.getChars( "", 915 )+buildStreamKey(stream)+Base64.getChars( "", 4 )+currentTimecode+""+lastAudioTimecode);
								audioDropWarned = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = currentTimecode;
							audioDropCount = 0;
							
							// adjust the timecode base on the sample rate and sample count if AAC
							long frameTimecode = currentTimecode * 90;
							if (isCodecConfig == false && audioCodec == 10 && aacFrame != null)
							{
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioTimecodeBase = Math.round((currentTimecode*audioSampleRate)/1000.0);
								}
								else
								{
									long newAudioTimecodeBase = audioTimecodeBase + aacFrame.getSampleCount();
									long newTimecode = Math.round((newAudioTimecodeBase*1000.0)/audioSampleRate);
									int error = (int)Math.abs(newTimecode-currentTimecode);
									if (debugAACTimecodes)
										System.out.println(Base64.getChars( "", -35 )+error+Base64.getChars( "", 91 )+newTimecode+""+currentTimecode+""+audioSampleRate);
									if (error <= 1)
									{
										frameTimecode = Math.round((newAudioTimecodeBase*90000.0)/audioSampleRate);
										audioTimecodeBase = newAudioTimecodeBase; 
									}
									else
									{
										audioTimecodeBase = Math.round((currentTimecode*audioSampleRate)/1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.getChars( "", 3 )+audioTimecodeBase);
									}
								}
							}

							if (save)
							{
								SanJosePacketHolder holder = 
									new SanJosePacketHolder(packet, packetType=8, audioCodec, isCodecConfig, currentTimecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (isMetadata)
					{
						// if our current time is less than where we just were in time, drop the packet
						if (lastDataTimecode<0 || currentTimecode>=lastDataTimecode)
						{
							lastDataTimecode = currentTimecode;
							
							if (save)
							{
								SanJosePacketHolder holder = 
									new SanJosePacketHolder(packet, packetType=18, -1, false, currentTimecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.replace( 5, "" ) +e.toString());
			e.printStackTrace();
		}
		
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn( Base64.getChars( "", 6 ) + buildStreamKey(stream) + Base64.getChars( "", 3 ) + audioDropCount + "" + videoDropCount + Base64.getChars( "", 4 ) );
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult holderResult = handleHolderInternal(holder, false, holderList.size());
			if (holderResult.addToQueue)
				holderList.add(holder);
			
			if (holderResult.flushQueue)
			{
				List<SanJosePacketHolder> unhandledHolders = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder holderItem : holderList)
				{
					holderResult = handleHolderInternal(holderItem, true, 0);
					if (holderResult.addToQueue)
						unhandledHolders.add(holderItem);
				}
				
				// set the new holders
				holderList.clear();
				holderList = unhandledHolders;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error( Base64.getChars( "", 1 ) + e.toString() );
			e.printStackTrace();
		}
	}

	
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean fromQueue, int listSize)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();

		long packetTimecode = holder.getTimecode();
		long holderTimecode = packetTimecode + holder.getDuration();
		int packetType = holder.getType();
		int codec = holder.getCodec();
		long currentTimecode = holder.getTimecode();
		long ptsOffset = 0;

		// adjust the timecode offsets if there is PTS involved
		if (packetType == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		// should we break the chunks based on the PTS processing
		if (chunkBreakOnPTS)
			currentTimecode += ptsOffset;

		// test to see if we have the codecs and the media information required start the packet handling
		if (codecWaitDone == false)
		{
			boolean processQueue = false;
			
			// set the first timecode for the first packet
			if (firstTimecode == -1)
				firstTimecode = packetTimecode;

			// test the codecs
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecWaitDone = true;
				holderResult.addToQueue = true;
				holderResult.flushQueue = true;
				processQueue = true;
			}
			else if (listSize > maxSaveHolderSize || packetTimecode-firstTimecode > waitForCodecTime)
			{
				// if the codecs are not ready, the queue is maxed out or we have waited too long -- just process what we have
				codecWaitDone = true;
				holderResult.addToQueue = true;
				holderResult.flushQueue = true;
				processQueue = true;
			}
			else
			{
				// add to the holder queue and wait for the codec
				holderResult.addToQueue = true;
				processQueue = true;
			}
			
			if (processQueue)
				return holderResult;
		}	
			
		// do we need to write the chunk end?
		if (chunkEndPending)
		{
			writeChunkEnd(packetTimecode);
	
			lastAudioEnd = -1;
			chunkCutTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstVideoTimecode = -1;
			chunkEndTarget = -1;
			keyFrameCount = 0;
			
			chunkAudioCodecInfo = null;
			chunkAudioCodecWritten = false;
			chunkVideoCodecInfo = null;
			chunkVideoCodecWritten = false;
	
			chunkCutPending = false;
			metaDataWritten = false;
			chunkEndPending = false;
		}
		
		// set the current chunk start timecode
		if (chunkStartTimecode == -1)
			chunkStartTimecode = packetTimecode;
		
		boolean writeFragmentNow = false;
		
		// figure out where the chunk breaks
		if (this.videoCodecId != -1 && this.audioCodecId != -1)
		{
			boolean writeThisHolder = false;

			if (packetType == 9)
			{
				// while waiting for the chunk cut, queue the video frames
				if (chunkCutPending)
				{
					holderResult.addToQueue = true;
					
					// if this is a key frame, write the queue when we get to the key frame
					if (holder.isKey())
						writeThisHolder = true;
				}
				else
				{
					// if this is a key frame -- we can use this for setting media info or end of chunk
					// test to see if this time code bigger than the current key frame time code interval
					if (holder.isKey())
					{
						boolean cutFromCodecSettings = false;
						
						MediaCodecInfoVideo currentMediaInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (currentMediaInfo != null)
						{
							if (this.chunkVideoCodecInfo != null)
							{
								if (this.chunkVideoCodecInfo.equals(currentMediaInfo) == false)
									cutFromCodecSettings=true;
							}
							
							if (this.chunkVideoCodecInfo == null)
								this.chunkVideoCodecInfo = currentMediaInfo;
						}
						
						if (codecResetPending)
						{
							cutFromCodecSettings = true;
							codecResetPending = false;
						}

						keyFrameCount++;

						if (chunkFirstVideoTimecode < 0)
						{
							chunkFirstVideoTimecode = currentTimecode;
							chunkEndTarget = ((currentTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
						}
					
						if (cutFromCodecSettings || keyFrameCount > maxChunkKeyCount || (packetTimecode < chunkStartTimecode || currentTimecode >= chunkEndTarget))
						{
							// set the pending cut so frames are queued until the chunk cut
							chunkCutTimecode = packetTimecode;
							chunkCutPending = true;
							holderResult.addToQueue = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

				// set the last audio end - we need this to determine if we should close the chunk
				this.lastAudioEnd = holderTimecode;
			}
			
			if (chunkCutPending)
			{
				// ready to cut the chunk when we get to the next key frame or audio after that key frame
				if (listSize > maxSaveHolderSize || writeThisHolder || this.lastAudioEnd >= chunkCutTimecode)
				{
					writeFragmentNow = true;
					
					if (packetType == 8)
						holderResult.addToQueue = true; 
				}
			}
		}
		else
		{
			// must have at least 1 video stream 
			if (this.videoCodecId != -1)
			{
				// if this is a key frame -- we can use this for setting media info or end of chunk
				// test to see if this time code bigger than the current key frame time code interval
				if (holder.isKey())
				{
					boolean cutFromCodecSettings = false;
					
					MediaCodecInfoVideo currentMediaInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (currentMediaInfo != null)
					{
						if (this.chunkVideoCodecInfo != null)
						{
							if (this.chunkVideoCodecInfo.equals(currentMediaInfo) == false)
								cutFromCodecSettings=true;
						}
						
						if (this.chunkVideoCodecInfo == null)
							this.chunkVideoCodecInfo = currentMediaInfo;
					}
					
					if (codecResetPending)
					{
						cutFromCodecSettings = true;
						codecResetPending = false;
					}

					keyFrameCount++;

					if (chunkFirstVideoTimecode < 0)
					{
						chunkFirstVideoTimecode = currentTimecode;
						chunkEndTarget = ((currentTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
					}
				
					if (cutFromCodecSettings || keyFrameCount > maxChunkKeyCount || (packetTimecode < chunkStartTimecode || currentTimecode >= chunkEndTarget))
					{
						// cut the chunk at this key frame
						chunkCutTimecode = packetTimecode;
						chunkCutPending = true;
						writeFragmentNow = true;
						holderResult.addToQueue = true;
					}
				}
			}
			else
			{
				boolean cutFromCodecSettings=false;

				if (codecResetPending)
				{
					cutFromCodecSettings = true;
					codecResetPending = false;
				}
				
				if (cutFromCodecSettings || listSize > maxSaveHolderSize || 
						(holderTimecode < chunkStartTimecode || (holderTimecode-chunkStartTimecode) >= chunkDurationTarget))
					writeFragmentNow = true;
			}
		}
		
		if (holderResult.addToQueue == false)
		{
			if (chunkStarted == false)
			{
				writeChunkStart(chunkStartTimecode);
				chunkStarted = true;
			}

			if (metaDataWritten == false)
			{
				AMFPacket memoryPacket = holder.getMetaDataPacket();
				if (memoryPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(memoryPacket, 18, -1, false, holder.getTimecode());
					this.chunkWriter.setMetaData(metaDataHolder);
					metaDataWritten = true;
				}
			}

			if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}
			
			if (chunkAudioCodecInfo != null && chunkAudioCodecWritten == false)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecWritten = true;
			}

			if (chunkVideoCodecInfo != null && chunkVideoCodecWritten == false)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecWritten = true;
			}
			
			// skip holder types the chunk writer does not packetize
			boolean writeHolder = true;
			switch(holder.getType())
			{
				case 8:
					if (chunkWriter.isPacketizeAudio()==false)
						writeHolder = false;
					break;
				case 18:
					if (chunkWriter.isPacketizeData()==false)
						writeHolder = false;
					break;
				case 9:
					if (chunkWriter.isPacketizeVideo()==false)
						writeHolder = false;
					break;
			}
			
			if (writeHolder)
				writeHolder(holder);
		}
		
		if (writeFragmentNow)
		{
			// set the chunk end pending (the current chunk is closed before the next holder is handled)
			if (chunkStarted)
			{
				this.chunkEndPending = true;
				this.chunkStarted = false;
			}
			
			// flush the queue and save the queue items
			holderResult.flushQueue = true;
		}			

		return holderResult;
	}
	
	private final void writeChunkStart(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodecId, audioCodecId, timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	private final void writeChunkEnd(long timecode)
	{
		chunkWriter.endChunk(timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	private final void writeHolder(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		if (chunkWriter != null)
		{
			long timestamp = holder.getTimecode(); 
		
			if (type == 9 && chunkVideoCount == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoInfo != null)
				{
					byte[] sps = videoInfo.getCodecConfig();
					if (sps != null)
					{
						byte[] avcPacketData = new byte[sps.length+5];
						
						avcPacketData[0] = 23;		// key frame, AVC
						avcPacketData[1] = 0;		// AVC sequence header
						System.arraycopy(sps, 0, avcPacketData, 5, sps.length);
						
						AMFPacket avccPacket = new AMFPacket(9, 0, avcPacketData.length);
						avccPacket.setAbsTimecode(timestamp);
						avccPacket.addData(avcPacketData, 0, avcPacketData.length);
						SanJosePacketHolder sendHolder = new SanJosePacketHolder(avccPacket, 9, 7, false, timestamp); 
						chunkWriter.addToChunk(sendHolder);
					}
				}
			}

			if (type == 8 && chunkAudioCount == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (audioInfo != null)
				{
					byte[] aacInfo = audioInfo.getCodecConfig();
					if (aacInfo != null)
					{
						byte[] aacPacketData = new byte[aacInfo.length+2];
						
						aacPacketData[0] = (byte)0xAF;		// AAC, 44 kHz, 16 bit, stereo
						aacPacketData[1] = 0;				// AAC sequence header
						System.arraycopy(aacInfo, 0, aacPacketData, 2, aacInfo.length);
						
						AMFPacket aacPacket = new AMFPacket(8, 0, aacPacketData.length);
						aacPacket.setAbsTimecode(timestamp);
						aacPacket.addData(aacPacketData, 0, aacPacketData.length);
						SanJosePacketHolder sendHolder = new SanJosePacketHolder(aacPacket, 8, 10, false, timestamp); 
						chunkWriter.addToChunk(sendHolder);
					}
				}
			}
			
			chunkWriter.addToChunk(holder);
		}
		
		if (type == 9)
			chunkVideoCount++;
		else if (type == 8)
			chunkAudioCount++;
		else
			chunkDataCount++;			
	}
	
	

	// -- getters / setters --
	
	public int getWaitForCodecTime(){
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime){
		this.waitForCodecTime = waitForCodecTime;
	}


	public int getChunkDurationTarget(){
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget){
		this.chunkDurationTarget = chunkDurationTarget;
	}


	public int getChunkDurationTolerance(){
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance){
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter){
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes(){
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes){
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
