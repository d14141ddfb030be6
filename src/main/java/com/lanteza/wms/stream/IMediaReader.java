package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamExt, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public void rewind();
	public void startPlayback();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List getMetadata();
	/**
	 * seekMode is passed through as a plain int, and the outcome is reported in the returned
	 * PlaylistSeekResult.
	 */
	public PlaylistSeekResult seek(long timecode, int seekMode);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	/**
	 * The stream-based packet writer: it takes the target stream, the output stream and one AMFObj
	 * each for audio, video and data.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean flag);
	/**
	 * Takes a packet list where the other overload takes a stream and an output stream; the
	 * cursor, write control, results, stats array and fast-play settings are the same.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings);
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean flag);
	/**
	 * Here packetType and timecode are ints, while the stream-based writers take no timecode
	 * parameter.
	 */
	public int sendZeroLengthPacket(int packetType, int timecode, boolean flag, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean flag2);
}
