package com.lanteza.wms.stream.file;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.ByteArrayReader;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestEnv;

import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PlaylistPlayerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamTestEnv env = new StreamTestEnv();
	private Client client = new Client(env.vhost, 1);
	private IMediaStream stream;

	public PlaylistPlayerTest()
	{
		env.addStreamType("file", MediaStreamDisconnected.class, MediaStreamFilePlay.class);
		MediaReaderItem mp3 = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		mp3.setFileExtension("mp3");
		env.vhost.getMediaReaders().getMediaReaderDefs().put("mp3", mp3);
		client.setAppInstance(env.appInstance);
		client.setStreamType("file");
		client.setIsConnected(true);
		stream = env.streams.getStream(client, 1, true);
		client.addPlayStreams(stream);
		stream.setPlay(true);
		stream.setOpen(true);
	}

	@After
	public void tearDown()
	{
		env.close();
	}

	// twelve seconds of MPEG-1 layer III frames (128kbps, 44.1kHz, 417 bytes, 26ms each), held in memory
	static final byte[] mp3 = new byte[460 * 417];

	static
	{
		for (int i = 0; i < mp3.length; i += 417)
		{
			mp3[i] = (byte)0xff;
			mp3[i + 1] = (byte)0xfb;
			mp3[i + 2] = (byte)0x90;
			mp3[i + 3] = 0x40;
		}
	}

	public static class MemoryFile extends ByteArrayReader
	{
		public MemoryFile()
		{
			super(mp3);
		}
	}

	// the file reader class that the reader's loader names (its default name is hidden)
	public static class MemoryMP3Reader extends MediaReaderMP3
	{
		public MemoryMP3Reader()
		{
			randomAccessReaderClass = MemoryFile.class.getName();
			readID3Tags = false;
		}
	}

	private int play(ByteArrayOutputStream out)
	{
		return stream.getPlayer().play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), new long[8]);
	}

	@Test
	public void playlistNodesThatCannotOpenAreEndedInTurn()
	{
		env.appInstance.setStreamStorageDir(tmp.getRoot().getAbsolutePath());
		stream.setName("a", null, "mp3", "", 0, -1, 1);
		stream.setName("b", null, "mp3", "", 0, -1, 0);
		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).playlist;
		Assert.assertEquals(2, playlist.size());
		Assert.assertEquals("b", playlist.get(1).getName());
		Assert.assertTrue(stream.getPlayer().play());

		ByteArrayOutputStream first = new ByteArrayOutputStream();
		int firstLen = play(first);
		Assert.assertEquals(first.size(), firstLen);
		byte[] endOfNode = Arrays.copyOf(first.toByteArray(), 12);
		Assert.assertEquals(8, endOfNode[7]);
		Assert.assertEquals(0, endOfNode[6]);
		Assert.assertTrue(firstLen > 12);

		ByteArrayOutputStream second = new ByteArrayOutputStream();
		Assert.assertEquals(12, play(second));
		Assert.assertArrayEquals(endOfNode, second.toByteArray());
		Assert.assertEquals(0, play(new ByteArrayOutputStream()));

		stream.getPlayer().reset(true);
		Assert.assertEquals(firstLen, play(new ByteArrayOutputStream()));

		stream.setName("c", null, "mp3", "", 0, -1, 1);
		Assert.assertEquals(1, playlist.size());
	}

	@Test
	public void playStartingLaterThanTheLeadLimitFillsTheBuffer()
	{
		MediaReaderItem memory = new MediaReaderItem("mp3", MemoryMP3Reader.class.getName());
		memory.setFileExtension("mp3");
		env.vhost.getMediaReaders().getMediaReaderDefs().put("mp3", memory);
		stream.setName("a", null, "mp3", "", 10000, -1, 1);
		stream.setIsPlaying(true);
		Assert.assertTrue(stream.getPlayer().play());

		// the play-start log line fills log values whose names are hidden, so it is kept out as a log setting would
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		logger.setLevel(Level.WARN);
		try
		{
			// with no buffer time set, the start buffer is the second after the start point (38 frames)
			Assert.assertTrue(play(new ByteArrayOutputStream()) > 30 * 417);
		}
		finally
		{
			logger.setLevel(null);
		}
	}
}
