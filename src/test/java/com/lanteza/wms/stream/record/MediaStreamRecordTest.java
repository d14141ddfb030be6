package com.lanteza.wms.stream.record;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.publish.Publisher;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class MediaStreamRecordTest
{
	private StreamTestEnv env = new StreamTestEnv();

	public MediaStreamRecordTest()
	{
		env.addStreamType("record", MediaStreamRecord.class, null);
		// "flv" maps to RecordingWriter so the writer the stream makes can be inspected. last is
		// cleared so each test sees only its own writer.
		env.vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", RecordingWriter.class.getName()));
		RecordingWriter.last = null;
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	private Publisher publish(String ext)
	{
		Publisher publisher = Publisher.createInstance(env.appInstance);
		publisher.setStreamType("record");
		publisher.setFileExtension(ext);
		publisher.publish("cam1");
		return publisher;
	}

	@Test
	public void recorderAssemblesPacketsForTheWriterOfTheStreamsExtension()
	{
		Publisher publisher = publish("flv");
		IMediaStream stream = publisher.getStream();
		Assert.assertTrue(stream instanceof MediaStreamRecord);
		Assert.assertEquals("flv", stream.getExt());

		byte[] frame = new byte[]{0x12, 1, 2, 3, 4, 5};
		publisher.startVideoData(frame.length, 0);
		// 4 of 6 bytes leaves 2 missing. The codec id stays -1 until the frame is whole.
		publisher.addVideoDataInc(frame, 0, 4);
		Assert.assertEquals(2, stream.getVideoMissing());
		Assert.assertEquals(-1, stream.getPublishVideoCodecId());

		// The writer already exists after the first partial frame.
		RecordingWriter writer = RecordingWriter.last;
		Assert.assertNotNull(writer);
		Assert.assertSame(stream, writer.parent);
		Assert.assertEquals("flv", writer.item.getName());

		publisher.addVideoDataInc(frame, 4, 2);
		// The whole frame resets the missing count to the frame length and sets codec id 2 from
		// 0x12.
		Assert.assertEquals(frame.length, stream.getVideoMissing());
		Assert.assertEquals(2, stream.getPublishVideoCodecId());

		publisher.addAudioData(new byte[]{(byte)0xAF, 1, 0x10}, 20);
		// Audio codec id 10 comes from 0xAF.
		Assert.assertEquals(10, stream.getPublishAudioCodecId());
		// 49 more frames, 40 ms apart, neither create a new writer nor call writePackets.
		for (int i = 1; i < 50; i++)
			publisher.addVideoData(frame, i * 40);
		Assert.assertSame(writer, RecordingWriter.last);
		Assert.assertEquals(0, writer.writes);
	}

	@Test
	public void streamWithoutAWriterStillTakesItsData()
	{
		// No writer is made for "nowriter", but 0x17 still sets codec id 7, and a whole 5-byte
		// frame resets the count to 5.
		Publisher publisher = publish("nowriter");
		IMediaStream stream = publisher.getStream();
		publisher.addVideoData(new byte[]{0x17, 0, 0, 0, 0}, 0);
		Assert.assertNull(RecordingWriter.last);
		Assert.assertEquals(7, stream.getPublishVideoCodecId());
		Assert.assertEquals(5, stream.getVideoMissing());
	}
}
