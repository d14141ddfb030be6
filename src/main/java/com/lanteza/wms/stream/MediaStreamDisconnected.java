package com.lanteza.wms.stream;

/**
 * A stream that is bound to no connection: used to carry a name, extension and query string to readers and indexes.
 */
public class MediaStreamDisconnected extends MediaStream
{
	/**
	 * Incoming media is dropped, and the missing counts below stay zero, because no connection
	 * feeds this stream.
	 */
	public void addAudioData(byte[] data, int offset, int size)
	{
	}

	public void addVideoData(byte[] data, int offset, int size)
	{
	}

	public void addDataData(byte[] data, int offset, int size)
	{
	}

	public int getAudioMissing()
	{
		return 0;
	}

	public int getVideoMissing()
	{
		return 0;
	}

	public int getDataMissing()
	{
		return 0;
	}
}
