package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * Per-encoder audio state. Every accessor synchronizes on whatever object lock currently holds.
 */
public class TranscoderSessionAudioEncode
{
	private Object lock = new Object();
	private boolean setup = false;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private MediaCodecInfoAudio codecInfo = null;

	/**
	 * Not synchronized itself. Call it before other threads use this object, or they may lock
	 * different monitors.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean setup)
	{
		synchronized (lock)
		{
			this.setup = setup;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized (lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}
}
