/*
 * Stand-in for the binding to the native codec engine, written from its callers.
 * The engine is not on these machines: an instance can be created and destroyed and
 * hands out its log statements; every codec call fails with an error code, decoders
 * take packets and give no frames, encoders give no packets, and no licence response
 * is ever accepted.
 */
package com.lanteza.wms.transcoder.model;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderSessionNative
{
	private static final long ERROR_NOENGINE = -1;

	private static final SecureRandom random = new SecureRandom();
	private static long nextInstance = 1;
	private static final Map<Long, List<TranscoderLogStatement>> instances = new HashMap<Long, List<TranscoderLogStatement>>();

	public long createInstance()
	{
		synchronized (instances)
		{
			long handle = nextInstance++;
			List<TranscoderLogStatement> log = new ArrayList<TranscoderLogStatement>();
			log.add(new TranscoderLogStatement(3, -1, -1, "native codec engine not available"));
			instances.put(Long.valueOf(handle), log);
			return handle;
		}
	}

	public long destroyInstance(long handle)
	{
		synchronized (instances)
		{
			return instances.remove(Long.valueOf(handle)) != null ? 0 : ERROR_NOENGINE;
		}
	}

	public long getLogStatements(long handle, List<TranscoderLogStatement> statements)
	{
		synchronized (instances)
		{
			List<TranscoderLogStatement> log = instances.get(Long.valueOf(handle));
			if (log == null)
				return ERROR_NOENGINE;
			statements.addAll(log);
			log.clear();
			return 0;
		}
	}

	public long getLicenseChallenge(long handle, TranscoderLongByReference challenge)
	{
		challenge.value = random.nextLong();
		return 0;
	}

	public long setLicenseResponse(long handle, long response)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderCreate(long handle, long codecId, long implementation, long fourcc)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderSetGPUID(long handle, long gpuId)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderSetParameterValues(long handle, TranscoderNativeParameterValue[] values)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderGetParameterValues(long handle, TranscoderNativeParameterValue[] values)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderInitialize(long handle)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderBuffersCreate(long handle, long count)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderDecodeCodecConfig(long handle, byte[] data, long offset, long len)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderAddFrame(long handle, byte[] data, long offset, long len, long timecode, long frameType)
	{
		return ERROR_NOENGINE;
	}

	// flag 1: the pending input was taken; no frame comes out
	public long videoDecoderDecode(long handle, long frameIndex, TranscoderLongByReference frameFlags)
	{
		frameFlags.value = 1;
		return ERROR_NOENGINE;
	}

	public long videoDecoderTransferFrame(long handle, long decoderFrameIndex, long encoderFrameIndex)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderBufferGetVideoFrame(long handle, long decoderFrameIndex, TranscoderNativeVideoFrame frame)
	{
		return ERROR_NOENGINE;
	}

	public long videoDecoderBufferSetOverlayVideoFrame(long handle, long overlayIndex, TranscoderNativeVideoFrame frame)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderBufferSetsCreate(long handle, long count)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderBufferAdd(long handle, long width, long height, long fitMode, long fourcc, TranscoderLongByReference frameSizeIndex)
	{
		frameSizeIndex.value = -1;
		return ERROR_NOENGINE;
	}

	public long videoEncoderBufferSetCrop(long handle, long frameSizeIndex, long[] rect)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderBufferSetSourceRect(long handle, long frameSizeIndex, long[] rect)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderBufferSetDestinationRect(long handle, long frameSizeIndex, long[] rect)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderBufferSetPadding(long handle, long frameSizeIndex, long[] padding)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderBufferSetOverlayVideoFrame(long handle, long frameSizeIndex, long overlayIndex, TranscoderNativeVideoFrame frame)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderBufferGetVideoFrame(long handle, long encoderFrameIndex, long frameSizeIndex, TranscoderNativeVideoFrame frame)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderAdd(long handle, long codecId, long implementation, TranscoderLongByReference encoderHandle)
	{
		encoderHandle.value = -1;
		return ERROR_NOENGINE;
	}

	public long videoEncoderSetDefaults(long handle, long encoderHandle, long profileId, long flags)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderSetFrameRate(long handle, long encoderHandle, double frameRate)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderSetBitrate(long handle, long encoderHandle, long bitrate)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderSetFrameSize(long handle, long encoderHandle, long width, long height)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderSetKeyFrameFollow(long handle, long encoderHandle, long follow)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderSetGPUID(long handle, long encoderHandle, long gpuId)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderSetParameterValues(long handle, long encoderHandle, TranscoderNativeParameterValue[] values)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderGetParameterValues(long handle, long encoderHandle, TranscoderNativeParameterValue[] values)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderInitialize(long handle, long encoderHandle)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderAddFrame(long handle, long encoderHandle, long encoderFrameIndex, long frameSizeIndex, long frameFlags)
	{
		return ERROR_NOENGINE;
	}

	public long videoEncoderGetEncodedFrames(long handle, long encoderHandle, List<TranscoderPacket> packets)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderCreate(long handle, long codecId, long implementation)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderInitialize(long handle)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderBuffersCreate(long handle, long count)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderBuffersAllocate(long handle, long samples, long channels, long sampleRate)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderDecodeCodecConfig(long handle, byte[] data, long offset, long len)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderIsFirstFrameDecoded(long handle)
	{
		return 0;
	}

	public long audioDecoderDecodeFirstFrame(long handle, byte[] data, long offset, long len)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderGetSampleRate(long handle, TranscoderLongByReference sampleRate)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderGetChannels(long handle, TranscoderLongByReference channels)
	{
		return ERROR_NOENGINE;
	}

	public long audioDecoderDecodeFrame(long handle, byte[] data, long offset, long len, long timecode, long decoderFrameIndex)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderAdd(long handle, long codecId, long implementation, TranscoderLongByReference encoderHandle)
	{
		encoderHandle.value = -1;
		return ERROR_NOENGINE;
	}

	public long audioEncoderSetSampleRate(long handle, long encoderHandle, long sampleRate)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderSetChannels(long handle, long encoderHandle, long channels)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderSetQuality(long handle, long encoderHandle, double quality)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderSetBitrate(long handle, long encoderHandle, long bitrate)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderSetParameterValues(long handle, long encoderHandle, TranscoderNativeParameterValue[] values)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderGetParameterValues(long handle, long encoderHandle, TranscoderNativeParameterValue[] values)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderInitialize(long handle, long encoderHandle)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderGetHeaders(long handle, long encoderHandle, List<TranscoderPacket> packets)
	{
		return ERROR_NOENGINE;
	}

	public long audioEncoderAddSampleBuffer(long handle, long encoderHandle, long decoderFrameIndex, List<TranscoderPacket> packets)
	{
		return ERROR_NOENGINE;
	}

	public long vodTranscodeFrames(long handle, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] input, List<TranscoderPacket> output)
	{
		return ERROR_NOENGINE;
	}
}
