package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.TestMedia;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRawBytes;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.StreamTestEnv.PacketStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A live H.264/AAC stream fed to the HLS packetizer as the stream map creates it: 10 fps video with a key frame
 * every 2 s and AAC frames every 23 ms, cut into 10 s chunks of MPEG-TS.
 */
public class LiveStreamPacketizerCupertinoTest
{
	/**
	 * Created anew per test, and tearDown closes it.
	 */
	private StreamTestEnv env = new StreamTestEnv();
	private PacketStream stream = new PacketStream();

	@After
	public void tearDown()
	{
		env.close();
	}

	private LiveStreamPacketizerCupertino create(int videoCodec, int audioCodec)
	{
		env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("cupertinostreamingpacketizer", new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)env.streams.getLiveStreamPacketizer("cam1", "cupertinostreamingpacketizer", true);
		stream.init(env.streams, 1, null);
		stream.setName("cam1");
		stream.setPublishVideoCodecId(videoCodec);
		stream.setPublishAudioCodecId(audioCodec);
		packetizer.internalStartStream(stream);
		return packetizer;
	}

	private void feed(LiveStreamPacketizerCupertino packetizer, long duration, boolean video)
	{
		if (video)
			packetizer.internalHandlePacket(stream, TestMedia.avcConfigPacket(0));
		packetizer.internalHandlePacket(stream, TestMedia.aacConfigPacket(0));
		long audio = 0;
		// Video every 100 ms with a key frame every 2000 ms (every 20th frame), plus one data
		// packet at 5000 ms.
		for (long v = 0; v < duration; v += 100)
		{
			if (video)
				packetizer.internalHandlePacket(stream, v % 2000 == 0 ? TestMedia.keyFrame(v, 300) : TestMedia.interFrame(v, 100));
			if (v == 5000)
				packetizer.internalHandlePacket(stream, TestMedia.packet(18, v, new byte[]{2, 0, 4, 't', 'e', 's', 't'}));
			// AAC every 23 ms up to the next video time.
			for (; audio < v + 100; audio += 23)
				packetizer.internalHandlePacket(stream, TestMedia.aacPacket(audio, 50));
		}
	}

	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void liveStreamBecomesTransportStreamChunksAndAPlaylist()
	{
		LiveStreamPacketizerCupertino packetizer = create(7, 10);
		packetizer.setDataHandler(new IHTTPStreamerCupertinoLivePacketizerDataHandler()
		{
			public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames)
			{
				ID3V2FrameRawBytes frame = new ID3V2FrameRawBytes("TXXX");
				frame.deserializeBody(new byte[]{0, 'o', 'k'}, 0, 3);
				id3Frames.putFrame(frame);
			}
		});
		feed(packetizer, 30000, true);

		// Chunk numbering starts at 1, and media_3 is still open after 30 s.
		Assert.assertNull(packetizer.getChunkByFilename("media_0.ts"));
		Assert.assertNull("the third chunk is still open", packetizer.getChunkByFilename("media_3.ts"));
		for (int index = 1; index <= 2; index++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_" + index + ".ts");
			Assert.assertEquals((index - 1) * 10000, chunk.getStartTimecode());
			Assert.assertEquals(10000, chunk.getDuration());
			Assert.assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
			// 10 s at 100 ms gives 100 frames, 5 of them keys. 435 AAC frames (one every 23 ms)
			// give 145 PES units of three.
			Assert.assertEquals(100, chunk.getVideoCount());
			Assert.assertEquals(5, chunk.getVideoKeyCount());
			Assert.assertEquals(145, chunk.getAudioCount());
			// getSize must equal the sum of the blocks.
			Assert.assertEquals(bytes(chunk).length, chunk.getSize());
		}

		TSReader ts = new TSReader().read(bytes(packetizer.getChunkByFilename("media_1.ts")));
		Assert.assertEquals(0, ts.units.get(0).pid);
		Assert.assertEquals(0x100, ts.units.get(1).pid);
		List<TSReader.Unit> video = ts.units(0x101);
		Assert.assertEquals(100, video.size());
		for (int i = 0; i < video.size(); i++)
		{
			// 100 ms × 90 = 9000 per frame. Every video PES carries a PCR equal to its PTS.
			Assert.assertEquals(i * 9000L, video.get(i).pts());
			Assert.assertEquals(i * 9000L, video.get(i).pcr);
			Assert.assertEquals(i % 20 == 0, video.get(i).randomAccess);
		}
		Assert.assertEquals(145, ts.units(0x102).size());
		List<TSReader.Unit> data = ts.units(0x103);
		Assert.assertEquals(1, data.size());
		Assert.assertEquals(5000 * 90L, data.get(0).pts());

