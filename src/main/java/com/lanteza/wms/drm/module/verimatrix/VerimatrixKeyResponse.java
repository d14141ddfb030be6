package com.lanteza.wms.drm.module.verimatrix;

/*
 * A key server's answer: the HTTP status, the key file body and the key's location.
 */
public class VerimatrixKeyResponse
{
	/**
	 * The defaults stand for no answer: code 0 and a null key never pass isGoodKey.
	 */
	public int code = 0;
	public byte[] key = null;
	public String locationBase = null;
	public String location = null;

	// a key is good when the request succeeded and the body holds a whole key
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
