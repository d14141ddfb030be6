package com.lanteza.wms.media.mp3.model.idtags;

/**
 * getSize and serialize must agree so that callers can size raw before writing at pos.
 */
public interface IID3V2Frame
{
	public String getMapIdStr();

	public int getSize();

	public int serialize(byte[] raw, int pos);
}
