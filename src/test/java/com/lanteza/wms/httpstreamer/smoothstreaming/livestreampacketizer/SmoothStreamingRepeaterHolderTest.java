package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Repeater holders as an origin sends them to an edge: a 2 byte info length, the info (version, repeater type,
 * media type, fragment id, start and end time, the type's fields) and the media packet or fragment header bytes.
 */
public class SmoothStreamingRepeaterHolderTest
{
	// writes a holder in that layout
	public static byte[] write(SmoothStreamingRepeaterHolder holder) throws IOException
	{
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(info);
		// Version byte 1.
		out.writeByte(1);
		out.writeByte(holder.getRepeaterType());
		out.writeByte(holder.getType());
		// Fragment id, start and end are three longs: the 24 bytes the key info and message tests
		// zero.
		out.writeLong(holder.getFragmentId());
		out.writeLong(holder.getStartTime());
		out.writeLong(holder.getEndTime());
		PacketFragmentList data = new PacketFragmentList();
		if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET)
		{
			SmoothStreamingMediaPacket packet = holder.getMediaPacket();
			out.writeByte(packet.getType());
			out.writeLong(packet.getTimecode());
			// CTTS travels as a 4 byte int.
			out.writeInt((int)packet.getCTTS());
			out.writeByte(packet.getFrameType());
			data = packet.getFragmentList();
		}
		else if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER)
		{
			// Video info wins over audio. With neither, a zero length block is written.
			byte[] mediaInfo = holder.getMediaInfoVideo() != null ? holder.getMediaInfoVideo().serialize() : (holder.getMediaInfoAudio() != null ? holder.getMediaInfoAudio().serialize() : new byte[0]);
			out.writeInt(mediaInfo.length);
			out.write(mediaInfo);
			data.addPacketFragment(holder.getFragmentHeader().getHeaderData());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Two byte big-endian info length, so the info stays under 65536 bytes.
		bytes.write(info.size() >> 8);
		bytes.write(info.size());
		info.writeTo(bytes);
		// The data bytes carry no length of their own; the reader takes everything after the info.
		for (IPacketFragment fragment : data.getFragments())
			bytes.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		return bytes.toByteArray();
	}

	/**
	 * A round trip through the wire form.
	 */
	public static SmoothStreamingRepeaterHolder travel(SmoothStreamingRepeaterHolder holder) throws IOException
	{
		byte[] bytes = write(holder);
		return SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length);
	}

	private static SmoothStreamingRepeaterHolder holder(int repeaterType, int type)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(repeaterType);
		holder.setType(type);
		holder.setFragmentId(3);
		holder.setStartTime(60000000L);
		holder.setEndTime(80000000L);
		return holder;
	}

	@Test
	public void mediaPacketHolder() throws IOException
	{
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(9);
		packet.setTimecode(61000000L);
		packet.setCTTS(400000);
		packet.setFrameType(2);
		// Only bytes 1, 2, 3 lie in the fragment's window at offset 2, so only they travel: size
		// 3.
		packet.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{9, 9, 1, 2, 3}, 2, 3));
		SmoothStreamingRepeaterHolder in = holder(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET, 9);
		in.setMediaPacket(packet);

		SmoothStreamingRepeaterHolder out = travel(in);
		Assert.assertEquals(SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET, out.getRepeaterType());
		Assert.assertEquals(9, out.getType());
		Assert.assertEquals(3, out.getFragmentId());
		Assert.assertEquals(60000000L, out.getStartTime());
		Assert.assertEquals(80000000L, out.getEndTime());
		SmoothStreamingMediaPacket outPacket = out.getMediaPacket();
		Assert.assertEquals(9, outPacket.getType());
		Assert.assertEquals(61000000L, outPacket.getTimecode());
		Assert.assertEquals(400000, outPacket.getCTTS());
		Assert.assertEquals(2, outPacket.getFrameType());
		Assert.assertEquals(3, outPacket.getSize());
		Assert.assertArrayEquals(new byte[]{1, 2, 3}, outPacket.getFragmentList().toByteArray());
	}

	// the media info travels in its own serialized form, the header bytes behind the info
	@Test
	public void fragmentHeaderHolders() throws IOException
	{
		SmoothStreamingMediaInfoVideo video = new SmoothStreamingMediaInfoVideo();
		video.setVideoWidth(320);
		video.setVideoHeight(240);
		video.setDisplayWidth(320);
		video.setDisplayHeight(180);
		video.setVideoBitrate(500000);
		SmoothStreamingRepeaterHolder in = holder(SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER, 9);
		in.setMediaInfoVideo(video);
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(new byte[]{0, 0, 0, 8, 'm', 'o', 'o', 'f'}));
		in.setFragmentHeader(header);

		SmoothStreamingRepeaterHolder out = travel(in);
		Assert.assertEquals(320, out.getMediaInfoVideo().getVideoWidth());
		Assert.assertEquals(180, out.getMediaInfoVideo().getDisplayHeight());
		Assert.assertEquals(500000, out.getMediaInfoVideo().getVideoBitrate());
		Assert.assertNull(out.getMediaInfoAudio());
		IPacketFragment headerData = out.getFragmentHeader().getHeaderData();
		Assert.assertEquals(8, headerData.getLen());
		Assert.assertEquals('f', headerData.getBuffer()[headerData.getOffset() + 7]);

		SmoothStreamingMediaInfoAudio audio = new SmoothStreamingMediaInfoAudio();
		audio.setAudioSamplingRate(44100);
		audio.setAudioChannels(2);
		in = holder(SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER, 8);
		in.setMediaInfoAudio(audio);
		in.setFragmentHeader(header);
		out = travel(in);
		Assert.assertEquals(44100, out.getMediaInfoAudio().getAudioSamplingRate());
		Assert.assertEquals(2, out.getMediaInfoAudio().getAudioChannels());
		Assert.assertNull(out.getMediaInfoVideo());
	}

	// the key info as PlayReadyKeyInfo serializes itself, behind a presence byte
	@Test
	public void playReadyKeyInfoAndMessageHolders() throws IOException
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(1);
		keyInfo.setIvLen(8);
		keyInfo.setKeyId(new byte[]{1, 2, 3, 4});
		keyInfo.setContentKey(new byte[]{5, 6});
		keyInfo.setLicenseURL("http://localhost/license");
		byte[] keyBytes = keyInfo.serialize();

		ByteArrayOutputStream info = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(info);
		out.writeByte(1);
		out.writeByte(SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO);
		out.writeByte(0);
		// Zeros stand in for fragment id, start and end.
		out.write(new byte[24]);
		out.writeByte(1);
		out.write(keyBytes);
		byte[] bytes = new byte[2 + info.size()];
		// Only the low length byte is set, so this info must stay under 256 bytes.
		bytes[1] = (byte)info.size();
		System.arraycopy(info.toByteArray(), 0, bytes, 2, info.size());
		PlayReadyKeyInfo read = SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length).getPlayReadyKeyInfo();
		Assert.assertEquals(1, read.getAlgorithmId());
		Assert.assertEquals(8, read.getIvLen());
		Assert.assertArrayEquals(new byte[]{1, 2, 3, 4}, read.getKeyId());
		Assert.assertNull(read.getSeed());
		Assert.assertArrayEquals(new byte[]{5, 6}, read.getContentKey());
		Assert.assertEquals("http://localhost/license", read.getLicenseURL());

		// Offset 2 + 3 + 24 is the presence byte; 0 means no key info.
		bytes[2 + 3 + 24] = 0;
		Assert.assertNull(SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length).getPlayReadyKeyInfo());

		info.reset();
		out.writeByte(1);
		out.writeByte(SmoothStreamingRepeaterHolder.REPEATER_MSG);
		out.writeByte(0);
		out.write(new byte[24]);
		// writeUTF adds a 2 byte length before the text.
		out.writeUTF("edge");
		bytes = new byte[2 + info.size()];
		bytes[1] = (byte)info.size();
		System.arraycopy(info.toByteArray(), 0, bytes, 2, info.size());
		Assert.assertEquals("edge", SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length).getRepeaterMessage());

		// damaged: info longer than the buffer, info cut short
		Assert.assertEquals(0, SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length - 1).getRepeaterType());
		// The length now fits the shorter buffer but ends inside the message text, so nothing is
		// returned.
		bytes[1] -= 2;
		Assert.assertNull(SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length - 2));
	}
}
