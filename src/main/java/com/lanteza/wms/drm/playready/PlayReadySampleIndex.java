package com.lanteza.wms.drm.playready;

/**
 * Holds a track's sample encryption settings (flags, algorithm, IV size, key id) and the filePos
 * and size of its data.
 */
public class PlayReadySampleIndex
{
	private int flags = 0;
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;
	private boolean isLocalKeyId = false;
	private long filePos = 0;
	private int size = 0;

	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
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
	public boolean isLocalKeyId() {
		return isLocalKeyId;
	}
	public void setLocalKeyId(boolean isLocalKeyId) {
		this.isLocalKeyId = isLocalKeyId;
	}
	public long getFilePos() {
		return filePos;
	}
	public void setFilePos(long filePos) {
		this.filePos = filePos;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
}
