package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.TestMedia;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.RecordingVODListener;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRawBytes;

import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A VOD chunk filled from the packets a media reader read for it (each held with its 90 kHz timestamp, as the readers hold them).
 */
public class LiveStreamPacketizerCupertinoChunkerTest
{
	/**
	 * Fresh per test. chunk() registers the listener, so each test calls chunk() once.
	 */
	private HTTPStreamerApplicationContextCupertinoStreamer appCtx = new HTTPStreamerApplicationContextCupertinoStreamer();
	private RecordingVODListener listener = new RecordingVODListener();
	private HTTPStreamerCupertinoIndexFile index = new HTTPStreamerCupertinoIndexFile();
	private List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

	private void add(AMFPacket packet)
	{
		// Each holder keeps the 90 kHz timestamp, the millisecond timecode times 90.
		packets.add(new CupertinoPacketHolder(packet, packet.getAbsTimecode() * 90));
	}

	// 1 s of media from 30 s on: configs, a key frame, 4 inter frames, 7 AAC frames and a data packet
	private LiveStreamPacketizerCupertinoChunk chunk()
	{
		appCtx.addVODActionListener(listener);
		add(TestMedia.packet(18, 30000, new byte[]{2, 0, 1, 'x'}));
		add(TestMedia.avcConfigPacket(30000));
		add(TestMedia.aacConfigPacket(30000));
		// Video every 200 ms up to 30800 and AAC every 140 ms up to 30840. A second data packet at
		// 30400 comes after the third AAC frame.
		for (int i = 0; i < 7; i++)
		{
			if (i < 5)
				add(i == 0 ? TestMedia.keyFrame(30000, 200) : TestMedia.interFrame(30000 + i * 200, 60));
			if (i == 2)
				add(TestMedia.packet(18, 30400, new byte[]{2, 0, 1, 'y'}));
			add(TestMedia.aacPacket(30000 + i * 140, 30));
		}
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(4);
		chunk.setStartTimecode(30000);
		chunk.setDuration(1000);
		return chunk;
	}

	private static ID3Frames frames(String text)
	{
		ID3Frames frames = new ID3Frames();
		ID3V2FrameRawBytes frame = new ID3V2FrameRawBytes("TXXX");
		// A TXXX body begins with one encoding byte, here 0.
		frame.deserializeBody(("\0" + text).getBytes(), 0, 1 + text.length());
		frames.putFrame(frame);
		return frames;
	}

	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void vodChunkBecomesTransportStream()
	{
		LiveStreamPacketizerCupertinoChunk chunk = chunk();
		new LiveStreamPacketizerCupertinoChunker().fillChunk(appCtx, index, null, false, chunk, packets, 7, 10, frames("head"), frames("foot"), null);

		Assert.assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		Assert.assertEquals(5, chunk.getVideoCount());
		Assert.assertEquals(1, chunk.getVideoKeyCount());
		Assert.assertEquals(7, chunk.getAudioCount());
		Assert.assertEquals(Arrays.asList("data:false:30000", "data:true:30400"), listener.events);

		TSReader ts = new TSReader().read(bytes(chunk));
		Assert.assertEquals(0, ts.units.get(0).pid);
		Assert.assertEquals(0x100, ts.units.get(1).pid);
		List<TSReader.Unit> video = ts.units(0x101);
		Assert.assertEquals(5, video.size());
		Assert.assertTrue(video.get(0).randomAccess);
		for (int i = 0; i < 5; i++)
			Assert.assertEquals((30000 + i * 200) * 90L, video.get(i).pts());
		List<TSReader.Unit> audio = ts.units(0x102);
		// The seven AAC frames go out as three PES units. The first two hold three frames each, so
		// the second starts at 30000 + 3 × 140 = 30420.
		Assert.assertEquals(3, audio.size());
		Assert.assertEquals(30000 * 90L, audio.get(0).pts());
		Assert.assertEquals(30420 * 90L, audio.get(1).pts());
		// 37 = 7 byte ADTS header + 30 frame bytes.
		Assert.assertEquals(3 * 37, audio.get(0).payload().length);

		// header tag, the data packet after the key frame, footer tag at the chunk's end
		List<TSReader.Unit> data = ts.units(0x103);
		// The header tag, the two data packets and the footer tag.
		Assert.assertEquals(4, data.size());
		Assert.assertEquals(30000 * 90L, data.get(0).pts());
		Assert.assertArrayEquals(frames("head").serialize(true, false, 0), data.get(0).payload());
		Assert.assertEquals(30400 * 90L, data.get(2).pts());
		// The footer is stamped at start plus duration: 30000 + 1000 = 31000.
		Assert.assertEquals(31000 * 90L, data.get(3).pts());
		Assert.assertArrayEquals(frames("foot").serialize(true, false, 0), data.get(3).payload());
	}

	// an audio rendition of the same packets (data packets left out): packed AAC behind an ID3 timestamp tag, video left out
	@Test
	public void audioOnlyRenditionIsPackedAAC()
	{
		LiveStreamPacketizerCupertinoChunk chunk = chunk();
		// Removing from the end keeps the remaining indexes valid.
		for (int i = packets.size() - 1; i >= 0; i--)
			if (packets.get(i).getPacket().getType() == 18)
				packets.remove(i);
		new LiveStreamPacketizerCupertinoChunker().fillChunk(appCtx, index, null, true, chunk, packets, 7, 10, null, null, null);

		Assert.assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		Assert.assertEquals(0, chunk.getVideoCount());
		byte[] data = bytes(chunk);
		// The tag carries the first frame's 90 kHz timestamp.
		byte[] tag = CupertinoTSPacketizer.getAudioID3TagHeader(30000 * 90L, 10, null, false);
		Assert.assertArrayEquals(tag, Arrays.copyOf(data, tag.length));
		int pos = tag.length;
		for (int i = 0; i < 7; i++)
		{
			Assert.assertEquals(0xFF, data[pos] & 0xFF);
			Assert.assertEquals(0xF1, data[pos + 1] & 0xFF);
			pos += 37;
		}
		// Only seven 37 byte ADTS frames follow the tag.
		Assert.assertEquals(data.length, pos);
	}
}
