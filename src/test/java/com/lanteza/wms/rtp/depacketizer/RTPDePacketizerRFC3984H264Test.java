package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTestStream.Frame;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RTPDePacketizerRFC3984H264Test
{
	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xF4, 0x0A, 0x0F, (byte)0xC8};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	RTPTestStream rtpStream = null;
	RTPTrack track = null;
	IRTPDePacketizer dePacketizer = null;

	@Before
	public void setUp()
	{
		rtpStream = new RTPTestStream(null);
		track = rtpStream.addTestTrack("video", 9, 90000);
		// as RTSP setup leaves a unicast track
		track.setWaitForFirstEnd(false);
		dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		dePacketizer.startup(track);
	}

	void receive(int seq, long timestamp, int... payload)
	{
		receive(seq, timestamp, bytes(payload));
	}

	void receive(int seq, long timestamp, byte[] payload)
	{
		byte[] packet = RTPTestStream.rtp(seq, timestamp, true, payload);
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	static byte[] bytes(int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return data;
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	// an FLV AVC frame: header with frame type and composition offset, then 4 byte length prefixed NAL units
	static byte[] avcFrame(int frameType, int compositionOffset, byte[]... nals)
	{
		byte[] frame = bytes((frameType << 4) | 7, 1, compositionOffset >> 16, compositionOffset >> 8, compositionOffset);
		for (byte[] nal : nals)
			frame = concat(frame, bytes(0, 0, nal.length >> 8, nal.length), nal);
		return frame;
	}

	List<Frame> frames()
	{
		return rtpStream.mediaStream.frames;
	}

	void setCodecConfig()
	{
		track.setCodecConfig(RTPUtils.formatH264CodecConfig(SPS, Arrays.asList(PPS), null));
	}

	@Test
	public void stapAFuAAndSingleNALPacketsBecomeFrames()
	{
		receive(100, 0, concat(bytes(24, 0, SPS.length), SPS, bytes(0, PPS.length), PPS));
		receive(101, 0, 0x7C, 0x85, 1, 2, 3);
		receive(102, 0, 0x7C, 0x45, 4, 5);
		receive(103, 3000, 0x41, 9, 9);
		receive(104, 6000, 0x41, 8);
		receive(105, 9000, 0x41, 7);

		Assert.assertEquals(7, rtpStream.mediaStream.getPublishVideoCodecId());
		// the parameter sets of the first frame become the track's codec config
		Assert.assertArrayEquals(SPS, track.getSPS());
		Assert.assertArrayEquals(PPS, track.getPPS().get(0));
		// the codec config goes first, then each frame once the next one has begun
		Assert.assertEquals(3, frames().size());
		Assert.assertArrayEquals(concat(bytes(0x17, 0, 0, 0, 0), track.getCodecConfig()), frames().get(0).bytes());
		Assert.assertArrayEquals(avcFrame(1, 0, SPS, PPS, bytes(0x65, 1, 2, 3, 4, 5)), frames().get(1).bytes());
		Assert.assertEquals(0, frames().get(1).timecode);
		Assert.assertEquals(frames().get(1).bytes().length, frames().get(1).size);
		Assert.assertArrayEquals(avcFrame(2, 0, bytes(0x41, 9, 9)), frames().get(2).bytes());
		Assert.assertEquals(33, frames().get(2).timecode);
	}

	@Test
	public void framesBeforeTheFirstFrameEndAreDiscarded()
	{
		track.setWaitForFirstEnd(true);
		dePacketizer.startup(track);
		setCodecConfig();
		receive(1, 0, 0x7C, 0x45, 1, 2);
		receive(2, 3000, 0x65, 1);
		receive(3, 6000, 0x41, 2);
		receive(4, 9000, 0x41, 3);

		Assert.assertEquals(2, frames().size());
		Assert.assertArrayEquals(avcFrame(1, 0, bytes(0x65, 1)), frames().get(1).bytes());
		// RTP timecode sync starts the time at the first frame passed on
		Assert.assertEquals(0, frames().get(1).timecode);
	}

	@Test
	public void lostPacketDropsItsFrameUntilTheNextFrameBegins()
	{
		setCodecConfig();
		receive(1, 0, 0x65, 1);
		receive(2, 3000, 0x7C, 0x81, 2);
		receive(4, 3000, 0x7C, 0x41, 3);
		receive(5, 6000, 0x41, 4);
		receive(6, 9000, 0x41, 5);
		receive(7, 12000, 0x41, 6);

		Assert.assertEquals(3, frames().size());
		Assert.assertArrayEquals(avcFrame(1, 0, bytes(0x65, 1)), frames().get(1).bytes());
		Assert.assertArrayEquals(avcFrame(2, 0, bytes(0x41, 4)), frames().get(2).bytes());
		Assert.assertEquals(66, frames().get(2).timecode);
	}

	@Test
	public void duplicatePacketIsIgnored()
	{
		setCodecConfig();
		receive(10, 0, 0x65, 1);
		receive(11, 3000, 0x5C, 0x81, 2);
		receive(11, 3000, 0x5C, 0x81, 2);
		receive(12, 3000, 0x5C, 0x41, 3);
		receive(13, 6000, 0x41, 4);
		receive(14, 9000, 0x41, 5);

		Assert.assertEquals(3, frames().size());
		Assert.assertArrayEquals(avcFrame(2, 0, bytes(0x41, 2, 3)), frames().get(2).bytes());
	}

	@Test
	public void headerExtensionAndPaddingAreNotPayload()
	{
		setCodecConfig();
		byte[] packet = RTPTestStream.rtp(1, 0, true, bytes(0x12, 0x34, 0, 1, 9, 9, 9, 9, 0x65, 0xAA, 0xBB, 0, 0, 3));
		// extension and padding bits
		packet[0] |= 0x30;
		dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		receive(2, 3000, 0x41, 1);
		receive(3, 6000, 0x41, 2);

		Assert.assertArrayEquals(avcFrame(1, 0, bytes(0x65, 0xAA, 0xBB)), frames().get(1).bytes());
	}

	@Test
	public void frameFollowedByAnEarlierOneGetsACompositionOffset()
	{
		setCodecConfig();
		receive(1, 0, 0x65, 1);
		receive(2, 9000, 0x41, 2);
		receive(3, 3000, 0x01, 3);
		receive(4, 6000, 0x01, 4);

		// the P frame is decoded between its neighbours and presented 100 ms in
		Assert.assertEquals(3, frames().size());
		Frame pFrame = frames().get(2);
		Assert.assertEquals(16, pFrame.timecode);
		Assert.assertArrayEquals(avcFrame(2, 84, bytes(0x41, 2)), pFrame.bytes());
	}

	@Test
	public void framesWaitForTheSenderReportAndFollowItsClock()
	{
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SENDERREPORT);
		setCodecConfig();
		receive(1, 171000, 0x65, 1);
		receive(2, 174000, 0x41, 2);
		receive(3, 177000, 0x41, 3);
		Assert.assertTrue(frames().isEmpty());

		// sender report of the same source: NTP 10 s is RTP time 90000
		byte[] senderReport = bytes(0x80, 200, 0, 6, 0x11, 0x22, 0x33, 0x44, 0, 0, 0, 10, 0, 0, 0, 0, 0, 1, 0x5F, 0x90, 0, 0, 0, 0, 0, 0, 0, 0);
		dePacketizer.handleRTCPPacket(null, track, senderReport, 0, senderReport.length);
		receive(4, 180000, 0x41, 4);
		receive(5, 183000, 0x41, 5);

		Assert.assertEquals(3, frames().size());
		Assert.assertEquals(10933, frames().get(0).timecode);
		Assert.assertArrayEquals(avcFrame(2, 0, bytes(0x41, 2)), frames().get(1).bytes());
		Assert.assertEquals(10933, frames().get(1).timecode);
		Assert.assertEquals(10966, frames().get(2).timecode);
	}
}
