package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Top-level result of a parse. It holds the movie atom and, for fragmented input, per-track sample
 * data collected from each fragment until flush merges it into the track tables.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Returns the collector for a track id, creating and registering an empty one on first use, so
	 * this never returns null. Insertion order is kept, so flush visits tracks in the order they
	 * were first seen.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	// moves the samples of the movie fragments into the sample tables of their tracks
	public void flush()
	{
		// Nothing is merged for unfragmented input or when no movie atom was attached.
		if (!fragmented || moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak track = moovAtom.getTrackById(entry.getKey());
			// Track ids that have no matching track or no sample table are skipped, and their
			// collected data is not merged.
			if (track == null || track.getMdiaAtom() == null || track.getMdiaAtom().getMinfAtom() == null || track.getMdiaAtom().getMinfAtom().getStblAtom() == null)
				continue;
			entry.getValue().flush(track.getMdiaAtom().getMinfAtom().getStblAtom());
			// A positive duration from the media header is kept; the fragment total is used only
			// when that duration is zero or negative.
			if (track.getMdiaAtom().getDuration() <= 0)
				track.getMdiaAtom().setDuration(entry.getValue().getDuration());
		}
	}
}
