package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the IV and one clear/encrypted byte count pair per sub-sample, kept in the order
 * addSegment is called.
 */
public class PlayReadyEncryptionResult
{
	byte[] iv = null;
	List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();
	private PacketFragmentList fragments = new PacketFragmentList();

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}
}
