package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.mediareader.ByteArrayReader;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

// A fragmented MP4 (two movie fragments of 3 video and 4 audio samples each) given to the container as
// QTUtils.parseAtomtraf hands it over, turned into sample tables, then walked and sought with the cursor.
// (QTUtils itself can't read a file yet: readAtomHeader decodes the box type with a hidden charset name.)
public class H264CursorTest
{
	static final int VIDEO = 1, AUDIO = 2;

	QTMediaContainer container = new QTMediaContainer("", 0, 10000, 0);
	QTAtomtrak videoTrack = track(VIDEO, 90000);
	QTAtomtrak audioTrack = track(AUDIO, 44100);

	QTAtomtrak track(int id, long timescale)
	{
		if (container.getMoovAtom() == null)
			container.setMoovAtom(new QTAtommoov("", 0, 0, 8));
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(timescale);
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setStblAtom(new QTAtomstbl("", 0, 0, 8));
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		container.getMoovAtom().putTrack(id, trak);
		container.getMoovAtom().addTrak(trak);
		return trak;
	}

	// one traf with one trun: dataOffset <= 0 means the run's data lies at the start of the following mdat
	void trun(QTAtommoof moof, int trackId, int duration, int[] sizes, boolean firstIsKey, int firstCTTS, long dataOffset)
	{
		QTFragmentMfhdData mfhd = moof.getFragmentTrakData(trackId);
		QTFragmentTrakData trak = container.getFragmentTrakData(trackId);
		mfhd.startSampleOffset = trak.getCurrentSample();
		trak.incCurrentSample(sizes.length);
		for (int i = 0; i < sizes.length; i++)
		{
			trak.addTimeToSample(duration);
			trak.addSampleSize(sizes[i]);
			if (firstIsKey && i == 0)
				trak.addSyncSample(mfhd.startSampleOffset + mfhd.trunSampleOffset + i);
			trak.addCTTS(i == 0 ? firstCTTS : 0);
		}
		mfhd.trunSampleOffset += sizes.length;
		trak.addChunk(sizes.length, mfhd.sample_description_index);
		if (dataOffset > 0)
			trak.addChunkFileOffset(dataOffset);
		else
			mfhd.doFileoffset = true;
	}

	void twoFragments()
	{
		container.setFragmented(true);
		QTAtommoof moof1 = new QTAtommoof(new QTAtom("", 0, 0, 8));
		trun(moof1, VIDEO, 3000, new int[]{1000, 200, 300}, true, 3000, 100);
		trun(moof1, AUDIO, 1024, new int[]{50, 50, 50, 50}, false, 0, 1600);
		QTAtommoof moof2 = new QTAtommoof(new QTAtom("", 0, 0, 8));
		trun(moof2, VIDEO, 3000, new int[]{900, 100, 100}, true, 0, 0);
		trun(moof2, AUDIO, 1024, new int[]{60, 60, 60, 60}, false, 0, 0);
		moof2.setMdatFileOffset(5000, container);
		container.flush();
	}

	static final int[][] TIME_ORDER = {
		{9, 0, 100}, {8, 0, 1600}, {8, 1, 1650}, {9, 1, 1100}, {8, 2, 1700}, {9, 2, 1300}, {8, 3, 1750},
		{8, 4, 6100}, {9, 3, 5000}, {8, 5, 6160}, {9, 4, 5900}, {8, 6, 6220}, {8, 7, 6280}, {9, 5, 6000}};

