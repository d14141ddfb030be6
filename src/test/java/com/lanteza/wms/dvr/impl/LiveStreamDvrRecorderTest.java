package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrTestEnv;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamDvrRecorderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the recorder that feeds a live stream's packets to the DVR checks the server licence first; the
	// refusal's message is a hidden string, so building it may fail before the LicensingException does
	@Test
	public void theRecorderIsRefusedWithoutALicence()
	{
		LiveStreamDvrRecorder recorder = null;
		try
		{
			recorder = new LiveStreamDvrRecorder();
		}
		catch (Exception e)
		{
		}
		Assert.assertNull("created without a licence", recorder);
	}

	@Test
	public void storedChunksAreLoggedUpToTheLimit() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		DvrTestEnv.Store store = env.createStore("cam1.0");
		Assert.assertTrue(store.startRecording());
		env.manager.setRecordingStreamStore(store);

		// the recorder behind its licence check, with what its constructor and init would have set
		LiveStreamDvrRecorder recorder = DvrTestEnv.createBehindLicenceCheck(LiveStreamDvrRecorder.class);
		DvrTestEnv.setField(recorder, "lock", new Object());
		DvrTestEnv.setField(recorder, "timeoutLock", new Object());
		DvrTestEnv.setField(recorder, "dvrManager", env.manager);
		DvrTestEnv.setField(recorder, "chunkLimit", 2);
		DvrTestEnv.setField(recorder, "maxChunkDuration", 60000);
		DvrTestEnv.setField(recorder, "timecodeDriftTolerance", 500);

		// the info lines logged on this thread
		final Thread thread = Thread.currentThread();
		final int[] infoLines = {0};
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				if (event.getLevel() == Level.INFO && Thread.currentThread() == thread)
					infoLines[0]++;
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		Logger.getRootLogger().addAppender(appender);
		try
		{
			// four 2 s chunks as the packet handler hands them over
			for (int i = 0; i < 4; i++)
			{
				long start = 1000 + i * 2000;
				recorder.startChunk(1, 7, 10, start, 0);
				recorder.setCodecInfoVideo(DvrTestEnv.videoInfo(640));
				recorder.setCodecInfoAudio(DvrTestEnv.audioInfo());
				for (int type = 8; type <= 9; type++)
				{
					for (DvrPacketHolder holder : DvrTestEnv.holder(type, start, 4, 500, 0).getHolders())
						recorder.addToChunk(holder);
				}
				recorder.endChunk(start + 2000, 0);
			}
		}
		finally
		{
			Logger.getRootLogger().removeAppender(appender);
		}
		// all four are stored; the store notes its first time mapping, the recorder the first two chunks
		Assert.assertEquals(4, store.getManifest().getRecordedEntries(9).size());
		Assert.assertEquals(1 + 2, infoLines[0]);
	}
}
