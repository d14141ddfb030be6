package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	private Map									sharedObjectMap		= new HashMap();
	private boolean								persistent			= false;
	private List								listeners			= new ArrayList();
	private String								storageDir			= null;
	private WMSReadWriteLock 					lock = new WMSReentrantReadWriteLock();

	/**
	 * Create a new collection of shared object
	 *
	 */
	public SharedObjects()
	{
	}

	/**
	 * Create a new collection of shared object
	 *
	 * @param persistent		true - store persistent data for this collection of shared 
	 */
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Get the collection read/write lock
	 *
	* @return WMSReadWriteLock
	 */
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	/**
	 * Get number of shared objects in this collection of shared objects
	 * @return  number of shared objects
	 */
	public int size()
	{
		int size = 0;
		lock.readLock().lock();
		try
		{
			size = sharedObjectMap.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars("", -17 - -57)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return size;
	}

	/**
	 * Get a ShareObject by name
	 * @param name 			name of shared object to get
	 * @return shared object
	 */
	public ISharedObject get(String name)
	{
		ISharedObject soe = null;
		
		lock.readLock().lock();
		try
		{
			soe = (ISharedObject)sharedObjectMap.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.replace(279 / 80, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return soe;
	}

	/**
	 * Get or create a new ISharedObject with the specified name 
	 * @param name 	name of shared object to get
	 * @return shared object
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject soe = null;

		lock.writeLock().lock();
		try
		{
			soe = (ISharedObject)sharedObjectMap.get(name);
			if(soe == null)
			{
				soe = new SharedObject(name,persistent,storageDir);
				sharedObjectMap.put(name, soe);
				((SharedObject)soe).setParent(this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.replace(29 * 3, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return soe;
	}

	/**
	 * Get a list of shared object names
	 * @return list of names of the shared objects in this collection
	 */
	public List<String> getObjectNames()
	{
		List names = new ArrayList();

		lock.readLock().lock();
		try
		{
			names.addAll(sharedObjectMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.replace(478 / 109, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return names;
	}

	/**
	 * Add a shared object to the collection
	 * @param name			shared object name
	 * @param soe			shared object to store
	 */
	public void put(String name, ISharedObject soe)
	{
		lock.writeLock().lock();
		try
		{
			sharedObjectMap.put(name,soe);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.replace(1347 / 220, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		((SharedObject)soe).setParent(this);		
		notifySharedObjectCreate(soe);				
	}

	/**
	 * Remove a shared object from the collection
	 * @param name				name of shared object to remove
	 * @return shared object that was removed
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject soe = null;

		lock.writeLock().lock();
		try
		{
			soe = (ISharedObject)sharedObjectMap.get(name);
			sharedObjectMap.remove(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars("", 126 + 109)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return soe;
	}	
	
	/**
	 * Remove a shared object from the collection
	 * @param name				name of shared object to remove
	 */
	public void remove(String name)
	{
		ISharedObject soe = removeInternal(name);
		if (soe != null)		
			notifySharedObjectDestroy(soe);				
	}

	/**
	 * Check for existence of shared object by name
	 * @param name				shared object name 
	 * @return true = exists
	 */
	public boolean exists(String name)
	{
		boolean flag = false;

		lock.readLock().lock();
		try
		{
			flag = sharedObjectMap.containsKey(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars("", 77 + 83)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return flag;
	}

	/**
	 * Check for existence of shared object
	 * @param soe				shared object to check for
	 * @return true = exists
	 */
	public boolean exists(ISharedObject soe)
	{
		boolean flag = false;

		lock.readLock().lock();
		try
		{
			flag = sharedObjectMap.containsValue(soe);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.getChars("", 53 * 63)+e.toString());

		}
		finally
		{
			lock.readLock().unlock();
		}

		return flag;
	}

	/**
	 * Test if the collection of shared objects is persistent
	 * @return true = persistent
	 */
	public boolean isPersistent()
	{
		return persistent;
	}

	/**
	 * Set the collection persistent flag
	 * @param persistent true = persistent
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	private final List<ISharedObject> listSharedObjects()
	{
		List names = new ArrayList();

		lock.readLock().lock();
		try
		{
			names.addAll(sharedObjectMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.replace(755 / 207, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return names;
	}			
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#removeClient(com.lanteza.wms.client.IClient)
	 */
	public void removeClient(IClient client)
	{
		for(ISharedObject cso : listSharedObjects())
			cso.removeClient(client);
	}
	
	public void flush()
	{
		for(ISharedObject cso : listSharedObjects())
			cso.flush();
	}

	public void getClientUpdates(IClient client)
	{
		for(SharedObject cso : (List<SharedObject>)(List)listSharedObjects())
			cso.getClientUpdates(client);
	}

	public void disconnect(IClient client)
	{
		for(ISharedObject cso : listSharedObjects())
			cso.disconnect(client);
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(this.listeners)
		{
			this.listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(this.listeners)
		{
			this.listeners.remove(listener);        		
		}
	}

	public void notifySharedObjectCreate(ISharedObject sharedObject)
	{
		List<ISharedObjectNotify> listCopy = null;
		synchronized(this.listeners)
		{
			listCopy = new ArrayList<ISharedObjectNotify>(this.listeners);
		}

		for(ISharedObjectNotify listener : listCopy)
		{
			listener.onSharedObjectCreate(sharedObject);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject sharedObject)
	{
		List<ISharedObjectNotify> listCopy = null;
		synchronized(this.listeners)
		{
			listCopy = new ArrayList<ISharedObjectNotify>(this.listeners);
		}

		for(ISharedObjectNotify listener : listCopy)
		{
			listener.onSharedObjectDestroy(sharedObject);
		}		
	}

	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		List<ISharedObjectNotify> listCopy = null;
		synchronized(this.listeners)
		{
			listCopy = new ArrayList<ISharedObjectNotify>(this.listeners);
		}

		for(ISharedObjectNotify listener : listCopy)
		{
			listener.onSharedObjectConnect(sharedObject, client);
		}				
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		List<ISharedObjectNotify> listCopy = null;
		synchronized(this.listeners)
		{
			listCopy = new ArrayList<ISharedObjectNotify>(this.listeners);
		}

		for(ISharedObjectNotify listener : listCopy)
		{
			listener.onSharedObjectDisconnect(sharedObject, client);
		}				
	}

	
	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void load()
	{
		if (!persistent)
			return;

		FileProcessor processor = new FileProcessor(this); 

		FileUtils.traverseDirectory(new File(storageDir), processor);		
	}
	
    class FileProcessor implements IFileProcess
    {
    	SharedObjects sharedObjects = null;
    	String basePath = ""; 
        int basePathLength = 0;
    	
    	public FileProcessor(SharedObjects sharedObjects)
    	{
    		this.sharedObjects = sharedObjects;
            basePath = new File(this.sharedObjects.getStorageDir()).getPath();
            basePathLength = basePath.length();
    	}
    	
        public void onFile(File file)
        {
        	if (file.isFile())
        	{
        		String filePath = file.getPath();
        		if (filePath.endsWith(Base64.getChars("", 398 / 93)))
        		{
        			// create a shared object
        			try
        			{
            			filePath = filePath.substring(basePathLength+1).replace("", "");
            			String sharedObjectName = filePath.substring(0, filePath.length()-4);
            			
            			if (!this.sharedObjects.exists(sharedObjectName))
            			{
		       				 try 
		       				 { 
		       					 // create the shared object
		       					 SharedObject sharedObject = new SharedObject(sharedObjectName, this.sharedObjects.persistent, this.sharedObjects.getStorageDir());
		       					 this.sharedObjects.put(sharedObjectName, sharedObject); 
	       						 sharedObject.setParent(this.sharedObjects);
		       				 }
		       				 catch(Exception e)
		       				 {
		       					 WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(599 / 86, "")+e.toString()); 
		       				 }
            			}
            			
        			}
        			catch(Exception e)
       			 	{
        				 WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.replace(5 + 70, "")+e.toString());
       			 	}        		
        		}
        	}
        }
        
    }
	
}
