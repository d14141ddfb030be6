package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;

import com.lanteza.wms.mediareader.ByteArrayReader;

import java.util.Arrays;

import org.junit.Test;

public class H264ReadAheadRequestTest
{
	// another reader of the same file seeks and reads under the stream's lock while the read-ahead runs
	@Test(timeout = 10000)
	public void readAheadDoesNotMoveTheStreamWhileAnotherReaderHoldsIt() throws Exception
	{
		byte[] file = new byte[100];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte)i;
		ByteArrayReader stream = new ByteArrayReader(file);
		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.setFileStream(stream);
		request.addPacket(8, 0, 10, 5, 0);
		request.addPacket(8, 1, 15, 5, 0);
		Thread readAhead = new Thread(request);
		byte[] other = new byte[5];
		synchronized(stream)
		{
			stream.seek(90);
			readAhead.start();
			while (readAhead.isAlive() && readAhead.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			stream.read(other, 0, other.length);
		}
		readAhead.join();
		assertArrayEquals(Arrays.copyOfRange(file, 90, 95), other);
		assertArrayEquals(Arrays.copyOfRange(file, 10, 20), Arrays.copyOf(request.getBuffer(), 10));
	}
}
