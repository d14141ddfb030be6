package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.stream.StreamTestEnv;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The RTSP pull connect, against a local listener.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	private StreamTestEnv env = new StreamTestEnv(2);

	@After
	public void tearDown()
	{
		env.close();
	}

	// the session opens on a Mina thread while doConnect waits for it: the connect returns, and the first request is sent
	@Test(timeout = 5000)
	public void connectCompletes() throws Exception
	{
		// Port 0 takes a free port. The OS completes the TCP connect on the backlog, so doConnect
		// can return before accept is called.
		try (ServerSocket listener = new ServerSocket(0))
		{
			RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), env.appInstance);
			Assert.assertTrue(worker.doConnect("rtsp://127.0.0.1:" + listener.getLocalPort() + "/cam1", 2000));
			try (Socket accepted = listener.accept())
			{
				// Bounds the read so a request that never comes fails instead of hanging.
				accepted.setSoTimeout(2000);
				Assert.assertTrue(accepted.getInputStream().read(new byte[64]) > 0);
			}
			worker.close();
		}
	}
}
