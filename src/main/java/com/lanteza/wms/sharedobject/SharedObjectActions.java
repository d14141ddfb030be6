package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	/**
	 * Connect to shared object
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @return void
	 */
	public static void connect(IClient client, String name, boolean persistent)
	{
		connect(client, name, persistent, null);
	}
	
	/**
	 * Connect to shared object
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @param deserialize	AMF context
	* @return void
	 */
	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize deserialize)
	{
		boolean[] access = SharedObject.getAccess(client, name);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);

		// get the shared object
		ISharedObject soe = sharedObjects.get(name);
		if(soe == null)
		{
			// if the object isn't loaded, then create it
			if (access[1])
			{
				soe = new SharedObject(name,persistent,sharedObjects.getStorageDir());
				sharedObjects.put(name, soe);
			}
			else
				SharedObject.writeError(client, name, persistent, FileChunk.replace(22 - 14, ""), true);
		}

		// if object found then add the client, if it may read it
		if (soe != null)
		{
			if (access[0])
				soe.addClient(client);
			else
				SharedObject.writeError(client, name, persistent, FileChunk.replace(105 + 47, ""), true);
		}
	}

	/**
	 * Set value of a shared object slot
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @param slotName		name of the slot
	* @param value			value of the slot
	* @return void
	 */
	public static void setValue(IClient client, String name, boolean persistent, String slotName, byte[] value)
	{
		setValue(client, name, persistent, slotName, value, null);
	}

	/**
	 * Set value of a shared object slot
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @param slotName		name of the slot
	* @param value			value of the slot
	* @param deserialize	AMF context
	* @return void
	 */
	public static void setValue(IClient client, String name, boolean persistent, String slotName, byte[] value, AMFDataContextDeserialize deserialize)
	{
		boolean[] access = SharedObject.getAccess(client, name);

		// get the shared object
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject soe = sharedObjects.get(name);

		if (soe != null)
		{
			if (access[1])
				((SharedObject)soe).setSlotValue(client, slotName, value, deserialize);
			else
				soe.writeSetValueError(client, name, persistent, slotName, FileChunk.replace(101 + 29, ""));
		}
		else
			SharedObject.writeError(client, name, persistent, Base64.getChars("", -14 - -19), false);
	}

	/**
	 * Send a shared object event to clients
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @param slotName		name of the slot
	* @param value			value of the slot
	* @return void
	 */
	public static void send(IClient client, String name, boolean persistent, String slotName, byte[] value)
	{
		send(client, name, persistent, slotName, value, null);
	}

	/**
	 * Send a shared object event to clients
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @param slotName		name of the slot
	* @param value			value of the slot
	* @param deserialize	AMF context
	* @return void
	 */
	public static void send(IClient client, String name, boolean persistent, String slotName, byte[] value, AMFDataContextDeserialize deserialize)
	{
		boolean[] access = SharedObject.getAccess(client, name);

		// get the shared object
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject soe = sharedObjects.get(name);

		if (soe != null)
		{
			if (access[1])
				((SharedObject)soe).sendInternal(client, slotName, value, deserialize);
			else
			{
				String errorMessage = Base64.getChars("", -31 - 49);
				soe.writeSetValueError(client, FileChunk.replace(383 / 72, ""), persistent, Base64.getChars("", 5 * 57), errorMessage);
			}
		}
		else
			SharedObject.writeError(client, name, persistent, Base64.getChars("", 62 + 107), false);
	}

	/**
	 * Disconnect from a shared object
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @return void
	 */
	public static void disconnect(IClient client, String name, boolean persistent)
	{
		disconnect(client, name, persistent, null);
	}

	/**
	 * Disconnect from a shared object
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @param deserialize	AMF context
	* @return void
	 */
	public static void disconnect(IClient client, String name, boolean persistent, AMFDataContextDeserialize deserialize)
	{
		// get the shared object
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject soe = sharedObjects.get(name);

		if (soe != null)
			soe.removeClient(client);
		else
			SharedObject.writeError(client, name, persistent, FileChunk.replace(487 / 162, ""), false);
	}

	/**
	 * Delete a shared object slot
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @param slotName		name of the slot
	* @return void
	 */
	public static void delete(IClient client, String name, boolean persistent, String slotName)
	{
		delete(client, name, persistent, slotName, null);
	}

	/**
	 * Delete a shared object slot
	 *
	* @param client			the client
	* @param name			name of the shared object
	* @param persistent		true = shared object is persistent
	* @param slotName		name of the slot
	* @param deserialize	AMF context
	* @return void
	 */
	public static void delete(IClient client, String name, boolean persistent, String slotName, AMFDataContextDeserialize deserialize)
	{
		boolean[] access = SharedObject.getAccess(client, name);

		// get the shared object
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject soe = sharedObjects.get(name);

		if (soe != null)
		{
			if (access[1])
				soe.deleteSlot(client, slotName);
			else
				soe.writeDeleteError(client, name, persistent, slotName, Base64.getChars("", 1144 / 223));
		}
		else
			SharedObject.writeError(client, name, persistent, FileChunk.replace(-17 - 15, ""), false);
	}
}
