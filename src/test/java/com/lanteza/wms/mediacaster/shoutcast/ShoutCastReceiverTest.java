package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.stream.StreamTestEnv;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ShoutCastReceiverTest
{
	private StreamTestEnv env = new StreamTestEnv(1);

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

	@Test
	public void occasionalBadMp3FramesDoNotResetTheStream() throws Exception
	{
		final int[] resets = new int[1];
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			@Override
			public void forceReset()
			{
				resets[0]++;
			}
		};
		receiver.setAppInstance(env.appInstance);
		StreamTestEnv.PacketStream stream = new StreamTestEnv.PacketStream();
		receiver.setStream(stream);
		receiver.onData(ByteBuffer.wrap("ICY 200 OK\r\n\r\n".getBytes("ISO-8859-1")));

		// each chunk: a free-format frame header, which the decoder refuses, then 30 good 384-byte frames (128 kbit/s, 48 kHz)
		byte[] chunk = new byte[4 + 30 * 384];
		System.arraycopy(new byte[] {(byte)0xff, (byte)0xfb, 0x04, 0}, 0, chunk, 0, 4);
		for (int i = 4; i < chunk.length; i += 384)
			System.arraycopy(new byte[] {(byte)0xff, (byte)0xfb, (byte)0x94, 0}, 0, chunk, i, 4);
		for (int i = 0; i < 10; i++)
			receiver.onData(ByteBuffer.wrap(chunk));

		CountDownLatch handled = new CountDownLatch(1);
		env.vhost.getHandlerThreadPool().execute(handled::countDown);
		handled.await();
		Assert.assertFalse(stream.packets.isEmpty());
		Assert.assertEquals(0, resets[0]);
	}
}
