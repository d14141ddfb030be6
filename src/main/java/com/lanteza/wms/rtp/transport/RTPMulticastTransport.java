/*
 * Binds one RTP UDP listener thread per requested address and keeps the listeners in a map keyed
 * by the address that bind returned. The same map serves unbind, unbindAll and the packet-count
 * getters. bind chooses the multicast or the unicast address pair from the remote track ID, then
 * binds, registers, configures and starts the listener in that order. Each listener is a separate
 * daemon thread running at maximum priority.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs the address used as the map key with the listener thread it refers to.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	/**
	 * Keyed by the address that bind returns. HashMap.put replaces an entry, so a second bind to
	 * an equal address leaves only the newest listener reachable through unbind and the getters.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
		
	/**
	 * Returns null only if an exception occurs before the address is built. For example,
	 * remoteTrackID 1 with a null mcastAddress and mcastPort 5004 yields the wildcard address on
	 * port 5004.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String mcastAddress, int mcastPort, String udpAddress, int udpPort, int remoteTrackID)
	{
		InetSocketAddress returnAddress = null;
		try
		{
			InetSocketAddress socketAddress = null;
			String bindAddress = null;
			int bindPort = 0;
			
			// Track 1 uses the multicast address and port. Every other track ID uses the unicast
			// pair.
			if(remoteTrackID == 1)
			{
				bindAddress = mcastAddress;
				bindPort = mcastPort;
				// A null host makes the port-only constructor produce the wildcard address.
				if(mcastAddress == null)
					socketAddress = new InetSocketAddress(mcastPort);
				else
					socketAddress = new InetSocketAddress(mcastAddress, mcastPort);
			}
			else
			{
				bindAddress = udpAddress;
				bindPort = udpPort;
				if(udpAddress == null)
					socketAddress = new InetSocketAddress(udpPort);
				else
					socketAddress = new InetSocketAddress(udpAddress, udpPort);
			}
			returnAddress = socketAddress;
			
			RTPMulticastListener listener = new RTPMulticastListener();
			Executor executor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			// The listener receives the raw host string and port, not socketAddress, so it does
			// its own address resolution.
			listener.bind(config, executor, messageHandler, bindAddress, bindPort, remoteTrackID);
			listeners.put(socketAddress, new MulticastListener(socketAddress, listener));
			// TTL and the multicast interface come from base-class fields and are applied after
			// bind but before the thread starts.
			listener.setTimeToLive(this.timeToLive);
			listener.setInterfaceAddress(this.multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			// Failures are logged and printed, not rethrown. If the failure happens after
			// returnAddress is set, the caller still gets that address back.
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.replace(51 * 47, "") + e.toString());
			e.printStackTrace(); 
		}	
		
		return returnAddress;
	}
	
	/**
	 * Unbinds every registered listener, then empties the map.
	 */
	public void unbindAll()
	{
		try
		{
			Iterator<InetSocketAddress> socketAddressesIter = listeners.keySet().iterator();
		
			while(socketAddressesIter.hasNext())
			{
				InetSocketAddress socketAddress = socketAddressesIter.next();
				
				MulticastListener multicastListener = listeners.get(socketAddress);
				if(multicastListener != null)
					multicastListener.listener.unbind();
			}
			
			// Clearing runs only after every unbind succeeds. An exception partway through skips
			// the clear, so all entries stay in the map.
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.getChars("", 42 - 15) + e.toString());
			e.printStackTrace(); 
		}		
	}

	/**
	 * Removes the entry before unbinding, so an unknown address does nothing. A failing unbind
	 * still leaves the entry removed.
	 */
	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			MulticastListener multicastListener = listeners.remove(socketAddress);
			if(multicastListener != null)
				multicastListener.listener.unbind();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.getChars("", 21 * 31) + e.toString());
			e.printStackTrace(); 
		}	
	}
	
	/**
	 * Returns 0 for an address that has no registered listener. getSentPacketCount below works the
	 * same way.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long packetsReceived = 0;
		MulticastListener multicastListener = listeners.get(socketAddress);
		if(multicastListener != null)
			packetsReceived = multicastListener.listener.getReceivedPacketCount();
		return packetsReceived;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long packetsSent = 0;
		MulticastListener multicastListener = listeners.get(socketAddress);
		if(multicastListener != null)
			packetsSent = multicastListener.listener.getSentPacketCount();
		return packetsSent;
	}
	
}
