package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTestStream.Frame;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RTPDePacketizerRFC3984H264Test
{
	static final byte[] SPS = {0x67, 0x42, 0x00, 0x1E, (byte)0x95, (byte)0xA8, 0x28, 0x0F, 0x64};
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

	void receive(int seq, long timestamp, boolean marker, byte[] payload)
	{
		byte[] packet = RTPTestStream.rtp(seq, timestamp, marker, payload);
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

	static byte[] lengthPrefixed(byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] nal : nals)
		{
			out.write(bytes(0, 0, nal.length >> 8, nal.length), 0, 4);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	@Test
	public void stapAFuAAndSingleNALPacketsBecomeFrames()
	{
		byte[] stapA = concat(bytes(24, 0, SPS.length), SPS, bytes(0, PPS.length), PPS);
		receive(100, 0, false, stapA);
		receive(101, 0, false, bytes(0x7C, 0x85, 1, 2, 3));
		receive(102, 0, true, bytes(0x7C, 0x45, 4, 5));
		receive(103, 3000, true, bytes(0x41, 9, 9));
		receive(104, 6000, true, bytes(0x41, 8));
		receive(105, 9000, true, bytes(0x41, 7));

		System.out.println("DBG cc=" + com.lanteza.util.DebugUtils.formatBytes(track.getCodecConfig()==null?new byte[0]:track.getCodecConfig()));
		for (Frame f : rtpStream.mediaStream.frames) System.out.println("DBG frame tc=" + f.timecode + " " + com.lanteza.util.DebugUtils.formatBytes(f.bytes()));
		Assert.assertEquals(7, rtpStream.mediaStream.getPublishVideoCodecId());
		Assert.assertArrayEquals(SPS, track.getSPS());
		Frame[] frames = rtpStream.mediaStream.frames.toArray(new Frame[0]);
		Assert.assertEquals(3, frames.length);
		// the codec config goes first, then the key frame, then the next frame, each a frame behind
		Assert.assertEquals(0x17, frames[0].bytes()[0]);
		Assert.assertEquals(0, frames[0].bytes()[1]);
		byte[] idr = bytes(0x65, 1, 2, 3, 4, 5);
		Assert.assertArrayEquals(concat(bytes(0x17, 1, 0, 0, 0), lengthPrefixed(SPS, PPS, idr)), frames[1].bytes());
		Assert.assertEquals(0, frames[1].timecode);
		Assert.assertEquals(frames[1].bytes().length, frames[1].size);
		Assert.assertArrayEquals(concat(bytes(0x27, 1, 0, 0, 0), lengthPrefixed(bytes(0x41, 9, 9))), frames[2].bytes());
		Assert.assertEquals(33, frames[2].timecode);
	}
}
