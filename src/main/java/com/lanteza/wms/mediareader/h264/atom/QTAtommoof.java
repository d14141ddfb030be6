package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Insertion order is the order of first use per track, and setMdatFileOffset lays out runs in
	 * that order.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom from)
	{
		super(from);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates and stores an entry on first request, so this never returns null.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	// runs without a data offset lie back to back from the start of the mdat data
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		// The end offset of one track's runs becomes the start of the next track's runs, so data
		// is laid out in traf order.
		long pos = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			pos = container.getFragmentTrakData(data.trakId).fillChunkFileOffsets(pos);
			// Clearing the flag keeps a second call from giving the same runs offsets again.
			data.doFileoffset = false;
		}
	}
}
