package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

/**
 * Implemented by output streams whose buffered bytes can be passed through an IRTMPEncrypt.
 */
public interface IFasterByteArrayOutputStream
{
	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipFirstByte);
}
