package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Listener on one stream; MediaStream calls every registered listener, in registration order, for
 * play, pause, seek, stop, publish, unpublish, metadata, codec info and H.264 packet events.
 */
public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String name, double playStart, double playLen, int playReset);
	/**
	 * isRaw separates the two pause paths: MediaStream passes false from notifyActionPause and
	 * true from notifyActionPauseRaw.
	 */
	public void onPause(IMediaStream stream, boolean isPause, long location, boolean isRaw);
	public void onSeek(IMediaStream stream, double location);
	public void onStop(IMediaStream stream);
	public void onPublish(IMediaStream stream, String name, boolean isRecord, boolean isAppend);
	public void onUnPublish(IMediaStream stream, String name, boolean isRecord, boolean isAppend);
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages messages);
}
