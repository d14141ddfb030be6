package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession 
{
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;
	
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	private Object lock = new Object();
	private int shutdownTimeout = 3000;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	private long nativeObj = 0;
	private TranscoderStream stream = null;
	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderWorkerAudioDecoder audioDecoder = null;
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdders = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> destinations = new HashMap<String, TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	private boolean initPending = true;
	private TranscoderPacketSorterSession packetSorter = null;
	private long lastFilterTime = -1;
	private long filterIntervalMs = 1000;
	private long[] filterWindow = new long[5];
	private long filterWindowSum = 0;
	private long filterSamples = 0;
	private boolean behindFilterDisabled = false;
	private int filterThreshold1 = 1500;
	private int filterThreshold2 = 2500;
	private int filterThreshold3 = 3500;
	private int filterThreshold4 = 4000;
	private int filterThresholdMax = 6000;
	private int audioFilterThreshold = 12000;
	private int filterCycleMs = 20000;
	private long filterCycleStart = -1;
	private int filterCycleIndex = 0;
	private boolean cycleFilterEnabled = false;
	private boolean filterLogEnabled = false;
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;
	private boolean firstRun = true;
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean videoBitrateKnown = false;
	private boolean audioBitrateKnown = false;
	private int sourceAudioCodecId = -1;
	private int sourceVideoCodecId = -1;
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	private Map <String,String> logContext = new HashMap<String,String>();
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long lastPacketTime = -1;
	private long sessionTimeoutMs = 500;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.transcoder = liveStreamTranscoder;
		this.stream = transcoderStream;
		this.bitrateCalculator.init(transcoder, transcoderStream);

		WMSProperties props = liveStreamTranscoder.getProperties();
		behindFilterDisabled = props.getPropertyBoolean(Base64.getChars("",-29 - -53),behindFilterDisabled);
		filterThreshold1 = props.getPropertyInt(Base64.getChars("",662/110), filterThreshold1);
		filterThreshold2 = props.getPropertyInt(FileChunk.replace(61*59,""), filterThreshold2);
		filterThreshold3 = props.getPropertyInt(Base64.getChars("",59*21), filterThreshold3);
		filterThreshold4 = props.getPropertyInt(Base64.getChars("",447/115), filterThreshold4);
		filterThresholdMax = props.getPropertyInt(FileChunk.replace(436/64,""), filterThresholdMax);
		audioFilterThreshold = props.getPropertyInt(Base64.getChars("",586/164), audioFilterThreshold);
		filterLogEnabled = props.getPropertyBoolean(Base64.getChars("",40 - -26),filterLogEnabled);
		
		shutdownTimeout = props.getPropertyInt(Base64.getChars("",37-41),shutdownTimeout);
		
		try
		{
			nativeObj = nativeSession.createInstance();
			this.doNativeLogging();
			if (nativeObj==0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("",33*37));
			}
			else
			{
				String magic = (String)MediaStreamBase.sinfo.get("");
				String nicsum = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),magic);
				String nictxt = (String)MediaStreamBase.sinfo.get(FileChunk.replace(16-59,""));
				
				if (nicsum.indexOf(nictxt + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147)))>=0)
				{
					// get license challenge 
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, challenge);
					
					// mix the challenge bytes with the license key
					byte[] secret = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					
					byte[] challengeBytes = BufferUtils.longToByteArray(challenge.value);
					int seedIndex = challengeBytes[3]&0xff;
					int offset = challengeBytes[5]&0xff;
					for(int i=0; i<16; i++)
						challengeBytes[(seedIndex+i)%8] ^= secret[(offset+i)%16];
					
					// set response
					nativeSession.setLicenseResponse(nativeObj,BufferUtils.byteArrayToLong(challengeBytes));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(1112/186,"")+e.toString());
			e.printStackTrace();
		}
		
		this.startPacketSorter();
		
		List<TranscoderStreamDestination> dests = transcoderStream.getDestinations();
	
		int videoEncodes = 0;
		int audioEncodes = 0;
		int dataEncodes = 0;
		
		Iterator<TranscoderStreamDestination> destIterator = dests.iterator();
		Set<Integer> fourccList = new HashSet<Integer>();
		while(destIterator.hasNext())
		{
			TranscoderStreamDestination streamDestination = destIterator.next();
			if (!streamDestination.isEnable())
				continue;
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, streamDestination);
			destinations.put(streamDestination.getName(), sessionDestination);
			
			transcoder.notifySessionDestinationCreate(sessionDestination);
			
			TranscoderStreamDestinationVideo streamDestVideo = streamDestination.getVideo();
			if (streamDestVideo!=null)
			{
				TranscoderWorkerVideoEncoder encoder = new TranscoderWorkerVideoEncoder();
				videoEncoders.put(streamDestination.getName(), encoder);
				
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(streamDestination.getName());
				sessionVideoEncode.setLock(encoder.getLock());
				int fourCC = streamDestVideo.getFourcc();
				
				fourccList.add(new Integer(fourCC));
				videoEncodes++;
				
				transcoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}
			if (streamDestination.getAudio()!=null)
			{
				TranscoderWorkerAudioEncoder encoder = new TranscoderWorkerAudioEncoder();
				audioEncoders.put(streamDestination.getName(), encoder);
				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(streamDestination.getName());
				sessionAudioEncode.setLock(encoder.getLock());
	
				audioEncodes++;
	
				transcoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
			}
			if (streamDestination.getData()!=null)
			{
				TranscoderWorkerDataEncoder encoder = new TranscoderWorkerDataEncoder();
				dataEncoders.put(streamDestination.getName(), encoder);
				TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(streamDestination.getName());
				sessionDataEncode.setLock(encoder.getLock());
				dataEncodes++;
				
				transcoder.notifySessionDataEncodeCreate(sessionDataEncode);				
			}
			TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
			sortAdders.put(streamDestination.getName(), sortAdder);
		}
		
		// when all video encodes share one fourcc, the source decodes straight into it
		if (fourccList.size()==1)
		{
			int fourcc = -1;
			Iterator<Integer> fourccIterator = fourccList.iterator();
			while(fourccIterator.hasNext())
			{
				Integer val = fourccIterator.next();
				fourcc = val.intValue();
			}
			if (fourcc==TranscoderStream.FOURCC_NV12)
				fourcc = TranscoderStream.FOURCC_YV12;
			transcoderStream.getSource().getVideo().setFourcc(fourcc);	
		}
		
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
		TranscoderStreamSourceAudio sourceAudio =streamSource.getAudio();
		
		// video buffers and encoder counts
		
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		// audio
		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
	
		// setup decoders
		if (videoEncodes > 0 && sourceVideo!=null)
		{
			videoDecoder = new TranscoderWorkerVideoDecoder();
			videoScaler = new TranscoderWorkerVideoScaler();

			videoDecoder.init(transcoder, sourceVideo);
			videoScaler.init(transcoder, sourceVideo);
		}
		if (audioEncodes > 0 && sourceAudio!=null)
		{
			audioDecoder = new TranscoderWorkerAudioDecoder();
			audioDecoder.init(transcoder, sourceAudio);
		}
		
		// setup encoders
		Iterator<TranscoderStreamDestination> dr = dests.iterator();
		while(dr.hasNext())
		{
			TranscoderStreamDestination streamDestination = dr.next();
			
			if (!streamDestination.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo streamDestVideo = streamDestination.getVideo();
			if (streamDestVideo!=null)
			{
				TranscoderWorkerVideoEncoder encoder = videoEncoders.get(streamDestination.getName());
				if (encoder!=null)
					encoder.init(transcoder, streamDestVideo);
				transcoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(streamDestination.getName()));
			}
			
			TranscoderStreamDestinationAudio streamDestAudio = streamDestination.getAudio();
			if (streamDestAudio!=null)
			{
				TranscoderWorkerAudioEncoder encoder = audioEncoders.get(streamDestination.getName());
				if (encoder!=null)
					encoder.init(transcoder, streamDestAudio);
				transcoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(streamDestination.getName()));
			}
			
			TranscoderStreamDestinationData streamDestData = streamDestination.getData();
			if (streamDestData!=null)
			{
				TranscoderWorkerDataEncoder encoder = dataEncoders.get(streamDestination.getName());
				if (encoder!=null)
					encoder.init(transcoder, streamDestData);
				transcoder.notifySessionDataEncodeInit(sessionData.getEncode(streamDestination.getName()));
			}
			
			TranscoderWorkerSortAdder sortAdder = sortAdders.get(streamDestination.getName());
			if (sortAdder!=null)
				sortAdder.init(transcoder, streamDestination);
		}
		
		this.doNativeLogging();
		
		IMediaStream ms = transcoder.getStream();
		if (ms!=null)
			this.extractStreamInfo(ms);
	}
	
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);
		
		if (logStatements.size()>0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			Iterator<TranscoderLogStatement> it = logStatements.iterator();
			while(it.hasNext())
			{
				TranscoderLogStatement logStatement = it.next();
				
				String context = Base64.getChars("",3*13);
				
				if (logStatement.contextType>=0)
				{
					context = transcoder.getContextStr();
					String contextStr = null;
					String id = logStatement.contextType+""+logStatement.contextIndex;
					synchronized(logContext)
					{
						contextStr = logContext.get(id);
					}
					if (contextStr!=null)
						context += ""+contextStr;
				}
				
				logStatement.statement = FileChunk.replace(13+10,"")+logStatement.statement.replace(FileChunk.replace(1290/185,""), context);
				switch(logStatement.level)
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	private final void startPacketSorter()
	{
		if (transcoder.isSortPackets())
		{
			String sorterName = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(Base64.getChars("", -33 - -15)+sorterName);
			
			packetSorter.setDaemon(true);
			packetSorter.start();	
		}
	}
	
	private final void stopPacketSorter()
	{
		if (packetSorter!=null)
			packetSorter.shutdown();
	}
	
	private final void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> d = destinations.values().iterator();
		while(d.hasNext())
		{
			TranscoderSessionDestination destination = d.next();
			destination.init(stream);
		}		
	}
	
	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> d = destinations.values().iterator();
		while(d.hasNext())
		{
			TranscoderSessionDestination destination = d.next();
			destination.shutdown();
		}		
	}

	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> d = destinations.values().iterator();
		while(d.hasNext())
		{
			TranscoderSessionDestination destination = d.next();
			destination.reset();
		}	
	}

	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> d = destinations.values().iterator();
		while(d.hasNext())
		{
			TranscoderSessionDestination destination = d.next();
			destination.close();
		}
	}
	
	public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long timecode, boolean bSender)
	{
		if (initPending)
		{
			try
			{
				initDestinations(stream);
			}catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("",15 - -59)+e.toString());
			}
			initPending = false;
		}
	
		if (packetSorter!=null)
			packetSorter.addDataSubmitTimecode(timecode);
		
		this.calculateBitrate(stream, dataPacket);
		
		this.encodeOnMetadataPacket(stream, dataPacket, timecode, bSender);
	}
	
	private final boolean checkPacketCodec(AMFPacket packet)
	{
		int type = packet.getType();
		boolean supported = false;
		
		switch(type)
		{
			case 8:
				int audioCodec = FLVUtils.getAudioCodec(packet);
				
				supported = (audioCodec==10||audioCodec==2||audioCodec==11||audioCodec==7||audioCodec==8);
				if (packet.getSize()>0 && !supported && warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-19-38,"")+transcoder.getAppInstance().getContextStr()+FileChunk.replace(1346/219,"")+FLVUtils.audioCodecToString(audioCodec));
					warnAudioCodec = false;
				}
				break;
			case 9:
				int videoCodec = FLVUtils.getVideoCodec(packet);
				supported = (videoCodec==7)||(videoCodec==10)||(videoCodec==11)||(videoCodec==9);
				if (packet.getSize()>0 && !supported && warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(61*19,"")+transcoder.getAppInstance().getContextStr()+FileChunk.replace(1381/204,"")+FLVUtils.videoCodecToString(videoCodec));
					warnVideoCodec = false;
				}
				break;
			case 15:
			case 18:
				supported = true;
				break;
			default:
				break;
		}
		
		return supported;
	}
	
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean gotAudio = false;
		boolean gotVideo = false;
		
		long extractTC = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (extractTC<0)
			extractTC = 0;
		
		IMediaStreamMetaDataProvider metaData = stream.getMetaDataProvider();  
		if (metaData!=null)
		{
			List<AMFPacket> potentiallyLarge = new ArrayList<AMFPacket>();
			metaData.onStreamStart(potentiallyLarge,extractTC);
			if (potentiallyLarge.size()>0)
			{
				OnMetadataBasic data = FLVUtils.getOnMetadataData(potentiallyLarge.get(0));
				if (data!=null)
				{
					if (data.audiodatarate>0&&!gotAudio)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = (int)(data.audiodatarate*1024);
							audioBitrateKnown = true;
						}
						transcoder.notifyCalculateSourceAudioBitrate(this.getSourceAudioBitrate());
						gotAudio = true;
					}
					if (data.videodatarate>0&&!gotVideo)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(data.videodatarate*1024);
							videoBitrateKnown = true;
						}
						transcoder.notifyCalculateSourceVideoBitrate(this.getSourceVideoBitrate());
						gotVideo = true;						
					}
				}
			}
		}
		
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream!=null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack!=null)
			{
				int videoBitrate = videoTrack.getBitrate();
				if (videoBitrate>0&&!gotVideo)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = videoBitrate;
						videoBitrateKnown = true;
					}
					transcoder.notifyCalculateSourceVideoBitrate(this.getSourceVideoBitrate());
					gotVideo = true;					
				}
			}
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack!=null)
			{
				int audioBitrate = audioTrack.getBitrate();
				if (audioBitrate>0&&!gotAudio)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = audioBitrate;
						audioBitrateKnown = true;
					}
					transcoder.notifyCalculateSourceAudioBitrate(this.getSourceAudioBitrate());
					gotAudio = true;					
				}
			}
		}
		if (videoBitrateKnown && audioBitrateKnown)
		{
			bitrateCalculator.setCalculating(false);
		}
	}
	
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		// if we're calculating bitrate let the calculator process this data
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			
			if (!bitrateCalculator.isCalculating())
			{
				boolean calcVideo = false;
				boolean calcAudio = false;
				synchronized(lock)
				{
					if (!videoBitrateKnown)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						videoBitrateKnown = true;
						calcVideo = true;
					}
					if (!audioBitrateKnown)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						audioBitrateKnown = true;
						calcAudio = true;
					}
				}
				if (calcVideo)
					transcoder.notifyCalculateSourceVideoBitrate(this.getSourceVideoBitrate());
				if (calcAudio)				
					transcoder.notifyCalculateSourceAudioBitrate(this.getSourceAudioBitrate());
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		this.checkPacketCodec(packet);
		
		if (initPending)
		{
			try
			{
				initDestinations(stream);
			}catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(54+96,"")+e.toString());
			}
			initPending = false;
		}
		
		long now = System.currentTimeMillis();
		this.updateBehindFilter(now);
		
		int packetType = packet.getType();
		
		synchronized(lock)
		{
			if (sourceAudioCodecId==-1)
			{
				int fromPublish = stream.getPublishAudioCodecId();
				if (fromPublish==-1 && packetType==8)
					fromPublish = FLVUtils.getAudioCodec(packet);
				if (fromPublish!=-1)
				{
					sourceAudioCodecId = fromPublish;
				}
			}			
			if (sourceVideoCodecId==-1)
			{
				int fromPublish = stream.getPublishVideoCodecId();
				if (fromPublish==-1 && packetType==9)
					fromPublish = FLVUtils.getVideoCodec(packet);
				if (fromPublish!=-1)
				{
					sourceVideoCodecId = fromPublish;
				}			
			}
		}
		
		this.calculateBitrate(stream, packet);
		
		try
		{
			switch(packetType)
			{
				case 15:
				case 18:
					if (packetSorter!=null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
					this.encodeDataPacket(stream, packet);
					break;
				case 9:
					if (packetSorter!=null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
					if (videoDecoder!=null)
					{
						this.incMediaPacketsVideoProcessed();
						this.touchMediaPacketsReceived(now);
						videoDecoder.handlePacket(stream, packet);
					}
					break;
				case 8:
					if (packetSorter!=null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
					if (audioDecoder!=null)
					{
						this.incMediaPacketsAudioProcessed();
						this.touchMediaPacketsReceived(now);
						audioDecoder.handlePacket(stream, packet);
					}
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("",30+81)+packetType+Base64.getChars("",25)+e.toString());
		}
	}

	protected void updateBehindFilter(long now)
	{
		// check rate
		if (lastFilterTime<0 || now-lastFilterTime > filterIntervalMs)
		{
			long sysTime = 0;
			lastFilterTime = now;
			if (behindFilterDisabled)
				return;
			sysTime = Long.MAX_VALUE;
			
			TranscoderAMFPacketHolder videoPackerHolder = sessionVideo.peekPacket();
			if (videoPackerHolder!=null && videoPackerHolder.systime<sysTime)
				sysTime = videoPackerHolder.systime;
			TranscoderAMFPacketHolder audioPackerHolder = sessionAudio.peekPacket();
			if (audioPackerHolder!=null && audioPackerHolder.systime<sysTime)
				sysTime = audioPackerHolder.systime;
			
			long behindMS = 0;
			
			if (cycleFilterEnabled)
			{
				if (filterCycleStart<0)
					filterCycleStart = now;
				boolean didCycle = false;
				if (now-filterCycleStart > filterCycleMs)
				{
					filterCycleStart = now;
					filterCycleIndex++;
					didCycle = true;
				}
				switch(filterCycleIndex%11)
				{
					case 0:
						behindMS = 0;
						break;
					case 1:
						behindMS = filterThreshold1;
						break;
					case 2:
						behindMS = filterThreshold2;
						break;
					case 3:
						behindMS = filterThreshold3;
						break;
					case 4:
						behindMS = filterThreshold4;
						break;
					case 5:
						behindMS = filterThresholdMax;
						break;
					case 6:
						behindMS = audioFilterThreshold;
						break;
					case 7:
						behindMS = filterThreshold4;
						break;
					case 8:
						behindMS = filterThreshold3;
						break;
					case 9:
						behindMS = filterThreshold2;
						break;
					case 10:
						behindMS = filterThreshold1;
						break;
					default:
						break;
				}
				if (didCycle)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(1224/239,"")+transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() +FileChunk.replace(-44 - -40,"")+behindMS);
			}
			else
			{
				if (sysTime==Long.MAX_VALUE)
					behindMS = 0;
				else 
					behindMS = now-sysTime;
			}
			
			long behindEpsilon = behindMS;
			int add = (int)(filterSamples%filterWindow.length);
			
			if (filterSamples>=filterWindow.length)
			{
				filterWindowSum -= filterWindow[add];
			}
			
			filterWindowSum += behindMS;
			filterWindow[add] = behindMS;
			
			filterSamples++;
			
			if (filterSamples > filterWindow.length)
			{
				long filterMS = filterWindowSum/filterWindow.length;
				
				if (filterLogEnabled)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(784/241,"")+transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() +Base64.getChars("",37+64)+behindEpsilon+Base64.getChars("",43*19)+filterMS);
				}
				
				int filterLevel = BEHINDFILTER_VIDEO_ALL;
				if (filterThresholdMax > 0 && filterMS >= filterThresholdMax)
					filterLevel = BEHINDFILTER_VIDEO_OFF;
				else if (filterThreshold4 > 0 && filterMS >= filterThreshold4)
					filterLevel = BEHINDFILTER_VIDEO_KEYONLY;
				else if (filterThreshold3 > 0 && filterMS >= filterThreshold3)
					filterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (filterThreshold2 > 0 && filterMS >= filterThreshold2)
					filterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (filterThreshold1 > 0 && filterMS >= filterThreshold1)
					filterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				if (filterLevel != videoFilterLevel)
				{
					switch(filterLevel)
					{
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							applySkipFrameCount(BEHINDFILTER_VIDEO_ALL);
							break;
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							applySkipFrameCount(BEHINDFILTER_VIDEO_ALL);
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							applySkipFrameCount(BEHINDFILTER_VIDEO_SKIP1FRAME);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							applySkipFrameCount(BEHINDFILTER_VIDEO_SKIP2FRAME);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							applySkipFrameCount(4);
							break;
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							applySkipFrameCount(BEHINDFILTER_VIDEO_ALL);
							break;
					}
					if (this.getMediaPacketsVideoProcessed() > 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(7*3,"")+transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() +FileChunk.replace(100+75,"")+this.describeVideoFilter(filterLevel));
					videoFilterLevel = filterLevel;
				}
				
				filterLevel = BEHINDFILTER_AUDIO_ALL;
				
				if (audioFilterThreshold > 0 && filterMS >= audioFilterThreshold)
					filterLevel = BEHINDFILTER_AUDIO_OFF;
				
				if (filterLevel != audioFilterLevel)
				{
					switch(filterLevel)
					{
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
							break;
					}
					if (this.getMediaPacketsAudioProcessed() > 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(464/95,"")+transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() +FileChunk.replace(41*13,"")+this.describeAudioFilter(filterLevel));
					audioFilterLevel = filterLevel;					
				}			
			}
		}
	}
	
	private final void applySkipFrameCount(int skipFrameCount)
	{
		Iterator<TranscoderSessionVideoEncode> videoEncodes = sessionVideo.getEncodes().iterator();
		while(videoEncodes.hasNext())
		{
			TranscoderSessionVideoEncode encode = videoEncodes.next();
			encode.setSkipFrameCount(skipFrameCount);
		}			
	}
	
	private final String describeVideoFilter(int filter)
	{
		String rtn = Base64.getChars("",1150/233);
		switch(filter)
		{
			case BEHINDFILTER_VIDEO_ALL:
				rtn = FileChunk.replace(365/79,"");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				rtn = Base64.getChars("",214/35);
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				rtn = Base64.getChars("",20-57);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				rtn = FileChunk.replace(53*17,"");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				rtn = FileChunk.replace(1112/180,"");
				break;
			case BEHINDFILTER_VIDEO_OFF:
				rtn = Base64.getChars("",-31-3);
				break;
		}
		return rtn;
	}
	
	private final String describeAudioFilter(int filter)
	{
		String rtn = Base64.getChars("",27+90);
		switch(filter)
		{
			case BEHINDFILTER_AUDIO_ALL:
				rtn = FileChunk.replace(-50-(-22),"");
				break;
			case BEHINDFILTER_AUDIO_OFF:
				rtn = FileChunk.replace(86-(25),"");
				break;
		}

		return rtn;
	}
	
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long timecode, boolean bSender)
	{
		// pass the onMetadata packet to each active data encoder
		Iterator<TranscoderWorkerDataEncoder> encoders = dataEncoders.values().iterator();
		while(encoders.hasNext())
		{
			TranscoderWorkerDataEncoder encoder = encoders.next();
			if (encoder.isActive())
				encoder.addPassThroughOnMetadataPacket(packet, timecode, bSender);
		}
	}
	
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		// encode data packet for each active encoder
		Iterator<TranscoderWorkerDataEncoder> encoders = dataEncoders.values().iterator();
		while(encoders.hasNext())
		{
			TranscoderWorkerDataEncoder encoder = encoders.next();
			if (encoder.isActive())
				encoder.addPassThroughPacket(packet);
		}
	}
	
	public void shutdownWorkers(boolean waitForShutdown)
	{
		List<ITranscoderWorker> waitList = new ArrayList<ITranscoderWorker>();
		if (videoDecoder!=null)
			if (videoDecoder.deactivate())
				waitList.add(videoDecoder);
		if (videoScaler!=null)
			if (videoScaler.deactivate())
				waitList.add(videoScaler);
		if (audioDecoder!=null)
			if (audioDecoder.deactivate())
				waitList.add(audioDecoder);
		
		Iterator<TranscoderWorkerVideoEncoder> ve = videoEncoders.values().iterator();
		while(ve.hasNext())
		{
			TranscoderWorkerVideoEncoder encoder = ve.next();
			if (encoder.deactivate())
				waitList.add(encoder);
		}
		
		Iterator<TranscoderWorkerAudioEncoder> ae = audioEncoders.values().iterator();
		while(ae.hasNext())
		{
			TranscoderWorkerAudioEncoder encoder = ae.next();
			if (encoder.deactivate())
				waitList.add(encoder);
		}

		Iterator<TranscoderWorkerDataEncoder> de = dataEncoders.values().iterator();
		while(de.hasNext())
		{
			TranscoderWorkerDataEncoder encoder = de.next();
			if (encoder.deactivate())
				waitList.add(encoder);
		}

		if (waitForShutdown && waitList.size()>0)
		{
			long startTC = System.currentTimeMillis();
			while(true)
			{
				List<ITranscoderWorker> checkWaitList = new ArrayList<ITranscoderWorker>();
				checkWaitList.addAll(waitList);
				Iterator<ITranscoderWorker> wt = checkWaitList.iterator();
				while(wt.hasNext())
				{
					ITranscoderWorker worker = wt.next();
					if (!worker.isRunning())
						waitList.remove(worker);
				}
				
				long nowTC = System.currentTimeMillis();
				
				if (nowTC - startTC > shutdownTimeout)
					break;
					
				if (waitList.size()<=0)
					break;
				
				try{Thread.currentThread();Thread.sleep(1L);}catch(Exception e){}
			}
			
			long endTC = System.currentTimeMillis();
			if (endTC - startTC > shutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.replace(59-9,"")+transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.replace(140/32,"")+shutdownTimeout);
			}
		}
	}
	
	private final void logStoppedSources()
	{
		TranscoderStreamSource source = stream.getSource();
		if (source.getVideo() != null && source.getVideo().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.replace(773/225,""), "", 200, transcoder.getStreamName());
		}
		if (source.getAudio() != null && source.getAudio().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.getChars("",45*49), "", 200, transcoder.getStreamName());
		}
		List<TranscoderStreamDestination> dests = stream.getDestinations();
		Iterator<TranscoderStreamDestination> d = dests.iterator();
		while(d.hasNext())
		{
			TranscoderStreamDestination dest = d.next();
			if (dest.getVideo() != null && dest.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.getChars("",58-63)+dest.getName()+Base64.getChars("",52-1), null, FileChunk.replace(11*63,""), "", 200, transcoder.getStreamName());
			}
			if (dest.getAudio() != null && dest.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.getChars("",383/92)+dest.getName()+FileChunk.replace(1088/181,""), null, FileChunk.replace(1716/252,""), "", 200, transcoder.getStreamName());
			}
		}		
	}
	
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(7*5,"")+transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try
		{
			resetDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(48+1,"")+e.toString());
		}
	}
	
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars("",63+39)+transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try
		{
			closeDestinations();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("",33-39)+e.toString());
		}
	}
	
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(1208/225,"")+transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");
		
		this.logStoppedSources();
		
		try
		{
			stopPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(24+77,"")+e.toString());
		}

		try
		{
			shutdownWorkers(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(-39-15,"")+e.toString());
		}
		try
		{
			if (nativeObj!=0)
				nativeSession.destroyInstance(nativeObj);
			nativeObj = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(25-(-56),"")+e.toString());
		}
		
		shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoder;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScaler;
	}

	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder encoderWorker)
	{
		synchronized(videoEncoders)
		{
			videoEncoders.put(name, encoderWorker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized(videoEncoders)
		{
			return videoEncoders.get(name);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized(videoEncoders)
		{
			return videoEncoders.remove(name);
		}
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> list = new HashSet<String>();
		synchronized(videoEncoders)
		{
			list.addAll(videoEncoders.keySet());
		}
		return list;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> list = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoders)
		{
			list.addAll(videoEncoders.values());
		}
		return list;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder encoderWorker = null;
		synchronized(dataEncoders)
		{
			encoderWorker = dataEncoders.get(name);
		}
		return encoderWorker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder sortAdderWorker = null;
		synchronized(sortAdders)
		{
			sortAdderWorker = sortAdders.get(name);
		}
		return sortAdderWorker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> list = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoders)
		{
			list.addAll(dataEncoders.values());
		}
		return list;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> list = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdders)
		{
			list.addAll(sortAdders.values());
		}
		return list;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> list = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoders)
		{
			list.addAll(audioEncoders.values());
		}
		return list;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.get(name);
		}
	}

	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.remove(name);
		}
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> list = new HashSet<String>();
		synchronized(destinations)
		{
			list.addAll(destinations.keySet());
		}
		return list;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> list = new ArrayList<TranscoderSessionDestination>();
		synchronized(destinations)
		{
			list.addAll(destinations.values());
		}
		return list;
	}
	

	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoder;
	}

	public int getWaitForShutdownTimeout()
	{
		return shutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int timeoutMS)
	{
		this.shutdownTimeout = timeoutMS;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}
	
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return videoBitrateKnown;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return audioBitrateKnown;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodecId;
		}
	}
	
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodecId;
		}
	}
	
	public void addLogContextMap(String type, String context)
	{
		synchronized(logContext)
		{
			logContext.put(type, context);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return audioPacketCount;
		}
	}
	
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			audioPacketCount++;
			return audioPacketCount;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long count)
	{
		synchronized(lock)
		{
			audioPacketCount = count;
		}
	}
	
	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return videoPacketCount;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			videoPacketCount++;
			return videoPacketCount;
		}
	}

	public void setMediaPacketsVideoProcessed(long count)
	{
		synchronized(lock)
		{
			videoPacketCount = count;
		}
	}

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long systime)
	{
		synchronized(lock)
		{
			lastPacketTime = systime;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return lastPacketTime;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long timecode)
	{
		synchronized(lock)
		{
			lastPacketTime = timecode;
		}
	}
	
	public boolean isSessionActive(long currentTS)
	{
		synchronized(lock)
		{
			if (this.lastPacketTime<0)
				return false;
			return currentTS-this.lastPacketTime <= sessionTimeoutMs;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeoutMs;
		}
	}

	public void setSessionActiveTimeout(long timeoutMS)
	{
		synchronized(lock)
		{
			this.sessionTimeoutMs = timeoutMS;
		}
	}
	
	public int getDestinationCount()
	{
		synchronized(destinations)
		{
			return destinations.size();
		}
	}
	
	public int[] getEncoderCounts()
	{
		int values[] = new int[TRANSCODERCOUNT_TOTAL];
		List<String> destinationNames = new ArrayList<String>();
		synchronized(destinations)
		{
			destinationNames.addAll(destinations.keySet());
		}
		
		Iterator<String> it = destinationNames.iterator();
		while(it.hasNext())
		{
			String streamName = it.next();
			ITranscoderWorker audioEncodeWorker = null;
			ITranscoderWorker videoEncodeWorker = null;
			
			synchronized(destinations)
			{
				audioEncodeWorker = audioEncoders.get(streamName);
				videoEncodeWorker = videoEncoders.get(streamName);
			}
			
			boolean hasAudioEncode = false;
			if (audioEncodeWorker!=null)
				hasAudioEncode = audioEncodeWorker.isEncoderInUse();
			
			boolean hasVideoEncode = false;
			if (videoEncodeWorker!=null)
				hasVideoEncode = videoEncodeWorker.isEncoderInUse();

			if (hasAudioEncode && hasVideoEncode)
				values[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (hasAudioEncode)
				values[TRANSCODERCOUNT_AUDIO]++;
			else if (hasVideoEncode)
				values[TRANSCODERCOUNT_VIDEO]++;
		}
		return values;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return transcoder;
	}
}
