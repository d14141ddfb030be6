package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.mediareader.ByteArrayReader;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * HDS fragments of an MP4 file. QTUtils can't parse a file (its box types are hidden), so the reader is given the
 * sample tables that parsing would have built: video of 500 ms frames with key frames at 0 and 1000 ms, audio of
 * 250 ms frames, all at timescale 1000.
 */
public class MediaReaderH264SanJoseTest
{
	private QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);

	private QTAtomtrak track(int id, int count, int duration, int size, long offset, int keyEvery)
	{
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(1000);
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setStblAtom(new QTAtomstbl("", 0, 0, 8));
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		container.getMoovAtom().putTrack(id, trak);
		container.getMoovAtom().addTrak(trak);
		QTFragmentTrakData data = container.getFragmentTrakData(id);
		for (int i = 0; i < count; i++)
		{
			data.addTimeToSample(duration);
			data.addSampleSize(size);
			data.addCTTS(0);
			if (keyEvery > 0 && i % keyEvery == 0)
				data.addSyncSample(i);
		}
		data.incCurrentSample(count);
		data.addChunk(count, 1);
		data.addChunkFileOffset(offset);
		return trak;
	}

	// the FLV tags of a fragment as {type, timecode}
	private static List<String> tags(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] b = out.toByteArray();
		List<String> tags = new ArrayList<String>();
		for (int p = 0; p < b.length; )
		{
			int len = ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
			int timecode = ((b[p + 4] & 0xFF) << 16) | ((b[p + 5] & 0xFF) << 8) | (b[p + 6] & 0xFF);
			tags.add(b[p] + "@" + timecode);
			p += 11 + len + 4;
		}
		return tags;
	}

	// a fragmented file: video key frames every 1000 ms (500 ms frames), audio frames every 250 ms
	private MediaReaderH264SanJose interleavedReader()
	{
		container.setMoovAtom(new QTAtommoov("", 0, 0, 8));
		container.setFragmented(true);
		final QTAtomtrak video = track(1, 4, 500, 10, 0, 2);
		final QTAtomtrak audio = track(2, 8, 250, 4, 40, 0);
		container.flush();
		MediaReaderH264SanJose reader = new MediaReaderH264SanJose()
		{
			{
				container = MediaReaderH264SanJoseTest.this.container;
				cursor = new H264Cursor(video, audio, null);
				videoFileStream = new ByteArrayReader(new byte[72]);
			}
		};
		return reader;
	}

	// the second fragment starts at the key frame at 1000 ms, where an audio frame starts too: that frame is its first
	@Test
	public void audioAtTheKeyFrameStartsTheFragment()
	{
		MediaReaderH264SanJose reader = interleavedReader();

		HTTPStreamerSanJoseIndexItemH264 second = new HTTPStreamerSanJoseIndexItemH264();
		second.setStartTimecode(1000);
		second.setStopTimecode(2000);
		second.setStartVideoSample(2);
		second.setLastVideoSample(-1);
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(2);
		reader.fillChunk(new HTTPStreamerSanJoseIndexItem(null), second, chunk);

		Assert.assertEquals("[9@1000, 8@1000, 8@1250, 9@1500, 8@1500, 8@1750]", tags(chunk).toString());
	}

	// a transcoded first fragment ends at the key frame at 1000 ms: the audio frames at 500 and 750 ms after its last video frame stay in it
	@Test
	public void audioBeforeTheNextKeyFrameStaysInTheFragment()
	{
		MediaReaderH264SanJose reader = interleavedReader();

		HTTPStreamerSanJoseIndexItemH264 first = new HTTPStreamerSanJoseIndexItemH264();
		first.setStartTimecode(0);
		first.setStopTimecode(1000);
		first.setStartVideoSample(0);
		first.setLastVideoSample(2);
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		reader.fillChunkTranscode(new HTTPStreamerSanJoseIndexItem(null), first, chunk);

		Assert.assertEquals("[9@0, 8@0, 8@250, 9@500, 8@500, 8@750]", tags(chunk).toString());
	}
}
