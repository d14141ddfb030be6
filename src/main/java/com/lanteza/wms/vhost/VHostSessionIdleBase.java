package com.lanteza.wms.vhost;

/**
 * Base of the idle handlers; keeps the holder of the session the subclass works on.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
