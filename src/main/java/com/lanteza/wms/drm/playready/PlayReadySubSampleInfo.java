package com.lanteza.wms.drm.playready;

/**
 * Byte counts of the clear part and the encrypted part of one sub-sample.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
