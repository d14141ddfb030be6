package com.lanteza.wms.drm.playready;

/**
 * The system id is formatted the same way as a PlayReady key id.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId) {
		this.systemId = systemId;
	}
	public String getSystemIdAsString() {
		return PlayReadyKeyInfo.getKeyIdAsString(systemId);
	}
	public byte[] getExtraData() {
		return extraData;
	}
	public void setExtraData(byte[] extraData) {
		this.extraData = extraData;
	}
}
