package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * getCTTS is reported separately from getTimecode. The payload bytes come from getFragmentList,
 * not from a single array.
 */
public interface IMP4MediaPacket
{
	public long getTimecode();

	public long getCTTS();

	public int getSize();

	public int getFrameType();

	public PacketFragmentList getFragmentList();
}
