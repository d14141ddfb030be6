package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/*
 * Encryption of a MPEG-DASH stream: common encryption with the key of a PlayReady key info.
 * Serialized as version, encryption type and the key info it wraps.
 */
public class MPEGDashEncInfo implements IDvrEncryptionInfo
{
	private PlayReadyKeyInfo keyInfo = null;

	public MPEGDashEncInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public boolean isValid()
	{
		return keyInfo != null && keyInfo.isComplete();
	}

	public int getEncryptionType()
	{
		return ENCRYPTION_TYPE_MPEGDASH;
	}

	public int getSerializeSize()
	{
		// Two header bytes hold version and type, followed by the key info when there is one. A
		// null key therefore gives exactly 2 bytes.
		return 2 + (keyInfo == null ? 0 : keyInfo.getSerializeSize());
	}

	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}

	public int serialize(byte[] buffer, int bufferIndex)
	{
		// Version byte, always 1.
		buffer[bufferIndex++] = 1;
		buffer[bufferIndex++] = (byte)getEncryptionType();
		// Returns the index just past the last byte written, so callers can keep appending.
		return keyInfo == null ? bufferIndex : keyInfo.serialize(buffer, bufferIndex);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The key info is cloned as well, so the copy and the original never share one key info
		// object.
		MPEGDashEncInfo encInfo = (MPEGDashEncInfo)super.clone();
		if (keyInfo != null)
			encInfo.keyInfo = (PlayReadyKeyInfo)keyInfo.clone();
		return encInfo;
	}

	@Override
	public String toString()
	{
		return String.valueOf(keyInfo);
	}
}
