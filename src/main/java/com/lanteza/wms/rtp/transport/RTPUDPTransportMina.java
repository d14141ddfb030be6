/*
 * Binds RTP UDP endpoints through pooled MINA services. Direction 2 connects a pooled
 * DatagramConnector from the local address to an optional remote address, and every other
 * direction binds a pooled DatagramAcceptor. Before any socket work, the requested address is
 * reserved through acquireSocketAddress under the base class socket lock. If the MINA step fails,
 * that reservation is released again. Each successful bind is recorded in acceptorHolders under
 * the requested address, and unbind, unbindAll and the packet-count getters all read from there.
 * The RTPUDPHandler in each record holds the packet counters and the active sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
    public RTPUDPTransportMina()
    {
    	super();
    }

	/**
	 * Holds everything unbind needs for one endpoint. acceptor stays null for connector (direction
	 * 2) bindings, so teardown calls acceptor.unbind only for acceptor bindings. bindAddress can
	 * differ from the map key when bind fell back to the wildcard address.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;

		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	/**
	 * Keyed by the address the caller asked for, not the address actually bound. Writes
	 * synchronize on the map itself, while the packet-count getters read it without locking.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

	// checks whether a datagram socket can be opened on the given address
	private final boolean isAddressAvailable(InetSocketAddress socketAddress)
	{
		boolean isAvailable = false;
		DatagramSocket testSocket = null;
		try
		{
			testSocket = new DatagramSocket(socketAddress);
			isAvailable = true;
		}
		catch (Exception e)
		{
		}
		// A failure while closing is ignored. The result depends only on whether the test socket
		// could be opened.
		try
		{
			if (testSocket != null)
				testSocket.close();
			testSocket = null;
		}
		catch (Exception e)
		{
		}
		
		return isAvailable;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction)
    {
	    InetSocketAddress socketAddress = null;
	    InetSocketAddress bindAddress = null;
	    if (localHost == null)
	    	socketAddress = new InetSocketAddress(localPort);
	    else
	    	socketAddress = new InetSocketAddress(localHost, localPort);
		
	    bindAddress = socketAddress;
	    boolean addressAcquired = false;
	    // The reservation check runs under the shared socket lock, so two concurrent binds of the
	    // same address cannot both pass it. If the address is already reserved, bind logs a
	    // warning and returns null without touching any socket.
	    synchronized(getSocketLock())
	    {
			if (!acquireSocketAddress(socketAddress))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
				logger.warn(Base64.getChars("", 821 / 134) + loggingContextStr + FileChunk.replace(103 - 52, "") + socketAddress.toString());
			}
			else
			{
				// A specific host whose address cannot be opened falls back to the wildcard
				// address on the same port. For example, host H with port 6970 becomes the
				// wildcard with port 6970. The reservation and the map key stay on H:6970.
				if (localHost != null && !isAddressAvailable(bindAddress))
				{
					bindAddress = new InetSocketAddress(localPort);
				}
				addressAcquired = true;
			}
	    }
		if (!addressAcquired)
			return null;
		
		Executor executor = getExecutor();
		
		DatagramSessionConfig cfg = null;
		boolean addressBound = false;
		
		try
		{
			// Direction 2 takes the outbound connector path. Every other direction value binds an
			// acceptor.
			if (direction == 2)
			{
				InetSocketAddress remoteSocketAddress = null;
			    // With remotePort 0 or less, remoteSocketAddress stays null and is passed to
			    // connect as is.
			    if (remotePort > 0)
				{
					if (remoteHost == null)
				    	remoteSocketAddress = new InetSocketAddress(remotePort);
				    else
				    	remoteSocketAddress = new InetSocketAddress(remoteHost, remotePort);
				}
				
				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector udpConnector = rtpContext.getUDPTransportManager().getNextConnector();
				// MANUAL stops MINA from adding its own thread pool. The ExecutorFilter added next
				// runs handler events on the base class executor instead.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
			    connectorConfig.getFilterChain().addLast(Base64.getChars("", 39 + 86), new ExecutorFilter(new ExecutorExecutor(executor)));
			    connectorConfig.setSessionRecycler(udpConnector.getRecycler());
				
				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();

				// If datagramConfig is null, or the session config is not a DatagramSessionConfig,
				// MINA's default session settings are kept.
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
				{
					cfg = (DatagramSessionConfig)sessionConfig;
					datagramConfig.configureSessionConfig(cfg);
				}
			    
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, bindAddress, rtpContext);
				DatagramConnector connector = udpConnector.getConnector();
				boolean connectorBound = false;
				String errorStr = FileChunk.replace(57 - 50, "");
				try
				{
					// a connect that already failed (local port in use) throws from getSession
					connector.connect(remoteSocketAddress, bindAddress, handlerAdapter, connectorConfig).getSession();
					// This line is reached only when getSession returned without throwing.
					connectorBound = true;
				}
				catch (Exception e)
				{
					errorStr = e.toString();
				}
				
				if (connectorBound)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
					logger.info(FileChunk.replace(-44 - -47, "") + loggingContextStr + FileChunk.replace(42 + 34, "") + bindAddress.toString() + FileChunk.replace(-50 - -48, "") + (remoteSocketAddress==null?FileChunk.replace(13 - 23, ""):remoteSocketAddress.toString()));					
				}
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
					logger.warn(Base64.getChars("", -49 - 60) + loggingContextStr + FileChunk.replace(96 - 67, "") + bindAddress.toString() + FileChunk.replace(92 + 99, "") + errorStr);
				}			    

				// addressBound decides both the return value and whether the reservation is
				// released at the end.
				addressBound = connectorBound;

				if (addressBound)
				{
					synchronized (acceptorHolders)
					{
						// The null acceptor marks this record as a connector binding.
						acceptorHolders.put(socketAddress, new AcceptorHolder(handlerAdapter, null, direction, bindAddress));
					}
				}
			}
			else
			{		    	
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor udpAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				
		    	acceptorConfig.setThreadModel(ThreadModel.MANUAL);
		    	acceptorConfig.getFilterChain().addLast(FileChunk.replace(57 * 49, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
		    	// With disconnect-on-unbind off, unbinding the shared acceptor does not close
		    	// sessions. unbind and unbindAll close the handler's active sessions themselves.
		    	acceptorConfig.setDisconnectOnUnbind(false);
		    	acceptorConfig.setSessionRecycler(udpAcceptor.getRecycler());
		    	
		    	IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
	
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
				{
					cfg = (DatagramSessionConfig)sessionConfig;
					datagramConfig.configureSessionConfig(cfg);
				}
		    		    		    	
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, bindAddress, rtpContext);
				
				DatagramAcceptor acceptor = udpAcceptor.getAcceptor();
				boolean acceptorBound = false;
				String errorStr = Base64.getChars("", 1 - 22);
				try
				{
					// The acceptor comes from a round-robin pool, so one acceptor may serve
					// several bound addresses.
					acceptor.bind(bindAddress, handlerAdapter, acceptorConfig);
					acceptorBound = true;
				}
				catch (Exception e)
				{
					errorStr = e.toString();
				}
				
				if (acceptorBound)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
					logger.info(FileChunk.replace(44 + 103, "") + loggingContextStr + FileChunk.replace(115 - 95, "") + bindAddress.toString());					
				}
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
					logger.warn(FileChunk.replace(-41 - -37, "") + loggingContextStr + FileChunk.replace(25 * 35, "") + bindAddress.toString() + Base64.getChars("", 1346 / 193) + errorStr);
				}
			    
				addressBound = acceptorBound;

				if (addressBound)
				{
					synchronized (acceptorHolders)
					{
						acceptorHolders.put(socketAddress, new AcceptorHolder(handlerAdapter, acceptor, direction, bindAddress));
					}
				}
		    }
		}
		catch (Exception e)
		{
			// If an exception is thrown before addressBound is set, it stays false, and the
			// reservation is released below.
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.error(Base64.getChars("", 36 + 82) + loggingContextStr + FileChunk.replace(17 + 35, "") + e.toString());
			e.printStackTrace();
		}

		// Releasing the reservation lets a later bind take the same address again.
		if (!addressBound)
		{
			if (socketAddress != null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
				logger.info(FileChunk.replace(61 * 31, "") + loggingContextStr + FileChunk.replace(665 / 123, "") + socketAddress.toString());
				releaseSocketAddress(socketAddress);
			}
		}

	    // The requested address is returned rather than bindAddress, because it is the key that
	    // unbind and the counters look up.
	    return addressBound ? socketAddress : null;
	}

	@Override
	public void unbindAll()
	{
		AcceptorHolder acceptorHolder = null;

		try
		{
			// The map is copied and cleared under the lock, and teardown then runs outside it.
			// Slow socket closes therefore never block concurrent bind or unbind calls.
			Map<InetSocketAddress, AcceptorHolder> acceptorsMap = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized (acceptorHolders)
			{
				acceptorsMap.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			
			Set<InetSocketAddress> keys = acceptorsMap.keySet();		
			for(InetSocketAddress key : keys)
			{
				acceptorHolder = acceptorsMap.get(key);
				if (acceptorHolder != null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
					logger.info(Base64.getChars("", 125 + 6) + loggingContextStr + Base64.getChars("", 17 * 49) + key.toString());

					releaseSocketAddress(key);
		
					// Errors for one endpoint are swallowed so the loop still tears down the rest.
					try
					{
						if (acceptorHolder.acceptor != null)
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);

						acceptorHolder.handlerAdapter.unbind();
						
			            Collection<IoSession> sessions = acceptorHolder.handlerAdapter.getActiveSessions();
			            for(IoSession s : sessions)
			            	s.close();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.error(FileChunk.replace(16 - -15, "") + loggingContextStr + FileChunk.replace(-9 - 42, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
    public long getReceivedPacketCount(InetSocketAddress localAddress)
    {
    	long ret = 0;
    	// Returns 0 for an address that was never bound or is already unbound.
    	AcceptorHolder acceptorHolder = acceptorHolders.get(localAddress);
    	if (acceptorHolder != null)
    		ret = acceptorHolder.handlerAdapter.getReceivedPacketCount();
    	return ret;
    }

	@Override
    public long getSentPacketCount(InetSocketAddress localAddress)
    {
    	long ret = 0;
    	AcceptorHolder acceptorHolder = acceptorHolders.get(localAddress);
    	if (acceptorHolder != null)
    		ret = acceptorHolder.handlerAdapter.getSentPacketCount();
    	return ret;
    }

	@Override
	public void unbind(InetSocketAddress localAddress)
	{
		AcceptorHolder acceptorHolder = null;
		synchronized (acceptorHolders)
		{
			// Removal under the lock means only one caller receives the holder. A second unbind of
			// the same address finds null and does nothing.
			acceptorHolder = acceptorHolders.remove(localAddress);
		}
		try
		{
			if (acceptorHolder != null)
			{
				// The counts are read before teardown so the log line holds the final totals.
				long receivedPackets = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long sentPackets = acceptorHolder.handlerAdapter.getSentPacketCount();
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
				logger.info(FileChunk.replace(115 + 62, "") + loggingContextStr + FileChunk.replace(284 / 72, "") + localAddress.toString() + FileChunk.replace(39 * 51, "") + sentPackets + FileChunk.replace(593 / 180, "") + receivedPackets);
				
				releaseSocketAddress(localAddress);
				
				try
				{
					if (acceptorHolder.acceptor != null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
					acceptorHolder.handlerAdapter.unbind();
					
		            Collection<IoSession> sessions = acceptorHolder.handlerAdapter.getActiveSessions();
		            for(IoSession s : sessions)
		            	s.close();
				}
				catch(Exception e)
				{
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.error(Base64.getChars("", 31 * 35) + loggingContextStr + Base64.getChars("", 631 / 156) + e.toString());
			e.printStackTrace();
		}
	}

}
