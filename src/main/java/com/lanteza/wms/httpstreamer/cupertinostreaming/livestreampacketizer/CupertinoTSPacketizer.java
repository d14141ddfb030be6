package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/*
 * MPEG-2 transport stream muxer for HTTP live streaming chunks: PAT/PMT, PES packets with PTS/DTS,
 * adaptation fields with PCR and stuffing, per PID continuity counters, ADTS wrapped AAC and ID3 timed metadata.
 * Also builds the packed audio (raw AAC/MP3) forms with their ID3 timestamp tag.
 */
public class CupertinoTSPacketizer
{
	/**
	 * Every transport packet is exactly 188 bytes; after the 4 byte header, 184 bytes remain for
	 * the adaptation field and payload.
	 */
	public static final int TS_PACKETSIZE = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int PID_DATA = 0x0103;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	/**
	 * PTS, DTS and the PCR base are 33 bit values, so timestamps wrap at 2^33 ticks, about 26.5
	 * hours at 90 kHz.
	 */
	private static final long TS_MASK = 0x1FFFFFFFFL;
	private static final byte[] START_CODE = {0, 0, 0, 1};
	private static final byte[] ACCESS_UNIT_DELIMITER = {0, 0, 0, 1, 0x09, (byte)0xF0};
	private static final byte[] ID3_IDENTIFIER = "ID3 ".getBytes(StandardCharsets.ISO_8859_1);
	private static final String ID3_OWNER_TIMESTAMP = "com.apple.streaming.transportStreamTimestamp";
	private static final String ID3_OWNER_AUDIODESCRIPTION = "com.apple.streaming.audioDescription";

	/**
	 * Indexed directly by PID, so the array has PID_DATA + 1 (260) entries; a PID above PID_DATA
	 * would index past the end.
	 */
	private int[] continuityCounters = new int[PID_DATA + 1];
	/**
	 * Chosen in getTSHeader. The video and audio writers insert a PCR only on this PID, so the
	 * header must be built before the packets of a chunk.
	 */
	private int pcrPID = PID_VIDEO;
	private H264CodecConfigParts videoConfigParts = null;
	/**
	 * Stays 4 until an AVCC config has been ingested.
	 */
	private int nalLengthSize = 4;
	private AACFrame aacConfig = null;
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;
	private ICupertinoEncryptor encryptor = null;

