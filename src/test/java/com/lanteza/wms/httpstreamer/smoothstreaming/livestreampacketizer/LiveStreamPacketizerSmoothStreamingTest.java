package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.TestMedia;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.StreamTestEnv.PacketStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Smooth streaming live: 10 fps video with a key frame every 2 s and AAC every 23 ms, fed to the packetizer as the
 * stream map creates it. Fragments are cut and queued for repeaters; their moof headers are built only with two
 * fragments of read-ahead and then stop at the hidden MP4 box types (MP4FragmentWriter), so the finished fragments
 * and the manifest are followed here as a repeater edge gets them: the origin's holders plus a header.
 */
public class LiveStreamPacketizerSmoothStreamingTest
{
	/**
	 * Each test gets its own environment, and tearDown closes it, so packetizer definitions added
	 * by create never carry over.
	 */
	private StreamTestEnv env = new StreamTestEnv();

	@After
	public void tearDown()
	{
		env.close();
	}

	/**
	 * Registers the packetizer class under the name given, then has the stream map create it for
	 * cam1. The origin and the edge differ only by that name.
	 */
	private LiveStreamPacketizerSmoothStreaming create(String name)
	{
		env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(name, new LiveStreamPacketizerItem(name, LiveStreamPacketizerSmoothStreaming.class.getName()));
		return (LiveStreamPacketizerSmoothStreaming)env.streams.getLiveStreamPacketizer("cam1", name, true);
	}

