package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

/**
 * Writes a stream's buffered packets out to a file.
 */
public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String key, AMFData value);
	public long getDuration();
	/**
	 * Buffers and their timecodes come as separate lists for each kind: audio, video and data.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFileRequested, boolean finalNotification);
}
