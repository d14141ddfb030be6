package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.StreamTestEnv.PacketStream;

import java.io.ByteArrayOutputStream;

import org.junit.Assert;
import org.junit.Test;

public class StreamUtilsTest
{
	// a packet of another stream on a chunk channel in use gets a full header with its absolute timecode
	@Test
	public void packetOfAnotherStreamOnAChannelInUseCarriesItsAbsoluteTimecode()
	{
		StreamTestEnv env = new StreamTestEnv();
		PacketStream first = new PacketStream();
		first.init(env.streams, 1, null);
		PacketStream second = new PacketStream();
		second.init(env.streams, 2, null);
		AMFObj channel = new AMFObj(4, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		StreamUtils.packetOutput(out, first, first.add(8, 1000, 1), 1000, channel, new byte[12], 128, false);
		out.reset();
		StreamUtils.packetOutput(out, second, second.add(8, 1500, 1), 1500, channel, new byte[12], 128, false);

		byte[] header = out.toByteArray();
		Assert.assertEquals(0, header[0] & 0xC0);
		Assert.assertEquals(1500, ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff));
	}
}
