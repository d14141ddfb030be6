package com.lanteza.wms.mediawriter.webm;

/**
 * Open group's id and the offset of its size field, kept for patching.
 */
public class WebMWriterGroupItem
{
	public long id = 0;
	public int sizePosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
	}
}
