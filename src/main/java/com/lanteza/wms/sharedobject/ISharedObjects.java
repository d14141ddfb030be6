package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Registry of shared objects by name, with a storage directory, loading, and lifecycle listeners.
 */
public interface ISharedObjects
{
	public ISharedObject get(String name);

	public void put(String name, ISharedObject soe);

	public void removeClient(IClient client);

	public String getStorageDir();

	public void setStorageDir(String storageDir);

	public void load();

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
