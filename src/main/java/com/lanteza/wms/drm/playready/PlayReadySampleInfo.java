/*
 * Per-sample encryption data, whose binary form holds only the IV and the optional subsample
 * table. getSize and getBytes agree on that layout: the IV bytes, then a 2-byte subsample count,
 * then 6 bytes per subsample (2 clear, 4 encrypted). For example, an 8-byte IV with two subsamples
 * gives 8 + 2 + 12 = 22 bytes. Algorithm, IV size, key id and the local-key flag are held but
 * never written.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public boolean isLocalKeyId = false;
	public PlayReadySubSampleInfo[] subSample = null;
	
	/**
	 * True even for an empty array, which still writes a 2-byte count of zero.
	 */
	public boolean isSubSampleInfo()
	{
		return subSample != null;
	}

	/**
	 * The caller must supply at least getSize bytes starting at offset.
	 */
	public void getBytes(byte[] bytes, int offset)
	{
		int pos = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, bytes, offset+pos, iv.length);
			pos += iv.length;
		}
		if (subSample != null)
		{
			BufferUtils.intToByteArray(subSample.length, bytes, offset+pos, 2);pos+=2;
			for(int i = 0; i < subSample.length; i++)
			{
				BufferUtils.intToByteArray(subSample[i].bytesClear, bytes, offset+pos, 2);pos+=2;
				BufferUtils.intToByteArray(subSample[i].bytesEncrypted, bytes, offset+pos, 4);pos+=4;
			}
		}
	}
	
	public int getSize()
	{
		return (iv == null ? 0 : iv.length) + (subSample == null ? 0 : 2+(subSample.length*6));
	}
	
	public byte[] getBytes()
	{
		byte [] data = new byte[getSize()];
		getBytes(data, 0);
		return data;
	}

	public int getAlgorithmID() {
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID) {
		this.algorithmID = algorithmID;
	}

	public int getIvSize() {
		return ivSize;
	}

	public void setIvSize(int ivSize) {
		this.ivSize = ivSize;
	}

	public byte[] getKeyID() {
		return keyID;
	}

	public void setKeyID(byte[] keyID) {
		this.keyID = keyID;
	}

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public boolean isLocalKeyId() {
		return isLocalKeyId;
	}

	public void setLocalKeyId(boolean isLocalKeyId) {
		this.isLocalKeyId = isLocalKeyId;
	}

	public PlayReadySubSampleInfo[] getSubSample() {
		return subSample;
	}

	public void setSubSample(PlayReadySubSampleInfo[] subSample) {
		this.subSample = subSample;
	}
}
