package com.lanteza.io;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.StreamTestEnv.PacketStream;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectRandomAccessWriterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the writer resolves its file through the mapper's write side, which may differ from where the stream is read
	@Test
	public void writesToTheWriteLocation() throws Exception
	{
		final File readDir = folder.newFolder("content");
		final File writeDir = folder.newFolder("record");
		StreamTestEnv env = new StreamTestEnv();
		((ApplicationInstance)env.appInstance).setStreamFileMapper(new MediaStreamFileMapperBase()
		{
			public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
			{
				return new File(readDir, name + "." + ext);
			}

			public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
			{
				return new File(writeDir, name + "." + ext);
			}
		});
		PacketStream stream = new PacketStream();
		stream.init(env.streams, 1, null);

		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		writer.init(env.appInstance, stream, "", "rec", "mp4");
		Assert.assertEquals(new File(writeDir, "rec.mp4").getAbsolutePath(), writer.getPath());
	}
}
