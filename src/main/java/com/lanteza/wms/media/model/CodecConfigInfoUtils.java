package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		// 7 goes to the H.264 parser, 10 to MPEG-4 and 11 to MPEG-2; other ids give null.
		switch (videoCodecId)
		{
			case 7: return H264Utils.decodeAVCC(codecConfig, 0);
			case 10: return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11: return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		return null;
	}
}
