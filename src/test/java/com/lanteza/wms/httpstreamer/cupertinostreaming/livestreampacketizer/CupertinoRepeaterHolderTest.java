package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.TestMedia;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.StreamTestEnv;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Repeater holders as an origin sends them to an edge: a 2 byte info length, the info (version, type, timecode,
 * sequence, chunk id and the type's fields, laid out like the HDS repeater's) and, for TS holders, the TS bytes.
 */
public class CupertinoRepeaterHolderTest
{
	/**
	 * Builds holder bytes field by field. Every holder starts with version 1, type, timecode,
	 * sequence and chunk id, and the static builders add the fields of their type.
	 */
	public static class Writer
	{
		public ByteArrayOutputStream info = new ByteArrayOutputStream();
		public DataOutputStream out = new DataOutputStream(info);
		private byte[] data = new byte[0];

		public Writer(int type, long timecode, long sequence, int chunkId) throws IOException
		{
			out.writeByte(1);
			out.writeByte(type);
			out.writeLong(timecode);
			out.writeLong(sequence);
			out.writeInt(chunkId);
		}

		public static Writer start(int type, long timecode, long sequence, int chunkId, int streamMode, String encUrl, byte[] encRepeaterBytes, String keyFormat) throws IOException
		{
			Writer w = new Writer(type, timecode, sequence, chunkId);
			w.out.writeInt(streamMode);
			// Video and audio codec ids, which the holder returns from getVideoCodec and
			// getAudioCodec.
			w.out.writeInt(7);
			w.out.writeInt(10);
			w.out.writeInt(0);
			w.out.writeUTF(encUrl);
			w.out.writeShort(encRepeaterBytes == null ? 0 : encRepeaterBytes.length);
			if (encRepeaterBytes != null)
				w.out.write(encRepeaterBytes);
			// A zero IV length, which the holder reads back as null IV bytes.
			w.out.writeShort(0);
			// One flag byte says whether a key format string follows.
			w.out.writeByte(keyFormat == null ? 0 : 1);
			if (keyFormat != null)
				w.out.writeUTF(keyFormat);
			// The two closing zero bytes leave key format version and PlayReady header null, as
			// startHolderCarriesTheChunkAndEncryptionFields asserts.
			w.out.writeByte(0);
			w.out.writeByte(0);
			return w;
		}

		public static Writer ts(int type, long timecode, long sequence, int chunkId, int tsType, boolean key, byte[] data) throws IOException
		{
			Writer w = new Writer(type, timecode, sequence, chunkId);
			w.out.writeByte(tsType);
			// Type 9 marks video and carries codec 7. Any other type gets codec 10.
			w.out.writeByte(tsType == 9 ? 7 : 10);
			w.out.writeByte(key ? 1 : 0);
			// The declared data length is 10 less than the TS bytes: 376 bytes give 366.
			w.out.writeInt(data.length - 10);
			// The 90 kHz form of the millisecond timecode: 1500 ms gives 135000.
			w.out.writeLong(timecode * 90);
			w.data = data;
			return w;
		}

		public static Writer videoInfo(long sequence, MediaCodecInfoVideo info) throws IOException
		{
			Writer w = new Writer(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO, 0, sequence, 0);
			byte[] bytes = info.serialize();
			w.out.writeInt(bytes.length);
			w.out.write(bytes);
			return w;
		}

		public byte[] bytes()
		{
			byte[] infoBytes = info.toByteArray();
			byte[] ret = new byte[2 + infoBytes.length + data.length];
			// The info length is two big-endian bytes, so info must stay under 65536 bytes. The TS
			// bytes follow the info and are not counted in it.
			ret[0] = (byte)(infoBytes.length >> 8);
			ret[1] = (byte)infoBytes.length;
			System.arraycopy(infoBytes, 0, ret, 2, infoBytes.length);
			System.arraycopy(data, 0, ret, 2 + infoBytes.length, data.length);
			return ret;
		}
	}

