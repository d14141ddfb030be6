package com.lanteza.wms.drm.module.verimatrix;

/*
 * The resource a stream maps to, with its key rotation settings.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	/**
	 * -1 means unset; the mapper copies positionCount and index only when they are non-negative.
	 */
	public String streamName = null;
	public long positionCount = -1;
	public int index = -1;
	public int rotateInterval = -1;
	public int liveChunkCount = 0;
	public int vodChunkCount = 0;
}
