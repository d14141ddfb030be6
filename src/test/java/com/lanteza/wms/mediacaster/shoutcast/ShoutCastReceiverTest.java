package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.stream.StreamTestEnv;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ShoutCastReceiverTest
{
	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void bufferedMp3FramesLargerThanTheFirstAreKept()
	{
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.setAppInstance(env.appInstance);
		StreamTestEnv.PacketStream stream = new StreamTestEnv.PacketStream();
		receiver.setStream(stream);
		ShoutCastReceiver.FrameReceiver frames = receiver.new FrameReceiver();

		// a 32 kbit/s first frame, then three 320 kbit/s frames: four frames make one buffered packet
		frames.onFrameMP3(32000, 1152, 2, new byte[4], new byte[] {0x2f}, new byte[104]);
		for (int i = 0; i < 3; i++)
			frames.onFrameMP3(32000, 1152, 2, new byte[4], new byte[] {0x2f}, new byte[1440]);

		Assert.assertEquals(4 * 4 + 104 + 3 * 1440, stream.getLastPacket().getSize());
	}

	@Test
	public void failedReconnectStillLetsTheWatchdogRun() throws Exception
	{
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		Field scheduled = ShoutCastReceiver.class.getDeclaredField("reconnectScheduled");
		scheduled.setAccessible(true);
		scheduled.setBoolean(receiver, true);

		// the reconnect wait is interrupted
		Thread.currentThread().interrupt();
		receiver.new Reconnector(receiver).run();
		Thread.interrupted();

		receiver.doWatchdog();
		Assert.assertEquals(1, receiver.getStreamTimeoutReason());
	}
}