	/*
	 * The edge of a repeater: CupertinoStreamerLiveRepeaterReceiver.init stops at MediaCasterItem.parseIdString (its id
	 * delimiters are hidden), so the holders are handed to the edge packetizer here as the receiver hands them on.
	 */
	@Test
	public void originHoldersRebuildTheChunkAtTheEdge() throws IOException
	{
		StreamTestEnv env = new StreamTestEnv();
		env.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("cupertinostreamingrepeater", new LiveStreamPacketizerItem("cupertinostreamingrepeater", LiveStreamPacketizerCupertino.class.getName()));
		LiveStreamPacketizerCupertino edge = (LiveStreamPacketizerCupertino)env.streams.getLiveStreamPacketizer("cam1", "cupertinostreamingrepeater", true);
		// The packetizer is put in edge mode before any holder reaches it.
		edge.setRepeaterEdge(true);

		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setVideoWidth(640);
		info.setVideoHeight(360);
		// Two TS packets go to the key video frame and one to the audio frame. 0x47 is the sync
		// byte at the start of each 188 byte packet, and byte 1 tells the packets apart in the
		// final comparison.
		byte[] ts1 = new byte[188 * 2];
		byte[] ts2 = new byte[188];
		ts1[0] = ts1[188] = ts2[0] = 0x47;
		ts1[1] = 1;
		ts2[1] = 2;
		// Sequences run 10 to 14 with no gap. Every holder except the codec info names chunk 5,
		// which becomes media_5.ts.
		byte[][] sent = {
			Writer.start(CupertinoRepeaterHolder.REPEATER_START, 40000, 10, 5, 1, "", null, null).bytes(),
			Writer.videoInfo(11, info).bytes(),
			Writer.ts(CupertinoRepeaterHolder.REPEATER_TS, 40000, 12, 5, 9, true, ts1).bytes(),
			Writer.ts(CupertinoRepeaterHolder.REPEATER_TS, 40100, 13, 5, 8, false, ts2).bytes(),
			new Writer(CupertinoRepeaterHolder.REPEATER_END, 48000, 14, 5).bytes()};
		for (byte[] bytes : sent)
		{
			CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length);
			switch (holder.getRepeaterType())
			{
				case CupertinoRepeaterHolder.REPEATER_START:
					edge.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
					break;
				case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
					edge.setCodecInfoVideo(holder.getCodecInfoVideo());
					break;
				case CupertinoRepeaterHolder.REPEATER_TS:
					edge.addToChunkTS(holder.getHolder());
					break;
				case CupertinoRepeaterHolder.REPEATER_END:
					edge.endChunkTS(holder.getTimecode());
					break;
			}
		}
		// The chunk is read after close, so closing the environment must leave finished chunks in
		// place.
		env.close();

