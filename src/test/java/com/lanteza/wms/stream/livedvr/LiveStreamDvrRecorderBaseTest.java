package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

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
		// With no licence, getDvrRecorder gives null whether or not it is asked to create, and
		// nothing is kept in the list.
		env.vhost.getDvrRecorderList().getDvrRecorderDefs().put("dvr", new DvrRecorderItem("dvr", "com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder"));

		Assert.assertNull(env.streams.getDvrRecorder("cam1", "dvr", true));
		Assert.assertNull(env.streams.getDvrRecorder("cam1", "dvr", false));
		Assert.assertTrue(env.streams.getDvrRecorders().isEmpty());
	}

	@Test
	public void aRunHandlesAtMostMaxEventsPerRun() throws Exception
	{
		// the handler pool notes what it is given to run
		final List<Runnable> scheduled = new ArrayList<Runnable>();
		// The pool only collects its runnables, so the test decides when a run happens and can
		// count how many were scheduled.
		final ThreadPool pool = new ThreadPool(null, "dvr-recorder-test-")
		{
			@Override
			public void execute(Runnable r)
			{
				scheduled.add(r);
			}
		};
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public ThreadPool getHandlerThreadPool()
			{
				return pool;
			}
		};

		// the recorder behind its licence check, with what its constructor and init would have set
		LiveStreamDvrRecorder recorder = DvrTestEnv.createBehindLicenceCheck(LiveStreamDvrRecorder.class);
		// These fields are set by hand because the instance skips its constructor and init.
		recorder.events = new ArrayList<LiveStreamDvrRecorderBase.DvrRecorderEventHolder>();
		recorder.runnerLock = new Object();
		recorder.maxEventsPerRun = 2;
		recorder.appInstance = new Application("dvr", vhost).getAppInstance("_definst_");

		for (int i = 0; i < 5; i++)
			recorder.handlePacket(null, DvrTestEnv.packet(8, i * 40, 40, new byte[] {(byte)0xAF, 1, 0x21, (byte)i}));
		// Five events, but only one run is scheduled while that run is still pending.
		Assert.assertEquals(1, scheduled.size());

		// One run handles maxEventsPerRun = 2 events, leaves 5 - 2 = 3, and schedules another run
		// for the rest.
		scheduled.get(0).run();
		Assert.assertEquals(3, recorder.events.size());
		Assert.assertEquals(2, scheduled.size());
	}
}
