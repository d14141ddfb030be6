package com.lanteza.wms.module;

import org.junit.Assert;
import org.junit.Test;

import com.lanteza.wms.mediacaster.RecordingMediaCaster;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.StreamTestEnv.PacketStream;

public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	/**
	 * Counts forceReset calls instead of resetting.
	 */
	static class ResetCountingCaster extends RecordingMediaCaster
	{
		int resets = 0;

		public void forceReset()
		{
			resets++;
		}
	}

	@Test
	public void casterThatRecoversAfterAForcedResetIsNotResetAgain() throws Exception
	{
		StreamTestEnv env = new StreamTestEnv();
		PacketStream stream = new PacketStream();
		stream.init(env.streams, 1, null);
		stream.setName("cam1");
		ResetCountingCaster caster = new ResetCountingCaster();
		caster.setAppInstance(env.appInstance);
		caster.setStream(stream);
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		module.onAppStart(env.appInstance);
		// Shortened start timeout, so each 60 ms wait passes it.
		module.streamMonitorStreamStartTimeout = 50;

		// watchdog passes as MediaCasterStreamMap.doWatchdog makes them: no data past the start timeout
		for (int pass = 0; pass < 2; pass++)
		{
			Thread.sleep(60);
			module.onValidateMediaCaster(env.appInstance, caster);
			module.onValidateMediaCastersStop(env.appInstance);
		}
		// Two passes past the timeout give only one reset in all.
		Assert.assertEquals(1, caster.resets);

		// the caster is back and its stream healthy
		stream.add(9, 0, 0x17, 1);
		// Data arrived before this pass, so it must not add a reset.
		module.onValidateMediaCaster(env.appInstance, caster);
		module.onValidateMediaCastersStop(env.appInstance);
		Assert.assertEquals(1, caster.resets);
	}
}