		LiveStreamPacketizerCupertinoChunk chunk = edge.getChunkByFilename("media_5.ts");
		Assert.assertEquals(40000, chunk.getStartTimecode());
		// Duration is the end timecode minus the start: 48000 - 40000 = 8000.
		Assert.assertEquals(8000, chunk.getDuration());
		// Each count is one: from the key video holder (type 9) and the audio holder (type 8).
		Assert.assertEquals(1, chunk.getVideoCount());
		Assert.assertEquals(1, chunk.getVideoKeyCount());
		Assert.assertEquals(1, chunk.getAudioCount());
		Assert.assertEquals(640, chunk.getCodecInfoVideo().getVideoWidth());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		// The chunk's blocks must give back the sent TS bytes exactly and in order.
		Assert.assertArrayEquals(TestMedia.concat(ts1, ts2), out.toByteArray());
		Assert.assertFalse(edge.isEmptyPlaylist());
	}

	@Test
	public void startHolderCarriesTheChunkAndEncryptionFields() throws IOException
	{
		byte[] bytes = Writer.start(CupertinoRepeaterHolder.REPEATER_AUDIO_START, 20000, 41, 3, 3, "key://k", new byte[]{9, 8, 7}, "identity").bytes();
		CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length);
		Assert.assertEquals(CupertinoRepeaterHolder.REPEATER_AUDIO_START, holder.getRepeaterType());
		Assert.assertEquals(20000, holder.getTimecode());
		Assert.assertEquals(41, holder.getSequence());
		Assert.assertEquals(3, holder.getChunkId());
		Assert.assertEquals(3, holder.getStreamMode());
		Assert.assertEquals(7, holder.getVideoCodec());
		Assert.assertEquals(10, holder.getAudioCodec());
		Assert.assertEquals("key://k", holder.getEncUrl());
		Assert.assertArrayEquals(new byte[]{9, 8, 7}, holder.getEncRepeaterBytes());
		Assert.assertNull(holder.getEncIVBytes());
		Assert.assertEquals("identity", holder.getEncKeyFormat());
		Assert.assertNull(holder.getEncKeyFormatVersion());
		Assert.assertNull(holder.getEncPlayReadyHeader());
	}

	// the TS bytes are referenced where they lie in the buffer, behind the info
	@Test
	public void tsHolderPointsAtTheBytesBehindTheInfo() throws IOException
	{
		byte[] ts = new byte[376];
		ts[0] = 0x47;
		ts[188] = 0x47;
		byte[] bytes = Writer.ts(CupertinoRepeaterHolder.REPEATER_TS, 1500, 2, 1, 9, true, ts).bytes();
		// 10 spare bytes on each side check that the offset argument is honoured.
		byte[] buffer = new byte[bytes.length + 20];
		System.arraycopy(bytes, 0, buffer, 10, bytes.length);
		CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(buffer, 10, bytes.length);
		CupertinoTSHolder tsHolder = holder.getHolder();
		Assert.assertEquals(9, tsHolder.getType());
		Assert.assertEquals(7, tsHolder.getCodec());
		Assert.assertTrue(tsHolder.isKey());
		Assert.assertEquals(366, tsHolder.getDataLen());
		Assert.assertEquals(1500, tsHolder.getTimecode());
		Assert.assertEquals(1500 * 90, tsHolder.getTimecode90());
		Assert.assertSame(buffer, tsHolder.getBlock());
		// The holder starts at offset 10 and the TS bytes are its last 376, so the holder points
		// into the buffer at bytes.length + 10 - 376.
		Assert.assertEquals(bytes.length + 10 - 376, tsHolder.getOffset());
		Assert.assertEquals(376, tsHolder.getLen());
	}

	@Test
	public void codecInfoAndMessageHolders() throws IOException
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setVideoWidth(320);
		info.setVideoHeight(240);
		byte[] bytes = Writer.videoInfo(5, info).bytes();
		CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length);
		Assert.assertEquals(320, holder.getCodecInfoVideo().getVideoWidth());
		Assert.assertEquals(240, holder.getCodecInfoVideo().getVideoHeight());

		// A message holder is the common fields plus one UTF string.
		Writer message = new Writer(CupertinoRepeaterHolder.REPEATER_MSG, 0, 6, 0);
		message.out.writeUTF("hello");
		bytes = message.bytes();
		Assert.assertEquals("hello", CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length).getRepeaterMessage());
	}

	// an info length past the buffer gives an empty holder; info that ends early gives none
	@Test
	public void damagedHolders() throws IOException
	{
		byte[] bytes = new Writer(CupertinoRepeaterHolder.REPEATER_END, 10000, 3, 1).bytes();
		CupertinoRepeaterHolder end = CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length);
		Assert.assertEquals(CupertinoRepeaterHolder.REPEATER_END, end.getRepeaterType());
		Assert.assertEquals(10000, end.getTimecode());

		// One byte short, so the declared info length now runs past the given length.
		Assert.assertEquals(0, CupertinoRepeaterHolder.deserialize(bytes, 0, bytes.length - 1).getRepeaterType());
		// Three bytes cover the length and only one byte of info.
		Assert.assertEquals(0, CupertinoRepeaterHolder.deserialize(bytes, 0, 3).getRepeaterType());

		// A start holder has 47 info bytes, 49 in all. Dropping 3 bytes and lowering the length
		// byte from 47 to 44 keeps the length inside the buffer while the fields end early.
		byte[] start = Writer.start(CupertinoRepeaterHolder.REPEATER_START, 0, 1, 1, 1, "", null, null).bytes();
		byte[] cut = new byte[start.length - 3];
		System.arraycopy(start, 0, cut, 0, cut.length);
		cut[1] -= 3;
		Assert.assertNull(CupertinoRepeaterHolder.deserialize(cut, 0, cut.length));
	}
}
