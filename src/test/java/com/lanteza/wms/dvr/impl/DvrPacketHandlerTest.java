package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrTestEnv;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A live stream's packets cut into chunks as the DVR recorder has them cut. The recorder itself is refused
 * without a licence, so its packet handler is driven here directly, writing to a writer that notes the chunks.
 */
public class DvrPacketHandlerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class Chunk
	{
		long start;
		long end = -1;
		int codecs;
		List<Long> video = new ArrayList<Long>();
		List<Long> audio = new ArrayList<Long>();
	}

	static class Writer implements IDvrPacketWriter
	{
		List<Chunk> chunks = new ArrayList<Chunk>();

		public boolean canRecordAudio()
		{
			return true;
		}

		public boolean canRecordVideo()
		{
			return true;
		}

		public boolean canRecordData()
		{
			return false;
		}

		public void setCodecInfoAudio(MediaCodecInfoAudio info)
		{
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo info)
		{
		}

		public void sendOnMetadata(long timecode, AMFPacket packet)
		{
		}

		public void startChunk(int mode, int videoCodec, int audioCodec, long start, long utc)
		{
			Chunk chunk = new Chunk();
			chunk.start = start;
			chunk.codecs = mode * 10000 + videoCodec * 100 + audioCodec;
			chunks.add(chunk);
		}

		public void endChunk(long end, long utc)
		{
			chunks.get(chunks.size() - 1).end = end;
		}

		public void addToChunk(DvrPacketHolder holder)
		{
			Chunk chunk = chunks.get(chunks.size() - 1);
			if (holder.getType() == 9)
				chunk.video.add(holder.getPacketTimecode());
			else
			{
				for (DvrPacketHolder packet : holder.getHolders())
					chunk.audio.add(packet.getPacketTimecode());
			}
		}
	}

	@Test
	public void packetsAreCutIntoChunksAtKeyFrames() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(env.appInstance.getStreams(), 1, null);
		stream.setName("cam1");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		Writer writer = new Writer();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(writer);
		handler.initCapabilities(true, true, false);
		handler.startStream(stream);

		// AAC config, then audio and AVC video every 40 ms, a key frame every second; video starts on a key frame
		handler.handlePacket(stream, new DvrAMFPacket(DvrTestEnv.packet(8, 0, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}), 1000));
		for (long t = 0; t < 5000; t += 40)
		{
			handler.handlePacket(stream, new DvrAMFPacket(DvrTestEnv.packet(8, t, 40, new byte[] {(byte)0xAF, 1, 0x21, 0}), 1000 + t));
			if (t >= 200)
				handler.handlePacket(stream, new DvrAMFPacket(DvrTestEnv.packet(9, t, 40, new byte[] {(byte)(t % 1000 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0}), 1000 + t));
		}

		// chunks of more than 1.5 s break on the next key frame: 0-2000, 2000-4000, 4000- (still open)
		Assert.assertEquals(3, writer.chunks.size());
		long[] starts = {0, 2000, 4000};
		long[] ends = {2000, 4000, -1};
		for (int i = 0; i < 3; i++)
		{
			Assert.assertEquals(10000 + 700 + 10, writer.chunks.get(i).codecs);
			Assert.assertEquals(starts[i], writer.chunks.get(i).start);
			Assert.assertEquals(ends[i], writer.chunks.get(i).end);
		}

		// video from the first key frame on, each frame once, in the chunk it falls in
		long expected = 1000;
		for (Chunk chunk : writer.chunks)
		{
			for (long t : chunk.video)
			{
				Assert.assertEquals(expected, t);
				expected += 40;
			}
			if (chunk.end > 0)
				Assert.assertEquals(chunk.end, expected);
		}
		Assert.assertEquals(5000, expected);

		// audio goes in groups of three, each packet once, in order
		List<Long> audio = new ArrayList<Long>();
		for (Chunk chunk : writer.chunks)
		{
			Assert.assertEquals(0, chunk.audio.size() % 3);
			audio.addAll(chunk.audio);
		}
		for (int i = 0; i < audio.size(); i++)
			Assert.assertEquals(i * 40, (long)audio.get(i));
	}

	@Test
	public void anAacOnlyStreamKeepsVideoOutOfItsChunks() throws Exception
	{
		DvrTestEnv env = new DvrTestEnv(folder.newFolder(), 0);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(env.appInstance.getStreams(), 1, null);
		stream.setName("cam1");
		stream.setPublishAudioCodecId(10);

		Writer writer = new Writer();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(writer);
		handler.initCapabilities(true, true, false);
		handler.setWaitForCodecTime(500);
		handler.startStream(stream);

		// no video announced: after 0.5 s the stream records as audio only; key frames come later
		handler.handlePacket(stream, new DvrAMFPacket(DvrTestEnv.packet(8, 0, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}), 1000));
		for (long t = 0; t < 5000; t += 40)
		{
			handler.handlePacket(stream, new DvrAMFPacket(DvrTestEnv.packet(8, t, 40, new byte[] {(byte)0xAF, 1, 0x21, 0}), 1000 + t));
			if (t >= 1000 && t % 400 == 0)
				handler.handlePacket(stream, new DvrAMFPacket(DvrTestEnv.packet(9, t, 40, new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0}), 1000 + t));
		}

		Assert.assertFalse(writer.chunks.isEmpty());
		for (Chunk chunk : writer.chunks)
			Assert.assertEquals(0, chunk.video.size());
	}
}
