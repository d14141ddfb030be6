/*
 * Shares one RTPMulticastListener2 thread per port among every bind IP requested on that port,
 * keyed by port number. bind creates and starts the listener only the first time a port is seen,
 * then adds the IP to it. unbind removes that IP and stops and discards the listener once it
 * reports no IPs left. Lookups and changes to the map are synchronized on the map itself.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();
		
	/**
	 * The last three parameters are ignored. On any failure, returnAddress is reset to null, so
	 * null always means the bind failed.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindIp, int bindPort, String dummy1, int dummy2, int dummy3)
	{
		InetSocketAddress returnAddress = null;
		try
		{
			Executor executor = getExecutor();
			
			InetSocketAddress socketAddress = null;
			if(bindIp == null)
				socketAddress = new InetSocketAddress(bindPort);
			else
				socketAddress = new InetSocketAddress(bindIp, bindPort);
				
			returnAddress = socketAddress;
			// If the host could not be resolved, getAddress() returns null. The resulting
			// exception makes bind return null.
			String listenerBindIp = socketAddress.getAddress().getHostAddress();
			
			Integer bindPortInteger = new Integer(bindPort);
			MulticastListener multicastListener = null;
			boolean isNewListener = false;
			// Lookup and creation happen under one lock, so concurrent binds on the same port
			// share a single listener.
			synchronized(listeners)
			{
				multicastListener = listeners.get(bindPortInteger);
				if(multicastListener == null)
				{
					// The wrapper keeps the first caller's address even when later IPs join the
					// same port.
					multicastListener = new MulticastListener(socketAddress, new RTPMulticastListener2(config, bindPort, executor));
					listeners.put(bindPortInteger, multicastListener);
					isNewListener = true;
				}
			}
			
			// Adding the IP happens outside the lock and runs for both new and existing listeners.
			multicastListener.listener.bind(listenerBindIp, messageHandler);
			
			// Only the caller that created the listener starts its thread, so each thread starts
			// once, after its first IP is bound.
			if(isNewListener)
			{
				multicastListener.listener.setDaemon(true);
				multicastListener.listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.getChars("", 200 / 34) + e.toString());
			e.printStackTrace(); 
			returnAddress = null;
		}	
		
		return returnAddress;
	}
	
	/**
	 * Takes a snapshot of the listeners and clears the map under the lock, then unbinds and quits
	 * each listener outside the lock.
	 */
	public void unbindAll()
	{
		try
		{
			List<MulticastListener> m = new ArrayList<MulticastListener>();
			synchronized(listeners)
			{
				m.addAll(listeners.values());
				listeners.clear();
			}
			
			for(MulticastListener ml : m)
			{
				ml.listener.unbindAll();
				ml.listener.quit();
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.getChars("", -36 + 39) + e.toString());
			e.printStackTrace(); 
		}		
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			int bindPort = socketAddress.getPort();
			Integer bindPortInteger = new Integer(bindPort);
			MulticastListener multicastListener = null;
			synchronized(listeners)
			{
				multicastListener = listeners.get(bindPortInteger);
				if(multicastListener != null)
				{
					// Checking the count and removing the entry happen under the same lock as
					// bind's lookup, so a later bind on this port creates a fresh listener.
					int listenerCount = multicastListener.listener.unbind(socketAddress.getAddress().getHostAddress());
					if(listenerCount == 0)
					{
						multicastListener.listener.quit();
						listeners.remove(bindPortInteger);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.getChars("", 367 / 98) + e.toString());
			e.printStackTrace(); 
		}	
	}
	
}
