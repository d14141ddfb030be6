package com.lanteza.io;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	@Test
	public void bufferedReadsSeeksAndEnd() throws IOException
	{
		byte[] file = new byte[1000];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte)(i * 31);
		MemoryReader source = new MemoryReader(file);
		ScheduledRandomAccessReaderWrapper reader = new ScheduledRandomAccessReaderWrapper(null, source, 256, 64);
		reader.open();

		byte[] data = new byte[100];
		Assert.assertEquals(100, reader.read(data, 0, 100));
		Assert.assertArrayEquals(Arrays.copyOfRange(file, 0, 100), data);
		Assert.assertEquals(100, reader.read(data, 0, 100));
		Assert.assertArrayEquals(Arrays.copyOfRange(file, 100, 200), data);
		// Both 100-byte reads were served by one source read, so the wrapper reads ahead into its
		// buffer.
		Assert.assertEquals(1, source.reads);
		Assert.assertEquals(200, reader.getFilePointer());

		// across the end of the buffer
		Assert.assertEquals(100, reader.read(data, 0, 100));
		Assert.assertArrayEquals(Arrays.copyOfRange(file, 200, 300), data);

		// back before the buffer
		reader.seek(10);
		Assert.assertEquals(50, reader.read(data, 5, 50));
		Assert.assertArrayEquals(Arrays.copyOfRange(file, 10, 60), Arrays.copyOfRange(data, 5, 55));

		// only what is left at the end of the file
		reader.seek(950);
		Assert.assertEquals(50, reader.read(data, 0, 100));
		Assert.assertArrayEquals(Arrays.copyOfRange(file, 950, 1000), Arrays.copyOf(data, 50));
		// At end of file the wrapper returns 0, where MemoryReader returns -1.
		Assert.assertEquals(0, reader.read(data, 0, 100));
	}
}
