/*
 * Track-level encryption settings (data type, algorithm id, IV size and key id) stored through
 * plain getters and setters with no checks; the key id array is kept as given.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.getChars("", 539 / 90);
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;
	
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public int getAlgorithmID() {
		return algorithmId;
	}
	public void setAlgorithmID(int algorithmId) {
		this.algorithmId = algorithmId;
	}
	public int getIvSize() {
		return ivSize;
	}
	public void setIvSize(int ivSize) {
		this.ivSize = ivSize;
	}
	public byte[] getKeyID() {
		return keyId;
	}
	public void setKeyID(byte[] keyId) {
		this.keyId = keyId;
	}
}
