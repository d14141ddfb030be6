package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TranscoderVODDestinationTest
{
	private static AMFPacket videoPacket(int firstByte, int avcPacketType, long timecode)
	{
		AMFPacket packet = new AMFPacket(9, 0, 0);
		packet.setDataBuffer(new byte[] {(byte)firstByte, (byte)avcPacketType, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x11});
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// the rendition's settings are JSON under hidden key names, so no target codec is read:
	// the session's destination hands the frames back as they came and the codec engine is not called
	@Test
	public void transcodeWithoutReadableSettingsLeavesTheFramesAlone()
	{
		TranscoderVODSession session = new TranscoderVODSession();
		session.setContextStr("vod/_definst_/sample.mp4");
		TranscoderVODDestination destination = session.addDestination("800000");
		destination.setTranscoderData("{\"video\":{\"codec\":\"H.264\",\"bitrate\":\"800000\",\"frameSize\":{\"width\":\"640\",\"height\":\"360\"}}}");
		Assert.assertSame(destination, session.getDestination("800000"));

		List<AMFPacket> frames = new ArrayList<AMFPacket>();
		frames.add(videoPacket(0x17, 1, 0));
		frames.add(videoPacket(0x27, 1, 40));
		List<byte[]> before = new ArrayList<byte[]>();
		for (AMFPacket frame : frames)
			before.add(frame.getData().clone());

		session.transcode("800000", frames);
		session.transcode("unknown", frames);

		for (int i = 0; i < frames.size(); i++)
			Assert.assertTrue(Arrays.equals(before.get(i), frames.get(i).getData()));
	}
}
