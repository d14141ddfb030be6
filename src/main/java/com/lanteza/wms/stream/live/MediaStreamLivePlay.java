package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The player is created before super.init, because init skips a null player and it would
		// otherwise never be initialized.
		player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
