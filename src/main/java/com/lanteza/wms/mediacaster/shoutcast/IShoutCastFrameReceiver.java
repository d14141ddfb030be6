package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Sink for ShoutCastDecoder output; in AAC calls, length is the frame's start offset within the
 * shared fullFrame.
 */
public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);
	public void onHeaderData(Map<String, String> headerData);
	public void onCodecConfigAAC(AACFrame frame, byte[] fullFrame, long length);
	public void onFrameAAC(AACFrame frame, byte[] fullFrame, long length);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mp3Data, byte[] headerBytes, byte[] frameBytes);
	public void onTrim();
}
