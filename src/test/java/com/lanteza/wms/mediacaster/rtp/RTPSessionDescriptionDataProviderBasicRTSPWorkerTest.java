package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.StreamTestEnv;

import org.apache.mina.common.ByteBuffer;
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
		try (ServerSocket listener = new ServerSocket(0))
		{
			RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), env.appInstance);
			Assert.assertTrue(worker.doConnect("rtsp://127.0.0.1:" + listener.getLocalPort() + "/cam1", 2000));
			try (Socket accepted = listener.accept())
			{
				accepted.setSoTimeout(2000);
				Assert.assertTrue(accepted.getInputStream().read(new byte[64]) > 0);
			}
			worker.close();
		}
	}

	// a message that comes while another thread is still handling the one before is queued for that thread, not decoded on its own
	@Test(timeout = 5000)
	public void messageDuringAnotherIsQueued() throws Exception
	{
		RTPMediaCaster caster = new RTPMediaCaster();
		caster.setRTPRequestTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);
		RTPSessionDescriptionDataProviderBasic provider = new RTPSessionDescriptionDataProviderBasic();
		provider.setMediaCaster(caster);
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(provider, env.appInstance);
		final Throwable[] failed = new Throwable[1];
		Thread first = new Thread(() -> {
			try
			{
				worker.onMessage(null, ByteBuffer.wrap(new byte[] {'$', 0, 0, 0}));
			}
			catch (Throwable e)
			{
				failed[0] = e;
			}
		});
		synchronized (worker)
		{
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			worker.onMessage(null, ByteBuffer.wrap(new byte[] {'$', 1, 0, 0}));
		}
		first.join();
		Assert.assertNull(failed[0]);
	}

	// a reconnect that fails with an error (here no session description, as no data provider was loaded) lets the watchdog run again
	@Test(timeout = 5000)
	public void failedReconnectLetsTheWatchdogRun() throws Exception
	{
		MediaCasterItem def = new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName());
		RTPMediaCaster caster = (RTPMediaCaster)((ApplicationInstance)env.appInstance).getMediaCasterStreams().acquire("cam1", def).getMediaCaster();
		while (caster.getStreamTimeoutReason() != 1)
		{
			caster.doWatchdog();
			Thread.sleep(10);
		}
	}
}
