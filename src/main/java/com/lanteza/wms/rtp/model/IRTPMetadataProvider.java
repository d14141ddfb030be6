package com.lanteza.wms.rtp.model;

/**
 * Returns the serialized metadata. The implementation here returns null when serialization fails.
 */
public interface IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
