/*
 * Declares DVR encryption data: a type code, with three constants defined for it, plus byte
 * serialization into a new array or an existing buffer, and cloning.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo extends Cloneable {

	public static final int ENCRYPTION_TYPE_CUPERTINO = 1;
	public static final int ENCRYPTION_TYPE_PLAYREADY = 2;
	public static final int ENCRYPTION_TYPE_MPEGDASH = 3;
	
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] buffer, int bufferIndex);
	
	public Object clone() throws CloneNotSupportedException;
}
