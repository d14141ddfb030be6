/*
 * Converts between this server's codec descriptions and WebM track data. The inbound path takes
 * track packets, skips a fixed prefix, and runs WebMReaderParser.parseTracks with a local listener
 * that copies track callbacks into a new MediaCodecInfoAudio or MediaCodecInfoVideo. The outbound
 * path uses WebMWriterUtils to write either a whole stream header (EBML header, open Segment, Info
 * and Tracks) or a single TrackEntry. Each pushGroupStart is matched by a popGroupStart on its
 * returned item, in nested order. Errors are logged, not thrown.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * A null packet leaves that side's codec info null, and a packet too short to parse also
	 * yields null. Either way that track is dropped from the header built by the overload below.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPkt, int audioTrackId, AMFPacket videoPkt, int videoTrackId)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		MediaCodecInfoVideo videoCodecInfo = null; 
		
		if(audioPkt != null)
			audioCodecInfo = webmTrackToAudioCodecConfig(audioPkt);
		if(videoPkt != null)
			videoCodecInfo = webmTrackToVideoCodecConfig(videoPkt);
		
		return getWebMHeader(stream, audioCodecInfo, audioTrackId,videoCodecInfo, videoTrackId);
	}
	
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo, int audioTrackId, MediaCodecInfoVideo videoCodecInfo, int videoTrackId)
	{
		byte[] header = null;
		
		// get codecs from stream
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		// get metadata for tracks		
		int videoWidth = 0;
		int videoHeight = 0;
		double videoFrameRate = 0;
		
		int audioNumChannels = 0;
		int audioSampleRate = 0;
		// Fixed at 16, so the audioBitDepth test below always holds.
		int audioBitDepth = 16;
		
		byte[] audioCodecConfig = null;
		
		if(audioCodecInfo != null)
		{
			audioNumChannels = audioCodecInfo.getAudioChannels();
			audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
			audioCodecConfig = audioCodecInfo.getCodecConfig();
		}
		
		if(videoCodecInfo != null)
		{
			videoWidth = videoCodecInfo.getDisplayWidth();
			videoHeight = videoCodecInfo.getDisplayHeight();
			videoFrameRate = videoCodecInfo.getFrameRate();
		}
		
		// serialize the webm header
		try
		{
			WebMWriterOutputStream webmStream = new WebMWriterOutputStream(8192);

			WebMWriterGroupItem gi;
			
			// The EBML header group is popped before the Segment starts, so the Segment is not
			// nested inside it.
			gi = WebMWriterUtils.pushGroupStart(webmStream, WebMConstants.EBML_ID_HEADER); 			// EBML
			WebMWriterUtils.writeString(webmStream, WebMConstants.EBML_ID_DOCTYPE, FileChunk.replace(-34 - 16, ""));		// DocType
			WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.EBML_ID_DOCTYPEVERSION, WebMConstants.DOCTYPE_VERSION);		// DocTypeVersion
			WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.EBML_ID_DOCTYPEREADVERSION, WebMConstants.DOCTYPE_READVERSION);		// DocTypeReadVersion
			WebMWriterUtils.popGroupStart(webmStream, gi);

			// The Segment is started with writeGroupStart and never popped. Its size is the
			// all-ones value that EBML treats as unknown size, which leaves it open to whatever is
			// appended after the returned bytes.
			WebMWriterUtils.writeGroupStart(webmStream, WebMConstants.MATROSKA_ID_SEGMENT, 0xFFFFFFFFFFFFFFL);		// SEGMENT

			gi = WebMWriterUtils.pushGroupStart(webmStream, WebMConstants.MATROSKA_ID_INFO); 			// SEGMENT INFO
			// A new 16-byte SegmentUID and the current time are generated on each call, so two
			// headers for the same stream differ in these bytes.
			WebMWriterUtils.writeBytes(webmStream, WebMConstants.MATROSKA_ID_SEGMENTUID, WebMWriterUtils.generateUUID(16));		// SegmentUID
			// A TimecodeScale of 1000000 nanoseconds makes timecodes count milliseconds, so the
			// Duration of 100000000000.0 below equals 100,000,000 seconds.
			WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_TIMECODESCALE, 1000000);		// TimecodeScale
			WebMWriterUtils.writeString(webmStream, WebMConstants.MATROSKA_ID_MUXINGAPP, FileChunk.replace(707 / 204, ""));		// MuxingApp
			WebMWriterUtils.writeString(webmStream, WebMConstants.MATROSKA_ID_WRITINGAPP, Base64.getChars("", 831 / 144));		// WritingApp
			WebMWriterUtils.writeUnsignedLong(webmStream, WebMConstants.MATROSKA_ID_DATEUTC, (new Date()).getTime());		// DateUTC
			WebMWriterUtils.writeDouble(webmStream, WebMConstants.MATROSKA_ID_DURATION, 100000000000.0);		// Duration
			WebMWriterUtils.popGroupStart(webmStream, gi);
			
			gi = WebMWriterUtils.pushGroupStart(webmStream, WebMConstants.MATROSKA_ID_TRACKS);	 			// TRACKS
			
			// The audio TrackEntry is added only when the stream publishes codec id 9 and the
			// parsed channel count and sample rate are both positive.
			if(audioCodecId == 9 &&
					audioNumChannels > 0 && 
					(audioSampleRate > 0 && audioBitDepth > 0)
					)
			{
				WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(webmStream, WebMConstants.MATROSKA_ID_TRACKENTRY);		// TRACK ENTRY
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_TRACKNUMBER, audioTrackId);		// TrackNumber
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);		// TrackType: audio
				WebMWriterUtils.writeBytes(webmStream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());		// TrackUID
				
				WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(webmStream, WebMConstants.MATROSKA_ID_TRACKAUDIO);	// AUDIO
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioNumChannels);		// Channels
				// The integer sample rate is written as a float element, e.g. 48000 becomes
				// 48000.0.
				WebMWriterUtils.writeDouble(webmStream, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, audioSampleRate);		// SamplingFrequency
				WebMWriterUtils.popGroupStart(webmStream, audio); 													// AUDIO

				WebMWriterUtils.writeString(webmStream, WebMConstants.MATROSKA_ID_CODECID, FileChunk.replace(29 * 45, ""));		// CodecID
				// CodecPrivate is present only when the parsed track carried private data.
				if(audioCodecConfig != null)
					WebMWriterUtils.writeBytes(webmStream, WebMConstants.MATROSKA_ID_CODECPRIVATE, audioCodecConfig);		// CodecPrivate
				WebMWriterUtils.writeString(webmStream, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.getChars("", 24 - -53));		// Name
				WebMWriterUtils.popGroupStart(webmStream, trackEntry);												// TRACK ENTRY
			}
			// The video entry needs codec id 8 and a positive display width and height. If neither
			// track qualifies, the Tracks group is written empty.
			if(videoCodecId == 8 && (videoWidth > 0 && videoHeight > 0))
			{
				WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(webmStream, WebMConstants.MATROSKA_ID_TRACKENTRY);		// TRACK ENTRY
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_TRACKNUMBER, videoTrackId);		// TrackNumber
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);		// TrackType: video
				WebMWriterUtils.writeBytes(webmStream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());		// TrackUID
				
				if(videoFrameRate > 0)
				{
					// Nanoseconds per frame, with the rate scaled by 1000 to keep three decimals.
					// For example, 30 fps gives 1000000000000/30000 = 33333333, and 29.97 gives
					// 1000000000000/29970 = 33366700.
					WebMWriterUtils.writeUnsignedLong(webmStream, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, 1000000000000L/(long)(videoFrameRate*1000.0));	// DefaultDuration in nanoseconds per frame
				}
				WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(webmStream, WebMConstants.MATROSKA_ID_TRACKVIDEO);	// VIDEO
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoWidth);		// PixelWidth
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoHeight);		// PixelHeight
				// Pixel and display sizes are both taken from the display size in the codec info.
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoWidth);		// DisplayWidth
				WebMWriterUtils.writeUnsignedInt(webmStream, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoHeight);		// DisplayHeight
				WebMWriterUtils.popGroupStart(webmStream, video); 													// VIDEO
				WebMWriterUtils.writeString(webmStream, WebMConstants.MATROSKA_ID_CODECID, FileChunk.replace(53 * 63, ""));		// CodecID
				WebMWriterUtils.writeString(webmStream, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.getChars("", 11 * 39));		// Name
				WebMWriterUtils.popGroupStart(webmStream, trackEntry);												// TRACK ENTRY
			}
			WebMWriterUtils.popGroupStart(webmStream, gi); // TRACKS
			header = webmStream.getBuffer(true);
		}
		catch(Exception ex)
		{
			// On an exception the header stays null, and only the stream context is logged,
			// without the exception text.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.getChars("", 1342 / 232)+stream.getContextStr()+"");
		}
		return header;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket pkt)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		// The first 5 bytes of the packet data are skipped before parsing; data of 5 bytes or
		// fewer yields null.
		int headerLen = 5;		
		byte[] trackData = pkt.getData();
		if(trackData.length > headerLen)
			videoCodecInfo = webmTrackToVideoCodecConfig(trackData, headerLen, trackData.length-headerLen);	
		return videoCodecInfo;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket pkt)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		// Audio packets skip 2 bytes instead of 5, and data no longer than that prefix likewise
		// yields null.
		int headerLen = 2;		
		byte[] trackData = pkt.getData();
		if(trackData.length > headerLen)
			audioCodecInfo = webmTrackToAudioCodecConfig(trackData, headerLen, trackData.length-headerLen);	
		return audioCodecInfo;
	}
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int off, int len)
	{
		// The result is created before parsing and always returned. A parse failure still yields a
		// non-null info with codec id 8 and whatever the listener set before the error.
		final MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
		videoCodecInfo.setCodecId(8);

		try
	    {
	        WebMRandomAccessReaderBuffer br = new WebMRandomAccessReaderBuffer(data, off, off+len);
	        WebMReaderContext context = new WebMReaderContext();
	        
			// Local listener that keeps its own reference to the info object and writes into it as
			// the parser reports track elements.
			class WebMVideoContext extends WebMReaderParserNotifyBase
	    	{
	        	MediaCodecInfoVideo videoCodecInfo = null;
	        	public WebMVideoContext(MediaCodecInfoVideo videoCodecInfoIn)
	        	{
	        		videoCodecInfo = videoCodecInfoIn;
	        	}

	    		@Override
				public void onTrackVideo(long trackNumber, long flags, long pixelWidth, long pixelHeight, long crop[], double frameRate, boolean parsed)
	    		{
	    			// Pixel width and height are narrowed from long to int and stored as both
	    			// video size and display size.
	    			videoCodecInfo.setVideoWidth((int)pixelWidth);
	    			videoCodecInfo.setVideoHeight((int)pixelHeight);
	    			videoCodecInfo.setDisplayWidth((int)pixelWidth);
	    			videoCodecInfo.setDisplayHeight((int)pixelHeight);
	    			if(frameRate > 0)
	    				videoCodecInfo.setFrameRate(frameRate);
	    		}	
			    /**
			     * Fills in the frame rate only when no positive rate is already set and a default
			     * duration is present; onTrackVideo overwrites it later if it reports a positive
			     * rate.
			     */
			    public void onTrack(long trackNumber,long uid, byte[] flags,long defaultDuration, String language, String codec, byte[] codecPrivate)
			    {
			    	// derive the frame rate from the default duration when none was given
			    	if(videoCodecInfo.getFrameRate() <= 0 && defaultDuration > 0)
			    	{
			    		// Inverse of the header's DefaultDuration formula: 33333333 ns gives
			    		// 1000000000000/33333333 = 30000 by integer division, then /1000.0 = 30.0
			    		// fps.
			    		double frameRate = 1000000000000L / defaultDuration / 1000.0;
			    		videoCodecInfo.setFrameRate(frameRate);
			    	}
			    }
	    	}		
	    	
	        WebMVideoContext webmVideoContext = new WebMVideoContext(videoCodecInfo);
	        context.setParserListener(webmVideoContext);
	        WebMReaderParser.parseTracks(br, context, len-off);

	    }   

		 catch(Exception exc)
		 {
			 // Errors are logged at info level, and the partly filled info is still returned
			 // below.
			 WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.getChars("", 114 + 1)+exc.toString());
	     }

		return videoCodecInfo;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int off, int len)
	{
		final MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		// As with video, the info with codec id 9 is returned even if parsing fails; channels,
		// sample rate and codec config are then left unset by this method.
		audioCodecInfo.setCodecId(9);

		try
	    {
	        WebMRandomAccessReaderBuffer br = new WebMRandomAccessReaderBuffer(data, off, off+len);
	        WebMReaderContext context = new WebMReaderContext();
	        
			class WebMAudioContext extends WebMReaderParserNotifyBase
	    	{
	        	MediaCodecInfoAudio audioCodecInfo = null;
	        	public WebMAudioContext(MediaCodecInfoAudio audioCodecInfoIn)
	        	{
	        		audioCodecInfo = audioCodecInfoIn;
	        	}

			    public void onTrack(long trackNumber,long uid, byte[] flags,long defaultDuration, String language, String codec, byte[] codecPrivate)
			    {
			    	// These bytes become the codec config that getWebMHeader later writes back as
			    	// CodecPrivate.
			    	if(codecPrivate != null)
			    		audioCodecInfo.setCodecConfig(codecPrivate);
			    }

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
			    {
					// Only positive values are copied. The sampling frequency is truncated to int
					// (44100.0 becomes 44100), and output frequency and bit depth are ignored.
					if(samplingFrequency > 0)
						audioCodecInfo.setAudioSampleFrequency((int)samplingFrequency);
					if(channels > 0)
						audioCodecInfo.setAudioChannels((int)channels);
			    }
	    	}		
	    	
	        WebMAudioContext webmAudioContext = new WebMAudioContext(audioCodecInfo);
	        context.setParserListener(webmAudioContext);
	        WebMReaderParser.parseTracks(br, context, len-off);
	    }   

		 catch(Exception exc)
		 {
			 WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.getChars("", 484 / 152)+exc.toString());
	     }

		return audioCodecInfo;
	}

    /*
     * Outgoing to WebM
     */

    
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecInfo, int trackId, int loc)
	{

		// Unlike getWebMHeader, this makes no codec id or size check: the entry is written for
		// whatever values the info holds, zeros included.
		int videoWidth = videoCodecInfo.getDisplayWidth();
		int videoHeight = videoCodecInfo.getDisplayHeight();
		double videoFrameRate = videoCodecInfo.getFrameRate();
		// A positive loc sets the writer's position before the first element is written; loc 0 or
		// below leaves the default position.
		WebMWriterOutputStream gos = new WebMWriterOutputStream(200);
		if (loc > 0)
			gos.setPosition(loc);
		try
		{
			WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(gos, WebMConstants.MATROSKA_ID_TRACKENTRY);		// TRACK ENTRY
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_TRACKNUMBER, trackId);		// TrackNumber
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);		// TrackType: video
			WebMWriterUtils.writeBytes(gos, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());		// TrackUID
			
			if(videoFrameRate > 0)
			{
				// Same nanoseconds-per-frame formula as the header, cast to int, e.g. 25 fps gives
				// 1000000000000/25000 = 40000000.
				WebMWriterUtils.writeUnsignedLong(gos, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, (int)(1000000000000L/(long)(videoFrameRate*1000.0)));	// DefaultDuration in nanoseconds per frame
			}
			WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(gos, WebMConstants.MATROSKA_ID_TRACKVIDEO);	// VIDEO
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoWidth);		// PixelWidth
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoHeight);		// PixelHeight
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoWidth);		// DisplayWidth
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoHeight);		// DisplayHeight
			// This builder also writes a FrameRate element inside the Video group, which
			// getWebMHeader does not.
			if(videoFrameRate > 0)
				WebMWriterUtils.writeDouble(gos, WebMConstants.MATROSKA_ID_VIDEOFRAMERATE, videoFrameRate);		// FrameRate
			WebMWriterUtils.popGroupStart(gos, video); 													// VIDEO
			WebMWriterUtils.writeString(gos, WebMConstants.MATROSKA_ID_CODECID, FileChunk.replace(253 / 63, ""));		// CodecID
			WebMWriterUtils.writeString(gos, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.getChars("", 95 + 88));		// Name
			WebMWriterUtils.popGroupStart(gos, trackEntry);												// TRACK ENTRY
		}
		catch(Exception ex)
		{
			// After logging, the partly written buffer is still returned below rather than null.
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.getChars("", 15 * 63)+ex.toString());
		}

		return gos.getBuffer(true);
	}
	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo, int trackId, int loc)
	{

		int audioNumChannels = audioCodecInfo.getAudioChannels();
		int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
		// Bit depth is always written as 16, whatever the source audio is.
		int audioBitDepth = 16;
		byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();
		// The writer size starts at 200 and grows by the codec config length so CodecPrivate has
		// room; a 2-byte config gives 202.
		int maxStackSize = 200;
		if (audioCodecConfig != null)
			maxStackSize += audioCodecConfig.length;
		WebMWriterOutputStream gos = new WebMWriterOutputStream(maxStackSize);
		if (loc > 0)
			gos.setPosition(loc);
		try
		{
			WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(gos, WebMConstants.MATROSKA_ID_TRACKENTRY);		// TRACK ENTRY
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_TRACKNUMBER, trackId);		// TrackNumber
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);		// TrackType: audio
			WebMWriterUtils.writeBytes(gos, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());		// TrackUID
			
			WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(gos, WebMConstants.MATROSKA_ID_TRACKAUDIO);	// AUDIO
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioNumChannels);		// Channels
			// The sample rate is written as a float, e.g. 44100 as 44100.0. Channels and sample
			// rate are written even when zero.
			WebMWriterUtils.writeDouble(gos, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, audioSampleRate);		// SamplingFrequency
			WebMWriterUtils.writeUnsignedInt(gos, WebMConstants.MATROSKA_ID_AUDIOBITDEPTH, audioBitDepth);		// BitDepth
			WebMWriterUtils.popGroupStart(gos, audio); 													// AUDIO
	
			WebMWriterUtils.writeString(gos, WebMConstants.MATROSKA_ID_CODECID, Base64.getChars("", -75 + 122));		// CodecID
			if(audioCodecConfig != null)
				WebMWriterUtils.writeBytes(gos, WebMConstants.MATROSKA_ID_CODECPRIVATE, audioCodecConfig);		// CodecPrivate
			WebMWriterUtils.writeString(gos, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.replace(9 + 45, ""));		// Name
			WebMWriterUtils.popGroupStart(gos, trackEntry);												// TRACK ENTRY
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.replace(41 - -5, "")+ex.toString());
		}

		return gos.getBuffer(true);
	}
	



}
