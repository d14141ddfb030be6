/*
 * Converts FLV-style media packets (type 8 audio, type 9 video) into 188-byte MPEG-2 transport
 * stream packets, grouped into blocks that go out on a separate transport track, optionally behind
 * a 12-byte RTP header. handleAMFPacket is the entry point. On its first call it reads overrides
 * from the stream properties. At a wall-clock interval it writes a PAT and a PMT, then either
 * queues AAC or MP3 frames until a group is full or splits an H.264 frame into start-code NAL
 * units, wrapping each group or frame in PES packets. startPacket, sendBlock and flushBlock share
 * the block buffer and its pcount/pptr cursor, and every TS packet is written in place at pptr
 * right after startPacket reserves it. extractStreamInfo sets the codec fields that the PMT stream
 * types and the audio-only PCR choice depend on, so it must run before media arrives.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Packetizer state is per stream: continuity counters, the block buffer, queued audio and the last
 * H.264 config all carry over between calls, so one instance must not be shared across streams.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{

	/**
	 * Minimum wall-clock gap in milliseconds between PAT/PMT pairs, compared against
	 * System.currentTimeMillis differences.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;
	
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * With the default of 7 packets per block, a block holds 7 * 188 = 1316 bytes of TS data, or
	 * 1328 bytes with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames gathered into one PES packet before anything is written.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Looked up lazily from the RTP stream by a fixed name. All TS output goes to this track, not
	 * to the rtpTrack passed in.
	 */
	protected RTPTrack transportTrack = null;
	
	/**
	 * Wall-clock time of the last PAT/PMT. The value -1 forces a pair before the first media
	 * packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	
	/**
	 * Current output block. pcount is how many 188-byte slots are in use, and pptr is the byte
	 * offset of the slot being filled, which already includes room for the RTP header.
	 */
	protected byte block[] = null;
	protected int pcount = 0;
	protected int pptr = 0;

	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte)0xe0;
	protected int videoCodec = -1;
	
	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte)0xc0;
	protected int audioCodec = -1;
	protected int  audioObjectType = -1;
	
	/**
	 * Per-PID continuity counters. At -1 the first increment yields 1, and only the low 4 bits
	 * reach the header.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT of one pair and incremented once after both are written.
	 */
	protected long patCCounter = 0;
	
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	/**
	 * Last audio and video timestamps in milliseconds, plus the last PCR result, all read by
	 * getPcrTimecode.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;	
	protected long lastPCRTimecode = -1;	
	
	/**
	 * Cleared after the first packet of each kind, so the discontinuity flag (0x80) is set only
	 * once per stream.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	/**
	 * Queue of audio fragments waiting to fill one PES. Timecodes are kept both in milliseconds
	 * and as 90 kHz pts values.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstPcrTimecode = -1;
		long lastTimecode = -1;
		long lastPcrTimecode = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> frames = new ArrayList<PacketFragment>();
		
		/**
		 * firstPcrTimecode is reassigned whenever firstTimecode is -1, so resetting firstTimecode
		 * alone is enough to restart a group.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			byteCount = 0;
			frames.clear();
		}
	};
	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the media time to form the PCR, so the clock runs behind the
	 * timestamps it carries.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	/**
	 * Running AAC sample clock: the sample rate it was started at and the sample position of the
	 * last frame.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;	
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * At -1 the PMT stream type is derived from the codec. A property value of 0 or more overrides
	 * it.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;

	public RTPPacketizerMPEGTS()
	{
		super();
		// 33 is the static RTP payload type for MPEG-2 transport streams.
		sdpTypeId = 33;
	}

	/**
	 * Reserves the next 188-byte slot. If the block still has room, it only advances pptr.
	 * Otherwise it sends the full block and starts a new zero-filled one. Example with RTP and 7
	 * per block: the slots start at 12, 200, and so on up to 1140, and the eighth call sends 1328
	 * bytes and restarts at 12. The timecode given to sendBlock belongs to the packet that caused
	 * the send, not to the packets being sent.
	 */
	private final void startPacket(OutputStream dataOutputStream, RTPTrack rtpTrack, long timecode)
	{
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		else
		{
			if (block != null)
				sendBlock(dataOutputStream, rtpTrack, false, timecode, false);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
	}

	/**
	 * Sends whatever slots are filled and drops the buffer, so the next startPacket allocates a
	 * fresh block.
	 */
	private final void flushBlock(OutputStream dataOutputStream, RTPTrack rtpTrack, boolean flushAll, long timecode, boolean evenPacketized)
	{
		if (block != null)
			sendBlock(dataOutputStream, rtpTrack, flushAll, timecode, evenPacketized);
		block = null;
	}

	/**
	 * Only pcount slots are sent, so a partly filled block goes out short. With RTP, the header is
	 * filled via fillHeader and the RTP sequence advances once per block, not per TS packet.
	 */
	private final void sendBlock(OutputStream dataOutputStream, RTPTrack rtpTrack, boolean flushAll, long timecode, boolean evenPacketized)
	{
		if (block != null)
		{

			if (isRTPWrapped)
			{
				long ssrc = rtpTrack.getSSRC();
				fillHeader(block, evenPacketized, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}

			int fullBlockSize = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);
			rtpTrack.sendRTPMessage(dataOutputStream, block, 0, fullBlockSize);
		}
	}
	
	/**
	 * Writes one PAT packet and one PMT packet into consecutive slots on the transport track. The
	 * PMT maps videoPID and audioPID to stream types, and a configured type of 0 or more replaces
	 * the codec-derived one.
	 */
	private final int writePatAndPmt(OutputStream dataOutputStream, IMediaStream stream, RTPTrack rtpTrack, long timecode)
	{
		int byteCount = 0;
		
		// write across: pat table
		startPacket(dataOutputStream, transportTrack, timecode);
		byteCount += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		byteCount += TS_PACKETLEN;
		
		int videoStreamTypeToUse = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamTypeToUse = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		if (audioStreamType >= 0)
			audioStreamTypeToUse = audioStreamType;
		
		if (videoStreamType >= 0)
			videoStreamTypeToUse = videoStreamType;
		
		// write across: pmt
		startPacket(dataOutputStream, transportTrack, timecode);
		byteCount += TS_PACKETLEN;

		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamTypeToUse, audioStreamTypeToUse);
		byteCount += TS_PACKETLEN;
		
		patCCounter++;
		
		return byteCount;
	}
	
	/**
	 * Picks the earlier of the last audio and video millisecond times, or whichever one exists. It
	 * raises that to the previous PCR if lower, floors it at 0, then subtracts pcrBufferTime when
	 * large enough. Example: audio 5000, video 4800, previous 4000 gives 4800 - 750 = 4050, which
	 * is stored and returned. Values below pcrBufferTime are returned unchanged, for example 500
	 * stays 500.
	 */
	private final long getPcrTimecode()
	{
		long pcr_q = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcr_q = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcr_q = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcr_q = lastVideoTimecode;
		
		if(lastPCRTimecode != -1)
		{
			if (pcr_q < lastPCRTimecode)
				pcr_q = lastPCRTimecode;
		}
		
		if (pcr_q < 0)
			pcr_q = 0;
		
		if (pcr_q >= pcrBufferTime)
		{
			pcr_q = pcr_q - pcrBufferTime;
		}
		
		lastPCRTimecode = pcr_q;
		
		return pcr_q;
	}
	
	/**
	 * timestamp is in milliseconds. Multiplying by 90 gives 90 kHz ticks, so 1000 ms becomes a pts
	 * of 90000. Returns the bytes of TS packets reserved during this call.
	 */
	public int handleAMFPacket(OutputStream dataOutputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timestamp)
	{
		int byteCount = 0;
		int dataSize;

		long pts = timestamp * 90;
		long blockTimecode = pts;
		
		// Properties are read once per instance. A stream without properties keeps the field
		// defaults.
		if(!inited)
		{
			if(stream == null)
				stream = rtpTrack.getRTPStream().getStream();

			if(stream != null)
			{
				WMSProperties props = stream.getProperties();

				if(props != null)
				{
					pcrBufferTime =  props.getPropertyInt(Base64.getChars("", 49 * 15), pcrBufferTime);
					pcrBufferTime =  props.getPropertyInt(FileChunk.replace(3 * 29, ""), pcrBufferTime);
					
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.getChars("", 1072 / 175), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.getChars("", 51 * 27), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.getChars("", 225 / 70), mpegtsFlushEveryPacket);
					
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.replace(325 / 87, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.replace(14 + 11, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.replace(34 - 5, ""), moreAccurateTimecodes);

					videoPID = props.getPropertyInt(Base64.getChars("", -6 - 52), videoPID);
					videoStreamID = (byte)(props.getPropertyInt(FileChunk.replace(39 - -25, ""), videoStreamID)&0xff);
					videoStreamType = props.getPropertyInt(FileChunk.replace(59 * 17, ""), videoStreamType);
					
					audioPID = props.getPropertyInt(Base64.getChars("", -35 + 68), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.getChars("", 498 / 74), audioStreamID)&0xff);
					audioStreamType = props.getPropertyInt(Base64.getChars("", 42 + 95), audioStreamType);
					
					patInterval = props.getPropertyInt(Base64.getChars("", 23 * 59), patInterval);
					
					if(mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.getChars("", -9 - 15) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		// The PAT/PMT timing uses the wall clock, not media time, so a burst of packets within
		// patInterval shares one pair.
		long ctime = System.currentTimeMillis();
		if(lastPAT == -1 || ctime - lastPAT > patInterval )
		{
			lastPAT = ctime;
			
			// write PAT and PMT
			byteCount += writePatAndPmt(dataOutputStream, stream, rtpTrack, pts);
		}		

		int type = amfPacket.getType();

		if (transportTrack == null) {
		    transportTrack = rtpTrack.getRTPStream().getTrack(Base64.getChars("", 777 / 172));
		}

		if (transportTrack != null)
			rtpTrack.getRTPStream();
		
		// break packetBlock abandons the media for this packet but still reaches the flush check
		// at the end.
		packetBlock:
		if (transportTrack != null && amfPacket.getSize() >= 2)
		{
			// The first byte is the FLV audio or video tag header. The second is the AAC or AVC
			// packet type.
			int frameByte = amfPacket.getFirstByte();			
			int packetType = amfPacket.getSecondByte();

			if(type == 8)
			{
				byte[] indata = amfPacket.getData();

				dataSize = amfPacket.getSize();
				int acodec = FLVUtils.getAudioCodec(frameByte);

				// AAC packets other than raw data only update the codec config
				if(acodec == 10 && packetType != 1)
				{
					// A packet of type 0 is the AAC sequence header. Its decoded frame supplies
					// the sample rate and the fields for every later ADTS header.
					if(packetType == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(indata, 2);
					}
					break packetBlock;
				}

				// Raw AAC that arrives before any sequence header is dropped, because no ADTS
				// header can be built for it.
				if(acodec == 10 && aacFrame == null)
				{
					break packetBlock;
				}

				if(acodec == 10)
				{
					// Derives pts from a running sample count instead of the rounded millisecond
					// timestamp. Example at 44100 Hz with 1024-sample frames: a frame at 1000 ms
					// sets the clock to 44100. The next moves it to 45124, about 1023 ms. If the
					// incoming timestamp is within 1 ms of that, pts becomes round(45124 * 90000 /
					// 44100) = 92090 instead of 92070. A larger drift, or a sample rate change,
					// resyncs the clock to the timestamp and keeps the millisecond-based pts.
					if(moreAccurateTimecodes)
					{
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(((double)timestamp * (double)lastAACSampleRate / 1000.0));
						}
						else
						{
							long newAACTimecode = lastAACTimecode + (long)aacFrame.getSampleCount();
							long newTimestamp = Math.round((newAACTimecode * 1000.0) / (double)lastAACSampleRate);
							int shift = (int)Math.abs(newTimestamp - timestamp);
							
							if (debugAACTimecodes)
								System.out.println(FileChunk.replace(79 - 23, "") + shift + FileChunk.replace(76 - 39, "") + newTimestamp + "" + timestamp + "" + lastAACSampleRate);
							
							if(shift <= 1)
							{
								lastAACTimecode = newAACTimecode;
								pts = Math.round(((double)lastAACTimecode * 90000.0) / (double)lastAACSampleRate);
							}
							else
							{
								lastAACTimecode = Math.round(((double)timestamp * (double)lastAACSampleRate / 1000.0));
								if (debugAACTimecodes)
									System.out.println(FileChunk.replace(63 + 14, "") + shift + FileChunk.replace(61 * 41, "") + lastAACTimecode);
							}
						}						
					}
					
					// queue an ADTS header followed by the raw AAC frame
					aacFrame.setSize(dataSize - 2 + 7);
					byte[] header = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, header, 0);
					// Each AAC frame becomes two fragments, a 7-byte ADTS header and then the
					// payload after the 2 FLV bytes. byteCount counts both, so a 371-byte tag adds
					// 7 + 369 = 376 bytes.
					waitingAAC.frames.add(new PacketFragment(header, 0, header.length));
					waitingAAC.byteCount+=header.length;
					
					waitingAAC.frames.add(new PacketFragment(indata, 2, dataSize - 2));
					waitingAAC.byteCount+=(dataSize - 2);
					waitingAAC.frameCount++;
					// The PES carries the timestamps of its first queued frame.
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timestamp;
						waitingAAC.firstPcrTimecode = pts;
					}
					waitingAAC.lastTimecode = timestamp;
					waitingAAC.lastPcrTimecode = pts;
				}
				else if(acodec == 2)
				{
					// For FLV codec 2 (MP3), the payload starts after the single tag header byte
					// and is queued without any extra header.
					waitingAAC.frames.add(new PacketFragment(indata, 1, dataSize - 1));
					waitingAAC.byteCount+=(dataSize - 1);
					waitingAAC.frameCount++;
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timestamp;
						waitingAAC.firstPcrTimecode = pts;
					}
					waitingAAC.lastTimecode = timestamp;
					waitingAAC.lastPcrTimecode = pts;
				}
				else
					break packetBlock;

				// With the default group count of 3, nothing is written until the third frame
				// arrives.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break packetBlock;
				
				byte tmpbuf[];
				
				// Feeds getPcrTimecode with the millisecond time of the group's first frame.
				lastAudioTimecode = waitingAAC.firstTimecode;
				int frameLen = waitingAAC.byteCount;
				pts = waitingAAC.firstPcrTimecode;
				blockTimecode = pts;
				
				boolean headerSent = false;
				boolean hasDts = false;
				int frameLenProcessed = 0;
				// Copying walks the fragment queue in order. pf, offs and halen describe the
				// current fragment, and fragPos is the read position inside it.
				PacketFragment pf = waitingAAC.frames.remove(0);
				int fragPos = 0;
				int offs = pf.getOffset();
				int halen = pf.getLen();
				byte[] aacFrames = pf.getBuffer();
				
				// audio-only streams carry the PCR in an adaptation field of the first packet
				boolean pcrOnly = false;
				long pcrTimecode = pts;
				if(videoCodec == -1)
				{
					// The PCR is computed once per group and written only in the group's first TS
					// packet.
					pcrTimecode = getPcrTimecode();
					pcrOnly = true;
				}
				
				// Each pass writes one TS packet and copies as much of the group as fits, until
				// frameLen bytes have been copied.
				do
				{
					pts = blockTimecode;
					startPacket(dataOutputStream, transportTrack, pts);
					byteCount += TS_PACKETLEN;
	
					int tsp = 0;				
					block[pptr + tsp++] = TS_SYNCBYTE;
					// The PID's top 5 bits are written with 0x40 (payload unit start), which is
					// set only in the packet that opens the PES.
					block[pptr + tsp++] = (byte)((0x1f & (audioPID >> 8)) + (headerSent ? 0 : 0x40));
					block[pptr + tsp++] = (byte)(audioPID & 0xff);
					if (audioCCounter == -1)
						audioCCounter = 1;
					else 
						audioCCounter++;
					// 0x10 marks payload present. 0x20 is OR-ed in later when an adaptation field
					// is added.
					block[pptr + tsp++] = (byte)(0x10 + (audioCCounter & 0x0f));
					
					int maxPayload = TS_PACKETLEN - tsp;
					int maxHdrLen = 0;
					// The PES header takes 9 fixed bytes plus 5 for PTS, or 10 with DTS. hasDts is
					// never set here, so audio PES carry PTS only, giving 188 - 4 - 14 = 170
					// payload bytes before any adaptation field.
					if (!headerSent)
						maxHdrLen = 9 + (hasDts?10:5);
					
					maxPayload -= maxHdrLen;
					int spanLen = frameLen - frameLenProcessed;
					if (spanLen > maxPayload)
						spanLen = maxPayload;
					
					// The adaptation field is 8 bytes (length, flags, 6-byte PCR) plus padding, so
					// a short group still fills 188 bytes. Example with frameLen 100: padLen = 188
					// - (4 + 100 + 14 + 8) = 62, and the length byte is 7 + 62 = 69.
					if (pcrOnly)
					{
						block[pptr + 3] |= 0x20;
						int pcrHdrDataLen = 0x08;
						maxPayload = TS_PACKETLEN - tsp - maxHdrLen - pcrHdrDataLen;
						spanLen = frameLen - frameLenProcessed;
						if (spanLen > maxPayload)
							spanLen = maxPayload;
						
						int padLen = TS_PACKETLEN - (tsp + spanLen + maxHdrLen + pcrHdrDataLen);
						if (padLen < 0)
							padLen = 0;
						block[pptr + tsp++] = (byte)(((pcrHdrDataLen - 1) + padLen) & 0xff);
						block[pptr + tsp++] = (byte)(isFirstAudioPacket ? 0x90 : 0x10); /* PCR is present, discontinuity flagged on the first packet */
						// The PCR base is milliseconds times 90, shifted left 7 so its 33 bits sit
						// at the top of the low 40 bits copied from array bytes 3 to 7. 0x7e adds
						// the six reserved bits. The sixth PCR byte is skipped and keeps the zero
						// of the new block, leaving the extension at zero.
						tmpbuf = BufferUtils.longToByteArray(pcrTimecode*90<<7);

						block[pptr + tsp + 4] = (byte)((0x7e + (tmpbuf[7]&0x80)) & 0xff); 
						block[pptr + tsp + 3] = (byte)(tmpbuf[6]&0xff);
						block[pptr + tsp + 2] = (byte)(tmpbuf[5]&0xff);
						block[pptr + tsp + 1] = (byte)(tmpbuf[4]&0xff);
						block[pptr + tsp + 0] = (byte)(tmpbuf[3]&0xff);
						tsp+=5;
						tsp+=1; // fill nothing
						if (padLen > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tsp, padLen);
							tsp+=padLen;
						}
	
						maxPayload = TS_PACKETLEN - tsp - maxHdrLen;
						if (maxPayload > (frameLen - frameLenProcessed))
							maxPayload = (frameLen - frameLenProcessed);
	
						spanLen = maxPayload;
					}
					else if ((tsp + spanLen + maxHdrLen) < TS_PACKETLEN)
					{
						int adaptLen = (TS_PACKETLEN - (tsp + spanLen + maxHdrLen));
						
						block[pptr + 3] |= 0x20;
						if (adaptLen > 1)
						{
							// Adaptation field length
							adaptLen--;
							block[pptr + tsp++] = (byte)(adaptLen&0xff);
							// Adaptation field flags
							block[pptr + tsp++] = 0x00;
							// Stuff
							adaptLen--;
							if (adaptLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tsp, adaptLen);
								tsp+=adaptLen;
							}
						}
						else
						{
							block[pptr + tsp++] = 0;
						}
					}
					pcrOnly = false;
					
					// PES start code 00 00 01 and the stream id, then a 16-bit length counting
					// everything after the length field: the payload, the header data and the 3
					// flag/length bytes. For example, frameLen 1128 gives 1136. The
					// mpegtsAlwaysSendZeroPacketLen option writes 0 (unbounded) instead.
					if (!headerSent)
					{
						block[pptr + tsp++] = 0;
						block[pptr + tsp++] = 0;
						block[pptr + tsp++] = 1;
						block[pptr + tsp++] = audioStreamID;
	
						int pesHdrDataLen = hasDts ? 10 : 5;
						int pesLen = frameLen + pesHdrDataLen + 3;
						if (mpegtsAlwaysSendZeroPacketLen)
						{
							pesLen = 0;
						}
						
						BufferUtils.intToByteArray(pesLen, block, pptr + tsp, 2);
						tsp+=2;
						
						block[pptr + tsp++] = (byte)(0x80);
						block[pptr + tsp++] = (byte)(0x80 + (hasDts?0x40:0x00));
						block[pptr + tsp++] = (byte)pesHdrDataLen;
						
						// The 33-bit PTS is split into 3, 15 and 15 bits, each followed by a
						// marker bit of 1. The first byte is prefixed with 0x20 for PTS only or
						// 0x30 when DTS follows. Example: pts 90000 is written as 21 00 05 BF 21.
						long tsBits = pts;
						block[pptr + tsp+4] = (byte)(((tsBits & 0x7f) << 1) + 1);
						tsBits >>= 7;
						block[pptr + tsp+3] = (byte)(tsBits & 0xff);
						tsBits >>= 8;
						block[pptr + tsp+2] = (byte)(((tsBits & 0x7f) << 1) + 1);
						tsBits >>= 7;
						block[pptr + tsp+1] = (byte)(tsBits & 0xff);
						block[pptr + tsp+0] = (byte)((((tsBits >> 8) & 0x07) << 1) + 1 + (hasDts?0x30:0x20));
						tsp+=5;
						
						if (hasDts)
						{
							tsBits = blockTimecode;
							block[pptr + tsp+4] = (byte)(((tsBits & 0x7f) << 1) + 1);
							tsBits >>= 7;
							block[pptr + tsp+3] = (byte)(tsBits & 0xff);
							tsBits >>= 8;
							block[pptr + tsp+2] = (byte)(((tsBits & 0x7f) << 1) + 1);
							tsBits >>= 7;
							block[pptr + tsp+1] = (byte)(tsBits & 0xff);
							block[pptr + tsp+0] = (byte)((((tsBits >> 8) & 0x07) << 1) + 1 + (hasDts?0x10:0x20));
							tsp+=5;
						}
					}
	
					// Copies across fragment boundaries until the packet is full or the group is
					// exhausted, moving to the next queued fragment whenever the current one is
					// used up.
					boolean doSpan = true;
					while(doSpan)
					{
						int subspanLen = spanLen;
						if (subspanLen > halen - fragPos)
							subspanLen = halen - fragPos;
						
						// Copy to block
						System.arraycopy(aacFrames, offs + fragPos, block, pptr + tsp, subspanLen);
						fragPos += subspanLen;
						tsp += subspanLen;
						
						frameLenProcessed += subspanLen;
						spanLen -= subspanLen;
						if (fragPos >= halen)
						{
							fragPos = 0;
							if (waitingAAC.frames.size() > 0)
							{
								pf = waitingAAC.frames.remove(0);
								offs = pf.getOffset();
								halen = pf.getLen();
								aacFrames = pf.getBuffer();
							}
						}		
						
						doSpan = ((tsp < TS_PACKETLEN) && (frameLenProcessed < frameLen));
					}
	
					headerSent = true;
					
					isFirstAudioPacket = false;
					
				} while(frameLenProcessed < frameLen);
				
				// Resets the queue so the next frame starts a new group.
				waitingAAC.clear();
			}
			else if (type == 9)
			{
				// Recorded before the codec checks, so even sequence headers move the video side
				// of the PCR.
				lastVideoTimecode = timestamp;
				int vcodec = FLVUtils.getVideoCodec(frameByte);
				byte[] videoData = amfPacket.getData();
				dataSize = amfPacket.getSize();
				// Anything that is not an AVC sequence header takes the NAL path. An AVC sequence
				// header (packetType 0) only updates the stored config below.
				if(vcodec != 7 || packetType == 1)
				{
					byte tmpbuf[];

					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAud = false;
					
					// cts_delay is the composition offset in milliseconds. Example: timestamp 1000
					// and offset 80 give dts 90000 and pts 97200. With a zero offset, pts equals
					// dts and only PTS is written.
					int cts_delay = FLVUtils.getVideoTimecodeOffset(videoData);
					long dts = pts;
					pts = (cts_delay == 0 ? pts : (timestamp + cts_delay)*90);

					List<PacketFragment> fl = new ArrayList<PacketFragment>();
					int naluLen = 0;
					int naluCount = 0;
					// Offset 5 skips the tag header byte, the packet type byte and the 3-byte
					// composition time.
					int scanPointer = 5;
					
					byte[] naluHdr = new byte[4];
					// One 00 00 00 01 start-code array is shared by every NAL fragment of this
					// frame.
					naluHdr[3] = 1;
					
					int decoderHeaderLen = 4;
					// The length-prefix size comes from the last decoded AVC config and falls back
					// to 4 bytes.
					if (h264CodecConfigInfo != null)
						decoderHeaderLen = h264CodecConfigInfo.nalUnitLen;
					
					// split the length-prefixed NAL units and give each an Annex B start code
					while(scanPointer + decoderHeaderLen <= dataSize)
					{
						// Scanning stops at a zero or negative length, or at one that runs past
						// dataSize, so the NAL units before a truncated one are still sent.
						int len = BufferUtils.byteArrayToInt(videoData, scanPointer, decoderHeaderLen);
						scanPointer += decoderHeaderLen;

						if (len <= 0 || (scanPointer + len) > dataSize)
							break;
						
						// The low 5 bits of the NAL header give the type: 7 is SPS, 8 is PPS, 9 is
						// access unit delimiter.
						int nalUnitType = videoData[scanPointer] & 0x1f;
						if (nalUnitType == 7)
							hasSPS = true;
						else if (nalUnitType == 8)
							hasPPS = true;
						else if (nalUnitType == 9)
							hasAud = true;
						
						fl.add(new PacketFragment(naluHdr, 0, naluHdr.length));
						fl.add(new PacketFragment(videoData, scanPointer, len));
						naluLen += (naluHdr.length + len);
						naluCount++;

						scanPointer += len;
						if (scanPointer >= dataSize)
							break;
					}
					
					int nalu_aud_pos = 0;
					int frameType = FLVUtils.getFrameType(frameByte);
					
					// Prepends a delimiter NAL when the frame has none. Its payload's top three
					// bits are primary_pic_type: 0 for keyframes, 2 for disposable frames, 1
					// otherwise. The 0x10 bit is the stop bit. nalu_aud_pos then marks where
					// SPS/PPS get inserted, just after it.
					if (!hasAud)
					{
						if ( !hasAud )
						{
							byte[] nalAud = new byte[6];
							nalAud[3] = 1;
							nalAud[4] = 9;
							if (frameType == 1)
								nalAud[5] = 0x10;
							else if (frameType == 3)
								nalAud[5] = 0x50;
							else
								nalAud[5] = 0x30;
							
							fl.add(nalu_aud_pos, new PacketFragment(nalAud, 0, nalAud.length));
							nalu_aud_pos++;
							naluLen += (nalAud.length);
							naluCount++;
							hasAud = true;
						}
					}
					else
					{
						// An existing delimiter is treated as occupying the first two fragments
						// (start code and body).
						nalu_aud_pos += 2;
					}
					
					// On keyframes, any missing SPS or PPS is inserted from the stored config
					// right after the delimiter, so a decoder can start at any keyframe. Every PPS
					// in the config is added.
					if (frameType == 1)
					{
						if (!hasSPS || !hasPPS)
						{
							if (frameType == 1)
							{
								if (hasSPS)
								{
									nalu_aud_pos += 2;
								}
								else if (h264CodecConfigPart != null)
								{
									if (h264CodecConfigPart.sps != null)
									{
										byte[] spsHdr = new byte[4];
										spsHdr[3] = 1;
										fl.add(nalu_aud_pos, new PacketFragment(spsHdr, 0, spsHdr.length));
										nalu_aud_pos++;
										fl.add(nalu_aud_pos, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
										nalu_aud_pos++;
										naluLen += (h264CodecConfigPart.sps.length + spsHdr.length);
										naluCount++;
										hasSPS = true;
									}
								}
							}
							if (frameType == 1)
							{
								if (hasPPS)
								{
									nalu_aud_pos += 2;
								}
								else if (h264CodecConfigPart != null)
								{
									if (h264CodecConfigPart.ppss != null)
									{
										for (byte[] ppsData : h264CodecConfigPart.ppss)
										{
											byte[] ppsHdr = new byte[4];
											ppsHdr[3] = 1;
											fl.add(nalu_aud_pos, new PacketFragment(ppsHdr, 0, ppsHdr.length));
											nalu_aud_pos++;
											fl.add(nalu_aud_pos, new PacketFragment(ppsData, 0, ppsData.length));
											nalu_aud_pos++;
											naluLen += (ppsData.length + ppsHdr.length);
											naluCount++;
										}
										hasPPS= true;
									}
								}
							}
						}
					}

					// If no NAL unit was found and none was inserted, nothing is written for this
					// frame.
					if (naluCount <= 0)
						break packetBlock;

				    byte[] fragBuffer;
					int fragPos = 0;
					int offs = 0;
					int subfragLen = 0;
				    
					int fragCount = 0;
					
					PacketFragment pf = fl.remove(0);
					offs = pf.getOffset();
					subfragLen = pf.getLen();
					fragBuffer = pf.getBuffer();

					// One PCR per video frame, written in the first TS packet of each PES.
					long pcrTimecode = getPcrTimecode();

					int maxPacketizedFrameLen = 65522; // keeps the 16-bit PES length field from overflowing
					if (mpegtsAlwaysSendZeroPacketLen)
						maxPacketizedFrameLen = Integer.MAX_VALUE;
					
					// Each pass writes one PES of at most maxPacketizedFrameLen bytes. Example:
					// naluLen 150000 yields PES payloads of 65522, 65522 and 18956. Each has a PES
					// length of at most 65522 + 10 + 3 = 65535.
					do
					{
						fragCount++;
						int frameLen = naluLen;
						if (frameLen > maxPacketizedFrameLen)
							frameLen = maxPacketizedFrameLen;
						
						int frameLenProcessed = 0;

						boolean headerSent = false;
						// every PES starts with a PCR in the adaptation field
						boolean pcrOnly = true;
						
						do
						{
							// Blocks sent while writing video are stamped with the decode time,
							// not the presentation time.
							startPacket(dataOutputStream, transportTrack, dts);
							byteCount += TS_PACKETLEN;
							
							int tsp = 0;				
							block[pptr + tsp++] = TS_SYNCBYTE;
							block[pptr + tsp++] = (byte)((0x1f & (videoPID >> 8)) + (headerSent ? 0x00 : 0x40));
							block[pptr + tsp++] = (byte)(videoPID & 0xff);
							if (videoCCounter == -1)
								videoCCounter = 1;
							else 
								videoCCounter++;
							block[pptr + tsp++] = (byte)(0x10 + (videoCCounter & 0x0f));
							
							int maxPayload = TS_PACKETLEN - tsp;
							int maxHdrLen = 0;
							// 14 header bytes for PTS only, or 19 with PTS and DTS.
							if (!headerSent)
								maxHdrLen = 9 + (cts_delay != 0 ? 10 : 5);
							
							maxPayload -= maxHdrLen;
							int spanLen = frameLen - frameLenProcessed;
							if (spanLen > maxPayload)
								spanLen = maxPayload;
							
							if (pcrOnly)
							{
								pcrOnly = false;

								block[pptr + 3] |= 0x20;
								int pcrHdrDataLen = 0x08;
								maxPayload = TS_PACKETLEN - tsp - maxHdrLen - pcrHdrDataLen;
								spanLen = frameLen - frameLenProcessed;
								if (spanLen > maxPayload)
									spanLen = maxPayload;
								
								int padLen = TS_PACKETLEN - (tsp + spanLen + maxHdrLen + pcrHdrDataLen);
								if (padLen < 0)
									padLen = 0;
								block[pptr + tsp++] = (byte)(((pcrHdrDataLen - 1) + padLen) & 0xff);
								block[pptr + tsp++] = (byte)((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0x00)); /* random access indicator, PCR present */
								tmpbuf = BufferUtils.longToByteArray(pcrTimecode*90<<7);
								
								block[pptr + tsp + 4] = (byte)((0x7e + (tmpbuf[7]&0x80)) & 0xff); 
								block[pptr + tsp + 3] = (byte)(tmpbuf[6]&0xff);
								block[pptr + tsp + 2] = (byte)(tmpbuf[5]&0xff);
								block[pptr + tsp + 1] = (byte)(tmpbuf[4]&0xff);
								block[pptr + tsp + 0] = (byte)(tmpbuf[3]&0xff);
								tsp+=5;
								tsp+=1; // fill nothing
								if (padLen > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tsp, padLen);
									tsp+=padLen;
								}
				
								maxPayload = TS_PACKETLEN - tsp - maxHdrLen;
								if (maxPayload > (frameLen - frameLenProcessed))
									maxPayload = (frameLen - frameLenProcessed);
			
								spanLen = maxPayload;
							}
							else if ((tsp + spanLen + maxHdrLen) < TS_PACKETLEN)
							{
								int adaptLen = (TS_PACKETLEN - (tsp + spanLen + maxHdrLen));
								
								block[pptr + 3] |= 0x20;
								if (adaptLen > 1)
								{
									// Adaptation field length
									adaptLen--;
									block[pptr + tsp++] = (byte)(adaptLen&0xff);
									// Adaptation field flags
									block[pptr + tsp++] = 0x00;
									// Stuff
									adaptLen--;
									if (adaptLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + tsp, adaptLen);
										tsp+=adaptLen;
									}
								}
								else
								{
									block[pptr + tsp++] = 0;
								}
							}
							pcrOnly = false;

							if (!headerSent)
							{
								block[pptr + tsp++] = 0;
								block[pptr + tsp++] = 0;
								block[pptr + tsp++] = 1;
								block[pptr + tsp++] = videoStreamID;
			
				
								int pesHdrDataLen = cts_delay != 0 ? 10 : 5;
								int pesLen = frameLen + pesHdrDataLen + 3;
								if (mpegtsAlwaysSendZeroPacketLen)
								{
									pesLen = 0;
								}
								
								if(pesLen >= 65536)
									System.out.println(FileChunk.replace(89 - 3, "") + pesLen);
								
								
								BufferUtils.intToByteArray(pesLen, block, pptr + tsp, 2);
								
								tsp+=2;
								
								block[pptr + tsp++] = (byte)(fragCount > 1 ? 0x80 : 0x84); // 0x84 sets the data alignment indicator on the first PES of a frame
								// 0xc0 sets both the PTS and DTS flags, and 0x80 sets PTS only,
								// matching pesHdrDataLen.
								block[pptr + tsp++] = (byte)(cts_delay != 0 ? 0xc0 : 0x80);
								block[pptr + tsp++] = (byte)pesHdrDataLen;
								
								long tsBits = pts;
								block[pptr + tsp+4] = (byte)(((tsBits & 0x7f) << 1) + 1);
								tsBits >>= 7;
								block[pptr + tsp+3] = (byte)(tsBits & 0xff);
								tsBits >>= 8;
								block[pptr + tsp+2] = (byte)(((tsBits & 0x7f) << 1) + 1);
								tsBits >>= 7;
								block[pptr + tsp+1] = (byte)(tsBits & 0xff);
								block[pptr + tsp+0] = (byte)((((tsBits >> 8) & 0x07) << 1) + 1 + (cts_delay != 0?0x30:0x20));
								tsp+=5;
								
								if (cts_delay != 0)
								{
									// The DTS uses the same 3/15/15 layout as the PTS, with prefix
									// 0x10.
									tsBits = dts;
									block[pptr + tsp+4] = (byte)(((tsBits & 0x7f) << 1) + 1);
									tsBits >>= 7;
									block[pptr + tsp+3] = (byte)(tsBits & 0xff);
									tsBits >>= 8;
									block[pptr + tsp+2] = (byte)(((tsBits & 0x7f) << 1) + 1);
									tsBits >>= 7;
									block[pptr + tsp+1] = (byte)(tsBits & 0xff);
									block[pptr + tsp+0] = (byte)((((tsBits >> 8) & 0x07) << 1) + 1 + (cts_delay != 0?0x10:0x20));
									tsp+=5;
								}
								
							}
			
							boolean doSpan = true;
							while(doSpan)
							{
								int len = spanLen;
								if (len > subfragLen - fragPos)
									len = subfragLen - fragPos;
								
								// Copy to block
								System.arraycopy(fragBuffer, offs + fragPos, block, pptr + tsp, len);		
								fragPos += len;
								tsp += len;
								
								frameLenProcessed += len;
								spanLen -= len;
								if (fragPos >= subfragLen)
								{
									fragPos = 0;
									if (fl.size() > 0)
									{
										pf = fl.remove(0);
										offs = pf.getOffset();
										subfragLen = pf.getLen();
										fragBuffer = pf.getBuffer();
									}
								}								
								// Also stops at naluLen, because the last PES of a frame can be
								// shorter than frameLen.
								doSpan = ((tsp < TS_PACKETLEN) && (frameLenProcessed < frameLen) && (frameLenProcessed < naluLen) );
							}
			
							headerSent = true;
							isFirstVideoPacket = false;
							
						} while(frameLenProcessed < frameLen && frameLenProcessed < naluLen);
						
						// The fragment list and its cursor persist across passes, so the next PES
						// resumes mid-NAL exactly where this one stopped.
						naluLen -= frameLen;
						
					} while (naluLen > 0);
					
				}
				else if (packetType == 0)
				{
					// Keeps the SPS/PPS parts for insertion on later keyframes, and the config
					// info that gives the NAL length-prefix size.
					h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, 5, dataSize - 5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(videoData, 5);
				}
			}
		}
		
		// With per-packet flushing, each media packet's TS data goes out immediately in its own,
		// possibly short, block. The last argument passed to fillHeader is true only for video.
		if (transportTrack != null && byteCount > 0 && mpegtsFlushEveryPacket)
		{
			flushBlock(dataOutputStream, transportTrack, false, blockTimecode, type == 9);
		}

		return byteCount;
	}

	/**
	 * Returns 0 and leaves the block untouched, so buffered packets are sent only when a block
	 * fills or per-packet flushing is on.
	 */
	public int flushPackets(OutputStream dataOutputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Records the audio or video codec id for the PMT. For AAC, it also reads the object type from
	 * the config packet at offset 2. A null start packet leaves both codecs at -1.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket startPacket, AMFPacket configPacket)
	{
		if(startPacket == null)
			return;

		if(startPacket.getType() == 8)
		{
			audioCodec = FLVUtils.getAudioCodec(startPacket);
			if(audioCodec == 10 && configPacket != null && configPacket.getSize() > 2 )
			{
				byte[] inConfigData = configPacket.getData();
				if(inConfigData != null)
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(inConfigData, 2);
					if (frame != null)
						audioObjectType = frame.getProfileObjectType();
				}
				
			}
		}
		else if (startPacket.getType() == 9)
		{
			videoCodec = FLVUtils.getVideoCodec(startPacket);
		}
	}

	/**
	 * Builds one SDP fragment from sdpTypeId and the 90000 Hz clock. If appending throws, the
	 * error is logged and the returned info carries whatever text was built.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int index, int rate)
	{
		StringBuffer sdp = new StringBuffer();
		int clockRate = 90000;

		try
		{
			sdp.append(Base64.getChars("", 519 / 148) + sdpTypeId + FileChunk.replace(928 / 186, "") + clockRate + FileChunk.replace(38 + 69, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.replace(-46 - 62, "") + e.toString());
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdp.toString());
		info.setTimescale(clockRate);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}
	
}
