package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// per sample IV and sub sample entries of a fragment's PlayReady sample encryption box
public class PlayReadySampleData
{
	private byte[] keyId = null;
	private int algorithmId = 0;
	private int ivLen = 0;
	private boolean subSamples = false;
	private int count = 0;
	private int size = 0;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();

	public void add(PlayReadyEncryptionResult result)
	{
		PlayReadySampleInfo info = new PlayReadySampleInfo();
		info.iv = result.iv;
		if (!result.segments.isEmpty())
			info.subSample = result.segments.toArray(new PlayReadySubSampleInfo[result.segments.size()]);
		add(info);
	}

	/**
	 * Samples without info are skipped. Key id, algorithm and IV size come from the most recent
	 * sample that carries a key id.
	 */
	public void add(IRandomAccessReader reader, QTAtomtrak trackAtom, long sampleNumber)
	{
		PlayReadySampleInfo info = trackAtom.getPlayReadySampleInfo(reader, sampleNumber);
		if (info == null)
			return;

		if (info.keyID != null)
		{
			keyId = info.keyID;
			algorithmId = info.algorithmID;
			ivLen = info.ivSize;
		}
		add(info);
	}

	/**
	 * subSamples stays true once any entry has sub-sample info. count includes entries not yet
	 * flushed.
	 */
	private final void add(PlayReadySampleInfo info)
	{
		if (info.isSubSampleInfo())
			subSamples = true;
		byte[] entry = info.getBytes();
		pending.write(entry, 0, entry.length);
		count++;
	}

	// moves the entries added since the last flush into one fragment
	public void flush()
	{
		// Nothing pending adds no fragment. size counts only flushed bytes, while count already
		// includes pending entries.
		if (pending.size() <= 0)
			return;

		byte[] data = pending.toByteArray();
		fragments.add(new PacketFragment(data, 0, data.length));
		size += data.length;
		pending.reset();
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
}
