package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRawBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * A VOD action listener that writes down what it is told and answers data packets with one ID3 frame.
 */
public class RecordingVODListener implements IHTTPStreamerCupertinoVODActionNotify2
{
	/**
	 * Kept in step: indexes.get(i) is the index behind events.get(i).
	 */
	public List<String> events = new ArrayList<String>();
	public List<IHTTPStreamerCupertinoIndex> indexes = new ArrayList<IHTTPStreamerCupertinoIndex>();

	private void record(String event, IHTTPStreamerCupertinoIndex index)
	{
		events.add(event);
		indexes.add(index);
	}

	public void onCreate(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String filePath, String fileQueryStr)
	{
		// Only create names the file; the other steps record just their name, so tests can compare
		// whole lists.
		record("create:" + fileName + ":" + filePath, vodIndex);
	}

	public void onInit(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String filePath, String fileQueryStr)
	{
		record("init", vodIndex);
	}

	public void onOpen(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String filePath, String fileQueryStr)
	{
		record("open", vodIndex);
	}

	public void onIndex(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String filePath, String fileQueryStr)
	{
		record("index", vodIndex);
	}

	public void onFillChunkStart(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		record("fillStart", vodIndex);
	}

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		record("fillEnd", vodIndex);
	}

	public void onDestroy(IHTTPStreamerCupertinoIndex vodIndex)
	{
		record("destroy", vodIndex);
	}

	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean haveKeyFrame, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		// Records the key frame flag and absolute timecode, then adds one TXXX frame for this data
		// packet.
		record("data:" + haveKeyFrame + ":" + dataPacket.getAbsTimecode(), vodIndex);
		ID3V2FrameRawBytes frame = new ID3V2FrameRawBytes("TXXX");
		// Body: ID3 text encoding byte 0 (ISO-8859-1), then "vod".
		frame.deserializeBody(new byte[]{0, 'v', 'o', 'd'}, 0, 4);
		id3Frames.putFrame(frame);
	}
}
