package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.TestMedia;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * HDS fragments and bootstrap. A packetizer fed packets stops at startChunk (the fragment's box type is a hidden
 * string, so its header cannot be written); behind it, fragments are built as a repeater edge builds them: from the
 * origin's holders, serialized and deserialized as they travel.
 */
public class LiveStreamPacketizerSanJoseTest
{
	private StreamTestEnv env = new StreamTestEnv();
	private long sequence = 0;

	@After
	public void tearDown()
	{
		env.close();
	}

	private LiveStreamPacketizerSanJose create()
	{
		// Registering the definition under this name lets getLiveStreamPacketizer with create set
		// build a LiveStreamPacketizerSanJose.
		env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("sanjosestreamingrepeater", new LiveStreamPacketizerItem("sanjosestreamingrepeater", LiveStreamPacketizerSanJose.class.getName()));
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)env.streams.getLiveStreamPacketizer("cam1", "sanjosestreamingrepeater", true);
		packetizer.setRepeaterEdge(true);
		return packetizer;
	}

	/**
	 * The header and any data are joined into one buffer and deserialized, as they arrive at an
	 * edge. Every field the edge uses must therefore survive serialization.
	 */
	private static SanJoseRepeaterHolder travel(SanJoseRepeaterHolder holder)
	{
		SanJoseRepeaterHolderSerialized serialized = holder.serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());
		if (serialized.data != null)
			out.write(serialized.data, serialized.doffset, serialized.dlen);
		byte[] bytes = out.toByteArray();
		return SanJoseRepeaterHolder.deserialize(bytes, 0, bytes.length);
	}

	// one fragment from the origin: a key frame and an AAC frame as FLV tags, 4 s long
	private byte[] sendFragment(LiveStreamPacketizerSanJose edge, int chunkId, long start)
	{
		// The start holder names the same video codec 7 and audio codec 10 that the packet holders
		// below carry.
		SanJoseRepeaterHolder holder = travel(new SanJoseRepeaterHolder(sequence++, chunkId, 1, 7, 10, "", start, null));
		edge.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The key frame size 40 + chunkId differs per fragment, so a fragment whose bytes came
		// from another one fails the comparison.
		AMFPacket[] packets = {TestMedia.keyFrame(start, 40 + chunkId), TestMedia.aacPacket(start + 10, 20)};
		for (AMFPacket packet : packets)
		{
			SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, packet.getType(), packet.getType() == 9 ? 7 : 10, false, packet.getAbsTimecode());
			byte[] tag = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			expected.write(tag, 0, tag.length);
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(packet.getType(), packetHolder.getCodec(), tag, 0, tag.length, packet.getAbsTimecode());
			tsHolder.setKey(packet.getType() == 9);
			holder = travel(new SanJoseRepeaterHolder(sequence++, chunkId, tsHolder));
			// The key flag must survive travel, because the edge counts key frames from it.
			Assert.assertEquals(packet.getType() == 9, holder.getHolder().isKey());
			edge.addToChunkTS(holder.getHolder());
		}

		// The end holder's timecode is start + 4000, which makes every fragment 4000 ms long.
		holder = travel(new SanJoseRepeaterHolder(sequence++, chunkId, start + 4000));
		edge.endChunkTS(holder.getTimecode());
		return expected.toByteArray();
	}

	@Test
	public void fragmentsAndBootstrapAreBuiltFromTheOriginsHolders()
	{
		LiveStreamPacketizerSanJose edge = create();
		Assert.assertFalse(edge.isPlaylistReady());
		List<byte[]> sent = new ArrayList<byte[]>();
		for (int chunkId = 1; chunkId <= 6; chunkId++)
			sent.add(sendFragment(edge, chunkId, 20000 + chunkId * 4000));

		Assert.assertTrue(edge.isPlaylistReady());
		// The chunk range is inclusive, covering ids 1 to 6.
		Assert.assertArrayEquals(new long[]{1, 6}, edge.getChunkRange());
		for (int chunkId = 1; chunkId <= 6; chunkId++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = edge.getChunkByIndex(chunkId);
			Assert.assertEquals(20000 + chunkId * 4000, chunk.getStartTimecode());
			Assert.assertEquals(4000, chunk.getDuration());
			Assert.assertEquals(1, chunk.getVideoKeyCount());
			Assert.assertEquals(1, chunk.getAudioCount());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
				out.write(block.getBuffer(), block.getOffset(), block.getLen());
			Assert.assertArrayEquals(sent.get(chunkId - 1), out.toByteArray());
		}

		// the bootstrap as far as its hidden box types allow: its size, and the fragment run entries it ends with
		Assert.assertEquals(6, edge.getABSTBoostrapVersion());
		byte[] abst = edge.getABSTFullData();
		// The first 4 bytes hold the total size of the bootstrap.
		Assert.assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// The bootstrap ends with 5 entries of 16 bytes each: a 4-byte fragment id, an 8-byte
		// start timecode and a 4-byte duration. Their count is the 4-byte value just before them.
		int entries = abst.length - 5 * 16;
		Assert.assertEquals(5, BufferUtils.byteArrayToInt(abst, entries - 4, 4));
		for (int i = 0; i < 5; i++)
		{
			// The entries cover fragments 2 to 6, not fragment 1.
			int chunkId = 2 + i;
			Assert.assertEquals(chunkId, BufferUtils.byteArrayToInt(abst, entries + i * 16, 4));
			Assert.assertEquals(20000 + chunkId * 4000, BufferUtils.byteArrayToLong(abst, entries + i * 16 + 4, 8));
			Assert.assertEquals(4000, BufferUtils.byteArrayToInt(abst, entries + i * 16 + 12, 4));
		}

		// the repeater feed an edge passes on keeps the last fragments
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		edge.getRepeaterItemsSanJose(items, -1);
		// The repeater items, like the bootstrap, begin at fragment 2. They end with a
		// REPEATER_END holder whose sequence is the last one the edge reports.
		Assert.assertEquals(2, items.get(0).getChunkId());
		Assert.assertEquals(SanJoseRepeaterHolder.REPEATER_END, items.get(items.size() - 1).getRepeaterType());
		Assert.assertEquals(items.get(items.size() - 1).getSequence(), edge.getRepeaterLastSeqence());
	}

	// a packetizer holding a key (set here as init sets it from the key file, whose keys are hidden) creates and inits
	// its encryptor as a fragment starts: the encryptor's first init registers the provider; the fragment's box type
	// (hidden) stops startChunk right after, as the cipher name (hidden) stops the encryptor's init
	@Test
	public void fragmentStartInitsTheEncryptor() throws Exception
	{
		env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("sanjosestreamingpacketizer", new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)env.streams.getLiveStreamPacketizer("cam1", "sanjosestreamingpacketizer", true);
		Field encInfo = LiveStreamPacketizerSanJose.class.getDeclaredField("encInfo");
		encInfo.setAccessible(true);
		// encInfo is private and is normally filled in by init. Setting it by reflection gives the
		// packetizer a 16-byte key without calling init.
		encInfo.set(packetizer, new SanJoseEncInfo("", new byte[16], ""));

		// initProvider is static and is set true first, so reading false afterwards proves the
		// encryptor's init ran and cleared it.
		SanJoseEncryptor.initProvider = true;
		try
		{
			// Only ArrayIndexOutOfBoundsException is caught. Any other exception from startChunk
			// fails the test.
			packetizer.startChunk(LiveStreamPacketizerSanJose.STREAMMODE_TS, 9, 8, 0);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
		Assert.assertFalse(SanJoseEncryptor.initProvider);
	}

	// an FLV tag: type, 24 bit size, 24 bit timestamp with its upper byte after it, stream id 0, data, previous tag size
	@Test
	public void packetHolderBecomesAnFLVTag()
	{
		AMFPacket packet = TestMedia.aacPacket(0, 3);
		// Timecode 0x12345678 is written as its lower 24 bits 0x345678, followed by the upper byte
		// 0x12. The 5 data bytes give a size of 5 and a previous tag size of 11 + 5 = 16.
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 8, 10, false, 0x12345678L));
		Assert.assertArrayEquals(TestMedia.concat(new byte[]{8, 0, 0, 5, 0x34, 0x56, 0x78, 0x12, 0, 0, 0}, packet.getData(), new byte[]{0, 0, 0, 16}), tag);
		Assert.assertNull(SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(new AMFPacket(8, 1, 0), 8, 10, false, 0)));
	}
}
