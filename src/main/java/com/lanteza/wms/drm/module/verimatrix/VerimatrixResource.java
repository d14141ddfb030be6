package com.lanteza.wms.drm.module.verimatrix;

/*
 * The key of one position of a resource, as fetched from the key server.
 */
public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String name = null;
	public String keyId = null;
	public String keyUrl = null;
	public byte[] keyBytes = null;
	public long lastAccessed = -1;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String name)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.name = name;
	}

	/**
	 * Key for the cache, the queue and equality. For example, resourceId 42, name "a" and position
	 * 7 give "42/a/7".
	 */
	public static String getPositionId(long resourceId, long position, String name)
	{
		return resourceId + "/" + name + "/" + position;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, name);
	}

	/**
	 * Equality and hash depend only on the position id, never on the key fields.
	 */
	@Override
	public boolean equals(Object other)
	{
		return other instanceof VerimatrixResource && getPositionId().equals(((VerimatrixResource)other).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
