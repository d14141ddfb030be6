package com.lanteza.wms.sharedobject;

import java.util.List;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

/**
 * A named shared object with its connected clients and data slots. setProperty takes no client,
 * while deleteSlot and the two error writers are aimed at one client.
 */
public interface ISharedObject
{
	public String getName();

	public boolean isPersistent();

	public List<SharedObjectClient> getClients();

	public void addClient(IClient client);

	public void removeClient(IClient client);

	public void disconnect(IClient client);

	public void setProperty(String slotName, AMFData data);

	public void deleteSlot(IClient client, String slotName);

	public void flush();

	public void writeSetValueError(IClient client, String sharedObjectName, boolean isPersistent, String slotName, String command);

	public void writeDeleteError(IClient client, String sharedObjectName, boolean isPersistent, String slotName, String command);
}
