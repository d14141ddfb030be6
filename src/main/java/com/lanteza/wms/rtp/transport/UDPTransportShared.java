/*
 * Routes each bind either to a shared UDP port handled by UDPPortSharingManager or to a private
 * transport, which is multicast or MINA unicast depending on the multicast flag. It records the
 * chosen route per address in addressHolders so unbind goes back to the same place. A port is
 * shared only when direction is 1 and the port was not auto-assigned. init must be called before
 * bind, because bind calls portSharingManager directly. lock guards the transport field and the
 * map, and the actual bind and unbind calls run outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records the address and whether it went to the shared port, so unbind can choose the
	 * matching route.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean sharedPort = false;
		AddressHolder(InetSocketAddress address, boolean sharedPort)
		{
			this.address = address;
			this.sharedPort = sharedPort;
		}
	}

	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();

	private Object lock = new Object();

	public UDPTransportShared()
	{
		super();
	}
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	// lazily creates the non-shared transport (multicast or unicast)
	private final IUDPTransport getTransport()
	{
		// Java monitors are reentrant, so bind, unbind and unbindAll can call this while they
		// already hold lock.
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
				{
					transport = new RTPMulticastTransport();
				}
				else
				{
					transport = new RTPUDPTransportMina();
				}
				// The private transport is created once and given this wrapper through
				// copyContext. It then serves every non-shared address.
				transport.copyContext(this);
			}
			return transport;
		}
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction)
	{
		InetSocketAddress socketAddress = null;
		if (localHost == null)
			socketAddress = new InetSocketAddress(localPort);
		else
			socketAddress = new InetSocketAddress(localHost, localPort);
		
		boolean usingSharedPort = false;
		
		// For example, direction 1 with a port that was not auto-assigned uses the shared port.
		// Any other direction, or an auto-assigned port, uses the private transport.
		if (direction == 1)
		{
			if (!portSharingManager.isPortAutoAssigned(localPort))
				usingSharedPort = true;
		}
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.replace(832 / 132, "")+getLoggingContextStr()+FileChunk.replace(9 * 59, "")+localPort+Base64.getChars("", -1 - -15)+(direction == 1)+FileChunk.replace(4 + 58, "")+portSharingManager.isPortAutoAssigned(localPort)+Base64.getChars("", 8 - 11)+usingSharedPort);
		
		IUDPTransport transportToUse = null;
		synchronized(lock)
		{
			if (!usingSharedPort)
				transportToUse = getTransport();
			// The route is recorded before the bind is attempted. A second bind of the same
			// address overwrites the earlier record.
			addressHolders.put(socketAddress, new AddressHolder(socketAddress, usingSharedPort));
		}
		
		Executor executor = getExecutor();

		if (transportToUse != null)
		{
			transportToUse.bind(datagramConfig, messageHandler, localHost, localPort, remoteHost, remotePort, direction);
		}
		else
		{
			portSharingManager.bind(this, socketAddress, messageHandler, executor, datagramConfig);
		}
		// Returns the address built here in both routes.
		return socketAddress;
	}


	/**
	 * transportToUse must be non-null for non-shared holders. The callers obtain it from
	 * getTransport under the lock.
	 */
	protected void unbind(AddressHolder addressHolder, IUDPTransport transportToUse)
	{
		if (addressHolder != null)
		{
			if (!addressHolder.sharedPort)
			{
				transportToUse.unbind(addressHolder.address);
			}
			else
			{
				portSharingManager.unbind(this, addressHolder.address);
			}
		}			
	}
	
	@Override
    public void unbind(InetSocketAddress localAddress)
    {
		AddressHolder addressHolder = null;
		IUDPTransport transportToUse = null;
		
		synchronized(lock)
		{
			// Removal under the lock lets only one caller act on a given address. A repeat unbind
			// finds null, and the overload below then does nothing.
			addressHolder = addressHolders.remove(localAddress);
			if (addressHolder != null)
			{
				if (!addressHolder.sharedPort)
					transportToUse = getTransport();
			}
		}
		unbind(addressHolder, transportToUse);
    }

	@Override
    public void unbindAll()
    {
		List<AddressHolder> addressHoldersToUnbind = new ArrayList<AddressHolder>();
		IUDPTransport transportToUse = null;
		synchronized(lock)
		{
			Iterator<AddressHolder> it = addressHolders.values().iterator();
			while(it.hasNext())
			{
				AddressHolder addressHolder = it.next();
				if (addressHolder != null)
				{
					// All non-shared holders use the same transport instance, so one reference is
					// enough. It stays null when every holder is shared.
					if (!addressHolder.sharedPort)
						transportToUse = getTransport();
					addressHoldersToUnbind.add(addressHolder);
				}
			}	
			addressHolders.clear();
		}
		
		// The actual unbinds run after the lock is released, so they do not hold up other bind or
		// unbind calls.
		Iterator<AddressHolder> it = addressHoldersToUnbind.iterator();
		while(it.hasNext())
		{
			unbind(it.next(), transportToUse);
		}
    }
	
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	/**
	 * This only takes effect if getTransport has not yet created the transport, because an
	 * existing instance is kept.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
