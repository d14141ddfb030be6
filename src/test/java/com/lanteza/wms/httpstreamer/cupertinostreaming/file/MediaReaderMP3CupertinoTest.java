package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.mediareader.ByteArrayReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestEnv;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javazoom.jl.decoder.buffered.MP3Bitstream;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * An MP3 file served as HLS VOD: indexed into chunks and a chunk filled as packed MP3. The reader is opened on a file
 * held in memory the way init() and open() set it up (they reach files through a hidden reader class name).
 */
public class MediaReaderMP3CupertinoTest
{
	private StreamTestEnv env = new StreamTestEnv();

	// MPEG-1 layer III, 128 kbps, 44.1 kHz, joint stereo: 417 byte frames of 1152 samples
	private static final byte[] HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x40};

	/**
	 * Sets the fields init() and open() would set, on a file held in memory. The file carries no
	 * ID3 tags, so tag reading is off.
	 */
	static class InMemoryReader extends MediaReaderMP3Cupertino
	{
		InMemoryReader(IApplicationInstance appInstance, IMediaStream stream, byte[] file) throws Exception
		{
			this.appInstance = appInstance;
			this.stream = stream;
			this.lock = stream;
			readID3Tags = false;
			fileStream = new ByteArrayReader(file);
			fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);
			fileStream.open();
			fileReader.open();
			bitstream = new MP3Bitstream(fileReader);
			readMetadata();
		}
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	@Test
	public void mp3FileIsIndexedAndServedAsPackedAudio() throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// 40 frames of 1152 samples at 44100 Hz last 46080 / 44100 s, about 1044.9 ms, which gives
		// the 1045 asserted below.
		for (int i = 0; i < 40; i++)
		{
			// With the padding bit clear each frame is 144 × 128000 / 44100 = 417.9, rounded down
			// to 417 bytes.
			byte[] frame = new byte[417];
			System.arraycopy(HEADER, 0, frame, 0, 4);
			// One distinct byte per frame, so a dropped or reordered frame changes the served
			// bytes.
			frame[100] = (byte)i;
			file.write(frame, 0, frame.length);
		}

		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", null);
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		// The streamer definition has to be in place before the context can be created on request.
		env.vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("cupertinostreaming", item);
		HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)env.appInstance.getHTTPStreamerApplicationContext("cupertinostreaming", true);
		HTTPStreamerCupertinoIndexFile index = new HTTPStreamerCupertinoIndexFile();
		index.init(appCtx, null, "song.mp3", "mp3", "song.mp3", 0, -1);

		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(env.streams, 0, new WMSProperties());
		stream.setName("song.mp3");
		InMemoryReader reader = new InMemoryReader(env.appInstance, stream, file.toByteArray());
		reader.indexFile(index);

		Assert.assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_MP3, index.getStreamMode());
		Assert.assertEquals(44100, index.getCodecInfoAudio().getAudioSampleFrequency());
		// The whole 1045 ms file fits in one index item.
		Assert.assertEquals(1, index.getIndexCount());
		IHTTPStreamerCupertinoIndexItem indexItem = index.getIndexItem(0);
		Assert.assertEquals(0, indexItem.getStartTimecode());
		Assert.assertEquals(1045, indexItem.getStopTimecode());

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		reader.fillChunk(appCtx, index, indexItem, chunk, false, null, null, null);
		Assert.assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_MP3, chunk.getStreamMode());
		Assert.assertEquals(1045, chunk.getDuration());
		// One audio count per MP3 frame.
		Assert.assertEquals(40, chunk.getAudioCount());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] data = out.toByteArray();
		// The chunk is an ID3 header for timecode 0 followed by the file bytes unchanged.
		byte[] tag = CupertinoTSPacketizer.getAudioID3TagHeader(0);
		Assert.assertArrayEquals(tag, Arrays.copyOf(data, tag.length));
		Assert.assertArrayEquals(file.toByteArray(), Arrays.copyOfRange(data, tag.length, data.length));
	}
}
