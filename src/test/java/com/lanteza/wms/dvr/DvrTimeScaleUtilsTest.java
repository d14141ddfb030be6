package com.lanteza.wms.dvr;

import org.junit.Assert;
import org.junit.Test;

public class DvrTimeScaleUtilsTest
{
	// a recording started at packet time 1000 / UTC 5000, paused and resumed at DVR 6000, packet time 90000, UTC 20000
	private static DvrTimeMap timeMap()
	{
		DvrTimeMap timeMap = new DvrTimeMap();
		timeMap.addToManifest(new DvrManifestTimeMapEntry(0, 0, 0, 1000, 5000, new TimeMapRecord(0, 1000, 5000)));
		timeMap.addToManifest(new DvrManifestTimeMapEntry(1, 3, 6000, 90000, 20000, new TimeMapRecord(6000, 90000, 20000)));
		return timeMap;
	}

	@Test
	public void requestsInUtcOrPacketTimeAreConvertedToDvrTime()
	{
		DvrPlaylistRequest utc = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		utc.setPlaylistStart(7000);
		utc.setPlaylistEnd(21000);
		DvrPlaylistRequest dvr = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap(), utc);
		Assert.assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, dvr.getTimeScale());
		Assert.assertEquals(2000, dvr.getPlaylistStart());
		Assert.assertEquals(7000, dvr.getPlaylistEnd());
		Assert.assertEquals(7000, utc.getPlaylistStart());

		// a live request stays live
		DvrPlaylistRequest packet = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		packet.setPlaylistStart(90500);
		dvr = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap(), packet);
		Assert.assertEquals(6500, dvr.getPlaylistStart());
		Assert.assertTrue(dvr.isLiveRequest());
	}

	@Test
	public void dvrTimeRequestsAndMissingInputsPassThrough()
	{
		DvrPlaylistRequest dvr = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvr.setPlaylistStart(3000);
		Assert.assertSame(dvr, DvrTimeScaleUtils.convertToDvrTimeScale(timeMap(), dvr));

		DvrPlaylistRequest utc = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		Assert.assertSame(utc, DvrTimeScaleUtils.convertToDvrTimeScale((IDvrTimeMap)null, utc));
		Assert.assertNull(DvrTimeScaleUtils.convertToDvrTimeScale(timeMap(), null));
		Assert.assertNull(DvrTimeScaleUtils.convertToDvrTimeScale((IDvrStreamStore)null, utc));
	}
}
