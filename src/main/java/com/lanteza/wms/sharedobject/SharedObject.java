/*
 * Keeps a named, versioned map of slots shared by connected clients and builds the binary messages
 * that keep each client's copy in step. setSlotValue, deleteSlot and clear bump one version
 * counter and stamp each touched slot with it, and a deleted slot stays in the map until purge
 * drops it. getClientUpdates then sends a client only the slots stamped after the version it last
 * received. Client membership and the reference count use activeLock, which setParent can swap for
 * the parent's lock; when the count reaches zero a persistent object is flushed to an XML file and
 * the parent is asked to remove it. Outgoing messages are queued as ResponseFunction entries on
 * each client's response list.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;

	/**
	 * Maps slot name to ISharedObjectSlot; deleted slots stay here with the delete operation code
	 * until purge, so readers that want live slots filter on lastOperation == 3.
	 */
	private Map slots = new HashMap();
	/**
	 * Object-wide change counter: each set or delete raises it by one and stamps the new value on
	 * the slot as its soVersion.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name; 
	private List slotListeners = new ArrayList();
	/**
	 * Versions at which clear ran; getClientUpdates compares the last entry with a client's known
	 * version to decide whether to skip earlier changes.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistent, storageDir and versionHistory.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();

	private ISharedObjects parent = null;
	private Map clients = new HashMap();
	/**
	 * Counts clients added through addClient plus holds taken with acquire; reaching zero in
	 * removeClient or release ends the runtime object.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount; it is this object's own rwLock until setParent substitutes
	 * the lock returned by the parent's getLock.
	 */
	private WMSReadWriteLock activeLock = null;

	public SharedObject(String name)
	{
		init(name, false, null);
		// activeLock starts as the object's own lock; setParent may replace it later.
		activeLock = rwLock;
	}
	
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
		activeLock = rwLock;
	}

	/**
	 * Sets fields and, for a persistent object, reads slots from disk while holding the write
	 * lock; failures are logged rather than thrown, so construction always completes.
	 */
	private final void init(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			
			// load takes the same write lock again, which relies on the lock being reentrant for
			// the current thread.
			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(15 - 12, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only live slots; for example two set slots and one deleted slot give 2.
	 */
	public int size()
	{
		int count = 0;
		
		rwLock.readLock().lock();
		try
		{
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					count++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 7 + 11)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return count;
	}

	/**
	 * Drops deleted slots stamped before the given version and returns how many went; a slot
	 * deleted at soVersion 5 is removed by purge(6) but kept by purge(5).
	 */
	public int purge(int version)
	{
		int count = 0;
		
		rwLock.writeLock().lock();
		try
		{
			// Keys are gathered first and removed afterwards because removing from a HashMap while
			// walking its keySet iterator throws ConcurrentModificationException.
			List delList = new ArrayList();
			
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
					delList.add(key);
			}

			if (delList.size() > 0)
			{
				Iterator it = delList.iterator();
				while(it.hasNext())
				{
					String key = (String)it.next();
					slots.remove(key);
					count++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", -11 - 49)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		
		return count;
	}

	/**
	 * Marks every live slot deleted, each with its own version bump and listener notice, then adds
	 * one more bump recorded in versionHistory. From version 4 with two live slots, the slots get
	 * 5 and 6, version ends at 7, and 7 is appended.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					// increment version
					version++;

					slot.setLastOperation(10);
					slot.setLastClientId(0);				// set client id
					slot.incSlotVersion();
					slot.setSoVersion(version);		// set soVersion = version
					slot.setData((byte[])null);		// clear data
					
					notifySlotDelete(slot);
				}
			}
			
			// do clear
			version++;
			// Recording this version lets getClientUpdates see that a client's version predates
			// the clear, so the deletions made above are not sent one by one.
			versionHistory.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 56 - -37)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list of live slots so callers can walk it after the read lock is released.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List list = new ArrayList();

		rwLock.readLock().lock();
		try
		{
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext()){
				String key = (String)keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(174 / 40, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return list;
	}

	/**
	 * Same filter as getSlots, but collects names.
	 */
	public List<String> getSlotNames()
	{
		List list = new ArrayList();

		rwLock.readLock().lock();
		try
		{
			Iterator keys = slots.keySet().iterator();
			while(keys.hasNext()){
				String key = (String)keys.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(key);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(415 / 136, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return list;
	}
	
	/**
	 * Returns the raw map entry, which may be a deleted slot; containsSlot tells live from
	 * deleted.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot slot = null;
	
		rwLock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot)slots.get(slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(49 * 63, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return slot;
	}

	/**
	 * Stores the slot without raising the version or notifying listeners, so getClientUpdates sees
	 * no change from this call alone.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
			slots.put(slotName, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(19 + 16, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();
		
		// Copied into a local so the lock released in finally is the one that was locked, even if
		// setParent swaps activeLock meanwhile.
		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", -41 - 40)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return list;
	}
	
	/**
	 * Membership is keyed by client id, so two client objects with the same id count as one.
	 */
	public boolean isClient(IClient client)
	{
		boolean result = false;
		
		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try
		{
			return clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(157 / 42, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return result;
	}
	
	/**
	 * Adds a client only once per id; a repeat leaves refCount unchanged and skips registration
	 * and the connect notice.
	 */
	public void addClient(IClient client)
	{
		boolean destroy = false;

		WMSReadWriteLock lock = activeLock;

		lock.writeLock().lock();
		try
		{
			// The Integer id is the key that removeClient, isClient and getClientUpdates look up.
			Integer key = new Integer(client.getClientId());
			if (!clients.containsKey(key))
			{
				clients.put(key, new SharedObjectClient(client));
				refCount++;
				destroy = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(-7 + 68, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Registration and the parent notice run after activeLock is released, so those callbacks
		// do not run under it.
		if (destroy)
			((Client)client).registerSharedObject(this);
		
		if (destroy && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
	}
	
	/**
	 * Reverses addClient; removing the last reference flushes a persistent object and removes it
	 * from the parent, then the unregister, disconnect and destroy notices follow in that order
	 * outside the lock.
	 */
	public void removeClient(IClient client)
	{
		boolean destroy = false;
		boolean destroyRuntime = false;

		WMSReadWriteLock lock = activeLock;
		
		lock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (clients.containsKey(key))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				destroy = true;
				
				// flush takes the rwLock read lock while activeLock's write lock is held here.
				if (refCount == 0 && persistent)
					flush();

				if (refCount == 0)
				{
					destroyRuntime = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", -46 - -41)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (destroy)
			((Client)client).unregisterSharedObject(this);
		
		if (destroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);

		if (destroyRuntime && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Takes a hold without a client; each call should be balanced by release.
	 */
	public void acquire()
	{
		WMSReadWriteLock lock = activeLock;

		lock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(13 * 45, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Drops one hold; the zero test fires only on the exact step down to zero, so holds must pair
	 * with an earlier acquire or addClient.
	 */
	public void release()
	{
		boolean destroyRuntime = false;

		WMSReadWriteLock lock = activeLock;

		lock.writeLock().lock();
		try
		{
			refCount--;
			if (refCount == 0 && persistent)
				flush();

			if (refCount == 0)
			{
				destroyRuntime = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 793 / 153)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// The destroy notice comes after the lock is released, matching removeClient.
		if (destroyRuntime && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	public int getRefCount()
	{
		int count = 0;
		
		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try
		{
			count = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(50 - -4, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return count;
	}
	
	public boolean isPersistent()
	{
		boolean result = false;
		
		rwLock.readLock().lock();
		try
		{
			result = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 24 - 47)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return result;
	}

	/**
	 * Changes only whether flush writes and whether dropping to zero flushes; it does not load or
	 * delete the file.
	 */
	public void setPersistent(boolean readPersistence)
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = readPersistence;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 24 - 35)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	public int getVersion()
	{
		int result = 0;

		rwLock.readLock().lock();
		try
		{
			result = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 42 - 47)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return result;
	}

	/**
	 * Used by load to restore the stored version; it does not change slot stamps.
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(27 * 31, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * A null client makes the deletion record client id 0.
	 */
	public void deleteSlot(String slotName)
	{
		deleteSlot(null, slotName);		
	}

	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	/**
	 * False both for an unknown name and for a deleted slot.
	 */
	public boolean containsSlot(String name)
	{
		boolean result = false;
		
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
			if (slot != null && slot.getLastOperation() == 3)
				result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 56 - -11)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return result;
	}

	/**
	 * Marks the slot deleted instead of removing it so getClientUpdates can still send the
	 * deletion to clients at an older version; an unknown name changes nothing and does not raise
	 * the version.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				// increment version
				version++;
				
				slot.setLastOperation(10);
				// The deleting client's id is kept like a setter's, though getClientUpdates only
				// compares ids for set slots.
				slot.setLastClientId(client == null? 0 : client.getClientId());				// set client id
				slot.incSlotVersion();
				slot.setSoVersion(version);		// set soVersion = version
				slot.setData((byte[])null);		// clear data
				
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", -20 - -61)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Looks the slot up without checking lastOperation, so a deleted slot yields whatever it now
	 * holds.
	 */
	public AMFData getProperty(String slotName)
	{
		AMFData data = null;
		
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
				data = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 13 * 29)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return data;
	}

	/**
	 * Each typed overload wraps the value in an AMFDataItem and sets it with no client, so the
	 * slot records client id 0.
	 */
	public void setProperty(String name, boolean value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, Date value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, double value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, long value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, int value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(String name, String value)
	{
		setProperty(name, new AMFDataItem(value));
	}
	
	public void setProperty(String slotName, AMFData data)
	{
		setSlotValue((IClient)null, slotName, data);
	}
	
	public void setSlotValue(IClient client, String slotName, AMFData data)
	{
		setSlotValue(client, slotName, null, data, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] buf)
	{
		setSlotValue(client, slotName, buf, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] buf, AMFDataContextDeserialize ctx)
	{
		setSlotValue(client, slotName, buf, null, ctx);
	}

	public void setSlotValue(IClient client, String slotName, byte[] buf, AMFData value)
	{
		setSlotValue(client, slotName, buf, value, null);
	}
	
	/**
	 * Creates the slot if absent, raises the version, stamps the slot, stores the value and
	 * notifies listeners, all under the write lock. From version 7, setting a new slot gives
	 * version 8, soVersion 8 and a raised slot version.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] buf, AMFData value, AMFDataContextDeserialize ctx)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				// putSlot takes the write lock again on the same thread.
				putSlot(slotName, slot);
			}
			
			if (slot != null)
			{
				// increment version
				version++;
					
				// set lastOp = setValue
				slot.setLastOperation(3);
				// set client id
				slot.setLastClientId(client!=null?client.getClientId():0);
				// increment slot version
				slot.incSlotVersion();
				// set soVersion = version
				slot.setSoVersion(version);

				// When both raw bytes and an AMFData value are given, the bytes win and the value
				// is ignored.
				if (buf != null)
					slot.setData(buf, ctx);
				else
					slot.setData(value);
				
				// Listeners run while the write lock is held, so a slow listener delays every
				// reader and writer of this object.
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(688 / 182, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

    /**
     * Builds a one-event message carrying a command name and a fixed message for one client, with
     * version 0, and queues it on that client's response list. The layout is an optional zero byte
     * when object encoding is above 0, the name, version, flags and a zero int, then events as
     * type byte, int length and payload.
     */
    public static void writeError(IClient client, String sharedObjectName, boolean isPersistent, String command, boolean isFatal)
    {
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baout);
    	ResponseFunction respFunc = null;
		
		IClient mainClient = client;
    	String message = Base64.getChars("", 11 * 57);

    	int objEncoding = mainClient.getObjectEncoding();

    	try
    	{
        	if (objEncoding > 0)
        		out.write(0);
        	out.writeUTF(sharedObjectName);
        	out.writeInt(0);
    		int flags = 0;
			// A fatal, persistent error gets flags 22, a non-fatal, non-persistent one gets 0.
			if (isFatal) flags += 20;
			if (isPersistent) flags += 2;
			out.writeInt(flags);
 		    out.writeInt(0);
			
			int dataLen = 0;

			// writeUTF puts a two-byte length before the text, so each string costs 2 plus its
			// length; command "abc" adds 5. String.length counts chars, which equals the encoded
			// size for ASCII text.
			dataLen += 2+command.length();
			dataLen += 2+message.length();
			
			// write command
			out.writeByte(7);
			out.writeInt(dataLen);
			out.writeUTF(command);
			
			// write small message
			out.writeUTF(message);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.getChars("", 9 - -39)+ command);
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(69 - 66, "")+e.toString());
		}
		
		// Whatever was written before an exception is still queued.
		byte[] bufTx = baout.toByteArray();
					
		respFunc = new ResponseFunction(mainClient);
		respFunc.createSOMessage(bufTx, objEncoding);
		((Client)mainClient).getRespFunctions().add(respFunc);
    }

	/**
	 * Queues two events for one client: event 9 naming the slot, then the command event. The
	 * header takes this object's version and persistent field, not the isPersistent argument.
	 */
	public void writeSetValueError(IClient client, String sharedObjectName, boolean isPersistent, String slotName, String command)
	{
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baout);
    	ResponseFunction respFunc = null;
		
    	String message = FileChunk.replace(59 * 29, "");

    	int objEncoding = client.getObjectEncoding();
		
		rwLock.readLock().lock();
		try
		{
			if (objEncoding > 0)
				out.write(0);
			out.writeUTF(sharedObjectName);
			out.writeInt(version);
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			
			out.writeInt(0);

			int dataLen = 0;

			// size: slot name[nul]
			dataLen += 2+slotName.getBytes(StandardCharsets.UTF_8).length;
		
			// write changeList
			out.writeByte(9);
			out.writeInt(dataLen);
			out.writeUTF(slotName);
			
			//Write second response
			dataLen = 0;

			dataLen += 2+command.length();
			dataLen += 2+message.length();
			
			// write command
			out.writeByte(7);
			out.writeInt(dataLen);
			out.writeUTF(command);
			
			// write small message
			out.writeUTF(message);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.replace(45 * 61, "")+ command);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(-20 - -51, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte[] bufTx = baout.toByteArray();
					
		respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(bufTx, objEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}

	/**
	 * Queues up to two events for one client: when the slot exists, event 4 with its name and
	 * current serialized value, then the command event. The header uses this object's version and
	 * persistent field.
	 */
	public void writeDeleteError(IClient client, String sharedObjectName, boolean isPersistent, String slotName, String command)
	{
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baout);
		ResponseFunction respFunc = null;
		
		String message = Base64.getChars("", 226 / 63);

		int objEncoding = client.getObjectEncoding();
		
		rwLock.readLock().lock();
		try
		{
			if (objEncoding > 0)
				out.write(0);
			out.writeUTF(sharedObjectName);
			// current version
			out.writeInt(version);
			// persistence flag
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			out.writeInt(0);

			int dataLen = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				int slotDataLen = 0;

				Object slotSerObj = null;
				Object slotKey = null;

				AMFData slotData = slot.getData();
				byte[] buf = null;
				if (slotData != null)
					buf = serializeValue(slotData, objEncoding);
				int slotDataLength = (buf!=null?buf.length:0);

				// size: slot name[nul]
				slotDataLen+=slotName.getBytes(StandardCharsets.UTF_8).length+2;
				// slot data
				slotDataLen+=slotDataLength;
				
				// write changeList
				out.writeByte(4);
				// The length covers the prefixed name plus the value bytes, which are absent when
				// the slot holds no data.
				out.writeInt(slotDataLen);
				// slot name
				out.writeUTF(slotName);
				// slot data
				if (buf != null)
					out.write(buf);
			}		
				
			//Write second response
			dataLen += 2+command.length();
			dataLen += 2+message.length();
			
			// write command
			out.writeByte(7);
			out.writeInt(dataLen);
			out.writeUTF(command);
			
			// write small message
			out.writeUTF(message);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.replace(-45 - -4, "")+ command);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(563 / 128, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte[] bufTx = baout.toByteArray();
					
		respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(bufTx, objEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	/**
	 * Brings one client's copy up to date. The client's last sent version is read under
	 * activeLock, then under rwLock a single message is built with a header and one event per slot
	 * stamped after that version. The sent version is then stored and the message queued. Nothing
	 * is queued when the versions already match or read access is denied.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean resync = false;			// flag for when version or force resync
		int sentVersion = 0;
		SharedObjectClient soClient = null;
		
		int objEncoding = client.getObjectEncoding();
		ByteArrayOutputStream baout = null;

		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(objEncoding);

		WMSReadWriteLock lock = activeLock;
		
		lock.readLock().lock();
		try
		{
			// The client must already have been added through addClient for an entry to be found.
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 32 - 21)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		// check read access and version
		rwLock.readLock().lock();
		try
		{
			// Only read access is checked here; the write flag is ignored.
			boolean[] access = getAccess(client, name);

			if(access[READACCESS])
			{
				if (version != soClient.getVersion())
				{
					int startVersion = soClient.getVersion();
					int clientId = client.getClientId();
					int lastVersion = -1;
					
					int versionHistoryCount = versionHistory.size();
					if (versionHistoryCount > 0)
						lastVersion = ((Integer)versionHistory.get(versionHistoryCount-1)).intValue();
					
					// A stored version of -1 marks a client never sent this object; it gets a full
					// snapshot instead of a diff.
					boolean forceResync = (startVersion == -1); // if new client
					boolean writeClear = false;
					
					// if not a new client and startVersion is out of version history then force resync
					if (!forceResync && lastVersion > startVersion)
					{
						// go to last VersionHistoryEntry, clear so and force resync
						startVersion= lastVersion;
						// If a clear happened after the client's version, changes before the clear
						// are skipped. A client at 4 after a clear recorded as 7 gets startVersion
						// 7 plus an extra event 8, and the tombstones stamped 5 and 6 are not
						// resent.
						writeClear = true;
					}

					// Captured under the read lock, so it matches the slots written below.
					sentVersion = version;
					baout = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(baout);
					
					if (!resync) // only write once per call to getClientUpdates
					{
						if (objEncoding > 0)
							out.write(0);
						// write sharedObject name
						out.writeUTF(name);
						// write version
						out.writeInt(version);
						if (forceResync)	
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.replace(-3 + 22, ""));
							// write flags
							int flags = 32;
							if (persistent)
								flags += 2;
							out.writeInt(flags);
							// message size
							out.writeInt(0);
					
							// write event type = 0x0B = ClearData
							out.writeByte(11);
							// event size
							out.writeInt(0);
	
							// Non-persistent objects add event 8 after the clear event for a new
							// client.
							if (!persistent)
							{
								// write event type = 0x08 = Use
								out.writeByte(8);
								// event size
								out.writeInt(0);
							}
						}
						else
						{	// write existing SO
							WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.replace(-24 - -5, ""));
						
							if (persistent)
								out.writeInt(2);
							else
								out.writeInt(0);
							
							out.writeInt(0);
						}
						resync = true;
					}		// end of if (!resync)
					
					if (writeClear)
					{
						// write event type = 0x08 = Use
						out.writeByte(8);
						// event size
						out.writeInt(0);
					}
										
					Iterator keys = slots.keySet().iterator();
					while(keys.hasNext())
					{
						String key = (String)keys.next();
						ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);

						// Every slot, live or deleted, stamped after startVersion goes out.
						if (slot.getSoVersion() > startVersion)
						{
							//Event data = slotName[nul] + value
							int event = 4;
							
							// Event 4 carries the value. Event 5 is used when a live slot was last
							// set by this same client, and carries only the name. Deleted slots
							// get event 9. If client 12 set slot "a", client 12 receives 5 and
							// others receive 4 with the value.
							switch (slot.getLastOperation())
							{
								case 3:
									if (slot.getLastClientId() == clientId)
									{
										event = 5;
									}
									break;
								case 10:
									event = 9;
									break;
							}
							
							int slotDataLength = 0;
							
							byte[] buf = null; 

							// size: slotKey[nul]
							slotDataLength+=key.getBytes(StandardCharsets.UTF_8).length+2;

							if (event == 4)
							{
								AMFData slotData = slot.getData();
								if (slotData != null)
									buf = serializeValueWithContext(slotData, objEncoding, ctx);
								// slot data
								slotDataLength+=(buf!=null?buf.length:0);
							}
							
							// a new client is not sent deletions
							if(forceResync && (event == 9))
							 continue;
							
							// write event type
							out.writeByte(event);
							// event size
							out.writeInt(slotDataLength);
							
							// slot name
							out.writeUTF(key);
							// write value
							if (buf != null)
								out.write(buf);
						} 
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(-58 - 35, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// write message
		if (baout != null)
		{
			// The message is queued only when a header was written.
			if (resync) // if resync called
			{
				if (soClient != null)
				{
					// Storing sentVersion means the next call sends only slots stamped after it.
					rwLock.writeLock().lock();
					try
					{
						// update soClient version = so version written with the resync entries
						soClient.setVersion(sentVersion);
					}
				 	catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(46 + 79, "")+e.toString());
					}
					finally
					{
						rwLock.writeLock().unlock();
					}
				}

				byte[] bufTx = baout.toByteArray();
				
				ResponseFunction respFunc = null;
				respFunc = new ResponseFunction(client);
				respFunc.createSOMessage(bufTx, objEncoding);
				((Client)client).getRespFunctions().add(respFunc);
			}
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String result = null;
		
		rwLock.readLock().lock();
		try
		{
			result = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", -5 - -57)+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return result;
	}

	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 65 - 15)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public void send(String handlerName, Object... args)
	{
		sendInternal(handlerName, AMFUtils.convertParams(args));
	}

	public void send(String handlerName)
	{
		broadcast(handlerName, null, 0);
	}

	/**
	 * Broadcast with no deserialize context; send(handlerName) uses it with no data and encoding
	 * 0.
	 */
	private final void broadcast(String handlerName, byte[] inData, int objectEncoding)
	{
		broadcastDeserialized(handlerName, inData, objectEncoding, null);
	}

	/**
	 * Copies the client list under activeLock, builds one event 6 message naming the handler and
	 * followed by the encoded arguments, then queues the same bytes on every client's response
	 * list.
	 */
	private final void broadcastDeserialized(String handlerName, byte[] inData, int objectEncoding, AMFDataContextDeserialize deSerCtx)
	{
		// Only an initial capacity guess for the buffer; the stream grows as needed.
		int bufEstimatedSize = 64+handlerName.length()+(inData==null?0:inData.length);
		ByteArrayOutputStream baout = new ByteArrayOutputStream(bufEstimatedSize);
		
		DataOutputStream out = new DataOutputStream(baout);
		List cList = new ArrayList();
		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try
		{
			cList.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(58 - 46, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		try
		{
			if (objectEncoding > 0)
				out.write(0);
			
			// write name string
			out.writeUTF(name);
			// write version
			out.writeInt(version);
			
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);

			out.writeInt(0);

			// send event
			out.writeByte(6);
			// Length is one marker byte, a two-byte prefix, the handler name and the data; handler
			// "onMsg" with 10 data bytes gives 18.
			out.writeInt(3+handlerName.length()+(inData==null?0:inData.length));
			// send string header
			out.writeByte(2);
			out.writeUTF(handlerName);
			
			if (inData != null)
				out.write(inData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 76 + 88)+e.toString());
		}
		
		if (cList != null)
		{
			// get buffer
			byte[] buf = baout.toByteArray();
			
			// copy buf to each client #
			Iterator ccIter = cList.iterator();
			while(ccIter.hasNext())
			{
				// Each client gets its own ResponseFunction, but all share the same byte array.
				SharedObjectClient so = (SharedObjectClient)ccIter.next();
				ResponseFunction respFunc = new ResponseFunction(so.getClient());
				respFunc.createSOMessage(buf, objectEncoding);
				so.getClient().getRespFunctions().add(respFunc);
			}
		}		
	}
	
	/**
	 * Picks the lowest object encoding among clients so every client can decode a broadcast;
	 * clients at 3, 0 and 3 give 0, and no clients gives 0.
	 */
	private final int getMinObjectEncoding()
	{
		int objEncoding = -1;		// -1 until a client is seen
		
		List cList = getClients();
		
		Iterator it = cList.iterator();
		while(it.hasNext())
		{
			SharedObjectClient cc = (SharedObjectClient)it.next();

			int oe = cc.getClient().getObjectEncoding();
			
			if (objEncoding == -1)
			{
				objEncoding = oe;
			}
			else
			{
				if (oe < objEncoding)
					objEncoding = oe;
			}
		}
		
		if (objEncoding == -1)
			objEncoding = 0;
		
		return objEncoding;
	}
	
	private final byte[] serializeValue(AMFData val, int objectEncoding)
	{
		return serializeValueWithContext(val, objectEncoding, null);
	}
	
	/**
	 * When the target encoding is above 0 and the value triggers the AMF3 switch, a marker byte is
	 * written and the value is serialized with encoding 3. Object encoding is then reset to 0, so
	 * a context shared across slots starts each value the same way. Failures are logged and return
	 * null, which callers treat as no value.
	 */
	private final byte[] serializeValueWithContext(AMFData val, int objectEncoding, AMFDataContextSerialize ctx)
	{
		byte[] resultData = null;
		
		try
		{
			if (ctx == null)
			{
				ctx = AMFData.createContextSerialize(0);
				ctx.setTargetEncoding(objectEncoding);
			}
			
			ByteArrayOutputStream baMsg = new ByteArrayOutputStream();
			DataOutputStream outMsg = new DataOutputStream(baMsg);
			
			if (ctx.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(val))
			{
				outMsg.write(17);
				ctx.setObjectEncoding(3);
			}
			

			val.serialize(outMsg, ctx);
			
			ctx.setObjectEncoding(0);
			
			resultData = baMsg.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(29 + 25, "")+e.toString());
		}
		
		return resultData;
	}
	
	/**
	 * Packs the arguments into one AMFDataList and encodes it once at the lowest client encoding
	 * before broadcasting.
	 */
	public void sendInternal(String handlerName, AMFData[] params)
	{
		AMFDataList objData = new AMFDataList();

		if (params != null)
		{
			for (int i=0; i<params.length; i++)
			{
				AMFData argObj = params[i];
				objData.add(argObj);
			}
		}

		int objectEncoding = getMinObjectEncoding();
		
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(objectEncoding);
		
		broadcast(handlerName, serializeValueWithContext(objData, objectEncoding, ctx), objectEncoding);
	}

	public void sendInternal(IClient client, String handlerName, byte[] buf)
	{
		sendInternal(client, handlerName, buf, null);
	}
	
	/**
	 * The bytes are forwarded as given, labelled with the sending client's encoding; the version
	 * header is read without rwLock.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] buf, AMFDataContextDeserialize deSerCtx)
	{
		broadcastDeserialized(handlerName, buf, client.getObjectEncoding(), deSerCtx);
	}

	/*
	 * Slot Listener Interface
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		// The listener list has its own monitor, separate from rwLock.
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the monitor and called outside it, so a listener may add or
	 * remove listeners during its callback.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}
		Iterator it = listeners.iterator();
		while(it.hasNext())
		{
			ISharedObjectSlotNotify item = (ISharedObjectSlotNotify)it.next();
			item.onSlotSetValue(this, slot);
		}
	}

	/**
	 * Same copy-then-call pattern as notifySlotSetValue, for deletions made by deleteSlot and
	 * clear.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}
		Iterator it = listeners.iterator();
		while(it.hasNext())
		{
			ISharedObjectSlotNotify item = (ISharedObjectSlotNotify)it.next();
			item.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String result = null;
		
		rwLock.readLock().lock();
		try
		{
			result = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(232 / 61, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return result;
	}

	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(1308 / 218, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage file path from the name, under storageDir or else relative to the working
	 * directory, and rejects names whose canonical path leaves that directory. It then splits the
	 * name on a separator string and creates one directory for each segment but the last, so a
	 * three-segment name gives two nested directories.
	 */
	private final String getFilePath()
	{
		String nameWos = getName();

		// create the parent folders for a segmented name
		String tNameStr = "";
		String filePath = (storageDir==null?getName()+tNameStr+Base64.getChars("", 766 / 192):
				storageDir+File.separatorChar+getName()+tNameStr+Base64.getChars("", 46 + 39));
		// The throw is caught and logged by flush and load, so a rejected name skips the read or
		// write.
		if (!isWithinDir(storageDir==null?".":storageDir+File.separatorChar, filePath))
			throw new IllegalArgumentException("Shared object name resolves outside of storage directory: "+nameWos);
		nameWos = nameWos.replace(tNameStr, tNameStr);
		String[] segs = nameWos.split(Base64.getChars("", 32 + 62));
		if (segs.length > 1)
		{
			String sPath = (storageDir==null?tNameStr:storageDir);
			
			int n = 0;
			while(n<segs.length-1)
			{
				sPath = sPath + File.separatorChar + segs[n];
				File fDir = new File(sPath);
				if (!fDir.exists())
				{
					try
					{
						// mkdir errors are ignored; a directory that cannot be made makes the
						// later file open fail instead.
						fDir.mkdir();
					}
					catch(Exception e)
					{
					}
				}	
				
				
				n++;
			}
		}
		
		return filePath;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
	 * Appending the separator keeps a base of "/data/so" from accepting "/data/so2/x". An
	 * IOException counts as outside.
	 */
	private static boolean isWithinDir(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes the object as text that load parses back: fixed header lines, the name, the version,
	 * each slot wrapped by fixed lines, then fixed footer lines. Only the read lock is needed
	 * because nothing in memory changes.
	 */
	public void flush()
	{
		rwLock.readLock().lock();
		try
		{
			if (persistent)
			{
				// PrintWriter on a path creates the file or truncates an existing one.
				PrintWriter pWriter = new PrintWriter(getFilePath());
				
				pWriter.println(FileChunk.replace(1044 / 207, ""));
				pWriter.println(Base64.getChars("", 112 - 9));
				pWriter.println(FileChunk.replace(-1 - -43, ""));
				
				pWriter.println(Base64.getChars("", 22 - 34)+getName()+FileChunk.replace(63 * 63, ""));
				pWriter.println(Base64.getChars("", -45 - -55)+version+Base64.getChars("", 49 * 35));
				pWriter.println(FileChunk.replace(1392 / 242, ""));
				
				Iterator it = slots.keySet().iterator();
				while(it.hasNext())
				{
					pWriter.println(Base64.getChars("", 123 + 116));
					
					String slotName = (String)it.next();
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(slotName);
					
					String fillData = FileChunk.replace(20 + 67, "");
					
					// Every slot in the map is written, deleted ones included, with the filler
					// text passed to the slot.
					slot.flush(pWriter, fillData);
					
					pWriter.println(FileChunk.replace(7 * 25, ""));
				}
				
				pWriter.println(FileChunk.replace(622 / 114, ""));
				pWriter.println(FileChunk.replace(12 - 10, ""));
				pWriter.println(Base64.getChars("", 626 / 97));
				
				pWriter.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(614 / 94, "")+e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Parses the stored file, if present, under the write lock. It needs three named nodes before
	 * setting name and version, then loads each node matched by the XPath as a slot, replacing any
	 * slot with the same name. A missing node logs an error and leaves state unchanged; a bad
	 * version number is caught and logged.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		try
		{
			File fInfile = new File(getFilePath());
			if (fInfile.exists())
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// the stored file carries no DTD, so none is accepted
				try
				{
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Exception e)
				{
					// Parsers without that feature fall back to not expanding entity references.
					dbf.setExpandEntityReferences(false);
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(fInfile);			
				XPathFactory factory = XMLUtils.newXPathFactory();
				XPath xpath = factory.newXPath();

				if (doc != null)
				{					
					Element element = doc.getDocumentElement();

					String tNameStr = Base64.getChars("", 77 + 10);

					Node requiredNode = XMLUtils.getNodeByTagName(element, FileChunk.replace(12 - 6, ""));
					Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.replace(120 - 8, ""));
					Node soVersionNode = XMLUtils.getNodeByTagName(element, FileChunk.replace(60 - 2, ""));

					if (requiredNode != null && nameNode != null && soVersionNode != null)
					{
						// The value is read and discarded; only the node's presence is checked.
						XMLUtils.getNodeValue(requiredNode);
						String name = XMLUtils.getNodeValue(nameNode);
						String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
						
						// set vars
						setName(name);
						setVersion(Integer.parseInt(soVersionStr));
						
						// get slots
						XPathExpression xpathExpr = xpath.compile(FileChunk.replace(94 - 48, ""));
						NodeList cNodes = (NodeList)xpathExpr.evaluate(element, XPathConstants.NODESET);
						if (cNodes != null)
						{
							for (int x=0; x<cNodes.getLength(); x++)
							{
								Element connectorElement = (Element)cNodes.item(x);
								SharedObjectSlot slot = SharedObjectSlot.load(connectorElement);
								// Nodes for which SharedObjectSlot.load returns null are skipped.
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}						
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(29 * 39, "")+fInfile+FileChunk.replace(-30 - 53, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.getChars("", 109 + 1)+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	public void close()
	{
	}

	/**
	 * Exposes the write lock so callers can group several changes; each lock must be matched by
	 * unlock on the same thread, and the nested set and delete calls still run because the lock is
	 * reentrant.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	/**
	 * Switches activeLock to the parent's lock, or back to rwLock when the parent is null; methods
	 * copy activeLock into a local before locking, so a call in progress releases the lock it
	 * took.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			activeLock = ((SharedObjects)parent).getLock();
		else
			activeLock = rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return this.parent;
	}
	
	/**
	 * An empty access string grants that access. Otherwise the string is split into prefixes, each
	 * is trimmed, and access is granted if the name starts with any non-empty prefix. With
	 * prefixes chat and game, "chatRoom1" is allowed and "lobby" is not.
	 */
	public static boolean[] getAccess(IClient client, String name)
	{		
		boolean[] access = new boolean[2];
		
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		if (readAccess.equals(""))
		{
			access[READACCESS] = true;
		}
		else if (!readAccess.equals(""))
		{
			access[READACCESS] = false;
			String cNames[] = readAccess.split(Base64.getChars("", 17 + 35));
			for(int x=0; x<cNames.length; x++)
			{
				String cName = cNames[x];
				cName = cName.trim();
				if (cName.length() > 0 && name.startsWith(cName))
				{
					access[READACCESS] = true;
					break;
				}
			}			
		}
		else
		{
			access[READACCESS] = false;
		}


		if (writeAccess.equals(""))
		{
			access[WRITEACCESS] = true;
		}
		else if (!writeAccess.equals(""))
		{
			access[WRITEACCESS] = false;
			// Write access follows the same prefix rule as read access.
			String cNames[] = writeAccess.split(Base64.getChars("", 39 - 33));
			for(int x=0; x<cNames.length; x++)
			{
				String cName = cNames[x];
				cName = cName.trim();
				if (cName.length() > 0 && name.startsWith(cName))
				{
					access[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
		{
			access[WRITEACCESS] = false;
		}
		
		return access;
	}
}
