package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.TestMedia;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRawBytes;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import org.junit.Assert;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CupertinoTSPacketizerTest
{
	/**
	 * Annex B start code, placed before each NAL unit.
	 */
	private static final byte[] START = {0, 0, 0, 1};
	/**
	 * Access unit delimiter (NAL type 9) with its start code, expected at the front of every video
	 * PES.
	 */
	private static final byte[] AUD = {0, 0, 0, 1, 0x09, (byte)0xF0};

	private static CupertinoPacketHolder videoHolder(AMFPacket packet, boolean key)
	{
		// Type 9 and codec 7 mark video. The PTS passed is the millisecond timecode times 90.
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, 7, false, packet.getAbsTimecode(), packet.getAbsTimecode() * 90);
		holder.setKey(key);
		return holder;
	}

	private static List<CupertinoPacketHolder> audioGroup(AMFPacket... packets)
	{
		// The group holder has no packet, only the first packet's timestamps. Each member's flag
		// is set when byte 1 of its AAC data is 0, the sequence header.
		CupertinoPacketHolder group = new CupertinoPacketHolder(null, 8, 10, false, packets[0].getAbsTimecode(), packets[0].getAbsTimecode() * 90);
		for (AMFPacket packet : packets)
			group.addHolder(new CupertinoPacketHolder(packet, 8, 10, packet.getData()[1] == 0, packet.getAbsTimecode(), packet.getAbsTimecode() * 90));
		return group.getHolders();
	}

	// elementary stream entries of a PMT: {stream type, PID, descriptor length}
	private static List<int[]> pmtStreams(byte[] pmt)
	{
		List<int[]> streams = new ArrayList<int[]>();
		// Program info length is the low 12 bits of bytes 10 and 11. Stream entries begin behind
		// it, at byte 12 plus that length.
		int pos = 12 + (((pmt[10] & 0x0F) << 8) | (pmt[11] & 0xFF));
		// The last 4 bytes are the CRC, not an entry.
		while (pos < pmt.length - 4)
		{
			int esInfoLen = ((pmt[pos + 3] & 0x0F) << 8) | (pmt[pos + 4] & 0xFF);
			// Each entry holds the stream type, a 13 bit PID, a 12 bit descriptor length and, as a
			// fourth value, the offset of its descriptors.
			streams.add(new int[]{pmt[pos] & 0xFF, ((pmt[pos + 1] & 0x1F) << 8) | (pmt[pos + 2] & 0xFF), esInfoLen, pos + 5});
			pos += 5 + esInfoLen;
		}
		// Entries must end exactly at the CRC.
		Assert.assertEquals(pmt.length - 4, pos);
		return streams;
	}

	private static int pid(byte[] section, int offset)
	{
		// A 13 bit PID: the low 5 bits of the first byte and all of the second.
		return ((section[offset] & 0x1F) << 8) | (section[offset + 1] & 0xFF);
	}

	private static String ascii(byte[] data, int offset, int len)
	{
		// ISO-8859-1 maps each byte to one char, so four-byte tags compare as strings.
		return new String(data, offset, len, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void headerHoldsPATAndPMTOfVideoAudioAndTimedMetadata()
	{
		TSReader ts = new TSReader().read(new CupertinoTSPacketizer().getTSHeader(7, 10));
		// One packet for the PAT and one for the PMT.
		Assert.assertEquals(2, ts.packetCount);

		byte[] pat = ts.units(0).get(0).section();
		Assert.assertEquals(0, pat[0]);
		// Program number 1. The PMT PID follows it.
		Assert.assertEquals(1, ((pat[8] & 0xFF) << 8) | (pat[9] & 0xFF));
		int pmtPID = pid(pat, 10);

		byte[] pmt = ts.units(pmtPID).get(0).section();
		Assert.assertEquals(2, pmt[0]);
		// The PCR is carried on the video PID 0x101.
		Assert.assertEquals(0x101, pid(pmt, 8));
		int programInfoLen = ((pmt[10] & 0x0F) << 8) | (pmt[11] & 0xFF);
		Assert.assertEquals(17, programInfoLen);
		// Program info is a metadata pointer descriptor (0x25) naming the "ID3 " format.
		Assert.assertEquals(0x25, pmt[12] & 0xFF);
		Assert.assertEquals("ID3 ", ascii(pmt, 16, 4));

		List<int[]> streams = pmtStreams(pmt);
		Assert.assertEquals(3, streams.size());
		// H.264 (0x1B), ADTS AAC (0x0F) and PES metadata (0x15) are on PIDs 0x101 to 0x103. Only
		// the metadata stream has descriptors, and they start with a metadata descriptor (0x26).
		Assert.assertArrayEquals(new int[]{0x1B, 0x101, 0}, Arrays.copyOf(streams.get(0), 3));
		Assert.assertArrayEquals(new int[]{0x0F, 0x102, 0}, Arrays.copyOf(streams.get(1), 3));
		Assert.assertArrayEquals(new int[]{0x15, 0x103, 15}, Arrays.copyOf(streams.get(2), 3));
		Assert.assertEquals(0x26, pmt[streams.get(2)[3]] & 0xFF);
	}

	// MP3 alone: the PCR goes on the audio PID; counters go on from header to header until reset
	@Test
	public void audioOnlyHeaderWithoutDataEvents()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.setEnableDataEvents(false);
		TSReader ts = new TSReader();
		ts.read(packetizer.getTSHeader(-1, 2));
		ts.read(packetizer.getTSHeader(-1, 2));
		// The PMT of the second header. The first one is at index 0.
		byte[] pmt = ts.units(0x100).get(1).section();
		Assert.assertEquals(0x102, pid(pmt, 8));
		List<int[]> streams = pmtStreams(pmt);
		Assert.assertEquals(1, streams.size());
		Assert.assertArrayEquals(new int[]{0x03, 0x102, 0}, Arrays.copyOf(streams.get(0), 3));

		packetizer.resetCounters();
		byte[] header = packetizer.getTSHeader(-1, 2);
		// 0x10 means payload only with continuity counter 0, so after the reset PAT and PMT both
		// count from 0 again.
		Assert.assertEquals(0x10, header[3]);
		Assert.assertEquals(0x10, header[188 + 3]);
	}

	// SAMPLE-AES: encrypted stream types, private data indicators and the audio setup information
	@Test
	public void sampleEncryptedHeaderDescribesTheEncryption()
	{
		MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
		audioInfo.setCodecId(10);
		audioInfo.setAudioObjectType(2);
		audioInfo.setCodecConfig(TestMedia.AAC_CONFIG);
		TSReader ts = new TSReader().read(new CupertinoTSPacketizer().getTSHeader(7, null, 10, audioInfo, true));
		byte[] pmt = ts.units(0x100).get(0).section();
		List<int[]> streams = pmtStreams(pmt);
		Assert.assertEquals(0xDB, streams.get(0)[0]);
		Assert.assertEquals("zavc", ascii(pmt, streams.get(0)[3] + 2, 4));
		Assert.assertEquals(0xCF, streams.get(1)[0]);
		int d = streams.get(1)[3];
		Assert.assertEquals("aacd", ascii(pmt, d + 2, 4));
		Assert.assertEquals(0x05, pmt[d + 6]);
		// 14 = 4 + 8 + 2: "apad", eight bytes from "zaac" through the audio object type, and the
		// two config bytes.
		Assert.assertEquals(4 + 8 + 2, pmt[d + 7]);
		Assert.assertEquals("apad", ascii(pmt, d + 8, 4));
		Assert.assertEquals("zaac", ascii(pmt, d + 12, 4));
		// The audio object type set above, followed by the codec config.
		Assert.assertEquals(2, pmt[d + 19]);
		Assert.assertArrayEquals(TestMedia.AAC_CONFIG, Arrays.copyOfRange(pmt, d + 20, d + 22));
	}

	@Test
	public void keyFrameGetsDelimiterParameterSetsPCRAndRandomAccess()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.getTSHeader(7, 10);
		packetizer.videoCodecConfigIngest(TestMedia.avcConfigPacket(1000));
		byte[] idr = TestMedia.slice(true, 400, 1);
		TSReader ts = new TSReader().read(packetizer.videoPacketToTS(videoHolder(TestMedia.videoPacket(1000, true, 40, idr), true)));
		// The 400 byte IDR plus the parameter sets need three TS packets.
		Assert.assertEquals(3, ts.packetCount);

		TSReader.Unit pes = ts.units(0x101).get(0);
		Assert.assertTrue(pes.randomAccess);
		// PCR and DTS are 1000 ms times 90. The PTS adds the 40 ms composition offset: 1040 × 90.
		Assert.assertEquals(90000, pes.pcr);
		Assert.assertEquals(0xE0, pes.streamId());
		// A PES length of 0 leaves the video PES unbounded.
		Assert.assertEquals(0, pes.pesLength());
		Assert.assertEquals(1040 * 90, pes.pts());
		Assert.assertEquals(1000 * 90, pes.dts());
		// Delimiter, then SPS and PPS from the config packet, then the slice, each behind a start
		// code.
		Assert.assertArrayEquals(TestMedia.concat(AUD, START, TestMedia.sps(), START, TestMedia.PPS, START, idr), pes.payload());
	}

	// an inter frame: no parameter sets, no random access flag, no DTS when it equals the PTS; delimiters from the source dropped
	@Test
	public void interFrameCarriesItsSlicesOnly()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.videoCodecConfigIngest(TestMedia.avcConfigPacket(0));
		byte[] slice = TestMedia.slice(false, 50, 3);
		TSReader ts = new TSReader().read(packetizer.videoPacketToTS(videoHolder(TestMedia.videoPacket(2000, false, 0, new byte[]{0x09, (byte)0xF0}, slice), false)));
		TSReader.Unit pes = ts.units(0x101).get(0);
		Assert.assertFalse(pes.randomAccess);
		Assert.assertEquals(2000 * 90, pes.pts());
		// -1 means no DTS was written.
		Assert.assertEquals(-1, pes.dts());
		Assert.assertArrayEquals(TestMedia.concat(AUD, START, slice), pes.payload());

		// A codec config packet yields no TS.
		Assert.assertNull(packetizer.videoPacketToTS(videoHolder(TestMedia.avcConfigPacket(2000), false)));
	}

	// a key frame with its own SPS gets no second one; a forced baseline profile rewrites the SPS profile
	@Test
	public void inBandSPSIsKeptAndForcedToBaseline()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.setForceH264BaselineProfile(true);
		packetizer.videoCodecConfigIngest(TestMedia.avcConfigPacket(0));
		byte[] sps = TestMedia.sps();
		// Main profile 77 in the profile byte. The forced baseline writes 66 there.
		sps[1] = 77;
		byte[] idr = TestMedia.slice(true, 20, 5);
		TSReader ts = new TSReader().read(packetizer.videoPacketToTS(videoHolder(TestMedia.videoPacket(0, true, 0, sps, idr), true)));
		byte[] baseline = sps.clone();
		baseline[1] = 66;
		Assert.assertArrayEquals(TestMedia.concat(AUD, START, baseline, START, idr), ts.units(0x101).get(0).payload());
	}

	@Test
	public void aacFramesGetADTSHeadersInOnePES()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.getTSHeader(7, 10);
		TSReader ts = new TSReader().read(packetizer.audioPacketsToTS(audioGroup(TestMedia.aacConfigPacket(0), TestMedia.aacPacket(1000, 100), TestMedia.aacPacket(1023, 120))));
		TSReader.Unit pes = ts.units(0x102).get(0);
		Assert.assertEquals(0xC0, pes.streamId());
		Assert.assertEquals(-1, pes.pcr);
		Assert.assertEquals(1000 * 90, pes.pts());
		byte[] payload = pes.payload();
		// 8 = 3 flag and header length bytes + 5 PTS bytes.
		Assert.assertEquals(payload.length + 8, pes.pesLength());
		// The config packet adds nothing. Each frame gets a 7 byte ADTS header.
		Assert.assertEquals(7 + 100 + 7 + 120, payload.length);

		int pos = 0;
		for (int size : new int[]{100, 120})
		{
			Assert.assertEquals(0xFF, payload[pos] & 0xFF);
			// 0xFFF1 means sync word, MPEG-4 and no CRC, which is why the header is 7 bytes.
			Assert.assertEquals(0xF1, payload[pos + 1] & 0xFF);
			// The profile field holds the object type minus 1, here 1 for AAC LC.
			Assert.assertEquals(1, (payload[pos + 2] >> 6) & 0x03);
			Assert.assertEquals(4, (payload[pos + 2] >> 2) & 0x0F);
			Assert.assertEquals(2, ((payload[pos + 2] & 0x01) << 2) | ((payload[pos + 3] >> 6) & 0x03));
			// 13 bit frame length, header included.
			int frameLen = ((payload[pos + 3] & 0x03) << 11) | ((payload[pos + 4] & 0xFF) << 3) | ((payload[pos + 5] & 0xFF) >> 5);
			Assert.assertEquals(7 + size, frameLen);
			Assert.assertEquals(0x21 + 2, payload[pos + 7] & 0xFF);
			pos += frameLen;
		}
	}

	// without video the audio PES carries the PCR; the packed form is the ADTS frames alone
	@Test
	public void audioOnlyStreamsAndPackedAudio()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.getTSHeader(-1, 10);
		TSReader.Unit pes = new TSReader().read(packetizer.audioPacketsToTS(audioGroup(TestMedia.aacConfigPacket(0), TestMedia.aacPacket(500, 10)))).units(0x102).get(0);
		// With no video PID the PCR goes on the audio PES: 500 × 90.
		Assert.assertEquals(500 * 90, pes.pcr);
		Assert.assertTrue(pes.randomAccess);

		// Packed AAC is the same ADTS frames as the PES payload, with no PES or TS wrapping.
		byte[] packed = packetizer.audioPacketsToAAC(audioGroup(TestMedia.aacPacket(600, 10)));
		Assert.assertArrayEquals(pes.payload(), packed);

		// The first byte is the FLV audio tag header, which gets stripped.
		AMFPacket mp3 = TestMedia.packet(8, 0, new byte[]{0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0x44});
		Assert.assertArrayEquals(new byte[]{(byte)0xFF, (byte)0xFB, (byte)0x90, 0x44}, packetizer.audioPacketsToMP3(audioGroup(mp3)));

		// No header was asked of this packetizer, and it returns no TS.
		Assert.assertNull(new CupertinoTSPacketizer().audioPacketsToTS(audioGroup(TestMedia.aacPacket(0, 10))));
	}

	@Test
	public void timedMetadataGoesToTheDataPID()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		ID3Frames frames = new ID3Frames();
		ID3V2FrameRawBytes frame = new ID3V2FrameRawBytes("TXXX");
		frame.deserializeBody(new byte[]{0, 'h', 'i'}, 0, 3);
		frames.putFrame(frame);
		TSReader.Unit pes = new TSReader().read(packetizer.dataPacketsToTS(frames, 123456)).units(0x103).get(0);
		Assert.assertEquals(0xBD, pes.streamId());
		// The PTS is passed in already in 90 kHz units.
		Assert.assertEquals(123456, pes.pts());
		Assert.assertArrayEquals(frames.serialize(true, false, 0), pes.payload());
	}

	// packed audio starts with an ID3v2.4 tag holding the 33 bit timestamp of its first frame in a PRIV frame
	@Test
	public void audioID3TagHeaderCarriesTheTimestamp()
	{
		// Bit 33 is set to show that only the low 33 bits are written.
		long timecode90 = (1L << 33) + 0x12345678L;
		byte[] tag = CupertinoTSPacketizer.getAudioID3TagHeader(timecode90);
		Assert.assertEquals("ID3", ascii(tag, 0, 3));
		Assert.assertEquals(4, tag[3]);
		// Syncsafe sizes carry 7 bits per byte. No masking is needed because each byte stays below
		// 0x80.
		int size = (tag[6] << 21) | (tag[7] << 14) | (tag[8] << 7) | tag[9];
		Assert.assertEquals(tag.length - 10, size);
		Assert.assertEquals("PRIV", ascii(tag, 10, 4));
		int frameSize = (tag[14] << 21) | (tag[15] << 14) | (tag[16] << 7) | tag[17];
		Assert.assertEquals(tag.length - 20, frameSize);
		// The PRIV owner string ends with a zero byte, and the 8 byte timestamp follows it.
		int zero = 20;
		while (tag[zero] != 0)
			zero++;
		Assert.assertEquals(tag.length - 8, zero + 1);
		long ts = 0;
		for (int i = zero + 1; i < tag.length; i++)
			ts = (ts << 8) | (tag[i] & 0xFF);
		Assert.assertEquals(0x12345678L, ts);
	}
}
