package com.lanteza.wms.client;

import com.lanteza.wms.stream.StreamTestEnv;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ClientTest
{
	private StreamTestEnv env = new StreamTestEnv(1);

	@After
	public void tearDown()
	{
		env.close();
	}

	// queued request data is taken by the client's worker on the vhost's thread pool: here a set chunk size message
	@Test(timeout = 5000)
	public void queuedRequestDataIsProcessed() throws Exception
	{
		Client client = new Client(env.vhost, 1);
		byte[] setChunkSize = {0x02, 0, 0, 0, 0, 0, 4, 0x01, 0, 0, 0, 0, 0, 0, 0x10, 0};
		client.addRequestData(ByteBuffer.wrap(setChunkSize), 0, setChunkSize.length, null);
		while (client.getReceiveChunkSize() != 4096)
			Thread.sleep(10);
		Assert.assertEquals(0, client.getRequestDataSize());
	}
}
