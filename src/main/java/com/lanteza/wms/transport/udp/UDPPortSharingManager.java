/*
 * Lets several UDPTransportShared transports receive from one real socket per address. bind looks
 * up or creates a SharedPort keyed by InetSocketAddress; the SharedPort owns a multicast or Mina
 * unicast transport whose incoming messages it hands to every registered handler, each through its
 * own UDPRunner and executor. unbind removes one handler, and once a port has no handlers it
 * leaves the map and its real transport is unbound. The manager lock guards the map, while each
 * SharedPort has its own lock for its handler set; init must run before isPortAutoAssigned, which
 * reads portManager.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{

	private UDPPortManager portManager = null;
	/**
	 * Keyed by the whole socket address, so callers asking for equal InetSocketAddress values get
	 * the same SharedPort and socket.
	 */
	private Map<InetSocketAddress,SharedPort> sharedPorts = new HashMap<InetSocketAddress,SharedPort>();
	private Object lock = new Object();
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{
		
	}
		
	public boolean isPortAutoAssigned(int clientPort)
	{
		return portManager.isPortAutoAssigned(clientPort);
	}

	public IUDPTransport getTransport(boolean isMulticast)
	{
		// Each call yields a new, unbound transport tied to this manager; it only gets a socket
		// when it is later passed to bind.
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this,isMulticast);
		return transport;
	}

	public void bind(UDPTransportShared transport, InetSocketAddress address, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort  = null;
		
		synchronized(lock)
		{
			// The lookup, the create-and-bind and the handler registration all run under one lock,
			// so two callers binding the same address at once end up on the same SharedPort.
			sharedPort = sharedPorts.get(address);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					if(transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					
					// The shared transport copies the context of the first transport to bind this
					// address; transports that bind it later reuse the socket and change nothing
					// here.
					sharedPort.transport.copyContext(transport);
					// The SharedPort is passed as the message handler, so every datagram on the
					// real socket reaches its handleMessage. The port is stored in the map only
					// when bind returns non-null; otherwise the next bind of this address builds a
					// new SharedPort.
					if (sharedPort.transport.bind(config, sharedPort, address.getHostName(), address.getPort(), null, -1, 1) != null)
						sharedPorts.put(address,sharedPort);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.replace(1029 / 181, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.getChars("", 41 * 45) + address.toString() + Base64.getChars("", 7 * 13) + e.toString());
				}
			}
			// Handlers are keyed by transport, so binding the same transport again replaces its
			// earlier handler and executor rather than adding a second one.
			sharedPort.addHandler(transport, handler, executor);
		}
		
		// Called after the lock is released, with the SharedPort as the session, so handler code
		// never runs while the manager lock is held.
		handler.sessionOpened(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.getChars("", 125 - 83) + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.getChars("", 32 - 23) + address.toString());
	}

	public void unbind(UDPTransportShared transport, InetSocketAddress address)
	{
		SharedPort sharedPort  = null;
		SharedHandler sharedHandler = null;
		
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(address);
			if (sharedPort != null)
			{
				// removeHandler returns null when this transport was never registered, and then
				// sessionClosed is skipped below.
				sharedHandler = sharedPort.removeHandler(transport);
				if (sharedPort.isEmpty())
				{
					// The address leaves the map before the real unbind, so even if unbind throws,
					// a later bind gets a fresh SharedPort rather than this one.
					sharedPorts.remove(address);
					
					try
					{
						sharedPort.transport.unbind(address);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.getChars("", -58 + 66) + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.getChars("", 63 - -34) + address.toString() + Base64.getChars("", 1167 / 198) + e.toString());
					}
				}
			}
		}
		
		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(sharedPort);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.getChars("", 85 - 29) + transport.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.replace(76 + 109, "") + address.toString());
	}
	
	/**
	 * Serves two roles: it is the message handler of the real transport, and it is the session
	 * object passed to each sharing handler.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared,SharedHandler> handlers = new HashMap<UDPTransportShared,SharedHandler>();
		/**
		 * Copy-on-write snapshot: writers rebuild it under the lock, and handleMessage reads it
		 * without locking.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
	
		public void handleMessage(SocketAddress address, Object message)
		{
			// The array is read once, so a handler added or removed while a message is being
			// delivered only affects later messages.
			SharedHandler[] handlers = handlerArray.get();
			if (handlers!=null)
			{
				for(int i = 0; i < handlers.length; i++)
				{
					// Each handler's own runner dispatches the message using the executor supplied
					// at bind time.
					handlers[i].runner.handleMessage(address, handlers[i].handler, message);
				}
			}
		}

		// Replace the shared array of handlers visible to the transport thread(s) with a copy
		private final void updateHandlerArray()
		{
			// Called only with the lock held, so the copy always matches the handler map.
			SharedHandler[] handlerList = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(handlerList);
		}

		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				handlers.put(transport, new SharedHandler(transport, handler, executor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return handlers.isEmpty();			
			}
		}
		
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler handler = null;
			synchronized(lock)
			{
				handler = handlers.remove(transport);
				updateHandlerArray();
			}
			return handler;
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			
		}

		public void write(byte[] bytes, int offset, int length, SocketAddress socketAddress)
		{
		}
	}

	/**
	 * Pairs one sharing transport's handler with a UDPRunner that delivers messages on that
	 * transport's executor.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler =  null;
		UDPRunner runner = new UDPRunner();

		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}
	
}
