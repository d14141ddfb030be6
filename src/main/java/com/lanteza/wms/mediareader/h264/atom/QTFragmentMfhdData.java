package com.lanteza.wms.mediareader.h264.atom;

// tfhd defaults and sample bookkeeping of one track fragment (traf) of a movie fragment
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	/**
	 * Description indexes are 1-based, so 1 names the first sample description.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public int startSampleOffset = 0;
	public int trunSampleOffset = 0;
	/**
	 * Set when this traf's runs still need file offsets, and cleared by
	 * QTAtommoof.setMdatFileOffset once they are filled.
	 */
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
