package com.lanteza.wms.stream.live;

public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
}