	/**
	 * Sends 10 s of live input: video every 100 ms, with a key frame at each multiple of 2000 ms,
	 * so five fragments start at 0, 2, 4, 6 and 8 s. AAC frames follow every 23 ms, each batch
	 * reaching up to the next video frame.
	 */
	private LiveStreamPacketizerSmoothStreaming origin()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = create("smoothstreamingpacketizer");
		PacketStream stream = new PacketStream();
		stream.init(env.streams, 1, null);
		stream.setName("cam1");
		packetizer.internalStartStream(stream);
		// Both codec configs go in before any frame, as a live source sends them.
		packetizer.internalHandlePacket(stream, TestMedia.avcConfigPacket(0));
		packetizer.internalHandlePacket(stream, TestMedia.aacConfigPacket(0));
		long audio = 0;
		for (long v = 0; v < 10000; v += 100)
		{
			packetizer.internalHandlePacket(stream, v % 2000 == 0 ? TestMedia.keyFrame(v, 300) : TestMedia.interFrame(v, 100));
			for (; audio < v + 100; audio += 23)
				packetizer.internalHandlePacket(stream, TestMedia.aacPacket(audio, 50));
		}
		return packetizer;
	}

	@Test
	public void liveStreamIsCutIntoFragmentsAtKeyFrames()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = origin();

		List<SmoothStreamingRepeaterHolder> video = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterVideoItems(video, -1);
		Assert.assertEquals(SmoothStreamingRepeaterHolder.REPEATER_CLEAR, video.get(0).getRepeaterType());
		// Index 0 is the clear holder, so the first fragment's start holder is at 1.
		int pos = 1;
		for (int fragment = 0; fragment < 4; fragment++)
		{
			// Times are in 100 ns units, so 2 s is 20000000 and one 100 ms frame is 1000000.
			long start = fragment * 20000000L;
			SmoothStreamingRepeaterHolder item = video.get(pos++);
			Assert.assertEquals(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, item.getRepeaterType());
			Assert.assertEquals(fragment, item.getFragmentId());
			Assert.assertEquals(start, item.getStartTime());
			for (int frame = 0; frame < 20; frame++)
			{
				SmoothStreamingMediaPacket packet = video.get(pos++).getMediaPacket();
				Assert.assertEquals(start + frame * 1000000L, packet.getTimecode());
				// Frame type 1 is the key frame at each fragment start; the other 19 frames are
				// type 2.
				Assert.assertEquals(frame == 0 ? 1 : 2, packet.getFrameType());
				byte[] flv = (frame == 0 ? TestMedia.keyFrame(0, 300) : TestMedia.interFrame(0, 100)).getData();
				// The packet holds the FLV payload less its 5 byte video tag header.
				Assert.assertArrayEquals(Arrays.copyOfRange(flv, 5, flv.length), packet.getFragmentList().toByteArray());
			}
			item = video.get(pos++);
			Assert.assertEquals(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT, item.getRepeaterType());
			Assert.assertEquals(start, item.getStartTime());
			Assert.assertEquals(start + 20000000L, item.getEndTime());
		}
		// No key frame follows 8 s, so the fifth fragment is started and holds its 20 frames but
		// is never ended. That gives pos + 21 items.
		Assert.assertEquals(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, video.get(pos).getRepeaterType());
		Assert.assertEquals(pos + 21, video.size());
		// The list's last sequence is the sequence of the newest queued holder.
		Assert.assertEquals(video.get(video.size() - 1).getSequence(), packetizer.getRepeaterVideoLastSeqence());

		// audio fragments close on the first frame past 2 s, each frame without its FLV header
		List<SmoothStreamingRepeaterHolder> audio = new ArrayList<SmoothStreamingRepeaterHolder>();
		packetizer.getRepeaterAudioItems(audio, -1);
		// Index 0 is clear and 1 is the start holder, so 2 is the first AAC frame without its 2
		// byte header.
		Assert.assertArrayEquals(Arrays.copyOfRange(TestMedia.aacPacket(0, 50).getData(), 2, 52), audio.get(2).getMediaPacket().getFragmentList().toByteArray());
		// The 87 frames at 0 to 1978 ms sit at indexes 2 to 88. The frame at 87 * 23 = 2001 ms
		// closes the fragment, so its end time is 20010000.
		Assert.assertEquals(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET, audio.get(1 + 87).getRepeaterType());
		Assert.assertEquals(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT, audio.get(2 + 87).getRepeaterType());
		Assert.assertEquals(20010000L, audio.get(2 + 87).getEndTime());
	}

	@Test
	public void edgeServesFragmentsAndManifest() throws Exception
	{
		List<SmoothStreamingRepeaterHolder> video = new ArrayList<SmoothStreamingRepeaterHolder>();
		origin().getRepeaterVideoItems(video, -1);
		// The edge is a second packetizer, registered under another name, that only receives what
		// the origin queued.
		LiveStreamPacketizerSmoothStreaming edge = create("smoothstreamingrepeater");
		edge.setRepeaterEdge(true);

		SmoothStreamingMediaInfoVideo mediaInfo = new SmoothStreamingMediaInfoVideo();
		mediaInfo.setVideoWidth(320);
		mediaInfo.setVideoHeight(240);
		for (SmoothStreamingRepeaterHolder item : video)
		{
			// Each holder goes through the byte layout and back, as the edge would receive it.
			SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolderTest.travel(item);
			switch (holder.getRepeaterType())
			{
				case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
					edge.startFragmentVideo(holder.getStartTime());
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:
					edge.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
					edge.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
					// The header is made by hand as an 8 byte box whose last byte is the fragment
					// id. That way the served bytes show which fragment got which header.
					SmoothStreamingRepeaterHolder header = new SmoothStreamingRepeaterHolder();
					header.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER);
					header.setType(9);
					header.setStartTime(holder.getStartTime());
					header.setMediaInfoVideo(mediaInfo);
					header.setFragmentHeader(new SmoothStreamingFragmentHeader());
					header.getFragmentHeader().setHeaderData(new PacketFragment(new byte[]{0, 0, 0, 8, 0, 0, 0, (byte)holder.getFragmentId()}));
					header = SmoothStreamingRepeaterHolderTest.travel(header);
					edge.setFragmentVideoHeader(header.getStartTime(), header.getFragmentHeader(), header.getMediaInfoVideo());
					break;
			}
		}

		// Only the four ended fragments of 2 s count: 8000 ms.
		Assert.assertEquals(8000, edge.getPlaylistDuration());
		Assert.assertTrue(edge.testPlaylistDuration(8000));
		Assert.assertFalse(edge.testPlaylistDuration(8001));
		Assert.assertTrue(edge.isXMLIsVideo());
		Assert.assertFalse(edge.isXMLIsAudio());

		// 40000000 is fragment 2's start, so its header ends in 2.
		PacketFragmentList fragment = edge.getVideoPacket(40000000L, false);
		byte[] bytes = fragment.toByteArray();
		Assert.assertArrayEquals(new byte[]{0, 0, 0, 8, 0, 0, 0, 2}, Arrays.copyOf(bytes, 8));
		byte[] key = TestMedia.keyFrame(0, 300).getData();
		Assert.assertArrayEquals(Arrays.copyOfRange(key, 5, key.length), Arrays.copyOfRange(bytes, 8, 8 + key.length - 5));
		// 8 header bytes, then the key frame and 19 inter frames at their size plus 4 each: 8 +
		// 304 + 19 * 104 = 2288.
		Assert.assertEquals(8 + 300 + 4 + 19 * (100 + 4), bytes.length);
		// Without the flag only an exact start time matches.
		Assert.assertNull(edge.getVideoPacket(40000001L, false));
		// With the flag, a time past a start gives the next fragment, here the one at 6 s.
		Assert.assertSame(edge.getVideoPacket(60000000L, false).getFragments().get(0), edge.getVideoPacket(40000001L, true).getFragments().get(0));
		// The last argument steps that many fragments past the one found.
		Assert.assertSame(edge.getVideoPacket(60000000L, false).getFragments().get(0), edge.getVideoPacket(40000000L, false, 1).getFragments().get(0));

		// the manifest's samples as far as the hidden tags allow: each fragment's start, the last one with its duration
		String[] samples = edge.getXMLSamplesVideo().split("\n");
		// There is one sample per ended fragment.
		Assert.assertEquals(4, samples.length);
		for (int i = 0; i < 3; i++)
			Assert.assertTrue(samples[i].contains("" + i * 20000000L));
		// The newest sample carries its start and then its duration, 60000000 and 20000000.
		Assert.assertTrue(samples[3].contains("60000000" + "20000000"));
		// The width comes from the media info sent with each header.
		Assert.assertTrue(edge.getXMLQualityLevelVideo().contains("320"));
	}
}
