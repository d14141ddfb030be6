/*
 * Turns a byte stream of 188-byte MPEG-2 transport stream packets, with or without a leading RTP
 * header, into timed audio and video packets written to RTP tracks. handleRTPPacket removes any
 * RTP header, and handleRTPPacketInner then walks the packets and routes each one by PID. PID 0
 * feeds parsePAT, which fills pmtPids; packets on those PIDs feed parsePMT, which picks one audio
 * and one video elementary PID and creates their tracks. Payload on the chosen PIDs flows through
 * the start, append and flush methods for audio and video, which rebuild PES packets, derive codec
 * config and write frames. PAT and PMT sections that span several packets wait in PATHolder and
 * PMTHolder, and startup must run before any packet because parsePMT relies on the PID, program
 * and language choices it loads.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Depacketizer for MPEG-2 transport streams (ISO/IEC 13818-1, ITU-T H.222.0),
 * with or without a leading RTP header.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Every transport packet is exactly this long, so handleRTPPacketInner steps through the
	 * buffer in units of this size and computes each payload length as this value minus the header
	 * position.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of the fixed RTP header without CSRC entries. handleRTPPacket looks for the sync byte
	 * at this distance to tell RTP-wrapped input from raw transport packets.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Safety margin for the PES start-code scan: it stops this many bytes before the packet end,
	 * so the three bytes it reads at pos, pos+1 and pos+2 stay inside the packet.
	 */
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * SCTE-35 splice command types. The switch in handleRTPPacketInner parses only splice insert;
	 * any other type is logged and its descriptor loop is skipped.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;

	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	/**
	 * Maps a PMT stream_type to the codec id used elsewhere in this class. Id 7 is the path that
	 * gets H.264 start-code rewriting in flushVideoPes, 10 goes through MPEG4Utils and 11 through
	 * MPEG2Utils. The lookup is a linear search in streamTypeToVideoCodec.
	 */
	public static final int[][] STREAMTYPES_VIDEO = new int[][]{{STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO_MPEG2, 11}, {STREAMTYPE_VIDEO_MPEG4, 10}};
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	/**
	 * Both AAC stream types map to codec 10, which is handled by the ADTS frame code. Both MP3
	 * stream types map to codec 2, which is handled by the MP3BufferedDecoder code in the audio
	 * flush and append methods.
	 */
	public static final int[][] STREAMTYPES_AUDIO = new int[][]{{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}};

	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * -1 means no RTCP timestamp is held, and in that case getAdjTimecode returns -1 without
	 * asking the RTCP handler.
	 */
	private long rtcpTimestamp = -1;
	private long unusedTimestamp = -1;

	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = true;
	private int reserved = 0;
	/**
	 * PID that the PAT lists under program number 0; packets on it are recognised but carry
	 * nothing that this class uses.
	 */
	private int networkPid = -1;
	/**
	 * PMT PIDs taken from the PAT for every non-zero program number. Any packet on one of these
	 * PIDs is parsed as a PMT section. Being a set, a PAT that repeats a PID adds nothing new.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * -1 until parsePMT selects a stream. Payload packets are only depacketized for a PID that has
	 * been selected here.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Filled from the stream configuration in startup. A negative value lets parsePMT take the
	 * first matching elementary stream instead of a fixed PID.
	 */
	private int configVideoPid = -1;
	private int configAudioPid = -1;
	private String audioLanguage = null;
	/**
	 * Negative means every program in the PMTs is eligible; otherwise only PMT entries of this
	 * program number are considered.
	 */
	private int programId = -1;
	private boolean debugOutput = false;
	private boolean ignoredFlag = false;
	
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * PTS of the last video PES that started a new frame. A PES start whose PTS equals this value
	 * is merged into the current frame instead of starting a new one, up to maxRepeatCount times.
	 */
	private long previousVideoTimecode = -1;
	private long videoTimecode = -1;

	private int audioCodec = -1;
	/**
	 * Payload bytes declared by the current audio PES header and bytes accepted so far. -1 means
	 * no audio PES is open, and appendAudioPes ignores data until startAudioPes sets a length.
	 */
	private int audioPesLength = -1;
	private int audioPesReceived = 0;
	/**
	 * While true, flushAudioPes does not write parsed AAC frames; it clears once the audio track
	 * holds codec config, or at once for non-AAC audio.
	 */
	private boolean awaitingCodecConfig = true;
	/**
	 * Holds the audio PES timestamp, built with 33 to match the 33-bit width of PES PTS and DTS
	 * values.
	 */
	private RolloverLong audioPts = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to strip from the start of the current audio PES: 7, plus 2 more
	 * when the frame carries a CRC. A header split across chunks is consumed piece by piece.
	 */
	private int headerBytesToSkip = 0;
	/**
	 * Sample-rate and channel indices of the last AAC config written. A frame whose parameters
	 * differ causes a new two-byte codec config to be built.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	/**
	 * Set when a new AAC codec config has been stored on the audio track. flushAudioPes writes the
	 * config record before the next frames and then clears the flag.
	 */
	private boolean codecConfigChanged = false;
	/**
	 * Per-PES decision: 0 means not yet known, 1 means the PES is longer than its first frame and
	 * is copied whole into audioBuffer for splitting, -1 means it holds one frame and goes
	 * straight into audioPacket fragments.
	 */
	private int frameSizeCheck = 0;

	/**
	 * Defaults for the behaviour switches. init may override each one from properties.
	 */
	private boolean parseAudioFrames = true;
	private boolean videoDirect = true;
	private int repeatCount = 0;
	/**
	 * How many PES starts in a row with an unchanged PTS are merged into one video frame before a
	 * new frame is forced anyway.
	 */
	private int maxRepeatCount = 30;

	/**
	 * True once a video frame has been started. flushVideoPes is only called after that, so
	 * nothing is flushed before the first PES start.
	 */
	private boolean videoStarted = false;
	/**
	 * Used when videoDirect is off: holds the payload of the first two packets of a new PES so the
	 * frame boundary can be moved to the first start code found in them.
	 */
	private byte[] videoBuffer = null;
	private int videoBufferLength = 0;
	private int videoBufferPackets = 0;
	private long videoBufferTimecode = 0;
	private long videoBufferDts = 0;
	private int videoBufferOffset = 0;
	
	private byte[] audioBuffer = null;
	/**
	 * Incomplete trailing audio bytes from the previous PES when frames are not parsed on arrival.
	 * They are copied to the front of the next audioBuffer.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame seen so far. It caps how much trailing data is kept as leftover, at
	 * three times this size.
	 */
	private int maxAudioFrameSize = -1;

	private boolean syncWarned = false;

	/**
	 * Next expected continuity counter for the audio PID, or -1 when unknown. The value keeps
	 * increasing and is compared modulo 16.
	 */
	private int audioContinuityNext = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuityNext = -1;
	private boolean videoContinuityOk = true;

	private boolean verboseLog = false;
	private boolean logPesErrors = false;

	private int videoCodec = -1;
	private int videoPesLength = -1;
	private int videoPesReceived = 0;
	private boolean codecConfigPending = true;

	/**
	 * Base timestamp of the current video PES, taken from DTS if present, else PTS. It is left
	 * unchanged when a PES has neither.
	 */
	private RolloverLong videoTimecodeBase = new RolloverLong(33);
	private RolloverLong ptsTimecode = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong dtsTimecode = new RolloverLong(33);
	private boolean hasDts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoScratch = 0;

	/**
	 * Partial-fragment state that startVideoPes and flushVideoPes reset together with the rest of
	 * the per-frame video state.
	 */
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingFragmentIndex = 0;
	private boolean pendingFragmentActive = false;

	/**
	 * PIDs and program numbers already logged by parsePMT. PMTs repeat constantly, so these sets
	 * keep the log to one message per stream and per program.
	 */
	private Set<Integer> reportedPesPids = new HashSet<Integer>();
	private Set<Integer> reportedProgramKeys = new HashSet<Integer>();

	/**
	 * Holder for a byte range given as buffer, offset and length. Entries in tempChunks are
	 * cleared together with tempChunkTotal on every video PES start and flush.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkTotal = 0;
	private ITranscode transcoder = null;

	/**
	 * Position of the transport packet being parsed, refreshed at the top of each loop pass in
	 * handleRTPPacketInner.
	 */
	private int lastPacketIndex = -1;
	private int currentPacketOffset = -1;
	private byte[] lastBuffer = null;
	private int lastOffset = 0;
	private long unusedLong1 = -1;
	private long unusedLong2 = -1;

	/**
	 * When on, H.264 frames are written one step late. This lets a frame's timecode be corrected
	 * once the next frame shows an earlier DTS.
	 */
	private boolean reorderFrames = false;
	private RTPPacket pendingPacket = null;
	private long lastReorderTimecode = -1;

	/**
	 * Gates whether parsePMT records a stream of type 0x86 as the SCTE-35 PID. With no such PID
	 * recorded, the SCTE-35 branch never runs.
	 */
	private boolean parseScte35 = false;

	private RolloverLong unusedRollover = new RolloverLong(33);
	private byte[] unusedBuffer = null;
	private int unusedIndex = -1;
	private int unusedCount = 0;

	/**
	 * First stream of type 0x86 seen in a PMT while parseScte35 is on; -1 until then.
	 */
	private int scte35Pid = -1;
	/**
	 * Throttles warnings that can repeat on every packet, such as bad sync bytes and truncated
	 * buffers.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	/**
	 * Reused header object and 4-byte scratch array for MP3 sync and header decoding. Both are
	 * created on first use.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3SyncBytes = null;

	/**
	 * Partial PMT sections keyed by PMT PID, so sections on several PMT PIDs can be gathered at
	 * the same time. The PAT has a single holder because it only ever arrives on PID 0.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	private PATHolder patHolder = null;
	/**
	 * Static, so it is shared by every instance. It is added to every PTS and DTS parsed from a
	 * PES header.
	 */
	public static long debugTSOffset = 0;

	/**
	 * Prints the new value and stores it. Because the field is static, the shift applies to all
	 * depacketizers at once.
	 */
	public static void setDebugTSOffset(long offset)
	{	
		System.out.println(Base64.getChars("", 86 + 39) + offset);
		debugTSOffset = offset;
	}

	/**
	 * Runs the base initialisation, then sets up the two reusable packets: 8 and 9 are the FLV
	 * audio and video tag types, and 10 and 7 are FLV's AAC and AVC codec ids. The codecs are
	 * replaced once parsePMT finds the real streams.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizer)
	{
		super.init(rtpContext, rtpDePacketizer);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(38 + 93, ""));
		
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		
		// Each setting is read under two keys, and each read defaults to the value already held.
		// The later key therefore wins when both are present, and the field default stands when
		// neither is.
		parseAudioFrames = properties.getPropertyBoolean(FileChunk.replace(11 * 27, ""), parseAudioFrames);
		parseAudioFrames = properties.getPropertyBoolean(Base64.getChars("", 15 - 13), parseAudioFrames);
		
		videoDirect = properties.getPropertyBoolean(FileChunk.replace(334 / 67, ""), videoDirect);
		videoDirect = properties.getPropertyBoolean(Base64.getChars("", 820 / 188), videoDirect);
		
		reorderFrames = properties.getPropertyBoolean(FileChunk.replace(717 / 186, ""), reorderFrames);
		reorderFrames = properties.getPropertyBoolean(Base64.getChars("", 745 / 175), reorderFrames);

		parseScte35 = properties.getPropertyBoolean(FileChunk.replace(548 / 121, ""), parseScte35);

		verboseLog = properties.getPropertyBoolean(FileChunk.replace(629 / 113, ""), verboseLog);
		logPesErrors = properties.getPropertyBoolean(FileChunk.replace(-31 - -52, ""), logPesErrors);
		// Read as an integer with the current value as default.
		maxRepeatCount = properties.getPropertyInt(Base64.getChars("", 39 * 13), maxRepeatCount);

		// Settings are logged only when they differ from their defaults.
		if (!parseAudioFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 27 - -22) + parseAudioFrames);
		
		if (!videoDirect)
			WMSLoggerFactory.getLogger(null).info(FileChunk.replace(1699 / 252, "") + videoDirect);
		
		if (reorderFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 21 - -57) + reorderFrames);
		
		if (verboseLog)
			WMSLoggerFactory.getLogger(null).info(FileChunk.replace(59 * 33, ""));
		
		if (logPesErrors)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 7 * 19));
	}

	//**************************************************************************
	protected int streamTypeToAudioCodec(int streamType)
	{
		// Linear lookup in STREAMTYPES_AUDIO returning the mapped codec id, or -1 for an unknown
		// type. For example, 0x0F gives 10 and 0x1B gives -1, which makes parsePMT try the video
		// table next.
		int codecId = -1;
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return codecId;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO; for example, 0x1B gives 7 and 0x0F gives -1.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		int codecId = -1;
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return codecId;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts the track when its lower-cased sample type starts with either of two prefixes. A
		// null sample type is rejected.
		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null)
		{
			if (sampleType.toLowerCase().startsWith(Base64.getChars("", 114 - 67)) || sampleType.toLowerCase().startsWith(FileChunk.replace(-3 - 33, "")))
				return true;
		}
		return false;
	}

	//**************************************************************************

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Converts the held RTCP timestamp into a timecode in the track's timescale once the RTCP
		// handler reports time sync as ready. It returns -1 otherwise.
		if (rtcpTimestamp != -1 && this.rtcpHandler.isTimeSyncReady(rtpTrack, rtcpTimestamp))
			return this.rtcpHandler.convertTimeSyncTimecode(rtcpTimestamp, rtpTrack.getTimescale());
		return -1;
	}

	/**
	 * RTCP packets passed to this depacketizer are not processed.
	 */
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int off, int len)
	{
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Registers this object as the timecode provider of its RTCP event handler and loads the
	 * stream's program, PID and language choices. These must be in place before packets arrive,
	 * because parsePMT reads them on every PMT.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		this.rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(this.rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);

		RTPStream stream = rtpTrack.getRTPStream();
		configAudioPid = stream.getMPEGTSAudioPID();
		configVideoPid = stream.getMPEGTSVideoPID();
		programId = stream.getMPEGTSProgramID();
		audioLanguage = stream.getMPEGTSAudioLanguage();
	}

	//**************************************************************************

	public void parsePAT(RTPTrack rtpTrack, byte[] byteBuffer, int offset, int len)
	{

		// Reads the program loop of a PAT section. Each 4-byte entry is a 2-byte program number
		// followed by a 13-bit PID, with the 3 reserved bits masked off. len/4 drops any partial
		// trailing entry. Example: bytes 00 01 E1 00 give program 1 and PID 0x100, which is added
		// to pmtPids. Any read past the buffer ends the parse with a logged error.
		try
		{
			int idx = 0;
			int count = len / 4;

			for (int i = 0; i < count; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(byteBuffer, offset + idx, 2);
				idx += 2;
				int pid = BufferUtils.byteArrayToInt(byteBuffer, offset + idx, 2) & 0x01FFF;
				idx += 2;

				if (programNumber == 0)
					networkPid = pid;
				else
					pmtPids.add(new Integer(pid));

				if (debugOutput)
				{
					System.out.println(Base64.getChars("", 13 * 53) + programNumber);
					System.out.println(Base64.getChars("", 121 - 74) + Integer.toHexString(pid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.replace(732 / 163, "") + e.toString());
		}
	}

	//**************************************************************************
	public void parsePMT(RTPTrack rtpTrack, int programNumber, byte[] byteBuffer, int offset, int len, int programInfoLength)
	{
		try
		{
			// idx starts after the program descriptors, which the caller passes in but does not
			// strip. Each elementary stream entry then reads a 1-byte stream_type, a 13-bit PID
			// and a 10-bit ES_info_length, followed by that many descriptor bytes.
			int idx = 0 + programInfoLength;
			// Local, so "first stream" means the first matching stream within this one section.
			int firstAudioPid = -1;
			int firstVideoPid = -1;
			do
			{
				int streamType = byteBuffer[offset + idx] & 0x000000FF;
				idx += 1;

				int elementaryPid = BufferUtils.byteArrayToInt(byteBuffer, offset + idx, 2) & 0x01FFF;
				idx += 2;

				int esInfoLength = BufferUtils.byteArrayToInt(byteBuffer, offset + idx, 2) & 0x003FF;
				idx += 2;

				int pos2 = 0;
				Set<String> streamLanguages = new HashSet<String>();
				String languageList = "";

				if (esInfoLength > 0)
				{
					// A descriptor needs at least its tag and length bytes inside ES_info before
					// it is read.
					while (pos2 + 1 + 1 <= esInfoLength)
					{
						int descrTag = byteBuffer[offset + idx + pos2] & 0x000000FF;
						pos2 += 1;
						int descrLen = byteBuffer[offset + idx + pos2] & 0x000000FF;
						pos2 += 1;
						// ISO 639 language descriptor
						if (descrTag == 0x0A && descrLen >= 3)
						{
							// ISO 639 descriptor: the first three bytes of its body are the
							// language code. It is lower-cased so it can be compared with the
							// configured language, which is lower-cased too.
							String lang = null;
							try
							{
								lang = new String(byteBuffer, offset + idx + pos2, 3);
							}
							catch (Exception e)
							{
							}
							if (lang != null)
							{
								lang = lang.toLowerCase();
								streamLanguages.add(lang);
								if (languageList.length() > 0)
									languageList += "";
								languageList += lang;
							}
						}
						pos2 += descrLen;
						// Stops once the descriptors reach ES_info_length. The caller's index then
						// advances by the declared length no matter how far the descriptor scan
						// got.
						if (pos2 >= esInfoLength)
							break;
					}
					idx += esInfoLength;
				}

				if (languageList.length() <= 0)
					languageList = FileChunk.replace(1223 / 218, "");

				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(FileChunk.replace(11 + 56, "") + Integer.toHexString(elementaryPid) + FileChunk.replace(111 + 121, "") + Integer.toHexString(streamType) + Base64.getChars("", 68 + 64) + languageList);

				// Every program is selected when no program id is configured.
				boolean isProgramSelected = programId < 0 || programNumber == programId;
				Integer programKey = new Integer(programNumber);
				Integer elementPidObj = new Integer(elementaryPid);

				if (!reportedProgramKeys.contains(programKey))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.replace(16 - 48, "") + (isProgramSelected ? FileChunk.replace(49 + 58, "") : FileChunk.replace(-25 - -55, "")) + FileChunk.replace(-12 - -53, "") + Integer.toHexString(programNumber) + FileChunk.replace(52 - -61, "") + (programId >= 0 ? (Base64.getChars("", 1179 / 247) + Integer.toHexString(programId)) : (Base64.getChars("", 9 - 2))) + "");
					reportedProgramKeys.add(programKey);
				}
				// Inside a do-while, continue jumps to the idx < len test. idx has already moved
				// past this entry, so the loop goes on to the next one.
				if (!isProgramSelected)
					continue;

				// A stream type found in the audio table takes the audio branch. Otherwise it is
				// tried as video, then as SCTE-35, and anything else is only logged.
				int audioCodec = streamTypeToAudioCodec(streamType);
				int videoCodec = streamTypeToVideoCodec(streamType);
				if (audioCodec >= 0)
				{
					boolean found = false;
					// Selection order: a configured PID must match exactly; failing that, a
					// configured language must appear among the stream's language descriptors;
					// failing both, the first audio stream in the section wins.
					if (configAudioPid >= 0)
					{
						if (configAudioPid == elementaryPid)
							found = true;
					}
					else if (audioLanguage != null)
					{
						if (streamLanguages.contains(audioLanguage.toLowerCase()))
							found = true;
					}
					else if (firstAudioPid < 0)
					{
						found = true;
						firstAudioPid = elementaryPid;
					}

					if (found)
					{
						// With an explicit program configured and a different audio PID already
						// chosen, the code only retargets audioPid to the new stream. The existing
						// audio track is kept.
						if (programId >= 0 && audioPid >= 0 && audioPid != elementaryPid)
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.replace(364 / 74, "") + Integer.toHexString(programNumber) + FileChunk.replace(31 + 45, "") + Integer.toHexString(elementaryPid) + FileChunk.replace(20 - -42, "") + (configAudioPid >= 0 ? (Base64.getChars("", 45 * 57) + Integer.toHexString(configAudioPid)) : (audioLanguage != null ? (FileChunk.replace(1170 / 239, "") + audioLanguage) : (FileChunk.replace(1724 / 250, ""))))
									+ FileChunk.replace(55 * 33, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.replace(-30 + 66, "") + languageList);
							rtpTrack.getStream().setMPEGTSAudioPID(audioPid);
							audioPid = elementaryPid;
						}
						else if (audioPid == -1)
						{
							reportedPesPids.add(elementPidObj);
							WMSLoggerFactory.getLogger(null).info(FileChunk.replace(1089 / 170, "") + Integer.toHexString(programNumber) + Base64.getChars("", 44 - 10) + Integer.toHexString(elementaryPid) + FileChunk.replace(67 + 46, "") + (configAudioPid >= 0 ? (FileChunk.replace(11 * 29, "") + Integer.toHexString(configAudioPid)) : (audioLanguage != null ? (Base64.getChars("", 937 / 229) + audioLanguage) : (Base64.getChars("", 47 * 59)))) + FileChunk.replace(13 * 5, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.replace(57 * 55, "") + languageList);
							this.audioCodec = audioCodec;
							rtpTrack.getStream().setMPEGTSAudioPID(audioPid);
							audioPid = elementaryPid;
							this.audioTrack = new RTPTrack(Base64.getChars("", 37 * 15));
							rtpTrack.getStream().addTrackInternal(audioTrack);
							this.audioTrack.setStream(rtpTrack.getStream());
							this.audioTrack.setTrackType(8);
							this.setAudioCodecId(rtpTrack, this.audioCodec);
							audioPacket.setCodec(this.audioCodec);
							RTPTrack mpegtTimeTrack = rtpTrack.getStream().getTrack(Base64.getChars("", 37 * 59));
							if (mpegtTimeTrack != null)
							{
								for (String key : mpegtTimeTrack.getTrackInfoKeys())
								{
									String value = mpegtTimeTrack.getTrackInfo(key);
									this.audioTrack.addTrackInfo(key, value);
								}
								this.audioTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}
					// PMTs repeat, so each PID is logged once.
					if (!reportedPesPids.contains(elementPidObj))
					{
						WMSLoggerFactory.getLogger(null).info(FileChunk.replace(57 - -17, "") + Integer.toHexString(programNumber) + Base64.getChars("", 581 / 110) + Integer.toHexString(elementaryPid) + FileChunk.replace(121 + 107, "") + (configAudioPid >= 0 ? (Base64.getChars("", 633 / 161) + Integer.toHexString(configAudioPid)) : (audioLanguage != null ? (Base64.getChars("", -39 - -60) + audioLanguage) : (Base64.getChars("", 56 - -51)))) + Base64.getChars("", 19 + 6) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.replace(21 + 97, "") + languageList);
						reportedPesPids.add(elementPidObj);
					}
				}
				else if (videoCodec >= 0)
				{
					// Video selection follows the same rules as audio, without the language
					// option.
					boolean found = false;
					if (configVideoPid >= 0)
					{
						if (configVideoPid == elementaryPid)
							found = true;
					}
					else if (firstVideoPid < 0)
					{
						found = true;
						firstVideoPid = elementaryPid;
					}

					if (found)
					{
						// Retargets videoPid to the newly selected stream and keeps the existing
						// video track.
						if (programId >= 0 && videoPid >= 0 && videoPid != elementaryPid)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 45 * 33) + Integer.toHexString(programNumber) + FileChunk.replace(72 - 50, "") + Integer.toHexString(elementaryPid) + Base64.getChars("", 75 + 10) + (configVideoPid >= 0 ? (FileChunk.replace(65 - 7, "") + Integer.toHexString(configVideoPid)) : (Base64.getChars("", 15 * 21))) + FileChunk.replace(45 * 33, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
							rtpTrack.getStream().setMPEGTSVideoPID(videoPid);
							videoPid = elementaryPid;
						}
						else if (videoPid == -1)
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.replace(52 + 50, "") + Integer.toHexString(programNumber) + FileChunk.replace(-28 - 47, "") + Integer.toHexString(elementaryPid) + Base64.getChars("", 445 / 105) + (configVideoPid >= 0 ? (FileChunk.replace(1238 / 244, "") + Integer.toHexString(configVideoPid)) : (Base64.getChars("", 111 + 14))) + FileChunk.replace(931 / 155, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
							reportedPesPids.add(elementPidObj);
							this.videoCodec = videoCodec;
							rtpTrack.getStream().setMPEGTSVideoPID(videoPid);
							videoPid = elementaryPid;
							this.videoTrack = new RTPTrack(FileChunk.replace(51 * 53, ""));
							rtpTrack.getStream().addTrackInternal(videoTrack);
							this.videoTrack.setStream(rtpTrack.getStream());
							this.videoTrack.setTrackType(9);
							this.setVideoCodecId(rtpTrack, this.videoCodec);
							videoPacket.setCodec(this.videoCodec);
							RTPTrack mpegtTimeTrack = rtpTrack.getStream().getTrack(FileChunk.replace(852 / 253, ""));
							if (mpegtTimeTrack != null)
							{
								for (String key : mpegtTimeTrack.getTrackInfoKeys())
								{
									String value = mpegtTimeTrack.getTrackInfo(key);
									this.videoTrack.addTrackInfo(key, value);
								}
								this.videoTrack.extractCodecConfigFromTrackInfo();
							}
						}
					}
					if (!reportedPesPids.contains(elementPidObj))
					{
						WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 1536 / 248) + Integer.toHexString(programNumber) + Base64.getChars("", -28 - -17) + Integer.toHexString(elementaryPid) + Base64.getChars("", 1587 / 249) + (configVideoPid >= 0 ? (Base64.getChars("", 63 + 19) + Integer.toHexString(configVideoPid)) : (FileChunk.replace(127 - 120, ""))) + Base64.getChars("", 61 * 63) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
						reportedPesPids.add(elementPidObj);
					}
				}
				else if (parseScte35 && streamType == 0x86)
				{
					if (!reportedPesPids.contains(elementPidObj))
					{
						WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 63 * 63) + Integer.toHexString(programNumber) + FileChunk.replace(-26 - -20, "") + Integer.toHexString(elementaryPid) + Base64.getChars("", 825 / 211) + streamType);
						reportedPesPids.add(elementPidObj);
					}
					// The first type-0x86 PID stays selected, even if later PMTs list others.
					if (scte35Pid == -1)
						scte35Pid = elementaryPid;
				}
				else
				{
					if (!reportedPesPids.contains(elementPidObj))
					{
						WMSLoggerFactory.getLogger(null).info(FileChunk.replace(-26 - 55, "") + Integer.toHexString(programNumber) + Base64.getChars("", 31 * 45) + Integer.toHexString(elementaryPid) + Base64.getChars("", 286 / 67) + streamType);
						reportedPesPids.add(elementPidObj);
					}
				}
			}
			while (idx < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 21 + 112) + e.toString());
		}
	}

	//**************************************************************************
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] byteBuffer, int offset, int len)
	{
		// strip a leading RTP header if the transport stream does not start at the buffer start
		if (byteBuffer[offset] != TS_SYNCBYTE && len >= TS_PACKETLEN + TS_RTPHEADER && byteBuffer[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// RTP-wrapped input is recognised when the buffer does not begin with a sync byte, is
			// at least 200 bytes long and has a sync byte right after the 12-byte fixed header.
			// Padding is trimmed, and the header length measured from byte 12 is removed from the
			// front. Example: a 1328-byte datagram with a bare 12-byte header leaves 1316 bytes,
			// which is seven transport packets.
			len = removeRTPPadding(byteBuffer, offset, len);
			int ext_len = skipRTPExtensions(byteBuffer, offset, len, 12);
			offset += ext_len;
			len = len - ext_len;

			if (!syncWarned)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.replace(51 + 34, ""));
				syncWarned = true;
			}
		}

		// Raw transport stream input, with no RTP header, arrives here unchanged.
		handleRTPPacketInner(addr, rtpTrack, byteBuffer, offset, len);
	}

	protected SpliceTime splice_time(byte[] b, int offset)
	{
		SpliceTime st = new SpliceTime();
		int pos = 0;

		if ((b[offset + pos] & 0x80) == 0x80)
		{
			st.timestamp = (b[offset + pos] & 0x01);
			pos++;
			st.timestamp <<= 8;
			st.timestamp += b[offset + pos] & 0xFF;
			pos++;
			st.timestamp <<= 8;
			st.timestamp += b[offset + pos] & 0xFF;
			pos++;
			st.timestamp <<= 8;
			st.timestamp += b[offset + pos] & 0xFF;
			pos++;
			st.timestamp <<= 8;
			st.timestamp += b[offset + pos] & 0xFF;
			pos++;
		}
		else
			pos++;

		st.byteCount = pos;
		return st;
	}

	protected SpliceDescriptor splice_descriptor(byte[] b, int offset)
	{
		SpliceDescriptor sd = new SpliceDescriptor();
		int pos = 0;

		sd.spliceDescriptorTag = b[offset + pos] & 0xFF;
		pos++;
		sd.descriptorLength = b[offset + pos] & 0xFF;
		pos++;
		sd.identifier = b[offset + pos] & 0xFF;
		pos++;
		sd.identifier <<= 8;
		sd.identifier += b[offset + pos] & 0xFF;
		pos++;
		sd.identifier <<= 8;
		sd.identifier += b[offset + pos] & 0xFF;
		pos++;
		sd.identifier <<= 8;
		sd.identifier += b[offset + pos] & 0xFF;
		pos++;
		if (sd.descriptorLength > 4)
		{
			sd.privateBytes = new byte[sd.descriptorLength - 4];
			try
			{
				System.arraycopy(b, offset + pos, sd.privateBytes, 0, sd.descriptorLength - 4);
			}
			catch (Exception e)
			{
			}
			pos += sd.descriptorLength - 4;
		}

		sd.totalLength = pos;
		return sd;
	}

	protected void handleRTPPacketInner(SocketAddress addr, RTPTrack rtpTrack, byte[] byteBuffer, int offset, int len)
	{
		// idx1 is the start of the current 188-byte packet, relative to offset. The loop ends when
		// idx1 reaches len exactly, or when fewer than 188 bytes remain, in which case the short
		// tail is logged and left unparsed.
		int idx1 = 0;
		int len1 = len;
		do
		{
			int syncOffset = 0;
			int pos = syncOffset;
			this.currentPacketOffset = idx1 + pos;
			this.lastBuffer = byteBuffer;
			this.lastOffset = offset;

			int syncByte = byteBuffer[offset + idx1 + pos];
			pos++;
			// A packet without the sync byte is skipped whole. The loop still advances by 188
			// bytes and does not search for the next sync byte.
			if (syncByte != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(34 + 32, "") + Integer.toHexString(0xFF & syncByte));
			}
			else
			{
				// Header bytes 1 and 2 hold the error, unit-start and priority flags and a 13-bit
				// PID. Example: 41 00 gives unit start set and PID 0x100.
				boolean transport_error_indicator = (byteBuffer[offset + idx1 + pos] & 0x80) == 0x80;
				boolean payload_unit_start_indicator = (byteBuffer[offset + idx1 + pos] & 0x40) == 0x40;
				boolean transport_priority = (byteBuffer[offset + idx1 + pos] & 0x20) == 0x20;
				int pid = (byteBuffer[offset + idx1 + pos] & 0x1F) << 8;
				pos++;
				pid += (byteBuffer[offset + idx1 + pos] & 0xFF);
				Integer pidObj = new Integer(pid);

				pos++;

				// Header byte 3 holds 2 bits of scrambling control, 2 bits of adaptation field
				// control and a 4-bit continuity counter. The counter drives both section
				// reassembly and the PES continuity checks.
				int scrambling_control = (byteBuffer[offset + idx1 + pos] >> 6) & 0x03;
				int adaptation_field_control = (byteBuffer[offset + idx1 + pos] >> 4) & 0x03;
				int continuity_counter = (byteBuffer[offset + idx1 + pos] & 0x000F);
				pos++;

				if (debugOutput)
				{
					System.out.println(FileChunk.replace(21 + 96, "") + Integer.toHexString(pid));
					System.out.println(Base64.getChars("", 148 / 31) + Integer.toHexString(syncByte));
					System.out.println(FileChunk.replace(-63 - 16, "") + transport_error_indicator);
					System.out.println(Base64.getChars("", 39 * 27) + payload_unit_start_indicator);
					System.out.println(Base64.getChars("", 43 * 5) + transport_priority);
					System.out.println(FileChunk.replace(9 * 33, "") + scrambling_control);
					System.out.println(FileChunk.replace(36 - 33, "") + adaptation_field_control);
					System.out.println(Base64.getChars("", 57 * 5) + continuity_counter);
				}

				int adaptation_field_length = 0;
				boolean discontinuity_indicator = false;
				boolean random_access_indicator = false;
				boolean elementary_stream_priority_indicator = false;
				boolean PCR_flag = false;
				boolean OPCR_flag = false;
				boolean splicing_point_flag = false;
				boolean transport_private_data_flag = false;
				boolean adaptation_field_extension_flag = false;
				long program_clock_reference_base = 0;
				long program_clock_reference_extension = 0;
				long original_program_clock_reference_base = 0;
				long original_program_clock_reference_extension = 0;
				int splice_countdown = 0;
				int transport_private_data_length = 0;
				byte[] transport_private_data = null;
				int adaptation_field_extension_length = 0;
				int pos2 = 0;

				// Value 0 is reserved. It is warned about, and since neither the adaptation bit
				// nor the payload bit is then set, the packet has no further effect.
				if (adaptation_field_control == 0)
				{
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 37 - 24));
				}

				// After the adaptation field length, its flags and optional fields are read. pos
				// is then reset to the field start plus the declared length, so stuffing and
				// unparsed extension bytes are always skipped.
				if ((adaptation_field_control & 0x02) == 0x02)
				{
					adaptation_field_length = byteBuffer[offset + idx1 + pos] & 0xFF;
					pos++;

					if (adaptation_field_length > 0)
					{
						int adp_field_start_pos = pos;
						if (debugOutput)
							System.out.println(Base64.getChars("", 1072 / 223) + adaptation_field_length + FileChunk.replace(62 - 2, "") + DebugUtils.formatBytes(byteBuffer, offset + idx1 + pos, adaptation_field_length));

						int adaptation_field_flags = byteBuffer[offset + idx1 + pos] & 0xFF;
						discontinuity_indicator = (byteBuffer[offset + idx1 + pos] & 0x80) == 0x80;
						random_access_indicator = (byteBuffer[offset + idx1 + pos] & 0x40) == 0x40;
						elementary_stream_priority_indicator = (byteBuffer[offset + idx1 + pos] & 0x20) == 0x20;
						PCR_flag = (byteBuffer[offset + idx1 + pos] & 0x10) == 0x10;
						OPCR_flag = (byteBuffer[offset + idx1 + pos] & 0x08) == 0x08;
						splicing_point_flag = (byteBuffer[offset + idx1 + pos] & 0x04) == 0x04;
						transport_private_data_flag = (byteBuffer[offset + idx1 + pos] & 0x02) == 0x02;
						adaptation_field_extension_flag = (byteBuffer[offset + idx1 + pos] & 0x01) == 0x01;
						pos++;

						if (debugOutput)
						{
							System.out.println(Base64.getChars("", 53 * 63) + adaptation_field_length);
							System.out.println(FileChunk.replace(1039 / 174, "") + Integer.toHexString(adaptation_field_flags));
							System.out.println(FileChunk.replace(16 - 13, "") + discontinuity_indicator);
							System.out.println(FileChunk.replace(5 + 84, "") + random_access_indicator);
							System.out.println(FileChunk.replace(452 / 80, "") + elementary_stream_priority_indicator);
							System.out.println(FileChunk.replace(45 - 52, "") + PCR_flag);
							System.out.println(Base64.getChars("", 122 + 67) + OPCR_flag);
							System.out.println(Base64.getChars("", 450 / 96) + splicing_point_flag);
							System.out.println(FileChunk.replace(19 * 61, "") + transport_private_data_flag);
							System.out.println(FileChunk.replace(6 + 109, "") + adaptation_field_extension_flag);
						}

						if (PCR_flag)
						{
							// PCR: the top 33 bits of five bytes (40 bits shifted right by 7) form
							// the base, and the low 9 bits of bytes 4 and 5 form the extension.
							// The two reads overlap by one byte and consume six bytes in total.
							int program_clock_reference_base_start = offset + idx1 + pos;
							program_clock_reference_base = BufferUtils.byteArrayToLong(byteBuffer, offset + idx1 + pos, 5) >> 7;
							pos+=4;

							program_clock_reference_extension = (int)BufferUtils.byteArrayToLong(byteBuffer, offset + idx1 + pos, 2) & 0x1FF;
							pos += 2;
						}

						if (OPCR_flag)
						{
							original_program_clock_reference_base = BufferUtils.byteArrayToLong(byteBuffer, offset + idx1 + pos, 5) >> 7;
							pos += 4;

							original_program_clock_reference_extension = (int)BufferUtils.byteArrayToLong(byteBuffer, offset + idx1 + pos, 2) & 0x1FF;

							pos += 2;
						}

						if (debugOutput)
						{
							System.out.println(FileChunk.replace(-38 - 10, "") + program_clock_reference_base);
							System.out.println(FileChunk.replace(87 - 77, "") + program_clock_reference_extension);
							System.out.println(FileChunk.replace(35 - -7, "") + original_program_clock_reference_base);
							System.out.println(FileChunk.replace(74 + 73, "") + original_program_clock_reference_extension);
						}

						if (splicing_point_flag)
						{
							splice_countdown = byteBuffer[offset + idx1 + pos] & 0xFF;
							pos++;
						}

						if (debugOutput)
							System.out.println(FileChunk.replace(119 - 116, "") + splice_countdown);

						if (transport_private_data_flag)
						{
							transport_private_data_length = byteBuffer[offset + idx1 + pos] & 0xFF;
							pos++;
							transport_private_data = new byte[transport_private_data_length];
							try
							{
								System.arraycopy(byteBuffer, offset + idx1 + pos, transport_private_data, 0, transport_private_data_length);
							}
							catch (Exception e)
							{
							}
							pos += transport_private_data_length;
						}

						if (debugOutput)
						{
							if (transport_private_data != null)
								System.out.println(FileChunk.replace(164 / 40, "") + transport_private_data.length + FileChunk.replace(456 / 124, "") + DebugUtils.formatBytesShort(transport_private_data));
						}

						if (adaptation_field_extension_flag)
						{
							adaptation_field_extension_length = byteBuffer[offset + idx1 + pos] & 0xFF;
							pos++;

							pos2 = pos + adaptation_field_extension_length;

							// skip stuffing and handle extended data here if we ever need it
						}

						// The declared length decides where the payload starts, whatever the flag
						// parsing consumed.
						pos = adp_field_start_pos + adaptation_field_length;
					}
				}

				// payload present
				if ((adaptation_field_control & 0x01) == 0x01)
				{
					// PID 0 carries the PAT.
					if (pid == 0)
					{
						if (debugOutput)
							System.out.println(FileChunk.replace(184 / 47, ""));

						// A continuation packet is added only to an open holder, and only when its
						// continuity counter is the expected one. A mismatch discards the partial
						// section. The copy is clipped to the space left, and a full holder is
						// parsed and released.
						if (!payload_unit_start_indicator)
						{
							if (patHolder != null)
							{
								// pos counts from the start of this packet, so this is the payload
								// size after the header and adaptation field.
								int dataLen = TS_PACKETLEN - pos;
								if (dataLen > 0 && patHolder.continuityCounter == continuity_counter)
								{
									if (patHolder.position + dataLen > patHolder.data.length)
										dataLen = (patHolder.data.length - patHolder.position);
									try
									{
										System.arraycopy(byteBuffer, offset + idx1 + pos, patHolder.data, patHolder.position, dataLen);
									}
									catch (Exception e)
									{
									}
									patHolder.position += dataLen;
									patHolder.continuityCounter = ((continuity_counter + 1) % 16);
									if (patHolder.position >= patHolder.data.length)
									{
										this.parsePAT(rtpTrack, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// pointer_field gives the offset from just after itself to the section
							// start. Eight header bytes follow: table_id, a 12-bit section_length,
							// transport_stream_id, version and current flag, and the two section
							// numbers.
							int pointer_field = byteBuffer[offset + idx1 + pos] & 0xFF;
							pos++;
							int pos3 = pos + pointer_field;
							int table_id = byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							boolean section_syntax_indicator = ((byteBuffer[offset + idx1 + pos3] & 0x80) == 0x80) ? true : false;
							int section_length = (byteBuffer[offset + idx1 + pos3] & 0x0F) << 8;
							pos3++;
							section_length += byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							int transport_stream_id = BufferUtils.byteArrayToInt(byteBuffer, offset + idx1 + pos3, 2);
							pos3 += 2;
							int version_number = (byteBuffer[offset + idx1 + pos3] >> 1) & 0x1F;
							boolean current_next_indicator = ((byteBuffer[offset + idx1 + pos3] & 0x01) == 0x01) ? true : false;
							pos3++;
							int section_number = byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							int last_section_number = byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							if (debugOutput)
							{
								System.out.println(FileChunk.replace(535 / 81, "") + table_id);
								System.out.println(Base64.getChars("", 16 + 92) + section_syntax_indicator);
								System.out.println(Base64.getChars("", 63 * 23) + section_length);
								System.out.println(Base64.getChars("", 618 / 133) + transport_stream_id);
								System.out.println(FileChunk.replace(39 + 27, "") + version_number);
								System.out.println(FileChunk.replace(-48 - -62, "") + current_next_indicator);
								System.out.println(FileChunk.replace(53 * 47, "") + section_number);
								System.out.println(Base64.getChars("", -13 - -5) + last_section_number);
							}

							int dataLen = TS_PACKETLEN - pos3;
							// section length without the 5 header bytes and the 4 CRC bytes
							int crcp = section_length - 9;
							// section_length counts everything after its own field, so subtracting
							// 5 header bytes and 4 CRC bytes leaves the program loop. Example:
							// section_length 13 leaves 4 bytes, which is one program entry. Loops
							// above 5120 bytes or without entries are ignored. A loop longer than
							// this packet's remainder starts a holder that waits for the next
							// continuity counter.
							if (dataLen > 0 && crcp > 0 && crcp < 5120)
							{
								if (crcp > dataLen)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[crcp];
									try
									{
										System.arraycopy(byteBuffer, offset + idx1 + pos3, patHolder.data, patHolder.position, dataLen);
									}
									catch (Exception e)
									{
									}
									patHolder.position += dataLen;
									patHolder.continuityCounter = ((continuity_counter + 1) % 16);
								}
								else
								{
									// The whole program loop fits in this packet, so it is parsed
									// directly.
									this.parsePAT(rtpTrack, byteBuffer, offset + idx1 + pos3, section_length - 9);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
					}
					else if (pmtPids.contains(pidObj))
					{
						if (debugOutput)
							System.out.println(Base64.getChars("", 49 * 31));
						// PMT continuation works like the PAT one, but each PMT PID has its own
						// holder. The holder is removed after completion, after a continuity
						// mismatch, or when none exists.
						if (!payload_unit_start_indicator)
						{
							PMTHolder pmt = pmtHolders.get(pidObj);
							boolean complete = false;
							if (pmt != null)
							{
								int dataLen = TS_PACKETLEN - pos;
								if (dataLen > 0 && pmt.continuityCounter == continuity_counter)
								{
									if (pmt.position + dataLen > pmt.data.length)
										dataLen = (pmt.data.length - pmt.position);
									try
									{
										System.arraycopy(byteBuffer, offset + idx1 + pos, pmt.data, pmt.position, dataLen);
									}
									catch (Exception e)
									{
									}
									pmt.position += dataLen;
									pmt.continuityCounter = ((continuity_counter + 1) % 16);
									if (pmt.position >= pmt.data.length)
									{
										this.parsePMT(rtpTrack, pmt.programNumber, pmt.data, 0, pmt.data.length, pmt.programInfoLength);
										complete = true;
									}
								}
								else
								{
									complete = true;
								}
							}
							else
								complete = true;
							if (complete)
								pmtHolders.remove(pidObj);
						}
						else
						{
							// After the 3 bytes of table_id and section_length, the PMT header
							// holds 9 more bytes: program number, version, two section numbers, a
							// 13-bit PCR PID and a 10-bit program_info_length.
							int pointer_field = byteBuffer[offset + idx1 + pos] & 0xFF;
							pos++;
							int pos3 = pos + pointer_field;
							int table_id = byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							boolean section_syntax_indicator = ((byteBuffer[offset + idx1 + pos3] & 0x80) == 0x80) ? true : false;
							int section_length = (byteBuffer[offset + idx1 + pos3] & 0x0F) << 8;
							pos3++;
							section_length += byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							section_length &= 0x000003FF;
							int pmtdata = pos3;
							int program_number = BufferUtils.byteArrayToInt(byteBuffer, offset + idx1 + pos3, 2);
							pos3 += 2;
							int version_number = (byteBuffer[offset + idx1 + pos3] >> 1) & 0x1F;
							boolean current_next_indicator = ((byteBuffer[offset + idx1 + pos3] & 0x01) == 0x01) ? true : false;
							pos3++;
							int section_number = byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							int last_section_number = byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							int PCR_PID = BufferUtils.byteArrayToInt(byteBuffer, offset + idx1 + pos3, 2) & 0x01FFF;
							pos3 += 2;
							int program_info_length = (byteBuffer[offset + idx1 + pos3] & 0x03) << 8;
							pos3++;
							program_info_length += byteBuffer[offset + idx1 + pos3] & 0xFF;
							pos3++;
							program_info_length &= 0x000003FF;

							if (debugOutput)
							{
								System.out.println(FileChunk.replace(124 + 119, "") + table_id);
								System.out.println(FileChunk.replace(30 - 7, "") + section_syntax_indicator);
								System.out.println(FileChunk.replace(694 / 163, "") + section_length);
								System.out.println(FileChunk.replace(-42 + 58, "") + program_number);
								System.out.println(Base64.getChars("", 9 * 33) + current_next_indicator);
								System.out.println(FileChunk.replace(58 + 84, "") + section_number);
								System.out.println(Base64.getChars("", 470 / 83) + last_section_number);
								System.out.println(Base64.getChars("", 581 / 84) + Integer.toHexString(PCR_PID));
								System.out.println(FileChunk.replace(9 * 41, "") + program_info_length);
							}

							// program descriptors are passed along and skipped by parsePMT
							pmtdata = pos3 - pmtdata;
							// pmtdata now holds the 9 header bytes after section_length, so pmtp
							// is the program descriptors plus the stream loop, without the CRC.
							// parsePMT skips the descriptors itself using program_info_length.
							// Example: section_length 23 with no program descriptors leaves 10
							// bytes, which is two 5-byte stream entries.
							int pmtp = 0;
							int pidp = pos3;

							pmtp = section_length - pmtdata - 4;

							int dataLen = TS_PACKETLEN - pidp;
							boolean complete = false;
							if (dataLen > 0 && pmtp > 0 && pmtp < 5120)
							{
								if (pmtp > dataLen)
								{
									// The holder keeps the program number and descriptor length,
									// because continuation packets do not carry them.
									PMTHolder pmt = new PMTHolder();
									pmt.data = new byte[pmtp];
									pmt.position = 0;
									pmt.continuityCounter = ((continuity_counter + 1) % 16);
									pmt.programNumber = program_number;
									pmt.programInfoLength = program_info_length;
									try
									{
										System.arraycopy(byteBuffer, offset + idx1 + pidp, pmt.data, pmt.position, dataLen);
									}
									catch (Exception e)
									{
									}
									pmt.position += dataLen;
									pmtHolders.put(pidObj, pmt);
								}
								else
								{
									this.parsePMT(rtpTrack, program_number, byteBuffer, offset + idx1 + pidp, pmtp, program_info_length);
									complete = true;
								}
							}
							else
								complete = true;
							if (complete)
								pmtHolders.remove(pidObj);
						}
					}
					else if (networkPid != -1 && pid == networkPid)
					{
						// The network PID is recognised but only printed when debugging.
						if (debugOutput)
							System.out.println(FileChunk.replace(-61 - -25, ""));
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// SCTE-35 section: its fields are printed to standard output and no state
						// is changed. The section is read from this packet alone, without any
						// holder.
						System.out.println(DebugUtils.formatBytes(byteBuffer, offset + idx1 + pos, TS_PACKETLEN - pos));
						int pointer_field = byteBuffer[offset + idx1 + pos] & 0xFF;
						pos++;
						int pos3 = pos + pointer_field;
						int table_id = byteBuffer[offset + idx1 + pos3] & 0xFF;
						pos3++;
						System.out.println(FileChunk.replace(1534 / 227, "") + Integer.toHexString(0xFF & table_id));
						boolean section_syntax_indicator = ((byteBuffer[offset + idx1 + pos3] & 0x80) == 0x80) ? true : false;
						boolean private_indicator = ((byteBuffer[offset + idx1 + pos3] & 0x40) == 0x40) ? true : false;
						int section_length = (byteBuffer[offset + idx1 + pos3] & 0xF) << 8;
						pos3++;
						section_length += (byteBuffer[offset + idx1 + pos3] & 0xFF);
						pos3++;
						System.out.println(FileChunk.replace(39 * 61, "") + section_syntax_indicator);
						System.out.println(FileChunk.replace(27 - 17, "") + private_indicator);
						System.out.println(FileChunk.replace(53 * 25, "") + section_length);

						int protocol_version = byteBuffer[offset + idx1 + pos3] & 0xFF;
						pos3++;
						System.out.println(Base64.getChars("", 15 * 51) + protocol_version);
						boolean encrypted_packet = ((byteBuffer[offset + idx1 + pos3] & 0x80) == 0x80) ? true : false;
						int encryption_algorithm = (byteBuffer[offset + idx1 + pos3] >> 1) & 0x3F;
						System.out.println(Base64.getChars("", 499 / 76) + encrypted_packet);
						System.out.println(FileChunk.replace(27 * 27, "") + encryption_algorithm);

						// pts_adjustment is 33 bits wide: the low bit of this byte followed by
						// four full bytes.
						long pts_adjustment = (long)(byteBuffer[offset + idx1 + pos3] & 0x01) << 8;
						pos3++;
						pts_adjustment += (byteBuffer[offset + idx1 + pos3] & 0xFF);
						pos3++;
						pts_adjustment <<= 8;
						pts_adjustment += (byteBuffer[offset + idx1 + pos3] & 0xFF);
						pos3++;
						pts_adjustment <<= 8;
						pts_adjustment += (byteBuffer[offset + idx1 + pos3] & 0xFF);
						pos3++;
						pts_adjustment <<= 8;
						pts_adjustment += (byteBuffer[offset + idx1 + pos3] & 0xFF);
						pos3++;
						System.out.println(FileChunk.replace(37 - 11, "") + pts_adjustment);
						int cw_index = byteBuffer[offset + idx1 + pos3] & 0xFF;
						pos3++;
						System.out.println(FileChunk.replace(60 - 52, "") + cw_index);
						pos3++;
						int tier = (byteBuffer[offset + idx1 + pos3] & 0xF) << 8;
						pos3++;
						tier += (byteBuffer[offset + idx1 + pos3] & 0xFF);
						pos3++;
						System.out.println(Base64.getChars("", 75 + 83) + tier);

						// Splice insert is the only command type parsed field by field. Any other
						// type is logged and leaves parsedCommand false, so the descriptor loop is
						// not read.
						int splice_command_type = byteBuffer[offset + idx1 + pos3] & 0xFF;
						pos3++;
						System.out.println(FileChunk.replace(982 / 151, "") + splice_command_type);

						boolean parsedCommand = true;
						switch (splice_command_type)
						{
							case SPLICECOMMANDTYPE_SPLICEINSERT:
								// splice_event_id is a 32-bit value assembled from four bytes.
								long splice_event_id = byteBuffer[offset + idx1 + pos3] & 0x000000FF;
								splice_event_id <<= 8;
								pos3++;
								splice_event_id += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
								pos3++;
								splice_event_id <<= 8;
								splice_event_id += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
								pos3++;
								splice_event_id <<= 8;
								splice_event_id += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
								pos3++;
								System.out.println(Base64.getChars("", 11 * 43) + splice_event_id);

								int splice_event_cancel_indicator = (byteBuffer[offset + idx1 + pos3] >> 7) & 0x001;
								pos3++;
								System.out.println(Base64.getChars("", 55 - 2) + splice_event_cancel_indicator);
								// A cancelled event carries no further command fields.
								if (splice_event_cancel_indicator == 0)
								{
									boolean out_of_network_indicator = (byteBuffer[offset + idx1 + pos3] & 0x80) == 0x80;
									boolean program_splice_flag = (byteBuffer[offset + idx1 + pos3] & 0x40) == 0x40;
									boolean duration_flag = (byteBuffer[offset + idx1 + pos3] & 0x20) == 0x20;
									boolean splice_immediate_flag = (byteBuffer[offset + idx1 + pos3] & 0x10) == 0x10;
									pos3++;
									System.out.println(Base64.getChars("", -1 - -22) + out_of_network_indicator);
									System.out.println(FileChunk.replace(15 - 29, "") + program_splice_flag);
									System.out.println(Base64.getChars("", -38 - 8) + duration_flag);
									System.out.println(FileChunk.replace(397 / 100, "") + splice_immediate_flag);

									// A program-wide splice carries one splice_time unless it is
									// immediate. Component mode gives each component a tag
									// followed, unless immediate, by its own splice_time.
									// splice_time returns the number of bytes it consumed.
									if (program_splice_flag && !splice_immediate_flag)
									{
										SpliceTime st = this.splice_time(byteBuffer, offset + idx1 + pos3);
										pos3 += st.byteCount;    // 1 or 5 bytes
										System.out.println(Base64.getChars("", 1482 / 219) + st.timestamp);
									}

									if (!program_splice_flag)
									{
										int component_count = byteBuffer[offset + idx1 + pos3] & 0x000000FF;
										pos3++;
										System.out.println(FileChunk.replace(40 + 62, "") + component_count);
										for (int i = 0; i < component_count; i++)
										{
											int component_tag = byteBuffer[offset + idx1 + pos3] & 0x000000FF;
											pos3++;
											System.out.println(FileChunk.replace(722 / 158, "") + i + FileChunk.replace(859 / 150, "") + component_tag);
											if (!splice_immediate_flag)
											{
												SpliceTime st = this.splice_time(byteBuffer, offset + idx1 + pos3);
												pos3 += st.byteCount;
												System.out.println(Base64.getChars("", 51 * 27) + st.timestamp);
											}
										}
									}

									if (duration_flag)
									{
										// break_duration: the top bit is auto_return, and the
										// duration is 33 bits, taken from the low bit of the first
										// byte and four more bytes.
										boolean auto_return = (byteBuffer[offset + idx1 + pos3] & 0x80) == 0x80;
										System.out.println(Base64.getChars("", 24 + 4) + auto_return);
										long break_duration = byteBuffer[offset + idx1 + pos3] & 0x00000001;
										break_duration = break_duration << 8;
										pos3++;
										break_duration += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
										break_duration = break_duration << 8;
										pos3++;
										break_duration += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
										break_duration = break_duration << 8;
										pos3++;
										break_duration += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
										break_duration = break_duration << 8;
										pos3++;
										break_duration += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
										pos3++;
										System.out.println(FileChunk.replace(-36 - 19, "") + break_duration);
									}

									int unique_program_id = byteBuffer[offset + idx1 + pos3] & 0x000000FF;
									unique_program_id = unique_program_id << 8;
									pos3++;
									unique_program_id += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
									pos3++;
									System.out.println(FileChunk.replace(63 - -58, "") + unique_program_id);

									int avail_num = byteBuffer[offset + idx1 + pos3] & 0x000000FF;
									System.out.println(FileChunk.replace(63 * 37, "") + avail_num);

									int avails_expected = byteBuffer[offset + idx1 + pos3] & 0x000000FF;
									System.out.println(FileChunk.replace(325 / 72, "") + avails_expected);
								}
								break;
							default:
								WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(102 + 126, "") + splice_command_type);
								parsedCommand = false;
								break;
						}

						if (parsedCommand)
						{
							// Each descriptor takes at least 6 bytes (tag, length and a 4-byte
							// identifier). The loop runs while that much remains, and since every
							// pass subtracts at least 6 it always ends.
							int descriptor_loop_length = byteBuffer[offset + idx1 + pos3] & 0x000000FF;
							descriptor_loop_length = descriptor_loop_length << 8;
							pos3++;
							descriptor_loop_length += byteBuffer[offset + idx1 + pos3] & 0x000000FF;
							pos3++;
							System.out.println(FileChunk.replace(60 - -18, "") + descriptor_loop_length);

							int spliceDescriptorCount = 0;

							while (descriptor_loop_length >= 6)
							{
								SpliceDescriptor sd = this.splice_descriptor(byteBuffer, offset + idx1 + pos3);
								System.out.println(Base64.getChars("", 31 * 5) + spliceDescriptorCount + FileChunk.replace(19 - -13, "") + sd.toString());
								pos3 += sd.totalLength;
								descriptor_loop_length -= sd.totalLength;
								spliceDescriptorCount++;
							}
						}
					}
					else if (audioPid != -1 && pid == audioPid || videoPid != -1 && pid == videoPid)
					{
						// Payload of the selected audio or video PID, reassembled into PES
						// packets.
						int dataLen = TS_PACKETLEN - pos;

						if (debugOutput)
						{
							if (pid == audioPid)
								System.out.println(Base64.getChars("", 31 * 13));
							else if (pid == videoPid)
								System.out.println(FileChunk.replace(39 - 57, ""));
							else if (pid == scte35Pid)
								System.out.println(Base64.getChars("", -23 - 41));
							else
								System.out.println(Base64.getChars("", 903 / 158));
						}

						int pesLength = -1;
						long pesPts = -1;
						long pesDts = -1;

						if (payload_unit_start_indicator)
						{
							// On a unit start, the code scans for the 00 00 01 PES start code.
							// Bytes before it belong to the previous PES and are appended there
							// before the new PES is opened.
							int dp = 0;
							int dpStart = pos;
							while (pos < TS_PACKETLEN - TS_CONTINUITYOFFSET    // 3 bytes still to read
							&& (byteBuffer[offset + idx1 + pos] != (byte)0x00 || byteBuffer[offset + idx1 + pos + 1] != (byte)0x00 || byteBuffer[offset + idx1 + pos + 2] != (byte)0x01))
							{
								pos++;
								dp++;
							}
							if (dp > 0)
							{
								if (pid == this.audioPid)
								{
									appendAudioPes(rtpTrack, continuity_counter, byteBuffer, offset + idx1 + dpStart, dp);
								}
								else if (pid == this.videoPid)
								{
									appendVideoPes(rtpTrack, continuity_counter, byteBuffer, offset + idx1 + dpStart, dp);
								}
							}

							// PES header: a 3-byte start code, a stream id, a 2-byte
							// PES_packet_length, two flag bytes, and the length of the optional
							// header data.
							int packet_start_code_prefix = BufferUtils.byteArrayToInt(byteBuffer, offset + idx1 + pos, 3);
							pos += 3;
							int stream_id = byteBuffer[offset + idx1 + pos] & 0x000000FF;
							pos++;
							int pesPacketLength = BufferUtils.byteArrayToInt(byteBuffer, offset + idx1 + pos, 2);
							pos += 2;

							int pesHeaderStart2 = pos;

							int PES_scrambling_control = (byteBuffer[offset + idx1 + pos] >> 4) & 0x03;
							boolean PES_priority = (byteBuffer[offset + idx1 + pos] & 0x08) == 0x08;
							boolean data_alignment_indicator = (byteBuffer[offset + idx1 + pos] & 0x04) == 0x04;
							boolean copyright = (byteBuffer[offset + idx1 + pos] & 0x02) == 0x02;
							boolean original_or_copy = (byteBuffer[offset + idx1 + pos] & 0x01) == 0x01;
							pos++;
							int fl = byteBuffer[offset + idx1 + pos] & 0x000000FF;
							int PTS_DTS_flags = (byteBuffer[offset + idx1 + pos] >> 6) & 0x03;
							boolean ESCR_flag = (byteBuffer[offset + idx1 + pos] & 0x20) == 0x20;
							boolean ES_rate_flag = (byteBuffer[offset + idx1 + pos] & 0x10) == 0x10;
							boolean DSM_trick_mode_flag = (byteBuffer[offset + idx1 + pos] & 0x08) == 0x08;
							boolean additional_copy_info_flag = (byteBuffer[offset + idx1 + pos] & 0x04) == 0x04;
							boolean PES_CRC_flag = (byteBuffer[offset + idx1 + pos] & 0x02) == 0x02;
							boolean PES_extension_flag = (byteBuffer[offset + idx1 + pos] & 0x01) == 0x01;
							pos++;
							int pesHeaderDataLen = byteBuffer[offset + idx1 + pos] & 0x000000FF;
							pos++;
							int pesHeaderDataStart = pos;

							// payload length without the 3 optional header bytes and the header data
							pesLength = pesPacketLength - (pesHeaderDataLen + 3);
							// pesLength is the payload size: PES_packet_length minus the two flag
							// bytes, the header-length byte and the header data. Example: length
							// 1000 with 5 header bytes (PTS only) gives 992. A length of 0, which
							// marks an unbounded PES, clamps to 0.
							if (pesLength < 0)
								pesLength = 0;

							if (debugOutput)
							{
								System.out.println(FileChunk.replace(27 + 79, "") + Integer.toHexString(fl));
								System.out.println(FileChunk.replace(45 * 51, "") + packet_start_code_prefix);
								System.out.println(FileChunk.replace(55 * 41, "") + Integer.toHexString(stream_id));
								System.out.println(Base64.getChars("", 119 + 72) + pesLength);
								System.out.println(FileChunk.replace(25 * 35, "") + PES_scrambling_control);
								System.out.println(FileChunk.replace(11 * 13, "") + PES_priority);
								System.out.println(FileChunk.replace(18 + 88, "") + data_alignment_indicator);
								System.out.println(FileChunk.replace(-49 - 5, "") + copyright);
								System.out.println(Base64.getChars("", 95 - 39) + original_or_copy);
								System.out.println(Base64.getChars("", 1025 / 226) + PTS_DTS_flags);
								System.out.println(Base64.getChars("", 47 * 51) + ESCR_flag);
								System.out.println(Base64.getChars("", 631 / 197) + ES_rate_flag);
								System.out.println(Base64.getChars("", 35 * 63) + DSM_trick_mode_flag);
								System.out.println(FileChunk.replace(47 * 49, "") + additional_copy_info_flag);
								System.out.println(FileChunk.replace(203 / 66, "") + PES_CRC_flag);
								System.out.println(FileChunk.replace(-63 - 37, "") + PES_extension_flag);
								System.out.println(FileChunk.replace(12 - 25, "") + pesHeaderDataLen);

								if (pesHeaderDataLen > 0)
								{
									byte[] pesHeaderData = new byte[pesHeaderDataLen];
									try
									{
										System.arraycopy(byteBuffer, offset + idx1 + pos, pesHeaderData, 0, pesHeaderData.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(Base64.getChars("", 29 * 49) + DebugUtils.formatBytes(pesHeaderData));
								}
							}

							// handle PTS/DTS
							if ((PTS_DTS_flags & 0x02) == 0x02)
							{
								// PTS is 33 bits spread over five bytes with marker bits: 3 bits
								// from the first byte, then 8, 7, 8 and 7. DTS follows in the same
								// layout only when both flag bits are set. debugTSOffset is added
								// to each.
								int pesPtsStart = offset + idx1 + pos;
								pesPts = 0;
								pesPts |= (byteBuffer[offset + idx1 + pos] >> 1) & 0x07;
								pos++;
								pesPts <<= 8;
								pesPts |= byteBuffer[offset + idx1 + pos] & 0xFF;
								pos++;
								pesPts <<= 7;
								pesPts |= (byteBuffer[offset + idx1 + pos] >> 1) & 0x7F;
								pos++;
								pesPts <<= 8;
								pesPts |= byteBuffer[offset + idx1 + pos] & 0xFF;
								pos++;
								pesPts <<= 7;
								pesPts |= (byteBuffer[offset + idx1 + pos] >> 1) & 0x7F;
								pos++;

								pesPts += debugTSOffset;

								int pesDtsStart = offset + idx1 + pos;
								if ((PTS_DTS_flags & 0x01) == 0x01)
								{
									pesDts = 0;
									pesDts |= (byteBuffer[offset + idx1 + pos] >> 1) & 0x07;
									pos++;
									pesDts <<= 8;
									pesDts |= byteBuffer[offset + idx1 + pos] & 0xFF;
									pos++;
									pesDts <<= 7;
									pesDts |= (byteBuffer[offset + idx1 + pos] >> 1) & 0x7F;
									pos++;
									pesDts <<= 8;
									pesDts |= byteBuffer[offset + idx1 + pos] & 0xFF;
									pos++;
									pesDts <<= 7;
									pesDts |= (byteBuffer[offset + idx1 + pos] >> 1) & 0x7F;
									pos++;

									pesDts += debugTSOffset;
								}
							}

							if (debugOutput)
								System.out.println(FileChunk.replace(-14 - -19, "") + Integer.toHexString(pid) + Base64.getChars("", 63 * 33) + PTS_DTS_flags + Base64.getChars("", -12 - 51) + pesPts + Base64.getChars("", -47 - -19) + pesDts);

							int ESCR_base = 0;
							int ESCR_extension = 0;
							if (ESCR_flag)
							{
								// ESCR is six bytes: reserved and marker bits around three base
								// pieces of 3, 15 and 15 bits, followed by a 9-bit extension.
								byte[] bESCR = new byte[6];
								try
								{
									System.arraycopy(byteBuffer, offset + idx1 + pos, bESCR, 0, bESCR.length);
								}
								catch (Exception e)
								{
								}
								pos += bESCR.length;
								BitReader br = new BitReader(bESCR);
								br.skip(2);    // reserved
								ESCR_base += br.getInt(3);    // ESCR_base[32..30]
								ESCR_base <<= 15;
								br.skip(1);    // marker
								ESCR_base += br.getInt(15);    // ESCR_base[29..15]
								ESCR_base <<= 15;
								br.skip(1);    // marker
								ESCR_base += br.getInt(15);    // ESCR_base[14..0]
								br.skip(1);    // marker
								ESCR_extension += br.getInt(9);    // ESCR_extension[8..0]
							}

							if (debugOutput)
								System.out.println(Base64.getChars("", 7 - 33) + ESCR_base);

							int ES_rate = 0;
							if (ES_rate_flag)
							{
								// ES_rate is 22 bits between marker bits, taken from three bytes.
								int Br = BufferUtils.byteArrayToInt(byteBuffer, offset + idx1 + pos, 3);
								pos += 3;
								Br = (Br >> 1) & 0x003FFFFF;
								ES_rate = Br;
							}

							if (debugOutput)
								System.out.println(FileChunk.replace(50 - 57, "") + ES_rate);

							// The trick-mode and additional-copy-info fields are one byte each and
							// are skipped.
							if (DSM_trick_mode_flag)
								pos++;
							if (additional_copy_info_flag)
								pos++;

							int previous_PES_packet_CRC = 0;
							if (PES_CRC_flag)
							{
								previous_PES_packet_CRC = BufferUtils.byteArrayToInt(byteBuffer, offset + idx1 + pos, 2);
								pos += 2;
							}

							if (debugOutput)
								System.out.println(Base64.getChars("", 25 * 61) + previous_PES_packet_CRC);

							boolean PES_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean program_packet_sequence_counter_flag = false;
							boolean P_STD_buffer_flag = false;
							boolean PES_extension_flag_2 = false;
							byte[] PES_private_data = null;
							byte[] pack_field = null;
							int program_packet_sequence_counter = 0;
							int MPEG1_MPEG2_identifier = 0;
							int P_STD_buffer_scale = 0;
							int P_STD_buffer_size = 0;
							byte[] PES_extension_field = null;

							if (PES_extension_flag)
							{
								PES_private_data_flag = (byteBuffer[offset + idx1 + pos] & 0x80) == 0x80;
								pack_header_field_flag = (byteBuffer[offset + idx1 + pos] & 0x40) == 0x40;
								program_packet_sequence_counter_flag = (byteBuffer[offset + idx1 + pos] & 0x20) == 0x20;
								P_STD_buffer_flag = (byteBuffer[offset + idx1 + pos] & 0x10) == 0x10;
								PES_extension_flag_2 = (byteBuffer[offset + idx1 + pos] & 0x01) == 0x01;
								pos++;
								if (PES_private_data_flag)
								{
									// PES_private_data is a fixed 16 bytes.
									PES_private_data = new byte[16];
									try
									{
										System.arraycopy(byteBuffer, offset + idx1 + pos, PES_private_data, 0, PES_private_data.length);
									}
									catch (Exception e)
									{
									}
									pos += PES_private_data.length;
								}

								if (pack_header_field_flag)
								{
									int pack_field_length = byteBuffer[offset + idx1 + pos] & 0x000000FF;
									pos++;
									pack_field = new byte[pack_field_length];
									if (pack_field_length > 0)
									{
										try
										{
											System.arraycopy(byteBuffer, offset + idx1 + pos, pack_field, 0, pack_field.length);
										}
										catch (Exception e)
										{
										}
										pos += pack_field.length;
									}
								}

								if (program_packet_sequence_counter_flag)
								{
									program_packet_sequence_counter = byteBuffer[offset + idx1 + pos] & 0x0000007F;
									pos++;
									MPEG1_MPEG2_identifier = byteBuffer[offset + idx1 + pos] & 0x0000003F;
									pos++;
								}

								if (P_STD_buffer_flag)
								{
									// The scale bit chooses the unit of the buffer size: 1024
									// bytes when set, 128 otherwise, hence the shift by 10 or 7.
									P_STD_buffer_scale = (byteBuffer[offset + idx1 + pos] >> 5) & 0x01;
									P_STD_buffer_size = byteBuffer[offset + idx1 + pos] & 0x1F;
									pos++;
									if (P_STD_buffer_scale == 1)
										P_STD_buffer_size <<= 10;
									else
										P_STD_buffer_size <<= 7;
								}

								if (PES_extension_flag_2)
								{
									int PES_extension_field_length = byteBuffer[offset + idx1 + pos] & 0x0000007F;
									pos++;

									PES_extension_field = new byte[PES_extension_field_length];
									if (PES_extension_field_length > 0)
									{
										try
										{
											System.arraycopy(byteBuffer, offset + idx1 + pos, PES_extension_field, 0, PES_extension_field.length);
										}
										catch (Exception e)
										{
										}
										pos += PES_extension_field.length;
									}
								}
							}

							if (debugOutput)
							{
								System.out.println(Base64.getChars("", 17 - -14) + PES_private_data_flag);
								System.out.println(FileChunk.replace(57 - -13, "") + ((PES_private_data == null) ? (Base64.getChars("", 1385 / 220)) : ("" + PES_private_data.length + FileChunk.replace(69 - 23, "") + DebugUtils.formatBytesShort(PES_private_data))));
								System.out.println(Base64.getChars("", 31 - 26) + pack_header_field_flag);
								System.out.println(FileChunk.replace(-19 - -62, "") + ((pack_field == null) ? (Base64.getChars("", 48 + 30)) : ("" + pack_field.length + FileChunk.replace(83 + 120, "") + DebugUtils.formatBytesShort(pack_field))));
								System.out.println(Base64.getChars("", 1093 / 181) + program_packet_sequence_counter_flag);
								System.out.println(Base64.getChars("", 7 - 63) + program_packet_sequence_counter);
								System.out.println(Base64.getChars("", -10 - -4) + MPEG1_MPEG2_identifier);
								System.out.println(Base64.getChars("", 27 * 43) + P_STD_buffer_flag);
								System.out.println(FileChunk.replace(102 - 60, "") + P_STD_buffer_size);
								System.out.println(Base64.getChars("", 458 / 67) + PES_extension_flag_2);
								System.out.println(Base64.getChars("", 807 / 154) + ((PES_extension_field == null) ? (Base64.getChars("", 31 - -36)) : ("" + PES_extension_field.length + FileChunk.replace(19 - -61, "") + DebugUtils.formatBytesShort(PES_extension_field))));
							}

							// The declared header data length decides where the payload starts,
							// even when the parsed fields used more or fewer bytes. An overrun is
							// logged.
							if (pos - pesHeaderDataStart != pesHeaderDataLen)
							{
								if (pos - pesHeaderDataStart > pesHeaderDataLen)
								{
									if (loggingThrottle.doLog())
										WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", -18 - -24) + (pos - pesHeaderDataStart) + "" + pesHeaderDataLen);
								}
								pos = pesHeaderDataStart + pesHeaderDataLen;
							}
						}

						if (pid == audioPid)
						{
							// A unit start first flushes the previous audio PES, if it is
							// complete, and opens the new one with its PTS and DTS. The remainder
							// of this packet then goes to it.
							if (payload_unit_start_indicator)
							{
								flushAudioPes(rtpTrack);
								startAudioPes(rtpTrack, pesLength, pesPts, pesDts);
							}
							appendAudioPes(rtpTrack, continuity_counter, byteBuffer, offset + idx1 + pos, TS_PACKETLEN - pos);

						}
						else if (pid == videoPid)
						{
							// A PES without a PTS leaves videoTimecode at its last value, so it
							// counts as a repeat.
							if (pesPts >= 0)
								videoTimecode = pesPts;

							if (videoDirect)
							{
								// Direct mode: a unit start opens a new frame when its PTS differs
								// from the last one, or when the repeat limit is passed. Otherwise
								// its length is added to the open frame. Example: with the limit
								// at 30, PES packets sharing one PTS merge until the 31st repeat.
								if (payload_unit_start_indicator)
								{
									if (repeatCount > maxRepeatCount || previousVideoTimecode != videoTimecode)
									{
										if (videoStarted)
											flushVideoPes(rtpTrack);
										startVideoPes(rtpTrack, pesLength, pesPts, pesDts);
										videoStarted = true;
										previousVideoTimecode = videoTimecode;
										repeatCount = 0;
									}
									else
									{
										if (videoStarted)
											adjustVideoPesLength(rtpTrack, pesLength);
										repeatCount++;
									}
								}
								appendVideoPes(rtpTrack, continuity_counter, byteBuffer, offset + idx1 + pos, TS_PACKETLEN - pos);
							}
							else
							{
								// Buffered mode, second packet: once two payloads are held, the
								// first start code is found and the frame boundary is moved there.
								// A zero byte just before it is treated as part of a 4-byte start
								// code.
								if (videoBuffer != null)
								{
									try
									{
										System.arraycopy(byteBuffer, offset + idx1 + pos, videoBuffer, videoBufferLength, TS_PACKETLEN - pos);
									}
									catch (Exception e)
									{
									}
									videoBufferLength += (TS_PACKETLEN - pos);
									++videoBufferPackets;

									if (videoBufferPackets >= 2)
									{
										for (int i = 0; i < (videoBufferLength - 2); i++)
										{
											if (videoBuffer[i + 0] == (byte)0x00 && videoBuffer[i + 1] == (byte)0x00 && videoBuffer[i + 2] == (byte)0x01)
											{
												int startPos = i;
												if (startPos > 0 && videoBuffer[startPos - 1] == (byte)0x00)
													startPos--;
												// Bytes before the start code complete the previous
												// frame before it is flushed.
												if (startPos > 0 && videoStarted)
													appendVideoPes(rtpTrack, -1, videoBuffer, 0, startPos);
												if (videoStarted)
													flushVideoPes(rtpTrack);
												// Length 0 turns off the received-versus-declared
												// check in flushVideoPes. This is needed because the
												// boundary was moved and the byte count no longer
												// matches the PES header.
												startVideoPes(rtpTrack, 0, videoBufferTimecode, videoBufferDts);
												videoStarted = true;
												appendVideoPes(rtpTrack, -1, videoBuffer, startPos, videoBufferLength - startPos);
												break;
											}
										}
										videoBuffer = null;
										videoBufferPackets = 0;
										videoBufferLength = 0;
									}
								}
								else
								{
									if (payload_unit_start_indicator)
									{
										if (repeatCount > maxRepeatCount || previousVideoTimecode != videoTimecode)
										{
											videoBufferOffset = pesLength;
											videoBufferTimecode = pesPts;
											videoBufferDts = pesDts;
											// 1024 bytes holds the two payloads gathered before
											// the scan, each at most 184 bytes.
											videoBuffer = new byte[1024];
											videoBufferPackets = 0;
											videoBufferLength = 0;
											try
											{
												System.arraycopy(byteBuffer, offset + idx1 + pos, videoBuffer, videoBufferLength, TS_PACKETLEN - pos);
											}
											catch (Exception e)
											{
											}
											videoBufferLength += (TS_PACKETLEN - pos);

											++videoBufferPackets;
											previousVideoTimecode = videoTimecode;
											repeatCount = 0;
										}
										else
										{
											if (videoStarted)
												adjustVideoPesLength(rtpTrack, 0);
											repeatCount++;
										}
									}

									// With no buffer pending, the payload goes straight to the
									// open frame. A continuity counter of -1 keeps it out of the
									// continuity check.
									if (videoBuffer == null)
									{
										appendVideoPes(rtpTrack, -1, byteBuffer, offset + idx1 + pos, TS_PACKETLEN - pos);
									}
								}
							}
						}
					}
				}
			}

			// Moves to the next 188-byte packet.
			idx1 += TS_PACKETLEN;
			if (idx1 == len1)
				break;
			if (idx1 + TS_PACKETLEN > len1)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(729 / 118, "") + (idx1 + TS_PACKETLEN) + "" + len1);
				break;
			}
		}
		while (true);
	}

	/**
	 * Result of splice_time. byteCount tells the caller how far to advance: 5 when a time is
	 * present, 1 when it is not.
	 */
	class SpliceTime
	{
		boolean flag = false;
		long timestamp = 0;
		int byteCount = 0;

		public String toString()
		{
			return FileChunk.replace(35 * 59, "") + timestamp;
		}
	}

	/**
	 * Result of splice_descriptor. totalLength covers the tag, length, identifier and any private
	 * bytes.
	 */
	class SpliceDescriptor
	{
		int spliceDescriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateBytes = null;
		int totalLength = 0;

		public String toString()
		{
			return Base64.getChars("", 51 * 25) + spliceDescriptorTag + FileChunk.replace(12 + 68, "") + descriptorLength + Base64.getChars("", 39 - 34) + identifier + Base64.getChars("", 35 * 9) + ((privateBytes == null) ? (FileChunk.replace(29 * 53, "")) : (DebugUtils.formatBytesShort(privateBytes)));
		}
	}

	/**
	 * Holder for a descriptor's tag, length, system id, PID and data, with a printable form.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		public String toString()
		{
			return FileChunk.replace(1001 / 209, "") + descriptorTag + FileChunk.replace(59 * 7, "") + descriptorLen + FileChunk.replace(105 - 41, "") + systemId + Base64.getChars("", 111 - 57) + Integer.toHexString(pid) + Base64.getChars("", 105 - 16) + ((data == null) ? (Base64.getChars("", 81 - 78)) : ("" + data.length + FileChunk.replace(5 * 37, "") + DebugUtils.formatBytesShort(data)));
		}
	}

	/**
	 * Partial fragment state. clear() returns every field to empty.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int fragmentCount = 0;

		public void clear()
		{
			this.bytes = null;
			this.offset = 0;
			this.len = 0;
			this.fragmentCount = 0;
		}
	}

	/**
	 * Partial PMT section. data is sized to the expected stream-loop bytes, position counts the
	 * bytes filled, and continuityCounter is the next counter expected, modulo 16. Program number
	 * and descriptor length are passed on to parsePMT.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int position = 0;
		private int continuityCounter = -1;
		private int programNumber = 0;
		private int programInfoLength = 0;
	}

	/**
	 * Partial PAT program loop, filled in the same way as PMTHolder.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int position = 0;
		private int continuityCounter = -1;
	}

	final private void flushAudioPes(RTPTrack rtpTrack)
	{
		// Acts only when the PES had a positive declared length and exactly that many bytes
		// arrived; otherwise it just resets the state at the end. Exceptions are swallowed, so the
		// reset always runs. Timecodes are in milliseconds: a PTS of 180000 at a timescale of
		// 90000 gives 2000.
		long audioTimecodeNow = -1;
		try
		{
			if (audioPesLength > 0 && audioPesReceived == audioPesLength)
			{
				int audioTimescale = rtpTrack.getTimescale();
				long audioTimecode = Math.round((audioPts.get() * 1000.0) / audioTimescale);

				// Buffered path without frame parsing: audioBuffer holds the leftover from the
				// last PES followed by this PES, and frames are found by scanning for sync
				// headers.
				if (!parseAudioFrames && audioBuffer != null)
				{
					if (audioLeftover != null)
					{
						try
						{
							// appendAudioPes reserved room for the leftover at the front of the
							// buffer by writing PES bytes after it.
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
						audioLeftover = null;
					}

					int bufferPos = 0;
					long aacTimecode = audioPts.get();
					if (audioCodec == 10)
					{
						int aacPos = 0;
						int aacFrameCount = 0;
						// An ADTS frame is accepted only when the next frame's 0xFFF sync follows
						// it. The last frame in the buffer is therefore never written here and
						// stays behind as leftover for the next PES.
						while (aacPos < audioBuffer.length - 7)
						{
							AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, aacPos);
							if (aacFrame == null)
							{
								++aacPos;
								continue;
							}

							int aacFrameLen = aacFrame.getSize();
							if (aacFrameLen <= 0)
							{
								++aacPos;
								continue;
							}

							int nextFramePos = aacPos + aacFrameLen;
							if (nextFramePos + 2 >= audioBuffer.length)
								break;

							// check next sync code
							if ((audioBuffer[nextFramePos + 0] & 0x000000FF) == 0xFF && (audioBuffer[nextFramePos + 1] & 0x000000F0) == 0xF0)
							{
								boolean change;
								if (aacRateIndex >= 0)
									change = !AACUtils.compareFrameParams(audioBuffer, aacPos, aacRateIndex, aacChannelIndex);
								else
									change = true;

								// Payload starts after the 7-byte ADTS header, plus 2 CRC bytes
								// unless isErrorBitsAbsent reports them absent.
								int aacHeaderSize = aacFrame.isErrorBitsAbsent() ? 0 : 2;
								if (change)
								{
									this.aacRateIndex = aacFrame.getRateIndex();
									this.aacChannelIndex = aacFrame.getChannelIndex();
									byte[] codecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
									audioTrack.setCodecConfig(codecConfig);
									rtpTrack.getStream().resetSentMetadataFlag();
									this.codecConfigChanged = true;
								}

								audioTimecode = Math.round((aacTimecode * 1000.0) / audioTimescale);

								if (this.codecConfigChanged)
								{
									if (audioCodec == 10)
									{
										byte[] audioCodecBuffer = audioTrack.getCodecConfig();

										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 11 * 63) + DebugUtils.formatBytesShort(audioCodecBuffer));

										RTPUtils.writeCodecConfig(audioTrack, audioTimecode, audioCodecBuffer);
									}
									this.codecConfigChanged = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								PacketFragment pf = new PacketFragment(audioBuffer, aacPos + (7 + aacHeaderSize), aacFrameLen - (7 + aacHeaderSize));
								audioPacket.addFragment(pf);
								audioPacket.write(audioTrack, audioTimecode);

								// Advances the running timestamp in timescale units by samples
								// times timescale divided by rate. Example: 1024 samples at 48000
								// Hz with a timescale of 90000 adds 1920.
								int audioRate = aacFrame.getSampleRate();
								if (audioRate > 0)
									aacTimecode += (long)((aacFrame.getSampleCount() * audioTimescale) / audioRate);
								else
									aacTimecode += aacFrame.getSampleCount();

								aacPos += aacFrameLen;
								bufferPos = aacPos;

								this.maxAudioFrameSize = Math.max(this.maxAudioFrameSize, aacFrameLen);

								aacFrameCount++;
							}
							else
								++aacPos;

							if (aacPos >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						int mp3Pos = 0;
						int mp3FrameCount = 0;
						// MP3 scan: each position is tested with a 4-byte sync. A frame is taken
						// as its computed size plus 4 header bytes and must fit entirely in the
						// buffer. Before the first frame, a frame that does not fit moves the scan
						// on by one byte; after that, it ends the scan.
						do
						{
							if (mp3Pos + 4 >= audioBuffer.length)
								break;
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3SyncBytes = new byte[4];
							}
							try
							{
								System.arraycopy(audioBuffer, mp3Pos, mp3SyncBytes, 0, mp3SyncBytes.length);
							}
							catch (Exception e)
							{
							}

							int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0x00, mp3SyncBytes, mp3Header);
							if (mp3Sync == 0)
							{
								++mp3Pos;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(mp3Sync, 0, this.mp3Header);

							int mp3FrameLen = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
							if (mp3FrameLen <= 0)
							{
								++mp3Pos;
								continue;
							}

							if (mp3Pos + mp3FrameLen + 4 > audioBuffer.length)
							{
								if (mp3FrameCount > 0)
									break;
								++mp3Pos;
								continue;
							}

							audioTimecode = Math.round((aacTimecode * 1000.0) / audioTimescale);

							audioPacket.clearFragments();
							audioPacket.setTimecode(audioTimecode);
							PacketFragment pf = new PacketFragment(audioBuffer, mp3Pos, mp3FrameLen + 4);
							audioPacket.addFragment(pf);
							audioPacket.write(audioTrack, audioTimecode);

							int audioRate = MP3BufferedDecoder.frequency(mp3Header);
							int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
							if (audioRate > 0)
								aacTimecode += (long)((sampleCount * audioTimescale) / audioRate);
							else
								aacTimecode += sampleCount;

							mp3Pos += mp3FrameLen + 4;

							bufferPos = mp3Pos;

							this.maxAudioFrameSize = Math.max(this.maxAudioFrameSize, mp3FrameLen);

							mp3FrameCount++;
						}
						while (true);
					}

					// keep an incomplete trailing frame for the next PES packet
					int remainingBufferLen = audioBuffer.length - bufferPos;
					// The unconsumed tail is kept for the next PES if it is at most three times
					// the largest frame seen, or if no frame size is known yet. Example: with a
					// largest frame of 400, a 900-byte tail is kept and a 1300-byte tail is not.
					if (remainingBufferLen > 0 && (this.maxAudioFrameSize <= 0 || remainingBufferLen <= this.maxAudioFrameSize * 3))
					{
						audioLeftover = new byte[remainingBufferLen];
						try
						{
							System.arraycopy(audioBuffer, bufferPos, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
					}

					audioBuffer = null;
				}

				// AAC stops waiting once the track holds codec config; other codecs never wait.
				if (awaitingCodecConfig)
				{
					if (audioCodec == 10)
					{
						if (audioTrack.isCodecConfig())
							awaitingCodecConfig = false;
					}
					else
						awaitingCodecConfig = false;
				}

				// A pending config record is written before the frames, at this PES's timecode.
				if (codecConfigChanged)
				{
					if (audioCodec == 10)
					{
						byte[] audioCodecBuffer = audioTrack.getCodecConfig();

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 125 - 96) + DebugUtils.formatBytesShort(audioCodecBuffer));

						RTPUtils.writeCodecConfig(audioTrack, audioTimecode, audioCodecBuffer);
					}
					this.codecConfigChanged = false;
				}

				// write to rtpsession
				if (!awaitingCodecConfig && parseAudioFrames)
				{
					// Parsed path: audioBuffer exists only for PES packets holding several frames
					// (frameSizeCheck 1) and is split here. Otherwise the fragments appendAudioPes
					// collected form one frame and are written as such.
					if (audioBuffer != null)
					{
						// split audio packet into frames
						long aacTimecode = audioPts.get();

						int audioOffset = 0;
						int audioCountdown = audioPesReceived;
						if (audioCodec == 10)
						{
							// ADTS split: each pass needs more than 7 bytes, decodes a header,
							// skips the 7 header bytes and writes the frame minus any CRC.
							// Example: 800 bytes holding two 400-byte frames without CRC yields
							// two 393-byte frames, and the count reaches 0 after the second.
							while (audioCountdown > 7)
							{
								audioTimecodeNow = Math.round((aacTimecode * 1000.0) / audioTimescale);
								AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, audioOffset);
								if (aacFrame == null)
									break;

								audioCountdown -= 7;
								audioOffset += 7;

								int aacFrameLen = aacFrame.getSize();
								if (aacFrameLen <= 7 || audioCountdown < aacFrameLen - 7)
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 885 / 134) + audioTimecodeNow);

								int aacHeaderSize = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecodeNow);
								PacketFragment pf = new PacketFragment(audioBuffer, audioOffset + aacHeaderSize, aacFrameLen - 7 - aacHeaderSize);
								audioPacket.addFragment(pf);
								audioPacket.write(audioTrack, audioTimecodeNow);

								audioCountdown -= (aacFrameLen - 7);
								audioOffset += (aacFrameLen - 7);

								if (audioCountdown <= 0)
									break;

								int audioRate = aacFrame.getSampleRate();
								if (audioRate > 0)
									aacTimecode += (long)((aacFrame.getSampleCount() * audioTimescale) / audioRate);
								else
									aacTimecode += aacFrame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// The MP3 split stops at the first position without a valid sync, or
							// at a frame that does not fit.
							do
							{
								if (audioOffset + 4 >= audioBuffer.length)
									break;
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3SyncBytes = new byte[4];
								}
								try
								{
									System.arraycopy(audioBuffer, audioOffset, mp3SyncBytes, 0, mp3SyncBytes.length);
								}
								catch (Exception e)
								{
								}

								int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0x00, mp3SyncBytes, mp3Header);
								if (mp3Sync == 0)
									break;

								MP3BufferedDecoder.decodeHeader(mp3Sync, 0, this.mp3Header);

								int mp3FrameLen = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);

								if (mp3FrameLen <= 0 || audioOffset + mp3FrameLen + 4 > audioBuffer.length)
									break;

								audioTimecodeNow = Math.round((aacTimecode * 1000.0) / audioTimescale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecodeNow);
								PacketFragment pf = new PacketFragment(audioBuffer, audioOffset, mp3FrameLen + 4);
								audioPacket.addFragment(pf);
								audioPacket.write(audioTrack, audioTimecodeNow);

								int audioRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (audioRate > 0)
									aacTimecode += (long)((sampleCount * audioTimescale) / audioRate);
								else
									aacTimecode += sampleCount;

								audioCountdown -= (mp3FrameLen + 4);
								audioOffset += (mp3FrameLen + 4);
							}
							while (audioCountdown > 0);
						}
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(-45 - 22, "") + audioTimecode);

						audioPacket.setTimecode(audioTimecode);
						audioPacket.write(audioTrack, audioTimecode);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// The per-PES audio state is reset whether or not anything was written.
		this.audioPesLength = -1;
		this.audioPesReceived = 0;
		this.audioPacket.clearFragments();
		this.frameSizeCheck = 0;
		this.audioBuffer = null;
		this.audioContinuityNext = -1;
		this.audioContinuityOk = true;
	}

	private final void flushVideoPes(RTPTrack rtpTrack)
	{
		try
		{
			// The frame is not emitted when a bounded PES received a different byte count, or when
			// verbose logging is on and continuity broke. With verbose logging off, a continuity
			// break alone does not stop emission.
			if (videoPesLength > 0 && videoPesReceived != videoPesLength || verboseLog && !videoContinuityOk)
			{
				if (logPesErrors)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(-10 - 24, "") + videoPesReceived + "" + videoPesLength + "" + videoContinuityOk + FileChunk.replace(358 / 94, "") + videoTimecodeBase.get());
			}
			else
			{
				int videoTimescale = rtpTrack.getTimescale();
				long videoTimecode = Math.round((videoTimecodeBase.get() * 1000.0) / videoTimescale);

				long ptsDtsMillisDiff = 0;
				// With both timestamps, the frame timecode is the DTS and the PTS-DTS difference
				// becomes the time offset. Example at 90000: DTS 90000 and PTS 93003 give 1000 ms
				// with an offset of 33.
				if (hasPts && hasDts)
				{
					long videoPtsTimecode = Math.round((this.ptsTimecode.get() * 1000.0) / videoTimescale);
					long videoDtsTimecode = Math.round((this.dtsTimecode.get() * 1000.0) / videoTimescale);
					videoTimecode = videoDtsTimecode;
					ptsDtsMillisDiff = (videoPtsTimecode - videoDtsTimecode);
				}

				// H.264 start codes are turned into length prefixes before the config is extracted
				// and the frame is written.
				if (this.videoCodec == 7)
					fixStartCodeFragments(videoPacket);

				// Until codec config is found, no frames are written. H.264 first uses the track's
				// existing config and otherwise builds one from SPS and PPS found in this frame.
				// MPEG-4 and MPEG-2 extract it from the frame bytes.
				if (codecConfigPending)
				{
					byte[] codecConfig = null;
					switch (this.videoCodec)
					{
						case 7:
							codecConfig = this.videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo info = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (info != null)
								{
									byte[] profileLevelId = rtpTrack.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevelId);

									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(3 * 49, "") + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}

					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						rtpTrack.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, videoTimecode, codecConfig);
						codecConfigPending = false;
					}
				}

				if (!codecConfigPending)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 19 * 47) + videoTimecode);

					videoPacket.setTimecode(videoTimecode);
					videoPacket.setTimeoffset(ptsDtsMillisDiff);

					// Reorder mode writes the previous frame now. If the current DTS is earlier
					// than that frame's timecode, the held frame is moved to halfway between the
					// current timecode and the last written one, with the gap becoming its offset.
					// Example: last 1000, held 1080, current 1040 gives 1020 with offset 60.
					if (videoCodec == 7 && reorderFrames)
					{
						if (pendingPacket != null)
						{
							long pendingTimecode = pendingPacket.getTimecode();
							if (videoTimecode < pendingTimecode)
							{
								long fixedTimecode = ((videoTimecode + lastReorderTimecode) / 2);
								long fixedOffset = (pendingTimecode - fixedTimecode);
								pendingPacket.setTimecode(fixedTimecode);
								pendingPacket.setTimeoffset(fixedOffset);
							}

							lastReorderTimecode = Math.max(lastReorderTimecode, pendingPacket.getTimecode());
							pendingPacket.write(videoTrack, pendingPacket.getTimecode());
						}

						// A clone is held because videoPacket is cleared at the end of every
						// flush.
						pendingPacket = videoPacket.clone();
					}
					else
					{
						boolean formatOk = true;
						videoPacket.setTimecodeMillis(videoTimecode);
						List<RTPPacket> packetList = null;

						// MPEG-4 frames are formatted in place. MPEG-2 formatting returns a list,
						// where an empty list counts as failure. H.264 and any other codec are
						// written as they are.
						switch (videoCodec)
						{
							case 10:
								formatOk = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								packetList = MPEG2Utils.formatPacket(videoPacket, videoTimecode);
								formatOk = packetList.size() > 0;
								break;
							default:
								break;
						}

						if (formatOk)
						{
							if (packetList != null)
							{
								Iterator<RTPPacket> packetItr = packetList.iterator();
								while (packetItr.hasNext())
								{
									RTPPacket nextVideoPacket = packetItr.next();
									nextVideoPacket.setFixH264WrappingProblems(false);
									nextVideoPacket.write(videoTrack, nextVideoPacket.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged through the throttle, so a stream of bad frames does not flood the
			// log.
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 41 - 1) + rtpTrack.getTrackId() + Base64.getChars("", 915 / 217) + e.toString());
				e.printStackTrace();
			}
		}
		// The per-frame video state is reset whether or not the frame was written.
		videoPesLength = -1;
		videoPesReceived = 0;
		videoScratch = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFragmentActive = false;
		pendingFragmentIndex = 0;
		tempChunks.clear();
		tempChunkTotal = 0;
		videoContinuityNext = -1;
		videoContinuityOk = true;
	}

	private final void startAudioPes(RTPTrack rtpTrack, int pesLength, long pesPts, long pesDts)
	{
		// Opens an audio PES. The timestamp prefers DTS over PTS, and for AAC the 7-byte ADTS
		// header is preset for stripping until appendAudioPes sees the real header.
		this.audioPesLength = pesLength;
		this.audioPesReceived = 0;
		this.headerBytesToSkip = (audioCodec == 10) ? 7 : 0;
		this.audioPacket.clearFragments();
		this.audioPts.set((pesDts >= 0) ? pesDts : pesPts);
		this.frameSizeCheck = 0;
		this.audioBuffer = null;
	}

	private final void adjustVideoPesLength(RTPTrack rtpTrack, int pesLength)
	{
		// Adds the length of a merged PES with a repeated PTS, so that the byte-count check in
		// flushVideoPes covers the combined frame.
		this.videoPesLength += pesLength;
	}

	private final void startVideoPes(RTPTrack rtpTrack, int pesLength, long pesPts, long pesDts)
	{
		// Opens a video frame. The timecode base changes only when a timestamp is present;
		// otherwise the previous base is kept. hasPts and hasDts record which timestamps this
		// frame actually carried.
		this.videoPesLength = pesLength;
		this.videoPesReceived = 0;
		videoPacket.clearFragments();
		this.videoScratch = 0;
		if (pesDts >= 0 || pesPts >= 0)
			videoTimecodeBase.set((pesDts >= 0) ? pesDts : pesPts);
		hasPts = false;
		if (pesPts >= 0)
		{
			ptsTimecode.set(pesPts);
			hasPts = true;
		}
		hasDts = false;
		if (pesDts >= 0)
		{
			dtsTimecode.set(pesDts);
			hasDts = true;
		}
		this.pendingFragment.clear();
		this.pendingPacketFragment = null;
		this.pendingFragmentActive = false;
		this.pendingFragmentIndex = 0;
		this.tempChunks.clear();
		this.tempChunkTotal = 0;
	}

	private final void appendAudioPes(RTPTrack rtpTrack, int continuityCounter, byte[] byteBuffer, int offset, int len)
	{
		// A negative counter marks bytes passed internally and is not checked. The first counter
		// seen sets the expected next value, and any later mismatch marks the PES as broken.
		if (continuityCounter >= 0)
		{
			if (audioContinuityNext >= 0)
			{
				if ((audioContinuityNext % 16) != continuityCounter)
				{
					this.audioContinuityOk = false;
				}
				audioContinuityNext++;
			}
			else
			{
				audioContinuityNext = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}

		// Data is ignored without an audio track or an open PES, or when it would exceed the
		// declared length. A PES declared with length 0 therefore takes no data.
		if (audioTrack == null || audioPesLength < 0 || audioPesReceived + len > audioPesLength)
		{
			return;
		}

		int audioLen = len;
		int audioOffset = offset;

		if (parseAudioFrames)
		{
			if (audioCodec == 10)
			{
				AACFrame aacFrame = null;
				boolean change = false;
				// The first chunk of a PES starts with an ADTS header. It decides whether the
				// codec config changed and sets the header to skip: 7 bytes, or 9 with a CRC.
				if (audioPesReceived == 0)
				{
					if (audioLen >= 7)
					{
						aacFrame = AACUtils.decodeFrame(byteBuffer, audioOffset);
						if (aacRateIndex >= 0)
							change = !AACUtils.compareFrameParams(byteBuffer, audioOffset, aacRateIndex, aacChannelIndex);
						else
							change = true;
						this.headerBytesToSkip = 7;
						if (aacFrame != null)
							this.headerBytesToSkip += aacFrame.isErrorBitsAbsent() ? 0 : 2;
					}
				}
				// A PES longer than its first frame holds several frames and is buffered whole
				// (1); otherwise it is one frame and is collected as header-stripped fragments
				// (-1).
				if (frameSizeCheck == 0 && aacFrame != null)
					frameSizeCheck = (audioPesLength > aacFrame.getSize()) ? 1 : -1;

				if (change)
				{
					if (aacFrame != null)
					{
						this.aacRateIndex = aacFrame.getRateIndex();
						this.aacChannelIndex = aacFrame.getChannelIndex();
						byte[] codecConfig = new byte[2];
						AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
						audioTrack.setCodecConfig(codecConfig);
						rtpTrack.getStream().resetSentMetadataFlag();
						this.codecConfigChanged = true;
					}
				}
			}
			else if (audioCodec == 2 && audioPesReceived == 0)
			{
				if (audioLen >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3SyncBytes = new byte[4];
					}
					try
					{
						System.arraycopy(byteBuffer, audioOffset, mp3SyncBytes, 0, mp3SyncBytes.length);
					}
					catch (Exception e)
					{
					}
					int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0x00, mp3SyncBytes, mp3Header);
					if (mp3Sync != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3Sync, 0, this.mp3Header);

						int mp3FrameLen = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);

						frameSizeCheck = (audioPesLength > mp3FrameLen + 4) ? 1 : -1;
					}
				}
			}
		}

		if (parseAudioFrames && frameSizeCheck <= 0)
		{
			// The header skip can span chunks. Example: 9 bytes to skip and a 5-byte chunk consume
			// the whole chunk and leave 4 bytes to skip in the next one.
			if (headerBytesToSkip > 0)
			{
				if (headerBytesToSkip <= audioLen)
				{
					audioLen -= headerBytesToSkip;
					audioOffset += headerBytesToSkip;
					headerBytesToSkip = 0;
				}
				else
				{
					headerBytesToSkip -= audioLen;
					audioOffset += audioLen;
					audioLen = 0;
				}
			}
			if (audioLen > 0)
			{
				PacketFragment pf = new PacketFragment(byteBuffer, audioOffset, audioLen);
				audioPacket.addFragment(pf);
			}
		}
		else
		{
			// The buffer is sized to the PES length plus the leftover, and the full chunk (header
			// included) is written after the leftover region, at the running received count.
			int leftOverLen = 0;
			if (audioLeftover != null)
				leftOverLen = audioLeftover.length;
			if (audioBuffer == null)
			{
				int audioBufferLen = audioPesLength + leftOverLen;
				audioBuffer = new byte[audioBufferLen];
			}
			try
			{
				System.arraycopy(byteBuffer, offset, audioBuffer, leftOverLen + audioPesReceived, len);
			}
			catch (Exception e)
			{
			}
		}

		audioPesReceived += len;
		// A complete PES is flushed at once. The flush triggered by the next unit start then finds
		// no open PES and does nothing.
		if (audioPesReceived == audioPesLength)
			flushAudioPes(rtpTrack);
	}

	private final void appendVideoPes(RTPTrack rtpTrack, int continuityCounter, byte[] byteBuffer, int offset, int len)
	{
		// Video payload always goes through appendVideoPesPayload with the start flag false.
		appendVideoPesPayload(rtpTrack, continuityCounter, byteBuffer, offset, len, false);
	}

	// Turns Annex B start codes into 4 byte NAL unit lengths, widening 3 byte start codes where needed
	private final void fixStartCodeFragments(RTPPacket packet)
	{
		// Scans every third byte for a value of 0 or 1, since any 00 00 01 start code must hold
		// such a byte at a checked position, then steps back up to two bytes to find the exact
		// code. A 3-byte code gets a zero inserted in front, in a copy of the fragment one byte
		// longer, so that every code has 4 bytes. Each code's 4 bytes are later overwritten with
		// the length of the data up to the next code or to the packet end. Example: codes at 0 and
		// 20 give the first unit a length of 16.
		int len = 0;

		int fixPacketPos = -1;
		int fixPos = -1;
		int fixOffset = -1;
		byte[] fixBuffer = null;

		Iterator<IPacketFragment> fragItr = packet.getFragments().iterator();
		while (fragItr.hasNext())
		{
			IPacketFragment fragment = fragItr.next();
			byte[] fBuffer = fragment.getBuffer();
			int fOffset = fragment.getOffset();
			int fLen = fragment.getLen();
			boolean expand = false;
			for (int i = 0; i < fLen; i += 3)
			{
				if ((fBuffer[fOffset + i] & 0x00FF) <= 0x01)
				{
					// look back up to two bytes for a 00 00 01 start code
					boolean maybeStartCode = false;
					boolean startCodeZeroByte = false;
					int startCodeCount = 0;
					int mi = i;
					for (; (fBuffer[fOffset + i] & 0x00FF) <= 0x01; i--)
					{
						// The i < fLen - 2 bound keeps the 3-byte comparison inside the fragment.
						// Start codes are only found inside a single fragment, which
						// appendVideoPesPayload ensures by merging fragments.
						if (i < fLen - 2 && fBuffer[fOffset + i + 0] == (byte)0x00 && fBuffer[fOffset + i + 1] == (byte)0x00 && fBuffer[fOffset + i + 2] == (byte)0x01)
						{
							maybeStartCode = true;
							break;
						}
						if (++startCodeCount > 2 || i <= 0)
							break;
					}
					if (!maybeStartCode)
						i = mi;
					else
					{
						// already a 4 byte start code
						if (i > 0 && fBuffer[fOffset + i - 1] == (byte)0x00)
						{
							// A zero byte in front makes this a 4-byte start code, which can hold
							// the length without expanding the fragment.
							i--;
							startCodeZeroByte = true;
						}
						if (fixPacketPos >= 0)
						{
							// we found another start code so fix up our previous haul
							BufferUtils.intToByteArray(len + i - (fixPacketPos + fixPos) - 4, fixBuffer, fixOffset + fixPos, 4);
						}
						// The previous start code's length runs from just after its 4 bytes to
						// this code. len adds the bytes of earlier fragments, so the count works
						// across fragment boundaries.
						if (!startCodeZeroByte)
						{
							// new buffer with 00 byte
							int newFragLen = fLen + 1;
							byte[] newFragBytes = new byte[newFragLen];
							int pos = 0;
							// copy before
							if (i > 0)
							{
								try
								{
									System.arraycopy(fBuffer, fOffset, newFragBytes, pos, i);
								}
								catch (Exception e)
								{
								}
								pos += i;
							}
							newFragBytes[pos] = 0;
							pos++;
							// copy remaining
							try
							{
								System.arraycopy(fBuffer, fOffset + i, newFragBytes, pos, fLen - i);
							}
							catch (Exception e)
							{
							}
							pos += (fLen - i);
							fBuffer = newFragBytes;
							fOffset = 0;
							fLen = newFragLen;
							expand = true;
						}
						// Records where this code's 4 bytes sit, so they can be filled in once the
						// next code or the packet end is known.
						fixPacketPos = len;
						fixPos = i;
						fixOffset = fOffset;
						fixBuffer = fBuffer;

						// Together with the loop's step of 3, this moves the scan past the start
						// code just handled.
						i = i + 2;
					}
				}
			}
			if (expand)
			{
				// An expanded fragment takes the new array, starting at offset 0.
				fragment.setBuffer(fBuffer);
				fragment.setOffset(fOffset);
				fragment.setLen(fLen);
			}
			len += fLen;
		}

		if (fixPacketPos >= 0)
			BufferUtils.intToByteArray(len - (fixPacketPos + fixPos) - 4, fixBuffer, fixOffset + fixPos, 4);

		// The packet size includes any zero bytes inserted above.
		packet.setSize(len);
	}

	private final void appendVideoPesPayload(RTPTrack rtpTrack, int continuityCounter, byte[] byteBuffer, int offset, int len, boolean b3Start)
	{
		// Same continuity tracking as for audio, kept in the video fields.
		if (continuityCounter >= 0)
		{
			if (videoContinuityNext >= 0)
			{
				if ((videoContinuityNext % 16) != continuityCounter)
				{
					this.videoContinuityOk = false;
				}
				videoContinuityNext++;
			}
			else
			{
				videoContinuityNext = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		// If the last fragment ends in a 0 or 1, a start code may be split across chunks. The new
		// bytes are then joined to it in a fresh array so that fixStartCodeFragments sees the code
		// whole. The packet size is increased here because no fragment is added.
		IPacketFragment lastFragment = this.videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] fBuffer = lastFragment.getBuffer();
			int fLen = lastFragment.getLen();
			int fOffset = lastFragment.getOffset();
			if (fLen > 0 && (fBuffer[fOffset + fLen - 1] & 0x00FF) <= 0x01)
			{
				// need to merge with last fragment so start codes are not split
				byte[] nBuffer = new byte[fLen + len];
				int pos = 0;
				try
				{
					System.arraycopy(fBuffer, fOffset, nBuffer, pos, fLen);
				}
				catch (Exception e)
				{
				}
				pos += fLen;
				try
				{
					System.arraycopy(byteBuffer, offset, nBuffer, pos, len);
				}
				catch (Exception e)
				{
				}
				pos += len;
				lastFragment.setBuffer(nBuffer);
				lastFragment.setOffset(0);
				lastFragment.setLen(pos);

				this.videoPesReceived += len;
				this.videoPacket.incSize(len);
				return;
			}
		}

		// Otherwise the bytes become a new fragment and count toward the received total that
		// flushVideoPes checks.
		PacketFragment pf = new PacketFragment(byteBuffer, offset, len);
		videoPacket.addFragment(pf);
		this.videoPesReceived += len;
	}
}