	@Test
	public void walkInTimeOrder()
	{
		twoFragments();
		H264Cursor cursor = new H264Cursor(videoTrack, audioTrack, null);
		assertEquals(6, cursor.getVideoSampleCount());
		assertEquals(8, cursor.getAudioSampleCount());
		assertEquals(18000, videoTrack.getMdiaAtom().getDuration());
		for (int[] expected : TIME_ORDER)
		{
			assertFalse(cursor.isAtEnd());
			assertEquals(expected[0], cursor.getCurrentType());
			assertEquals(expected[1], cursor.getSample());
			assertEquals(expected[2], cursor.getFileLoc());
			if (expected[0] == 9)
			{
				assertEquals(expected[1] % 3 == 0, cursor.isKeyFrame());
				assertEquals(expected[1] * 100 / 3, cursor.getTimeMillis());
			}
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
		assertEquals(-1, cursor.getCurrentType());
	}

	@Test
	public void sampleDetails()
	{
		twoFragments();
		H264Cursor cursor = new H264Cursor(videoTrack, audioTrack, null);
		assertEquals(1000, cursor.getSize());
		assertEquals(33, cursor.getCTTSMillis());
		assertEquals(0, cursor.getSampleDesc());
		assertEquals(2600, cursor.videoGetTotalTrackSize());
		assertEquals(440, cursor.audioGetTotalTrackSize());
		assertEquals(2, cursor.getVideoKeyFrameCount());
		assertEquals(3, cursor.getVideoKeyFrameSample(1));
		assertEquals(6 * 1024, cursor.audioSampleToTimecode(6));
		assertEquals(5, cursor.audioTimecodeToSample(5 * 1024 + 1000));
		assertEquals(7, cursor.audioTimecodeToSample(1 << 20));
		cursor.moveNextSample();
		cursor.moveNextSample();
		cursor.moveNextSample();
		assertEquals(1, cursor.getSample());
		assertEquals(0, cursor.getCTTSMillis());
		assertFalse(cursor.isKeyFrame());
	}

	@Test
	public void walkInFileOrder()
	{
		twoFragments();
		H264Cursor cursor = new H264Cursor(videoTrack, audioTrack, null, H264Cursor.CURSORTYPE_FILEORDER);
		long last = -1;
		int count = 0;
		for (; !cursor.isAtEnd(); cursor.moveNextSample(), count++)
		{
			assertTrue(cursor.getFileLoc() > last);
			last = cursor.getFileLoc();
		}
		assertEquals(14, count);
	}

	// a position saved and restored, and a video track moved on its own, as the stream classes do around a seek
	@Test
	public void positionAndSetSample()
	{
		twoFragments();
		H264Cursor cursor = new H264Cursor(videoTrack, audioTrack, null);
		for (int i = 0; i < 8; i++)
			cursor.moveNextSample();
		H264CursorPosition position = cursor.getCurrentPosition();
		cursor.moveNextSample();
		cursor.setCurrentPosition(position);
		assertEquals(9, cursor.getCurrentType());
		assertEquals(3, cursor.getSample());
		assertEquals(5000, cursor.getFileLoc());

		cursor.setVideoSample(4);
		assertEquals(5900, videoLoc(cursor));
		cursor.setVideoSample(6);
		assertTrue(cursor.isAtVideoEnd());
		assertEquals(8, cursor.getCurrentType());
		cursor.setVideoSample(1);
		cursor.resetVideoAtEnd();
		assertFalse(cursor.isAtVideoEnd());
		assertEquals(1100, videoLoc(cursor));
	}

	static long videoLoc(H264Cursor cursor)
	{
		while (cursor.getCurrentType() != 9)
			cursor.moveNextSample();
		return cursor.getFileLoc();
	}

	// seek as the file player asks it: key frame before, after, or nearest to 80ms; audio lines up with the video
	@Test
	public void readerSeek()
	{
		twoFragments();
		MediaReaderH264 reader = new MediaReaderH264();
		reader.container = container;
		reader.cursor = new H264Cursor(videoTrack, audioTrack, null);

		PlaylistSeekResult result = reader.seek(80, 1);
		H264StreamPosition video = (H264StreamPosition)result.getVideoStreamPos();
		assertEquals(0, video.getVideoSample());
		assertEquals(0, video.getAudioSample());
		assertEquals(-1, video.getDataSample());
		H264StreamPosition search = (H264StreamPosition)result.getStreamPos();
		assertEquals(2, search.getVideoSample());
		assertEquals(3, search.getAudioSample());
		assertEquals(66, result.getResultTimecode());

		video = (H264StreamPosition)reader.seek(80, 2).getVideoStreamPos();
		assertEquals(3, video.getVideoSample());
		assertEquals(5, video.getAudioSample());
		assertEquals(3, ((H264StreamPosition)reader.seek(80, 3).getVideoStreamPos()).getVideoSample());
		assertEquals(0, ((H264StreamPosition)reader.seek(20, 3).getVideoStreamPos()).getVideoSample());

		reader.setStreamPosition(video);
		assertEquals(9, reader.cursor.getCurrentType());
		assertEquals(5000, reader.cursor.getFileLoc());
		H264StreamPosition now = (H264StreamPosition)reader.getStreamPosition();
		assertEquals(3, now.getVideoSample());
		assertEquals(5, now.getAudioSample());
	}

	// reverse fast play from the key frame of the second fragment: the frame is sent and the reader steps back
	@Test
	public void reverseFastPlayStepsBackFromTheKeyFrame()
	{
		twoFragments();
		MediaReaderH264 reader = new MediaReaderH264();
		reader.container = container;
		reader.cursor = new H264Cursor(videoTrack, audioTrack, null);
		reader.videoFileStream = new ByteArrayReader(new byte[6400]);
		// the whole file read ahead, as the vhost's IO scheduler runs it
		H264ReadAheadRequest readAhead = new H264ReadAheadRequest();
		for (H264Cursor all = new H264Cursor(videoTrack, audioTrack, null); !all.isAtEnd(); all.moveNextSample())
			readAhead.addPacket(all.getCurrentType(), all.getSample(), all.getFileLoc(), all.getSize(), all.getSampleDesc());
		readAhead.setFileStream(reader.videoFileStream);
		readAhead.setReadAheadTrigger(Long.MAX_VALUE);
		readAhead.run();
		reader.currReadAhead = readAhead;
		for (int i = 0; i < 8; i++)
			reader.cursor.moveNextSample();
		PlaylistCursor position = new PlaylistCursor();

		reader.writePackets(new MediaStreamDisconnected(), new ByteArrayOutputStream(), new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), position,
				position.getWriteControl(), position.getWriteResults(), new long[6], new FastPlaySettings(2.0, 30.0, -1), false);
		assertEquals(1, position.getWriteResults().getVideoPackets());
		assertEquals(9, reader.cursor.getCurrentType());
		assertEquals(2, reader.cursor.getSample());
	}
}
