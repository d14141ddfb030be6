package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Test;

public class RTCPHandlerTest
{
	@Test
	public void rtpTimecodeSyncStartsAtTheEarliestTimecode()
	{
		// the test stream syncs by RTP timecode
		RTPTestStream rtpStream = new RTPTestStream(null);
		RTPTrack track = rtpStream.addTestTrack("video", 9, 90000);
		RTCPHandler rtcpHandler = new RTCPHandler(null);

		Assert.assertTrue(rtcpHandler.isTimeSyncReady(track, 900000));
		Assert.assertEquals(0, rtcpHandler.convertTimeSyncTimecode(900000, 90000));
		Assert.assertEquals(1000, rtcpHandler.convertTimeSyncTimecode(990000, 90000));
	}
}