	public void resetCounters()
	{
		Arrays.fill(continuityCounters, 0);
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	/**
	 * The override also applies at once to an AAC config that was already decoded, not only to
	 * later ones.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
		if (aacConfig != null && forceAACProfile >= 0)
			aacConfig.setProfileObjectType(forceAACProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	// a sample encryptor (SAMPLE-AES) or null
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	private boolean isSampleEncrypt()
	{
		return encryptor != null && encryptor.isSampleEncryptor();
	}

	//////////////////////
	// PSI: PAT and PMT
	//////////////////////

	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		return getTSHeader(videoCodec, null, audioCodec, null, false);
	}

	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, boolean encSet)
	{
		// FLV codec ids: video 7 is H.264; audio 10 is AAC and 2 is MP3. Any other codec gets no
		// elementary stream entry.
		boolean hasVideo = videoCodec == 7;
		boolean hasAudio = audioCodec == 10 || audioCodec == 2;
		// The PCR is carried on video whenever video exists, and also when neither stream exists.
		// Only audio-only programs carry it on audio.
		pcrPID = hasVideo || !hasAudio ? PID_VIDEO : PID_AUDIO;

		ByteArrayOutputStream out = new ByteArrayOutputStream(TS_PACKETSIZE * 2);

		byte[] pat = new byte[12];
		pat[0] = 0x00;											// table_id
		// A section_length of 13 counts the 5 header bytes after the length field, 4 bytes of
		// program entry and the 4 byte CRC. The array is 3 + 13 - 4 = 12 bytes because writePSI
		// appends the CRC.
		BufferUtils.intToByteArray(0xB000 | 13, pat, 1, 2);		// section_syntax_indicator, section_length
		BufferUtils.intToByteArray(1, pat, 3, 2);				// transport_stream_id
		// 0xC1 sets the reserved bits, version 0 and current_next_indicator 1.
		pat[5] = (byte)0xC1;									// version 0, current_next
		BufferUtils.intToByteArray(1, pat, 8, 2);				// program_number
		// Program 1 maps to PID_PMT, with the 3 reserved bits set.
		BufferUtils.intToByteArray(0xE000 | PID_PMT, pat, 10, 2);
		writePSI(out, PID_PAT, pat);

		ByteArrayOutputStream programInfo = new ByteArrayOutputStream();
		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		if (hasVideo)
		{
			// Sample encrypted H.264 uses stream type 0xDB and a private data indicator descriptor
			// (tag 0x0F, length 4) that names the scheme.
			byte[] desc = encSet ? new byte[]{0x0F, 4, 'z', 'a', 'v', 'c'} : new byte[0];
			writeStreamInfo(streams, encSet ? 0xDB : 0x1B, PID_VIDEO, desc);
		}
		if (hasAudio)
		{
			if (audioCodec == 10)
			{
				byte[] setup = encSet ? getAudioSetupInfo(audioInfo) : null;
				ByteArrayOutputStream desc = new ByteArrayOutputStream();
				if (setup != null)
				{
					// These are 12 fixed bytes: a private data indicator descriptor, then a
					// registration descriptor (tag 0x05) whose length covers its 4 byte identifier
					// plus the setup info that follows.
					desc.write(new byte[]{0x0F, 4, 'a', 'a', 'c', 'd', 0x05, (byte)(4 + setup.length), 'a', 'p', 'a', 'd'}, 0, 12);
					desc.write(setup, 0, setup.length);
				}
				// 0x0F is ADTS AAC. 0xCF is used only when setup info exists, so encSet with no
				// codec config still declares plain AAC.
				writeStreamInfo(streams, setup != null ? 0xCF : 0x0F, PID_AUDIO, desc.toByteArray());
			}
			else
				writeStreamInfo(streams, 0x03, PID_AUDIO, new byte[0]);
		}
		if (enableDataEvents)
		{
			// metadata_pointer_descriptor and metadata_descriptor for ID3 timed metadata
			programInfo.write(0x25);
			programInfo.write(0x0F);
			writeMetadataFormat(programInfo);
			programInfo.write(0x00);
			programInfo.write(0x1F);
			programInfo.write(0x00);
			programInfo.write(0x01);

			ByteArrayOutputStream desc = new ByteArrayOutputStream();
			// The metadata_descriptor has length 13: 11 bytes of format fields, the service id and
			// the flags byte.
			desc.write(0x26);
			desc.write(0x0D);
			writeMetadataFormat(desc);
			desc.write(0x00);
			desc.write(0x0F);
			// Stream type 0x15 carries metadata in PES packets on PID_DATA.
			writeStreamInfo(streams, 0x15, PID_DATA, desc.toByteArray());
		}

		// The 9 fixed bytes after the length field are program_number, version, two section
		// numbers, PCR PID and program_info_length; 4 more bytes are the CRC. For video, plain AAC
		// and data events: 9 + 17 + 30 + 4 = 60, and the array is 59 bytes.
		int sectionLen = 9 + programInfo.size() + streams.size() + 4;
		byte[] pmt = new byte[3 + sectionLen - 4];
		pmt[0] = 0x02;
		BufferUtils.intToByteArray(0xB000 | sectionLen, pmt, 1, 2);
		BufferUtils.intToByteArray(1, pmt, 3, 2);				// program_number
		pmt[5] = (byte)0xC1;
		BufferUtils.intToByteArray(0xE000 | pcrPID, pmt, 8, 2);
		BufferUtils.intToByteArray(0xF000 | programInfo.size(), pmt, 10, 2);
		System.arraycopy(programInfo.toByteArray(), 0, pmt, 12, programInfo.size());
		// The stream entries must follow the program descriptors directly, because
		// program_info_length tells readers where they begin.
		System.arraycopy(streams.toByteArray(), 0, pmt, 12 + programInfo.size(), streams.size());
		writePSI(out, PID_PMT, pmt);

		return out.toByteArray();
	}

	private static void writeMetadataFormat(ByteArrayOutputStream out)
	{
		out.write(0xFF);
		out.write(0xFF);
		out.write(ID3_IDENTIFIER, 0, 4);
		out.write(0xFF);
		out.write(ID3_IDENTIFIER, 0, 4);
	}

	private static void writeStreamInfo(ByteArrayOutputStream out, int streamType, int pid, byte[] descriptors)
	{
		out.write(streamType);
		out.write(0xE0 | (pid >> 8));
		out.write(pid & 0xFF);
		out.write(0xF0 | (descriptors.length >> 8));
		out.write(descriptors.length & 0xFF);
		out.write(descriptors, 0, descriptors.length);
	}

	// section (without CRC) into one packet: pointer field, section, CRC32, 0xFF fill
	private void writePSI(ByteArrayOutputStream out, int pid, byte[] section)
	{
		byte[] pkt = new byte[TS_PACKETSIZE];
		Arrays.fill(pkt, (byte)0xFF);
		pkt[0] = 0x47;
		pkt[1] = (byte)(0x40 | (pid >> 8));
		pkt[2] = (byte)pid;
		// 0x10 means payload only. PAT and PMT each advance their own counter once per header
		// written.
		pkt[3] = (byte)(0x10 | nextCounter(pid));
		// A pointer_field of 0 means the section starts right after it.
		pkt[4] = 0;
		System.arraycopy(section, 0, pkt, 5, section.length);
		BufferUtils.intToByteArray(crc32(section, 0, section.length), pkt, 5 + section.length, 4);
		out.write(pkt, 0, pkt.length);
	}

	/**
	 * This is the MPEG-2 CRC-32: polynomial 0x04C11DB7, initial value all ones, MSB first, no
	 * reflection and no final XOR. The result is written after the section.
	 */
	private static int crc32(byte[] data, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	/**
	 * Returns the current value and advances it modulo 16. Counters persist across chunks unless
	 * resetCounters is called.
	 */
	private int nextCounter(int pid)
	{
		int cc = continuityCounters[pid];
		continuityCounters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	//////////////////////
	// PES and TS packets
	//////////////////////

	private static void writeTimestamp(byte[] buf, int offset, int prefix, long ts)
	{
		buf[offset] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		buf[offset + 1] = (byte)(ts >> 22);
		buf[offset + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 1);
		buf[offset + 3] = (byte)(ts >> 7);
		buf[offset + 4] = (byte)(((ts & 0x7F) << 1) | 1);
	}

	private static byte[] pesHeader(int streamId, int payloadLen, long pts, long dts, boolean aligned)
	{
		// DTS is written only when it is given and differs from PTS. Otherwise the header carries
		// PTS alone in 5 bytes.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		byte[] header = new byte[9 + headerDataLen];
		header[2] = 1;
		header[3] = (byte)streamId;
		int pesLen = 3 + headerDataLen + payloadLen;
		// Video keeps PES_packet_length 0 (unbounded). Other streams also keep 0 when the packet
		// would exceed 65535 bytes.
		if (streamId != STREAMID_VIDEO && pesLen <= 0xFFFF)
			BufferUtils.intToByteArray(pesLen, header, 4, 2);
		// 0x80 sets the mandatory '10' bits; 0x84 adds data_alignment_indicator.
		header[6] = (byte)(aligned ? 0x84 : 0x80);
		// The PTS_DTS_flags must agree with headerDataLen and the timestamps written below.
		header[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		header[8] = (byte)headerDataLen;
		writeTimestamp(header, 9, hasDTS ? 3 : 2, pts & TS_MASK);
		if (hasDTS)
			writeTimestamp(header, 14, 1, dts & TS_MASK);
		return header;
	}

	// splits a PES packet into transport packets; the first one may carry PCR and the random access flag
	private byte[] toTS(int pid, byte[] header, byte[] payload, long pcr, boolean randomAccess)
	{
		byte[] pes = new byte[header.length + payload.length];
		System.arraycopy(header, 0, pes, 0, header.length);
		System.arraycopy(payload, 0, pes, header.length, payload.length);

		// Capacity estimate only. ByteArrayOutputStream grows if more packets are needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(((pes.length / 176) + 1) * TS_PACKETSIZE);
		byte[] pkt = new byte[TS_PACKETSIZE];
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			// Only the first packet of a PES can carry the PCR or the random access flag.
			boolean withPCR = first && pcr >= 0;
			// A PCR needs the flags byte plus 6 bytes. A random access flag alone needs only the
			// flags byte.
			int fieldBytes = withPCR ? 7 : (first && randomAccess ? 1 : 0);
			int minAF = fieldBytes > 0 ? 1 + fieldBytes : 0;
			int payloadLen = Math.min(pes.length - pos, TS_PACKETSIZE - 4 - minAF);
			// The adaptation field fills whatever the payload leaves, which stuffs the last short
			// packet. For example, 100 remaining bytes without PCR give afBytes 84: length byte
			// 83, flags 0, then 82 bytes of 0xFF.
			int afBytes = TS_PACKETSIZE - 4 - payloadLen;

			pkt[0] = 0x47;
			// payload_unit_start_indicator is set on the first packet of the PES only.
			pkt[1] = (byte)((first ? 0x40 : 0) | (pid >> 8));
			pkt[2] = (byte)pid;
			// 0x30 means adaptation field plus payload. The counter advances on every packet
			// because every packet has a payload.
			pkt[3] = (byte)((afBytes > 0 ? 0x30 : 0x10) | nextCounter(pid));
			if (afBytes > 0)
			{
				pkt[4] = (byte)(afBytes - 1);
				// When afBytes is 1 (183 payload bytes), only the length byte 0 is written and no
				// flags byte follows.
				if (afBytes > 1)
				{
					pkt[5] = (byte)((first && randomAccess ? 0x40 : 0) | (withPCR ? 0x10 : 0));
					int p = 6;
					if (withPCR)
					{
						// The PCR base is the 90 kHz DTS or PTS; the extension is 0 and the 6
						// reserved bits are set.
						long base = pcr & TS_MASK;
						pkt[p++] = (byte)(base >> 25);
						pkt[p++] = (byte)(base >> 17);
						pkt[p++] = (byte)(base >> 9);
						pkt[p++] = (byte)(base >> 1);
						pkt[p++] = (byte)(((base & 1) << 7) | 0x7E);
						pkt[p++] = 0;
					}
					// Stuffing runs from after the flags or PCR up to the payload start.
					Arrays.fill(pkt, p, 4 + afBytes, (byte)0xFF);
				}
			}
			System.arraycopy(pes, pos, pkt, 4 + afBytes, payloadLen);
			out.write(pkt, 0, TS_PACKETSIZE);
			pos += payloadLen;
			first = false;
		}
		return out.toByteArray();
	}

	//////////////////////
	// video
	//////////////////////

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// Needs the 5 byte FLV video header plus the AVCC fields up to lengthSizeMinusOne at
		// data[9].
		if (packet == null || packet.getSize() <= 10)
			return;
		byte[] data = packet.getData();
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(data, 5, packet.getSize() - 5);
		if (parts != null)
		{
			videoConfigParts = parts;
			// The low 2 bits give a NAL length field of 1 to 4 bytes. A failed parse keeps the
			// previous config and length.
			nalLengthSize = (data[9] & 0x03) + 1;
		}
	}

	/**
	 * Works on a copy so the source packet and stored config stay unchanged. profile_idc is byte
	 * 1, after the NAL header. Only Main (77) and Extended (88) are rewritten to Baseline (66).
	 */
	private byte[] fixSPS(byte[] sps, int offset, int len)
	{
		byte[] out = new byte[len];
		System.arraycopy(sps, offset, out, 0, len);
		int profileIDC = len > 1 ? out[1] & 0xFF : 0;
		if (forceH264BaselineProfile && (profileIDC == 77 || profileIDC == 88))
			out[1] = 66;
		return out;
	}

	/**
	 * Removes emulation prevention bytes (a 03 after two zeros) so the encryptor sees raw slice
	 * data. For example, 00 00 03 01 becomes 00 00 01. The zero count restarts after each removed
	 * byte.
	 */
	private static byte[] nalUnescape(byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		int pos = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			if (zeros >= 2 && data[i] == 3)
			{
				zeros = 0;
				continue;
			}
			out[pos++] = data[i];
			zeros = data[i] == 0 ? zeros + 1 : 0;
		}
		return Arrays.copyOf(out, pos);
	}

	/**
	 * Returns null for codec config packets, which go through videoCodecConfigIngest instead, and
	 * for packets with no NAL data.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() <= 5 || FLVUtils.isVideoCodecConfig(packet))
			return null;

		byte[] data = packet.getData();
		int end = packet.getSize();
		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);

		ByteArrayOutputStream es = new ByteArrayOutputStream(end + 64);
		// Every access unit starts with its own delimiter, so delimiters from the source (type 9)
		// are dropped in the copy loop below.
		es.write(ACCESS_UNIT_DELIMITER, 0, ACCESS_UNIT_DELIMITER.length);

		boolean hasSPS = false;
		// The first pass only detects an in-band SPS. Both passes stop at the first length that is
		// zero or runs past the packet.
		for (int pos = 5; pos + nalLengthSize <= end; )
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalLengthSize);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			hasSPS |= (data[pos] & 0x1F) == 7;
			pos += nalLen;
		}

		// Keyframes without an in-band SPS get the stored SPS and PPS first, so each chunk can
		// start decoding at its keyframe.
		if (isKey && !hasSPS && videoConfigParts != null)
		{
			byte[] sps = fixSPS(videoConfigParts.sps, 0, videoConfigParts.sps.length);
			es.write(START_CODE, 0, 4);
			es.write(sps, 0, sps.length);
			for (byte[] pps : videoConfigParts.ppss)
			{
				es.write(START_CODE, 0, 4);
				es.write(pps, 0, pps.length);
			}
		}

		for (int pos = 5; pos + nalLengthSize <= end; )
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalLengthSize);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = data[pos] & 0x1F;
			byte[] nal = null;
			if (nalType == 7)
				nal = fixSPS(data, pos, nalLen);
			else if ((nalType == 1 || nalType == 5) && isSampleEncrypt())
			{
				byte[] raw = nalUnescape(data, pos, nalLen);
				nal = encryptor.encryptVideoNALUnit(raw, 0, raw.length);
			}
			if (nalType != 9)
			{
				es.write(START_CODE, 0, 4);
				if (nal != null)
					es.write(nal, 0, nal.length);
				else
					es.write(data, pos, nalLen);
			}
			pos += nalLen;
		}

		long dts = holder.getTimecode90();
		// The composition offset is in ms and becomes 90 kHz ticks. For example, a 40 ms offset
		// adds 3600.
		long pts = dts + FLVUtils.getVideoTimecodeOffset(packet) * 90L;
		byte[] payload = es.toByteArray();
		// PCR follows DTS only when video carries the PCR. The random access flag marks keyframes.
		return toTS(PID_VIDEO, pesHeader(STREAMID_VIDEO, payload.length, pts, dts, true), payload, pcrPID == PID_VIDEO ? dts : -1, isKey);
	}

	//////////////////////
	// audio
	//////////////////////

	private void audioConfigIngest(byte[] data, int offset, int len)
	{
		// An AudioSpecificConfig needs at least 2 bytes. The profile override is reapplied after
		// every decode.
		if (len < 2)
			return;
		aacConfig = AACUtils.decodeAACCodecConfig(data, offset);
		if (forceAACProfile >= 0)
			aacConfig.setProfileObjectType(forceAACProfile);
	}

	// the audio frames of the holders: ADTS framed AAC or MP3 frames; the first timecode goes to timecode90[0]
	private byte[] audioFrames(List<CupertinoPacketHolder> holders, long[] timecode90)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (holders == null)
			return out.toByteArray();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			int codec = FLVUtils.getAudioCodec(packet);
			if (codec == 10)
			{
				if (FLVUtils.isAudioCodecConfig(packet))
				{
					audioConfigIngest(data, 2, size - 2);
					continue;
				}
				// Falls back to the codec info config when no in-band config packet has been seen
				// yet.
				if (aacConfig == null && holder.getCodecInfo() != null && holder.getCodecInfo().getCodecConfig() != null)
				{
					byte[] config = holder.getCodecInfo().getCodecConfig();
					audioConfigIngest(config, 0, config.length);
				}
				if (aacConfig == null)
					continue;
				// Each raw AAC frame is prefixed with an ADTS header, whose size field covers
				// header plus frame.
				byte[] frame = new byte[AACUtils.AAC_HEADER_SIZE + size - 2];
				aacConfig.setSize(frame.length);
				AACUtils.frameToDTSBuffer(aacConfig, frame, 0);
				System.arraycopy(data, 2, frame, AACUtils.AAC_HEADER_SIZE, size - 2);
				if (isSampleEncrypt())
				{
					byte[] enc = encryptor.encryptAudioFrame(frame, 0, frame.length, 0);
					// A null from the encryptor leaves the frame unencrypted.
					if (enc != null)
						frame = enc;
				}
				out.write(frame, 0, frame.length);
			}
			else if (codec == 2)
				out.write(data, 1, size - 1);
			else
				continue;
			// Only the first frame that produced output sets the timestamp; -1 is the sentinel for
			// unset.
			if (timecode90[0] < 0)
				timecode90[0] = holder.getTimecode90();
		}
		return out.toByteArray();
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		long[] timecode90 = {-1};
		byte[] payload = audioFrames(holders, timecode90);
		if (payload.length == 0)
			return null;
		long pts = timecode90[0];
		// All frames of the group share one PES with the PTS of the first. On an audio-only
		// program the PCR and random access flag go on that PES.
		return toTS(PID_AUDIO, pesHeader(STREAMID_AUDIO, payload.length, pts, -1, true), payload, pcrPID == PID_AUDIO ? pts : -1, pcrPID == PID_AUDIO);
	}

	/**
	 * Packed audio output is frames only, with no PES or TS wrapping. It returns null when nothing
	 * was produced, so the caller adds no holder.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		byte[] frames = audioFrames(holders, new long[]{-1});
		return frames.length > 0 ? frames : null;
	}

	/**
	 * audioFrames already handles MP3, so the MP3 form uses the same path.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToAAC(holders);
	}

	//////////////////////
	// ID3 timed metadata
	//////////////////////

	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		// The ID3 tag goes in a private_stream_1 PES on PID_DATA, timed by the holder's 90 kHz
		// timecode and carrying no PCR.
		byte[] payload = id3Frames == null ? null : id3Frames.serialize(true, false, 0);
		if (payload == null || payload.length == 0)
			return null;
		return toTS(PID_DATA, pesHeader(STREAMID_PRIVATE1, payload.length, timecode90, -1, true), payload, -1, false);
	}

	/**
	 * Packed audio carries the serialized ID3 tag as is. The result is null when id3Frames is
	 * null.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Frames == null ? null : id3Frames.serialize(true, false, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return dataPacketsToAAC(id3Frames);
	}

	// audio_setup_information of sample encrypted AAC: type, priming, version, AudioSpecificConfig
	private static byte[] getAudioSetupInfo(MediaCodecInfoAudio audioInfo)
	{
		byte[] config = audioInfo == null ? null : audioInfo.getCodecConfig();
		if (config == null || config.length > 255)
			return null;
		int objectType = audioInfo.getAudioObjectType();
		String type = objectType == 5 ? "zach" : (objectType == 29 ? "zacp" : "zaac");
		byte[] setup = new byte[8 + config.length];
		System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, setup, 0, 4);
		// Bytes 4 and 5 (priming) stay 0. Byte 6 is version 1 and byte 7 is the config length.
		setup[6] = 1;
		setup[7] = (byte)config.length;
		System.arraycopy(config, 0, setup, 8, config.length);
		return setup;
	}

	/**
	 * Syncsafe integer: 7 bits per byte, so the maximum is 2^28 - 1. For example, 300 is written
	 * as 00 00 02 2C.
	 */
	private static void writeSyncSafe(ByteArrayOutputStream out, int value)
	{
		out.write((value >> 21) & 0x7F);
		out.write((value >> 14) & 0x7F);
		out.write((value >> 7) & 0x7F);
		out.write(value & 0x7F);
	}

	private static void writePrivFrame(ByteArrayOutputStream out, String owner, byte[] data)
	{
		byte[] ownerBytes = owner.getBytes(StandardCharsets.ISO_8859_1);
		out.write('P');
		out.write('R');
		out.write('I');
		out.write('V');
		// The frame size counts the owner string, its 0 terminator and the data, but not the 10
		// byte frame header.
		writeSyncSafe(out, ownerBytes.length + 1 + data.length);
		out.write(0);
		out.write(0);
		out.write(ownerBytes, 0, ownerBytes.length);
		out.write(0);
		out.write(data, 0, data.length);
	}

	public static byte[] getAudioID3TagHeader(long timecode90)
	{
		return getAudioID3TagHeader(timecode90, -1, null, false);
	}

	// ID3v2.4 tag that starts a packed audio chunk: the 33 bit MPEG-2 timestamp of its first frame
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioInfo, boolean encSet)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		byte[] timestamp = new byte[8];
		BufferUtils.longToByteArray(timecode90 & TS_MASK, timestamp, 0, 8);
		writePrivFrame(frames, ID3_OWNER_TIMESTAMP, timestamp);
		// The audio setup frame is added only for sample encrypted AAC with a usable codec config.
		byte[] setup = encSet && audioCodec == 10 ? getAudioSetupInfo(audioInfo) : null;
		if (setup != null)
			writePrivFrame(frames, ID3_OWNER_AUDIODESCRIPTION, setup);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(0x04);
		out.write(0x00);
		out.write(0x00);
		writeSyncSafe(out, frames.size());
		out.write(frames.toByteArray(), 0, frames.size());
		return out.toByteArray();
	}
}
