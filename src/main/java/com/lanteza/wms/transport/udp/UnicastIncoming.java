/*
 * Binds incoming unicast UDP ports, spreading them over a fixed pool of Mina DatagramAcceptors
 * that all use the vhost's transport executor. bind chooses an acceptor through
 * findConnectorIndex, builds an acceptor config with an ExecutorFilter and optional datagram
 * settings, wraps the caller's handler in an RTPUDPHandler, and binds, falling back to the
 * wildcard address on the same port. It returns a UnicastIncomingConnection that records its
 * acceptor index, which unbind uses to lower that acceptor's count. init must run first, because
 * it sizes the pool and fetches the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Per-acceptor load below which findConnectorIndex stops at the first acceptor instead of
	 * looking for the least loaded one.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;	

	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;
	/**
	 * Holds only connections made by this instance and not yet unbound; unbind checks membership,
	 * so repeating an unbind does nothing.
	 */
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionTotal = 0;
	
    class ConnectorHolder
    {
    	public DatagramAcceptor acceptor = null;
    	public int count = 0;
    	
    	public ConnectorHolder(DatagramAcceptor acceptor)
    	{
    		this.acceptor = acceptor;
    	}
    }

	
	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		// Slots stay null until findConnectorIndex first needs them, so acceptors are created
		// lazily.
		connectorHolders = new ConnectorHolder[maxConnectors];
		
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();		
	}
 
	/**
	 * Scans the slots in order: a null slot gets a new acceptor and is chosen; a slot with fewer
	 * than MINCONNECTIONS is chosen at once; otherwise the least-loaded slot wins. With three
	 * slots holding counts 20, 25, 22, no null slot and none below 20, the minimum is 20 at index
	 * 0. With zero slots, 0 is returned and the caller's array access throws. Must be called while
	 * holding lock.
	 */
	private final int findConnectorIndex()
	{
		int connectorIndex = 0;
		int minConnections = Integer.MAX_VALUE;
		for(int i=0; i< connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				connectorIndex = i;
				break;
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			else if (connectorHolders[i].count < minConnections)
			{
				minConnections = connectorHolders[i].count;
				connectorIndex = i;
			}
			
		}

		return connectorIndex;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig rtpDatagramConfig, IUDPMessageHandler handler, String hostAddr, int port)
	{
		UnicastIncomingConnection incomingConnection = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];
				
				InetSocketAddress address;
				if (hostAddr == null)
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(hostAddr, port);
		
				DatagramAcceptorConfig cfg = new DatagramAcceptorConfig();
			    // MANUAL leaves threading to the filter chain, where the ExecutorFilter added next
			    // runs I/O events on the vhost transport executor.
			    cfg.setThreadModel(ThreadModel.MANUAL);
			    
			    cfg.getFilterChain().addLast(FileChunk.replace(119 + 85, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
			    
			    IoSessionConfig  iocfg = cfg.getSessionConfig();
			    // Datagram settings are applied only when a config is given and the session config
			    // is a DatagramSessionConfig.
			    if (rtpDatagramConfig != null && iocfg instanceof DatagramSessionConfig)
			    {
			    	rtpDatagramConfig.configureSessionConfig((DatagramSessionConfig)iocfg); 
			    }

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, address, null);
			    
				boolean isBound = false;
				String bindError = Base64.getChars("", 25 - -1);
				try
				{
					connectorHolder.acceptor.bind(address, handlerAdapter, cfg);
					isBound = true;
				}
				catch(Exception e)
				{
					bindError = e.toString();
				}
				
				// retry on the wildcard address with the same port
				if (!isBound && address.getAddress() != null)
				{
					// Reached whenever the first bind failed and getAddress() is non-null; an
					// unresolved host name skips the retry. The adapter is rebuilt so that it
					// holds the address actually used.
					address = new InetSocketAddress(address.getPort());
					handlerAdapter = new RTPUDPHandler(handler, address, null);
					try
					{
						connectorHolder.acceptor.bind(address, handlerAdapter, cfg);
						isBound = true;
					}
					catch(Exception e)
					{
						bindError = e.toString();
					}
				}
				
				if (isBound)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 45 * 45)+address.toString());		
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.replace(19 + 61, "")+address.toString()+FileChunk.replace(63 * 9, "")+bindError);
				}
				
				// The connection is recorded and counted even when neither bind succeeded; a
				// failed bind shows only as the warning above.
				incomingConnection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, handlerAdapter);
				connections.add(incomingConnection);
				
				connectorHolder.count++;
				connectionTotal++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.getChars("", 861 / 132)+e.toString());
			e.printStackTrace();
		}
		return incomingConnection;
	}

	/**
	 * Counts are lowered under the manager lock, but the Mina unbind runs under the connection's
	 * own monitor, so other binds are not held up by it.
	 */
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection unicastConnection = null;
		
		try
		{
			synchronized(lock)
			{
		    	if (connection instanceof UnicastIncomingConnection && connections.contains(connection))
		    	{
		    		unicastConnection = (UnicastIncomingConnection)connection;
		    		
			    	int connectorIndex = unicastConnection.connectorIndex;
			    	// Lowering this acceptor's count lets findConnectorIndex pick it again for new
			    	// binds.
			    	connectorHolders[connectorIndex].count--;
					connectionTotal--;
			    	connections.remove(unicastConnection);
		    	}
			}
	    	
	    	if (unicastConnection != null)
	    	{
	    		synchronized(unicastConnection)
	    		{
	    			unicastConnection.handlerAdapter.unbind();
	    			unicastConnection.acceptor.unbind(unicastConnection.getAddress());
	    		}
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.getChars("", 29 * 19)+e.toString());		
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionTotal;
		}
	}
}
