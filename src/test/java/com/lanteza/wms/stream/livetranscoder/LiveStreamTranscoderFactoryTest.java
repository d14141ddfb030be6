package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class LiveStreamTranscoderFactoryTest
{
	/**
	 * Its methods do nothing, so only what the factory sets can be observed.
	 */
	public static class TestTranscoder extends LiveStreamTranscoderBase
	{
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
		}

		public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long deltaTC, boolean queued)
		{
		}

		public void resetStream(IMediaStream stream)
		{
		}

		public void close(IMediaStream stream)
		{
		}

		public void shutdown(IMediaStream stream)
		{
		}

		public boolean isTemplateLoaded()
		{
			return false;
		}

		public LicenseHolder getLicenseHolder()
		{
			return null;
		}
	}

	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void createsAndInitsTheItemsClass()
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(env.streams, 1, null);
		stream.setName("cam1");
		// "b" is set both on the application and on the item, and the item's value wins. "a"
		// exists only on the application and still comes through.
		env.appInstance.getTranscoderProperties().setProperty("a", "app");
		env.appInstance.getTranscoderProperties().setProperty("b", "app");
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("t", TestTranscoder.class.getName());
		item.getProperties().setProperty("b", "item");

		TestTranscoder transcoder = (TestTranscoder)LiveStreamTranscoderFactory.createInstance(stream, item);
		Assert.assertNotNull(transcoder);
		Assert.assertEquals("cam1", transcoder.getStreamName());
		Assert.assertSame(env.appInstance, transcoder.getAppInstance());
		Assert.assertEquals("app", transcoder.getProperties().getPropertyStr("a"));
		Assert.assertEquals("item", transcoder.getProperties().getPropertyStr("b"));

		// An unknown class name gives null rather than an exception.
		Assert.assertNull(LiveStreamTranscoderFactory.createInstance(stream, new LiveStreamTranscoderItem("x", "no.such.Transcoder")));
	}
}
