package com.lanteza.wms.stream.record;

import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.StreamTestEnv;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

// the record writer files each chunk's lists under hidden keys, so the chunk is taken where the receiver hands it over
public class RecordReceiverTest
{
	private StreamTestEnv env = new StreamTestEnv();

	/**
	 * Keeps the lists of the first chunk it is handed; its run only ends.
	 */
	static class ChunkWriter extends MediaStreamRecordWriter
	{
		List dataBuffers = null;
		List dataTypes = null;

		ChunkWriter()
		{
			super(null, null);
		}

		public void add(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimestamps, List videoTimestamps, List dataTimestamps, List dataTypes, boolean firstChunk, boolean lastChunk)
		{
			if (this.dataBuffers == null)
			{
				this.dataBuffers = dataBuffers;
				this.dataTypes = dataTypes;
			}
		}

		/**
		 * Clearing running and calling notify lets a waiter on the writer go on.
		 */
		public synchronized void run()
		{
			running = false;
			notify();
		}
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void dataTypesMoveWithTheirPacketsToTheNextChunk() throws Exception
	{
		env.addStreamType("record", MediaStreamRecord.class, null);
		env.vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", RecordingWriter.class.getName()));
		MediaStreamRecord stream = (MediaStreamRecord)env.streams.getStreamClientless(1, "record");
		stream.setName("cam1", null, "flv", null, 0, 0, 0);
		RecordReceiver receiver = new RecordReceiver(stream);
		receiver.startPublishing();
		byte[] frame = {0x17, 1, 2};
		byte[] data = {2, 0, 1, 'x'};
		receiver.addVideoData(frame, 0, 3, 3, 0);
		ChunkWriter writer = new ChunkWriter();
		// The writer field is private, so ChunkWriter is put in by reflection.
		Field field = RecordReceiver.class.getDeclaredField("recordWriter");
		field.setAccessible(true);
		field.set(receiver, writer);

		// Data arrives at 0 and 6000, then video at 5040. The chunk handed over holds one data
		// packet and one type, and the 6000 packet moves on with its type.
		receiver.addDataData(data, 0, 4, 4, 0);
		receiver.addDataData(data, 0, 4, 4, 6000);
		receiver.addVideoData(frame, 0, 3, 3, 5040);
		Assert.assertEquals(1, writer.dataBuffers.size());
		Assert.assertEquals(1, writer.dataTypes.size());
		receiver.publish();
	}
}
