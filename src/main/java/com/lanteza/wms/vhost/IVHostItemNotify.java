package com.lanteza.wms.vhost;

/**
 * Callbacks for the create, update and destroy steps of a VHostItem.
 */
public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem vhostItem);
	public void onVHostItemUpdate(VHostItem vhostItem);
	public void onVHostItemDestroy(VHostItem vhostItem);
}
