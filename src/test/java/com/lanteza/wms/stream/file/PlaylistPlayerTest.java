package com.lanteza.wms.stream.file;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.StreamTestEnv;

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
		// The mp3 reader makes "mp3" nodes resolvable. The storage dir is an empty temp folder, so
		// no node's file exists.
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

	private int play(ByteArrayOutputStream out)
	{
		return stream.getPlayer().play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), new long[8]);
	}

	@Test
	public void playlistNodesThatCannotOpenAreEndedInTurn()
	{
		env.appInstance.setStreamStorageDir(tmp.getRoot().getAbsolutePath());
		// The last argument 1 starts a new playlist and 0 appends, so "c" below leaves a single
		// node.
		stream.setName("a", null, "mp3", "", 0, -1, 1);
		stream.setName("b", null, "mp3", "", 0, -1, 0);
		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).playlist;
		Assert.assertEquals(2, playlist.size());
		Assert.assertEquals("b", playlist.get(1).getName());
		// Starting succeeds even though no node's file can be opened.
		Assert.assertTrue(stream.getPlayer().play());

		ByteArrayOutputStream first = new ByteArrayOutputStream();
		int firstLen = play(first);
		Assert.assertEquals(first.size(), firstLen);
		// The output starts with a 12-byte chunk header: byte 7 is message type 8 and byte 6 is
		// the low byte of the length, 0.
		byte[] endOfNode = Arrays.copyOf(first.toByteArray(), 12);
		Assert.assertEquals(8, endOfNode[7]);
		Assert.assertEquals(0, endOfNode[6]);
		Assert.assertTrue(firstLen > 12);

		ByteArrayOutputStream second = new ByteArrayOutputStream();
		// The second node fails the same way and yields only that same 12-byte chunk. After the
		// last node nothing is written.
		Assert.assertEquals(12, play(second));
		Assert.assertArrayEquals(endOfNode, second.toByteArray());
		Assert.assertEquals(0, play(new ByteArrayOutputStream()));

		// reset(true) rewinds to the first node, so the first pass's output length repeats.
		stream.getPlayer().reset(true);
		Assert.assertEquals(firstLen, play(new ByteArrayOutputStream()));

		stream.setName("c", null, "mp3", "", 0, -1, 1);
		Assert.assertEquals(1, playlist.size());
	}
}
