/*
 * Keeps virtual host items by name and a list of listeners that are told when an item is created,
 * updated or destroyed. reloadConfig does a mark-and-sweep: it clears every item's visited flag,
 * loads the config file through VHostListUtils with this list, then destroys and removes every
 * item whose flag is still false. The item map and the listener list each serve as their own lock,
 * and listeners are always called on a snapshot copy.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostItems = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> vhostListeners = new ArrayList<IVHostItemNotify>();
	
	public VHostList()
	{
	}

	public void loadConfig()
	{
		String filePath = Bootstrap.getVHostsXMLURL();
		// When no config path is known, only a message is printed and no item is touched; inside
		// reloadConfig this leaves every flag false, so every item is destroyed and removed.
		if (filePath != null)
		{
			VHostListUtils.loadConfigFile(this, filePath);
		}
		else
		{
			System.out.println(FileChunk.replace(95 - 71, ""));
		}
	}

	public void reloadConfig()
	{
		markAllUnvisited();
		loadConfig();
		removeUnvisited();
	}

	private final void markAllUnvisited()
	{
		synchronized(vhostItems)
		{
			for(VHostItem vhostItem : vhostItems.values())
			{
				vhostItem.setVisited(false);
			}
		}		
	}

	private final void removeUnvisited()
	{
		synchronized(vhostItems)
		{
			// Keys are copied first so entries can be removed inside the loop; listeners hear of
			// the destroy before the entry leaves the map, while the map lock is still held.
			for(String name : new ArrayList<String>(vhostItems.keySet()))
			{
				VHostItem vhostItem = vhostItems.get(name);
				if (!vhostItem.isVisited())
				{
					notifyVHostItemDestroy(vhostItem);
					vhostItems.remove(name);
				}
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		return vhostItems;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhost)
	{
		ArrayList<IVHostItemNotify> listeners = null;
		synchronized (vhostListeners)
		{
			// Copying under the lock and calling outside it lets a listener add or remove
			// listeners without a ConcurrentModificationException; the update and destroy
			// notifiers work the same way.
			listeners = new ArrayList<IVHostItemNotify>(vhostListeners);
		}

		for (IVHostItemNotify listener : listeners)
		{
			listener.onVHostItemCreate(vhost);
		}
	}

	public void notifyVHostItemUpdate(VHostItem vhost)
	{
		ArrayList<IVHostItemNotify> listeners = null;
		synchronized(vhostListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(vhostListeners);
		}

		for(IVHostItemNotify listener : listeners)
		{
			listener.onVHostItemUpdate(vhost);
		}
	}

	public void notifyVHostItemDestroy(VHostItem vhost)
	{
		ArrayList<IVHostItemNotify> listeners = null;
		synchronized(vhostListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(vhostListeners);
		}		
		
		for(IVHostItemNotify listener : listeners)
		{
			listener.onVHostItemDestroy(vhost);
		}
	}	
	
	public List<String> getVHostNames()
	{
		synchronized(vhostItems)
		{
			return new ArrayList<String>(vhostItems.keySet()); 
		}
	}

	public List<VHostItem> getVHostItems()
	{
		synchronized(vhostItems)
		{
			return new ArrayList<VHostItem>(vhostItems.values()); 
		}
	}

}
