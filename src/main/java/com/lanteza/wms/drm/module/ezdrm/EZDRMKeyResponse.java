package com.lanteza.wms.drm.module.ezdrm;

/*
 * The key server's answer: key id (GUID), content key and checksum (Base64) and the licence URL.
 */
public class EZDRMKeyResponse
{
	/**
	 * A field stays null when the answer has no such element or its text is blank.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
