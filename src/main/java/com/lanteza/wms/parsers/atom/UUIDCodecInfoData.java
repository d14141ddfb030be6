package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Holds a type code, a codec code and the codec's info object, all formatted together by toString.
 */
public class UUIDCodecInfoData
{

	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return String.format(Base64.getChars("", -25 - -46),type,codec,codecInfo);
	}

}
