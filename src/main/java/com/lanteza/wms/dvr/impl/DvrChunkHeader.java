package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * Holds the prebuilt header bytes that go in front of a chunk's payload.
 */
public class DvrChunkHeader
{
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
