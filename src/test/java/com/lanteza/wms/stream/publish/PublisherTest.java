package com.lanteza.wms.stream.publish;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.StreamTestEnv.PacketStream;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class PublisherTest
{
	private StreamTestEnv env = new StreamTestEnv();

	public PublisherTest()
	{
		// The "packets" type keeps what is published, so getPlayPackets can read it back.
		env.addStreamType("packets", PacketStream.class, null);
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	private Publisher publisher(String name)
	{
		Publisher publisher = Publisher.createInstance(env.appInstance);
		publisher.setStreamType("packets");
		publisher.publish(name);
		return publisher;
	}

	@Test
	public void publishPutsPacketsIntoANamedStream()
	{
		Publisher publisher = publisher("cam1");
		IMediaStream stream = publisher.getStream();
		Assert.assertSame(stream, env.streams.getStream("cam1"));
		Assert.assertTrue(stream.isOpen());
		Assert.assertFalse(stream.isPlay());

		publisher.addVideoData(new byte[]{0x12, 1, 2}, 100);
		// Offset 1 with length 3 takes {3, 4, 5}; the leading 0x2F is left out.
		publisher.addAudioData(new byte[]{0x2F, 3, 4, 5, 6}, 1, 3, 120);
		publisher.addDataData(new byte[]{2, 0, 1, 'x'}, 130);

		List<AMFPacket> packets = stream.getPlayPackets();
		Assert.assertEquals(3, packets.size());
		Assert.assertEquals(9, packets.get(0).getType());
		Assert.assertEquals(100, packets.get(0).getAbsTimecode());
		Assert.assertEquals(8, packets.get(1).getType());
		Assert.assertEquals(120, packets.get(1).getAbsTimecode());
		Assert.assertArrayEquals(new byte[]{3, 4, 5}, packets.get(1).getData());
		Assert.assertEquals(130, packets.get(2).getAbsTimecode());
		// The max timecode covers every type (130 comes from the data packet). The last audio
		// timecode is 120.
		Assert.assertEquals(130, publisher.getMaxTimecode());
		Assert.assertEquals(120, publisher.getLastAudioTimecode());

		publisher.unpublish();
		Assert.assertNull(env.streams.getStream("cam1"));
		Assert.assertFalse(stream.isOpen());
	}

	@Test
	public void liveProviderRepublishesAnotherStreamFromItsLastKeyFrame()
	{
		PacketStream source = new PacketStream();
		source.init(env.streams, 100, null);
		source.setName("src");
		source.add(9, 1000, 0x12, 1);
		source.add(8, 1010, 0x2F, 2);
		source.add(9, 1040, 0x12, 3);
		source.add(8, 1050, 0x2F, 4);

		Publisher publisher = publisher("copy");
		// 500 is the timecode the copy starts at; "src" names the source stream.
		PublishingProviderLive provider = new PublishingProviderLive(publisher, 500, "src");
		Assert.assertTrue(provider.play(publisher));

		PacketStream copy = (PacketStream)publisher.getStream();
		// Copying starts at the last 0x12 frame (1040), so 1000 and 1010 are skipped, and
		// everything starts at 500. 0x12 = 18 and 0x2F = 47.
		Assert.assertEquals("8@500[], 9@500[18, 3], 8@500[47, 4]", describe(copy.packets));

		source.add(9, 1080, 0x22, 5);
		source.add(8, 1090, 0x2F, 6);
		source.add(9, 1120, 0x12, 7);
		Assert.assertTrue(provider.play(publisher));
		// The next play goes on from there: 1090 becomes 540 and 1120 becomes 570. The 0x22 frame
		// at 1080 does not appear.
		Assert.assertEquals("8@540[47, 6], 9@570[18, 7]", describe(copy.packets.subList(3, copy.packets.size())));
	}

	/**
	 * Each packet is shown as type@timecode[bytes], with the bytes cut to getSize.
	 */
	private static String describe(List<AMFPacket> packets)
	{
		StringBuilder ret = new StringBuilder();
		for (AMFPacket packet : packets)
			ret.append(ret.length() > 0 ? ", " : "").append(packet.getType() + "@" + packet.getAbsTimecode() + Arrays.toString(Arrays.copyOf(packet.getData(), packet.getSize())));
		return ret.toString();
	}
}
