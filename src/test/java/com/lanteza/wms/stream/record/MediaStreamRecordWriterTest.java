package com.lanteza.wms.stream.record;

import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.publish.Publisher;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class MediaStreamRecordWriterTest
{
	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	// the writer's run fails on the packet sets filed under hidden keys; the recording must still end
	@Test
	public void failedRunEndsTheRecording() throws Exception
	{
		env.addStreamType("record", MediaStreamRecord.class, null);
		env.vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", RecordingWriter.class.getName()));
		final Publisher publisher = Publisher.createInstance(env.appInstance);
		publisher.setStreamType("record");
		publisher.setFileExtension("flv");
		publisher.publish("cam1");
		publisher.addVideoData(new byte[]{0x17, 1, 2}, 0);
		// Unpublishing on a daemon thread lets a hang fail the 1 s join without keeping the JVM
		// alive.
		Thread unpublish = new Thread(new Runnable()
		{
			public void run()
			{
				publisher.unpublish();
			}
		});
		unpublish.setDaemon(true);
		unpublish.start();
		unpublish.join(1000);
		Assert.assertFalse(unpublish.isAlive());
	}
}
