package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	/**
	 * Receives the packets a starting stream will play and the absolute timecode it starts at.
	 */
	public void onStreamStart(List playPackets, long absoluteTimecode);
}
