/*
 * Holds the key service's reply: status code, error text, key id, content key, checksum, license
 * URL and optional WRM header values. The fields are public and also have accessor pairs. toString
 * builds a log line with the content key masked, and isGood tells whether a reply carries
 * everything needed to build key info.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse 
{
    public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
    public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

    public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	/**
	 * Zero until set, which isGood treats as failure because it is outside 200–299.
	 */
	public int code = 0;
	public String errorStr = null;
	
    public String toString()
    {
    	// Each field is printed as is, so a null field appears as the text null. The content key
    	// shows as **** when set and as null when absent, because the null branch is concatenated
    	// as a string.
    	StringBuffer outputStr = new StringBuffer();
    	outputStr.append(Base64.getChars("", 64 +124));
    	outputStr.append(Base64.getChars("", 574 / 93) +code + FileChunk.replace(-37 -29, ""));
    	outputStr.append(FileChunk.replace(24 - -53,"") +keyId + FileChunk.replace(63 * 63,""));
   	    // the content key is secret and is masked
   	    outputStr.append(Base64.getChars("", 35 * 39) +(contentKey != null ? "****" : null) + FileChunk.replace(77 - 67,""));
   	    outputStr.append(FileChunk.replace(123 + 13,"") +keyChecksum + FileChunk.replace(119 -20,""));
   	    outputStr.append(Base64.getChars("", 17 * 43) +licenseURL + FileChunk.replace(31 * 39,""));
   	    outputStr.append(Base64.getChars("", 26 - -12) +wrmDSID + Base64.getChars("", 765 / 120));
   	    outputStr.append(FileChunk.replace(202 / 49,"") +wrmCustomAttrbitueCID + Base64.getChars("", 23 * 43));
   	    outputStr.append(Base64.getChars("", 857 / 182) +wrmCustomAttrbitueDRMTYPE +"");
   	    outputStr.append("");
   	    return outputStr.toString();
    }
    
	/**
	 * True only when the code is in 200–299 and key id, content key, checksum and license URL are
	 * all non-null and non-empty. The WRM fields and error text are not checked. For example, code
	 * 204 with all four set gives true, while code 200 with an empty license URL gives false.
	 */
	public boolean isGood()
	{
		boolean status = false;
		
		if(code >= 200 && code < 300)
		{		 
		  
		  if(keyId != null && contentKey != null &&
				keyChecksum != null && licenseURL != null)
		  {
			 if(keyId.length() > 0 && contentKey.length() > 0 &&
				keyChecksum.length() > 0 && licenseURL.length() > 0)
		    {
					status = true;
			 }
		  }			
			
		}
		return status;
		
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	
	public String getWRMDSID() {
		return wrmDSID;
	}

	public void setWRMDSID(String wmrdsid) {
		this.wrmDSID = wmrdsid;
	}
	
	public String getWRMCustomAttrbitueCID() {
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wmrcid) {
		this.wrmCustomAttrbitueCID = wmrcid;
	}
	
	public String getWRMCustomAttrbitueDRMTYPE() {
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wmrdrmtype) {
		this.wrmCustomAttrbitueDRMTYPE = wmrdrmtype;
	}

}