		// the playlist as far as its hidden tags allow: version, type, target duration, media sequence, then duration and name of each chunk
		String[] lines = packetizer.getPlaylistStr().split("\n");
		// Four header lines plus two per chunk: 4 + 2 × 2 = 8.
		Assert.assertEquals(8, lines.length);
		Assert.assertTrue(lines[0].endsWith("3"));
		Assert.assertTrue(lines[2].endsWith("10"));
		// Media sequence 1, the number of the first chunk.
		Assert.assertTrue(lines[3].endsWith("1"));
		for (int index = 1; index <= 2; index++)
		{
			Assert.assertTrue(lines[2 + 2 * index].contains("10"));
			Assert.assertTrue(lines[3 + 2 * index].contains("" + index));
		}
		Assert.assertFalse(packetizer.isEmptyPlaylist());
		Assert.assertTrue(packetizer.getResolutionStr().startsWith("320"));
		Assert.assertTrue(packetizer.getResolutionStr().endsWith("240"));
	}

	// the repeater feed replays each chunk: start, its TS blocks, end; a reset clears the chunks and is queued once
	@Test
	public void repeaterItemsMirrorTheChunks()
	{
		LiveStreamPacketizerCupertino packetizer = create(7, 10);
		feed(packetizer, 21000, true);

		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		packetizer.getRepeaterItems(items, -1);
		// The last item's sequence matches getRepeaterLastSeqence, and the loop below checks there
		// are no gaps.
		Assert.assertEquals(items.get(items.size() - 1).getSequence(), packetizer.getRepeaterLastSeqence());
		for (int i = 0; i < items.size(); i++)
			Assert.assertEquals(items.get(0).getSequence() + i, items.get(i).getSequence());

		ByteArrayOutputStream replay = new ByteArrayOutputStream();
		boolean started = false;
		for (CupertinoRepeaterHolder item : items)
		{
			if (item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_START && item.getChunkId() == 1)
			{
				started = true;
				Assert.assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, item.getStreamMode());
				Assert.assertEquals(7, item.getVideoCodec());
				Assert.assertEquals(10, item.getAudioCodec());
			}
			else if (started && item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_TS)
			{
				Assert.assertEquals(1, item.getChunkId());
				CupertinoTSHolder holder = item.getHolder();
				replay.write(holder.getBlock(), holder.getOffset(), holder.getLen());
			}
			else if (started && item.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_END)
			{
				Assert.assertEquals(10000, item.getTimecode());
				break;
			}
		}
		// Replaying the TS holders of chunk 1, between its start and its end, must rebuild
		// media_1.ts exactly.
		Assert.assertArrayEquals(bytes(packetizer.getChunkByFilename("media_1.ts")), replay.toByteArray());

		List<CupertinoRepeaterHolder> tail = new ArrayList<CupertinoRepeaterHolder>();
		// The given sequence is included, so asking from the third last item returns the last
		// three.
		packetizer.getRepeaterItems(tail, items.get(items.size() - 3).getSequence());
		Assert.assertEquals(items.subList(items.size() - 3, items.size()), tail);

		long last = packetizer.getRepeaterLastSeqence();
		// Both resets together queue one RESET item, so the last sequence grows by one.
		packetizer.internalResetStream(stream);
		packetizer.resetStream();
		Assert.assertEquals(last + 1, packetizer.getRepeaterLastSeqence());
		tail.clear();
		packetizer.getRepeaterItems(tail, last + 1);
		Assert.assertEquals(CupertinoRepeaterHolder.REPEATER_RESET, tail.get(0).getRepeaterType());
		Assert.assertNull(packetizer.getChunkByFilename("media_1.ts"));
		Assert.assertTrue(packetizer.isEmptyPlaylist());
	}

	// AAC alone is cut by duration into packed audio: an ID3 timestamp tag, then ADTS frames
	@Test
	public void audioOnlyStreamBecomesPackedAACChunks()
	{
		LiveStreamPacketizerCupertino packetizer = create(-1, 10);
		feed(packetizer, 21000, false);

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.aac");
		Assert.assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		Assert.assertEquals(0, chunk.getVideoCount());
		List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		LiveStreamingCupertinoBlock first = blocks.get(0);
		// The first block is the ID3 timestamp tag, and the ADTS frames follow in the rest.
		Assert.assertEquals("ID3", new String(first.getBuffer(), first.getOffset(), 3));
		int frames = 0;
		for (LiveStreamingCupertinoBlock block : blocks.subList(1, blocks.size()))
		{
			byte[] data = block.getBuffer();
			// 57 = 7 byte ADTS header + 50 frame bytes.
			for (int pos = block.getOffset(); pos < block.getOffset() + block.getLen(); pos += 57, frames++)
			{
				Assert.assertEquals(0xFF, data[pos] & 0xFF);
				Assert.assertEquals(0xF1, data[pos + 1] & 0xFF);
			}
		}
		// Each counted audio unit holds three frames.
		Assert.assertEquals(3 * chunk.getAudioCount(), frames);
		// Cuts fall on 23 ms frame boundaries, so a chunk may run past 10 s but never ends before
		// it.
		Assert.assertTrue(chunk.getDuration() >= 10000);
	}
}
