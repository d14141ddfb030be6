package com.lanteza.wms.stream;

import com.lanteza.wms.server.ReleaseInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaStreamBase
{
	public static String productName = ReleaseInfo.getProject();
	public static String p = productName;
	/**
	 * Shared by every stream; the license code in MediaStreamMap reads two BigInteger values from
	 * this map.
	 */
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
