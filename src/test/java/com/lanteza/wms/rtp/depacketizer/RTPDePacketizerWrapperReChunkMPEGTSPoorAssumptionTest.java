package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumptionTest
{
	// transport stream packets with the given continuity counters, then the first tail bytes of one more
	static byte[] ts(int tail, int... continuities)
	{
		byte[] bytes = new byte[continuities.length * 188 + tail];
		for (int i = 0; i <= continuities.length && i * 188 < bytes.length; i++)
		{
			bytes[i * 188] = 0x47;
			if (i * 188 + 3 < bytes.length)
				bytes[i * 188 + 3] = (byte)(0x10 | (i < continuities.length ? continuities[i] : 0));
		}
		return bytes;
	}

	@Test
	public void aNewStartAfterALostPacketDropsThePartialChunk()
	{
		final List<byte[]> chunks = new ArrayList<byte[]>();
		IRTPDePacketizer recorder = (IRTPDePacketizer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IRTPDePacketizer.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("handleRTPPacket"))
				chunks.add(Arrays.copyOfRange((byte[])args[2], (Integer)args[3], (Integer)args[3] + (Integer)args[4]));
			return null;
		});
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption wrapper = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		wrapper.setDePacketizer(recorder);

		// one packet and a partial one, then (the rest being lost) a new start of two packets
		byte[] first = ts(100, 0);
		byte[] restart = ts(0, 5, 6);
		wrapper.handleRTPPacket(null, null, first, 0, first.length);
		wrapper.handleRTPPacket(null, null, restart, 0, restart.length);
		for (int i = 0; i < 40; i++)
			wrapper.handleRTPPacket(null, null, ts(0, 7), 0, 188);

		Assert.assertEquals(2, chunks.size());
		Assert.assertArrayEquals(Arrays.copyOf(first, 188), chunks.get(0));
		Assert.assertArrayEquals(restart, chunks.get(1));
	}
}
