package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class LiveStreamDvrRecorderBaseTest
{
	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void recorderIsRefusedWithoutALicence()
	{
		env.vhost.getDvrRecorderList().getDvrRecorderDefs().put("dvr", new DvrRecorderItem("dvr", "com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder"));

		Assert.assertNull(env.streams.getDvrRecorder("cam1", "dvr", true));
		Assert.assertNull(env.streams.getDvrRecorder("cam1", "dvr", false));
		Assert.assertTrue(env.streams.getDvrRecorders().isEmpty());
	}
}
