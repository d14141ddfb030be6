package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.ByteArrayOutputStream;

public class FasterByteArrayOutputStream extends ByteArrayOutputStream implements IFasterByteArrayOutputStream
{
	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipFirstByte)
	{
		int offset = skipFirstByte ? 1 : 0;
		// Encrypts the written bytes in place. With skipFirstByte, the first byte is left as is.
		// Nothing runs when no bytes follow it.
		if (count > offset)
			rtmpEncrypt.encrypt(buf, offset, count - offset);
	}
}
