package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

// the packet handler of WebM live streaming; its logger category is shared with the WebM utilities
public class WebMStreamingPacketHandler
{
}
