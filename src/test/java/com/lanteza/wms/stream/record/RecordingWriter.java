package com.lanteza.wms.stream.record;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.util.List;

/**
 * A media writer that keeps what the recorder hands it.
 */
public class RecordingWriter implements IMediaWriter
{
	/**
	 * Each constructor stores itself here so a test can reach the writer the stream created. Tests
	 * reset it to null first.
	 */
	public static RecordingWriter last = null;
	public MediaWriterItem item = null;
	public IMediaStream parent = null;
	public int writes = 0;

	public RecordingWriter()
	{
		last = this;
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		item = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		parent = stream;
	}

	public void setVersionFile(boolean versionFile)
	{
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
	}

	public void putMetaData(String key, AMFData value)
	{
	}

	public long getDuration()
	{
		return 0;
	}

	/**
	 * Only counts calls; the lists are not kept.
	 */
	public synchronized void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFileRequested, boolean finalNotification)
	{
		writes++;
	}
}
