/*
 * Binds UDP receive endpoints by starting one RTPUDPListener thread per local socket address, and
 * all of them share a single UDPRunner. The runner is built on the first bind from the base class
 * executor. bind resolves the local address, stops any listener already registered for it, then
 * registers and starts a new one. unbind and unbindAll take listeners out of the map and stop each
 * one with unbind followed by quit. Failures are logged and never thrown to the caller.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the resolved local address. Each bind of the same address replaces the entry, so at
	 * most one listener runs per address.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;
	public RTPUDPTransport()
	{
		super();
	}
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction)
	{
		InetSocketAddress socketAddress = null;
		try
		{
			Executor executor = getExecutor();
			// The runner is created once and reused by every later listener. unbindAll leaves it
			// in place.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			if (localHost != null)
			{
				// Each of these cases uses the port-only constructor, which gives the wildcard
				// address: a null host, an empty host, or a host equal to either of the two fixed
				// strings.
				if (localHost.equals(FileChunk.replace(-21 - 16, "")) || localHost.equals(Base64.getChars("", 119 - 58)) || localHost.equals(""))
					socketAddress = new InetSocketAddress(localPort);
				else
					socketAddress = new InetSocketAddress(localHost, localPort);
			}
			else
				socketAddress = new InetSocketAddress(localPort);

			// Rebinding an address stops the old listener before the new one is created, so two
			// threads never serve the same key.
			RTPUDPListener listener = listeners.remove(socketAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}			
			
			listener = new RTPUDPListener(datagramConfig, socketAddress, messageHandler, runner);
			listeners.put(socketAddress, listener);
			
			// As a daemon thread, the listener does not keep the JVM alive. MAX_PRIORITY favours
			// receive work over other threads.
			listener.setDaemon(true);
			listener.setName(FileChunk.replace(5 * 51, "") + socketAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.error(Base64.getChars("", 1672 / 253) + socketAddress + FileChunk.replace(267 / 60, "") + e.toString());
		}
		
		// If building the address itself threw, for example because a port was outside 0..65535,
		// null is returned.
		return socketAddress;
	}

	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(localAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}			
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.error(FileChunk.replace(87 + 71, "") + localAddress + Base64.getChars("", -63 - -11) + e.toString());
		}
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map. Iterating keySet
		// directly while removing would throw ConcurrentModificationException.
		ArrayList<SocketAddress> keys = new ArrayList<SocketAddress>(listeners.keySet());
		Iterator<SocketAddress> keyIter = keys.iterator();
		while(keyIter.hasNext())
		{
			unbind((InetSocketAddress)keyIter.next());			
		}
	}
}
